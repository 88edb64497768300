/*
 * Shows the player render mode in the developer menu as an editable option. getText maps the
 * stored integer to a label, getValue returns it as a number string, and setValue parses edited
 * text back into the mode.
 */
package com.talnemex.tools.dev.menu.options;

import com.talnemex.libcommonutils.JavaUtils;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.tools.dev.R;

public final class PlayerRenderOption extends EditableTextOption
{

    public PlayerRenderOption()
    {
        super( R.string.dev_menu_player_renderer );
    }

    @Override
    public String getText()
    {
        int render = PlayerUtils.getPlayerRender();
        // Only 0 and 1 have labels. Any other stored value, for example 2, shows as "unknown".
        switch (render)
        {
            case 0:
                return "surface";
            case 1:
                return "texture";
            default:
                return "unknown";
        }
    }

    @Override
    public String getValue()
    {
        return String.valueOf(PlayerUtils.getPlayerRender());
    }

    @Override
    public void setValue(String text)
    {
        PlayerUtils.setPlayerRender(JavaUtils.parseInt(text, 0));
    }
}

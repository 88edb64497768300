/*
 * ContentAdapter variant for the player screen. It picks item_pip_channel or item_pip_video per
 * row and, when a saved state bundle is given, restores VOD progress from it.
 */
package com.talnemex.tv5.cattani.utils;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.utils.CurrentEventsHelper;

import java.util.List;

public class PlayerContentAdapter extends ContentAdapter {

    public PlayerContentAdapter(LayoutInflater inflater, CurrentEventsHelper currentEventsHelper, List<IContent> items, Bundle savedState, long fragmentId) {
        super(inflater, currentEventsHelper, items, fragmentId);
        // A null bundle skips restoring progress.
        if (savedState != null) {
            setVodProgresses(savedState);
        }
    }

    @Override
    public int getLayoutRes(int type) {
        // The argument is run through getItemViewType, so it acts as a position here. Any view
        // type other than 0 gets the video layout.
        switch (getItemViewType(type)) {
            // view type 0 is a channel
            case 0:
                return R.layout.item_pip_channel;
            default:
                return R.layout.item_pip_video;
        }
    }
}

/*
 * String keys for the player item selection and share actions.
 */
package com.talnemex.tv5.cattani.actions;

public class Actions {
    public static final String PLAYER_ITEM_SELECTED = "player_item_selected";
    public static final String SHARE = "action_share";
}

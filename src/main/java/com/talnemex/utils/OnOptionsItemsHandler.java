package com.talnemex.utils;

import android.view.Menu;

/**
 * Adds its own items to an activity's options menu when the menu is created.
 */
public interface OnOptionsItemsHandler {
    void onCreateOptionsMenu(Menu menu);
}

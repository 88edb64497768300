/*
 * Builds the broadcast Intent that opens the profile page, with the localized profile title as its
 * "title" extra, and sends it through the app's local broadcast manager.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.os.Bundle;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.ShowPage;
import com.talnemex.utils.TvLocalBroadcastManager;

public class ProfileUtils {

    public static Intent getProfileIntent() {
        String title = ApplicationBase.getInstance().getResources().getString(R.string.profile);

        Intent intent = new Intent(ShowPage.PROFILE_ACTION);
        // An empty Bundle is attached first, and the title extra is then added next to it.
        Bundle args = new Bundle();
        intent.putExtras(args);
        intent.putExtra("title", title);
        return intent;
    }

    public static void showProfile() {
        TvLocalBroadcastManager.getInstance().sendBroadcast(getProfileIntent());
    }
}

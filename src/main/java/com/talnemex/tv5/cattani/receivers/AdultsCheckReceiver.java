/*
 * Intercepts content-opening intents and checks them against the current profile's access level.
 * When that level is below the content's required level, the intent goes to
 * ProfileManager.upgradeLevel and its action is blanked. The required level comes from an IContent
 * item: either the "item" extra, or the entry at the "selected" index of the "items" list. Without
 * such an item it comes from the "access_level" int extra. A "skip_access_level_check" flag skips
 * the whole check.
 */
package com.talnemex.tv5.cattani.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.ParcelableCollection;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.utils.LogTv;

import java.util.List;

public class AdultsCheckReceiver extends BaseReciever {
    /**
     * Sentinel for "no required level could be determined"; hasRestrictions treats it as
     * unrestricted.
     */
    private static final int NOT_FOUND = Integer.MIN_VALUE;

    public static final String ACTION_CHECK_PIN_SUCCESS = "action_check_pin_success";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("skip_access_level_check", false)) {
            return;
        }

        final int requiredAccessLvl = getRequiredAccessLevel(intent);
        if (!hasRestrictions(requiredAccessLvl)) {
            return;
        }

        ProfileManager.getInstance().upgradeLevel(intent, requiredAccessLvl);
        // Stop send intent to the external receivers
        intent.setAction("");
    }

    /**
     * Unrestricted when the level is unknown or no profile is loaded; otherwise restricted only
     * when the profile's level is strictly lower, e.g. profile 12 against required 16 is
     * restricted, 16 against 16 is not.
     */
    private boolean hasRestrictions(final int requiredLevel) {
        if (requiredLevel == NOT_FOUND) {
            return false;
        }

        final Profile currentProfile = ProfileManager.getInstance().getCurrentProfileSync();
        if (currentProfile == null) {
            return false;
        }

        return currentProfile.getAccessLevel() < requiredLevel;
    }

    private int getRequiredAccessLevel(Intent intent) {
        int accessLevel = NOT_FOUND;
        try {
            Parcelable item = intent.getParcelableExtra("item");
            if (item == null) {
                List<Parcelable> items = ParcelableCollection.getParcelableArrayList(intent.getExtras(), "items");
                if (items != null && items.size() > 0) {
                    int selected = intent.getIntExtra("selected", 0);
                    // An out-of-range index leaves item null, so the level falls back to the
                    // "access_level" extra.
                    if (selected >= 0 && selected < items.size()) {
                        item = items.get(selected);
                    }
                }
            }
            if (item instanceof IContent) {
                accessLevel = ((IContent) item).getAccessLevel();
            } else {
                accessLevel = intent.getIntExtra("access_level", NOT_FOUND);
            }
        } catch (Throwable th) {
            LogTv.e(this, th);
        }

        return accessLevel;
    }
}

/*
 * Singleton holding the dev-menu categories keyed by tag, an enabled flag kept in a boolean
 * preference, and the activity class that shows the menu. Callers fetch or create categories with
 * getCategory and fill them; getCategories hands them out sorted by order, as DevMenuAdapter uses
 * them. Every change of the enabled preference sends ACTION_STATUS_CHANGED through the local
 * broadcast manager. show() opens the menu activity from the last started activity only while the
 * flag is on.
 */
package com.talnemex.tools.dev.menu;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.talnemex.tools.preferences.BooleanPreference;
import com.talnemex.tools.preferences.TvPreference;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DevMenu {
    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_DEVICE = "device";
    public static final String CATEGORY_LOG = "log";
    public static final String CATEGORY_PLAYER = "player";
    public static final String CATEGORY_AD = "advertisement";
    /**
     * These orders aren't applied automatically; a category keeps Integer.MAX_VALUE until setOrder
     * is called.
     */
    public static final int ORDER_GENERAL = 0;
    public static final int ORDER_DEVICE = 1;
    public static final int ORDER_LOG = 2;
    public static final int ORDER_PLAYER = 3;
    public static final int ORDER_AD = 4;
    public static final String ACTION_STATUS_CHANGED = "action_dev_menu_status_changed";

    private static final String PREF_DEV_MENU_ENABLED = "pref_dev_menu_enabled";
    private static DevMenu sInstance;
    /**
     * Sorts by ascending order; ties compare equal, so categories with the same order keep the
     * HashMap's unspecified relative order after the stable sort.
     */
    private final static Comparator<DevCategory> CATEGORY_COMPARATOR = new Comparator<DevCategory>() {
        @Override
        public int compare(DevCategory a, DevCategory b) {
            return compare(a.getOrder(), b.getOrder());
        }

        private int compare(int a, int b) {
            // Compares directly rather than subtracting, since a - b overflows with MAX_VALUE,
            // e.g. MAX_VALUE - (-1).
            return a < b ? -1 : a == b ? 0 : 1;
        }
    };

    private final HashMap<String, DevCategory> mCategoryHashMap = new HashMap<>();
    private final BooleanPreference mPreferenceEnabled;
    private Class<? extends Activity> mMenuActivityClass = DevMenuActivity.class;

    private DevMenu() {
        // The listener fires on each change of the stored flag, so menu screens can react through
        // ACTION_STATUS_CHANGED.
        mPreferenceEnabled = new BooleanPreference(PREF_DEV_MENU_ENABLED, new TvPreference.OnPreferenceChangedListener() {
            @Override
            public void onPreferenceChanged() {
                TvLocalBroadcastManager.getInstance().sendBroadcast(new Intent(ACTION_STATUS_CHANGED));
            }
        });
    }

    public static DevMenu getInstance() {
        if (sInstance == null) {
            sInstance = new DevMenu();
        }
        return sInstance;
    }

    public Collection<DevCategory> getCategories() {
        // Sorts a fresh copy, leaving the map untouched; each call builds a new list.
        final ArrayList<DevCategory> categories = new ArrayList<>(mCategoryHashMap.values());
        Collections.sort(categories, CATEGORY_COMPARATOR);
        return categories;
    }

    @NonNull
    public DevCategory getCategory(String tag) {
        // Never returns null: an unknown tag creates and stores an empty category, and later calls
        // with that tag return the same instance.
        DevCategory result = mCategoryHashMap.get(tag);
        if (result == null) {
            result = new DevCategory();
            mCategoryHashMap.put(tag, result);
        }
        return result;
    }

    public BooleanPreference getPreferenceEnabled() {
        return mPreferenceEnabled;
    }

    public boolean isDevMenuEnabled() {
        return mPreferenceEnabled.getValue();
    }

    public void setMenuActivityClass(Class<? extends Activity> activityClass) {
        mMenuActivityClass = activityClass;
    }

    public void show() {
        final Activity activity = LastStartedActivityLink.getActivity();
        // A null activity class or a disabled flag makes this a no-op, as does a finishing or
        // absent activity.
        if (activity != null && !activity.isFinishing() && mMenuActivityClass != null && mPreferenceEnabled.getValue()) {
            final Intent intent = new Intent(activity, mMenuActivityClass);
            activity.startActivity(intent);
        }
    }
}

package com.talnemex.tools.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Initialize library preferences
 */
public class LibraryInit extends BroadcastReceiver
{
    /**
     * Get default application shared preferences.
     * As default it uses at name PACKAGE_NAME + "_preferences"
     * @param context Any valid context
     * @return SharedPreferences instance for an application, or null if context is null
     */
    private static SharedPreferences getSharedPreferences(Context context)
    {
        // This is the same file name the platform uses for default preferences. A null context
        // yields null, and the pending preferences are then left unsynced.
        return context != null ? context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE) : null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Every broadcast replaces the store. Only preferences queued since the last non-null
        // store get synced.
        Preferences.getInstance().setSharedPreferences(getSharedPreferences(context));
    }
}

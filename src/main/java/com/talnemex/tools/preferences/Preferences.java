/*
 * Holds the one SharedPreferences store for preference objects and queues each preference created
 * before a store is set. setSharedPreferences then syncs every queued preference in order and
 * empties the queue.
 */
package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Application Preferences storage
 */
public class Preferences
{
    private static Preferences sInstance = null;

    private SharedPreferences mSharedPreferences;

    private final ArrayList<TvPreference> mWaitingSync = new ArrayList<>();

    private Preferences()
    {
    }

    public static Preferences getInstance()
    {
        if( sInstance == null )
            sInstance = new Preferences();

        return sInstance;
    }

    public SharedPreferences getSharedPreferences()
    {
        return mSharedPreferences;
    }

    public void setSharedPreferences( SharedPreferences sp )
    {
        mSharedPreferences = sp;
        // A null store leaves the queue as it is, so queued preferences still sync when a real
        // store is set later.
        if( mSharedPreferences != null)
        {
            // sync waiting
            for (TvPreference pref: mWaitingSync)
            {
                pref.sync( mSharedPreferences );
            }
            // The queue is cleared after the loop, so a later non-null store does not sync these
            // preferences again.
            mWaitingSync.clear();
        }
    }

    void syncWhenPreferencesSet( TvPreference pref)
    {
        if( mSharedPreferences == null)
        {
            mWaitingSync.add( pref);
        }
        else
        {
            pref.sync( mSharedPreferences );
        }
    }
}

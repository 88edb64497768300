package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Boolean Preference
 */
public class BooleanPreference extends TvPreference<Boolean>
{
    /**
     * Creates Boolean preference
     * @param preferenceKey preference key in stored SharedPreferences
     */
    public BooleanPreference( @NonNull String preferenceKey)
    {
        // Chains through the two-argument constructor, so the default is false and there is no
        // listener.
        this( preferenceKey, false );
    }

    /**
     * Creates Boolean preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param listener listener for preference change.
     * Note that listener is called only if preference was set after listener was set.
     * Currently it is common behavior for all TvPreference implementations
     */
    public BooleanPreference( @NonNull String preferenceKey, OnPreferenceChangedListener listener)
    {
        // The default is false, the same as the key-only constructor.
        this( preferenceKey, false, listener);
    }

    /**
     * Creates Boolean preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     */
    public BooleanPreference( @NonNull String preferenceKey, boolean defaultValue )
    {
        // The primitive default is boxed here, so the final constructor never receives a null
        // default.
        this( preferenceKey, defaultValue, null );
    }

    /**
     * Creates Boolean preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     * @param listener listener for preference change.
     * Note that listener is called only if preference was set after listener was set.
     * Currently it is common behavior for all TvPreference implementations
     */
    public BooleanPreference(@NonNull String preferenceKey, @NonNull Boolean defaultValue, @Nullable OnPreferenceChangedListener listener)
    {
        // The base constructor reads the stored value at once if the store is already set.
        // Otherwise it queues this preference in Preferences.
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected Boolean load(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Boolean defaultValue)
    {
        // Only called when the key exists. If the key holds a non-boolean value, SharedPreferences
        // throws ClassCastException.
        return sharedPreferences.getBoolean( preferenceKey, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Boolean value)
    {
        // apply() writes in the background and reports no result, so a failed write goes unnoticed
        // here.
        sharedPreferences.edit().putBoolean( preferenceKey, value).apply();
    }
}

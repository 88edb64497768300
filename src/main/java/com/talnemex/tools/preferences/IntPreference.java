package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Integer number preference
 */
public class IntPreference extends TvPreference<Integer>
{
    /**
     * Creates Integer preference
     * @param preferenceKey preference key in stored SharedPreferences
     */
    public IntPreference( @NonNull String preferenceKey)
    {
        // Calls the base constructor directly: the default is 0 and there is no listener.
        super( preferenceKey, 0 );
    }

    /**
     * Creates Integer preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     */
    public IntPreference( @NonNull String preferenceKey, @NonNull Integer defaultValue )
    {
        super( preferenceKey, defaultValue );
    }

    /**
     * Creates Integer preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     * @param listener listener for preference change.
     * Note that listener is called only if preference was set after listener was set.
     * Currently it is common behavior for all TvPreference implementations
     */
    public IntPreference(@NonNull String preferenceKey, @NonNull Integer defaultValue, @Nullable OnPreferenceChangedListener listener)
    {
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected Integer load(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Integer defaultValue)
    {
        // Only called when the key exists. If the key holds a non-int value, SharedPreferences
        // throws ClassCastException.
        return sharedPreferences.getInt( preferenceKey, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Integer value)
    {
        // apply() writes in the background, so getValue reflects the new value before it reaches
        // disk.
        sharedPreferences.edit().putInt(preferenceKey, value).apply();
    }
}

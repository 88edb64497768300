package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Long numericVal Preference
 */
public class LongPreference extends TvPreference<Long>
{
    /**
     * Creates numericVal preference
     * @param preferenceKey preference key in stored SharedPreferences
     */
    public LongPreference( @NonNull String preferenceKey)
    {
        // Calls the base constructor directly: the default is 0L and there is no listener.
        super( preferenceKey, 0L );
    }

    /**
     * Creates numericVal preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     */
    public LongPreference( @NonNull String preferenceKey, @NonNull Long defaultValue)
    {
        super( preferenceKey, defaultValue );
    }

    /**
     * Creates numericVal preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     * @param listener listener for preference change.
     * Note that listener is called only if preference was set after listener was set.
     * Currently it is common behavior for all TvPreference implementations
     */
    public LongPreference(@NonNull String preferenceKey, @NonNull Long defaultValue, @Nullable OnPreferenceChangedListener listener)
    {
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected Long load(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Long defaultValue)
    {
        // Only called when the key exists. If the key holds a non-long value, SharedPreferences
        // throws ClassCastException.
        return sharedPreferences.getLong( preferenceKey, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull Long value)
    {
        // apply() writes in the background, so getValue reflects the new value before it reaches
        // disk.
        sharedPreferences.edit().putLong(preferenceKey, value).apply();
    }
}

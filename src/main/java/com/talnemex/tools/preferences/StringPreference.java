package com.talnemex.tools.preferences;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * String Preference
 */
public class StringPreference extends TvPreference<String>
{
    /**
     * The default for the key-only constructor.
     */
    public final static String EMPTY = "";

    /**
     * Creates String preference
     * @param preferenceKey preference key in stored SharedPreferences
     */
    public StringPreference(@NonNull String preferenceKey)
    {
        // Chains with an empty default and no listener.
        this(preferenceKey, EMPTY);
    }

    /**
     * Creates String preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     */
    public StringPreference(@NonNull String preferenceKey, @NonNull String defaultValue)
    {
        this(preferenceKey, defaultValue, null);
    }

    /**
     * Creates String preference
     * @param preferenceKey preference key in stored SharedPreferences
     * @param defaultValue default value if no any value set in SharedPreferences
     * @param listener listener for preference change.
     * Note that listener is called only if preference was set after listener was set.
     * Currently it is common behavior for all TvPreference implementations
     */
    public StringPreference(@NonNull String preferenceKey, @NonNull String defaultValue, @Nullable OnPreferenceChangedListener listener)
    {
        super(preferenceKey, defaultValue, listener);
    }

    @Override
    @NonNull
    protected String load(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull String defaultValue)
    {
        // Only called when the key exists. If the key holds a non-string value, SharedPreferences
        // throws ClassCastException.
        return sharedPreferences.getString( preferenceKey, defaultValue);
    }

    @Override
    protected void save(@NonNull SharedPreferences sharedPreferences, @NonNull String preferenceKey, @NonNull String value)
    {
        // apply() writes in the background, so getValue reflects the new value before it reaches
        // disk.
        sharedPreferences.edit().putString(preferenceKey, value).apply();
    }
}

/*
 * Reads and writes typed values in the default SharedPreferences of the ApplicationBase instance,
 * fetched again on each call, so it relies on that instance having been constructed. Writes use
 * apply, which updates memory at once and saves to disk in the background, so a read right after a
 * write sees the new value. String lists are stored as JSON array text under a single key.
 */
package com.talnemex.libcommonutils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnemex.libapplication.ApplicationBase;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-value settings in the application's default shared preferences.
 */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationBase.getInstance());
    }

    public static void clearAll() {
        // Removes every key in the default preferences, including ones written by other code that
        // uses the same file.
        prefs().edit().clear().apply();
    }

    public static boolean hasKey(final String key) {
        return prefs().contains(key);
    }

    public static void removeKey(final String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * Null when the key is not set.
     */
    public static String getString(final String key) {
        return getString(key, null);
    }

    public static String getString(final String key, final String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setString(final String key, final String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBool(final String key, final boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBool(final String key, final boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * As with the other typed getters, a key stored with a different type makes SharedPreferences
     * throw ClassCastException instead of returning the default.
     */
    public static int getInt(final String key, final int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void setInt(final String key, final int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(final String key, final long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void setLong(final String key, final long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(final String key, final float defValue) {
        return prefs().getFloat(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void setFloat(final String key, final Float value) {
        // The parameter is a Float rather than a float so that null can mean removal. After
        // setFloat("k", null), getFloat("k", 1f) returns 1f.
        if (value == null) {
            removeKey(key);
        } else {
            prefs().edit().putFloat(key, value).apply();
        }
    }

    /**
     * Keeps the order of the list (stored as a JSON array).
     */
    public static void saveStringList(final String key, final List<String> values) {
        // The list ["a", "b"] is stored as the text ["a","b"], keeping the element order.
        setString(key, new JSONArray(values).toString());
    }

    /**
     * An empty list when the key is not set or does not hold a list.
     */
    public static List<String> readStringList(final String key) {
        final List<String> result = new ArrayList<>();
        final String stored = getString(key);
        if (stored != null) {
            try {
                final JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    // getString coerces non-string elements to text, so the stored array [1,true]
                    // reads back as "1" and "true".
                    result.add(array.getString(i));
                }
            } catch (JSONException e) {
                // Any parse failure, even partway through the array, gives an empty list rather
                // than a partial one.
                result.clear();
            }
        }
        return result;
    }
}

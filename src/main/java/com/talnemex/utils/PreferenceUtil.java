/*
 * Gives callers in this package a static key-value preference API without importing the library
 * class. Writes, reads, key checks, removal and clearing all go through it. The method names are
 * kept exactly, including the mix of set and put prefixes.
 */
package com.talnemex.utils;

import java.util.List;

/**
 * Every method forwards unchanged to the same-named method of
 * com.talnemex.libcommonutils.PreferenceUtil. Defaults, null handling and storage are decided there.
 */
public class PreferenceUtil {
    public static void clearAll() {
        com.talnemex.libcommonutils.PreferenceUtil.clearAll();
    }

    /**
     * This overload takes no default. What comes back for a key that was never written is decided
     * by the library.
     */
    public static String getString(final String key) {
        return com.talnemex.libcommonutils.PreferenceUtil.getString(key);
    }

    public static String getString(final String key, final String defValue) {
        return com.talnemex.libcommonutils.PreferenceUtil.getString(key, defValue);
    }

    /**
     * Takes a boxed Float, while getFloat returns a primitive float with a caller-supplied
     * default.
     */
    public static void setFloat(final String key, final Float value) {
        com.talnemex.libcommonutils.PreferenceUtil.setFloat(key, value);
    }

    /**
     * Booleans are read with getBool but written with putBool, not a set-prefixed method.
     */
    public static boolean getBool(final String key, final boolean defValue) {
        return com.talnemex.libcommonutils.PreferenceUtil.getBool(key, defValue);
    }

    public static void setString(final String key, final String value) {
        com.talnemex.libcommonutils.PreferenceUtil.setString(key, value);
    }

    public static void setLong(final String key, final long value) {
        com.talnemex.libcommonutils.PreferenceUtil.setLong(key, value);
    }

    public static void setInt(final String key, final int value) {
        com.talnemex.libcommonutils.PreferenceUtil.setInt(key, value);
    }

    public static int getInt(final String key, final int defValue) {
        return com.talnemex.libcommonutils.PreferenceUtil.getInt(key, defValue);
    }

    public static long getLong(final String key, final long defValue) {
        return com.talnemex.libcommonutils.PreferenceUtil.getLong(key, defValue);
    }

    public static float getFloat(final String key, final float defValue) {
        return com.talnemex.libcommonutils.PreferenceUtil.getFloat(key, defValue);
    }

    public static void putBool(final String key, final boolean value) {
        com.talnemex.libcommonutils.PreferenceUtil.putBool(key, value);
    }

    /**
     * A whole list is stored under one key and read back with readStringList.
     */
    public static void saveStringList(String key, List<String> values) {
        com.talnemex.libcommonutils.PreferenceUtil.saveStringList(key, values);
    }

    public static List<String> readStringList(final String key) {
        return com.talnemex.libcommonutils.PreferenceUtil.readStringList(key);
    }

    /**
     * The getters hand back the caller's default for an absent key, so hasKey is what tells an
     * absent key from a stored value equal to that default.
     */
    public static boolean hasKey(String key) {
        return com.talnemex.libcommonutils.PreferenceUtil.hasKey(key);
    }

    public static void removeKey(String key) {
        com.talnemex.libcommonutils.PreferenceUtil.removeKey(key);
    }
}

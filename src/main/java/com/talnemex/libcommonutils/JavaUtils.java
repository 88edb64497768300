package com.talnemex.libcommonutils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain Java helpers: hashing, number parsing, URI schemes.
 */
public final class JavaUtils {

    private JavaUtils() {
    }

    /**
     * The lowercase hex MD5 of the UTF-8 bytes, 32 characters with leading zeros.
     */
    public static String md5hash(final String input) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The default for null or text that is not a number.
     */
    public static int parseInt(final String value, final int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseFloat(final String value, final float defaultValue) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The scheme before "://" or ":" in lower case, e.g. "http" or "file"; null when there is none.
     */
    public static String getUriScheme(final String uri) {
        if (uri == null) {
            return null;
        }
        final int colon = uri.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        final String scheme = uri.substring(0, colon);
        for (int i = 0; i < scheme.length(); i++) {
            final char c = scheme.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                return null;
            }
        }
        return scheme.toLowerCase();
    }
}

/*
 * Turns an integer count of minor units into a price string with precision digits after the point.
 * Examples with precision 2: 1999 gives "19.99", 2000 gives "20", 5 gives "0.05". Zero, and any
 * value where neither part is positive, gives an empty string.
 */
package com.talnemex.tv5.cattani.utils;

import java.util.Locale;

public class CurrencyFormatUtils {

    public static String getPriceString(int precision, String value) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number.
        int intValue = Integer.parseInt(value);
        return getPriceString(precision, intValue);
    }

    public static String getPriceString(int precision, int valueInt) {
        int comma = 1;
        for (int i = 0; i < precision; i++) {
            comma *= 10;
        }
        int integerPart = valueInt / comma;
        int fractionalPart = valueInt % comma;
        String result = "";
        if (fractionalPart > 0 || integerPart > 0) {
            if (fractionalPart <= 0 && integerPart > 0) {
                result = String.valueOf(integerPart);
            } else if (integerPart <= 0)
                    result = "0." + String.format(Locale.US, "%0" + precision + "d", fractionalPart);
                else {
                    result = String.valueOf(integerPart) + "." + String.format(Locale.US, "%0" + precision + "d", fractionalPart);
                }
        }
        return result;
    }
}

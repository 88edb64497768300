/*
 * Integer filter condition used by Filter for the API level and the build code. parse reads
 * strings such as "<=21" into an operator and an Integer. Any failure produces CODE_FALSE with 0,
 * which never fits.
 */
package com.talnemex.libmediaplayercommon.base.player.info;

import java.util.Comparator;

/** Обёртка для целочисленных значений (api, build) */
public final class IntOperator extends BaseOperator<Integer> {

    private static final Comparator<Integer> COMPARATOR = new Comparator<Integer>() {

        @Override
        public int compare(Integer lhs, Integer rhs) {
            // Only the sign of the difference is used by fits. A null argument fails when it is
            // unboxed.
            return (int) lhs - (int) rhs;
        }

    };

    private static final IntOperator[] DEFAULT_ARRAY = new IntOperator[0];

    private IntOperator(int operator, Integer value) {
        super(operator, value);
    }

    @Override
    protected Comparator<Integer> getComparator() {
        return COMPARATOR;
    }

    public static IntOperator[] parse(String[] items) {
        if (items == null || items.length == 0) {
            return DEFAULT_ARRAY;
        } else {
            final int length = items.length;
            final IntOperator[] result = new IntOperator[length];
            for (int i = 0; i < length; i++) {
                try {
                    result[i] = parse(items[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                    // parse(String) already turns its own failures into CODE_FALSE entries, so one
                    // bad item does not reach this catch.
                    return DEFAULT_ARRAY;
                }
            }
            return result;
        }
    }

    /** Парсит строку оператора + целочисленного значения */
    public static IntOperator parse(String input) {
        IntOperator filter;
        try {
            final int operator = parseOperator(input);
            // ">=21" gives "21" and then 21. "abc" throws NumberFormatException and falls into the
            // catch below.
            final Integer value = Integer.parseInt(extractValue(input, operator));
            filter = new IntOperator(operator, value);
        } catch (Exception e) {
            e.printStackTrace();
            filter = new IntOperator(CODE_FALSE, Integer.valueOf(0));
        }
        return filter;
    }

}

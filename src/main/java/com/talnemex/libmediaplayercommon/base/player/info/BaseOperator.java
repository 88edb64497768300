/*
 * Holds one filter condition: an operator code and a reference value. It provides the string
 * parsing that subclasses share. fits compares the reference with a candidate using the subclass's
 * comparator, with the reference always as the first argument, and then decides from the sign of
 * the result and the operator whether the candidate passes.
 */
package com.talnemex.libmediaplayercommon.base.player.info;

import java.util.Comparator;

/** Обёртка для значений конфигурации */
public abstract class BaseOperator<T> {
    /**
     * parseOperator never returns CODE_FALSE. It only comes from subclass parse failures, and fits
     * always rejects it.
     */
    protected final static int CODE_FALSE = 0;
    protected final static int CODE_LESS = 1;
    protected final static int CODE_LESS_AND_EQUALS = 2;
    protected final static int CODE_MORE = 3;
    protected final static int CODE_MORE_AND_EQUALS = 4;
    protected final static int CODE_EQUALS = 5;

    private final T mValue;
    protected final int mOperator;

    protected BaseOperator(int operator, T value) {
        mOperator = operator;
        mValue = value;
    }

    // err - false
    // < - less
    // <= - less and equals
    // > - more
    // >= - more and equals
    // or default equals
    protected static final int parseOperator(String input) {
        final int operator;
        // The two-character operators are tested first, so "<=3" is not read as "<" followed by
        // "=3".
        if (input.startsWith("<=")) {
            operator = CODE_LESS_AND_EQUALS;
        } else if (input.startsWith(">=")) {
            operator = CODE_MORE_AND_EQUALS;
        } else if (input.startsWith("<")) {
            operator = CODE_LESS;
        } else if (input.startsWith(">")) {
            operator = CODE_MORE;
        } else {
            // An input with no prefix, or with a leading "=", is treated as equality.
            operator = CODE_EQUALS;
        }
        return operator;
    }

    /** Удаляем у версии операторы сравнения */
    protected static String extractValue(String input, int operator) {
        String result;
        switch (operator) {
        case CODE_MORE:
        case CODE_LESS:
            // The operator prefix is cut off here, and the trim at the end handles input like ">=
            // 5".
            result = input.substring(1);
            break;
        case CODE_MORE_AND_EQUALS:
        case CODE_LESS_AND_EQUALS:
            result = input.substring(2);
            break;
        case CODE_EQUALS:
        case CODE_FALSE:
        default:
            // Every "=" is removed, so "5", "=5" and "==5" all become "5".
            result = input.replace("=", "");
            break;
        }
        return result.trim();
    }

    protected abstract Comparator<T> getComparator();

    /**
     * Удовлетворяет ли этот фильтр версии version
     */
    public boolean fits(T version) {
        if (mOperator == CODE_FALSE) {
            return false;
        } else {
            // d < 0 means the reference is smaller than the candidate. For example, ">5" compares
            // 5 with 7, gets a negative d and fits.
            int d = getComparator().compare(mValue, version);
            if (d == 0) {
                return mOperator == CODE_EQUALS //
                        || mOperator == CODE_LESS_AND_EQUALS //
                        || mOperator == CODE_MORE_AND_EQUALS;
            } else if (d < 0) {
                // The candidate is greater than the reference here, so only the "more" operators
                // pass.
                return mOperator == CODE_MORE //
                        || mOperator == CODE_MORE_AND_EQUALS;
            } else {
                return mOperator == CODE_LESS //
                        || mOperator == CODE_LESS_AND_EQUALS;
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("BaseOperator").append(" [").append("mOperator=").append(mOperator).append(", mValue=")
                .append(mValue).append("]");
        return builder.toString();
    }
}

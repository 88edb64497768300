/*
 * Parses version filters such as ">=2.10" into an operator code and an int array of dot-separated
 * components, and compares those arrays numerically. parse(String) splits off the operator through
 * BaseOperator and turns the rest into numbers with parseValue. parse(String[]) builds one
 * operator per entry, and Filter uses the result to match app versions.
 */
package com.talnemex.libmediaplayercommon.base.player.info;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;

/** Обёртка для версий приложения, сравнивающая как числа через . */
public class ArrayOperator extends BaseOperator<int[]> {

	/**
	 * The shared prefix is compared element by element. When the lengths differ, the extra
	 * components are examined only if the shorter array is empty or its last shared element is 0.
	 * {1,0} vs {1,0,3} gives -1, while {1,2} vs {1,2,5} gives 0.
	 */
	private static final Comparator<int[]> COMPARATOR = new Comparator<int[]>() {

		@SuppressWarnings("cast")
		@Override
		public int compare(int[] lhs, int[] rhs) {
			final int len1 = lhs.length;
			final int len2 = rhs.length;
			final int min = Math.min(len1, len2);

			for (int i = 0; i < min; i++) {
				final int c = (int) lhs[i] - (int) rhs[i];
				if (c != 0) {
					return c;
				}
			}
			if (len1 > len2) {
				/* check for zero */
				if (min == 0 || rhs[min - 1] == 0) {
					/* then we just need to check for greater values */
					for (int i = min; i < len1; i++) {
						if (lhs[i] > 0)
							return 1;
					}
				}
			} else if (len1 < len2) {
				/* check for zero */
				if (min == 0 || lhs[min - 1] == 0) {
					/* then we just need to check for greater values */
					for (int i = min; i < len2; i++) {
						if (rhs[i] > 0)
							return -1;
					}
				}
			}
			return 0;
		}
	};

	private final static int[] DEFAULT_VALUE = new int[0];
	private final static ArrayOperator[] DEFAULT_ARRAY = new ArrayOperator[0];
	/**
	 * The dot is escaped because String.split takes a regular expression.
	 */
	private final static String SPLIT_OPERATOR = "\\.";

	protected ArrayOperator(int operator, int[] value) {
		super(operator, value);
	}

	@Override
	protected Comparator<int[]> getComparator() {
		return COMPARATOR;
	}

	/** Парсит массив в массив операторов сравнения */
	public static ArrayOperator[] parse(String[] items) {
		// An empty result means no version constraint when Filter checks it.
		if (items == null || items.length == 0) {
			return DEFAULT_ARRAY;
		} else {
			final int length = items.length;
			final ArrayOperator[] result = new ArrayOperator[length];
			for (int i = 0; i < length; i++) {
				try {
					result[i] = parse(items[i]);
				} catch (Exception e) {
					e.printStackTrace();
					// If any single entry throws, the whole list is replaced by the empty array.
					return DEFAULT_ARRAY;
				}
			}
			return result;
		}
	}

	public static int[] parseValue(String input) {
		if (TextUtils.isEmpty(input)) {
			return DEFAULT_VALUE;
		} else {
			// "1.2.3" becomes {1,2,3}. Input such as "1.x" makes parseInt throw and yields the
			// empty array.
			final String[] items = input.split(SPLIT_OPERATOR);
			if (items == null || items.length == 0) {
				return DEFAULT_VALUE;
			} else {
				try {
					final int length = items.length;
					final int[] result = new int[length];
					for (int i = 0; i < length; i++) {
						result[i] = Integer.parseInt(items[i]);
					}
					return result;
				} catch (Exception e) {
					System.err.println(e + " " + Arrays.toString(DEFAULT_VALUE));
					return DEFAULT_VALUE;
				}
			}
		}
	}

	/** Парсит строку оператора + версии приложения */
	public static ArrayOperator parse(String input) {
		try {
			final int operator = parseOperator(input);
			// For ">=2.10", this gives CODE_MORE_AND_EQUALS and {2,10}. A non-numeric value still
			// keeps its operator, with an empty array, because parseValue handles its own errors.
			// A null input throws and becomes CODE_FALSE.
			final int[] value = parseValue(extractValue(input, operator));
			return new ArrayOperator(operator, value);
		} catch (Exception e) {
			return new ArrayOperator(CODE_FALSE, DEFAULT_VALUE);
		}
	}
}

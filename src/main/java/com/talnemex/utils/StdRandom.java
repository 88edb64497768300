package com.talnemex.utils;

import java.util.Random;

/**
 *  The <tt>StdRandom</tt> class provides static methods for generating
 *  uniformly distributed random numbers and shuffling arrays.
 */
public class StdRandom {
    /**
     * Seeded from the clock when the class loads. All callers share one sequence.
     */
    private static long seed = System.currentTimeMillis();  
    private static Random random = new Random(seed);

    // don't instantiate
    private StdRandom() { }

    /**
     * Rearrange the elements of an array in random order.
     */
    public static void shuffle(int[] a) {
        // Fisher–Yates shuffle: each slot i swaps with a random r in [i, N-1], so every
        // permutation is equally likely. An empty array is left unchanged.
        int N = a.length;
        for (int i = 0; i < N; i++) {
            int r = i + uniform(N-i);     // between i and N-1
            int temp = a[i];
            a[i] = a[r];
            a[r] = temp;
        }
    }
    
    /**
     * Return an integer uniformly between 0 and N-1.
     */
    public static int uniform(int N) {
        // N must be at least 1. nextInt(N) then returns a value from 0 to N-1.
        if (N <= 0) throw new IllegalArgumentException("Parameter N must be positive");
        return random.nextInt(N);
    }
    /**
     *  Return a real number uniformly between 0 and 1.
     */
    public static double uniform() {
        return random.nextDouble();
    }
}

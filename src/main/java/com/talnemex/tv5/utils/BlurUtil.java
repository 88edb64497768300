package com.talnemex.tv5.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java: a box blur of the given radius run twice over rows and columns,
 * which comes close to a gaussian blur.
 */
public final class BlurUtil {

    private static final int PASSES = 2;

    private BlurUtil() {
    }

    /**
     * Returns a blurred copy of the bitmap; the source is left as it is. A radius below 1 gives an
     * unblurred copy, a null bitmap gives null.
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        final Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        final Bitmap bitmap = source.copy(config, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pixels, buffer, w, h, radius, 1, w);
            boxBlur(buffer, pixels, h, w, radius, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages every channel over a window of 2 * radius + 1 pixels along one direction. Lines are
     * lineCount lines of length pixels each; step is the distance between neighbours on a line and
     * lineStep the distance between the starts of two lines. Edge pixels are repeated.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lineCount, int radius, int step, int lineStep) {
        final int window = 2 * radius + 1;
        for (int line = 0; line < lineCount; line++) {
            final int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                final int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                final int leaving = in[start + clamp(i - radius, length) * step];
                final int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}

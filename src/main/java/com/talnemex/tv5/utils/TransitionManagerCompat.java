/*
 * Starts an automatic layout transition on the given root only on API 19 and later; on older
 * devices changes apply instantly, without animation.
 */
package com.talnemex.tv5.utils;

import android.os.Build;
import android.transition.TransitionManager;
import android.view.ViewGroup;

public class TransitionManagerCompat {
    public static void beginDelayedTransition(ViewGroup sceneRoot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            TransitionManager.beginDelayedTransition(sceneRoot);
    }
}

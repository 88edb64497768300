package com.talnemex.libcommonutils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Runs work on the main (UI) thread and gives the retry rule for Rx streams.
 */
public final class ThreadUtils {

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sUiHandler.post(task);
        }
    }

    /**
     * Always posts, so the task runs after the current main-thread work.
     */
    public static void postOnUiThread(final Runnable task) {
        sUiHandler.post(task);
    }

    public static void postOnUiThread(final Runnable task, final TimeUnit unit, final long delay) {
        sUiHandler.postDelayed(task, unit.toMillis(delay));
    }

    /**
     * For {@code retryWhen}: resubscribes after the given delay, at most maxRetries times; the
     * error after the last retry is passed on.
     */
    public static Func1<Observable<? extends Throwable>, Observable<?>> retryFunc(final long delay, final TimeUnit unit, final int maxRetries) {
        return new Func1<Observable<? extends Throwable>, Observable<?>>() {
            @Override
            public Observable<?> call(final Observable<? extends Throwable> errors) {
                return errors.zipWith(Observable.range(1, maxRetries + 1), (error, attempt) -> attempt <= maxRetries ? null : error)
                        .flatMap(error -> error == null
                                ? Observable.timer(delay, unit)
                                : Observable.<Long>error(error));
            }
        };
    }
}

/*
 * Publishes whether the app is in the foreground as a stream. The subject starts from the
 * handler's current state, and a callback registered on first use of the object pushes each later
 * switch, so a new subscriber gets the latest value at once.
 */
package com.talnemex.connectivity

import android.app.Activity
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler
import rx.Observable
import rx.subjects.BehaviorSubject

object ForegroundHelper {

    private val isForegroundSubject: BehaviorSubject<Boolean> =
        BehaviorSubject.create(!ForegroundBackgroundSwitchHandler.getInstance().isInBackground)

    init {
        ForegroundBackgroundSwitchHandler.getInstance().addCallback(ForegroundCallback())
    }

    fun observeForegroundState(): Observable<Boolean> {
        return isForegroundSubject
    }

    /**
     * Reads the handler directly rather than the subject's last value.
     */
    fun isInForeground(): Boolean {
        return !ForegroundBackgroundSwitchHandler.getInstance().isInBackground
    }

    class ForegroundCallback : ForegroundBackgroundSwitchHandler.AbstractCallback() {
        override fun onBackground() {
            isForegroundSubject.onNext(false)
        }

        override fun onForeground(activity: Activity) {
            isForegroundSubject.onNext(true)
        }
    }

}

/*
 * Renders the latest state on the main thread: renderState only stores the value, and one shared
 * task draws whatever state is current when it runs.
 */
package com.talnemex.mvp.stateful

import android.os.Handler
import android.os.Looper

abstract class StatefulView<State : Any, Router : Any> {

    abstract val router: Router

    protected var state: State? = null
    private val handler = Handler(Looper.getMainLooper())

    protected abstract fun onRenderState(state: State)

    private val task = Runnable {
        state?.also {
            onRenderState(it)
        }
    }

    private fun runOnUiThread(runnable: Runnable) {
        // Dropping a queued run first means several updates from background threads before the
        // main thread gets to them draw only the newest state, once.
        handler.removeCallbacks(runnable)
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    fun renderState(state: State) {
        this.state = state
        runOnUiThread(task)
    }
}

package com.talnemex.mvp

import androidx.lifecycle.LifecycleOwner

/**
 * A lifecycle owner that can keep its view bound to the presenter while it is paused (for example
 * while a dialog or picture-in-picture covers it). The view is still unbound on stop.
 */
interface CustomMvpLifecycleOwner : LifecycleOwner {
    /**
     * Asked on each pause: true keeps the presenter attached until the owner stops.
     */
    fun needKeepMvpActiveOnPause(): Boolean
}

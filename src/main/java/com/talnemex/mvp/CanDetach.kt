package com.talnemex.mvp

/**
 * Something that is told when it is let go of. A presenter calls detach on its view when the view
 * is detached from it.
 */
interface CanDetach {
    fun detach()
}

package com.talnemex.mvp

/**
 * A presenter bound to its view by MvpLifecycle: attach and detach follow the view, destroy ends
 * the presenter for good.
 */
interface IMvpPresenter<in ViewContract> {
    fun attach(target: ViewContract?)

    /**
     * Attaches a view whose type is known only at runtime; the cast is unchecked.
     */
    fun castAndAttach(target: Any?)

    fun detach()

    fun destroy()
}

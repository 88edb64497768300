package com.talnemex.mvp

/**
 * A view that knows its presenter: the presenter attaches itself to the view when the view is
 * attached to it, and detaches when the view goes.
 */
interface IMvpView<PresenterContract> : CanDetach {
    fun attach(target: PresenterContract?)

    /**
     * Attaches a presenter whose type is known only at runtime; the cast is unchecked.
     */
    fun castAndAttach(target: Any)
}

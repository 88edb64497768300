/*
 * Presenter that remembers the last state it rendered and one pending navigation request, and
 * replays both when a view attaches, so changes made while no view was present are not lost.
 */
package com.talnemex.mvp.stateful

import com.talnemex.mvp.MvpPresenterBase

abstract class StatefulPresenter<State : Any, Router : Any>(initialState: State? = null) :
    MvpPresenterBase<StatefulView<State, Router>>() {

    private var _lastState: State? = initialState

    protected val lastState: State?
        get() = _lastState

    private var pendingNavigation: ((Router) -> Unit)? = null

    protected fun navigateTo(navigation: (Router) -> Unit) {
        // Clearing first means a newer request replaces any older pending one, whether it runs now
        // or is stored.
        pendingNavigation = null
        viewInternal?.router?.also {
            navigation(it)
        } ?: run {
            pendingNavigation = navigation
        }
    }

    override fun onViewAttached() {
        super.onViewAttached()
        lastState?.also { renderState(it) }
        // navigateTo clears the pending request before running it, so it runs only once.
        pendingNavigation?.also { navigateTo(it) }
    }

    protected fun renderState(state: State) {
        _lastState = state
        viewInternal?.renderState(state)
    }
}

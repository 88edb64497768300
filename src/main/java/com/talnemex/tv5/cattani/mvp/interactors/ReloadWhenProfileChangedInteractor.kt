/*
 * Keeps a caller-built interactor tied to the current profile: when the observed profile id
 * changes, a new interactor is created, then the caller's interact function runs on it.
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.utils.Log
import rx.Observable

/**
 * Interactor which recreate logic/api for interacting when profile changes
 */
class ReloadWhenProfileChangedInteractor<TResult, TInteractor>(
        private val createInteractor: () -> TInteractor,
        private val interact: (TInteractor) -> Observable<TResult>
) {
    private var lastProfileId: String? = null
    /**
     * Built once up front, so an interactor exists before the first profile arrives; all
     * interact() calls share this state.
     */
    private var lastInteractor: TInteractor = createInteractor()

    fun interact(): Observable<TResult> {
        return ObserveProfileInteractor
                .interact()
                .switchMap {
                    Log.d(this, it?.getId().toString())
                    // A null profile counts as id null, so switching to or from null also forces a
                    // new interactor, while the same id reuses it.
                    if (lastProfileId != it?.getId()) {
                        lastProfileId = it?.getId()
                        lastInteractor = createInteractor()
                    }
                    interact(lastInteractor)
                }
    }
}

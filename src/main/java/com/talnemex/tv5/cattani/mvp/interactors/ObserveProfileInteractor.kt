/*
 * Turns profile-change callbacks into a stream of the current profile. Each change pushes a signal
 * into a replaying subject, and each subscriber swaps to a fresh profile lookup.
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.tv5.cattani.auth.ProfileManager
import com.talnemex.tv5.cattani.data.Profile
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Interactor, which observes the current profile and re-emits it after profile changed
 */
object ObserveProfileInteractor {
    private val profileChangedSubject = BehaviorSubject.create<Unit>()

    init {
        ProfileManager.getInstance().registerOnProfileChangedListener { profileChangedSubject.onNext(Unit) }
        // Seeds the subject so a subscriber gets the current profile right away, before any
        // change.
        profileChangedSubject.onNext(Unit)
    }

    /**
     * switchMap drops the previous lookup when a new change arrives, and distinctUntilChanged
     * skips a profile equal to the last one emitted.
     */
    fun interact(): Observable<Profile> = profileChangedSubject
            .switchMap { ProfileManager.getInstance().getCurrentProfile() }
            .distinctUntilChanged()
}

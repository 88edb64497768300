package com.talnemex.mvp.persistence

import androidx.lifecycle.ViewModel

/**
 * Holds the presenters of one activity or fragment across configuration changes; when the owner
 * is gone for good, every presenter it holds is destroyed.
 */
internal class PersistenceProviderViewModel : ViewModel() {
    val persistence = PresentersPersistence()

    override fun onCleared() {
        super.onCleared()
        persistence.reset()
    }
}

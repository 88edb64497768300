/*
 * Keeps presenters by string key in an instance held by PersistenceProviderViewModel, so a lookup
 * with a key already stored returns the earlier presenter instead of building a new one. The
 * static helpers reach that ViewModel through the activity's or fragment's ViewModelProvider and
 * delegate to its persistence object, and reset destroys and forgets every stored presenter.
 */
package com.talnemex.mvp.persistence

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.talnemex.mvp.IMvpPresenter

internal class PresentersPersistence {

    companion object {
        fun <Presenter : IMvpPresenter<*>> getOrCreatePresenter(activity: FragmentActivity, key: String, createPresenter: () -> Presenter): Presenter {
            return getOrCreatePresenter(ViewModelProviders.of(activity), key, createPresenter)
        }

        fun <Presenter : IMvpPresenter<*>> getOrCreatePresenter(fragment: Fragment, key: String, createPresenter: () -> Presenter): Presenter {
            return getOrCreatePresenter(ViewModelProviders.of(fragment), key, createPresenter)
        }

        private fun <Presenter : IMvpPresenter<*>> getOrCreatePresenter(viewModelProvider: ViewModelProvider, key: String, create: () -> Presenter): Presenter {
            return viewModelProvider.get(PersistenceProviderViewModel::class.java).persistence.getOrCreatePresenter(key, create)
        }
    }

    private val presentersMap = HashMap<String, IMvpPresenter<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <Presenter : IMvpPresenter<*>> getOrCreatePresenter(key: String, create: () -> Presenter): Presenter {
        // getOrPut calls create only when the key is absent; otherwise the stored instance is
        // returned and cast unchecked to the caller's Presenter type.
        return presentersMap.getOrPut(key) { create() } as Presenter
    }

    fun reset() {
        // Each presenter is destroyed while still in the map, and the map is emptied afterwards.
        presentersMap.values.forEach { it.destroy() }
        presentersMap.clear()
    }
}

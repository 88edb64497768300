package com.talnemex.mvp

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.talnemex.mvp.persistence.PresentersPersistence

/**
 * The presenter is looked up when the factory runs (when the view is first bound), not when the
 * factory is made: the activity's presenters under key survive configuration changes.
 */
internal fun <Presenter : IMvpPresenter<*>> withActivityPresenterFactory(
    activity: FragmentActivity,
    key: String,
    createPresenter: () -> Presenter
): () -> Presenter = { PresentersPersistence.getOrCreatePresenter(activity, key, createPresenter) }

/**
 * As for the activity: the fragment's presenters under key survive configuration changes.
 */
internal fun <Presenter : IMvpPresenter<*>> withFragmentPresenterFactory(
    fragment: Fragment,
    key: String,
    createPresenter: () -> Presenter
): () -> Presenter = { PresentersPersistence.getOrCreatePresenter(fragment, key, createPresenter) }

/**
 * The name the deprecated MvpLifecycle constructors use; the same factory.
 */
internal fun <Presenter : IMvpPresenter<*>> activityPresenterFactory(
    activity: FragmentActivity,
    key: String,
    createPresenter: () -> Presenter
): () -> Presenter = withActivityPresenterFactory(activity, key, createPresenter)

internal fun <Presenter : IMvpPresenter<*>> fragmentPresenterFactory(
    fragment: Fragment,
    key: String,
    createPresenter: () -> Presenter
): () -> Presenter = withFragmentPresenterFactory(fragment, key, createPresenter)

/*
 * Ties a presenter's attach and detach to an Android lifecycle owner and to view and hidden state
 * reported by the host. Lifecycle events and the onViewCreated, onViewDestroyed and
 * onHiddenChanged calls update flags, then run updateViewBindingIfNeeded, which attaches the
 * presenter to the current view when ready and detaches it otherwise. The presenter is created on
 * first bind through the supplied factory, and tasks queued before then are replayed on it.
 */
package com.talnemex.mvp

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MvpLifecycle<Presenter : IMvpPresenter<*>, View> private constructor(
    private val lifecycleOwner: LifecycleOwner,
    private val findPersistentPresenterOrCreate: () -> Presenter,
    private val waitForResume: Boolean = true
) {
    /**
     * Null unless the owner implements CustomMvpLifecycleOwner; only then can the presenter stay
     * attached through a pause.
     */
    private val customOwner = lifecycleOwner as? CustomMvpLifecycleOwner

    private val lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> onResume()
                Lifecycle.Event.ON_PAUSE -> onPause()
                Lifecycle.Event.ON_STOP -> onStop()
                Lifecycle.Event.ON_DESTROY -> onDestroy()
                else -> Unit
            }
        }
    }

    private var mvpView: View? = null
    private var mvpPresenter: Presenter? = null
    /**
     * True between castAndAttach and detach, so neither runs twice in a row.
     */
    private var viewBound = false
    private var resumed = false
    private var hidden = false
    private var forceKeepMvpBound = false

    /**
     * Tasks from doWhenPresenterReady that arrived before the presenter existed; run in insertion
     * order, then cleared, when it is created.
     */
    private val applyToPresenterWhenReady = ArrayList<Presenter.() -> Unit>()

    init {
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    private fun bindView() {
        if (!viewBound) {
            val mvpView = mvpView
            if (mvpView != null) {
                viewBound = true
                getOrCreatePresenter().castAndAttach(mvpView)
            }
        }
    }

    /**
     * The factory is called only while mvpPresenter is null, so this instance creates at most one
     * presenter and flushes pending tasks once.
     */
    private fun getOrCreatePresenter(): Presenter = mvpPresenter ?: (
            findPersistentPresenterOrCreate()
                .also {
                    mvpPresenter = it
                    applyToPresenterWhenReady.forEach { action -> action.invoke(it) }
                    applyToPresenterWhenReady.clear()
                })

    /**
     * Example: with waitForResume false, not resumed, not hidden and a view set, this is true, so
     * the view binds before ON_RESUME.
     */
    private fun isReadyToBindView(): Boolean = (resumed || !waitForResume) && !hidden && mvpView != null

    private fun onDestroy() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }

    private fun onPause() {
        resumed = false
        // If the owner asks to stay active, the set flag makes the next update a no-op, leaving
        // the presenter attached until ON_STOP clears the flag and unbinds.
        forceKeepMvpBound = customOwner?.needKeepMvpActiveOnPause() ?: false
        updateViewBindingIfNeeded()
    }

    private fun onResume() {
        resumed = true
        forceKeepMvpBound = false
        updateViewBindingIfNeeded()
        forceKeepMvpBound = false
    }

    private fun onStop() {
        forceKeepMvpBound = false
        updateViewBindingIfNeeded()
    }

    private fun unbindView() {
        if (viewBound) {
            viewBound = false
            mvpPresenter?.detach()
        }
    }

    private fun updateViewBindingIfNeeded() {
        if (!forceKeepMvpBound) {
            if (isReadyToBindView()) {
                bindView()
            } else {
                unbindView()
            }
        }
    }

    /**
     * Runs the task at once if the presenter exists; otherwise it waits until the first bind
     * creates the presenter.
     */
    fun doWhenPresenterReady(task: Presenter.() -> Unit) {
        mvpPresenter
            ?.let(task)
            ?: applyToPresenterWhenReady.add(task)
    }

    val presenter: Presenter? get() = mvpPresenter

    val view: View? get() = mvpView

    fun onHiddenChanged(hidden: Boolean) {
        // An unchanged value triggers no rebinding.
        if (this.hidden != hidden) {
            this.hidden = hidden
            updateViewBindingIfNeeded()
        }
    }

    fun onViewCreated(view: View) {
        // Detaches from any previous view first, so the presenter is never attached to a view that
        // is being replaced.
        unbindView()
        mvpView = view
        updateViewBindingIfNeeded()
    }

    fun onViewDestroyed() {
        // Detach happens before the view reference is dropped; the presenter is kept for the next
        // view.
        unbindView()
        mvpView = null
    }

    companion object {
        private const val defaultKey = "default_presenter"

        /**
         * Only this factory lets callers pass waitForResume false, binding as soon as a visible
         * view exists.
         */
        fun <Presenter : IMvpPresenter<*>, View> withActivityLifecycle(
            activity: FragmentActivity,
            key: String = defaultKey,
            waitForResume: Boolean = true,
            createPresenter: () -> Presenter
        ): MvpLifecycle<Presenter, View> =
            MvpLifecycle(
                activity,
                withActivityPresenterFactory(activity, key, createPresenter),
                waitForResume
            )

        /**
         * Fragment variant uses the default waitForResume, so binding waits for ON_RESUME.
         */
        fun <Presenter : IMvpPresenter<*>, View> withFragmentLifecycle(
            fragment: Fragment,
            key: String = defaultKey,
            createPresenter: () -> Presenter
        ): MvpLifecycle<Presenter, View> =
            MvpLifecycle(
                fragment,
                withFragmentPresenterFactory(fragment, key, createPresenter)
            )
    }

    /**
     * Wraps an already created presenter in a factory that returns that same instance on each
     * call.
     */
    @Deprecated("Use MvpLifecycle.withActivityLifecycle or MvpLifecycle.withFragmentLifecycle")
    constructor(
        activity: FragmentActivity,
        createdPresenter: Presenter
    ) : this(activity, findPersistentPresenterOrCreate = { createdPresenter })

    @Deprecated("Use MvpLifecycle.withActivityLifecycle")
    constructor(
        activity: FragmentActivity,
        key: String = defaultKey,
        createPresenter: () -> Presenter
    ) : this(activity, activityPresenterFactory(activity, key, createPresenter))

    @Deprecated("Use MvpLifecycle.withFragmentLifecycle")
    constructor(
        fragment: Fragment,
        key: String = defaultKey,
        createPresenter: () -> Presenter
    ) : this(fragment, fragmentPresenterFactory(fragment, key, createPresenter))
}

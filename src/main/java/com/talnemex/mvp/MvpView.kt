/*
 * Gives a view a presenter slot. Blocks passed to doWhenPresenterReady run at once if a presenter
 * is set; otherwise they wait until onPresenterAttached drains them. attach replaces any current
 * presenter, calling onPresenterDetached first, and posts onPresenterAttached to the main looper,
 * so it runs after attach returns.
 */
package com.talnemex.mvp

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.annotation.CallSuper

abstract class MvpView<PresenterContract : Any> :
    IMvpView<PresenterContract> {
    private var presenterInternal: PresenterContract? = null
    private val applyToPresenterWhenReady = arrayListOf<PresenterContract.() -> Unit>()
    protected val handler = Handler(Looper.getMainLooper())
    val presenter get() = presenterInternal
    protected val isAttached get() = presenterInternal != null
    protected val applicationContext: Context by lazy(applicationContextInitializer)
    protected val resources: Resources by lazy { applicationContext.resources }

    override fun attach(target: PresenterContract?) {
        if (presenterInternal != null) {
            onPresenterDetached()
        }
        presenterInternal = target
        // Notify on the main thread
        handler.post(object : Runnable {
            override fun run() {
                onPresenterAttached()
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    override fun castAndAttach(target: Any) {
        attach(target as PresenterContract)
    }

    override fun detach() {
        if (presenterInternal != null) {
            presenterInternal = null
            onPresenterDetached()
        }
    }

    @CallSuper
    protected open fun onPresenterAttached() {
        // The presenter is checked when this runs, since detach may have cleared it between the
        // post and this call. The queued blocks then run in order and the list is cleared.
        presenter?.let { presenter ->
            applyToPresenterWhenReady.forEach { presenter.it() }
            applyToPresenterWhenReady.clear()
        }
    }

    @CallSuper
    protected open fun onPresenterDetached() {
        //Do nothing
    }

    protected fun doWhenPresenterReady(task: PresenterContract.() -> Unit) {
        presenter?.let(task) ?: applyToPresenterWhenReady.add(task)
    }
}

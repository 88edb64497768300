/*
 * Adds view-side helpers to the base presenter. On attach, an IMvpView target is linked back to
 * this presenter, registered children are attached to views picked out of the parent's view, and
 * blocks queued by doWhenViewReady then run in order and are cleared. On detach, children detach
 * before a CanDetach view does. withView and suspendWithView run a block on the main thread
 * against whatever view is attached at that moment, and skip it if there is none.
 */
package com.talnemex.mvp

import android.content.Context
import android.content.res.Resources
import com.talnemex.libcommonutils.ThreadUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class MvpPresenter<ViewContract> : MvpPresenterBase<ViewContract>() {

    //region fields
    protected val applicationContext: Context by lazy(applicationContextInitializer)
    protected val resources: Resources by lazy { applicationContext.resources }

    /**
     * Blocks wait here until a view attaches; onViewAttached drains and clears the list, so each
     * queued block runs once.
     */
    private val applyToViewWhenReady = arrayListOf<ViewContract.() -> Unit>()

    @Suppress("DEPRECATION")
    private val children = mutableListOf<Child<ViewContract, *, *>>()
    //endregion

    //region deprecated
    @Deprecated("Use withView or suspendWithView instead")
    val view: ViewContract?
        get() = viewInternal

    @Deprecated("Don't use nested presenters")
    protected fun setViewRequired(viewRequired: Boolean) {
        isViewRequired = viewRequired
    }

    @Suppress("UNCHECKED_CAST")
    @Deprecated("Don't use nested presenters")
    protected fun <Presenter : MvpPresenter<ChildViewContract>, ChildViewContract> bindChildNoUi(childPresenter: Presenter) =
        childPresenter.bindChildTo { null as ChildViewContract }

    @Deprecated("Don't use nested presenters")
    protected fun <Presenter : MvpPresenter<ChildViewContract>, ChildViewContract> Presenter.bindChildTo(
        findView: ViewContract.() -> ChildViewContract
    ): Presenter {
        // This only registers the child; the child is attached on the parent's next
        // onViewAttached, not immediately.
        this@MvpPresenter.children += Child(this, findView)
        return this
    }
    //endregion

    //region view interaction
    fun doWhenViewReady(task: ViewContract.() -> Unit) {
        // When a view is attached the block runs at once on the calling thread; otherwise it is
        // queued.
        viewInternal?.let(task) ?: applyToViewWhenReady.add(task)
    }

    override fun onViewAttached() {
        super.onViewAttached()
        viewInternal?.also { view ->
            if (view is IMvpView<*>) {
                view.castAndAttach(this)
            }
            children.forEach { it.attach(view) }
            applyToViewWhenReady.forEach { view.it() }
            applyToViewWhenReady.clear()
        }
    }

    override fun onViewDetached() {
        super.onViewDetached()
        children.forEach { it.detach() }
        (viewInternal as? CanDetach)?.detach()
    }

    protected fun withView(task: ViewContract.() -> Unit) {
        ThreadUtils.runOnUiThread(Runnable { viewInternal?.task() })
    }

    protected suspend fun suspendWithView(task: ViewContract.() -> Unit) {
        withContext(Dispatchers.Main) { viewInternal?.task() }
    }
    //endregion

    private class Child<ParentViewContract, out ChildPresenter : MvpPresenter<ChildViewContract>, ChildViewContract>(
        val presenter: ChildPresenter,
        val findView: ParentViewContract.() -> ChildViewContract
    ) {
        fun attach(container: ParentViewContract?) {
            // A null parent view gives the child a null view, which the child's attach ignores
            // while its view is required.
            presenter.attach(container?.let(findView))
        }

        fun detach() {
            presenter.detach()
        }
    }
}

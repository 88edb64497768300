/*
 * Holds the presenter lifecycle. attach sets the task executor to VIEW_ATTACHED, stores the view,
 * marks the presenter active, publishes true and then calls onViewAttached. detach undoes these
 * steps in reverse order, so onViewDetached still sees the view. destroy moves the executor to
 * DESTROYED. Coroutine blocks are wrapped in CoroutineTask and handed to the executor, either for
 * the presenter's lifetime or only while a view is attached, with a key and a conflict strategy
 * for tasks that clash.
 */
package com.talnemex.mvp

import androidx.annotation.CallSuper
import com.talnemex.mvp.tasks.ConflictResolvingStrategy
import com.talnemex.mvp.tasks.Task
import com.talnemex.mvp.tasks.TaskExecutor
import com.talnemex.mvp.tasks.coroutines.CoroutineTask
import com.talnemex.utils.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel

abstract class MvpPresenterBase<ViewContract> : IMvpPresenter<ViewContract> {

    protected val isActive get() = isActiveInternal

    private var isActiveInternal = false
    internal var viewInternal: ViewContract? = null
    private val taskExecutor = TaskExecutor()

    internal var isViewRequired = true

    /**
     * The channel is conflated, so a new subscriber gets only the latest attached state. It is
     * seeded with false so it starts out as detached.
     */
    protected val isViewAttachedChannel: BroadcastChannel<Boolean> =
        ConflatedBroadcastChannel<Boolean>().apply { offer(false) }

    init {
        Log.d(this) { "created" }
    }

    override fun attach(target: ViewContract?) {
        // The call is ignored while the presenter is already active. A null view is refused unless
        // isViewRequired has been cleared.
        if (isActiveInternal || (isViewRequired && target == null)) return
        Log.d(this) { "attach" }

        taskExecutor.state = TaskExecutor.State.VIEW_ATTACHED
        this.viewInternal = target
        isActiveInternal = true
        isViewAttachedChannel.offer(true)

        onViewAttached()
    }

    @Suppress("UNCHECKED_CAST")
    override fun castAndAttach(target: Any?) {
        attach(target as ViewContract)
    }

    @CallSuper
    protected open fun onViewAttached() {
        //Do nothing
    }

    override fun detach() {
        if (!isActiveInternal) return
        Log.d(this) { "detach" }

        onViewDetached()
        isViewAttachedChannel.offer(false)
        isActiveInternal = false

        viewInternal = null
        taskExecutor.state = TaskExecutor.State.ALIVE
    }

    @CallSuper
    protected open fun onViewDetached() {
        //Do nothing
    }

    override fun destroy() {
        Log.d(this) { "destroy" }

        taskExecutor.state = TaskExecutor.State.DESTROYED
        onDestroyed()
    }

    @CallSuper
    protected open fun onDestroyed() {
        //Do nothing
    }

    protected fun cancelTask(key: Any) {
        taskExecutor.cancel(key)
    }

    protected fun runWhilePresenterAlive(task: Task) {
        taskExecutor.executeWhileAlive(task)
    }

    protected fun runWhileViewAttached(task: Task) {
        taskExecutor.executeWhileViewAttached(task)
    }

    /**
     * The default key is a fresh object, so tasks without an explicit key never conflict with each
     * other.
     */
    protected fun runWhilePresenterAlive(
        key: Any = Any(),
        onConflict: ConflictResolvingStrategy = ConflictResolvingStrategy.KEEP_LAST,
        block: suspend CoroutineScope.() -> Unit
    ) {
        taskExecutor.executeWhileAlive(CoroutineTask(key, onConflict, block))
    }

    protected fun runWhileViewAttached(
        key: Any = Any(),
        onConflict: ConflictResolvingStrategy = ConflictResolvingStrategy.KEEP_LAST,
        block: suspend CoroutineScope.() -> Unit
    ) {
        taskExecutor.executeWhileViewAttached(CoroutineTask(key, onConflict, block))
    }
}

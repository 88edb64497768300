/*
 * Bridges a cancellable task into suspending code by running the work in a lazily started child
 * coroutine inside coroutineScope. A completion handler calls the task's cancel whenever that
 * child ends cancelled.
 */
package com.talnemex.mvp.tasks.coroutines

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal object CoroutinesUtils {
    // Runs execute lazily; if the coroutine gets cancelled, cancel is called on the task.
    suspend fun <Task, R> asyncWithCancellation(
            task: Task,
            execute: Task.() -> R,
            cancel: Task.() -> Unit
    ): R = coroutineScope {
        val deferred = async(start = CoroutineStart.LAZY) { execute(task) }
        deferred.invokeOnCompletion {
            // isCancelled is also true when execute throws, so cancel runs on failure as well as
            // when the outer coroutine is cancelled.
            if (deferred.isCancelled) task.cancel()
        }
        deferred.await()
    }

    suspend fun <Task> launchWithCancellation(
            task: Task,
            execute:  Task.() -> Unit,
            cancel: Task.() -> Unit
    ): Unit = coroutineScope {
        val job = launch(start = CoroutineStart.LAZY) { execute(task) }
        job.invokeOnCompletion {
            if (job.isCancelled) task.cancel()
        }
        job.join()
    }
}

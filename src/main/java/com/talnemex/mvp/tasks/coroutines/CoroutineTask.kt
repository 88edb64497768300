package com.talnemex.mvp.tasks.coroutines

import com.talnemex.mvp.tasks.ConflictResolvingStrategy
import com.talnemex.mvp.tasks.Task
import com.talnemex.mvp.tasks.TaskCancellationToken
import com.talnemex.mvp.tasks.TasksSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs block in a coroutine on the main thread. The task finishes when block and every coroutine
 * it started have ended; an error goes to the global handler, as in the Rx tasks.
 */
class CoroutineTask(
    override val key: Any,
    override val onConflict: ConflictResolvingStrategy,
    private val block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit
) : Task {

    override fun execute(onFinished: () -> Unit): TaskCancellationToken {
        val job = GlobalScope.launch(Dispatchers.Main) {
            val error = try {
                coroutineScope(block)
                null
            } catch (e: CancellationException) {
                if (!isActive) return@launch
                null
            } catch (e: Throwable) {
                e
            }
            // onFinished goes first so the executor frees the key before the error is handled.
            onFinished()
            error?.let { TasksSettings.globalErrorHandler(it) }
        }
        return JobCancellationToken(job)
    }

    private class JobCancellationToken(private val job: Job) : TaskCancellationToken {
        override fun cancel() {
            job.cancel()
        }
    }
}

package com.talnemex.mvp.tasks

interface TaskCancellationToken {
    /**
     * Stops the task; its callbacks are not called afterwards.
     */
    fun cancel()
}

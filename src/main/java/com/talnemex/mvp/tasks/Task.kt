package com.talnemex.mvp.tasks

/**
 * Work run by the TaskExecutor. Tasks with equal keys conflict, and onConflict decides which runs.
 */
interface Task {
    val key: Any
    val onConflict: ConflictResolvingStrategy

    /**
     * Starts the work. onFinished is called once the work is done (successfully or not); the
     * returned token stops it.
     */
    fun execute(onFinished: () -> Unit): TaskCancellationToken
}

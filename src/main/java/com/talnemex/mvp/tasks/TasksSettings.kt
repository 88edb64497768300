package com.talnemex.mvp.tasks

/**
 * The Rx tasks call this on the main thread before their own onError; by default errors are
 * ignored.
 */
object TasksSettings {
    /**
     * Global error handler to be used in all tasks.
     */
    var globalErrorHandler: (Throwable) -> Unit = { }
}

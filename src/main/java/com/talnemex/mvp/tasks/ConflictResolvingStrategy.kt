package com.talnemex.mvp.tasks

/**
 * What happens when a task starts while another with the same key is running.
 */
enum class ConflictResolvingStrategy {
    /**
     * The running task goes on and the new one is dropped.
     */
    KEEP_FIRST,

    /**
     * The running task is cancelled and the new one runs.
     */
    KEEP_LAST
}

/*
 * Runs Tasks and keeps their cancellation tokens by key in two maps, one for tasks tied to an
 * attached view and one for tasks that last until destruction. Changing state cancels the
 * attached-view tasks whenever the state leaves VIEW_ATTACHED, and all tasks on DESTROYED. On a
 * key conflict, KEEP_FIRST skips the new task while one is stored in that map, and KEEP_LAST
 * cancels the stored ones. Each task's onFinished removes its own token.
 */
package com.talnemex.mvp.tasks

class TaskExecutor {
    enum class State {
        VIEW_ATTACHED, ALIVE, DESTROYED
    }

    private val cancelationTokensWhileAttached: HashMap<Any, TaskCancellationToken> = HashMap()
    private val cancelationTokensWhileAlive: HashMap<Any, TaskCancellationToken> = HashMap()

    private fun cancelAll(tokensMap: HashMap<Any, TaskCancellationToken>) {
        // Tokens are copied and the map is cleared under the lock, then cancelled after the lock
        // is released.
        val tokensToCancel = synchronized(tokensMap) {
            ArrayList(tokensMap.values)
                    .also { tokensMap.clear() }
        }
        tokensToCancel.forEach { it.cancel() }
    }

    private fun executeInternal(task: Task, tokensMap: HashMap<Any, TaskCancellationToken>) {
        if (task.onConflict == ConflictResolvingStrategy.KEEP_LAST) {
            // Cancels tokens under this key in both maps, not only this one, before taking a map lock.
            cancel(task.key)
        }
        synchronized(tokensMap) {
            val key = task.key
            val canHandle = when (task.onConflict) {
                ConflictResolvingStrategy.KEEP_FIRST -> {
                    tokensMap[key] == null
                }
                ConflictResolvingStrategy.KEEP_LAST -> {
                    // Ends a token put under this key in this map since the cancel above.
                    tokensMap.remove(key)?.cancel()
                    true
                }
            }

            if (canHandle) {
                var token: TaskCancellationToken? = null
                // Set when onFinished runs; if that happens before execute returns, token is still
                // null here and the store below is skipped, so a finished task leaves no entry.
                var isCancelled = false
                token = task.execute {
                    isCancelled = true
                    synchronized(tokensMap) {
                        // The comparison keeps an older task that finishes late from removing a
                        // newer token stored under the same key.
                        if (tokensMap[key] == token) {
                            tokensMap.remove(key)
                        }
                    }
                }
                if (!isCancelled) {
                    tokensMap[key] = token
                }
            }
        }
    }

    private fun remove(key: Any, tokensMap: HashMap<Any, TaskCancellationToken>, ifMatchesToken: TaskCancellationToken? = null): TaskCancellationToken? {
        synchronized(tokensMap) {
            tokensMap[key]?.let {
                // A null ifMatchesToken removes the entry unconditionally; the found token is
                // returned even when it did not match and stayed in the map.
                if (ifMatchesToken == null || it == ifMatchesToken) {
                    tokensMap.remove(key)
                }
                return it
            }
        }
        return null
    }

    fun cancel(key: Any) {
        remove(key, cancelationTokensWhileAlive)?.cancel()
        remove(key, cancelationTokensWhileAttached)?.cancel()
    }

    private var _state: State = State.ALIVE
    var state: State
        get() = _state
        set(newState) {
            // Assigning the current state again cancels nothing.
            if (_state == newState) return
            _state = newState

            // For example, VIEW_ATTACHED to ALIVE cancels only attached-view tasks, while any
            // change to DESTROYED empties both maps.
            if (newState != State.VIEW_ATTACHED) {
                cancelAll(cancelationTokensWhileAttached)
            }

            if (newState == State.DESTROYED) {
                cancelAll(cancelationTokensWhileAlive)
            }
        }

    fun executeWhileAlive(task: Task) {
        // After DESTROYED new tasks are dropped without running, and attached-view tasks start
        // only while the state is VIEW_ATTACHED.
        if (state != State.DESTROYED) {
            executeInternal(task, cancelationTokensWhileAlive)
        }
    }

    fun executeWhileViewAttached(task: Task) {
        if (state == State.VIEW_ATTACHED) {
            executeInternal(task, cancelationTokensWhileAttached)
        }
    }
}

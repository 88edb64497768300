/*
 * Wraps an RxJava Completable as a Task with KEEP_LAST conflict handling whose callbacks run on
 * the Android main thread. execute subscribes and returns the subscription inside an
 * RxCancellationToken. On either outcome onFinished is called before the task's own callback, and
 * errors go to TasksSettings.globalErrorHandler before onError.
 */
package com.talnemex.mvp.tasks

import rx.Completable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1

class RxCompletableTask(override val key: Any, private val source: Completable,
                        private val onSuccess: () -> Unit,
                        private val onError: (Throwable) -> Unit) : Task {
    override val onConflict: ConflictResolvingStrategy = ConflictResolvingStrategy.KEEP_LAST

    override fun execute(onFinished: () -> Unit): TaskCancellationToken {
        return RxCancellationToken(source
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action0 {
                    override fun call() {
                        // The executor drops this task's token before onSuccess runs.
                        onFinished()
                        onSuccess()
                    }
                }, object : Action1<Throwable> {
                    override fun call(e: Throwable) {
                        onFinished()
                        TasksSettings.globalErrorHandler(e)
                        onError(e)
                    }
                }))
    }
}

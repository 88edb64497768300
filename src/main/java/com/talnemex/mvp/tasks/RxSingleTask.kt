/*
 * Wraps an RxJava Single as a KEEP_LAST Task: its one value or its error is observed on the main
 * thread, onFinished runs first, and errors reach TasksSettings.globalErrorHandler before onError.
 */
package com.talnemex.mvp.tasks

import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class RxSingleTask<T>(override val key: Any, private val source: Single<T>,
                      private val onSuccess: (T) -> Unit,
                      private val onError: (Throwable) -> Unit) : Task {
    override val onConflict: ConflictResolvingStrategy = ConflictResolvingStrategy.KEEP_LAST

    override fun execute(onFinished: () -> Unit): TaskCancellationToken {
        return RxCancellationToken(source
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<T> {
                    override fun call(t: T) {
                        // A Single emits once, so success also ends the task.
                        onFinished()
                        onSuccess(t)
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

/*
 * Wraps an RxJava Observable as a KEEP_LAST Task that delivers items on the main thread, with
 * onFinished called once at termination, on completion or error, and not per item.
 */
package com.talnemex.mvp.tasks

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1

class RxObservableTask<T>(override val key: Any, private val source: Observable<T>,
                          private val onNext: (T) -> Unit,
                          private val onError: (Throwable) -> Unit) : Task {
    override val onConflict: ConflictResolvingStrategy = ConflictResolvingStrategy.KEEP_LAST

    override fun execute(onFinished: () -> Unit): TaskCancellationToken {
        return RxCancellationToken(source
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<T> { onNext(it) },
                        object : Action1<Throwable> {
                            override fun call(e: Throwable) {
                                // An error runs onFinished, then the global handler, then the
                                // task's own onError; no completion call follows.
                                onFinished()
                                TasksSettings.globalErrorHandler(e)
                                onError(e)
                            }
                        },
                        Action0 {
                            // Completion has no task callback; it only tells the executor the task
                            // has ended.
                            onFinished()
                        }
                ))
    }
}

/*
 * Turns interactors and raw RxJava 1 Completable, Single and Observable values into Task objects
 * by choosing the matching Rx task wrapper. The interactor overloads call interact with the given
 * params or a new NoParams, and pass the interactor itself where the raw overloads pass key. Every
 * callback defaults to a no-op, and because onError comes first, a trailing lambda binds to
 * onNext, onSuccess or onComplete.
 */
package com.talnemex.mvp.tasks

import com.talnemex.mvp.interactors.CompletableInteractor
import com.talnemex.mvp.interactors.NoParams
import com.talnemex.mvp.interactors.ObservableInteractor
import com.talnemex.mvp.interactors.SingleInteractor
import rx.Completable
import rx.Observable
import rx.Single

/**
 * interact is evaluated here, while toTask runs, not later when the returned Task is used.
 */
fun <Result, Params> ObservableInteractor<Result, Params>.toTask(
        params: Params,
        onError: (Throwable) -> Unit = {},
        onNext: (Result) -> Unit = {}
): Task = RxObservableTask(this, interact(params), onNext, onError)

fun <Result> ObservableInteractor<Result, NoParams>.toTask(
        onError: (Throwable) -> Unit = {},
        onNext: (Result) -> Unit = {}
): Task = RxObservableTask(this, interact(NoParams()), onNext, onError)

fun <Result, Params> SingleInteractor<Result, Params>.toTask(
        params: Params,
        onError: (Throwable) -> Unit = {},
        onSuccess: (Result) -> Unit = {}
): Task = RxSingleTask(this, interact(params), onSuccess, onError)

fun <Result> SingleInteractor<Result, NoParams>.toTask(
        onError: (Throwable) -> Unit = {},
        onSuccess: (Result) -> Unit = {}
): Task = RxSingleTask(this, interact(NoParams()), onSuccess, onError)

fun <Params> CompletableInteractor<Params>.toTask(
        params: Params,
        onError: (Throwable) -> Unit = {},
        onComplete: () -> Unit = {}
): Task = RxCompletableTask(this, interact(params), onComplete, onError)

fun CompletableInteractor<NoParams>.toTask(
        onError: (Throwable) -> Unit = {},
        onComplete: () -> Unit = {}
): Task = RxCompletableTask(this, interact(NoParams()), onComplete, onError)

/**
 * key defaults to a new Any(), so unless one is passed, each call gets a key equal to no other
 * task's key.
 */
fun Completable.toTask(
        onError: (Throwable) -> Unit = {},
        onComplete: () -> Unit = {},
        key: Any = Any()
): Task = RxCompletableTask(key, this, onComplete, onError)

fun <T> Single<T>.toTask(
        onError: (Throwable) -> Unit = {},
        onSuccess: (T) -> Unit = {},
        key: Any = Any()
): Task = RxSingleTask(key, this, onSuccess, onError)

fun <T> Observable<T>.toTask(
        onError: (Throwable) -> Unit = {},
        onNext: (T) -> Unit = {},
        key: Any = Any()
): Task = RxObservableTask(key, this, onNext, onError)

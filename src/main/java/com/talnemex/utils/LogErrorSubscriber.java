/*
 * Base RxJava subscriber that ignores completion and logs errors with a fixed tag and a printed
 * stack trace, leaving onNext to subclasses. The factories give a subscriber that ignores values
 * and an error action with the same logging.
 */
package com.talnemex.utils;

import androidx.annotation.CallSuper;

import rx.Subscriber;
import rx.functions.Action1;

public abstract class LogErrorSubscriber<T> extends Subscriber<T> {
	private static final String TAG = "RxJava Observable Error";

	public static <S> Subscriber<S> empty() {
		return new LogErrorSubscriber<S>() {
			@Override
			public void onNext(S value) {

			}
		};
	}

	public static Action1<Throwable> emptyAction() {
		return new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				LogTv.e(TAG, throwable);
				throwable.printStackTrace();
			}
		};
	}

	@Override
	public void onCompleted() {

	}

	/**
	 * Overrides must call super to keep the logging.
	 */
	@CallSuper
	@Override
	public void onError(Throwable e) {
		LogTv.e(TAG, e);
		e.printStackTrace();
	}
}

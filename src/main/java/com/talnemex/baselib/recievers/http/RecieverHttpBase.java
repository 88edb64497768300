/*
 * Turns received broadcasts into HTTP tasks run on a lazily created executor. onReceive passes the
 * intent extras, or an empty bundle, to onTaskPrepared, which counts attempts in that bundle,
 * builds the task through createTask, lets onTaskCreated adjust it and submits it. A missing
 * intent, a null task or a spent attempt count goes to onFailure instead.
 */
package com.talnemex.baselib.recievers.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.libcommonutils.parcel.ParcelUtil;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.tasks.HttpTaskBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RecieverHttpBase<T extends HttpTaskBase> extends BroadcastReceiver implements FailureListener {

	public static final String KEY_URL = "url";

	private static final String KEY_TRIES = "load_tries";
	private static final int MAX_TRIES = 3;

	private ExecutorService mExecutor;

	private ClassLoader getClassLoader() {
		return ParcelUtil.mBundleClassLoader;
	}

	protected ExecutorService createExecutor() {
		return Executors.newCachedThreadPool();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Bundle data = null;
		if (intent == null) {
			onFailure(new Bundle());
			return;
		} else {
			data = intent.getExtras();
			if (data == null) {
				data = new Bundle();
			}
		}
		// The class loader lets the bundle unparcel custom types that its extras may carry.
		data.setClassLoader(getClassLoader());
		onTaskPrepared(data);

	}

	protected void onTaskPrepared(Bundle taskData) {
		if (taskData == null) {
			onFailure(new Bundle());
			return;
		}
		// The count lives in the bundle, so a caller passing the same bundle back in gets runs at
		// counts 0, 1 and 2, and the call that sees 3 fails.
		final int tries = taskData.getInt(KEY_TRIES, 0);
		LogTv.d(this, "exec task", taskData);
		if (tries >= MAX_TRIES) {
			onFailure(taskData);
		} else {
			taskData.putInt(KEY_TRIES, tries + 1);
			final T task = createTask(taskData);
			onTaskCreated(task, taskData);
			if (task != null) {
				submitTask(task);
			} else {
				onFailure(taskData);
			}
		}
	}

	protected void submitTask(T task) {
		if (mExecutor == null) {
			mExecutor = createExecutor();
		}
		mExecutor.submit(task);
	}

	protected abstract T createTask(Bundle metadata);

	protected void onTaskCreated(T task, Bundle metaData) {
	}

}

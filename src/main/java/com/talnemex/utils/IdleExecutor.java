/*
 * Takes tasks from any thread and runs them on the main thread when its message queue goes idle, a
 * few per idle pass. The main queue is captured by a message posted to the main looper. Each
 * postIdleTask registers this object as an idle handler, and queueIdle returns false so it is
 * unregistered after each pass.
 */
package com.talnemex.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.ArrayList;
import java.util.List;

public class IdleExecutor implements MessageQueue.IdleHandler {
    private List<Runnable> mTask = new ArrayList<>();

    /**
     * Volatile because it is written on the main thread and read by posting threads; while still
     * null, registration is skipped.
     */
    private volatile MessageQueue mUiThreadQueue;
    private final int mOneTimeTasks;

    public IdleExecutor() {
        this(2);
    }

    public IdleExecutor(int oneTimeTasks) {
        initUiQueue();
        mOneTimeTasks = oneTimeTasks;
    }
    private synchronized Runnable[] getTasks() {
        int size = mTask.size();
        if (size == 0)
            return null;
        size = Math.min(size, mOneTimeTasks);
        Runnable[] result = new Runnable[size];
        for (int i = 0; i < size; i++) {
            // Takes the first size tasks, removing from the back of that range so the indexes stay
            // valid: with [a,b,c] and a limit of 2 the result is [b,a], run in that order.
            result[i] = mTask.remove(size - 1 - i);
        }
        return result;
    }

    private void initUiQueue() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mUiThreadQueue = Looper.myQueue();
            }
        });
    }

    private void requestIdleHandler() {
        MessageQueue uiThreadQueue = mUiThreadQueue;
        if (uiThreadQueue != null) {
            uiThreadQueue.addIdleHandler(this);
        }
    }

    public synchronized void postIdleTask(Runnable task) {
        mTask.add(task);
        requestIdleHandler();
    }

    @Override
    public boolean queueIdle() {
        Runnable[] runnable = getTasks();
        if (runnable == null)
            return false;
        LogTv.d(this, "idle with tasks");
        for (Runnable task : runnable) {
            task.run();
        }
        return false;
    }
}

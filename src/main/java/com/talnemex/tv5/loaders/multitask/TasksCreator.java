package com.talnemex.tv5.loaders.multitask;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Called after each task whose wrapper holds this creator. The returned tasks join the same load,
 * and null adds none.
 */
public interface TasksCreator {
    /**
     * based on current task result return next task list,
     * can be null.
     *
     * @param parentResult combined result of previous tasks
     * @param result result of last executed task.
     * @return next tasks to run, or null.
     */
    List<TaskWrapper> createTasks(Bundle parentResult, Bundle result, Context context);
}

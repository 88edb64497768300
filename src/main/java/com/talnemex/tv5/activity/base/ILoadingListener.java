/*
 * Callbacks that signal a loading operation has started and has stopped.
 */
package com.talnemex.tv5.activity.base;

public interface ILoadingListener {
    void startLoading();

    void stopLoading();
}

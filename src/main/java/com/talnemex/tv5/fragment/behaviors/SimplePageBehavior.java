/*
 * No-op page behavior that subclasses extend, overriding only the lifecycle hooks they need. It
 * must be built on the main thread, where it creates a Handler, and it offers a checked cast of
 * the host activity to an interface.
 */
package com.talnemex.tv5.fragment.behaviors;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;

public class SimplePageBehavior implements BasePageFragment.PageBehavior {

    protected final Handler mHandler;

    public SimplePageBehavior() {
        final Looper oldLooper = Looper.myLooper();
        // Handler() binds to the calling thread's looper, so this check makes mHandler post to the
        // main thread.
        if (oldLooper != Looper.getMainLooper()) {
            throw new IllegalThreadStateException("Please create it in main thread!");
        }
        mHandler = new Handler();
    }

    protected <T> T castActivity(final Activity a, final Class<T> cls) {
        if (a == null) {
            return null;
        }
        // A mismatched activity is logged and yields null, as a null activity does, so callers
        // must null-check the result.
        if (!cls.isInstance(a)) {
            LogTv.d(this, " Should implement ", cls.getCanonicalName());
            return null;
        }
        return cls.cast(a);
    }

    @Override
    public void onCreate(BasePageFragment f, Bundle savedInstanceState) {

    }

    @Override
    public void onAttach(BasePageFragment f) {

    }

    @Override
    public void onActivityCreated(BasePageFragment f) {

    }

    @Override
    public void onStart(BasePageFragment f) {

    }

    @Override
    public void onViewCreated(BasePageFragment f) {

    }

    @Override
    public void onResume(BasePageFragment f) {

    }

    @Override
    public void onPause(BasePageFragment f) {

    }

    @Override
    public void onStop(BasePageFragment f) {

    }

    @Override
    public void onSaveInstanceState(BasePageFragment f, Bundle savedInstanceState) {

    }
}

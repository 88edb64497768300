/*
 * Media route controller activity that forwards its own lifecycle events to
 * ActivityLifecycleDispatcher. Each override first runs the superclass handling and then
 * dispatches the matching compat event. The home menu item is handled as a back press.
 */
package com.talnemex.baselib.app;

import android.os.Bundle;
import android.view.MenuItem;

import com.talnemex.libmediaremote.player.MediaRouteControllerActivity;
import com.talnemex.utils.lifecycle.ActivityLifecycleDispatcher;

public class TvVideoCastControllerActivity extends MediaRouteControllerActivity
{
    private final ApplicationBase mApplication;

    public TvVideoCastControllerActivity()
    {
        super();
        this.mApplication = ApplicationBase.getInstance();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dispatching after super.onDestroy means listeners see the activity only once its own
        // teardown has run.
        ActivityLifecycleDispatcher.dispatchActivityDestroyedCompat(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item calls onBackPressed and consumes the event; every other item goes to the
        // superclass.
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ActivityLifecycleDispatcher.dispatchActivityPausedCompat(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityLifecycleDispatcher.dispatchActivityResumedCompat(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The same outState is passed on so listeners can add to what the superclass saved.
        ActivityLifecycleDispatcher.dispatchActivitySaveInstanceStateCompat(this, outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycleDispatcher.dispatchActivityStartedCompat(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityLifecycleDispatcher.dispatchActivityStoppedCompat(this);
    }
}

/*
 * Re-checks a set of known DIAL servers for one application on a background AsyncTask. It reports
 * each result, and then completion, through the callback. Starting a new check cancels any check
 * still in progress.
 */
package com.talnemex.libdial.discovering;

import android.os.AsyncTask;
import android.os.Handler;

import com.talnemex.libdial.data.DialServer;
import com.talnemex.libdial.utils.ServerInfoHelper;
import com.talnemex.utils.LogTv;

import java.util.Collection;

public class ServerAvailabilityChecker {

    public interface Callback {
        void serverAvailabilityChecked(DialServer server, boolean available);

        void allServersChecked();
    }

    private AsyncTask<DialServer, Void, Void> mAsyncTask;
    private final Callback mCallback;
    private final String mAppId;
    /**
     * Bound to the constructing thread's Looper, so per-server results are delivered on that
     * thread.
     */
    private Handler mHandler = new Handler();

    public ServerAvailabilityChecker(Callback callback, String appId) {
        mCallback = callback;
        mAppId = appId;
    }

    private boolean isServerAvailable(DialServer server) {
        return ServerInfoHelper.checkServerApp(server, mAppId);
    }

    /**
     * An empty collection still ends in allServersChecked. After cancellation onPostExecute does
     * not run, so a stopped run never reports allServersChecked, though results already posted
     * still arrive.
     */
    public void checkAvailabilityAsync(Collection<DialServer> servers){
        stopChecking();
        mAsyncTask = new AsyncTask<DialServer, Void, Void>() {

            @Override
            protected Void doInBackground(final DialServer... params) {
                for (final DialServer s : params){
                    final boolean available =  isServerAvailable(s);
                    LogTv.d(this, "Server availability checked ", s.getFriendlyName(), " ", available);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.serverAvailabilityChecked(s, available);
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread only after every server in this run has been checked.
                super.onPostExecute(aVoid);
                mAsyncTask = null;
                mCallback.allServersChecked();
            }
        };
        mAsyncTask.execute(servers.toArray(new DialServer[servers.size()]));
    }

    public void stopChecking(){
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }
}

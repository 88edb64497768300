/*
 * Runs a throttled network test in an off-screen WebView: it loads a test page, collects the
 * page's console messages into a log with progress steps, and ends when the page logs an end
 * marker or the WebView reports an error. All WebView work is posted to the main thread. A
 * non-null mWebView marks a running test, and a preference under TAG holds the earliest time the
 * next test may start. Each report pushes that time ahead by PERIOD. Without a caller listener,
 * errors and the final log are sent to Bugsnag.
 */
package com.talnemex.libtvmediaplayer.verification.network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mediaplayer.MediaPlayerNativeException;
import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libbugsnag.BugsnagBase;
import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libdeviceutils.DeviceIdUtils;
import com.talnemex.libtvmediaplayer.LibraryInit;
import com.talnemex.utils.LogTv;

import java.util.Calendar;

public class NetworkTest {
    private static WebView mWebView;
    /**
     * Bound to the main looper, so creating, checking and clearing mWebView all happen on one
     * thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static final String END_MARKER = "This is the end.";
    private static final String TEST_URL = "https://speedtest.example/console.html";
    private static final String TAG = "SpeedTest";
    /**
     * 1000*60*60*24*3 = 259,200,000 ms, three days, which still fits in int arithmetic.
     */
    private static final long PERIOD = 1000 * 60 * 60 * 24 * 3;
    private static final String ERROR_MSG = "Error!";

    public interface OnEventListener {

        public void onProgress(int percent);

        public void onComplete(String log);

        public void onError(String msg);
    }

    /**
     * Any report pushes the next allowed run PERIOD ahead, whether it is an error or a completion.
     */
    private static void postReport(final String what) {
            // A report at time T stores T + 259,200,000 ms, blocking new tests for three days.
            try {
                // Postpone the next test by the period
                PreferenceUtil.setLong(TAG, Calendar.getInstance().getTimeInMillis() + PERIOD);
                // Bugsnag there
                LibraryInit.bugsnagNotify(
                        MediaPlayerNativeException.speedtest(),
                        what,
                        BugsnagBase.Severity.INFO, true
                );
            } catch (Throwable e) {

            }
    }

    /**
     * Ends a test: clearing mWebView on the main thread lets a new test start.
     */
    private static void releaseWebView() {
        // The view is captured now and cleared later only if the field still refers to it, so a
        // newer test's view is left alone.
        final WebView view = mWebView;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (view != null) {
                    view.stopLoading();
                    view.destroy();
                }
                if (mWebView == view) {
                    mWebView = null;
                }
            }
        });
    }

    /**
     * Starting network test and post report to bugsnag
     */
    public static void start(final String header, boolean force) {
        if (force) {
            // A stored time of 0 passes the throttle check in the other start method.
            PreferenceUtil.setLong(TAG, 0);
        }

        // With no listener, results go to Bugsnag through the client's default listener.
        start(header, null);
    }

    /**
     * Starting network test and post report to bugsnag
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void start(final String header, final OnEventListener listener) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // A test is already running, so this request fails at once.
                if (mWebView != null) {
                    if (listener != null) {
                        listener.onError(ERROR_MSG);
                    }
                    return;
                }
                long storedTime = PreferenceUtil.getLong(TAG, 0);
                long currentTime = Calendar.getInstance().getTimeInMillis();

                // Zero means never run or forced; otherwise the call is refused until the stored
                // time is reached.
                if (storedTime > 0 && currentTime < storedTime) {
                    if (listener != null) {
                        listener.onError(ERROR_MSG);
                    }
                    return;
                }

                try {
                    // Created before the WebView so the error callback below can report through
                    // the same listener.
                    final ConsoleLoggerClient client = new ConsoleLoggerClient(header, listener);

                    mWebView = new WebView(ApplicationBase.getInstance());

                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description,
                                                    String failingUrl) {
                            // This is the caller's listener if one was given, otherwise the
                            // default listener that reports to Bugsnag.
                            client.mListener.onError(
                                    "WebView error: (" + errorCode + ") " + description);
                            releaseWebView();
                        }
                    });

                    mWebView.setWebChromeClient(client);

                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    LogTv.i(TAG, "start");
                    // The device's Android ID is passed as the ID query parameter.
                    mWebView.loadUrl(TEST_URL + "?ID=" + DeviceIdUtils.getAndroidId(ApplicationBase.getInstance()));
                } catch (Throwable e) {
                    if (listener != null) {
                        listener.onError(ERROR_MSG);
                    }
                }
            }
        });
    }

    private static class ConsoleLoggerClient extends WebChromeClient {
        private StringBuilder mLog = new StringBuilder();
        /**
         * Default listener: ignores progress, and sends errors and the completed log through
         * postReport.
         */
        private OnEventListener mListener = new OnEventListener() {

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(String msg) {
                postReport(msg);
            }

            @Override
            public void onComplete(String log) {
                postReport(log);
            }
        };

        private int mProgress = 0;

        /**
         * The log always begins with the header.
         */
        public ConsoleLoggerClient(String header, OnEventListener listener) {
            mLog.append(header);

            if (listener != null) {
                mListener = listener;
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String message = cm.message();

            // Only an exact match ends the test; the marker itself is not added to the log.
            if (TextUtils.equals(message, END_MARKER)) {
                LogTv.i(TAG, "end");
                mListener.onComplete(mLog.toString());
                releaseWebView();

                return true;
            }

            // A message with ": " or a trailing ":" starts a new log line and counts as one step
            // of 2%, so 50 such messages reach the 100% cap; other messages join the current line.
            if (message.contains(": ") || message.endsWith(":")) {
                mLog.append("\n");
                // Increase the progress
                mProgress += 2;

                if (mProgress > 100) {
                    mProgress = 100;
                }

                mListener.onProgress(mProgress);
            }

            mLog.append(message);
            LogTv.i(TAG, "onConsoleMessage: " + message);

            return true;
        }
    }

}

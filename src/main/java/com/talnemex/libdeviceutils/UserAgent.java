/*
 * Builds a user-agent string once per process and keeps it in a lazily created static instance.
 * The lookup tries the platform default user agent on API 17 and later, then a temporary WebView
 * built on the main thread, and then the http.agent system property. If all of these fail or
 * return nothing, it uses an empty string. Each instance holds the raw string and an ASCII-only
 * copy made from its UTF-8 bytes.
 */
package com.talnemex.libdeviceutils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.utils.LogTv;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

public class UserAgent {

    private final String mUserAgent;
    private final String mUserAgentEncoded;

    private static UserAgent sInstance;

    private UserAgent(@NonNull final String userAgent) {
        mUserAgent = userAgent;
        mUserAgentEncoded = encodeUserAgent(userAgent);
    }

    /**
     * Encodes the string to UTF-8, then decodes those bytes as US-ASCII, so each non-ASCII
     * character becomes one replacement character per byte; for example "é" is two bytes and gives
     * two replacement characters, while plain ASCII text comes back unchanged.
     */
    private static String encodeUserAgent(@NonNull final String userAgent) {
        byte[] bytes = null;
        try {
            bytes = userAgent.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            LogTv.e("UserAgent", e);
        }
        try {
            return new String(bytes, "US-ASCII");
        } catch (final UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * The first call runs the full lookup, which can block for up to a second in the WebView step;
     * later calls return the cached instance and ignore the context.
     */
    public static final UserAgent getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = getUserAgent(context);
        }
        return sInstance;
    }

    private static UserAgent getUserAgent(final Context context) {
        String userAgent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = getUserAgentApi17(context);
            } catch (final Throwable e) {
                LogTv.e("getUserAgentApi17", e);
            }
        }
        // TextUtils.isEmpty treats null and "" the same way, so a step that failed or returned an
        // empty string falls through to the next one.
        if (TextUtils.isEmpty(userAgent)) {
            try {
                userAgent = getUserAgentFromWebView(context);
            } catch (final Throwable e) {
                LogTv.e("getUserAgentFromWebView", e);
            }
        }
        if (TextUtils.isEmpty(userAgent)) {
            try {
                userAgent = System.getProperty("http.agent");
            } catch (final Throwable e) {
                LogTv.e("System.getProperty", e);
            }
        }
        // An empty result is stored as "" rather than null, so both fields of the instance are
        // always set.
        return new UserAgent(TextUtils.isEmpty(userAgent) ? "" : userAgent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static final String getUserAgentApi17(final Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    private static final String getUserAgentFromWebView(final Context context) {
        // The timeout makes first() throw if the main thread has not answered within one second;
        // getUserAgent catches that and moves on to the system property.
        return getUserAgentFromWebViewAsync(context).timeout(1, TimeUnit.SECONDS).toBlocking().first();
    }

    private static Observable<String> getUserAgentFromWebViewAsync(final Context ctx) {
        return Observable.create(new Observable.OnSubscribe<String>() {

            @Override
            public void call(final Subscriber<? super String> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    final Looper mainLooper = ApplicationBase.getInstance().getMainLooper();
                    // The handler is bound to the main looper, so handleMessage, and with it the
                    // WebView construction, runs on the UI thread instead of the subscribing
                    // thread.
                    final boolean posted = new Handler(mainLooper) {

                        @Override
                        public void handleMessage(final Message msg) {
                            try {
                                final WebView webView = new WebView(ctx);
                                final String userAgent = webView.getSettings().getUserAgentString();
                                webView.destroy();
                                subscriber.onNext(userAgent);
                            } catch (final Throwable t) {
                                LogTv.e("DeviceType", t);
                                subscriber.onNext("");
                            } finally {
                                // Completion sits in finally and follows exactly one onNext:
                                // either the real string or "" after a failure.
                                subscriber.onCompleted();
                            }
                        }
                    }.sendEmptyMessage(0);

                    // sendEmptyMessage returns false when the message cannot be queued, so the
                    // subscriber gets "" at once instead of waiting for the timeout.
                    if (!posted) {
                        LogTv.e("DeviceType", "Error while posting task in UI thread");
                        subscriber.onNext("");
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    public String getAsString() {
        return mUserAgent == null ? "" : mUserAgent;
    }

    public String getEncoded() {
        return mUserAgentEncoded == null ? "" : mUserAgentEncoded;
    }

    @Override
    public String toString() {
        return "UserAgent [mUserAgent=" + mUserAgent + "]";
    }

}

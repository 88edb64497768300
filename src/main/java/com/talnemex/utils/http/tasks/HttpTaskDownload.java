/*
 * Runs a request and hands the response body, as a stream, to one ready listener together with an
 * extras Bundle. The constructor creates or adopts the extras and stamps them with a creation time
 * and the url. On completion they also receive the status code and any cookie before the listener
 * is called. Subclasses change the body by overriding onStreamCreated, which runs only when the
 * response has an entity and is not judged empty. Connection-level failures go to a separate error
 * listener.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnConnectionErrorListener;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.OnHttpRequestCreatedListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTaskDownload extends HttpTaskNoAnswer {
    private static final String SET_COOKIE = "Set-Cookie";
    private static final String COOKIE = "Cookie";
    private static final String CONTENT_LENGTH = "content-length";

    private static final int MAGIC_CONSTANT_MIN_CONTENT_LENGHT = 3;

    /**
     * Either the caller's Bundle or a new one. It is shared, so keys written here are visible to
     * whoever built it.
     */
    private final Bundle mExtras;

    private OnDataLoadReadyListener mReadyListener;

    private OnConnectionErrorListener mConnectionErrorListener;

    private OnHttpRequestCreatedListener mCreatedListener;

    private Object mTag;

    public HttpTaskDownload(String url, Bundle extras) {
        this(url, extras, -1);
    }

    /**
     * The creation time under _crT is set only when missing, so a Bundle reused for a retry keeps
     * its first timestamp; the url key is always overwritten with the one given.
     */
    public HttpTaskDownload(String url, Bundle extras, int requestType) {
        super(url, requestType);
        if (extras == null) {
            extras = new Bundle();
            extras.putLong("_crT", System.currentTimeMillis());
        } else if (!extras.containsKey("_crT")) {
            extras.putLong("_crT", System.currentTimeMillis());
        }
        mExtras = extras;
        mExtras.putString(HttpTaskCreateHelper.KEY_URL, url);
    }

    /**
     * A Content-Length below 3 (0, 1 or 2 bytes) counts as empty, so no stream is opened. A
     * missing header does not count as empty; no response at all (a failed request) does.
     */
    private boolean checkEmptyResponse(HttpResponse response) {
        if (response == null) {
            return true;
        }
        Header header = response.getFirstHeader(CONTENT_LENGTH);
        return header != null && Integer.parseInt(header.getValue()) < MAGIC_CONSTANT_MIN_CONTENT_LENGHT;
    }

    /**
     * Hook for subclasses to wrap or replace the entity stream; the returned stream is what the
     * ready listener receives.
     */
    protected InputStream onStreamCreated(InputStream inputStream, HttpResponse response) {
        return inputStream;
    }

    /**
     * Only the last Set-Cookie header is kept, as one string. With no header or an empty value, a
     * cookie stored earlier in the Bundle stays.
     */
    private void readCookie(Bundle params, HttpResponse response) {
        if (response == null) {
            return;
        }
        Header cookie = response.getLastHeader(SET_COOKIE);
        if (cookie == null) {
            return;
        }

        String cookieStr = cookie.getValue();

        if (TextUtils.isEmpty(cookieStr)) {
            return;
        }

        params.putString(HttpTaskCreateHelper.KEY_COOKIE, cookieStr);
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public Object getTag() {
        return mTag;

    }

    @Override
    protected void onFailure(Exception e, HttpRequest request, HttpResponse response) {
        super.onFailure(e, request, response);
        // && binds tighter than ||, so an UnknownHostException always counts, while an
        // SSLPeerUnverifiedException counts only when no response arrived.
        if (mConnectionErrorListener != null && (e instanceof UnknownHostException || e
                instanceof SSLPeerUnverifiedException && response == null)) {
            mConnectionErrorListener.onConnectionError();
        }
    }

    @Override
    protected void onHttpRequestCreated(HttpRequestBase httpRequest) {
        super.onHttpRequestCreated(httpRequest);
        if (mCreatedListener != null) {
            mCreatedListener.onHttpRequestCreated(httpRequest);
        }
    }

    @Override
    protected void onTaskComplete(int returnCode, HttpResponse response) {
        super.onTaskComplete(returnCode, response);
        // The status code is stored before the listener runs, so the listener can read it back
        // from the extras.
        mExtras.putInt("_resCode", returnCode);

        readCookie(mExtras, response);

        InputStream stream = null;

        // The listener is called from finally so it hears about completion even when opening the
        // entity fails; in that case the stream is null and the failure is logged.
        try {
            if (!checkEmptyResponse(response)) {

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    stream = entity.getContent();
                    stream = onStreamCreated(stream, response);
                }
            }
        } catch (IOException e) {
            LogTv.e(this, e);
        } finally {
            // Without a listener nobody would read the stream, so it is closed here. With one, the
            // stream is handed over open and closing it is left to the listener.
            if (mReadyListener == null) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        LogTv.e(this, e);
                    }
                }
                return;
            }
            mReadyListener.onDownloadComplete(returnCode, response, stream, mExtras);
        }

    }

    /**
     * Adds a Cookie request header, for example with a value read earlier from the extras under
     * KEY_COOKIE.
     */
    public void setCookie(String cookie) {
        addHeaderParam(COOKIE, cookie);
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        mConnectionErrorListener = listener;
    }

    public void setOnReadyListener(OnDataLoadReadyListener readyListener) {
        mReadyListener = readyListener;
    }

    public void setOnRequestCreatedListener(OnHttpRequestCreatedListener listener) {
        mCreatedListener = listener;

    }

    public void setTag(Object tag) {
        mTag = tag;
    }

}

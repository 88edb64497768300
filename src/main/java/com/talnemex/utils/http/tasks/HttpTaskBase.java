/*
 * Runs one HTTP request as a Runnable. A subclass builds the request and may adjust it. It then
 * gets the status code and response through onTaskComplete, or -1 and null on failure. run calls
 * makeRequest, which takes a fresh client from ApacheHttp, runs the request and then releases the
 * response body. catchRequestException sorts the exceptions, and SSL errors lead to
 * setRightTimeOrWaitForIt. That method queries an NTP server until the device clock is within a
 * day of network time or the pauses add up to five seconds. The NTP offset and the offline flag
 * are static and shared by all tasks.
 */
package com.talnemex.utils.http.tasks;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.libcommonutils.time.SntpClient;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.ApacheHttp;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpTaskBase implements Runnable
{
    private final static String ACCEPT_ENCODING = "Accept-Encoding";
    private final static String COMPRESSION = "compress, gzip";
    private final static String CONTENT_ENCODING = "Content-Encoding";
    private final static String CONTENT_LENGTH = "content-length";
    private final static String ENCODING_GZIP = "gzip";
    /**
     * The pause between NTP attempts. The waited counter adds only these pauses, not the time
     * spent inside requestTime.
     */
    private final static int WAITING_DELAY = 1000;
    /**
     * The limit on the summed pauses in setRightTimeOrWaitForIt, and also the timeout passed to
     * each NTP request.
     */
    private final static int WATING_FOR_TIME_TIMEOUT = 5000; //5secs
    /**
     * Read from resources when the class is initialized, so ApplicationBase.getInstance() must
     * already return the application the first time this class is used.
     */
    public static final String DEFAULT_NTP_SERVER = ApplicationBase.getInstance().getResources().getString(R.string.default_ntp_server);
    private final static long MILLISECONDS_IN_DAY = TimeUnit.DAYS.toMillis(1);

    public static String sVipHeader = null;
    public static boolean sOfflineSupported = false;
    /**
     * The absolute difference between the device clock and NTP time, in ms. Long.MAX_VALUE means
     * unknown, and any value of one day or more counts as invalid.
     */
    private static long sNtpOffset = Long.MAX_VALUE;

    /**
     * Set only after makeRequest returns, whatever the outcome.
     */
    protected boolean mIsExecuted;

    public HttpTaskBase()
    {
        mIsExecuted = false;
    }

    private HttpClient getHttpClient()
    {
        return ApacheHttp.getHttpClient();
    }

    /**
     * Gets the HTTP status and the live response. The entity is consumed right after this returns,
     * so the body must be read inside it. Failures call it with -1 and null.
     */
    protected abstract void onTaskComplete(int statusCode, HttpResponse response);

    /**
     * Returning null ends the task through onDefaultFailure without any network call.
     */
    protected abstract HttpRequestBase onCreateHttpRequest();

    protected abstract void onHttpRequestCreated(HttpRequestBase httpRequest);

    protected void onDefaultFailure()
    {
        onTaskComplete(-1, null);
    }

    /**
     * By default ignores the exception and reports -1. Subclasses can override it to look at the
     * exception or at a response that did arrive.
     */
    protected void onFailure(Exception e, HttpRequest request, HttpResponse response)
    {
        onDefaultFailure();
    }

    /**
     * Uses two try levels. The inner one wraps execution so its finally block can release the
     * response. The outer one catches exceptions from onCreateHttpRequest or onHttpRequestCreated,
     * when httpResponse is still null.
     */
    private void makeRequest()
    {
        HttpResponse httpResponse = null;
        HttpRequestBase request = null;
        try
        {
            request = onCreateHttpRequest();
            if (request == null)
            {
                onDefaultFailure();
                return;
            }
            onHttpRequestCreated(request);

            try
            {
                LogTv.d(this, "Send url - ", request.getURI());
                HttpClient httpClient = getHttpClient();
                if (httpClient == null)
                {
                    onDefaultFailure();
                    return;
                }
                // Blocks the calling thread for up to the connect and socket timeouts set in
                // ApacheHttp.
                httpResponse = httpClient.execute(request);
                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine != null)
                {
                    final int statusCode = statusLine.getStatusCode();
                    LogTv.d(this, "Url - ", request.getURI().getPath(), ". Status code - ", String.valueOf(statusCode), ". Method - ", request.getMethod());
                    onTaskComplete(statusCode, httpResponse);
                }
                else
                {
                    LogTv.e(this, "Status Line is null");
                    onDefaultFailure();
                }
            }
            catch (Exception e)
            {
                catchRequestException(e, request, httpResponse);
            }
            catch (OutOfMemoryError e)
            {
                // A response too large for memory is logged and reported as an ordinary failure
                // instead of ending the thread.
                LogTv.e(this, e);
                onDefaultFailure();
            }
            finally
            {
                // Consuming the entity releases the connection behind it. This runs after
                // onTaskComplete and after failure callbacks alike.
                if (httpResponse != null)
                {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (httpEntity != null)
                    {
                        try
                        {
                            httpEntity.consumeContent();
                        }
                        catch (IOException e)
                        {
                            LogTv.e(this, e);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            catchRequestException(e, request, httpResponse);
        }
    }

    /**
     * For UnknownHostException while offline support is on, only a warning is logged and no
     * callback runs. Any non-SSL exception, or SSLPeerUnverifiedException with a response present,
     * is logged as an error and reported. Every other SSLException first goes through the clock
     * check. Because && binds tighter than ||, the second test reads as (peer unverified and
     * response present) or not SSL.
     */
    private void catchRequestException(Exception e, HttpRequestBase request, HttpResponse httpResponse)
    {
        if (e instanceof UnknownHostException && sOfflineSupported)
            LogTv.w(this, e);
        else if (e instanceof SSLPeerUnverifiedException && httpResponse != null || !(e instanceof SSLException))
        {
            LogTv.e(this, e);
            onFailure(e, request, httpResponse);
        }
        else
        {
            catchSslException(e);
            onFailure(e, request, httpResponse);
        }
    }

    /**
     * An SSL handshake checks certificate validity dates against the device clock, so the clock is
     * checked before the failure is reported.
     */
    private void catchSslException(Exception e)
    {
        LogTv.w(this, e);
        LogTv.w(this, "Ntp offset = ", sNtpOffset);
        setRightTimeOrWaitForIt(ApplicationBase.getInstance());
    }

    private static boolean isValidOffsetForSsl()
    {
        // Example: an offset of 90000000 ms, which is 25 hours, fails this test, while 3600000 ms,
        // one hour, passes.
        return sNtpOffset < MILLISECONDS_IN_DAY;
    }

    /**
     * Blocks on network calls and sleeps, so it must run off the main thread. It returns at once
     * when the offset is already valid.
     */
    @WorkerThread
    public static void setRightTimeOrWaitForIt(Context context)
    {
        LogTv.d(context, "Ntp offset = ", sNtpOffset);
        long waited = 0;
        while (!isValidOffsetForSsl() && waited < WATING_FOR_TIME_TIMEOUT)
        {
            final SntpClient client = new SntpClient();
            if (client.requestTime(DEFAULT_NTP_SERVER, WATING_FOR_TIME_TIMEOUT))
            {
                // Adds the time elapsed since the NTP reply to the server time, which gives the
                // current network time. Example: NTP time 1000000, reference 500 and elapsed time
                // now 800 give 1000300.
                final long ntpTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
                LogTv.d(context, "Obtained ntp time ", ntpTime);
                // System and updated-system apps set the device clock itself, and the offset then
                // becomes 0. If setTime throws, the offset keeps its old value and the loop tries
                // again.
                if ((context.getApplicationInfo().flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
                {
                    LogTv.d(context, "Set system time to ", ntpTime);
                    try
                    {
                        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.setTime(ntpTime);
                        sNtpOffset = 0;
                    }
                    catch (Exception e)
                    {
                        LogTv.e(context, e);
                    }
                }
                else
                {
                    // Other apps only record the difference. A difference of one day or more keeps
                    // the loop running.
                    sNtpOffset = Math.abs(System.currentTimeMillis() - ntpTime);
                    LogTv.d(context, "Set ntp offset = ", sNtpOffset);
                }
            }
            else
                sNtpOffset = Long.MAX_VALUE;
            // No valid time yet - wait before the next attempt
            if (!isValidOffsetForSsl())
            {
                // On interrupt the interrupt flag is restored and the method returns without a
                // valid offset.
                try
                { Thread.sleep(WAITING_DELAY); }
                catch (InterruptedException e)
                { Thread.currentThread().interrupt(); return; }
                waited += WAITING_DELAY;
                LogTv.d(context, "Waiting for right time ", waited, sNtpOffset);
            }
        }
    }

    @Override
    public void run()
    {
        makeRequest();
        mIsExecuted = true;
    }
}

/*
 * Confirms a reported network state by making a blocking HTTP request to a URL built from string
 * resources, and turns the outcome into a ConnectionStatus stream.
 * createConnectivityCheckObservable defers connectivityCheck, so each subscription, retries
 * included, makes a fresh request on the IO scheduler. The success or IOException is then checked
 * against the live status from ConnectionStateProvider, and a result is emitted only while that
 * status still equals the reported one. Retrying stops for cancelled calls or while the app is in
 * the background, and an error that remains is mapped to a fallback status.
 */
package com.talnemex.connectivity

import com.talnemex.kotlin.extensions.rx.retryDelayedOrWhenCondition
import com.talnemex.libapplication.ApplicationBase
import com.talnemex.utils.Log
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers

object ConnectionChecker {
    private const val TAG = "MyConnectionChecker"
    private const val CONNECTIVITY_REQUEST_TAG = "connectivity_request_tag"
    private const val DEFAULT_CONNECTION_TIMEOUT_MS = 10000L

    private const val MAX_RETRIES = 3
    private const val CONNECTIVITY_CHECK_INTERVAL_MS = 3000

    /**
     * Built once, when the object is first touched, so ApplicationBase must already hold an
     * instance whose resources contain both strings.
     */
    private val connectivityCheckUrl = buildConnectivityCheckUrl()
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    private fun buildConnectivityCheckUrl(): String {
        val application = ApplicationBase.getInstance()
        val resources = application.resources
        val host = resources.getString(R.string.connectivity_check_url_host)
        val path = resources.getString(R.string.connectivity_check_url_path)
        return host + path
    }

    /**
     * Passed as the retry predicate. A call whose IOException message is "Canceled", or an app in
     * the background, ends retrying and lets the error reach onErrorFallback.
     */
    private val retryCondition = { it: Throwable ->
        val isCancel = it is IOException && it.message == "Canceled"
        val isBackground = isInBackground
        Log.d(TAG, "ConnCheck: repeat condition: cancel= $isCancel , isInBackground=$isBackground")
        !isCancel && !isBackground
    }
    private val onErrorFallback: (Throwable) -> ConnectionStatus

    /**
     * The getter builds a new lambda on each access, and that lambda reads the live status. A
     * failure while the device reports DISCONNECTED yields DISCONNECTED, but a cancelled call, or
     * a failure while Wi-Fi is reported, yields CONNECTED_OTHER.
     */
    private get() = {
        val isOffline = this.status == ConnectionStatus.DISCONNECTED
        val isCanceled = (it is IOException && it.message == "Canceled")
        Log.d(TAG, "ConnCheck: error fallback isOffline= $isOffline; isCanceled=$isCanceled")
        if (isOffline && !isCanceled) ConnectionStatus.DISCONNECTED
        else ConnectionStatus.CONNECTED_OTHER
    }

    private val status: ConnectionStatus
        get() = ConnectionStateProvider.getConnectionStatus()

    internal fun connectivityCheck(reportedConnectionState: ConnectionStatus): Observable<ConnectionStatus> {
        Log.d(
            TAG,
            "ConnCheck: Start connectivity check for status $reportedConnectionState"
        )
        // Any HTTP response, even an error code, counts as success because only IOException is
        // caught. The response is closed right away so its connection is released.
        return try {
            makeConnectivityCheckRequest(DEFAULT_CONNECTION_TIMEOUT_MS).close()
            getStatusObservable(reportedConnectionState)
        } catch (exception: IOException) {
            exception.printStackTrace()
            getStatusObservable(reportedConnectionState, exception)
        }
    }

    private fun getStatusObservable(
        statusToCompare: ConnectionStatus,
        error: IOException? = null
    ): Observable<ConnectionStatus> {
        // If the device status moved on during the request, an empty observable completes without
        // an item, so no stale result is reported.
        return if (this.status == statusToCompare) {
            if (error != null) {
                Log.d(
                    TAG,
                    "ConnCheck: return error observable"
                )
                Observable.error(error)
            } else {
                Log.d(
                    TAG,
                    "ConnCheck: return status observable $statusToCompare"
                )
                Observable.just(statusToCompare)
            }
        } else {
            Log.d(
                TAG,
                "ConnCheck: status changed since, return null observable"
            )
            Observable.empty<ConnectionStatus>()
        }
    }

    internal val isInBackground: Boolean
        get() = ForegroundBackgroundSwitchHandler.getInstance().isInBackground


    private fun makeConnectivityCheckRequest(connectionTimeout: Long): Response {
        val request = Request.Builder()
            .url(connectivityCheckUrl)
            .tag(CONNECTIVITY_REQUEST_TAG)
            .build()
        // Only the connect timeout of 10000 ms is overridden on a copy of the shared client, and
        // execute blocks the calling thread.
        return httpClient
            .newBuilder()
            .connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
            .execute()
    }

    fun createConnectivityCheckObservable(connectionState: ConnectionStatus): Observable<ConnectionStatus> {
        // defer delays the request until subscription and runs it again each time the retry
        // operator resubscribes.
        return Observable.defer<ConnectionStatus> { connectivityCheck(connectionState) }
            .retryDelayedOrWhenCondition(
                MAX_RETRIES,
                CONNECTIVITY_CHECK_INTERVAL_MS,
                retryCondition
            )
            .onErrorReturn(onErrorFallback)
            .subscribeOn(Schedulers.io())
    }

}

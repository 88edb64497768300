/*
 * Tracks the device's network type and exposes it as a stream that reads DISCONNECTED whenever the
 * app is in the background. After init registers the object as a receiver, each of the three
 * network actions pushes a trigger into a replaying subject. observeState combines that trigger
 * with ForegroundHelper's foreground flag and queries ConnectivityManager again on every combined
 * emission, dropping repeated equal results.
 */
package com.talnemex.connectivity

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.talnemex.libapplication.ApplicationBase
import com.talnemex.utils.Log
import rx.Observable
import rx.subjects.BehaviorSubject

object ConnectionStateProvider : BroadcastReceiver() {
    private const val TAG = "MyConnectionStateReceiver"
    private val connectivityManager: ConnectivityManager
    /**
     * Seeded with one item so that combineLatest can emit as soon as the foreground state is
     * known, before any broadcast arrives.
     */
    private val observeNetworkEvent: BehaviorSubject<Any> = BehaviorSubject.create(Any())

    init {
        val application = ApplicationBase.getInstance()
        connectivityManager =
            application.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    }

    fun init(application: Application) {
        val ifilter = IntentFilter()
        ifilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        ifilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED)

        application.registerReceiver(this, ifilter)
    }

    fun observeState(): Observable<ConnectionStatus> =
        Observable
            .combineLatest(observeNetworkEvent, ForegroundHelper.observeForegroundState(), stateCombiner)
            .map(stateMapper)
            .distinctUntilChanged()


    fun getConnectionStatus(): ConnectionStatus {
        val info = connectivityManager.activeNetworkInfo
        Log.d(TAG, "getConnectionStatus info=$info")
        // A missing active network and one that is not yet connected both count as DISCONNECTED.
        // Types not listed below become CONNECTED_OTHER.
        return if (info == null || !info.isConnected) {
            ConnectionStatus.DISCONNECTED
        } else when (info.type) {
            ConnectivityManager.TYPE_MOBILE -> ConnectionStatus.CONNECTED_MOBILE
            ConnectivityManager.TYPE_WIFI -> ConnectionStatus.CONNECTED_WIFI
            ConnectivityManager.TYPE_ETHERNET -> ConnectionStatus.CONNECTED_ETHERNET
            else -> ConnectionStatus.CONNECTED_OTHER
        }
    }

    /**
     * The event value is ignored, because it only serves to cause a new emission.
     */
    private val stateCombiner = { event: Any, isForeground: Boolean -> isForeground }
    /**
     * For example, moving to the background emits false, which gives DISCONNECTED without querying
     * the network.
     */
    private val stateMapper = { isForeground: Boolean ->
        if (isForeground)
            ConnectionStateProvider.getConnectionStatus()
        else
            ConnectionStatus.DISCONNECTED
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            WifiManager.NETWORK_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED -> {
                Log.d(TAG, "onReceive network state action")
                observeNetworkEvent.onNext(Any())
            }
            else -> {
            }
        }
    }
}

package com.talnemex.connectivity

import com.talnemex.kotlin.extensions.rx.subscribeBy
import com.talnemex.utils.Log
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import rx.Completable
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Manager works with connection status.
 * You can easily use it in partial offline apps, to know when your application encounter offline or online.
 * You need to check connectivity:
 * 1. inside the ServiceAvailabilityReceiver broadcast receiver
 * 2. ADDITIONALLY manually with ConnectionChecker.createConnectivityCheckObservable if exist any doubts about connectivity
 *
 * From the manager you can get:
 *  - observeConnection - connection exist or not
 *  - waitUntilOnline - get a callback only when app is online
 *  - isOffline - check status of application (check connectivity maybe required before usage)
 */
object ConnectionManager {
    const val SERVICE_UNAVAILABLE_ACTION = "SERVICE_UNAVAILABLE_ACTION"

    private const val TAG = "MyConnectionManager"
    /**
     * Placeholder until init reads the real status.
     */
    private var status: ConnectionStatus = ConnectionStatus.DISCONNECTED
    private val connectivity: PublishSubject<ConnectionStatus> = PublishSubject.create()


    private val failureMapper: (Boolean) -> Any = { Unit }
    private val statusFilter = { it: ConnectionStatus -> status != it }
    private val switchToStatus = { it: ConnectionStatus ->
        checkConnectivityIfNeeded(it)
    }
    /**
     * The failure value is ignored. Its arrival makes combineLatest re-emit the latest provider
     * state, so that state goes through checkConnectivityIfNeeded again.
     * observeConnectivityFailures starts with one item, so combineLatest can emit before any
     * failure.
     */
    private val connectionFailureCombiner = { it: ConnectionStatus, _: Any -> it }
    private val failureFilter = { it: Boolean -> !it }
    private val failureLogger = { _: Boolean ->
        Log.d(
            TAG,
            "ServiceUnavailable event occurred from server, or manually"
        )
    }

    /**
     * status is read before subscribing, so statusFilter compares against the real state from the
     * first emission. switchMap drops an in-flight check once a newer state arrives.
     */
    init {
        // Init my manager status with start status
        status = ConnectionStateProvider.getConnectionStatus()
        Log.d(TAG, "Initialized with $status")
        // start connectionProvider listening and mix it with backend events
        Observable
            .combineLatest(
                ConnectionStateProvider.observeState(),
                observeConnectivityFailures(),
                connectionFailureCombiner
            )
            //Switch to full connectivity check if needed.
            .switchMap(switchToStatus)
            .filter(statusFilter)
            .subscribeBy { setConnectionStatus(it) }
    }

    /**
     * Emits an element on start and every time a service failure occurs
     */
    private fun observeConnectivityFailures(): Observable<Any> =
        ServiceAvailabilityReceiver
            .observeServiceAvailable()
            .filter(failureFilter)
            .doOnNext(failureLogger)
            .map(failureMapper)
            .startWith(Any())

    /**
     * Only a change to a connected type costs a network probe. With status CONNECTED_WIFI,
     * CONNECTED_MOBILE starts a probe, while DISCONNECTED or CONNECTED_WIFI is passed on as is.
     */
    internal fun checkConnectivityIfNeeded(connectionState: ConnectionStatus) : Observable<ConnectionStatus> {
        return if (connectionState != status && connectionState != ConnectionStatus.DISCONNECTED) {
            Log.d(
                TAG,
                "connectivityCheck(): required, connectionState= $connectionState"
            )
            ConnectionChecker.createConnectivityCheckObservable(connectionState)
        } else {
            Log.d(
                TAG,
                "connectivityCheck(): not required, set status, connectionState= $connectionState"
            )
            Observable.just(connectionState)
        }
    }

    /**
     * Emits only on a real change, so subscribers never get the same status twice in a row from
     * here.
     */
    internal fun setConnectionStatus(status: ConnectionStatus) {
        Log.d(TAG, "status $status")
        if (status != this.status) {
            this.status = status
            connectivity.onNext(status)
        }
    }

    @JvmStatic
    fun getStatus(): ConnectionStatus {
        return status
    }

    /**
     * Checks if application is online
     * Can be used manually, because initialization can take some time @see @property status
     */
    @JvmStatic
    fun isOffline(): Boolean {
        return status == ConnectionStatus.DISCONNECTED
    }

    /**
     * User can observe the connection status
     */
    @JvmStatic
    fun observeConnection(): Observable<ConnectionStatus> =
        connectivity
            .startWith(status)
            .distinctUntilChanged()

    private val onlineFilter = { it: ConnectionStatus -> it != ConnectionStatus.DISCONNECTED }
    private val onlineErrorLogger = { it: Throwable -> Log.e(TAG, "e", it) }
    /**
     * Waits for online status (time can be small or big)
     * Can be used after each ServiceUnavailable
     * You should UNSUBSCRIBE by yourself
     */
    @JvmStatic
    @JvmOverloads
    fun waitUntilOnline(): Completable {
        Log.d(TAG, "waitUntilOnline() called")
        // observeConnection starts with the current status, so this completes at once when already
        // online.
        return observeConnection()
            .filter(onlineFilter)
            .first()
            .doOnError(onlineErrorLogger)
            .toCompletable()
    }
}

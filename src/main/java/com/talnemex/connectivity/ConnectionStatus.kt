package com.talnemex.connectivity

/**
 * The state of the device's network connection, by the kind of network.
 */
enum class ConnectionStatus {
    DISCONNECTED,
    CONNECTED_WIFI,
    CONNECTED_MOBILE,
    CONNECTED_ETHERNET,
    CONNECTED_OTHER
}

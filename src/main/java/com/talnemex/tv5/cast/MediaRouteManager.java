/*
 * Queries the current media route: its connection type, whether a cast device is connected, and
 * whether any route is connected.
 */
package com.talnemex.tv5.cast;

public interface MediaRouteManager {
    int getConnectionType();

    boolean isChromecastConnected();

    boolean isConnected();
}

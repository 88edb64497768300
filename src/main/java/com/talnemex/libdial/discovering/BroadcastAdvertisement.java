package com.talnemex.libdial.discovering;

import java.net.InetAddress;

/**
 * One answer to the discovery search: the device description URL of its LOCATION header, with the
 * host's address and the port taken from that URL (-1 when the URL names none).
 */
public class BroadcastAdvertisement {
    private final String mLocation;
    private final InetAddress mIpAddress;
    private final int mPort;

    public BroadcastAdvertisement(String location, InetAddress ipAddress, int port) {
        mLocation = location;
        mIpAddress = ipAddress;
        mPort = port;
    }

    public String getLocation() {
        return mLocation;
    }

    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }
}

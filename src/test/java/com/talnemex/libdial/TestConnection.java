package com.talnemex.libdial;

import com.talnemex.libcommonutils.managers.ConnectionManager;

import java.util.ArrayList;

/**
 * The network state for the tests (the sandbox has no Wi-Fi): installed as the ConnectionManager,
 * it reports the status it is given and tells the registered callbacks of each change.
 */
public class TestConnection extends ConnectionManager {
    private int mStatus;

    public static TestConnection install(int status) {
        TestConnection connection = new TestConnection();
        connection.mStatus = status;
        ConnectionManager.setInstance(connection);
        return connection;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public boolean isWifi() {
        return mStatus == CONNECTED_WIFI;
    }

    public void change(int status) {
        mStatus = status;
        for (ConnectionStatusChangedCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onConnectionStatusChanged(status);
        }
    }
}

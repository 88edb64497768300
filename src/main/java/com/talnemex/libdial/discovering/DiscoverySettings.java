package com.talnemex.libdial.discovering;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libdial.R;
import com.talnemex.utils.PreferenceUtil;

/**
 * Where DialServerFinder sends its search: the preferences below when set, else the resources
 * dial_discovery_host and dial_discovery_port (a DIAL responder on this machine by default; on a
 * real network, the SSDP multicast group and port).
 */
public final class DiscoverySettings {
    public static final String PREF_DISCOVERY_HOST = "pref_dial_discovery_host";
    public static final String PREF_DISCOVERY_PORT = "pref_dial_discovery_port";

    private DiscoverySettings() {
    }

    public static String getHost() {
        return PreferenceUtil.getString(PREF_DISCOVERY_HOST,
                ApplicationBase.getInstance().getString(R.string.dial_discovery_host));
    }

    public static int getPort() {
        return PreferenceUtil.getInt(PREF_DISCOVERY_PORT,
                ApplicationBase.getInstance().getResources().getInteger(R.integer.dial_discovery_port));
    }
}

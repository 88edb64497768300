/*
 * Discovers DIAL servers over SSDP: a receive thread listens on one UDP socket while a probe
 * thread sends M-SEARCH requests from the same socket at a doubling interval. Each reply is parsed
 * for its search target, location and USN and filtered by the optional application id. It is then
 * resolved on an AsyncTask into a DialServer, which must pass an app check before the callback
 * hears of it. Callbacks go through a Handler bound to the thread that built the finder. The
 * receive thread starts the probe thread and stops probing when it ends, and stop() closes the
 * socket, which ends a blocked receive.
 */
package com.talnemex.libdial.discovering;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.talnemex.libdial.data.DialServer;
import com.talnemex.libdial.utils.ServerInfoHelper;
import com.talnemex.utils.LogTv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

@SuppressLint("DefaultLocale")
public class DialServerFinder {
    /**
     * SSDP multicast socket port
     */
    private static final int BROADCAST_SERVER_PORT = 1900;

    /**
     * Search Target header key
     */
    private static final String HEADER_ST = "st";
    /**
     * Location header key
     */
    private static final String HEADER_LOCATION = "location";
    /**
     * Unique Service Name key
     */
    private static final String HEADER_USN = "usn";

    /**
     * Reply ST values are lowercased before comparison, so this target must stay all lowercase to
     * match.
     */
    private static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
    private static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\n"
            + "HOST: 239.255.255.250:1900\r\n" + "MAN: \"ssdp:discover\"\r\n"
            + "MX: 10\r\n" + "ST: " + SEARCH_TARGET + "\r\n\r\n";

    /**
     * Probe delays run 6000, 12000, 24000 and 48000 ms. The next doubling gives 96000, which is
     * over the 60000 cap and ends both probing and receiving, so four probes are sent in all.
     */
    private static final int PROBE_INTERVAL_MS = 6000;
    private static final int PROBE_INTERVAL_MS_MAX = 60000;

    private final DatagramSocket mSocket;
    private final Callback mCallback;
    private final Handler mHandler;
    private int mBroadcastInterval;
    private final Thread mBroadcastThread;
    private Thread mBroadcastClientThread;
    /**
     * Volatile because each flag is written on one thread and read in another thread's loop.
     */
    private volatile boolean mBroadcasting = true;
    private volatile boolean mReceiving = true;
    private InetAddress mBroadcastAddress;
    private String mAppId;

    public interface Callback {
        void onServerFound(DialServer server);

        void onFinderStopped();
    }

    /**
     * The Handler needs a Looper on the calling thread. If the host lookup fails, the address
     * stays null and only a log entry records it, while a socket failure aborts construction with
     * a RuntimeException.
     */
    public DialServerFinder(Callback callback, String appId) {
        mCallback = callback;
        mReceiving = true;
        mHandler = new Handler();
        mAppId = appId;
        try {
            mBroadcastAddress = InetAddress.getByName(DiscoverySettings.getHost());
        } catch (UnknownHostException e) {
            LogTv.e(this, "broadcastAddress", e);
        }

        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            LogTv.e(this, "Could not create broadcast client socket.", e);
            throw new RuntimeException();
        }

        mBroadcastInterval = PROBE_INTERVAL_MS;
        // Created here but started by the receive thread, so the listener is already running
        // before the first M-SEARCH goes out.
        mBroadcastThread = new Thread(mBroadcast);
        LogTv.i(this, "Starting client on address " + mBroadcastAddress);
    }

    public void start() {
        startBroadcast();
    }

    /**
     * Closing the socket makes the receive thread's blocked receive throw, which ends that thread
     * and, through it, the probe thread. onFinderStopped is called synchronously on the caller's
     * thread.
     */
    public void stop() {
        if (!mSocket.isClosed())
            mSocket.close();
        mCallback.onFinderStopped();
    }

    /**
     * Returns null when location is null or when parsing or name resolution throws. The port is
     * whatever Uri reports, which is -1 when the URL has none.
     */
    private BroadcastAdvertisement getBroadcastAdvertisement(String location) {
        BroadcastAdvertisement result = null;

        if (location != null) {
            try {
                Uri uri = Uri.parse(location);
                String host = uri.getHost();
                InetAddress ip = InetAddress.getByName(host);

                result = new BroadcastAdvertisement(location, ip, uri.getPort());
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Loading and the app check run off the receive thread, so it can get back to reading packets.
     * A server is reported only when loading returns non-null and the check passes, and the report
     * is posted to mHandler.
     */
    private void handleBroadcastResponse(final BroadcastAdvertisement advert) {
        if (advert == null || advert.getLocation() == null)
            return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final DialServer dialServer = ServerInfoHelper.loadServerInfo(advert);
                if (dialServer == null) {
                    return null;
                }
                if(ServerInfoHelper.checkServerApp(dialServer, mAppId)) {
                    LogTv.i(this, "Founded server: " + dialServer.toString());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onServerFound(dialServer);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    private void handleResponsePacket(DatagramPacket response) {
        try {
            String dataString = new String(response.getData(), 0,
                    response.getLength());
            LogTv.d(this, "response=" + dataString);

            // Splitting on \n leaves \r at line ends, which the per-line trim then removes.
            String[] responseTokens = dataString.trim().split("\\n");

            boolean correctSearchTarget = false;
            String location = null;
            String usn = null;

            // Header names match case-insensitively by prefix. The location value is cut from the
            // original line so its case survives, while the ST and USN values are lowercased.
            for (String v : responseTokens) {
                String asLower = v.trim().toLowerCase();
                // The offsets 9, 3 and 4 skip the header name and the colon; trim drops any
                // following space.
                if (asLower.startsWith(HEADER_LOCATION))
                    location = v.trim().substring(9).trim();
                else if (asLower.startsWith(HEADER_ST)) {
                    if (asLower.substring(3).trim().equals(SEARCH_TARGET))
                        correctSearchTarget = true;
                } else if (asLower.startsWith(HEADER_USN)) {
                    usn = asLower.substring(4).trim();
                }
            }

            if (!correctSearchTarget || location == null) {
                LogTv.w(this, "Malformed response: " + dataString);
                return;
            }
            // With no app id, every valid reply is followed up. Otherwise the lowercased USN must
            // contain the lowercased app id, so a reply without a USN is dropped.
            if(mAppId == null || (!TextUtils.isEmpty(usn) && usn.contains(mAppId.toLowerCase()))) {
                BroadcastAdvertisement advert = getBroadcastAdvertisement(location);
                handleBroadcastResponse(advert);
            }
        } catch (Exception ex) {
            LogTv.e(this, "handleResponsePacket", ex);
        }
    }

    private DatagramPacket makeRequestPacket() {
        byte[] data = M_SEARCH.getBytes();
        DatagramPacket packet;
        // Both the destination host and the port come from DiscoverySettings.
        packet = new DatagramPacket(data, data.length, mBroadcastAddress,
                DiscoverySettings.getPort());

        return packet;
    }

    /**
     * Catches every Throwable so a failed send only skips this probe instead of ending the probe
     * loop.
     */
    private void sendProbe() {
        try {
            DatagramPacket sendPacket = makeRequestPacket();
            mSocket.send(sendPacket);
        } catch (Throwable e) {
            LogTv.e(this, "Exception sending broadcast probe", e);
        }
    }

    private void startBroadcast() {
        try {
            mBroadcastClientThread = new Thread(mReceive);
            mBroadcastClientThread.start();
        } catch (RuntimeException ex) {
            LogTv.e(this, "startBroadcast", ex);
        }
    }

    private final Runnable mBroadcast = new Runnable() {
        @Override
        public void run() {
            // When the receive thread ends, it clears mBroadcasting and interrupts the sleep
            // below, so this loop exits without waiting out the interval.
            while (mBroadcasting) {
                try {
                    sendProbe();

                    try {
                        Thread.sleep(mBroadcastInterval);
                    } catch (InterruptedException e) {
                    }

                    mBroadcastInterval = mBroadcastInterval * 2;

                    if (mBroadcastInterval > PROBE_INTERVAL_MS_MAX) {
                        mBroadcastInterval = PROBE_INTERVAL_MS_MAX;
                        // Clearing mReceiving lets the receive loop exit, but only after its
                        // current receive returns.
                        mBroadcasting = false;
                        mReceiving = false;
                    }

                } catch (final Throwable ex) {
                    // If this thread dies, broadcast service stops.
                    LogTv.e(this, "run", ex);
                }
            }
        }
    };

    private final Runnable mReceive = new Runnable() {
        @Override
        public void run() {
            LogTv.i(this, "Broadcast client thread starting.");

            // One buffer is reused for every packet, and each reply is turned into a String before
            // the next receive overwrites it. Datagrams longer than 4096 bytes are truncated.
            byte[] buffer = new byte[4096];
            mBroadcastThread.start();

            while (mReceiving) {
                try {
                    final DatagramPacket packet = new DatagramPacket(
                            buffer, buffer.length);
                    mSocket.receive(packet);

                    handleResponsePacket(packet);
                } catch (Exception ex) {
                    LogTv.e(this, ex);
                    break;
                }
            }

            LogTv.i(this, "Broadcast client thread ending.");
            mBroadcasting = false;
            mBroadcastThread.interrupt();
        }
    };
}

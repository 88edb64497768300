/*
 * Sends one SNTP client request over UDP and estimates the local clock's offset from the server's
 * timestamps. It keeps the resulting server time together with the elapsedRealtime tick at which
 * the answer arrived. The getters are meaningful only after requestTime has returned true: before
 * that they hold 0, and a failed request leaves the values of the last success. The helpers
 * convert between Java epoch milliseconds and NTP's 32.32 fixed-point seconds since 1900.
 */
package com.talnemex.libcommonutils.time;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server (RFC 4330, SNTP over UDP port 123) for the current time.
 * After a successful {@link #requestTime(String, int)}, the time now is
 * {@code getNtpTime() + SystemClock.elapsedRealtime() - getNtpTimeReference()}.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    /**
     * Seconds from 1900 (NTP's epoch) to 1970.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Both fields are written together, and only on success.
     */
    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * @return true when the server answered within the timeout (milliseconds)
     */
    public boolean requestTime(final String host, final int timeout) {
        // An unknown host and a timeout both raise an IOException, so the method returns false;
        // try-with-resources closes the socket on every path.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT);
            // Byte 0 packs the mode into the low 3 bits and the version above them: 3 | (3 << 3) =
            // 27 (0x1B), with a leap indicator of 0.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            final long requestTime = System.currentTimeMillis();
            // Monotonic ticks time the round trip, so a change to the wall clock mid-request does
            // not skew it.
            final long requestTicks = SystemClock.elapsedRealtime();
            // The request's transmit timestamp, which the server echoes back as the originate
            // timestamp read below.
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(request);

            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // The response is read into the same 48-byte buffer, overwriting the request.
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            // Local wall time at arrival, derived from the elapsed ticks rather than from a second
            // currentTimeMillis call.
            final long responseTime = requestTime + (responseTicks - requestTicks);

            final long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            final long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // The clock offset averages the two legs of the round trip.
            final long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            // Example: local request at 1000 ms, server receive at 1600, server transmit at 1610,
            // response at 1050. The offset is ((1600-1000)+(1610-1050))/2 = 580, so mNtpTime
            // becomes 1630.
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The server's time, in epoch milliseconds, at {@link #getNtpTimeReference()}.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * The {@link SystemClock#elapsedRealtime()} at which the answer arrived.
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    private static long read32(final byte[] buffer, final int offset) {
        // Masking with 0xFFL stops sign extension of negative bytes, so the result is an unsigned
        // 32-bit value held in a long.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static long readTimeStamp(final byte[] buffer, final int offset) {
        final long seconds = read32(buffer, offset);
        final long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 1/2^32 of a second, so 0x80000000 gives 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static void writeTimeStamp(final byte[] buffer, final int offset, final long time) {
        final long seconds = time / 1000L + OFFSET_1900_TO_1970;
        // For 1234 ms, seconds is 1 plus the 1900-to-1970 offset, and fraction is 234 * 2^32 /
        // 1000 = 1005022347.
        final long fraction = (time % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 write the most significant byte first (big-endian); each
            // cast keeps only the low 8 bits.
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}

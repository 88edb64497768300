package com.talnemex.libmediaplayercommon.base.player;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Quality-of-service figures a player reports while it plays: buffer, bandwidth, resolution, the
 * network timings of the last request and the time spent buffering. Listeners are told each time
 * new figures arrive.
 */
public class PlayerQOS
{
	/**
	 * Told of each new QOS report. The PlayerQOS object may be reused for later reports, so a
	 * listener that keeps values copies them.
	 */
	public interface IMediaPlayerQOSListener
	{
		void onNotify(PlayerQOS qos);
	}

	public long mBufferLengthBytes;
	public int mBufferLengthChunks;
	public int mBufferLengthMsec;
	public int mBufferLengthPercents;
	/**
	 * Measured network bandwidth, bits per second.
	 */
	public int mNetworkBandwidth;
	/**
	 * Bitrate of the stream played, bits per second.
	 */
	public int mStreamBandwidth;
	public int mResolutionHeight;
	public int mResolutionWidth;
	public int mNetTotalTimeMs;
	public int mNetStartTransferTimeMs;
	public int mNetNameLookupTimeMs;
	public int mNetConnectTimeMs;
	public long mNetDownloadBytes;
	public int mNetStatusCode;
	public int mNetworkState;
	public int mRequestType;
	public int mDRMType;
	public double mFPS;
	public String mNetLocalIP;
	public String mNetPrimaryIP;
	/**
	 * Seconds spent buffering per hour of playback.
	 */
	public int mBufferingTimeSec;

	private final List<IMediaPlayerQOSListener> mListeners = new CopyOnWriteArrayList<>();

	public void addListener(IMediaPlayerQOSListener listener)
	{
		if (listener != null && !mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeListener(IMediaPlayerQOSListener listener)
	{
		mListeners.remove(listener);
	}

	public void clearListeners()
	{
		mListeners.clear();
	}

	public List<IMediaPlayerQOSListener> getListeners()
	{
		return mListeners;
	}

	/**
	 * Copies the figures of another report; the listeners stay as they are.
	 */
	public void set(PlayerQOS other)
	{
		mBufferLengthBytes = other.mBufferLengthBytes;
		mBufferLengthChunks = other.mBufferLengthChunks;
		mBufferLengthMsec = other.mBufferLengthMsec;
		mBufferLengthPercents = other.mBufferLengthPercents;
		mNetworkBandwidth = other.mNetworkBandwidth;
		mStreamBandwidth = other.mStreamBandwidth;
		mResolutionHeight = other.mResolutionHeight;
		mResolutionWidth = other.mResolutionWidth;
		mNetTotalTimeMs = other.mNetTotalTimeMs;
		mNetStartTransferTimeMs = other.mNetStartTransferTimeMs;
		mNetNameLookupTimeMs = other.mNetNameLookupTimeMs;
		mNetConnectTimeMs = other.mNetConnectTimeMs;
		mNetDownloadBytes = other.mNetDownloadBytes;
		mNetStatusCode = other.mNetStatusCode;
		mNetworkState = other.mNetworkState;
		mRequestType = other.mRequestType;
		mDRMType = other.mDRMType;
		mFPS = other.mFPS;
		mNetLocalIP = other.mNetLocalIP;
		mNetPrimaryIP = other.mNetPrimaryIP;
		mBufferingTimeSec = other.mBufferingTimeSec;
	}

	/**
	 * Appends one line with the figures, for player reports.
	 */
	public StringBuilder append(StringBuilder builder)
	{
		builder.append(String.format(Locale.US,
				"buffer %d ms %d%% %d chunks %d bytes, net %d kbps, stream %d kbps, %dx%d, %.1f fps,"
						+ " request %d (%d) %d bytes in %d ms (dns %d, connect %d, start %d), net state %d,"
						+ " drm %d, buffering %d s/h, ip %s -> %s\n",
				mBufferLengthMsec, mBufferLengthPercents, mBufferLengthChunks, mBufferLengthBytes,
				mNetworkBandwidth / 1024, mStreamBandwidth / 1024, mResolutionWidth, mResolutionHeight, mFPS,
				mRequestType, mNetStatusCode, mNetDownloadBytes, mNetTotalTimeMs, mNetNameLookupTimeMs,
				mNetConnectTimeMs, mNetStartTransferTimeMs, mNetworkState, mDRMType, mBufferingTimeSec,
				mNetLocalIP, mNetPrimaryIP));
		return builder;
	}

	@Override
	public String toString()
	{
		return append(new StringBuilder("PlayerQOS: ")).toString().trim();
	}
}

package vigo.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

/**
 * Settings of the Vigo SDK: the service id and device id given at init, the delegate reporting the
 * current playback, and vigo_2, which adds the common parameters to each event request.
 */
public class config
{
	private static final String TAG = "vigo.config";

	static volatile String svcid;
	static volatile String deviceId;
	static volatile Context context;
	static volatile VigoDelegate delegate;
	static final Playback vigo_2 = new Playback();

	private config()
	{
	}

	public static void init(Context context, String svcid, String deviceId)
	{
		config.context = context != null ? context.getApplicationContext() : null;
		config.svcid = svcid;
		config.deviceId = deviceId;
		Log.d(TAG, "init svcid " + svcid);
	}

	/**
	 * The event parameters of a playback, and the network changes seen while it runs.
	 */
	static final class Playback
	{
		private boolean mCollecting;
		private long mStartTimeMs;
		private String mNetworkType;
		private int mNetworkChanges;

		/**
		 * Adds to the request: svcid, watch id (wid), device id (uid), the current network type
		 * (net) and how often it changed during the playback (netch), milliseconds since the
		 * playback started (pt), and the event sections as URL-safe Base64 (data).
		 */
		synchronized Uri.Builder fillPlaybackUrlParams(Uri.Builder builder, String svcid, String watchId,
				VigoBinaryBuffer buffer)
		{
			final String networkType = getNetworkType();
			if (mCollecting && mNetworkType != null && !mNetworkType.equals(networkType))
				mNetworkChanges++;
			mNetworkType = networkType;

			builder.appendQueryParameter("svcid", svcid != null ? svcid : "")
					.appendQueryParameter("wid", watchId != null ? watchId : "")
					.appendQueryParameter("uid", deviceId != null ? deviceId : "")
					.appendQueryParameter("net", networkType);
			if (mCollecting)
			{
				builder.appendQueryParameter("netch", String.valueOf(mNetworkChanges))
						.appendQueryParameter("pt", String.valueOf(SystemClock.elapsedRealtime() - mStartTimeMs));
			}
			final byte[] data = buffer != null ? buffer.toByteArray() : new byte[0];
			return builder.appendQueryParameter("data",
					Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
		}

		/**
		 * @param startTimeMs when the playback started (SystemClock.elapsedRealtime())
		 */
		synchronized void collectPlaybackChangesON(long startTimeMs)
		{
			mCollecting = true;
			mStartTimeMs = startTimeMs;
			mNetworkType = getNetworkType();
			mNetworkChanges = 0;
		}

		synchronized void collectPlaybackChangesOFF()
		{
			mCollecting = false;
		}

		@SuppressWarnings("deprecation")
		private static String getNetworkType()
		{
			final Context context = config.context;
			if (context == null)
				return "unknown";
			try
			{
				final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
				if (info == null || !info.isConnected())
					return "none";
				switch (info.getType())
				{
					case ConnectivityManager.TYPE_WIFI:
						return "wifi";
					case ConnectivityManager.TYPE_MOBILE:
						return "mobile";
					case ConnectivityManager.TYPE_ETHERNET:
						return "ethernet";
					default:
						return "other";
				}
			} catch (RuntimeException e)
			{
				return "unknown";
			}
		}
	}
}

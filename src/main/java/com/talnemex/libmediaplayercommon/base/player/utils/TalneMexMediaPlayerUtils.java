/*
 * Turns player codes into text. makeErrorIntent asks getErrorMessage for a localized message and
 * wraps it, with the raw codes, in an Intent under the caller's action. A null message, for a null
 * context or for errors the player recovers from itself, means no intent at all. makeInfo builds a
 * readable line from getInfoName plus both codes, logs it and returns it.
 */
package com.talnemex.libmediaplayercommon.base.player.utils;

import android.content.Context;
import android.content.Intent;

import com.talnemex.libmediaplayercommon.R;
import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.utils.LogTv;

/**
 * What the viewer is told about player errors and what is logged about player infos.
 */
public final class TalneMexMediaPlayerUtils
{
	/**
	 * Extra keys of the intent from makeErrorIntent; receivers read the message and the two raw
	 * codes under these names.
	 */
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_ERROR_WHAT = "player_error_what";
	public static final String EXTRA_ERROR_EXTRA = "player_error_extra";

	private static final String TAG = "TalneMexMediaPlayer";

	/**
	 * Values compared against the "what" code of an error; the two TalneMexMediaPlayer constants
	 * in the switch are kept on that class.
	 */
	private static final int MEDIA_ERROR_UNKNOWN = 1;
	private static final int MEDIA_ERROR_SERVER_DIED = 100;
	private static final int MEDIA_ERROR_IO = -1004;
	private static final int MEDIA_ERROR_MALFORMED = -1007;
	private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
	private static final int MEDIA_ERROR_TIMED_OUT = -110;
	/**
	 * Inclusive range of HTTP-status errors, encoded as negative numbers from -3599 up to -3000.
	 */
	private static final int MEDIA_ERROR_HTTP_FIRST = -3599;
	private static final int MEDIA_ERROR_HTTP_LAST = -3000;

	private TalneMexMediaPlayerUtils()
	{
	}

	/**
	 * @return an intent with the action and the text for the viewer under "message" (with the
	 * error codes), or null for errors the player handles itself (a died player is restarted, a
	 * failed decoder is replaced)
	 */
	public static Intent makeErrorIntent(int what, int extra, String action, Context context)
	{
		final String message = getErrorMessage(what, extra, context);
		// A null message also covers a null context, so callers must handle a null intent rather
		// than expect one per error.
		if (message == null)
			return null;
		return new Intent(action)
				.putExtra(EXTRA_MESSAGE, message)
				.putExtra(EXTRA_ERROR_WHAT, what)
				.putExtra(EXTRA_ERROR_EXTRA, extra);
	}

	private static String getErrorMessage(int what, int extra, Context context)
	{
		// Without a context no resource can be read, so no message and hence no intent.
		if (context == null)
			return null;
		switch (what)
		{
			// No message here, so makeErrorIntent returns null and the viewer sees nothing for
			// these two.
			case MEDIA_ERROR_SERVER_DIED:
			case TalneMexMediaPlayer.MEDIA_ERROR_CODEC_FAILED:
				return null;
			case TalneMexMediaPlayer.MEDIA_ERROR_DEVICE_PROVISION:
				return context.getString(R.string.spbtvmp_error_device_provision);
			case TalneMexMediaPlayer.MEDIA_ERROR_DEVICE_NOT_SECURED:
				return context.getString(R.string.spbtvmp_error_device_not_secured);
			case TalneMexMediaPlayer.MEDIA_ERROR_CONTENT_NOT_ALLOWED:
				return context.getString(R.string.spbtvmp_error_content_not_allowed);
			// I/O failures and timeouts share the network message; unsupported and malformed media
			// share another.
			case MEDIA_ERROR_IO:
			case MEDIA_ERROR_TIMED_OUT:
				return context.getString(R.string.spbtvmp_error_network);
			case MEDIA_ERROR_UNSUPPORTED:
			case MEDIA_ERROR_MALFORMED:
				return context.getString(R.string.spbtvmp_error_unsupported);
			default:
				// The status is recovered as -3000 - what: what = -3404 gives 404, and what =
				// -3000 gives 0.
				if (what >= MEDIA_ERROR_HTTP_FIRST && what <= MEDIA_ERROR_HTTP_LAST)
					return context.getString(R.string.spbtvmp_error_http, MEDIA_ERROR_HTTP_LAST - what);
				// Any other code falls through here, with both what and extra formatted into the
				// message.
				return context.getString(R.string.spbtvmp_error_unknown, what, extra);
		}
	}

	/**
	 * Logs a player info with its name, and returns that line.
	 */
	public static String makeInfo(int what, int extra)
	{
		// For what = 3, extra = 0 the line is "video rendering start (3, 0)".
		final String line = getInfoName(what) + " (" + what + ", " + extra + ")";
		LogTv.i(TAG, "info: ", line);
		return line;
	}

	private static String getInfoName(int what)
	{
		// Codes not listed fall to the generic name "info", so the numbers in the line still
		// identify them.
		switch (what)
		{
			// Uses the constant declared for errors, whose value is 1, as an info code.
			case MEDIA_ERROR_UNKNOWN:
				return "unknown";
			case 3:
				return "video rendering start";
			case 700:
				return "video track lagging";
			case TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_START:
				return "buffering start";
			case TalneMexMediaPlayer.MEDIA_INFO_BUFFERING_END:
				return "buffering end";
			case TalneMexMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
				return "network bandwidth";
			case 800:
				return "bad interleaving";
			case 801:
				return "not seekable";
			case 802:
				return "metadata update";
			case TalneMexMediaPlayer.MEDIA_INFO_BANDWIDTH_PLAYBACK:
				return "playback bandwidth";
			case TalneMexMediaPlayer.MEDIA_INFO_QOS:
				return "qos";
			case TalneMexMediaPlayer.MEDIA_INFO_BUFFERING:
				return "buffering";
			case TalneMexMediaPlayer.MEDIA_INFO_BUFFER_LENGTH:
				return "buffer length";
			case TalneMexMediaPlayer.MEDIA_INFO_PLAYLIST_READY:
				return "playlist ready";
			case TalneMexMediaPlayer.MEDIA_INFO_STORAGE_PROGRESS:
				return "storage progress";
			case TalneMexMediaPlayer.MEDIA_INFO_FIRST_FRAME_RENDERED:
				return "first frame rendered";
			case TalneMexMediaPlayer.MEDIA_INFO_DEVICE_DECODER_SUCCESS:
				return "decoder success";
			case TalneMexMediaPlayer.MEDIA_INFO_DEVICE_DECODER_LAGGING:
				return "decoder lagging";
			case TalneMexMediaPlayer.MEDIA_INFO_NEED_RESTART:
				return "need restart";
			default:
				return "info";
		}
	}
}

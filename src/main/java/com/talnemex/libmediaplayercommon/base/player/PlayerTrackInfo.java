package com.talnemex.libmediaplayercommon.base.player;

/**
 * A track of the source a player plays. Track types are those of android.media.MediaPlayer
 * (1 video, 2 audio, 3 timed text, 4 subtitle). For an adaptive stream each video track is one
 * variant (bandwidth); a video track with bitrate 0 is the automatic choice among them, and one
 * with a bitrate but no picture size is an audio-only variant.
 */
public class PlayerTrackInfo
{
	public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
	public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
	public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
	public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
	public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;

	private final int mTrackType;
	private final boolean mPlayback;
	private final int mBitrate;
	private final String mName;
	private final String mLanguage;
	private final int mWidth;
	private final int mHeight;
	private final long mSize;
	private final String mId;

	/**
	 * @param trackType one of MEDIA_TRACK_TYPE_*
	 * @param playback  whether the player plays this track now
	 * @param bitrate   bits per second, 0 when unknown or automatic
	 * @param size      the byte size of the track, 0 when unknown
	 */
	public PlayerTrackInfo(int trackType, boolean playback, int bitrate, String name, String language,
			int width, int height, long size, String id)
	{
		mTrackType = trackType;
		mPlayback = playback;
		mBitrate = bitrate;
		mName = name;
		mLanguage = language;
		mWidth = width;
		mHeight = height;
		mSize = size;
		mId = id;
	}

	public int getTrackType()
	{
		return mTrackType;
	}

	public boolean isPlayback()
	{
		return mPlayback;
	}

	public int getBitrate()
	{
		return mBitrate;
	}

	public String getName()
	{
		return mName;
	}

	public String getLanguage()
	{
		return mLanguage;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public long getSize()
	{
		return mSize;
	}

	public String getId()
	{
		return mId;
	}

	public boolean isVideoTrack()
	{
		return mTrackType == MEDIA_TRACK_TYPE_VIDEO;
	}

	public boolean isAudioTrack()
	{
		return mTrackType == MEDIA_TRACK_TYPE_AUDIO;
	}

	public boolean isTimedTextTrack()
	{
		return mTrackType == MEDIA_TRACK_TYPE_TIMEDTEXT || mTrackType == MEDIA_TRACK_TYPE_SUBTITLE;
	}

	/**
	 * The automatic bandwidth choice of an adaptive stream.
	 */
	public boolean isAuto()
	{
		return isVideoTrack() && mBitrate == 0;
	}

	/**
	 * An audio-only variant of an adaptive stream: a bandwidth without a picture.
	 */
	public boolean isAudio()
	{
		return isVideoTrack() && mBitrate > 0 && mWidth <= 0 && mHeight <= 0;
	}

	@Override
	public String toString()
	{
		return "PlayerTrackInfo[type=" + mTrackType + ", id=" + mId + ", name=" + mName + ", language=" + mLanguage
				+ ", bitrate=" + mBitrate + ", " + mWidth + "x" + mHeight + ", size=" + mSize
				+ (mPlayback ? ", playback" : "") + "]";
	}
}

package com.talnemex.libmediaplayercommon.base.player;

/**
 * What a player screen keeps of the stream it plays, across players and screens.
 */
public class PlayerData
{
	/**
	 * The stream URL; null when nothing is to be played.
	 */
	public String mUrl;
	/**
	 * The id of the content, the key of its saved playback position.
	 */
	public String mSourceId;
	/**
	 * Position in ms to start from or last played; -1 for none.
	 */
	public int mPlaybackPosition = -1;
	/**
	 * Duration in ms of the VOD content; 0 for live streams or when unknown.
	 */
	public int mVodDuration;
	/**
	 * The "what" of the last player error; 0 after a successful prepare.
	 */
	public int mError;

	@Override
	public String toString()
	{
		return "PlayerData[url=" + mUrl + ", sourceId=" + mSourceId + ", position=" + mPlaybackPosition
				+ ", duration=" + mVodDuration + ", error=" + mError + "]";
	}
}

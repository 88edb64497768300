package com.talnemex.libmediaplayercommon.base.player;

/**
 * Content saved in the player storage (a download).
 */
public class StorageTrackInfo
{
	private final String mId;
	private final int mDuration;
	private final long mExpirationDate;

	/**
	 * @param id             the storage id the content was saved under
	 * @param duration       its duration in ms
	 * @param expirationDate when its licence expires (ms since the epoch);
	 *                       TalneMexMediaPlayer.EXPIRATION_DATE_NONE or EXPIRATION_DATE_UKNOWN
	 *                       when it has none or it is not known
	 */
	public StorageTrackInfo(String id, int duration, long expirationDate)
	{
		mId = id;
		mDuration = duration;
		mExpirationDate = expirationDate;
	}

	public String getId()
	{
		return mId;
	}

	public int getDuration()
	{
		return mDuration;
	}

	public long getExpirationDate()
	{
		return mExpirationDate;
	}

	public boolean isExpired(long nowMs)
	{
		return mExpirationDate > 0 && mExpirationDate <= nowMs;
	}

	@Override
	public String toString()
	{
		return "StorageTrackInfo[id=" + mId + ", duration=" + mDuration + ", expiration=" + mExpirationDate + "]";
	}
}

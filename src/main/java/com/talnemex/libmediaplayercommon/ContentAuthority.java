package com.talnemex.libmediaplayercommon;

import android.text.TextUtils;

import com.talnemex.libmediaplayercommon.base.player.TalneMexMediaPlayer;
import com.talnemex.utils.LogTv;

/**
 * The id of this device in the content authority (DRM) system, which the stream requests carry.
 * It is asked of the player class in use (see MediaPlayerCreationHelper) and kept once known.
 */
public final class ContentAuthority
{
	private static final ContentAuthority INSTANCE = new ContentAuthority();

	private volatile String mSystemId;

	private ContentAuthority()
	{
	}

	public static ContentAuthority getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return the system id, or null when the player has no content authority system
	 */
	public String getSystemId()
	{
		String id = mSystemId;
		if (id != null)
			return id;

		synchronized (this)
		{
			if (mSystemId == null)
			{
				try
				{
					final TalneMexMediaPlayer player = MediaPlayerCreationHelper.createMediaPlayer();
					id = player.getContentAuthoritySystemId();
				} catch (Throwable e)
				{
					LogTv.e(this, e);
				}
				if (!TextUtils.isEmpty(id))
					mSystemId = id;
			}
			return mSystemId;
		}
	}
}

package com.talnemex.libmediaplayercommon.base.player;

/**
 * Player settings beyond playback itself: audio post-processing and the content authority (DRM)
 * system id of the device. A player without these features keeps the defaults here.
 */
public abstract class IMediaPlayerSettings
{
	/**
	 * State of the audio output and its post-processing.
	 */
	public static class Info
	{
		public boolean mEnablePostprocess;
		public boolean mHasOutput;
		public boolean mHasPostprocess;
		public String mName;

		@Override
		public String toString()
		{
			return "Info[name=" + mName + ", output=" + mHasOutput + ", postprocess=" + mHasPostprocess
					+ ", enabled=" + mEnablePostprocess + "]";
		}
	}

	/**
	 * Toggles audio post-processing and runs task once the change is done. Without
	 * post-processing nothing changes and task is not run.
	 */
	public void changeAudioPostprocess(Runnable task)
	{
	}

	/**
	 * @return the post-processing state, or null when the player has none
	 */
	public Info getAudioPostprocessInfo()
	{
		return null;
	}

	/**
	 * @return the id of this device for the content authority (DRM) system, or null when the
	 * player has no such system
	 */
	public String getContentAuthoritySystemId()
	{
		return null;
	}
}

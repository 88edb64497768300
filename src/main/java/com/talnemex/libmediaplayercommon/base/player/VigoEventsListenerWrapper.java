package com.talnemex.libmediaplayercommon.base.player;

import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;

/**
 * Holds the Vigo telemetry listener, which the vigo library sets at start when it is enabled, so
 * the player screens can add it to their players without depending on that library.
 */
public final class VigoEventsListenerWrapper
{
	private static volatile IMediaPlayerEventsListener sListener;

	private VigoEventsListenerWrapper()
	{
	}

	public static void setListener(IMediaPlayerEventsListener listener)
	{
		sListener = listener;
	}

	/**
	 * @return the listener, or null when Vigo is not enabled
	 */
	public static IMediaPlayerEventsListener getListener()
	{
		return sListener;
	}
}

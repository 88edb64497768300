package com.talnemex.libmediaplayercommon.base.states;

/**
 * The state machine a TalneMexMediaPlayer keeps of its own player. It answers which calls the
 * player accepts in its present state.
 */
public class MediaPlayerStatesController extends MediaPlayerStateMachineAdapter
{
	public MediaPlayerStatesController()
	{
		super(null);
	}

	/**
	 * Prepared and not stopped, reset, released or failed since: start() is allowed.
	 */
	public boolean isPrepared()
	{
		final int state = getState();
		return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED
				|| state == STATE_PLAYBACK_COMPLETED;
	}

	public boolean isComplete()
	{
		return getState() == STATE_PLAYBACK_COMPLETED;
	}

	/**
	 * The player knows its duration and position only once prepared.
	 */
	public boolean isReadyForGetDuration()
	{
		return isPrepared() || getState() == STATE_STOPPED;
	}

	/**
	 * Playback has begun (started or already paused).
	 */
	public boolean isReadyForPause()
	{
		final int state = getState();
		return state == STATE_STARTED || state == STATE_PAUSED;
	}

	public boolean isStreamPaused()
	{
		return getState() == STATE_PAUSED;
	}

	/**
	 * Prepared but never started.
	 */
	public boolean streamNotStarted()
	{
		return getState() == STATE_PREPARED;
	}
}

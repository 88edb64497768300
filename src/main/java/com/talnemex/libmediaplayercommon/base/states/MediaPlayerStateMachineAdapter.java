package com.talnemex.libmediaplayercommon.base.states;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;

/**
 * Follows the player's state machine (the states of android.media.MediaPlayer) from the events it
 * receives, and reports each change of state through dispatchStateChange, which tells the
 * IMediaPlayerStateChangeListener given here (if any).
 */
public class MediaPlayerStateMachineAdapter implements IMediaPlayerEventsListener
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_STARTED = 4;
	public static final int STATE_STOPPED = 5;
	public static final int STATE_PAUSED = 6;
	public static final int STATE_PLAYBACK_COMPLETED = 7;
	public static final int STATE_END = 8;
	public static final int STATE_ERROR = 9;

	private final IMediaPlayerStateChangeListener mListener;
	/**
	 * Written by the player's callbacks and read from any thread.
	 */
	private volatile int mState = STATE_IDLE;
	private volatile int mPreviousState = STATE_IDLE;

	public MediaPlayerStateMachineAdapter(IMediaPlayerStateChangeListener listener)
	{
		mListener = listener;
	}

	public int getState()
	{
		return mState;
	}

	public int getPreviousState()
	{
		return mPreviousState;
	}

	/**
	 * Called after the state has changed to state; the state before is getPreviousState().
	 */
	protected void dispatchStateChange(int state)
	{
		if (mListener != null)
			mListener.onMediaPlayerStateChanged(mPreviousState, state);
	}

	protected void setState(int state)
	{
		final int old = mState;
		if (old == state)
			return;

		mPreviousState = old;
		mState = state;
		dispatchStateChange(state);
	}

	private boolean isIn(int... states)
	{
		final int current = mState;
		for (int state : states)
		{
			if (state == current)
				return true;
		}
		return false;
	}

	@Override
	public void onAttachMediaPlayer(IMediaPlayer player)
	{
		setState(STATE_IDLE);
	}

	@Override
	public void onBufferingUpdate(int percent)
	{
	}

	@Override
	public void onCompletion()
	{
		// A player that failed reports completion after the error; it stays in the error state.
		if (mState != STATE_ERROR)
			setState(STATE_PLAYBACK_COMPLETED);
	}

	@Override
	public void onError(int what, int extra)
	{
		setState(STATE_ERROR);
	}

	@Override
	public void onInfo(int what, int extra)
	{
	}

	@Override
	public void onPause()
	{
		if (isIn(STATE_STARTED, STATE_PAUSED, STATE_PLAYBACK_COMPLETED))
			setState(STATE_PAUSED);
	}

	@Override
	public void onPrepareAsync()
	{
		setState(STATE_PREPARING);
	}

	@Override
	public void onPrepareSync()
	{
		setState(STATE_PREPARING);
	}

	@Override
	public void onPrepared()
	{
		setState(STATE_PREPARED);
	}

	@Override
	public void onRelease()
	{
		setState(STATE_END);
	}

	@Override
	public void onReset()
	{
		setState(STATE_IDLE);
	}

	@Override
	public void onSeek(int position)
	{
	}

	@Override
	public void onSeekComplete()
	{
	}

	@Override
	public void onSetDataSource(String source, int startPositionMs)
	{
		setState(STATE_INITIALIZED);
	}

	@Override
	public void onStart()
	{
		setState(STATE_STARTED);
	}

	@Override
	public void onStop()
	{
		if (isIn(STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_PLAYBACK_COMPLETED))
			setState(STATE_STOPPED);
	}

	@Override
	public void onVideoSizeChanged(int width, int height)
	{
	}
}

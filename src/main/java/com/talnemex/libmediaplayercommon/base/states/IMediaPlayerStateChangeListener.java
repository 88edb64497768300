package com.talnemex.libmediaplayercommon.base.states;

/**
 * Told each time the player moves from one state to another. The states are the constants of
 * MediaPlayerStateMachineAdapter (STATE_IDLE 0 ... STATE_ERROR 9).
 */
public interface IMediaPlayerStateChangeListener
{
	void onMediaPlayerStateChanged(int oldState, int newState);
}

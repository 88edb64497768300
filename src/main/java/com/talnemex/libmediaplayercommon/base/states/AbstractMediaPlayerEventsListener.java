/*
 * Gives every callback of IMediaPlayerEventsListener an empty body, so an events listener extends
 * this and writes only the callbacks it reacts to.
 */
package com.talnemex.libmediaplayercommon.base.states;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;

/**
 * An events listener that ignores every event; subclasses override only those they need.
 */
public abstract class AbstractMediaPlayerEventsListener implements IMediaPlayerEventsListener
{
	/**
	 * Called first when the listener is attached to a player; a subclass that keeps the player
	 * must override it.
	 */
	@Override
	public void onAttachMediaPlayer(IMediaPlayer player)
	{
	}

	@Override
	public void onBufferingUpdate(int percent)
	{
	}

	@Override
	public void onCompletion()
	{
	}

	@Override
	public void onError(int what, int extra)
	{
	}

	@Override
	public void onInfo(int what, int extra)
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onPrepareAsync()
	{
	}

	@Override
	public void onPrepareSync()
	{
	}

	@Override
	public void onPrepared()
	{
	}

	@Override
	public void onRelease()
	{
	}

	@Override
	public void onReset()
	{
	}

	@Override
	public void onSeek(int position)
	{
	}

	@Override
	public void onSeekComplete()
	{
	}

	/**
	 * Receives the source together with the start position in milliseconds.
	 */
	@Override
	public void onSetDataSource(String source, int startPositionMs)
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onVideoSizeChanged(int width, int height)
	{
	}
}

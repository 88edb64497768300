package com.talnemex.libmediaplayercommon.base.states;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;

/**
 * Receives every step of a player: the calls made on it (set data source, prepare, start, pause,
 * seek, stop, reset, release) and the events it reports (prepared, buffering, info, errors, size,
 * seek complete, completion). A listener is attached to one player through
 * TalneMexMediaPlayer.addMediaPlayerEventsListener, which first calls onAttachMediaPlayer.
 */
public interface IMediaPlayerEventsListener
{
	void onAttachMediaPlayer(IMediaPlayer player);

	void onBufferingUpdate(int percent);

	void onCompletion();

	void onError(int what, int extra);

	void onInfo(int what, int extra);

	void onPause();

	void onPrepareAsync();

	void onPrepareSync();

	void onPrepared();

	void onRelease();

	void onReset();

	void onSeek(int position);

	void onSeekComplete();

	void onSetDataSource(String source, int startPositionMs);

	void onStart();

	void onStop();

	void onVideoSizeChanged(int width, int height);
}

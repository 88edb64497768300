/*
 * Fans out the events of one player to any number of listeners, and is itself a listener, so one
 * object can stand where a single listener is expected. Each event method wraps its call in an
 * Event and hands it to dispatch, which holds the loop and the error handling for all of them.
 * addListener attaches each new listener to the player given at construction before it joins the
 * list.
 */
package com.talnemex.libmediaplayercommon.base.player;

import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener;
import com.talnemex.utils.LogTv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The events listeners of one player. Each event goes to every listener in the order they were
 * added; a listener that throws is logged and the others still get the event. Listeners may be
 * added or removed while an event is delivered.
 */
public class MediaPlayerEventsListenersCollector implements IMediaPlayerEventsListener
{
	/**
	 * The player passed to each listener as it is added; events given to onAttachMediaPlayer may
	 * name another player.
	 */
	private final IMediaPlayer mPlayer;
	/**
	 * A copy-on-write list, so dispatch loops over a snapshot: adding or removing during delivery
	 * never throws ConcurrentModificationException.
	 */
	private final List<IMediaPlayerEventsListener> mListeners = new CopyOnWriteArrayList<>();

	public MediaPlayerEventsListenersCollector(IMediaPlayer player)
	{
		mPlayer = player;
	}

	/**
	 * A listener already added is not added twice. The listener is attached to the player first.
	 */
	public void addListener(IMediaPlayerEventsListener listener)
	{
		// contains goes by equals, so an equal listener counts as already added; null is ignored.
		if (listener == null || mListeners.contains(listener))
			return;

		// The attach call runs before the add, so a listener gets no events during its own attach;
		// it is added even if attach throws.
		try
		{
			listener.onAttachMediaPlayer(mPlayer);
		} catch (Throwable e)
		{
			LogTv.e(this, e);
		}
		mListeners.add(listener);
	}

	public void removeListener(IMediaPlayerEventsListener listener)
	{
		// A listener not in the list is ignored, and removal makes no detach call.
		mListeners.remove(listener);
	}

	public boolean hasListener(IMediaPlayerEventsListener listener)
	{
		return mListeners.contains(listener);
	}

	/**
	 * One object per callback keeps the loop and the catch in dispatch instead of repeating them
	 * in every event method.
	 */
	private interface Event
	{
		void sendTo(IMediaPlayerEventsListener listener);
	}

	private void dispatch(Event event)
	{
		// A listener added during this loop is not in the snapshot and gets only the next event;
		// one removed during it still gets this one.
		for (IMediaPlayerEventsListener listener : mListeners)
		{
			try
			{
				event.sendTo(listener);
			} catch (Throwable e)
			{
				// Catching Throwable means even an Error from one listener is logged and swallowed
				// before the next listener runs.
				LogTv.e(this, e);
			}
		}
	}

	@Override
	public void onAttachMediaPlayer(final IMediaPlayer player)
	{
		// Passes on the player given here, not mPlayer, and does not change mPlayer.
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onAttachMediaPlayer(player);
			}
		});
	}

	@Override
	public void onBufferingUpdate(final int percent)
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onBufferingUpdate(percent);
			}
		});
	}

	@Override
	public void onCompletion()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onCompletion();
			}
		});
	}

	@Override
	public void onError(final int what, final int extra)
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onError(what, extra);
			}
		});
	}

	@Override
	public void onInfo(final int what, final int extra)
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onInfo(what, extra);
			}
		});
	}

	@Override
	public void onPause()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onPause();
			}
		});
	}

	@Override
	public void onPrepareAsync()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onPrepareAsync();
			}
		});
	}

	@Override
	public void onPrepareSync()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onPrepareSync();
			}
		});
	}

	@Override
	public void onPrepared()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onPrepared();
			}
		});
	}

	@Override
	public void onRelease()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onRelease();
			}
		});
	}

	@Override
	public void onReset()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onReset();
			}
		});
	}

	@Override
	public void onSeek(final int position)
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onSeek(position);
			}
		});
	}

	@Override
	public void onSeekComplete()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onSeekComplete();
			}
		});
	}

	@Override
	public void onSetDataSource(final String source, final int startPositionMs)
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				// Both values are passed through unchanged; this class neither checks nor keeps
				// them.
				listener.onSetDataSource(source, startPositionMs);
			}
		});
	}

	@Override
	public void onStart()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onStart();
			}
		});
	}

	@Override
	public void onStop()
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onStop();
			}
		});
	}

	@Override
	public void onVideoSizeChanged(final int width, final int height)
	{
		dispatch(new Event()
		{
			@Override
			public void sendTo(IMediaPlayerEventsListener listener)
			{
				listener.onVideoSizeChanged(width, height);
			}
		});
	}
}

/*
 * Pings the current stream URL at a fixed interval while the player is paused. onSetDataSource
 * records the URL, and each state change either starts one scheduled ping task on a one-thread
 * executor when paused or, for any other state, cancels it and shuts the executor down. URLs that
 * PlayerUtils.isHttp rejects are not pinged.
 */
package com.talnemex.tv5.app;

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer;
import com.talnemex.libmediaplayercommon.base.player.utils.PlayerUtils;
import com.talnemex.libmediaplayercommon.base.states.MediaPlayerStateMachineAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class for pinging stream to prevent streaming interrupt when paused 
 */

public class StreamOnPausePingService extends MediaPlayerStateMachineAdapter {
	/**
	 * The first ping comes 10 s after pausing, then 10 s after each ping finishes, because the
	 * schedule uses a fixed delay.
	 */
	private static final int PING_DELAY_MS = 10000;
	private ScheduledFuture<?> mBeat;
	private ScheduledExecutorService executor;
	private String mStreamUrl;

	private static void send(String url) {
		HttpTaskNoAnswer task = new HttpTaskNoAnswer(url);
		task.run();
	}

	private void startUrlUpdate() {
		// A running task turns repeated paused states into a no-op, so tasks never pile up.
		if (mBeat != null || !PlayerUtils.isHttp(mStreamUrl)) {
			return;
		}
		if (executor == null) {
			// Created on pause and shut down when pinging stops.
			executor = Executors.newScheduledThreadPool(1);
		}
		// Captured once so a later data source change does not redirect this task.
		final String url = mStreamUrl;
		mBeat = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				LogTv.d(StreamOnPausePingService.this,
						"send on pause ping");
				send(url);
			}
		}, PING_DELAY_MS, PING_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private void stopUrlUpdate() {
		if (mBeat != null) {
			mBeat.cancel(true);
			mBeat = null;
			// Shutting down and nulling the executor lets the next pause build a fresh one.
			executor.shutdown();
			executor = null;
		}
	}

	@Override
	protected void dispatchStateChange(int state) {
		// state 6 is the paused state
		if (state == 6) {
			startUrlUpdate();
		} else {
			stopUrlUpdate();
		}
	}

	@Override
	public void onAttachMediaPlayer(IMediaPlayer player) {
		super.onAttachMediaPlayer(player);
		LogTv.d(this,"stream ping service initialized");
	}
	
	
	public StreamOnPausePingService() {
		super(null);
	}

	@Override
	public void onSetDataSource(String url, int streamId) {
		mStreamUrl = url;
		super.onSetDataSource(url, streamId);
	}

}

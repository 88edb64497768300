/*
 * Connects a TextureView to the player's surface abstraction by registering itself as the view's
 * SurfaceTextureListener and passing the texture's create, resize and destroy events on to an
 * IPlayerSurfaceTextureCallback. A plain SurfaceHolder.Callback can also be used, through
 * SurfaceCallbackAdapter. Each time the texture becomes available, a new FPSCounter is created,
 * and every frame update feeds it a millisecond timestamp, which getFPS reads. When the texture is
 * destroyed, the counter is dropped. setToPlayer hands the player a Surface built on the current
 * texture. recreateSurface detaches and re-attaches the view on the UI thread and registers the
 * listener again. onDestroy unregisters the listener.
 */
package com.talnemex.libmediaplayercommon.base.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.utils.LogTv;

/** Реализация для TextureView */
@TargetApi(14)
public class SurfaceAdapterTexture extends SurfaceAdapterAbstract implements TextureView.SurfaceTextureListener {
	private final TextureView mTextureView;
	/**
	 * Each event handler checks this for null before calling it, so a null callback only silences
	 * the events.
	 */
	private IPlayerSurfaceTextureCallback mCallback;

	public SurfaceAdapterTexture(TextureView view, SurfaceHolder.Callback callback) {
		// The wrapped holder callback always receives null as its SurfaceHolder argument.
		this(view, new SurfaceCallbackAdapter(callback));
	}

	public SurfaceAdapterTexture(TextureView view, IPlayerSurfaceTextureCallback callback) {
		this.mTextureView = view;
		this.mCallback = callback;
		mTextureView.setSurfaceTextureListener(this);
	}

	/**
	 * Создаёт наследника SurfaceAdapterAbstract если view является TextureView
	 * 
	 * @return SurfaceAdapterTexture если view является TextureView и null в
	 *         противном случае.
	 */
	public final static SurfaceAdapterAbstract init(View view, SurfaceHolder.Callback callback) {
		// Any other view type, for example a SurfaceView, gives null.
		if (view instanceof TextureView) {
			return new SurfaceAdapterTexture((TextureView) view, callback);
		} else {
			return null;
		}
	}

	@Override
	public boolean hasHolder() {
		return true;
	}

	@Override
	public int getFPS() {
		// The result is -1 while no texture is available, and also during the first second after
		// the counter is created, because FPSCounter starts at -1.
		if (mCounter != null) {
			return mCounter.getFPS();
		} else {
			return -1;
		}
	}

	@Override
	public View getSurface() {
		return mTextureView;
	}

	public TextureView getTexture() {
		return mTextureView;
	}

	@Override
	public void onDestroy() {
		// Only the listener is removed here; the texture and the counter are not touched.
		mTextureView.setSurfaceTextureListener(null);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		LogTv.d(this, "onSurfaceTextureAvailable");
		if (mCallback != null) {
			mCallback.surfaceCreated();
		}
		// A new counter each time means baselines from an earlier texture are not carried over.
		mCounter = new FPSCounter();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		LogTv.d(this, "onSurfaceTextureDestroyed");
		if (mCallback != null) {
			mCallback.surfaceDestroyed();
		}
		if (surface != null) {
			surface.release();
		}
		// With the counter cleared, frame updates are ignored and getFPS returns -1 until a
		// texture appears again.
		mCounter = null;
		// Returning true tells TextureView that nothing more will be rendered into this texture.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (mCallback != null) {
			mCallback.surfaceChanged(width, height);
		}
	}

	/**
	 * This field is shared by the listener callbacks, recreateSurface and getFPS, and each of them
	 * replaces or reads the whole object.
	 */
	private FPSCounter mCounter = null;

	@Override
	@TargetApi(14)
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (mCounter != null) {
			long timestamp = getV(surface);
			mCounter.newFrame(timestamp);
		}
	}

	/**
	 * {@link SurfaceTexture#getTimestamp()}/1000000 или
	 * {@link System#currentTimeMillis()}, если метка равна 0
	 */
	private long getV(SurfaceTexture surface) {
		// getTimestamp is in nanoseconds, so 5000000000 ns becomes 5000 ms. A zero timestamp falls
		// back to the wall clock.
		long v = surface.getTimestamp() / 1000000;
		if (v == 0) {
			v = System.currentTimeMillis();
		}
		return v;
	}

	@Override
	public void recreateSurface(Activity activity) {
		if (activity != null) {
			if (mTextureView != null) {
				// The view hierarchy is changed inside this Runnable, so it is posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mTextureView == null) {
							return;
						}
						LogTv.d(this, " >> SurfaceAdapterTexture.recreateSurface");
						// The measurement restarts from a new baseline for the re-attached view.
						mCounter = new FPSCounter();
						final ViewGroup.LayoutParams params = mTextureView.getLayoutParams();
						final ViewGroup parent = (ViewGroup) mTextureView.getParent();
						// A view with no parent or no layout params is left in place, but the
						// listener is still set again below.
						if (parent != null && params != null) {
							parent.removeView(mTextureView);
							parent.addView(mTextureView, params);
						}
						mTextureView.setSurfaceTextureListener(SurfaceAdapterTexture.this);
						LogTv.d(this, " << SurfaceAdapterTexture.recreateSurface");
					}
				});
			}
		}
	}

	@Override
	public void setToPlayer(IMediaPlayer player) {
		if (mTextureView != null && mTextureView.getSurfaceTexture() != null) {
			// Nothing is set until the texture exists. Each call wraps the texture in a new
			// Surface.
			player.setSurface(new Surface(mTextureView.getSurfaceTexture()));
		}
	}

	/**
	 * Counts the frames that arrive within each span of at least 1000 ms and publishes that count
	 * as the FPS. For example, with a baseline of 1000 and a frame every 40 ms from 1040 to 2000,
	 * 25 frames are counted; the frame at 2000 reaches diffMs 1000, so mFPS becomes 25.
	 */
	public static class FPSCounter {
		private int mFPSCounter = 0;
		private int mFrameCount = 0;
		private long mTimestampMs = 0;
		private int mFPS = -1;

		public synchronized int getFPS() {
			return mFPS;
		}

		public synchronized int getFrameCount() {
			return mFrameCount;
		}

		public void newFrame(long timestampMs) {
			// The first frame, or a timestamp that goes backwards, only sets a new baseline and is
			// not counted.
			if (mTimestampMs == 0 || timestampMs < mTimestampMs) {
				mTimestampMs = timestampMs;
				return;
			}

			// The post-increment compares the old value. When it was 24, the count goes back to 0,
			// so getFrameCount cycles through 0..24.
			if (mFrameCount++ == 24) {
				mFrameCount = 0;
			}

			// If the count had reached Integer.MAX_VALUE, the increment wraps and the count is
			// reset to 0.
			if (mFPSCounter++ >= Integer.MAX_VALUE) {
				mFPSCounter = 0;
			}

			long diffMs = timestampMs - mTimestampMs;

			if (diffMs >= 1000) {
				LogTv.v(this, "[FPSCounter] rendering fps=", mFPSCounter, " diffMs=", diffMs);
				mTimestampMs = timestampMs;
				// Only the write to mFPS is locked, pairing it with the synchronized getFPS. All
				// other fields are touched only inside newFrame.
				synchronized (this) {
					mFPS = mFPSCounter;
				}
				mFPSCounter = 0;
			}
		}
	}

	public interface IPlayerSurfaceTextureCallback {
		void surfaceChanged(int width, int height);

		void surfaceDestroyed();

		void surfaceCreated();
	}

	/**
	 * Forwards texture events to a SurfaceHolder.Callback with a null holder and a fixed RGB_888
	 * format, so the wrapped callback must accept a null holder.
	 */
	public static final class SurfaceCallbackAdapter implements IPlayerSurfaceTextureCallback {

		private final SurfaceHolder.Callback callback;

		public SurfaceCallbackAdapter(SurfaceHolder.Callback callback) {
			this.callback = callback;
		}

		@Override
		public void surfaceChanged(int width, int height) {
			callback.surfaceChanged(null, PixelFormat.RGB_888, width, height);
		}

		@Override
		public void surfaceDestroyed() {
			callback.surfaceDestroyed(null);
		}

		@Override
		public void surfaceCreated() {
			callback.surfaceCreated(null);
		}
	}

}

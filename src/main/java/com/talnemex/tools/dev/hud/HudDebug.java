/*
 * Keeps one shared switch for an on-screen debug log. showDebugWindow binds HudDebugService, and
 * the log methods pass text to it once the connection has delivered the service; until then, and
 * after closing, messages are dropped. Whether the window is open is saved in a preference as
 * autoErase plus one, so zero means closed and init can reopen the window with the saved setting.
 */
package com.talnemex.tools.dev.hud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.talnemex.libcommonutils.PreferenceUtil;
import com.talnemex.libhud.HUDBase;

public class HudDebug {
	private static final String PREF_DEBUG_VIEW = "Debug_view";
	private HudDebugService mDebugView = null;
	private static HudDebug mInstance = null;
	
	private HudDebug() {

	};

	public void init(Context ctx) {
		// A stored 0 means the window was closed; for example, a stored 3 reopens it with
		// autoErase 2.
		int autoErase = PreferenceUtil.getInt(PREF_DEBUG_VIEW, 0);
		if (autoErase != 0) {
			autoErase--;
			showDebugWindow(ctx, autoErase);
		}
	}

	public static HudDebug getInstance() {
		if (mInstance == null) {
			mInstance = new HudDebug();
		}
		return mInstance;
	}

	public boolean isDebugWindowOpened() {
		return mDebugView != null;
	}

	public void log(String message) {
		if (mDebugView == null) {
			return;
		}
		mDebugView.add(0, message);
	}

	/**
	 * Add message to debug view (red color)
	 */
	public void logRed(String message) {
		if (mDebugView == null) {
			return;
		}
		mDebugView.addRed(0, message);
	}

	/**
	 * Each call flips the state: a null mDebugView means no service has connected, so the call
	 * binds; otherwise it disables logging, clears the preference and unbinds.
	 */
	public void showDebugWindow(@NonNull Context ctx, int autoErase) {
        Context context = ctx.getApplicationContext();
		if (mDebugView == null) {
			HudLogger.getInstance().setEnabled(true);
            
			// Adding one keeps autoErase 0 distinct from the closed value 0.
			PreferenceUtil.setInt(PREF_DEBUG_VIEW, autoErase + 1);
			Intent i = new Intent(context, HudDebugService.class);
			i.putExtra(HudDebugService.AUTO_ERASE, autoErase);
			context.bindService(i, mDebugViewConnection, Context.BIND_AUTO_CREATE);
		} else {
			HudLogger.getInstance().setEnabled(false);
            
			PreferenceUtil.setInt(PREF_DEBUG_VIEW, 0);
			context.unbindService(mDebugViewConnection);
			mDebugView = null;
		}
	}
	
	private ServiceConnection mDebugViewConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// The view is set only here, once binding completes; any failure in the cast or in
				// openView is swallowed, which leaves mDebugView null.
				mDebugView = (HudDebugService) ((HUDBase.LocalBinder) service).getService();
				mDebugView.openView();
			} catch (Throwable t) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * The id picks a log stream; the service drops messages whose id differs from the stream
	 * currently shown.
	 */
	public void log(int id, String message) {
		if (mDebugView == null) {
			return;
		}
		mDebugView.add(id, message);
	}
	public void log(int id, int color, String message) {
		if (mDebugView == null) {
			return;
		}
		mDebugView.addColor(id, color, message);
	}
}

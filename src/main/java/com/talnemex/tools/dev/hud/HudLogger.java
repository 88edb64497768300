package com.talnemex.tools.dev.hud;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.log.ILogEventsListener;
import com.talnemex.utils.log.ILogger;

/**
 * Shows the app's log in the debug HUD window while that window is open (HudDebug turns it on and
 * off). Errors are shown in red.
 */
public final class HudLogger implements ILogger
{
	private static HudLogger sInstance;

	private volatile boolean mEnabled;

	private final ILogEventsListener mListener = new ILogEventsListener()
	{
		@Override
		public void d(String tag, String message)
		{
			HudDebug.getInstance().log(format("D", tag, message));
		}

		@Override
		public void e(String tag, String message)
		{
			HudDebug.getInstance().logRed(format("E", tag, message));
		}

		@Override
		public void i(String tag, String message)
		{
			HudDebug.getInstance().log(format("I", tag, message));
		}

		@Override
		public void v(String tag, String message)
		{
			HudDebug.getInstance().log(format("V", tag, message));
		}

		@Override
		public void w(String tag, String message)
		{
			HudDebug.getInstance().log(format("W", tag, message));
		}
	};

	private HudLogger()
	{
	}

	/**
	 * The logger is registered with LogTv when first asked for.
	 */
	public static synchronized HudLogger getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new HudLogger();
			LogTv.registerLogger(sInstance);
		}
		return sInstance;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		if (mEnabled == enabled)
			return;
		mEnabled = enabled;
		LogTv.invalidateActiveLoggers();
	}

	@Override
	public ILogEventsListener getEventsListener()
	{
		return mEnabled ? mListener : null;
	}

	private static String format(String level, String tag, String message)
	{
		return level + "/" + tag + ": " + message;
	}
}

/*
 * Sends each log event to logcat at its level, offering itself as listener only while logging is
 * enabled.
 */
package com.talnemex.utils.log;

import android.util.Log;

import com.talnemex.utils.LogTv;

/**
 * Writes log events to logcat while logging is enabled.
 */
public class LogCatLogger implements ILogger, ILogEventsListener
{
	@Override
	public ILogEventsListener getEventsListener()
	{
		// The flag is read each time the listener is asked for, so logging can be switched off
		// without unregistering this logger.
		return LogTv.isLogEnabled() ? this : null;
	}

	@Override
	public void d(String tag, String message)
	{
		Log.d(tag, message);
	}

	@Override
	public void e(String tag, String message)
	{
		Log.e(tag, message);
	}

	@Override
	public void i(String tag, String message)
	{
		Log.i(tag, message);
	}

	@Override
	public void v(String tag, String message)
	{
		Log.v(tag, message);
	}

	@Override
	public void w(String tag, String message)
	{
		Log.w(tag, message);
	}
}

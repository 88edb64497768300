package com.talnemex.utils.log;

/**
 * Receives each log event with its tag and message, by level (as android.util.Log).
 */
public interface ILogEventsListener
{
	void d(String tag, String message);

	void e(String tag, String message);

	void i(String tag, String message);

	void v(String tag, String message);

	void w(String tag, String message);
}

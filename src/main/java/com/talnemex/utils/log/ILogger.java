package com.talnemex.utils.log;

/**
 * A log destination registered with {@link com.talnemex.utils.LogTv}.
 */
public interface ILogger
{
	/**
	 * The listener that takes the events now, or null while this logger is off.
	 */
	ILogEventsListener getEventsListener();
}

package com.talnemex.utils.log;

import com.talnemex.utils.LogTv;

/**
 * Keeps the latest log events in memory, while logging is enabled, for the log sent with feedback.
 */
public final class MemoryLogger implements ILogger
{
	private static final MemoryLogger INSTANCE = new MemoryLogger();

	private final LogWriter mLogWriter = new LogWriter();

	private MemoryLogger()
	{
	}

	public static MemoryLogger getInstance()
	{
		return INSTANCE;
	}

	public LogWriter getLogWriter()
	{
		return mLogWriter;
	}

	@Override
	public ILogEventsListener getEventsListener()
	{
		return LogTv.isLogEnabled() ? mLogWriter : null;
	}
}

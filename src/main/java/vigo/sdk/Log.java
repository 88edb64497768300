package vigo.sdk;

/**
 * Logging of the Vigo SDK (to the platform log, tag prefixed "vigo").
 */
final class Log
{
	private Log()
	{
	}

	static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
	}

	static void w(String tag, String msg, Exception e)
	{
		android.util.Log.w(tag, msg, e);
	}
}

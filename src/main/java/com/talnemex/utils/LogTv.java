/*
 * Static logging facade. Each registered logger may supply an events listener, and the non-null
 * ones are collected into an active set. Every level method (d, e, i, v, w) first checks that this
 * set is non-empty, then builds a tag and a message and passes them to each active listener. When
 * the persisted enabled flag changes, WebView debugging is switched to match and the active set is
 * rebuilt from the loggers. The class also builds a diagnostic header of app, device and network
 * details, and can capture a command's output for attaching to logs.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.webkit.WebView;

import com.talnemex.tools.preferences.BooleanPreference;
import com.talnemex.utils.log.Bag;
import com.talnemex.utils.log.IEnvironmentInfoProvider;
import com.talnemex.utils.log.ILogEventsListener;
import com.talnemex.utils.log.ILogger;
import com.talnemex.utils.log.LogCatLogger;
import com.talnemex.utils.log.MemoryLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LogTv {

	public static final String COMMAND_SEND_LOG = "send-log";

	public static final String EMPTY_STRING = "";
	private static final String NULL = "null";

	/**
	 * Passed to BufferedReader as its buffer size in chars (131072), not bytes, when reading
	 * process output.
	 */
	private static final int DEFAULT_BUFFER_SIZE_BYTES = 128 * 1024;

	/**
	 * Set through setEnvironmentInfoProvider and read only by createLogHeader, so it must be set
	 * before a header is built.
	 */
	private static IEnvironmentInfoProvider sEnvironmentInfoProvider;

	/**
	 * Every logger ever registered; invalidateActiveLoggers re-queries all of them, so none is
	 * dropped when its listener goes null.
	 */
	private static LinkedList<ILogger> sLoggers = new LinkedList<>();
	/**
	 * The listeners that actually receive messages; an empty bag makes every guarded log call a
	 * no-op.
	 */
	private static Bag<ILogEventsListener> sActiveListeners = new Bag<>();

	/**
	 * Stored under the "LogTv.enabled" key; each change runs onEnabledPreferenceChanged.
	 */
	private static BooleanPreference sLogPreference = new BooleanPreference("LogTv.enabled", LogTv::onEnabledPreferenceChanged);

	static {
		// Runs once at class load, so LogCat and memory logging are registered before any log call
		// can reach the active set.
		registerLogger(new LogCatLogger());
		registerLogger(MemoryLogger.getInstance());
	}

	public static boolean isLogEnabled() {
		return sLogPreference.getValue();
	}

	/**
	 * The runtime class's full name is the tag for the Object overloads; a null object gives the
	 * tag "null".
	 */
	private static String getClassName(final Object object) {
		return object == null ? NULL : object.getClass().getName();
	}

	public static String getClassName(final Class<?> cls) {
		return cls == null ? NULL : cls.getName();
	}

	/**
	 * A null throwable makes getMessage throw, which is caught and turned by String.valueOf into
	 * "null"; a null message also becomes "null".
	 */
	private static String getMessage(final Throwable t) {
		String ms = null;

		try {
			ms = t.getMessage();
			if (ms == null) {
				ms = NULL;
			}
		} catch (Exception e) {
			ms = String.valueOf(t);
		}

		return ms;
	}

	/**
	 * Each element is followed by one space, so ("size", 3) becomes "size 3 " with a trailing
	 * space; null elements print as "null".
	 */
	private static String getMessage(final Object[] msg) {
		if (msg == null) {
			return NULL;
		}
		final StringBuilder stringBuilder = new StringBuilder();
		for (final Object object : msg) {
			stringBuilder.append(object).append(' ');
		}
		return stringBuilder.toString();
	}

	public static BooleanPreference getEnabledPreference() {
		return sLogPreference;
	}

	@Deprecated
	public static void setLogEnable(boolean enable) {
		sLogPreference.setValue(enable);
	}

	/**
	 * WebView debugging mirrors the log flag on KitKat and later; any Throwable is swallowed so a
	 * WebView failure cannot block the listener rebuild below.
	 */
	private static void onEnabledPreferenceChanged() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				WebView.setWebContentsDebuggingEnabled(LogTv.isLogEnabled());
			} catch (Throwable ignored) {}
		}

		// Re-queries each logger, so a logger that returns a different listener for the new flag
		// value takes effect here.
		invalidateActiveLoggers();
	}

	/**
	 * The listener is read once at registration; later changes in it are picked up only by
	 * invalidateActiveLoggers.
	 */
	public static void registerLogger(ILogger logger) {
		sLoggers.add(logger);
		ILogEventsListener listener = logger.getEventsListener();
		if (listener != null) {
			sActiveListeners.add(listener);
		}
	}

	/**
	 * Builds a fresh bag and swaps the reference at the end, so a dispatch loop already iterating
	 * the old bag is not changed underneath it.
	 */
	public static void invalidateActiveLoggers() {
		Bag<ILogEventsListener> activeListeners = new Bag<>();
		for (ILogger logger : sLoggers) {
			ILogEventsListener listener = logger.getEventsListener();
			if (listener != null) {
				activeListeners.add(listener);
			}
		}
		sActiveListeners = activeListeners;
	}

	/**
	 * Guards every public log method so that tag and message strings are built only when someone
	 * will receive them.
	 */
	public static boolean hasActiveLoggers() {
		return !sActiveListeners.isEmpty();
	}

	private static void dInternal(String tag, String msg) {
		for (ILogEventsListener listener : sActiveListeners) {
			listener.d(tag, msg);
		}
	}

	private static void eInternal(String tag, String msg) {
		for (ILogEventsListener listener : sActiveListeners) {
			listener.e(tag, msg);
		}
	}

	private static void iInternal(String tag, String msg) {
		for (ILogEventsListener listener : sActiveListeners) {
			listener.i(tag, msg);
		}
	}

	private static void vInternal(String tag, String msg) {
		for (ILogEventsListener listener : sActiveListeners) {
			listener.v(tag, msg);
		}
	}

	private static void wInternal(String tag, String msg) {
		for (ILogEventsListener listener : sActiveListeners) {
			listener.w(tag, msg);
		}
	}

	/**
	 * When a String is passed as obj, the compiler picks the String overload, so it becomes the
	 * tag itself rather than "java.lang.String".
	 */
	public static void d(final Object obj, final String msg) {
		if (hasActiveLoggers()) {
			dInternal(getClassName(obj), (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void d(final String tag, final String msg) {
		if (hasActiveLoggers()) {
			dInternal(tag, (msg == null) ? EMPTY_STRING : msg);
		}
	}

	/**
	 * A null varargs array is logged as "null"; with no arguments the message is empty.
	 */
	public static void d(final Object obj, final Object... msg) {
		if (hasActiveLoggers()) {
			dInternal(getClassName(obj), getMessage(msg));
		}
	}

	public static void d(final String tag, final Object... msg) {
		if (hasActiveLoggers()) {
			dInternal(tag, getMessage(msg));
		}
	}

	public static void e(final Object obj, final String msg) {
		if (hasActiveLoggers()) {
			eInternal(getClassName(obj), (msg == null) ? EMPTY_STRING : msg);
		}
	}

	/**
	 * A single non-array argument binds here rather than to the varargs overload, and a Throwable
	 * binds to the Throwable overload as more specific.
	 */
	public static void e(final Object obj, final Object value) {
		if (hasActiveLoggers()) {
			eInternal(getClassName(obj), String.valueOf(value));
		}
	}

	public static void e(final String tag, final String msg) {
		if (hasActiveLoggers()) {
			eInternal(tag, (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void e(final Object obj, final Object... msg) {
		if (hasActiveLoggers()) {
			final String msgMess = getMessage(msg);
			eInternal(getClassName(obj), msgMess);
		}
	}

	public static void e(final Object obj, final Throwable throwable) {
		if (hasActiveLoggers()) {
			final String msgMess = getMessage(throwable);
			eInternal(getClassName(obj), msgMess);
		}
	}

	public static void e(final String tag, final Throwable throwable) {
		if (hasActiveLoggers()) {
			eInternal(tag, getMessage(throwable));
		}
	}

	/**
	 * Skips the hasActiveLoggers check and hands the message straight to whatever listeners are
	 * currently active.
	 */
	public static void forceError(final String tag, final Throwable throwable) {
		eInternal(tag, getMessage(throwable));
	}

	public static void i(final Object obj, final String msg) {
		if (hasActiveLoggers()) {
			iInternal(getClassName(obj), (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void i(final String tag, final String msg) {
		if (hasActiveLoggers()) {
			iInternal(tag, (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void i(final Object obj, final Object... msg) {
		if (hasActiveLoggers()) {
			final String msgMess = getMessage(msg);
			iInternal(getClassName(obj), msgMess);
		}
	}

	public static void v(final Object obj, final String msg) {
		if (hasActiveLoggers()) {
			vInternal(getClassName(obj), (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void v(final String tag, final String msg) {
		if (hasActiveLoggers()) {
			vInternal(tag, (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void v(final Object obj, final Object... msg) {
		if (hasActiveLoggers()) {
			final String msgMess = getMessage(msg);
			vInternal(getClassName(obj), msgMess);
		}
	}

	public static void w(final Object obj, final String msg) {
		if (hasActiveLoggers()) {
			wInternal(getClassName(obj), (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void w(final String tag, final String msg) {
		if (hasActiveLoggers()) {
			wInternal(tag, (msg == null) ? EMPTY_STRING : msg);
		}
	}

	public static void w(final Object obj, final Object... msg) {
		if (hasActiveLoggers()) {
			final String msgMess = getMessage(msg);
			wInternal(getClassName(obj), msgMess);
		}
	}

	public static void setEnvironmentInfoProvider(IEnvironmentInfoProvider environmentInfoProvider) {
		sEnvironmentInfoProvider = environmentInfoProvider;
	}

	/**
	 * Reads the output of the command and puts it to the given StringBuilder
	 */
	public static StringBuilder readProcess(StringBuilder resultBuilder, String[] command) {
		// A null builder is replaced, so callers can pass null and use the returned builder.
		if (resultBuilder == null) {
			resultBuilder = new StringBuilder();
		}
		// A null or empty command returns the builder unchanged without starting a process.
		if ((command == null) || (command.length == 0)) {
			return resultBuilder;
		}

		Process process = null;

		BufferedReader reader = null;
		try {
			final ProcessBuilder procBuilder = new ProcessBuilder()
					.command(command) // STDERR of the created process is merged into its STDOUT
					.redirectErrorStream(true);
			process = procBuilder.start(); // starting the process
			reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()),
					DEFAULT_BUFFER_SIZE_BYTES);

			// read the reader into the stringBuilder
			String line;
			// Lines are rejoined with '\n'; because stderr is merged into the same stream, error
			// text is interleaved in the order the process wrote it.
			while ((line = reader.readLine()) != null) {
				resultBuilder.append(line);
				resultBuilder.append('\n');
			}
		} catch (final Throwable ex) {
			// ignored, whatever was read so far is returned
		} finally {
			// release resources
			if (process != null) {
				// Destroying the process in finally also ends it when reading failed partway;
				// whatever was read before the failure stays in the builder.
				process.destroy();
			}

			try {
				if (reader != null) {
					reader.close();
				}
			} catch (final Exception ex) {
				// ignored
			}
		}

		// and finally return the stringBuilder
		return resultBuilder;
	}

	public static StringBuilder createLogHeader(final StringBuilder msg,
												final Context context) {
		return createLogHeader(msg, context, true);
	}

	public static StringBuilder createLogHeader(final StringBuilder msg,
												final Context context, final boolean withDeviceId) {
		StrictMode.ThreadPolicy threadPolicy;
		// Allowing everything on this thread lets the reverse host lookups and other blocking
		// calls below run on the main thread without StrictMode penalties; the relaxed policy
		// remains in effect after the method returns.
		if (Build.VERSION.SDK_INT > 9) {
			threadPolicy =
					new StrictMode.ThreadPolicy.Builder().permitAll()
							.build();
			StrictMode.setThreadPolicy(threadPolicy);
		}

		// read device info
		msg.append("\n***************** DEVICE INFO ************\n\n");

		if (sEnvironmentInfoProvider != null) {
			msg.append("APP VERSION NAME:").append(sEnvironmentInfoProvider.getVersionName());
			msg.append("\nAPP CORE VERSION NAME:").append(sEnvironmentInfoProvider.getCoreVersionName());
			msg.append("\nDEVICE DISPLAY NAME:").append(sEnvironmentInfoProvider.getDeviceName());
		}

		msg.append("\nVERSION_CODENAME: ").append(Build.VERSION.CODENAME);
		msg.append("\nSDK CODE: ").append(Build.VERSION.SDK_INT);
		msg.append("\nMANUFACTURER: ").append(Build.MANUFACTURER);
		msg.append("\nMODEL: ").append(Build.MODEL);
		msg.append("\nBOARD: ").append(Build.BOARD);
		msg.append("\nBRAND: ").append(sEnvironmentInfoProvider.getDeviceBrand());
		msg.append("\nDEVICE: ").append(Build.DEVICE);
		if (Build.VERSION.SDK_INT >= 8) {
			msg.append("\nHARDWARE: ").append(Build.HARDWARE);
		}
		msg.append("\nDISPLAY: ").append(Build.DISPLAY);
		msg.append("\nPROCESSOR: ").append(System.getProperty("os.arch"));
		msg.append("\nDeviceID: ").append(sEnvironmentInfoProvider.getDeviceId());
		msg.append("\nAndroidID: ")
				.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		msg.append("\nDeviceCASID: ");
		// With withDeviceId false the "DeviceCASID:" label is still written, just with no value
		// after it.
		if (withDeviceId) {
			try {
				msg.append(sEnvironmentInfoProvider.getContentAuthoritySystemId());
			} catch (Exception ex) {
				// A failure is written inline as "ClassName: message" so the rest of the header is
				// still produced.
				msg.append(getClassName(ex)).append(": ").append(getMessage(ex));
			}
		}
		msg.append("\nBilling Info: ").append(sEnvironmentInfoProvider.getBillingInfo());
		msg.append("\nhttp.proxyHost: ").append(System.getProperty("http.proxyHost"));
		msg.append("\nhttp.proxyPort: ").append(System.getProperty("http.proxyPort"));

		// read network info
		dumpNetworkInfo(msg, context);
		// Network info comes first, then the interfaces, each section starting with its own banner
		// line.
		dumpNetworkInterfaces(msg);

		return msg;
	}

	// ------------- Utility methods ----------------

	// read network info
	private static void dumpNetworkInfo(final StringBuilder sb, final Context context) {
		sb.append("\n********** NETWORK INFO ************");
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		sb.append("\nNetwork preference: ").append(
				cm.getNetworkPreference());

		// The per-network detail is written only for networks that report themselves connected;
		// other entries add nothing.
		for (final NetworkInfo info : cm.getAllNetworkInfo()) {
			dumpNetwork(sb, info);
		}
	}

	private static void dumpNetwork(final StringBuilder sb,
									final NetworkInfo netInfo) {
		if (netInfo.isConnected()) {
			sb.append("\n----------------------------");
			sb.append("\nNetwork Type: \"").append(netInfo.getTypeName())
					.append("\"").append("\nSubType: \"")
					.append(netInfo.getSubtypeName()).append("\"");
			sb.append("\nAvailable: ").append(netInfo.isAvailable())
					.append(" Connected: ").append(netInfo.isConnected())
					.append(" CoC: ").append(netInfo.isConnectedOrConnecting())
					.append(" Failover: ").append(netInfo.isFailover())
					.append(" Roaming: ").append(netInfo.isRoaming());
			sb.append("\nState: ").append(netInfo.getState()).append(" Detail: ")
					.append(netInfo.getDetailedState());
			sb.append("\nExtra: ").append(netInfo.getExtraInfo());
		}
	}

	// reads the network interfaces
	@SuppressLint("DefaultLocale")
	private static void dumpNetworkInterfaces(final StringBuilder sb) {
		String addrStr;
		String addrHostName;

		sb.append("\n********** NETWORK INTERFACES ************");
		try {
			final List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface intf : interfaces) {
				sb.append("\n----------------------------");
				sb.append("\nInterface: ").append(intf.getDisplayName());

				final List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (final InetAddress addr : addrs) {
					// Upper-casing makes IPv6 hex digits uppercase; IPv4 addresses are unchanged.
					addrStr = addr.getHostAddress();
					if (addrStr != null) {
						addrStr = addrStr.toUpperCase();
					}

					// getCanonicalHostName may do a reverse DNS lookup, which is one of the
					// blocking calls the StrictMode relaxation allows.
					addrHostName = addr.getCanonicalHostName();

					sb.append("\nAddr: ").append(addrStr).append(" Host: ")
							.append(addrHostName);
				}
			}
		} catch (final Exception e) {
			// Any failure ends the section with this marker and no detail; lines already appended
			// for earlier interfaces remain.
			sb.append("\nExcept!: ");
		}
	}
}

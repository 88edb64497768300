package com.talnemex.libbugsnag;

import com.talnemex.utils.LogTv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's error reports. No error-reporting service is reached from this build: a report is
 * written to the app's log (and so to the log sent with feedback), with the current values of the
 * registered providers.
 */
public final class AppBugsnag
{
    private static final String TAG = "AppBugsnag";

    private static final List<BugsnagBase.BeforeNotifyInfoProvider> sProviders = new CopyOnWriteArrayList<>();

    private AppBugsnag()
    {
    }

    public static void addProvider(final BugsnagBase.BeforeNotifyInfoProvider provider)
    {
        sProviders.add(provider);
    }

    public static void bugsnagNotify(final Throwable e, final String report)
    {
        bugsnagNotify(e, report, BugsnagBase.Severity.ERROR);
    }

    /**
     * Reported only while logging is on.
     */
    public static void bugsnagNotify(final Throwable e, final String report, final BugsnagBase.Severity severity)
    {
        if (LogTv.hasActiveLoggers())
        {
            bugsnagForceNotify(e, report, severity);
        }
    }

    /**
     * Reported whether logging is on or not.
     */
    public static void bugsnagForceNotify(final Throwable e, final String report, final BugsnagBase.Severity severity)
    {
        final StringBuilder message = new StringBuilder()
                .append(severity).append(": ").append(e).append(" report=").append(report);
        for (BugsnagBase.BeforeNotifyInfoProvider provider : sProviders)
        {
            message.append(' ').append(provider.getName()).append('=').append(provider.getValue());
        }
        LogTv.forceError(TAG, new Throwable(message.toString(), e));
    }
}

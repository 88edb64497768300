package com.talnemex.libbugsnag;

/**
 * Types of the error reports: their severity and the providers of extra values they carry.
 */
public class BugsnagBase
{
    public enum Severity
    {
        ERROR, WARNING, INFO
    }

    /**
     * Gives one named value, asked for when a report is made.
     */
    public abstract static class BeforeNotifyInfoProvider
    {
        private final String mName;

        public BeforeNotifyInfoProvider(final String name)
        {
            mName = name;
        }

        public String getName()
        {
            return mName;
        }

        public abstract Object getValue();
    }
}

package com.talnemex.utils.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Class LogWriter provides the ability to write avaialable log entries.<br>
 * Instance acts as an {@link ILogEventsListener}.
<br><br>
 */
public class LogWriter implements ILogEventsListener
{

    /**
     * Holds all raw required LogEvent information.
     */
    private static final class LogEvent
    {
        /**
         * The timestamp of fired log event.
         */
        private final long mTimestamp;

        /**
         * The type of log event (DEBUG, WARNING etc).
         */
        private final int mType;

        /**
         * The tag of the log event.
         */
        private final String mTag;

        /**
         * The message of the log event.
         */
        private final String mMessage;

        /**
         * Instantiates a new log event.
         * 
         * @param timestamp
         *            the timestamp of fired log event.
         * @param type
         *            the type of log event (DEBUG, WARNING etc).
         * @param tag
         *            the tag of the log event.
         * @param message
         *            the message of the log event.
         */
        public LogEvent(long timestamp, int type, String tag, String message)
        {
            this.mTimestamp = timestamp;
            this.mType = type;
            this.mTag = tag;
            this.mMessage = message;
        }
    }

    /**
     * Month and day, then time with milliseconds, and no year, e.g. 03-14 09:05:07.042.
     */
    private static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS = "MM-dd' 'HH:mm:ss.SSS";

    /**
     * The capacity of the event storage warehouse.
     */
    private static final int CAPACITY = (int) Math.pow(2, 10);

    /** The instance of formatter with seconds. */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
        	// SimpleDateFormat keeps mutable state, so each thread gets its own instance.
        	// Locale.US keeps the output independent of the device locale.
        	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT_TEMPLATE_WITH_SECONDS, Locale.US);
            // The zone is fixed when the thread first formats. Later changes to the default zone
            // are not seen by that thread's formatter.
            dateFormat.setTimeZone(TimeZone.getDefault());
            return dateFormat;
        }
    };

    /** The current date holder to be able to use formatter once and for a months. */
    private Date mDate = new Date();

    /**
     * The current PID prefix.
     */
    private final String mPid = "(" + android.os.Process.myPid() + "): ";

    /** The events storage warehouse with predefined capacity. */
    private final LogEvent[] mEvents;

    /**
     * The capacity mask. Assume that capacity of events storage is a pow of 2.
     */
    private int mCapacityMask;
    /** The current index of the event that should be overwritten.*/
    private int mCurrentIndex;

    /**
     * Flag indicates that logs writing must be disable for specified duration.
     * It is needed to disable logs collection from logs printing process.
     */
    private boolean mWriteLogsDisable;

    /**
     * Instantiates a new {@link LogWriter}.<br>
     */
    public LogWriter()
    {
        // CAPACITY is 2^10 = 1024, a power of two, so the mask 1023 brings any index into 0..1023.
        mEvents = new LogEvent[CAPACITY];
        mCapacityMask = mEvents.length - 1;

        // A non-positive capacity leaves no slot to write to, so writing would start disabled.
        // With 1024 it is false.
        mWriteLogsDisable = CAPACITY <= 0;
    }

    /**
     * Adds the event.
     * 
     * @param type
     *            the type of log event (DEBUG, WARNING etc).
     * @param tag
     *            the tag of the log event.
     * @param message
     *            the message of the log event.
     */
    private void addEvent(int type, String tag, String message)
    {
        // Set while appendLogs reads the buffer, so events logged during the dump are dropped
        // instead of overwriting slots being read.
        if (mWriteLogsDisable)
        {
            return;
        }
        
        final LogEvent event = new LogEvent(System.currentTimeMillis(), type, tag, message);
        
        // Ring buffer: mCurrentIndex only grows and is masked. E.g. the 1025th event (index 1024)
        // lands in slot 0 and replaces the oldest. After int overflow the index is negative, but &
        // 1023 still gives 0..1023.
        mEvents[(mCurrentIndex++) & mCapacityMask] = event;
    }

    private StringBuilder appendHeader(StringBuilder to)
    {
        to.append("\n\n===================================\n\n");

        to.append("\n=============");
        to.append("Log Writer");
        to.append("============\n\n");

        to.append("\n===================================\n\n");

        return to;
    }

    /**
     * Appends the {@link LogEvent}.
     * 
     * @param event
     *            the event.
     * @param to
     *            the to.
     */
    private StringBuilder appendLogEvent(LogEvent event, StringBuilder to)
    {
        // Slots not yet written are null and are skipped, so a partly filled buffer prints only
        // its events.
        if (event == null)
        {
            return to;
        }
        
        // Reuses one Date instance for every event instead of allocating one each time.
        mDate.setTime(event.mTimestamp);
        to.append(DATE_FORMATTER.get().format(mDate));
        to.append(" ");
        to.append(getTypeString(event.mType));
        // Produces lines such as "03-14 09:05:07.042 D/Tag(1234): message". A null tag or message
        // prints as NULL.
        to.append(event.mTag == null ? "NULL" : event.mTag);
        to.append(mPid);
        to.append(event.mMessage == null ? "NULL" : event.mMessage);
        to.append("\n");
        
        return to;
    }

    /**
     * Append logs into the given {@link StringBuilder}.
     * 
     * @param to
     *            receiver.
     * @return the recevier.
     */
    public StringBuilder appendLogs(StringBuilder to)
    {
        // The banner comes before the events, so an empty buffer still yields the header.
        appendHeader(to);

        mWriteLogsDisable = true;

        // mCurrentIndex is the next slot to overwrite, which is the oldest event. E.g. at 1030 the
        // loop reads slots 6..1023, then 0..5.
        int index = mCurrentIndex;

        final int end = index + CAPACITY;
        while (index < end)
        {
            appendLogEvent(mEvents[index++ & mCapacityMask], to);
        }

        mWriteLogsDisable = false;

        return to;
    }

    @Override
    public void d(String tag, String message)
    {
        // Type codes follow the android.util.Log priorities: 2 VERBOSE, 3 DEBUG, 4 INFO, 5 WARN, 6
        // ERROR.
        addEvent(3, tag, message);
    }

    @Override
    public void e(String tag, String message)
    {
        addEvent(6, tag, message);
    }

    @Override
    public void i(String tag, String message)
    {
        addEvent(4, tag, message);
    }

    @Override
    public void v(String tag, String message)
    {
        addEvent(2, tag, message);
    }

    @Override
    public void w(String tag, String message)
    {
        addEvent(5, tag, message);
    }

    /**
     * Any code outside 2..6 prints as WTF/.
     */
    private static String getTypeString(int type)
    {
        switch (type)
        {
            case 2:
                return "V/";
            case 4:
                return "I/";
            case 3:
                return "D/";
            case 6:
                return "E/";
            case 5:
                return "W/";
            default:
            	return "WTF/";
        }
    }
}

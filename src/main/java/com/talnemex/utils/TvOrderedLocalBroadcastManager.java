package com.talnemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.text.TextUtils;

import com.talnemex.libcommonutils.parcel.ParcelUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends local broadcasts in priority order.
 * Background delivery uses {@link java.util.concurrent.ExecutorService}
 * Optimized for initial capacity of 64 elements
 * <p/>
 * Works in the following way
 * <ul>
 * <li>creates an instance of class, uses this instance with received ApplicationContext</li>
 * <li>receivers with priority >= 0 get the broadcast synchronously and may abort it with {@link #setBroadcastAborted(BroadcastReceiver, Intent)}</li>
 * <li>receivers with priority < 0 get the broadcast asynchronously</li>
 * </ul>
 * <p/>
 */
public final class TvOrderedLocalBroadcastManager extends TvLocalBroadcastManager {
    /**
     * Guards only the creation of the shared instance; the instance methods synchronize on the
     * instance itself.
     */
    private final static Object LOCK = new Object();

    /**
     * Delivers one broadcast to the negative-priority receivers on an executor thread. Each
     * receiver gets its own copy of the intent, rebuilt from a single parcel, so one receiver's
     * changes to its copy are not seen by the next.
     */
    private static final class PendingTask implements Runnable {
        private final Intent intent;
        private final Context ctx;
        private final List<BroadcastReceiver> recievers;

        /**
         * Prepare task for broadcast non abortable reciever
         */
        public PendingTask(Intent intent, Context ctx, List<BroadcastReceiver> recievers) {
            this.intent = new Intent(intent);
            this.ctx = ctx;
            this.recievers = recievers;
        }

        @Override
        public void run() {
            // A copy of the intent is taken when the task is posted, so later changes by the caller
            // are not seen here. The parcel is recycled in the finally block even if
            // parceling throws.
            Parcel p = null;
            try {
                p = Parcel.obtain();
                p.setDataPosition(0);
                intent.writeToParcel(p, 0);
                BroadcastReceiver r;
                Intent tmp;
                for (int i = recievers.size() - 1; i >= 0; i--) {
                    r = recievers.get(i);
                    // Rewind before every read, because each read leaves the position at the end
                    // of the intent.
                    p.setDataPosition(0);
                    tmp = Intent.CREATOR.createFromParcel(p);
                    tmp.setExtrasClassLoader(ParcelUtil.mBundleClassLoader);
                    try {
                        r.onReceive(ctx, tmp);
                        // A receiver that clears the action on its own copy stops the receivers
                        // still left in this task.
                        if (isBroadcastAborted(tmp)) {
                            break;
                        }
                    } catch (Exception e) {
                        // Exceptions are logged and delivery goes on to the next receiver. The
                        // synchronous path has no such catch.
                        LogTv.e(this, e);
                    }
                }
            } finally {
                if (p != null) {
                    p.recycle();
                }
            }
        }
    }

    /**
     * An abort is signalled by clearing the intent's action. An intent whose action is already
     * null or empty therefore counts as aborted after its first receiver.
     */
    public static void setBroadcastAborted(final BroadcastReceiver r, final Intent i) {
        i.setAction("");
    }

    private static boolean isBroadcastAborted(final Intent i) {
        return TextUtils.isEmpty(i.getAction());
    }

    private static TvLocalBroadcastManager sInstance;

    /**
     * Retreive the single instance of {@link TvLocalBroadcastManager}
     */
    public static TvLocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                // The application context is kept, so an Activity passed in is never retained by
                // the singleton.
                sInstance = new TvOrderedLocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Create queue object with init capacity for 64 elements
     */
    private static final int INIT_CAPACITY = 64;

    private final HashMap<String, HashPriority<BroadcastReceiver>> mActions = new HashMap<String, HashPriority<BroadcastReceiver>>(INIT_CAPACITY);
    private final HashMap<BroadcastReceiver, RecieverRecord> mReceivers = new HashMap<BroadcastReceiver, RecieverRecord>(INIT_CAPACITY);

    private final ExecutorService mExecutor;
    private final Context mContext;

    private TvOrderedLocalBroadcastManager(Context context) {
        mContext = context.getApplicationContext();
        // Tasks run one at a time, so asynchronous deliveries keep the order they were sent in.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    private void postTask(PendingTask task) {
        mExecutor.submit(task);
    }

    @Override
    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, final int priority) {
        // This changes the caller's filter. The filter is then stored by reference, and
        // unregistering reads its priority and actions at that later time.
        filter.setPriority(priority);
        registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void sendBroadcast(final Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        final HashPriority<BroadcastReceiver> recievers = mActions.get(action);
        if (recievers == null) {
            return;
        }
        if (recievers.getSize() <= 0) {
            return;
        }

        // send higher priority to order in java
        final List<BroadcastReceiver> list = recievers.getHigherAndEqual(0);
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).onReceive(mContext, intent);
            // An abort here also prevents the negative-priority receivers from being posted.
            if (isBroadcastAborted(intent)) {
                return;
            }
        }

        // non abortable broadcasts
        final List<BroadcastReceiver> nonAbortables = recievers.getLower(0);
        if (!nonAbortables.isEmpty()) // post task
            postTask(new PendingTask(intent, mContext, nonAbortables));
    }

    @Override
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        final RecieverRecord find = mReceivers.remove(receiver);
        if (find != null) {
            final IntentFilter filter = find.filter;
            // Removes the receiver from the entry for each action, using the single priority the
            // filter held.
            for (int i = filter.countActions() - 1, priority = filter.getPriority(); i >= 0; i--) {
                final HashPriority<BroadcastReceiver> tmpList = mActions.get(filter.getAction(i));
                if (tmpList != null) {
                    tmpList.remove(priority, receiver);
                }
            }
        }
    }

    @Override
    public synchronized void registerReceiver(BroadcastReceiver r, IntentFilter f) {
        // A receiver keeps only one filter; registering again replaces the previous registration.
        if (mReceivers.containsKey(r)) unregisterReceiver(r);
        final RecieverRecord record = new RecieverRecord(f, r);
        mReceivers.put(r, record);

        for (int i = 0, size = f.countActions(); i < size; i++) {
            final String action = f.getAction(i);
            final HashPriority<BroadcastReceiver> value;
            if ((value = mActions.get(action)) == null) {
                final HashPriority<BroadcastReceiver> tmp = new HashPriority<BroadcastReceiver>(-20, 20);
                mActions.put(action, tmp);
                tmp.put(f.getPriority(), r);
            } else {
                value.put(f.getPriority(), r);
            }
        }
    }

    /**
     * Keeps the registered filter so unregistering can find the receiver's actions and priority.
     */
    private static final class RecieverRecord {
        final IntentFilter filter;
        BroadcastReceiver reciever;

        public RecieverRecord(IntentFilter f, BroadcastReceiver r) {
            filter = f;
            reciever = r;
        }

    }

    @Override
    public void unregisterReceiver(List<BroadcastReceiver> recievers) {
        for (BroadcastReceiver receiver : recievers) {
            unregisterReceiver(receiver);
        }
    }
}

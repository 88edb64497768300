/*
 * Base for initialisation modules that can be started either as a broadcast receiver or as a
 * Runnable. Both onReceive and run call the subclass's init with the global instance from
 * ApplicationBase, so init receives null if no ApplicationBase has been constructed yet. Helpers
 * build intent filters from a priority and a list of actions and register receivers on a given
 * local broadcast manager.
 */
package com.talnemex.baselib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.utils.TvLocalBroadcastManager;

public abstract class ApplicationInitBase<T extends ApplicationBase> extends BroadcastReceiver implements Runnable
{
    public static final String INTENT_FILTER_ACTION = ".handle_action";

    public static final String INTENT_FILTER_USER_AUTH_RESULT = ".handle_user_auth_result";
    public static final String INTENT_FILTER_PUSH_TOKEN_CREATED = "if_push_token_created";
    public static final String INTENT_FILTER_SEND_LOG = ".handle_send_log";
    public static final String INTENT_FILTER_SEND_URL = ".page_send_url";
    public static final String INTENT_FILTER_WEB_TARGET_HANDLER = ".handle_web_target";
    public static final String INTENT_FILTER_CUSTOM_SHARE = ".custom_share";
    public static final String INTENT_FILTER_CONNECTION_CHANGED = ".handle_connection_changed";

    public static final String ACTION_SMS_RECEIVED = "sms_received";

    /**
     * Adds every given action to one filter; with no actions the filter matches no action.
     */
    protected IntentFilter buildIntentFilter(final int priority, final String... actions)
    {
        final IntentFilter res = new IntentFilter();
        res.setPriority(priority);
        for(String action : actions) res.addAction(action);
        return res;
    }
    protected abstract void init(final T app);

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent is ignored; any broadcast this receiver gets runs the same init as run.
        init((T) (ApplicationBase) ApplicationBase.getTypedInstance());
    }

    /**
     * Builds the filter through buildIntentFilter, which already applies the priority, and
     * registers the receiver on the given manager.
     */
    protected void registerReciever(final TvLocalBroadcastManager mgr, final BroadcastReceiver receiver, final int priority, final String... actions)
    {
        final IntentFilter filter = buildIntentFilter(priority, actions);
        filter.setPriority(priority);
        mgr.registerReceiver(receiver, filter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run()
    {
        init((T) (ApplicationBase) ApplicationBase.getTypedInstance());
    }
}

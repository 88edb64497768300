package com.talnemex.tv5.receivers;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.tv5.prefs.PreferenceClearHistory;
import com.talnemex.utils.TvLocalBroadcastManager;

/**
 * Turns a local Intent.ACTION_SEARCH (SearchManager.QUERY) into the search result page: the page
 * action is broadcast with the trimmed query under "query". Empty queries and the clear-history
 * request of PreferenceClearHistory open nothing.
 */
public class SearchQueryReceiver extends BroadcastReceiver {

    public static final String KEY_QUERY = "query";

    private final String mPageAction;

    public SearchQueryReceiver(Context context, String pageAction) {
        mPageAction = pageAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(PreferenceClearHistory.KEY_CLEAR_SEARCH_HISTORY, false)) {
            return;
        }
        final String query = intent.getStringExtra(SearchManager.QUERY);
        if (query == null || TextUtils.isEmpty(query.trim())) {
            return;
        }
        final Intent page = new Intent(mPageAction);
        page.putExtra(KEY_QUERY, query.trim());
        TvLocalBroadcastManager.getInstance().sendBroadcast(page);
    }
}

/*
 * Shows a configured web page in a WebView, with the user's access token and a "platforms" value
 * added to its query. The page is replaced with a blank page in onStop and reloaded in onStart,
 * and mStopped tracks which of the two happened last. Navigation is split three ways. An http(s)
 * URL containing CLOSE_WINDOW closes the page. Any other http(s) URL stays in the WebView unless
 * it contains the operator domain string. Everything else, including those operator URLs, goes to
 * an outside app. Logged URLs have their query removed.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;

public class FragmentIntegration extends BasePageFragment {

    private WebView mWebView;
    private View mLoading;
    private String mUrl;
    /**
     * True from onStop until the next onStart. onViewCreated resets it because a new view loads
     * mUrl itself.
     */
    private boolean mStopped;

    /**
     * Name of the query parameter that carries the token, as opposed to the preference key below,
     * which has the same text.
     */
    private static final String TOKEN_KEY = "access_token";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String CLOSE_WINDOW = "mtstv_close_current_window";

    private static final String BLANK_PAGE = "about:blank";

    public static void show() {
        Intent intent = new Intent("action_integration");
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mWebView.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is removed before super is called. This runs because onViewCreated calls
        // setHasOptionsMenu(true).
        menu.removeItem(R.id.menu_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first onStart after onViewCreated does not reload, since onViewCreated has already
        // started loading mUrl.
        if (mStopped) {
            mStopped = false;
            showLoading(true);
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Replacing the page stops its content while the fragment is stopped. mUrl is loaded again
        // in onStart, or in onViewCreated when a new view is created.
        mWebView.loadUrl(BLANK_PAGE);
        mStopped = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStopped = false;
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mLoading = view.findViewById(R.id.loading);
        showLoading(true);

        setHasOptionsMenu(true);

        final Config config = ConfigManager.getInstance().getConfig();
        final String configUrl = config != null ? config.getTvAnywhereUrl() : null;
        final String baseUrl = TextUtils.isEmpty(configUrl) ?
                getResources().getString(R.string.tvanywhere_url) : configUrl;
        final Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendQueryParameter("platforms", "android");
        // The token is read from preferences each time the view is created, so a new token applies
        // from the next view onwards.
        uriBuilder.appendQueryParameter(TOKEN_KEY, PreferenceUtil.getString(PREF_ACCESS_TOKEN));
        mUrl = uriBuilder.build().toString();

        // the full url carries the access token, so only the base url is logged
        LogTv.d(this, baseUrl);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // DOM storage is enabled along with JavaScript for the page's scripts.
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                LogTv.d(FragmentIntegration.this, "OlLoadResource. Url - ", withoutQuery(url));
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showLoading(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogTv.e(FragmentIntegration.class, "onRecievedError. error code - ", errorCode, ". description - ", description, ". Failing Url - ",
                        withoutQuery(failingUrl));
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (url.contains(CLOSE_WINDOW)) {
                        getActivity().onBackPressed();
                        return true;
                    }

                    if (!url.contains(".operator.example")) {
                        return false;
                    }
                }


                // The URL goes to an outside app through ACTION_VIEW. When no app can handle it,
                // this is only logged, and true is still returned, so the WebView never loads it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogTv.e(FragmentIntegration.class, "No activity for url scheme");
                }

                return true;
            }
        });
        mWebView.loadUrl(mUrl);
    }

    /**
     * The address as it is logged: without its query, which carries the access token.
     */
    private static String withoutQuery(String url) {
        return url != null ? Uri.parse(url).buildUpon().clearQuery().build().toString() : null;
    }
}

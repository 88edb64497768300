/*
 * Shows a FAQ web page in a WebView. The address comes from the config's FAQ URL, or from a string
 * resource when that is missing or empty, and gets a "platforms" query parameter. A spinner covers
 * the page until the exact built address finishes loading. mailto: links open in an email app
 * instead of the WebView.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.TvLocalBroadcastManager;

public class FragmentFaq extends BasePageFragment {

    private WebView mWebView;
    private View mLoading;
    private String mUrl;

    /**
     * Only sends a local broadcast with the action "action_faq". This class does not receive that
     * broadcast itself.
     */
    public static void show(){
        Intent intent = new Intent("action_faq");
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    public FragmentFaq(){
        mUseActionbarOverlay = false;
    }

    private void showLoading(boolean show) {
        // INVISIBLE, unlike GONE, keeps the views' layout space, so the swap does not shift the
        // layout.
        mLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mWebView.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (WebView)view.findViewById(R.id.web_view);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mLoading = view.findViewById(R.id.loading);
        showLoading(true);

        final Config config = ConfigManager.getInstance().getConfig();
        final String configUrl = config != null ? config.getFaqUrl() : null;
        final String baseUrl = TextUtils.isEmpty(configUrl) ? getResources().getString(R.string.faq_url_default) : configUrl;
        final Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendQueryParameter("platforms", "general,android");
        mUrl = uriBuilder.build().toString();
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner hides only when the finished URL equals mUrl exactly. If the first
                // load redirects to a different address, the spinner stays.
                if (TextUtils.equals(mUrl, url)) {
                    showLoading(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from trying to load the mailto: address itself.
                // Every other URL returns false and loads in the WebView.
                if (url != null && url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app on this device handles mailto links, so the tap does nothing.
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        mWebView.loadUrl(mUrl);
    }
}

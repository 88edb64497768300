/*
 * Loads the purchase-import page in a WebView. Its address comes from the config and the stored
 * access token. Each navigation is checked for a "migration_result_status=" value; a non-empty
 * value blocks that navigation and leaves the page through the activity's back press. The spinner
 * hides when any page finishes loading.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentImportPurchases extends BasePageFragment {

    private WebView mWebView;
    private View mLoading;
    private String mUrl;

    /**
     * The lookbehind and lookahead make the match only the text after "migration_result_status=",
     * up to the end of the URL. Example: "...?migration_result_status=ok" gives "ok", while
     * "...status=ok&x=1" gives "ok&x=1".
     */
    private final Pattern mPattern = Pattern.compile(CODE_PATTERN);

    /**
     * As a compile-time constant, this is already set when the instance field above is
     * initialized, even though it is declared later.
     */
    private static final String CODE_PATTERN = "(?<=migration_result_status=)(.*)(?=$)";

    public static FragmentImportPurchases newInstance(String url) {
        FragmentImportPurchases fragmentImportPurchases = new FragmentImportPurchases();

        return fragmentImportPurchases;
    }

    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mWebView.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page title comes from the import_purchases string resource.
        mTitle = getActivity().getString(R.string.import_purchases);

        final Config config = ConfigManager.getInstance().getConfig();
        final String securityToken = PreferenceUtil.getString("access_token");
        // The access token read from preferences goes into the address built by the config.
        mUrl = config.getStreamRuMigration(securityToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_new_card, container, false);

        // On non-tablets, the top padding equals the theme's actionBarSize, or 0 if the attribute
        // cannot be resolved.
        if (!isTablet()) {
            TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            int actionSize = (int) a.getDimension(0, 0);
            view.setPadding(view.getPaddingLeft(), actionSize, view.getPaddingRight(), view.getPaddingBottom());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (WebView) view.findViewById(R.id.web_view);
        mLoading = view.findViewById(R.id.loading);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The WebView does not store entered form data or passwords.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page, including a redirect step, hides the spinner.
                showLoading(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogTv.d(this, "shouldOverrideUrlLoading() url = ", url);
                final String migrationResult = checkMigrationResult(url);
                LogTv.d(this, "migration result - ", migrationResult);

                // No result value, including an empty one after "=", lets the WebView load the URL
                // normally.
                if (TextUtils.isEmpty(migrationResult)) {
                    return false;
                }

                // Returning true keeps the WebView from loading the result URL.
                finishImport();

                return true;
            }
        });

        showLoading(true);

        mWebView.loadUrl(mUrl);
    }

    private String checkMigrationResult(String link) {
        final Matcher matcher = mPattern.matcher(link);
        String result = "";
        if (matcher.find()) {
            result = matcher.group();
        }
        return result;
    }

    private void finishImport() {

        // Posted to mHandler, so the back press runs after the WebView callback has returned. It
        // is skipped if the fragment has lost its activity by then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ComponentActivity activity = getActivity();

                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }
}

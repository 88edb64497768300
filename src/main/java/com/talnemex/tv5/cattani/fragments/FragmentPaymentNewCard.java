/*
 * Runs card payment for a rent or a subscription plan inside a WebView. show() broadcasts an
 * intent carrying the rent or plan and the item, onCreate reads them back from the fragment
 * arguments, and onViewCreated starts the purchase or subscribe loader. When that loader reports
 * that payment is required and gives a redirect URL, the decoded URL is loaded in the WebView.
 * Every later navigation is checked for a card_payment_status value, and "success" or "failed"
 * shows a toast and finishes the purchase. mUrl stays null until a redirect arrives, and loading
 * and WebView visibility depend on it.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentPaymentNewCard extends FragmentPaymentStatusChecker {
    /**
     * The lookbehind starts the match right after "card_payment_status=", and the lazy group stops
     * at the first '&' or at the end. For "...?card_payment_status=success&id=5" the match is
     * "success", and for "...&card_payment_status=failed" it is "failed".
     */
    private static final String CODE_PATTERN = "(?<=card_payment_status=)(.*?)(?=(&.*)*$)";

    private WebView mWebView;

    private final Pattern mPattern = Pattern.compile(CODE_PATTERN);

    private Rent mRent;
    private Plan mPlan;
    private IContent mItem;

    private View mLoading;

    private String mUrl;

    /**
     * Returns an empty string when the URL has no status parameter; that matches neither "success"
     * nor "failed", so the navigation goes ahead.
     */
    private String checkPaymentResult(String url) {
        final Matcher matcher = mPattern.matcher(url);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * The rent and item are added only when rent is non-null, so a null rent broadcasts the action
     * with empty extras.
     */
    public static void show(final Rent rent, final IContent item) {
        final Intent intent = new Intent("action_payment_new_card");

        final Bundle arguments = new Bundle();
        if (rent != null) {
            arguments.putParcelable("rent", rent);
            arguments.putParcelable("item", item);
        }

        intent.putExtras(arguments);

        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Works like the rent variant; a null plan sends empty extras.
     */
    public static void show(final Plan plan, final IContent item) {
        final Intent intent = new Intent("action_payment_new_card");

        final Bundle arguments = new Bundle();
        if (plan != null) {
            arguments.putParcelable("plan", plan);
            arguments.putParcelable("item", item);
        }

        intent.putExtras(arguments);

        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    public static FragmentPaymentNewCard newInstance(final String url) {
        final FragmentPaymentNewCard fragment = new FragmentPaymentNewCard();
        final Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This is the item passed through show(), and it is null when none was given.
     */
    @Override
    @Nullable
    public IContent getPayableItem() {
        return mItem;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys that are missing leave their field null; onViewCreated picks the loader by which of
        // rent or plan is set.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mRent = arguments.getParcelable("rent");
            mPlan = arguments.getParcelable("plan");
            mItem = arguments.getParcelable("item");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_payment_new_card, container, false);
        // add header padding for cards screen for phone
        if (!isTablet()) {
            // On phones the top padding is set to the theme's action bar height so the content
            // starts below the bar; the height is 0 when the attribute is not resolved.
            final TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                    new int[] { R.attr.actionBarSize });
            int height = (int) styledAttributes.getDimension(0, 0);
            v.setPadding(v.getPaddingLeft(), height, v.getPaddingRight(), v.getPaddingBottom());
        }

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (WebView) view.findViewById(R.id.web_view);
        mLoading = view.findViewById(R.id.loading);

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Card details typed into the payment page are not kept in the WebView's form-data or
        // password storage.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Only the page at the redirect URL hides the loading view; pages finishing at any
                // other URL leave it as it is.
                if (TextUtils.equals(mUrl, url)) {
                    showLoading(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                LogTv.d(this, "shouldOverrideUrlLoading() url = ", url);
                final String paymentResult = checkPaymentResult(url);
                LogTv.d(this, "payment result - ", paymentResult);
                if (TextUtils.equals(paymentResult, "failed")) {
                    showMessage(R.string.payment_error);
                    finishPurchase();
                    return true;
                } else if (TextUtils.equals(paymentResult, "success")) {
                    showMessage(R.string.payment_success);
                    finishPurchase();
                    return true;
                }
                return false;
            }
        });
        // A rent takes priority over a plan when both are present; with neither, no loader starts.
        if (mRent != null) {
            requestPurchase();
        } else if (mPlan != null) {
            requestSubscription();
        }
        setHandleSubscriptionStatus(true);
        setHandlePurchaseStatus(true);
    }

    private void requestPurchase() {
        final Bundle args = new Bundle();
        args.putParcelable("rent", mRent);
        // "card" is sent only when the rent carries a list of payment methods.
        if (mRent.getPaymentMethods() != null) {
            args.putString("payment_method", "card");
        }
        showLoading(true);
        // restartLoader replaces any earlier PURCHASE loader, and forceLoad starts it at once;
        // results come back to onLoadFinished.
        getLoaderManager().restartLoader(Loaders.PURCHASE, args, this).forceLoad();
    }

    private void requestSubscription() {
        final Bundle args = new Bundle();
        args.putParcelable("plan", mPlan);
        showLoading(true);
        getLoaderManager().restartLoader(Loaders.SUBSCRIBE, args, this).forceLoad();
    }

    private void showMessage(final int msgId) {
        // The application instance is used as context, so the toast does not rely on the fragment
        // still being attached after finishPurchase.
        Toast.makeText(ApplicationCattani.getInstance(), msgId, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void showLoading(boolean needShowLoading) {
        // The WebView is shown only when loading is off and a redirect URL exists. For example,
        // showLoading(false) before any redirect hides both views.
        mLoading.setVisibility(needShowLoading ? View.VISIBLE : View.INVISIBLE);
        mWebView.setVisibility(TextUtils.isEmpty(mUrl) || needShowLoading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, final Bundle data) {
        // Only the PURCHASE and SUBSCRIBE results are read here; data must be non-null for them.
        if (loader.getId() == Loaders.PURCHASE || loader.getId() == Loaders.SUBSCRIBE) {
            final boolean isPaymentRequired = data.getBoolean("payment_required");
            if (isPaymentRequired) {
                final String redirectUrl = data.getString("redirect_url");
                if (!TextUtils.isEmpty(redirectUrl)) {
                    // The URL is set and loaded through mHandler, not directly inside the loader
                    // callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The redirect URL is URL-decoded, so "%2F" becomes "/" and "+"
                            // becomes a space. It is stored in mUrl first so that onPageFinished
                            // and showLoading can match it.
                            mUrl = URLDecoder.decode(redirectUrl);
                            if (!TextUtils.isEmpty(mUrl)) {
                                mWebView.loadUrl(mUrl);
                            }
                        }
                    });
                }
            }
        }
        // The base class still processes every loader result, including the two handled above.
        super.onLoadFinished(loader, data);
    }

}

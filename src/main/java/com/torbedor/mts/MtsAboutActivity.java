/*
 * About screen with an extra button for other apps, which can open straight into the user
 * agreement. When started with the OPEN_AGREEMENT extra set to true, it switches to agreement mode
 * in onCreate, and Back then closes the screen instead of using the base behaviour. While the
 * agreement page loads, a progress view shows over a transparent container. The about background
 * returns when the WebView finishes the page.
 */
package com.torbedor.mts;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.torbedor.tv.mts.R;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.libcommonutils.managers.TypefaceManager;
import com.talnemex.tv5.activity.base.ActivityAbout;
import com.talnemex.tv5.cattani.ConfigManager;

public class MtsAboutActivity extends ActivityAbout {
    public static final String OPEN_AGREEMENT = "open_agreement";

    private Button mOtherAppsButton;

    private View mProgress;
    private View mContainer;

    private boolean hasOpenAgreementExtra() {
        // Missing extras and a false value both mean normal about mode.
        return getIntent().getExtras() != null && getIntent().getExtras().getBoolean(OPEN_AGREEMENT);
    }

    /**
     * Progress visible goes with a transparent container; progress invisible, still taking layout
     * space, goes with the about background.
     */
    private void updateProgressVisibility(boolean isShown) {
        if (isShown) {
            mProgress.setVisibility(View.VISIBLE);
            mContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            mProgress.setVisibility(View.INVISIBLE);
            mContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.about_background));
        }
    }

    @Override
    public void onBackPressed() {
        // Once the activity is already finishing, Back falls through to the base handler.
        if (hasOpenAgreementExtra() && !isFinishing()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgress = findViewById(com.talnemex.baselib.R.id.progress);
        mOtherAppsButton = findViewById(R.id.other_apps);
        mContainer = findViewById(R.id.container_root);

        TypefaceManager.updateTextViewTypeface(mOtherAppsButton, "sans-serif-light", Typeface.NORMAL);

        if (mOtherAppsButton != null) {
            mOtherAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read on each click, so a config change applies without recreating
                    // the screen; a null or empty URL makes the click do nothing.
                    String uriStr = ConfigManager.getInstance().getConfig().getMtsAppsUrl();
                    if (!TextUtils.isEmpty(uriStr)) {
                        Uri uri = Uri.parse(uriStr);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
        }

        // Runs after the views are looked up, because openAgreement uses mProgress and mContainer.
        if (hasOpenAgreementExtra()) {
            openAgreement();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.sendView("about");
    }

    @Override
    protected void openAgreement() {
        if (getUserAgreementWebView() != null) {
            switchAgreementMode(true);
            // If the agreement is already loaded only the mode switch happens, so no progress view
            // appears.
            if (!getIsEulaLoaded()) {
                downloadOffer();
                updateProgressVisibility(true);

                // Replaces any earlier WebViewClient on that view; this client only hides the
                // progress when a page finishes.
                getUserAgreementWebView().setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        updateProgressVisibility(false);
                    }
                });
            }
        }
    }

    @Override
    protected void switchAgreementMode(boolean agreement) {
        super.switchAgreementMode(agreement);
        if (mOtherAppsButton != null) {
            // INVISIBLE keeps the button's layout space, so the screen does not shift between
            // modes.
            final int visibility = agreement ? View.INVISIBLE : View.VISIBLE;
            mOtherAppsButton.setVisibility(visibility);
        }
    }
}

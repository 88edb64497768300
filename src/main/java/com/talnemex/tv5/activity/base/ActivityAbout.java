package com.talnemex.tv5.activity.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.talnemex.libapplication.common.ApplicationInfoHelper;
import com.talnemex.libcommonutils.managers.TypefaceManager;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class ActivityAbout extends BaseSupportActivity {

    private static final String TAG = "ActivityAbout";

    private TextView mCopyright;
    private Button mRateButton;
    private Button mUserAgreementButton;
    private WebView mUserAgreementWebView;
    /**
     * Written only on the UI thread, inside setLicenseAgreementMessage, and read by openAgreement
     * to choose between showing and downloading.
     */
    private boolean isEulaLoaded = false;


    /**
     * Setup license agreement text in the corresponding WebView
     *
     * @param htmlData the agreement text
     */
    private void setLicenseAgreementMessage(byte[] htmlData) {

        // Resolve the theme's primary text color
        final TypedValue value = new TypedValue();
        final int[] attrs = new int[] {
                android.R.attr.textColorPrimaryNoDisable,
        };
        // The attribute is read from a styled-attributes array, with white as the fallback when
        // the attribute is not resolved; the array must be recycled after use.
        final TypedArray arr = obtainStyledAttributes(value.data, attrs);
        final int textPrimaryColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        // The WebView is made visible before the content is loaded, so the agreement appears as
        // soon as rendering finishes.
        switchAgreementMode(true);

        try {
            // The flag is set before rendering, so a later tap shows the existing view even if
            // rendering threw.
            isEulaLoaded = true;
            Util.setHtmlAsText(htmlData, mUserAgreementWebView, textPrimaryColor,
                    getResources().getColor(R.color.main_background_color));
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Tries a market URI first; if no activity handles it, falls back to the web store page for
     * the same package name.
     */
    public static void showGooglePlay(Context context) {
        final String packageName = context.getApplicationContext().getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(webIntent);
        }
    }

    /**
     * Runs the download off the UI thread, since it may do network I/O.
     */
    protected void downloadOffer() {
        TvApplication.getInstance().getExecutor().submit(new OfferDownloadRunnable());
    }

    protected boolean getIsEulaLoaded() {
        return isEulaLoaded;
    }

    protected View getUserAgreementButton() {
        return mUserAgreementButton;
    }

    protected WebView getUserAgreementWebView() {
        return mUserAgreementWebView;
    }

    @Override
    public void onBackPressed() {
        // While the agreement is shown, back returns to the info panel instead of closing the
        // screen.
        if (mUserAgreementWebView.getVisibility() == View.VISIBLE) {
            switchAgreementMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mCopyright = (TextView) findViewById(R.id.copyright);
        final TextView build = (TextView) findViewById(R.id.build);
        final TextView version = (TextView) findViewById(R.id.version);
        final TextView versionAndBuild = (TextView) findViewById(R.id.version_and_build);
        mUserAgreementWebView = (WebView) findViewById(android.R.id.message);
        mRateButton = (Button) findViewById(R.id.rate);
        mUserAgreementButton = (Button) findViewById(R.id.legal);

        // The version name comes from the application context and the build number from this
        // activity; both appear in the separate and combined labels.
        final String versionString =
                ApplicationInfoHelper.getVersionName(TvApplication.getInstance());
        final int buildId = Util.getVersionCode(this);

        if (version != null) {
            version.setText(getString(R.string.only_version) + " " + versionString);
        }

        if (build != null) {
            build.setText(getString(R.string.only_build) + " " + buildId);
        }

        if (versionAndBuild != null) {
            versionAndBuild.setText(getString(R.string.version, versionString,
                    String.valueOf(buildId)));
        }

        if (mCopyright != null) {
            // The year is taken from the device clock when the screen is created, e.g. a device
            // set to 2031 shows 2031.
            final int year = new GregorianCalendar().get(Calendar.YEAR);
            mCopyright.setText(getString(R.string.copyright, String.valueOf(year)));
        }

        TypefaceManager.updateTextViewTypeface(mRateButton, "sans-serif-light", Typeface.NORMAL);
        TypefaceManager.updateTextViewTypeface(mUserAgreementButton, "sans-serif-light",
                Typeface.NORMAL);

        if (mRateButton != null) {
            mRateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGooglePlay(ActivityAbout.this);
                }
            });
        }

        if (mUserAgreementButton != null) {
            mUserAgreementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAgreement();
                }
            });
        }
    }

    protected void openAgreement() {
        if (mUserAgreementWebView == null) {
            return;
        }
        // If the text is already loaded it is only shown; otherwise a download starts, and a
        // successful download switches to agreement mode itself.
        if (isEulaLoaded) {
            switchAgreementMode(true);
        } else {
            downloadOffer();
        }
    }

    protected void switchAgreementMode(boolean showAgreement) {
        // INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not shift
        // when toggling.
        final int firstPanelsVisibility = showAgreement ? View.INVISIBLE : View.VISIBLE;

        final View logoPanel = findViewById(R.id.logo_panel);
        if (logoPanel != null) {
            logoPanel.setVisibility(firstPanelsVisibility);
        }
        if (mRateButton != null) {
            mRateButton.setVisibility(firstPanelsVisibility);
        }
        if (mUserAgreementButton != null) {
            mUserAgreementButton.setVisibility(firstPanelsVisibility);
        }
        if (mCopyright != null) {
            mCopyright.setVisibility(firstPanelsVisibility);
        }
        // The WebView always gets the opposite visibility of the info views, so exactly one of the
        // two modes is visible.
        mUserAgreementWebView.setVisibility(!showAgreement ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Empty overrides: this screen adds no fragments of either kind.
     */
    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {
    }

    @Override
    protected void addUiFragments(FragmentManager fm) {
    }

    /**
     * Inner class so it can post the result to the activity; it holds the activity until the task
     * finishes.
     */
    private class OfferDownloadRunnable implements Runnable {

        /**
         * Evaluated when the runnable is constructed, so each download uses the path current at
         * the moment of the tap.
         */
        final String mAgreementPath = TvApplication.getInstance().getUserAgreementPath();

        private void handleOfferError() {

            LogTv.e(TAG, "offer download error from url " + mAgreementPath);
        }

        @Override
        public void run() {

            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                // A null or empty path falls back to the bundled raw resource, so no network is
                // used.
                if (TextUtils.isEmpty(mAgreementPath)) {
                    in = getResources().openRawResource(R.raw.eula);

                } else {
                    // The connection is opened through an OkHttp-backed URL factory, which gives
                    // the standard HttpURLConnection API.
                    urlConnection = new OkUrlFactory(new OkHttpClient())
                            .open(new URL(mAgreementPath));

                    // Any status other than 200 is logged and ends the task; the stream stays
                    // null, so finally only disconnects the connection.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        handleOfferError();
                        return;
                    }
                    in = urlConnection.getInputStream();
                }

                // Copies in 4 KB chunks; a 10000-byte body is read as 4096, 4096 and 1808 bytes,
                // then read returns -1 and the loop ends.
                final byte[] read = new byte[4096];
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int size;
                while ((size = in.read(read)) > 0) {
                    buffer.write(read, 0, size);
                }
                final byte[] data = buffer.toByteArray();
                // Rendering touches views, so it is posted to the UI thread; data is final so the
                // inner runnable can capture it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLicenseAgreementMessage(data);
                    }
                });
            } catch (Exception e) {
                // Any failure while opening or reading is logged with the path; the screen stays
                // in info mode.
                e.printStackTrace();
                handleOfferError();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
}

/*
 * Shows a web page full screen in a WebView and turns some of its navigations and page content
 * into app actions. The intent supplies the URL and title either as plain extras or as a "bundle"
 * whose event list sets URL-pattern, page-content and close-button triggers. handleIntent must run
 * after initUI because it writes to the title view. onStart loads mDataUrl and onStop swaps it for
 * about:blank. The WebViewClient matches patterns, runs page scripts and routes links through
 * handleUrl, while the chrome client stores the page's alert answer as a header value and drives
 * the progress bars, close button and title.
 */
package com.talnemex.tv5.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.R;
import com.talnemex.tv5.activity.base.BaseSupportActivity;
import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.http.tasks.HttpTaskBase;
import com.talnemex.widgets.TvWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnClickListener only for the close button; the close button and the back key (once
 * history is exhausted) both go through handleClose.
 */
public class WebViewActivity extends BaseSupportActivity implements View.OnClickListener {

    private static final String TAG = "WebViewActivity";

    private static final String BLANK_PAGE = "about:blank";

    /**
     * Schemes that handleUrl leaves for the WebView to load itself; any other scheme outside the
     * custom one is handed to openInBrowser.
     */
    private static final String[] BROWSER_SCHEMES = {"http", "https"};

    /**
     * Hosts sent to openInBrowser even over http or https, because this check runs before the
     * BROWSER_SCHEMES check.
     */
    private static final String[] SPECIFIC_HOSTS = {
        "play.google.com",
        "market.android.com"
    };

    /**
     * Intent extra; when true, shouldOverrideUrlLoading lets the WebView load every link itself.
     * Bundle intents set mAvoidLaunchBrowser to true regardless.
     */
    public static final String INTENT_KEY_AVOID_BROWSER_LAUNCH = "brlaunch";
    public static final String TALNEMEX_SCHEME = "talnemex";

    /**
     * Hosts of the custom scheme that handleUrl maps to actions; other hosts broadcast nothing but
     * still close the screen.
     */
    public static final String PAGE_TYPE_VIDEOS = "videos";
    public static final String PAGE_TYPE_SUBSCRIPTIONS = "subscriptions";
    public static final String PAGE_TYPE_CHANNELS = "channels";

    /**
     * Exposed to page script as window.HTMLOUT; onPageFinished calls showHTML with the page
     * markup.
     */
    private final class htmlOutInterface {

        @JavascriptInterface
        public void showHTML(String url, String html) {
            LogTv.d(TAG, "html: " + url + "\n" + html);
            // Plain substring test against the pattern from a type 2 condition; a match runs the
            // single shared mActionPattern.
            if(html.contains(mContentPattern)) {
                handleAction(mActionPattern);
            }
        }
    }

    private WebView m_webView;
    private FrameLayout m_webViewPlaceHolder;
    private ProgressBar m_progressBar;
    private TextView m_title;
    private ProgressBar m_waitIndicator;

    private View mClose;

    /**
     * True when no title was supplied, so onTitleReceived copies the page title into the header.
     */
    private boolean m_useTitle;
    private String mDataUrl;
    private boolean mAvoidLaunchBrowser;
    /**
     * Follows progress reaching 100 unless the digivive flag is set; while false,
     * shouldOverrideUrlLoading lets unhandled web links load in place.
     */
    private boolean mIsInitialized;

    /**
     * Last progress value, kept so onConfigurationChanged can restore the bars and close-button
     * state on the new layout.
     */
    private int mProgress;
    /**
     * Set just before the page is asked to alert getVid(); the first alert or console message
     * afterwards clears it, so only that one answer is treated as the VIP id.
     */
    private boolean mIsCalculatingVipId;

    /**
     * Only one pattern action is kept, so a later URL or content condition replaces the action set
     * by an earlier one.
     */
    private String mUrlPattern, mContentPattern;
    private Action mActionPattern;

    /**
     * Filled by handleEvents from type 1 events; handleClose runs mActionOnStopList.
     */
    private List<Action> mActionOnResumeList, mActionOnStopList;

    @SuppressLint("SetJavaScriptEnabled")
	private void configJavaScriptSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    private void configCacheSettings(WebSettings settings) {
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Keeps the WebView's default agent when the app's encoded agent is empty.
     */
    private void configUserAgent(WebSettings settings) {
        String userAgent = ApplicationBase.getInstance().getUserAgent().getEncoded();

        if (!TextUtils.isEmpty(userAgent)) {
            settings.setUserAgentString(userAgent);
        }
    }

    /**
     * Runs every action even after one succeeds and returns true if any was handled; an empty list
     * returns false.
     */
    private boolean handleAction(List<Action> list) {
        boolean isHandled = false;
        for (Action action: list) {
            if (handleAction(action)) {
                isHandled = true;
            }
        }
        return isHandled;
    }


    /**
     * When any close action is handled, the screen is not finished here: handleAction finishes it
     * only under the digivive flag, and type 10 moves the task to the back instead.
     */
    private void handleClose() {
        if (handleAction(mActionOnStopList)) {
            return;
        }
        finish();
    }

    /**
     * A null or empty list leaves the lists and patterns unchanged; unknown types and unknown type
     * 1 conditions are ignored.
     */
    private void handleEvents(List<Event> eventsList) {
        if (eventsList == null || eventsList.size()==0) {
            return;
        }

        for (Event event: eventsList) {
            int type = event.mConditionType;
            String condition = event.mCondition;

            switch (type) {
                // time-based condition
                case 1:
                    if ("on_resume".equals(condition)) {
                        mActionOnResumeList.add(event.getAction());
                    } else if ("on_button_close".equals(condition)) {
                        mActionOnStopList.add(event.getAction());
                    }
                    break;
                // url pattern condition
                case 0:
                    mUrlPattern = condition;
                    mActionPattern = event.getAction();
                    break;
                // page content condition
                case 2:
                    mContentPattern = condition;
                    mActionPattern = event.getAction();
                    break;
            }
        }
    }

    /**
     * Clears the content pattern first, then reads either the plain extras or the bundle. It needs
     * m_title, so it must run after initUI.
     */
    private void handleIntent(Intent intent){
        Bundle bundle = intent.getBundleExtra("bundle");

        mContentPattern = null;
        if (bundle == null) {
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            // A missing or empty EXTRA_TITLE means the page's own title will be shown.
            m_useTitle = TextUtils.isEmpty(title);
            if (m_useTitle){
            	m_title.setText(null);
            }
            else{
            	m_title.setText(title);
            }
            mAvoidLaunchBrowser = intent.getBooleanExtra(INTENT_KEY_AVOID_BROWSER_LAUNCH, false);
            mDataUrl = intent.getDataString();
        } else {
            handleEvents(bundle.<Event>getParcelableArrayList("items"));
            if (bundle.containsKey("title")) {
                m_useTitle = false;
                m_title.setText(bundle.getString("title"));
            } else {
                m_useTitle = true;
                m_title.setText(null);
            }
            // ApiUtils.getString is given the current mDataUrl as the fallback value for a missing
            // href.
            mDataUrl = ApiUtils.getString(bundle, "href", mDataUrl);
            // Bundle-driven pages never hand links to the browser, because
            // shouldOverrideUrlLoading returns false for all of them.
            mAvoidLaunchBrowser = true;
        }
    }

    /**
     * Returns true when the URL was consumed (custom scheme, a listed store host, or a scheme that
     * is not a web scheme) and false for other http/https URLs, which the WebView then loads.
     */
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme.equals(TALNEMEX_SCHEME)) {
            String host = uri.getHost();
            List<String> path = uri.getPathSegments();
            if (!TextUtils.isEmpty(host) && !path.isEmpty()) {
                Intent intent = new Intent(".handle_action");
                int type = -1;

                String stringPath = null;
                // Joins the segments with "/" so subscriptions and channels receive the whole path
                // as one id.
                for(String p: path) {
                    if(stringPath == null) {
                        stringPath = p;
                    } else {
                        stringPath = stringPath + "/" + p;
                    }
                }

                if (host.equals(PAGE_TYPE_VIDEOS)){
                    String id = path.get(0);
                    // The secondary id is used only with exactly two segments; with three or more,
                    // the extras are dropped and it is empty.
                    String secondaryId = (path.size()==2 ? path.get(1) : "");
                    Action action = new Action(2, id, secondaryId, 0);
                    intent.putExtra("action", action);
                    type = 2;
                } else if (host.equals(PAGE_TYPE_SUBSCRIPTIONS)){
                    intent.putExtra("action",
                            new Action(12, stringPath, null, 0));
                    type = 12;
                } else if (host.equals(PAGE_TYPE_CHANNELS)){
                    intent.putExtra("action",
                            new Action(11, stringPath, null, 0));
                    type = 11;
                }

                // Unknown hosts leave type at -1, so nothing is broadcast, but the screen still
                // closes below.
                if(type != -1) {
                    TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                }
            }

            // Closing is delayed 300 ms and happens even when nothing was broadcast, so every
            // custom-scheme link ends this screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);

            return true;
        }

        String host = uri.getHost();
        for (String specificHost: SPECIFIC_HOSTS) {
            if (specificHost.equals(host)) {
                openInBrowser(url);
                return true;
            }
        }

        // Any other scheme falls through to openInBrowser.
        for (String browserScheme: BROWSER_SCHEMES) {
            if (browserScheme.equals(scheme)) {
                return false;
            }
        }
        openInBrowser(url);
        return true;
    }

    /**
     * Called from onCreate and after each configuration change. The WebView is built only once and
     * re-added to the new placeholder, so it keeps its page and history.
     */
    private void initUI() {
        mClose = findViewById(R.id.close);
        mClose.setOnClickListener(this);

        m_webViewPlaceHolder = (FrameLayout) findViewById(R.id.webview_container);
        m_progressBar = (ProgressBar) findViewById(R.id.progress);
        m_waitIndicator = (ProgressBar) findViewById(R.id.waiting);
        m_title = (TextView) findViewById(R.id.name);

        if (m_webView == null) {
            m_webView = new TvWebView(this);
            m_webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Resources resources = getResources();
            m_webView.setBackgroundColor(resources.getColor(R.color.black));
            m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            m_webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    handleUrlPattern(url);
                    LogTv.d(this, "on page finished. url - ", url);
                    if (!TextUtils.isEmpty(mContentPattern)) {
                        // pass the page html to the HTMLOUT interface to match the content pattern
                        final String theBigLie = "javascript:window.HTMLOUT.showHTML('"
                                + url + "',document.getElementsByTagName('html')[0].innerHTML);";
                        m_webView.loadUrl(theBigLie);
                    }
                    // the page reports the VIP id through an alert, picked up in onJsAlert
                    mIsCalculatingVipId = true;
                    // Calls getVid and playVideo as defined by the loaded page, after every
                    // finished page, not just the first.
                    view.loadUrl("javascript:alert(getVid())");
                    view.loadUrl("javascript:playVideo()");
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    LogTv.e(this, "on recieved error. code -", errorCode);
                    sendHtmlErrorAnalytics(description + ". Url: " + failingUrl);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    LogTv.d(this, "override - ", url);
                    // With the flag set, handleUrl is skipped entirely and every link loads in the
                    // WebView.
                    if (mAvoidLaunchBrowser) {
                        return false;
                    }

                    if (handleUrl(url)) {
                        return true;
                    }

                    // Before the first full load, web links not taken by handleUrl stay in the
                    // WebView; afterwards they go to openInBrowser and the screen closes.
                    if (!mIsInitialized) {
                        return false;
                    }

                    openInBrowser(url);
                    return true;
                }
            });
            m_webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    // Confirm and prompt dialogs are cancelled without being shown, so page script
                    // sees them as declined.
                    result.cancel();
                    return true;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    result.cancel();
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    // Leaving a page is allowed without asking the user.
                    result.confirm();
                    return true;
                }

                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    // A console message arriving before the alert ends the wait, so a later alert
                    // is not stored as the VIP id.
                    if (mIsCalculatingVipId) {
                        mIsCalculatingVipId = false;
                    }
                    super.onConsoleMessage(message, lineNumber, sourceID);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    if (mIsCalculatingVipId) {
                        mIsCalculatingVipId = false;
                        // only the page this screen opened names the VIP id, not a page reached from it
                        if (mDataUrl != null && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mDataUrl).getHost())) {
                            LogTv.d(TAG, "VIP header received");
                            PreferenceUtil.setString("X-User-VID", message);
                            HttpTaskBase.sVipHeader = message;
                        }
                    }
                    // Every alert is confirmed without showing a dialog.
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    LogTv.d(this, "Progress - ", newProgress);
                    WebViewActivity.this.onProgressChanged(newProgress);
                }

				@Override
				public void onReceivedTitle(WebView view, String title) {
					WebViewActivity.this.onTitleReceived();
				}
            });

            // The name must match window.HTMLOUT in the script injected by onPageFinished.
            m_webView.addJavascriptInterface(new htmlOutInterface(), "HTMLOUT");

            WebSettings settings = m_webView.getSettings();
            settings.setBuiltInZoomControls(true);

            configUserAgent(settings);
            configJavaScriptSettings(settings);
            configCacheSettings(settings);
        }
        // The placeholder is new after each setContentView, so the WebView is added every time
        // initUI runs; onConfigurationChanged detaches it from the old parent first.
        m_webViewPlaceHolder.addView(m_webView);
    }

    /**
     * Example: 40 shows both bars and disables close; 60 enables close; 100 hides both bars and,
     * unless digivive is set, marks the page initialized.
     */
    private void onProgressChanged(int newProgress) {
        mProgress = newProgress;
        m_progressBar.setProgress(newProgress);
        int visibility = View.VISIBLE;
        if (newProgress < 100) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        m_progressBar.setVisibility(visibility);
        m_waitIndicator.setVisibility(visibility);
        mClose.setEnabled(newProgress>50);

        // Under digivive, mIsInitialized stays false, so unhandled web links always remain in the
        // WebView.
        if (!getResources().getBoolean(R.bool.digivive)) {
            mIsInitialized = newProgress >= 100;
        }
    }
    
    private void onTitleReceived(){
    	if (m_useTitle){
    		m_title.setText(m_webView.getTitle());
    	}
    }

    /**
     * AdAction.getIntent may return null, in which case nothing is sent; the screen finishes after
     * 700 ms either way.
     */
    private void openInBrowser(String url) {
        Intent intent = AdAction.getIntent(url, true);
        if (intent != null) {
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.sendBroadcast(intent);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 700);
    }

    private void sendHtmlErrorAnalytics(String errMassage){
    	Analytics.sendAction("Advertisements", 
    			 "Web View Error",
    			 errMassage,
    			 0L);
    }

    @Override
    public void onClick(View v) {
        handleClose();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detaches the WebView from the old layout before setContentView replaces it, since a view
        // can have only one parent.
        if (m_webView != null) {
            m_webViewPlaceHolder.removeView(m_webView);
        }

        // The title text is saved because the new layout brings a fresh, empty TextView.
        String title = m_title != null && m_title.getText()!=null ? m_title.getText().toString() : null;
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_webview);
        initUI();
        m_title.setText(title);
        onProgressChanged(mProgress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action lists are created before initUI and handleIntent, because handleEvents adds
        // to them.
        mIsInitialized = false;
        mIsCalculatingVipId = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webview);
        mActionOnResumeList = new ArrayList<>();
        mActionOnStopList = new ArrayList<>();
        initUI();
        handleIntent(getIntent());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys get default handling; back first walks the WebView history and only closes
        // the screen when there is none.
        if(event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (m_webView.canGoBack()) {
            m_webView.goBack();
        } else {
            handleClose();
        }
        return true;
    }

    @Override
	protected void onResume(){
		super.onResume();		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        LogTv.d(this, "set data url - ", mDataUrl);
        // Loads mDataUrl on every start, so after onStop blanked the page, returning to the screen
        // starts it over.
        m_webView.loadUrl(mDataUrl);
    }

    @Override
    protected void onStop() {
		super.onStop();
        // Unloads the page while the screen is hidden; onStart loads mDataUrl again.
        m_webView.loadUrl(BLANK_PAGE);
    }

    /**
     * A null action returns false. An action with an intent is broadcast at once, or after
     * mDelayInSeconds on the app executor; type 10 without an intent moves the task to the back.
     * Anything else is left unhandled.
     */
    private boolean handleAction(Action action) {
        boolean isHandled = false;
        if (action == null) {
            return false;
        }

        final Intent intent = action.getIntent();
        if (intent != null) {
            if (action.mDelayInSeconds > 0) {
                ApplicationBase.getInstance().getExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                    }
                }, action.mDelayInSeconds, TimeUnit.SECONDS);
            } else {
                TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
            }
            isHandled = true;

            // Under digivive the screen closes after any broadcast action, including delayed ones,
            // which still fire later from the executor.
            if (getResources().getBoolean(R.bool.digivive)) {
                finish();
            }
        } else if (action.getType() == 10) {
            moveTaskToBack(true);
            isHandled = true;
        }
        return isHandled;
    }

    private boolean handleUrlPattern(String url) {
        boolean isHandled = false;
        // Substring match on each finished page's URL; for example, a pattern of done matches a
        // URL ending in /done?ok=1.
        if (mUrlPattern !=null && url != null && url.contains(mUrlPattern)) {
            handleAction(mActionPattern);
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * This screen adds no fragments.
     */
    @Override
    protected void addUiFragments(FragmentManager manager) {

    }

    @Override
    protected void addNoUiFragments(FragmentManager manager) {

    }
}

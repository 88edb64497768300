package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.text.TextUtils;

/**
 * Builds the intent that opens an advertisement's link: the web target handler shows the url in
 * the in-app web view or, if asked, in the external browser.
 */
public final class AdAction {

	private AdAction() {
	}

	/**
	 * @return an intent for a local broadcast, or null when the url is empty
	 */
	public static Intent getIntent(final String url, final boolean openInBrowser) {
		if (TextUtils.isEmpty(url))
			return null;
		// the web target handler's filter, ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER
		final Intent intent = new Intent(".handle_web_target");
		intent.putExtra("target", url);
		intent.putExtra("default_browser", openInBrowser);
		return intent;
	}

}

package com.talnemex.baselib.parcelables;

import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationInitBase;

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
		final Intent intent = new Intent(ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER);
		intent.putExtra("target", url);
		intent.putExtra("default_browser", openInBrowser);
		return intent;
	}

}

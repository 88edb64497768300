/*
 * Supplies the push registration URL. It prefers the value that ApplicationMts caches on the first
 * foreground, and while that cache still holds the empty default it maps the async config to its
 * registration URL instead.
 */
package com.talnemex.tv5.mts;

import android.text.TextUtils;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.utils.PushRegistrationHelper;
import com.talnemex.utils.PreferenceUtil;

import rx.Observable;
import rx.functions.Func1;

public class MtsPushRegistrationHelper extends PushRegistrationHelper {
	@Override
	protected Observable<String> getUrl() {
		String url = PreferenceUtil.getString("push_registration_url", "");
		if (TextUtils.isEmpty(url)) {
			return ConfigManager.getInstance().getConfigAsync().map(new Func1<Config, String>() {
				@Override
				public String call(Config config) {
					return config.getPushRegistrationUrl();
				}
			});
		} else {
			return Observable.just(url);
		}
	}
}

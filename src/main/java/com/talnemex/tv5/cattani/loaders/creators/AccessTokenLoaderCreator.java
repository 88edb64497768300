/*
 * Builds the loader task that posts to the api_token endpoint and parses token_type, access_token,
 * refresh_token, user_message, error and expires_in from the reply. The constructor prepares a
 * Basic Authorization header once per instance. initLoaderTask adds parameters describing the
 * device and app, and initTaskBuilder adds the request type, grant type, credentials, profile, pin
 * and access level from the loader arguments, plus the stored refresh token.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.loaders.extractors.CompaignExtractor;
import com.talnemex.tv5.cattani.loaders.handlers.InvalidPinHandler;
import com.talnemex.tv5.cattani.utils.TaskUtils;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.ConstRequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.IntExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.extractors.VCASIdExtractor;
import com.talnemex.tv5.loaders.handlers.ConnectionErrorNotifier;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

import java.util.Locale;

/**
 * Creates loader with access token fetching logic
 */
public class AccessTokenLoaderCreator extends SingleTaskLoaderCreator {
	/* tokens */
	private static final String PREF_ACCESS_TOKEN = "access_token";
	/**
	 * These three names are parsed from the reply as string fields.
	 */
	private static final String PREF_TOKEN_TYPE = "token_type";
	private static final String PREF_REFRESH_TOKEN = "refresh_token";

	private static final String TYPE_REFRESH = "refresh_token";

	/* post params for token request */
	private static final String DEVICE_ID = "device_id";
	private static final String SERIAL = "serial";
	private static final String MODEL = "model";
	private static final String MAC = "mac";
	private static final String VENDOR = "vendor";
	private static final String OS_VERSION = "os_version";
	private static final String APP_VERSION = "app_version";
	private static final String REFRESH_KEY = "refresh_token";
	private static final String LOGIN_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	private static final String LOCALE = "locale";
	private static final String EXPIRES_IN = "expires_in";
	private static final String PLATFORM = "platform";
	private static final String REFERER = "referer";
	private static final String KEY_HEADER_AUTHORIZATION = "Authorization";
	/**
	 * Both the post parameter and the loader argument it is copied from use this name.
	 */
	private static final String HELLO_TOKEN = "hello_token";
	/**
	 * Sent as profile_id, but its value is read from the loader argument "profile".
	 */
	private static final String PROFILE_ID = "profile_id";
	private static final String AUTH_BASIC = "Basic ";

	private String mBasicAuthHeader;

	/**
	 * Base64-encodes "token:secret" from two string resources and prefixes it with "Basic ".
	 * NO_WRAP keeps the encoded value on one line, as a header value must be.
	 */
	public AccessTokenLoaderCreator() {
		Context context = TvApplication.getInstance().getApplicationContext();
		String secret = Util.createBase64String(context.getString(R.string.oauth_token) + ":"
				+ context.getString(R.string.oauth_secret), Base64.NO_WRAP);
		mBasicAuthHeader = AUTH_BASIC + secret;
	}

	/**
	 * Device id, platform, market, model, brand, SDK level, full version name, default locale and
	 * the VCAS id are sent on every token request.
	 */
	private LoaderTask.Builder initLoaderTask() {
		Application app = ApplicationCattani.getInstance();
		Resources res = app.getResources();

		LoaderTask.Builder loaderTask = TaskUtils.initDefaultBuilder(app.getApplicationContext())
				.setUrlProvider(new ResourceUrlProvider(R.string.api_token))
				.addPostParameter(DEVICE_ID, new ConstExtractor(DeviceIdUtils.getDeviceId(TvApplication.getInstance())))
				.addPostParameter(PLATFORM, new ConstExtractor(res.getString(R.string.platform)))
				.addPostParameter("market", new CompaignExtractor())
				.addPostParameter(MODEL, new ConstExtractor(Build.MODEL))
				.addPostParameter(VENDOR, new ConstExtractor(Build.BRAND))
				.addPostParameter(OS_VERSION, new ConstExtractor(String.valueOf(Build.VERSION.SDK_INT)))
				.addPostParameter(APP_VERSION, new ConstExtractor(Util.getVersionNameFull(app)))
				.addPostParameter(LOCALE, new ConstExtractor(Locale.getDefault().toString()))
				.addPostParameter("vcas", new VCASIdExtractor())
				.addPageStringField(PREF_TOKEN_TYPE)
				.addPageStringField(PREF_ACCESS_TOKEN)
				.addPageStringField(PREF_REFRESH_TOKEN)
				.addPageStringField("user_message")
				.addPageStringField("error")
				.addPageIntField(EXPIRES_IN)
				.addResultHandler(new ConnectionErrorNotifier());

		// Serial and MAC are added only when non-empty, so devices that report neither still get a
		// valid request.
		final String serial = DeviceIdUtils.getSerialNumber();
		final String mac = DeviceIdUtils.getAvailableMacAddress();

		if (!TextUtils.isEmpty(mac)) {
			loaderTask.addPostParameter(MAC, mac);
		}
		if (!TextUtils.isEmpty(serial)) {
			loaderTask.addPostParameter(SERIAL, serial);
		}

		// The legacy device id part is sent only when the device_id_version resource is not 1.
		if (res.getInteger(R.integer.device_id_version) != 1) {
			loaderTask.addPostParameter("legacy_device_id",
					new ConstExtractor(DeviceIdUtils.getFirstPartLegacyDeviceId(app)));

		}
		return loaderTask;
	}

	/**
	 * Starts from initLoaderTask rather than the superclass builder. Argument keys differ from
	 * post names: "login" becomes username and "profile" becomes profile_id. The refresh token is
	 * read from preferences when this builder is made.
	 */
	@Override
	protected LoaderTask.Builder initTaskBuilder(Context context, Bundle extraArgs) {
		return initLoaderTask()
				.setUrlProvider(new ResourceUrlProvider(R.string.api_token))
				.setRequestType(new ConstRequestTypeExtractor(6))
				.addPageField("profile", Profile.class)
				.addResultHandler(new InvalidPinHandler(75))
				.addPostParameter("grant_type", new StringExtractor("grant_type"))
				.addPostParameter(REFRESH_KEY, new ConstExtractor(PreferenceUtil.getString(REFRESH_KEY)))
				.addHeaderParam(KEY_HEADER_AUTHORIZATION, new ConstExtractor(mBasicAuthHeader))
				.addPostParameter(HELLO_TOKEN, new StringExtractor(HELLO_TOKEN))
				.addPostParameter(PROFILE_ID, new StringExtractor("profile"))
				.addPostParameter(HELLO_TOKEN, new StringExtractor(HELLO_TOKEN))
				.addPostParameter(PASSWORD_KEY, new StringExtractor("password"))
				.addPostParameter(LOGIN_KEY, new StringExtractor("login"))
				.addPostParameter("pin", new StringExtractor("pin"))
				.addPostParameter("access_level", new IntExtractor("access_level"))
				.setRequestSigner(null);
	}
}

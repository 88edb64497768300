/*
 * Registers a push token with a server whose address the subclass supplies through getUrl.
 * registerPushToken subscribes to that observable, and for each emitted URL it adds the token, the
 * push API version, and device and app parameters as query parameters. It then submits the request
 * as a task to the application's executor without waiting for it. Errors from the observable go to
 * LogErrorSubscriber.
 */
package com.talnemex.tv5.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.norvolin.tv.push.v2.interfaces.PushTokenRegistrationCallback;
import com.talnemex.tv5.R;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.DisplayUtils;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.GetParams;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

import org.apache.http.NameValuePair;

import rx.Observable;

public abstract class PushRegistrationHelper implements PushTokenRegistrationCallback {

    @Override
    public void registerPushToken(final String token) {
        getUrl().subscribe(new LogErrorSubscriber<String>() {
            @Override
            public void onNext(final String value) {
                // Every emitted value triggers its own request, so an observable that emits twice
                // sends two registrations.
                registerPushToken(token, value);
            }
        });
    }

    private void registerPushToken(final String token, final String url) {
        // An empty URL or token means no request is built.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            final Context context = TvApplication.getInstance();
            final GetParams params = new GetParams();
            final Point display = DisplayUtils.getDisplaySize(TvApplication.getInstance());
            final String deviceId = DeviceIdUtils.getDeviceId(TvApplication.getInstance());
            // The device string is derived from the display's width and height.
            final String device = DeviceIdUtils.getDevice(display.x, display.y);
            final String platform = context.getString(R.string.config_platform);
            params.add("device_id", deviceId);
            params.add("manufacturer", Build.MANUFACTURER);
            params.add("device", device);
            params.add("platform", platform);
            params.add("features", "vod.2");
            params.add("appversion", Util.getVersionNameFull(context));
            String oid = PreferenceUtil.getString("imsi");
            // "oid" is sent only when the stored "imsi" preference is non-empty.
            if (!TextUtils.isEmpty(oid)) {
                params.add("oid", oid);
            }

            final Uri.Builder builder = Uri.parse(url).buildUpon();
            // The fixed parameters come first, then those from GetParams; appendQueryParameter
            // encodes each value.
            builder.appendQueryParameter("gcm", "1");
            builder.appendQueryParameter("push_token", token);
            builder.appendQueryParameter("v", context.getString(R.string.push_api_version));
            for (NameValuePair param : params.toArrayList()) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            final HttpTaskNoAnswer task = new HttpTaskNoAnswer(builder.build().toString(), 6);
            TvApplication.getInstance().getExecutor().submit(task);
        }
    }

    protected abstract Observable<String> getUrl();
}

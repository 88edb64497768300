/*
 * Fetches a password from the password URL in the app config with a PUT that has an empty body,
 * and returns it in a Bundle. createLoader reads the URL once. The background load sends the
 * request, repeats it once on a 307 reply, then copies user.password to "password" and
 * meta.user_message to "message". A failure leaves the Bundle holding whatever keys were set
 * before it.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.loaders.ILoaderCreator;
import com.talnemex.utils.LogTv;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GetPasswordLoaderCreator implements ILoaderCreator {
    @Override
    public Loader<Bundle> createLoader(Context context, Bundle args) {
        // The URL is read when the loader is created, so later config changes do not reach this
        // loader; it is null when no config is loaded.
        return new TaskLoader(context, getPasswordUrl());
    }

    private static String getPasswordUrl() {
        Config config = ConfigManager.getInstance().getConfig();
        return config != null ? config.getPasswordUrl() : null;
    }

    private static final class TaskLoader extends AsyncTaskLoader<Bundle> {
        private final String url;

        public TaskLoader(Context context, String url) {
            super(context);
            this.url = url;
        }

        @Override
        public Bundle loadInBackground() {
            Bundle args = new Bundle();
            // A new client is built for each load, and it does not follow redirects that switch
            // between HTTPS and HTTP.
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(false)
                    .build();
            LogTv.d(this, "request p. - ", url);
            // With no URL the result is an empty Bundle and no request is made.
            if (url == null) {
                return args;
            }
            final RequestBody body = RequestBody.create(MediaType.parse("text"), new byte[0]);
            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .build();
            Response response = null;
            try {
                response = client.newCall(request).execute();
                // Follow a temporary redirect manually, repeating the PUT request
                if (response.code() == 307) {
                    // OkHttp does not follow a 307 for a PUT by itself, so the request is repeated
                    // here, and only one hop is followed. A missing Location header makes url()
                    // throw, and the catch below handles it.
                    String newUrl = response.header("Location");
                    response.close();
                    request = new Request.Builder()
                            .url(newUrl)
                            .put(body)
                            .build();
                    response = client.newCall(request).execute();
                }
                // The body must be a JSON object. A missing password or user_message field, or a
                // user or meta that is not an object, throws and stops parsing there; for example,
                // a bad meta still leaves the password set.
                JsonElement root = (new JsonParser()).parse(response.body().charStream());
                JsonObject obj = root.getAsJsonObject();
                JsonElement data = obj.get("user");
                if (data != null) {
                    JsonObject item = data.getAsJsonObject();
                    args.putString("password", item.get("password").getAsString());
                }
                JsonElement meta = obj.get("meta");
                if (meta != null) {
                    JsonObject metaObject = meta.getAsJsonObject();
                    args.putString("message", metaObject.get("user_message").getAsString());
                }
            } catch (Exception ex) {
                // Errors are only logged, so callers see a failure only as a missing password key.
                LogTv.e(this, ex);
            } finally {
                // Closes the last response; the 307 response was already closed before the request
                // was repeated.
                if (response != null) {
                    response.close();
                }
            }
            return args;
        }

    }
}

/*
 * Builds the LoaderTask.Builder setup shared by this app's requests, and the set of HTTP status
 * codes counted as success. initDefaultBuilder starts from BaseTaskUtils.initDefaultBuilder and
 * adds the page cacher, result handlers, JSON type adapters, the request signer and page fields;
 * initListBuilder returns that same setup unchanged.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.libmediaplayercommon.base.player.utils.BundleDeserializer;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.data.AgeRestriction;
import com.talnemex.tv5.cattani.data.ContentDeserializer;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.loaders.handlers.InvalidGrantHandler;
import com.talnemex.tv5.cattani.loaders.handlers.UserErrorNotifierCattani;
import com.talnemex.tv5.loaders.BaseTaskUtils;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResultCacher;
import com.talnemex.tv5.loaders.handlers.ConnectionErrorNotifier;

import java.net.HttpURLConnection;
import java.util.HashSet;

/**
 * These functions helps to create LoaderTask.Builders with default values for common cases
 */
public class TaskUtils {

    /**
     * Built on the first call; every later call returns the same mutable set.
     */
    private static HashSet<Integer> mSuccessCodes;

    public static HashSet<Integer> getSuccessCodes() {
        if (mSuccessCodes == null) {
            mSuccessCodes = new HashSet<>();
            mSuccessCodes.add(HttpURLConnection.HTTP_OK);
            mSuccessCodes.add(HttpURLConnection.HTTP_NOT_MODIFIED);
            // The client error codes 400, 401, 402, 403, 404 and 410 sit in the set alongside 200,
            // 201, 204 and 304. 422 is written as a literal because HttpURLConnection has no
            // constant for it.
            mSuccessCodes.add(HttpURLConnection.HTTP_UNAUTHORIZED);
            mSuccessCodes.add(HttpURLConnection.HTTP_PAYMENT_REQUIRED);
            mSuccessCodes.add(HttpURLConnection.HTTP_CREATED);
            mSuccessCodes.add(HttpURLConnection.HTTP_NOT_FOUND);
            mSuccessCodes.add(HttpURLConnection.HTTP_NO_CONTENT);
            mSuccessCodes.add(HttpURLConnection.HTTP_FORBIDDEN);
            mSuccessCodes.add(HttpURLConnection.HTTP_GONE);
            mSuccessCodes.add(HttpURLConnection.HTTP_BAD_REQUEST);
            mSuccessCodes.add(422);
        }
        return mSuccessCodes;
    }

    public static LoaderTask.Builder initDefaultBuilder(Context context) {
        // One page cacher backs both setPageCacher and ResultCacher. Result handlers are added in
        // this order: connection error, user error, caching, invalid grant, metadata logging.
        // AuthManager signs requests, access_token is excluded from the ETag, and each page gets a
        // Meta "meta" field and a string "error" field.
        return BaseTaskUtils.initDefaultBuilder(context)
                .setPageCacher(TvApplication.getInstance().getPageCacher())
                .addResultHandler(new ConnectionErrorNotifier())
                .addResultHandler(new UserErrorNotifierCattani())
                .addResultHandler(new ResultCacher(TvApplication.getInstance().getPageCacher()))
                .addResultHandler(new InvalidGrantHandler())
                .addResultHandler(new MetadataLogger())
                .addJsonTypeAdapter(IContent.class, new ContentDeserializer())
                .addJsonTypeAdapter(AgeRestriction.class, AgeRestriction.DESERIALIZER)
                .addJsonTypeAdapter(Bundle.class, new BundleDeserializer())
                .setRequestSigner(AuthManager.getInstance())
                .ighoreInEtag("access_token")
                .addPageField("meta", Meta.class)
                .addPageStringField("error");
    }

    public static LoaderTask.Builder initListBuilder(Context context) {
        // Adds no list-specific options, so the result is identical to the default builder.
        return initDefaultBuilder(context);
    }

}

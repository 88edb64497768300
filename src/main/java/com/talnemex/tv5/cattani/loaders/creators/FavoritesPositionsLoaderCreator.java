/*
 * Sends the user's ordered favorites to the server as a PUT with a JSON body. The nested extractor
 * turns the "items" list in args into a JSON array of name and id pairs, one for each non-null
 * item in list order. The response is checked by a CodeHandler that is given the key "success" and
 * 204 No Content.
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.IContent;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ParamExtractor;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.utils.LogTv;

import java.net.HttpURLConnection;
import java.util.List;

public class FavoritesPositionsLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        return super.initTaskBuilder(context, args)
                .setUrlProvider(new ResourceUrlProvider(R.string.api_favorites_positions))
                .addPostParameter("items", new FavoritesPositionsExtractor())
                .setRequestType(RequestTypeExtractor.PUT_EXTRACTOR)
                .addHeaderParam("Content-Type", "application/json")
                .addResultHandler(new CodeHandler("success", HttpURLConnection.HTTP_NO_CONTENT));
    }

    /**
     * Produces the body for the items parameter. With null args, a missing list or an empty list
     * it returns an empty string instead of JSON.
     */
    private final static class FavoritesPositionsExtractor implements ParamExtractor {
        @Override
        public String extract(Bundle args) {
            if (args == null) {
                return "";
            }
            List<IContent> items = args.getParcelableArrayList("items");
            if (items != null && !items.isEmpty()) {
                JsonArray array = new JsonArray();
                final int size = items.size();
                for (int i = 0; i < size; i++) {
                    final IContent item = items.get(i);
                    // Null entries are skipped, so the array can be shorter than the list. For
                    // example, a list of a movie, null and a series gives two pairs, the movie's
                    // first and the series' second.
                    if (item != null) {
                        JsonArray objPosition = new JsonArray();
                        // An item whose type is not channel, movie or series still gets a pair,
                        // with an empty name.
                        objPosition.add(new JsonPrimitive(getObjectName(item)));
                        objPosition.add(new JsonPrimitive(item.getId()));
                        array.add(objPosition);
                    }
                }
                String result = array.toString();
                LogTv.d("FragmentFavorites", "items is ", result);
                return result;
            } else {
                return "";
            }
        }

        // Maps the content type id reported by describeContents() to its API object name.
        private static String getObjectName(IContent item) {
            switch (item.describeContents()) {
                case IBase.TYPE_CHANNEL:
                    return "channel";
                case IBase.TYPE_MOVIE:
                    return "movie";
                case IBase.TYPE_SERIES:
                    return "series";
                default:
                    return "";
            }
        }
    }
}

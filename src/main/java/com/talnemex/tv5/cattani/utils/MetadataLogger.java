/*
 * Logs the "meta" parcelable of a loader result together with the request's "url" argument, and
 * only when LogTv has active loggers and the result, the args and the meta are all non-null.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.loaders.HttpResultHandler;
import com.talnemex.utils.LogTv;

public class MetadataLogger implements HttpResultHandler {

	@Override
	public void handle(Context context, int loaderId, Bundle result, Bundle args, Bundle extras) {
        if(result!=null && LogTv.hasActiveLoggers()) {
            Meta meta = result.getParcelable("meta");
            if (args != null) {
                String url = args.getString("url");
                if (meta != null) {
                    LogTv.d(this, new Object[]{"url - ", url, " Meta data - ", meta});
                }
            }
        }
    }
}

package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;

/**
 * Describes how to handle network request
 */
public interface HttpResultHandler {
    /**
     *
     * @param context Current application's context
     * @param code HTTP result code
     * @param bundle Loader's result {@link android.os.Bundle}
     * @param args Task's arguments
     * @param data Data that was downloaded by this request
     */
    void handle(Context context, int code, Bundle bundle, Bundle args, Bundle data);
}

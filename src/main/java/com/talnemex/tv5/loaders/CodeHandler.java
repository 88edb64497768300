/*
 * Stores in the loader's result bundle, under the configured key, whether the HTTP code is one of
 * the constructor's success codes. For example, new CodeHandler("ok", 200, 204) given 404 writes
 * false.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class CodeHandler implements HttpResultHandler {


    private final String mFlagKey;
    private final Set<Integer> mSuccessCodes = new HashSet<>();

    public CodeHandler(String flagKey, int... successCodes){
        mFlagKey = flagKey;
        for (int code : successCodes) {
            mSuccessCodes.add(code);
        }
    }

    @Override
    public void handle(Context context, int code, Bundle bundle, Bundle args, Bundle data) {
        bundle.putBoolean(mFlagKey, mSuccessCodes.contains(code));
    }
}

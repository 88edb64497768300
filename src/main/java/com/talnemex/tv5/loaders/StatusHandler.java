/*
 * Copies the HTTP status code into the result bundle under "status" and uses no other argument.
 */
package com.talnemex.tv5.loaders;

import android.content.Context;
import android.os.Bundle;

public class StatusHandler implements HttpResultHandler {

    @Override
    public void handle(Context context, int status, Bundle result, Bundle args, Bundle temp) {
        result.putInt("status", status);
    }
}

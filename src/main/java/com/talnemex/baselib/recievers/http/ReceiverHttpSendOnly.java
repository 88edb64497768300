package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.tasks.HttpTaskCreateHelper;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

/**
 * Sends the request a broadcast describes (the HttpTaskCreateHelper keys: "url", "getParams",
 * "postParams", "request"...) and ignores the answer, e.g. the player statistics pings. A request
 * that cannot be built is logged.
 */
public class ReceiverHttpSendOnly extends RecieverHttpBase<HttpTaskNoAnswer> {

    @Override
    protected HttpTaskNoAnswer createTask(Bundle metadata) {
        return HttpTaskCreateHelper.createNoAnswerTask(metadata);
    }

    @Override
    public void onFailure(Bundle metaData) {
        LogTv.e(this, "request not sent", metaData);
    }
}

/*
 * Submits a subscription with a request signed through AuthManager. It posts the plan id and the
 * card, operator and phone-number fields, and reads meta, error, subscription and redirect URL
 * from the response. CodeHandler maps status 201 to "success" and 402 to "payment_required".
 */
package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Meta;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;
import com.talnemex.tv5.loaders.handlers.ConnectionErrorNotifier;
import com.talnemex.tv5.loaders.handlers.UserErrorNotifier;

public class SubscribeLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle args) {
        // The plan id is read from the Parcelable "plan" once, while the task is built, and is
        // fixed into a ConstExtractor. args must be non-null here, and when there is no plan the
        // constant is null.
        String planId = null;
        Plan plan = args.getParcelable("plan");
        if (plan != null) {
            planId = plan.getId();
        }

        // Starting from new LoaderTask.Builder() bypasses super and TaskUtils.initDefaultBuilder.
        // Everything this request needs, including the handlers and the signer, is therefore set
        // in this chain.
        return new LoaderTask.Builder()
                .addResultHandler(new ConnectionErrorNotifier(R.string.subscriptions_server_failure))
                .addResultHandler(new UserErrorNotifier())
                .setRequestSigner(AuthManager.getInstance())
                .ighoreInEtag("access_token")
                .addPageField("meta", Meta.class)
                .addPageStringField("error")
                .setUrlProvider(new ResourceUrlProvider(R.string.api_subscribe))
                .addPostParameter("plan_id", new ConstExtractor(planId))
                .addPostParameter("card_id", new StringExtractor("card_id"))
                .addPostParameter("operator", new StringExtractor("operator"))
                .addPostParameter("phone_number", new StringExtractor("phone_number"))
                .addResultHandler(new CodeHandler("success", 201))
                .addResultHandler(new CodeHandler("payment_required", 402))
                .addPageField("subscription", "item", Subscription.class)
                .addPageStringField("redirect_url");
    }
}

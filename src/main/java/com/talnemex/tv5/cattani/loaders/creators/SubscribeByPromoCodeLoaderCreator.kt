/*
 * Builds the loader task that redeems a promo code. The code from the arguments is sent as a POST
 * parameter, and the response is read into a plan, a subscription and a message string.
 */
package com.talnemex.tv5.cattani.loaders.creators

import android.content.Context
import android.os.Bundle
import com.talnemex.tv5.cattani.R
import com.talnemex.tv5.cattani.data.Plan
import com.talnemex.tv5.cattani.data.Subscription
import com.talnemex.tv5.loaders.LoaderTask
import com.talnemex.tv5.loaders.ResourceUrlProvider
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor
import com.talnemex.tv5.loaders.extractors.StringExtractor

class SubscribeByPromoCodeLoaderCreator : SingleTaskLoaderCreator() {

    override fun initTaskBuilder(context: Context, args: Bundle): LoaderTask.Builder {
        // POST is set explicitly, which matches the post parameter added next.
        return super.initTaskBuilder(context, args)
                .setUrlProvider(ResourceUrlProvider(R.string.api_promo_code))
                .setRequestType(RequestTypeExtractor.POST_EXTRACTOR)
                .addPostParameter("promo_code", StringExtractor("promo_code"))
                .addPageField("plan", Plan::class.java)
                .addPageField("subscription", Subscription::class.java)
                .addPageStringField("message")
    }
}

package com.talnemex.tv5.cattani.loaders.creators;

import android.content.Context;
import android.os.Bundle;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Purchase;
import com.talnemex.tv5.cattani.data.Rent;
import com.talnemex.tv5.loaders.CodeHandler;
import com.talnemex.tv5.loaders.LoaderTask;
import com.talnemex.tv5.loaders.ResourceUrlProvider;
import com.talnemex.tv5.loaders.extractors.ConstExtractor;
import com.talnemex.tv5.loaders.extractors.RequestTypeExtractor;
import com.talnemex.tv5.loaders.extractors.StringExtractor;

public class PurchaseLoaderCreator extends SingleTaskLoaderCreator {
    @Override
    protected LoaderTask.Builder initTaskBuilder(Context context, Bundle arguments) {
        LoaderTask.Builder builder = super.initTaskBuilder(context, arguments);
        // The rent is read once, when the task is built, and sent as a constant; a missing "rent"
        // argument gives a null rent_id value.
        Rent rent = arguments.getParcelable("rent");
        String rentId = (null != rent) ? rent.getId() : null;
        // Creates a purchase with a POST to the purchases endpoint, sending the rent id, the
        // payment method and payment options, and reading back the purchase item and a
        // redirect_url string. Codes 201 and 402 map to "success" and "payment_required".
        builder.setUrlProvider(new ResourceUrlProvider(R.string.api_purchases));
        builder.addPostParameter("rent_id", new ConstExtractor(rentId));
        builder.addPostParameter("payment_method", new StringExtractor("payment_method"));
        // String.format yields bracketed names such as payment_options[operator], so the operator,
        // phone number and card id travel as one nested group of form fields.
        builder.addPostParameter(String.format("payment_options[%s]", "operator"), new StringExtractor("operator"));
        builder.addPostParameter(String.format("payment_options[%s]", "phone_number"), new StringExtractor("phone_number"));
        builder.addPostParameter(String.format("payment_options[%s]", "card_id"), new StringExtractor("card_id"));
        builder.addResultHandler(new CodeHandler("success", 201));
        builder.addResultHandler(new CodeHandler("payment_required", 402));
        builder.setRequestType(RequestTypeExtractor.POST_EXTRACTOR);
        builder.addPageField("purchase", "item", Purchase.class);
        builder.addPageStringField("redirect_url");
        return builder;
    }
}

// Stand-in for Google Analytics v4 ecommerce ProductAction: what happened to the products of an
// ecommerce hit (e.g. a purchase) and its transaction.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> mParameters = new HashMap<>();

    public ProductAction(String action) {
        mParameters.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        mParameters.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        mParameters.put("&tr", String.valueOf(revenue));
        return this;
    }

    public Map<String, String> toHitParameters() {
        return new HashMap<>(mParameters);
    }
}

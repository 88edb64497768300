// Stand-in for Google Analytics v4 ecommerce Product: a product of an ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private final Map<String, String> mFields = new HashMap<>();

    public Product setId(String id) {
        mFields.put("id", id);
        return this;
    }

    public Product setName(String name) {
        mFields.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        mFields.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        mFields.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        mFields.put("qt", String.valueOf(quantity));
        return this;
    }

    /**
     * The fields as hit parameters of the product at this 1-based index, e.g. "&pr1id".
     */
    public Map<String, String> toHitParameters(int index) {
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            parameters.put("&pr" + index + field.getKey(), field.getValue());
        }
        return parameters;
    }
}

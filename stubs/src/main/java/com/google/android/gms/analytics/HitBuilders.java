// Stand-in for Google Analytics v4 HitBuilders: builders of hits as parameter maps, with keys in
// the style of the measurement protocol ("&t" hit type, "&cdN" custom dimension N, and so on).
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new HashMap<>();

        protected HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        /**
         * The real library's set is public, so callers can add any parameter directly; here it is
         * protected and only reachable through the typed setters.
         */
        @SuppressWarnings("unchecked")
        protected final T set(String key, String value) {
            mParams.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        private final List<Product> mProducts = new ArrayList<>();
        private ProductAction mProductAction;

        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            mProducts.add(product);
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            mProductAction = action;
            return this;
        }

        /**
         * Products are numbered from 1 ("&pr1id", "&pr1nm", ...).
         */
        @Override
        public Map<String, String> build() {
            Map<String, String> hit = super.build();
            for (int i = 0; i < mProducts.size(); i++) {
                hit.putAll(mProducts.get(i).toHitParameters(i + 1));
            }
            if (mProductAction != null) {
                hit.putAll(mProductAction.toHitParameters());
            }
            return hit;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", String.valueOf(value));
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {

        public TransactionBuilder() {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId) {
            return set("&ti", transactionId);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("&ta", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("&tr", String.valueOf(revenue));
        }

        public TransactionBuilder setTax(double tax) {
            return set("&tt", String.valueOf(tax));
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("&ts", String.valueOf(shipping));
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            return set("&cu", currencyCode);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {

        public ItemBuilder() {
            super("item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            return set("&ti", transactionId);
        }

        public ItemBuilder setName(String name) {
            return set("&in", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("&ic", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("&iv", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("&ip", String.valueOf(price));
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("&iq", String.valueOf(quantity));
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            return set("&cu", currencyCode);
        }
    }
}

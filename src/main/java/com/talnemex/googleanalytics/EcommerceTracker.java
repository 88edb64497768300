/*
 * Sends purchases to Google Analytics through every configured tracker, in one of two forms chosen
 * by the intent action. The if_analytics_ecommerce_v4 action is sent as an enhanced ecommerce
 * screen view with one product and a purchase action. Any other action becomes a classic
 * transaction hit followed by an item hit. Nothing is sent when no tracker is configured.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.talnemex.libcommonutils.Analytics;

public class EcommerceTracker extends BroadcastReceiver {

	private static final String DEFAULT_CATEGORY = "In-app Subscription";

	@Override
	public void onReceive(Context context, Intent intent) {
		TvTracker.MultipleTracker tracker = TvTracker.getInstance();
		if (tracker != null) {
			if ("if_analytics_ecommerce_v4".equals(intent.getAction())) {
				String sku = intent.getStringExtra("sku");
				String label = intent.getStringExtra("labl");
				String orderId = intent.getStringExtra("ord");
				String category = intent.getStringExtra("cat");
				// If val was put as a string, the double lookup yields 0.0, which triggers the
				// string parse below; a failed parse leaves price at 0.0 and currency as read.
				Double price = intent.getDoubleExtra("val", 0.0);
				String currency = intent.getStringExtra("cur");
				if(currency == null || price == 0.0) {
					final Analytics.Price value = Analytics.parsePrice(intent.getStringExtra("val"));
					if(value != null) {
						price = value.getValue();
						currency = value.getCurrency();
					}
				}
				final Product item = new Product()
						.setId(sku)
						.setName(label)
						.setCategory(category)
						.setPrice(price)
						.setQuantity(1);
				ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
						.setTransactionId(orderId)
						.setTransactionRevenue(price);
				HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
				builder.addProduct(item)
						.setProductAction(productAction);
				builder = tracker.appendCustomFields(builder);
				// Screen name and currency are set on the trackers themselves, not on the hit
				// builder.
				tracker.setScreenName("transaction");
				tracker.set("&cu", currency);
				tracker.send(builder.build());
			} else {
				Analytics.Price price = Analytics.parsePrice(intent
						.getStringExtra("val"));
				// Without a parseable price neither hit is sent.
				if (price == null) {
					return;
				}
				// Tax and shipping are fixed at 0 and the affiliation at the default category; the
				// item hit repeats the order id with quantity 1.
				tracker.send(new HitBuilders.TransactionBuilder()
								.setTransactionId(
										intent.getStringExtra("ord"))
								.setAffiliation(DEFAULT_CATEGORY)
								.setRevenue(price.getValue()).setTax(0).setShipping(0)
								.setCurrencyCode(price.getCurrency()).build()
				);
				tracker.send(new HitBuilders.ItemBuilder()
								.setTransactionId(
										intent.getStringExtra("ord"))
								.setName(intent.getStringExtra("labl"))
								.setSku(intent.getStringExtra("sku"))
								.setCategory(DEFAULT_CATEGORY).setPrice(price.getValue())
								.setQuantity(1).setCurrencyCode(price.getCurrency())
								.build()
				);
			}
		}
	}

}

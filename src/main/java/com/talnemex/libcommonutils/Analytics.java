/*
 * Builds analytics events as Intents, one action string per kind (event, view, timing, promo,
 * ecommerce, login, custom fields), and passes them to the app-wide local broadcast manager
 * through send. When no manager is returned, the event is dropped silently, so every sender is
 * fire-and-forget. The extra keys are shared with the receivers; for example, TimingsTracker reads
 * "cat", "act", "val" and "labl" from timing intents. parsePrice stands apart: it pulls an amount
 * and a currency code out of free text.
 */
package com.talnemex.libcommonutils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's analytics events, sent as local broadcasts that the analytics libraries' trackers
 * receive (each registers for the actions it reports).
 */
public final class Analytics {

    /**
     * Receivers match on these action strings, so renaming one here must be matched on the
     * receiving side.
     */
    public static final String ACTION_EVENT = "if_analytics_action";
    public static final String ACTION_VIEW = "if_analytics_view";
    public static final String ACTION_TIMING = "if_analytics_timings";
    public static final String ACTION_LOGIN = "if_analytics_login";
    public static final String ACTION_PROMO = "if_analytics_promo";
    public static final String ACTION_ECOMMERCE_V4 = "if_analytics_ecommerce_v4";
    public static final String ACTION_CUSTOM_FIELDS = "if_custom_fields";

    /**
     * A view's name travels as the fragment of a data URI of this scheme.
     */
    public static final String VIEW_SCHEME = "SCHEME_viewname";

    public static final String EXTRA_CATEGORY = "cat";
    public static final String EXTRA_ACTION = "act";
    public static final String EXTRA_LABEL = "labl";
    /**
     * "val" holds a long for actions and timings but a double for ecommerce prices. A reader must
     * use the getter of the matching type, or it gets its default value.
     */
    public static final String EXTRA_VALUE = "val";
    public static final String EXTRA_ORDER = "ord";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_CURRENCY = "cur";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PROMO_ID = "promo_id";
    public static final String EXTRA_PROMO_NAME = "promo_name";
    public static final String EXTRA_PROMO_CREATIVE = "promo_creative";
    public static final String EXTRA_PROMO_POSITION = "promo_position";
    public static final String EXTRA_PROMO_CLICK = "promo_click";
    public static final String EXTRA_CUSTOM_FIELDS = "custom_fields";

    /**
     * The extra read from a campaign broadcast intent in sendCampaign.
     */
    private static final String CAMPAIGN_REFERRER = "referrer";

    /**
     * A price with its currency code, e.g. 199.0 "RUB".
     */
    public static final class Price {
        private final double mValue;
        private final String mCurrency;

        public Price(final double value, final String currency) {
            mValue = value;
            mCurrency = currency;
        }

        public double getValue() {
            return mValue;
        }

        public String getCurrency() {
            return mCurrency;
        }
    }

    /**
     * Digits with an optional fraction after a dot or a comma; in "1 234.50" the first match is
     * only "1".
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");
    /**
     * Three letters standing alone between word boundaries. "RUB" matches, but "RUBLE" does not,
     * and neither does "199RUB", because a digit and a letter are both word characters.
     */
    private static final Pattern CURRENCY = Pattern.compile("\\b[A-Za-z]{3}\\b");

    private Analytics() {
    }

    private static void send(final Intent intent) {
        // When no manager is returned, the intent is discarded rather than queued.
        final TvLocalBroadcastManager manager = TvLocalBroadcastManager.getInstanceSilent();
        if (manager != null) {
            manager.sendBroadcast(intent);
        }
    }

    public static void sendAction(final String category, final String action, final String label, final long value) {
        // The value is put as a long extra.
        send(new Intent(ACTION_EVENT)
                .putExtra(EXTRA_CATEGORY, category)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_VALUE, value));
    }

    /**
     * An action whose label is the title of the chosen menu item.
     */
    public static void sendActionMenuItem(final String category, final String action, final MenuItem item, final Resources resources, final long value) {
        final CharSequence title = item.getTitle();
        // A menu item without a title falls back to the entry name of its id resource, for example
        // "menu_search". An id with no resource makes getResourceEntryName throw
        // Resources.NotFoundException.
        final String label = title != null ? title.toString() : resources.getResourceEntryName(item.getItemId());
        sendAction(category, action, label, value);
    }

    public static void sendView(final String viewName) {
        // The name travels as the URI fragment: Uri.fromParts("SCHEME_viewname", "view", "Home")
        // gives SCHEME_viewname:view#Home.
        send(new Intent(ACTION_VIEW, Uri.fromParts(VIEW_SCHEME, "view", viewName)));
    }

    public static void sendTiming(final String category, final long value, final String name, final String label) {
        // The timing's name goes under the action key, which is where TimingsTracker reads the
        // timed variable from.
        send(new Intent(ACTION_TIMING)
                .putExtra(EXTRA_CATEGORY, category)
                .putExtra(EXTRA_ACTION, name)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_VALUE, value));
    }

    public static void sendPromo(final String id, final String name, final String creative, final String position,
                                 final boolean isClick, final String category, final String action, final String label) {
        // No "val" extra is put here; the click flag travels as a boolean extra.
        send(new Intent(ACTION_PROMO)
                .putExtra(EXTRA_PROMO_ID, id)
                .putExtra(EXTRA_PROMO_NAME, name)
                .putExtra(EXTRA_PROMO_CREATIVE, creative)
                .putExtra(EXTRA_PROMO_POSITION, position)
                .putExtra(EXTRA_PROMO_CLICK, isClick)
                .putExtra(EXTRA_CATEGORY, category)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_LABEL, label));
    }

    public static void sendEcommerceV4(final String orderId, final String sku, final String label, final double price,
                                       final String currency, final String category) {
        // The price is stored as a double under "val", unlike the long stored by the other events.
        send(new Intent(ACTION_ECOMMERCE_V4)
                .putExtra(EXTRA_ORDER, orderId)
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_LABEL, label)
                .putExtra(EXTRA_VALUE, price)
                .putExtra(EXTRA_CURRENCY, currency)
                .putExtra(EXTRA_CATEGORY, category));
    }

    /**
     * The install referrer of a campaign broadcast, reported as an event.
     */
    public static void sendCampaign(final Context context, final Intent intent) {
        final String referrer = intent.getStringExtra(CAMPAIGN_REFERRER);
        // Null and empty referrers send nothing. Any other text becomes the label of a
        // "campaign"/"install" event with the value 0.
        if (!TextUtils.isEmpty(referrer)) {
            sendAction("campaign", "install", referrer, 0L);
        }
    }

    /**
     * Custom dimensions by index ("1", "19"...) that the trackers add to every hit.
     */
    public static void setCustomFields(final Bundle fields) {
        send(new Intent(ACTION_CUSTOM_FIELDS).putExtra(EXTRA_CUSTOM_FIELDS, fields));
    }

    /**
     * The id of the signed-in user; null after logout.
     */
    public static void setUserId(final String userId) {
        // A null id is still put under the key, so the broadcast still goes out.
        send(new Intent(ACTION_LOGIN).putExtra(EXTRA_USER_ID, userId));
    }

    /**
     * Reads a price text such as "199.00 RUB" or "RUB 199,5"; null without a number or a
     * three-letter currency code.
     */
    public static Price parsePrice(final String text) {
        if (text == null) {
            return null;
        }
        final Matcher number = NUMBER.matcher(text);
        final Matcher currency = CURRENCY.matcher(text);
        // The two patterns search independently, so their order in the text does not matter: "RUB
        // 199,5" finds "199,5" and "RUB". When no number is found, the currency search is not run
        // at all.
        if (!number.find() || !currency.find()) {
            return null;
        }
        // The comma becomes a dot for parseDouble, and the code is uppercased with Locale.US so
        // that locale-specific case rules do not apply. For example, "usd 12,99" gives 12.99 and
        // "USD".
        return new Price(Double.parseDouble(number.group().replace(',', '.')), currency.group().toUpperCase(Locale.US));
    }
}

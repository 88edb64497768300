/*
 * Models a purchasable subscription plan that is parcelled between Android components, formatted
 * for display and routed to a payment screen. A price tap enters onCostClick, which waits for
 * ConfigManager's plan check and the test-player dialog to emit true. Only then does
 * handlePurchaseRequest pick a route from getType(): a gateway broadcast, the card or mobile
 * payment fragments, or a confirmation dialog that restarts the subscribe loader. Display strings
 * are built from amount, currency and interval through the two static resource maps, and each
 * payment route reports a start event named by getFullAnalyticName.
 */
package com.talnemex.tv5.cattani.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.dialog.DialogTestPlayer;
import com.talnemex.tv5.cattani.fragments.FragmentPaymentCards;
import com.talnemex.tv5.cattani.fragments.FragmentPaymentOperators;
import com.talnemex.tv5.cattani.utils.CurrencyFormatUtils;
import com.talnemex.tv5.data.BaseData;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

@SuppressWarnings("unused")
public class Plan extends BaseData {

    /**
     * Type values compared against getType(); a null plan_type reads as this basic value, so such
     * plans fall through to the confirmation dialog in handlePurchaseRequest.
     */
    public static final String PLAN_TYPE_BASIC = "basic";
    public static final String PLAN_TYPE_BASE = "base";
    public static final String PLAN_TYPE_GATEWAY = "gateway";
    public static final String PLAN_TYPE_MOBILE = "mobile";
    public static final String PLAN_TYPE_CARD = "card";
    public static final String PLAN_TYPE_CARDS = "cards";
    public static final String PLAN_TYPE_BILLING = "billing";
    public static final String PLAN_CABLE_TV = "cabel_tv";
    public static final String PLAN_MGTS_INTEGRATION = "mgts_integration";

    /**
     * Rebuilds plans through the Parcel constructor, so its read order must mirror writeToParcel.
     */
    public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel source) {
            return new Plan(source);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };
    /**
     * Keys are lowercase because getIntervalString lowercases interval before lookup; this map is
     * used only when interval_count is above one.
     */
    private static final Map<String, Integer> INTERVAL_PLURALS_BY_TYPE_MAP = new HashMap<String, Integer>();
    /**
     * Fallback labels for a single interval or a missing plural; "free" appears only here, so a
     * free interval always gets the single label whatever its count.
     */
    private static final Map<String, Integer> INTERVAL_SINGLE_BY_TYPE_MAP = new HashMap<String, Integer>();

    static {
        INTERVAL_PLURALS_BY_TYPE_MAP.put("day", R.plurals.per_day);
        INTERVAL_PLURALS_BY_TYPE_MAP.put("week", R.plurals.per_week);
        INTERVAL_PLURALS_BY_TYPE_MAP.put("month", R.plurals.per_month);
        INTERVAL_PLURALS_BY_TYPE_MAP.put("year", R.plurals.per_year);
    }

    static {
        INTERVAL_SINGLE_BY_TYPE_MAP.put("day", R.string.per_day);
        INTERVAL_SINGLE_BY_TYPE_MAP.put("week", R.string.per_week);
        INTERVAL_SINGLE_BY_TYPE_MAP.put("month", R.string.per_month);
        INTERVAL_SINGLE_BY_TYPE_MAP.put("year", R.string.per_year);
        INTERVAL_SINGLE_BY_TYPE_MAP.put("free", R.string.free);
    }

    /**
     * Integer price; it is passed with the currency's default fraction digits to
     * CurrencyFormatUtils and divided by 100 for e-commerce revenue, and a value of zero or below
     * is shown as the subscribe label instead of a price.
     */
    private int amount;
    private String currency;
    private String plan_type;
    private String interval;
    private boolean subscribable = true;
    private boolean unsubscribable = true;
    private String group_id;
    private int interval_count;
    private Bundle options;
    private String plan_type_description;

    public Plan(Parcel source) {
        super(source);
        amount = source.readInt();
        currency = source.readString();
        interval = source.readString();
        plan_type = source.readString();
        // Both booleans travel packed in one int, bit 0 for subscribable and bit 1 for
        // unsubscribable; for example true and false arrive as 1, giving (1 & 1) > 0 true and (1 &
        // 2) > 0 false.
        int flags = source.readInt();
        subscribable = (flags & 1) > 0;
        unsubscribable = (flags & 2) > 0;
        // Reads must follow exactly the order writeToParcel uses; a swapped pair would shift every
        // later field.
        options = source.readBundle();
        group_id = source.readString();
        interval_count = source.readInt();
        plan_type_description = source.readString();
    }

    /**
     * Returns the first non-null plan whose id equals the subscription's plan id; a null
     * subscription or no match gives null, and null entries in the list are skipped, though the
     * list itself must not be null.
     */
    public static Plan findPlanBySubscription(ArrayList<Plan> plans, Subscription subscription) {
        if (subscription != null) {
            for (Plan plan : plans) {
                if (plan != null) {
                    if (TextUtils.equals(plan.getId(), subscription.getPlanId())) {
                        return plan;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With interval "Month" and interval_count 3 the key "month" hits the plural map and the
     * quantity string is formatted with 3; with a count of 1, or an interval missing from the
     * plural map, the single map is used, and an unknown interval comes back as its raw lowercase
     * text.
     */
    private String getIntervalString() {
        String intervalLower = interval.toLowerCase();
        if (interval_count > 1) {
            Integer res1 = INTERVAL_PLURALS_BY_TYPE_MAP.get(intervalLower);
            if (res1 != null) {
                return TvApplication.getInstance().getResources().getQuantityString(res1, interval_count, interval_count);
            }
        }
        Integer res = INTERVAL_SINGLE_BY_TYPE_MAP.get(intervalLower);
        return res != null ? TvApplication.getInstance().getString(res) : intervalLower;
    }

    /**
     * Chooses the payment route by plan type; the three direct routes send the payment-start event
     * at once, while the dialog route sends it only after the user presses yes, and pressing no
     * does nothing.
     */
    private static void handlePurchaseRequest(final BasePageFragment fragment, final Plan plan, final RequestSubscribeCallback subscribeCallback) {
        if (PLAN_TYPE_GATEWAY.equals(plan.getType())) {
            Intent intent = new Intent("banner_action");
            // The action carries the plan name and the "url" option; getOptions() never returns
            // null, so a plan without options gives an empty Bundle here.
            intent.putExtra("action", BannerAction.newInstance(plan.name, "url", plan.getOptions().getString("url")));
            fragment.sendLocalBroadcast(intent);
            plan.sendPaymentStartAnalyticEvent(fragment.getContext());
        } else if (PLAN_TYPE_CARD.equals(plan.getType()) || PLAN_TYPE_CARDS.equals(plan.getType())) {
            FragmentPaymentCards.show(plan);
            plan.sendPaymentStartAnalyticEvent(fragment.getContext());
        } else if (PLAN_TYPE_MOBILE.equals(plan.getType())) {
            FragmentPaymentOperators.show(plan);
            plan.sendPaymentStartAnalyticEvent(fragment.getContext());
        } else {
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(R.string.subscribe_question)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a callback the fragment shows its own loading state;
                                    // a caller that passes a callback takes over that step.
                                    if (subscribeCallback == null) {
                                        fragment.onStartLoading();
                                    } else {
                                        subscribeCallback.onRequestSubscribe();
                                    }
                                    final Bundle bundle = new Bundle();
                                    bundle.putParcelable("plan", plan);
                                    // restartLoader replaces any previous subscribe load with one
                                    // for this plan, and forceLoad starts it at once; the fragment
                                    // is the loader callback that receives the result.
                                    fragment.getLoaderManager().restartLoader(Loaders.SUBSCRIBE, bundle, fragment).forceLoad();
                                    plan.sendPaymentStartAnalyticEvent(fragment.getContext());
                                }
                            })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * The chain runs on the main thread from the check onward so the dialog and payment screens
     * can be shown; a false emission ends the flow silently, and errors go to LogErrorSubscriber
     * rather than to the caller.
     */
    public static void onCostClick(final BasePageFragment fragment, final Plan plan, final RequestSubscribeCallback subscribeCallback) {
        ConfigManager.getInstance().checkPlan(plan)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(DialogTestPlayer.showTestPlayerDialog(fragment))
                .subscribe(new LogErrorSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean success) {
                        if (success)
                            handlePurchaseRequest(fragment, plan, subscribeCallback);
                    }
                });
    }

    /**
     * Equality and hashCode use the same set of fields, including the parent's, so plans work as
     * keys in hashed collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Plan.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Plan plan = (Plan) o;
        if (amount != plan.amount) return false;
        if (subscribable != plan.subscribable) return false;
        if (unsubscribable != plan.unsubscribable) return false;
        if (currency != null ? !currency.equals(plan.currency) : plan.currency != null) return false;
        if (interval != null ? !interval.equals(plan.interval) : plan.interval != null) return false;
        if (plan_type != null ? !plan_type.equals(plan.plan_type) : plan.plan_type != null) return false;
        if (plan_type_description != null ? !plan_type_description.equals(plan.plan_type_description) : plan.plan_type_description != null)
            return false;
        if (options != null ? !options.equals(plan.options) : plan.options != null)
            return false;
        return !(group_id != null ? !group_id.equals(plan.group_id) : plan.group_id != null);
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Currency.getInstance throws for a null or unknown code; the exception is logged and an empty
     * string is returned instead of a price.
     */
    public String getCostString() {
        try {
            Currency carrency = Currency.getInstance(currency);
            return String.format("%s %s", CurrencyFormatUtils.getPriceString(carrency.getDefaultFractionDigits(), amount), carrency.getSymbol());
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        return "";
    }

    public String getFormattedCostWithInterval(Context context) {
        return getFormattedCostWithInterval(context, true);
    }

    /**
     * Builds the analytics label from the name, the lowercased interval and the payment type
     * string, so every event for one plan carries the same label.
     */
    public String getFullAnalyticName(Context context) {
        final String name = getName();
        final String interval = this.interval.toLowerCase();
        final String paymentType = getPaymentTypeString();
        return context.getString(R.string.full_plan_analytic_format, name, interval, paymentType);
    }

    public String getGroupId() {
        return group_id == null ? "" : group_id;
    }

    public int getIntervalCount() {
        return interval_count;
    }

    public Bundle getOptions() {
        return options == null ? new Bundle() : options;
    }

    /**
     * Maps both the base and basic types to "billing"; since getType() turns a null type into
     * basic, untyped plans also report "billing".
     */
    protected String getPaymentTypeString() {
        final String type = getType();
        if ("base".equals(type) || "basic".equals(type)) {
            return "billing";
        }
        return type;
    }

    public String getType() {
        return plan_type == null ? PLAN_TYPE_BASIC : plan_type;
    }

    public String getTypeDescription() {
        return plan_type_description == null ? "" : plan_type_description;
    }

    public boolean isSubscribable() {
        return subscribable;
    }

    public boolean isUnsubscribable() {
        return unsubscribable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + amount;
        result = prime * result + (currency != null ? currency.hashCode() : 0);
        result = prime * result + (interval != null ? interval.hashCode() : 0);
        result = prime * result + (subscribable ? 1 : 0);
        result = prime * result + (unsubscribable ? 1 : 0);
        result = prime * result + (plan_type != null ? plan_type.hashCode() : 0);
        result = prime * result + (options != null ? options.hashCode() : 0);
        result = prime * result + (group_id != null ? group_id.hashCode() : 0);
        result = prime * result + (plan_type_description != null ? plan_type_description.hashCode() : 0);
        return result;
    }

    public void sendCloseAnalyticEvent(Plan plan, Context context) {
        Analytics.sendAction("subscription", "close", getFullAnalyticName(context), getAmount());
    }

    /**
     * The subscription must be non-null, since its id forms the order id; for example id 42
     * becomes "42_" followed by the formatted current time, and an amount of 29900 is reported as
     * revenue 299.0.
     */
    public void sendPaymentFinishAnalyticEvent(Subscription subscription, Context context) {
        Analytics.sendAction("subscription", "payment/finish", getFullAnalyticName(context), getAmount());
        final String timestamp = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
        final String orderId = (subscription.getId() + "_" + timestamp);
        Analytics.sendEcommerceV4(orderId,
                getId(),
                getFullAnalyticName(context),
                getAmount() / 100.,
                "RUB",
                "subscription");
    }

    public void sendPaymentStartAnalyticEvent(Context context) {
        Analytics.sendAction("subscription", "payment/start", getFullAnalyticName(context), getAmount());
    }

    public void sendUnsubscribeAnalyticEvent(Context context) {
        Analytics.sendAction("subscription", "cancel", getFullAnalyticName(context), getAmount());
    }

    @Override
    public String toString() {
        return "Plan [amount=" + amount + ", currency=" + currency + ", interval=" + interval + ", plan_type=" + plan_type + ", id=" + id + ", name=" + name + ", description=" + description + "plan_type_description=" + plan_type_description + "]";
    }

    /**
     * Field order here defines the parcel layout read back by the Parcel constructor; any new
     * field must be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(amount);
        dest.writeString(currency);
        dest.writeString(interval);
        dest.writeString(plan_type);
        dest.writeInt((subscribable ? 1 : 0) + (unsubscribable ? 2 : 0));
        dest.writeBundle(options);
        dest.writeString(group_id);
        dest.writeInt(interval_count);
        dest.writeString(plan_type_description);
    }

    /**
     * The newString flag selects between the two cost format resources, each filled with the
     * amount text, currency symbol and interval label; a non-positive amount short-circuits to the
     * subscribe label without touching the currency.
     */
    public String getFormattedCostWithInterval(Context context, boolean newString) {
        if (amount <= 0) {
            return context.getString(R.string.subscribe);
        } else {
            try {
                Currency carrency = Currency.getInstance(currency);
                final String intervalStr = getIntervalString();
                String currencySymbol = carrency.getSymbol();
                String amountStr = CurrencyFormatUtils.getPriceString(carrency.getDefaultFractionDigits(), amount);
                return context.getString(newString ? R.string.plan_cost_format : R.string.plan_cost_format_singleline, amountStr, currencySymbol, intervalStr);
            } catch (Exception e) {
                LogTv.e(this, e);
            }
        }
        return "";
    }

    /**
     * Lets a caller replace the fragment's own loading indicator when the user confirms a
     * subscription in the dialog.
     */
    public interface RequestSubscribeCallback {
        void onRequestSubscribe();
    }
}

/*
 * Lists a plan's payment options, one row per Plan, with the row layout chosen by the subscription
 * for that plan. The subscription map, keyed by plan id, decides the view type, and the view type
 * is itself a layout resource id, which getLayoutRes returns unchanged. Each holder finds its
 * optional views and wires clicks: a tap on the cost asks the callback to subscribe to the plan,
 * and a tap on unsubscribe asks it to cancel the bound subscription. All three layouts are
 * registered with HeaderSpanSizeLookup when the adapter is attached.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.tv5.utils.HeaderSpanSizeLookup;

import java.util.ArrayList;
import java.util.HashMap;

public class PlanTypesAdapter extends SimpleItemsRecyclerAdapter<Plan> {

    /**
     * Receives row taps. subscribe gets the row's plan, and unsubscribe gets the subscription
     * bound to that row.
     */
    public interface SubscriptionCallback {

        void subscribe(Plan plan);

        void unsubscribe(Subscription subscription);
    }

    /**
     * Maps a plan id to the user's subscription for that plan; a missing key means the plan has no
     * subscription. It is read on every view-type lookup and every bind.
     */
    private final HashMap<String, Subscription> mSubscriptionsMap;
    private final SubscriptionCallback mCallback;

    public PlanTypesAdapter(ArrayList<Plan> plans, HashMap<String, Subscription> subscriptionHashMap, SubscriptionCallback subscriptionCallback) {
        super(plans, R.layout.item_plan_payment_type);
        mSubscriptionsMap = subscriptionHashMap;
        mCallback = subscriptionCallback;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int viewType) {
        return new Holder(view);
    }

    @Override
    public int getItemViewType(int position) {
        Plan plan = getItem(position);
        // No subscription gives the plain payment row. A subscription on a plan that can be
        // unsubscribed gives the unsubscribe layout; any other subscription gives the active
        // layout. For example, plan p with a subscription and isUnsubscribable() true maps to
        // item_plan_payment_unsubscribe.
        Subscription subscription = mSubscriptionsMap.get(plan.getId());
        if (subscription == null) {
            return R.layout.item_plan_payment_type;
        } else if (plan.isUnsubscribable()) {
            return R.layout.item_plan_payment_unsubscribe;
        } else {
            return R.layout.item_plan_payment_active;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        HeaderSpanSizeLookup.registerHeaderId(recyclerView, R.layout.item_plan_payment_type);
        HeaderSpanSizeLookup.registerHeaderId(recyclerView, R.layout.item_plan_payment_unsubscribe);
        HeaderSpanSizeLookup.registerHeaderId(recyclerView, R.layout.item_plan_payment_active);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder paymentHolder = (Holder) holder;
        final Plan item = getItem(position);
        paymentHolder.bind(item, mSubscriptionsMap.get(item.getId()), mCallback);
    }

    @Override
    protected int getLayoutRes(int type) {
        // Returning the type unchanged works because getItemViewType already returns layout ids.
        return type;
    }

    private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * cost, unsubscribe and state may be absent depending on which of the three layouts was
         * inflated, so each use is null-checked. name and icon must exist in every layout.
         */
        private final TextView cost;
        private final TextView name;
        private final ImageView icon;
        private final View unsubscribe;
        private final TextView state;

        private Plan item;
        private SubscriptionCallback callback;
        private Subscription subscription;

        public Holder(View view) {
            super(view);

            cost = (TextView) view.findViewById(R.id.cost);
            name = (TextView) view.findViewById(R.id.name);
            icon = (ImageView) view.findViewById(R.id.icon);
            unsubscribe = view.findViewById(R.id.unsubscribe);
            state = (TextView) view.findViewById(R.id.state);

            // Only views present in this layout get the listener; onClick tells them apart by id.
            if (cost != null) {
                cost.setOnClickListener(this);
            }
            if (unsubscribe != null) {
                unsubscribe.setOnClickListener(this);
            }
        }

        protected String getInfoText(Plan item) {
            // A non-empty type description from the plan takes priority. Otherwise a string is
            // picked by plan type, and several aliases share one string: "card" and "cards" both
            // give payment_card. Unknown types give the generic payment string.
            if (!TextUtils.isEmpty(item.getTypeDescription())) {
                return item.getTypeDescription();
            } else {
                Resources res = name.getContext().getResources();
                int id;
                switch (item.getType()) {
                    case "mobile":
                        id = R.string.payment_sms;
                        break;
                    case "base":
                    case "basic":
                    case "billing":
                        id = R.string.payment_mts_account;
                        break;
                    case "card":
                    case "cards":
                        id = R.string.payment_card;
                        break;
                    case "cabel_tv":
                        id = R.string.payment_cable_tv;
                        break;
                    case "mgts_integration":
                        id = R.string.payment_mgts;
                        break;
                    default:
                        id = R.string.payment;
                        break;
                }
                return res.getString(id);
            }
        }

        /**
         * Uses the same type groups as the label, except that "cabel_tv" has no icon of its own.
         * It falls through to the wallet icon along with unknown types.
         */
        private int getIconRes(Plan item) {
            switch (item.getType()) {
                case "mobile":
                    return R.drawable.ic_payment_sms;
                case "base":
                case "basic":
                case "billing":
                    return R.drawable.ic_payment_mts_account;
                case "card":
                case "cards":
                    return R.drawable.ic_payment_card;
                case "mgts_integration":
                    return R.drawable.ic_payment_mgts;
                default:
                    return R.drawable.ic_payment_wallet;
            }
        }

        public void bind(Plan item, Subscription subscription, SubscriptionCallback callback) {
            this.item = item;
            this.callback = callback;
            this.subscription = subscription;

            if (cost != null) {
                cost.setText(item.getFormattedCostWithInterval(cost.getContext()));
            }

            // PENDING shows the processing label and any other state shows the subscribed label.
            // Rows without a subscription leave the state text as it is.
            if (state != null && subscription != null) {
                int stateText = subscription.getSubscriptionState() == Subscription.SubscriptionState.PENDING
                        ? R.string.processing
                        : R.string.subscribed;
                state.setText(stateText);
            }

            name.setText(getInfoText(item));
            icon.setImageResource(getIconRes(item));
        }

        @Override
        public void onClick(View v) {
            // Relies on bind having already stored callback, item and subscription for this
            // holder.
            if (v.getId() == R.id.unsubscribe) {
                callback.unsubscribe(subscription);
            } else if (v.getId() == R.id.cost) {
                callback.subscribe(item);
            }
        }
    }
}

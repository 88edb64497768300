/*
 * Shows subscription plan groups in a RecyclerView and picks one of three row layouts per item,
 * using the layout resource id itself as the view type. getItemViewType chooses the layout,
 * getLayoutRes hands it back for inflation, and createHolder wraps the view in the matching
 * PlanHolder subclass. onBindViewHolder then passes the group and the cost listener to bind. Row
 * clicks send a plan-details intent through TvLocalBroadcastManager; on a single-option row, a
 * click on the cost goes to the listener instead.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.PlansGroup;
import com.talnemex.tv5.cattani.data.Subscription;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.List;

public class PlanAdapter extends SimpleItemsRecyclerAdapter<PlansGroup> {
    private final OnCostClickListener mCostClickListener;

    public PlanAdapter(List<PlansGroup> plans, OnCostClickListener costClickListener) {
        super(plans, R.layout.item_plan);
        mCostClickListener = costClickListener;
    }

    /**
     * The view type already is the layout id, so it is returned unchanged.
     */
    @Override
    protected int getLayoutRes(int item) {
        return item;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int viewType) {
        // Any other type, including item_plan, gets an AvailablePlanHolder.
        if (viewType == R.layout.item_subscribed)
            return new SubscribedPlanHolder(view);
        if (viewType == R.layout.item_plans_group)
            return new PlansGroupHolder(view);
        else
            return new AvailablePlanHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        final PlansGroup plan = getItem(position);
        // Subscription is checked first, so a subscribed group with many options still uses the
        // subscribed row.
        if (plan.isSubscribed())
            return R.layout.item_subscribed;
        else if (plan.hasManyOptions())
            return R.layout.item_plans_group;
        else
            return R.layout.item_plan;
    }

    /**
     * Every holder that createHolder returns extends PlanHolder, so this cast holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PlanHolder) holder).bind(getItem(position), mCostClickListener);
    }

    /**
     * Besides handling cost clicks, the listener supplies the payable item that goes into the
     * details broadcast.
     */
    public interface OnCostClickListener extends SubscriptionStatusChecker.PayableItemObtainer {
        void onCostClick(PlansGroup group);
    }

    /**
     * The whole row is clickable, and onClick reads the group and listener stored by the latest
     * bind.
     */
    public abstract static class PlanHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final TextView name;
        protected PlansGroup mPlanGroup;
        private final TextView info;
        protected OnCostClickListener mCostClickListener;

        public PlanHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            info = (TextView) itemView.findViewById(R.id.info);
            itemView.setOnClickListener(this);
        }

        public void bind(PlansGroup group, OnCostClickListener costClickListener) {
            mPlanGroup = group;
            mCostClickListener = costClickListener;
            name.setText(group.getPrimaryPlan().getName());
            info.setText(getInfoText(group));
        }

        protected String getInfoText(PlansGroup group) {
            final Plan primaryPlan = group.getPrimaryPlan();
            // A non-empty type description takes precedence over the type mapping below.
            if (!TextUtils.isEmpty(primaryPlan.getTypeDescription()))
                return primaryPlan.getTypeDescription();

            final Resources resources = name.getContext().getResources();
            final int resId;
            // Several type names share one string, e.g. "card" and "cards"; unknown types fall
            // back to the generic payment string. A null type makes this switch throw
            // NullPointerException.
            switch (primaryPlan.getType()) {
                case "base":
                case "basic":
                case "billing":
                    resId = R.string.payment_mts_account;
                    break;
                case "mobile":
                    resId = R.string.payment_sms;
                    break;
                case "card":
                case "cards":
                    resId = R.string.payment_card;
                    break;
                case "cabel_tv":
                    resId = R.string.payment_cable_tv;
                    break;
                case "mgts_integration":
                    resId = R.string.payment_mgts;
                    break;
                default:
                    resId = R.string.payment;
            }
            return resources.getString(resId);
        }

        @Override
        public void onClick(View v) {
            // Carries the group in the "item" extra and the listener's payable item in the
            // "purchase" extra.
            final Intent intent = new Intent("action_plan_details");
            intent.putExtra("item", mPlanGroup);
            intent.putExtra("purchase", mCostClickListener.getPayableItem());
            TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Row for a group with many options: shows the lowest cost and a prompt to choose a payment
     * method in place of plan info.
     */
    private class PlansGroupHolder extends PlanHolder {
        private final TextView cost;

        public PlansGroupHolder(View itemView) {
            super(itemView);
            cost = (TextView) itemView.findViewById(R.id.cost);
            // Cost clicks share onClick with the row, so both send analytics and the details
            // broadcast.
            cost.setOnClickListener(this);
        }

        @Override
        public void bind(PlansGroup group, OnCostClickListener costClickListener) {
            super.bind(group, costClickListener);
            cost.setText(cost.getContext().getString(R.string.group_cost_from, group.getMinCost()));
        }

        /**
         * Overrides the primary plan's description; reading cost here works because bind runs only
         * after the constructor has set it.
         */
        @Override
        protected String getInfoText(PlansGroup group) {
            return cost.getContext().getResources().getString(R.string.select_payment_method);
        }

        @Override
        public void onClick(View v) {
            if (mPlanGroup != null) {
                // Reports the lowest-cost plan's name and amount before the details broadcast.
                Plan planToBuy = mPlanGroup.getMinCostPlan();
                Analytics.sendAction("subscription", "payment_variant",
                        planToBuy.getName(),
                        planToBuy.getAmount());
            }
            super.onClick(v);
        }
    }

    public final static class AvailablePlanHolder extends PlanHolder {
        private final TextView cost;

        public AvailablePlanHolder(View itemView) {
            super(itemView);
            cost = (TextView) itemView.findViewById(R.id.cost);
            cost.setOnClickListener(this);
        }

        @Override
        public void bind(PlansGroup group, OnCostClickListener costClickListener) {
            super.bind(group, costClickListener);
            cost.setText(group.getPrimaryPlan().getFormattedCostWithInterval(cost.getContext()));
        }

        @Override
        public void onClick(View v) {
            // Only the cost view reaches the listener; clicks elsewhere on the row open the
            // details through the base class.
            if (v.getId() == R.id.cost) {
                if (mCostClickListener != null)
                    mCostClickListener.onCostClick(mPlanGroup);
            } else
                super.onClick(v);
        }

    }

    /**
     * Subscribed rows have no cost view, so every click opens the details.
     */
    public final static class SubscribedPlanHolder extends PlanHolder {
        private final TextView state;

        public SubscribedPlanHolder(View itemView) {
            super(itemView);
            state = (TextView) itemView.findViewById(R.id.state);
        }

        @Override
        public void bind(PlansGroup group, OnCostClickListener costClickListener) {
            super.bind(group, costClickListener);
            final Subscription subscription = group.getSubscription();
            // A missing subscription, or any state other than PENDING, shows the subscribed text.
            if (subscription != null && subscription.getSubscriptionState() == Subscription.SubscriptionState.PENDING)
                state.setText(R.string.processing);
            else
                state.setText(R.string.subscribed);
        }
    }
}

/*
 * Puts a single plan-description header above a wrapped RecyclerView adapter, showing the plan
 * name and a text built from the plan and, when given, the user's subscription. The wrapper base
 * class inflates item_plan_description, asks createHeaderViewHolder for a Holder, then calls
 * bindHeaderViewHolder, which passes the stored plan to Holder.bind. The plan and subscription are
 * fixed at construction and used by every bind.
 */
package com.talnemex.tv5.cattani.utils;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.HeaderAdapterWrapper;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Plan;
import com.talnemex.tv5.cattani.data.Subscription;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlanDetailsHeaderAdapter extends HeaderAdapterWrapper {

    /**
     * May be null; then the text holds only the plan's own description, with no cost or renewal
     * lines.
     */
    private final Subscription mSubscription;
    private final Plan mPlan;

    public PlanDetailsHeaderAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, Plan plan, Subscription subscription) {
        super(adapter, R.layout.item_plan_description);
        mSubscription = subscription;
        mPlan = plan;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((Holder) holder).bind(mPlan);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(View view) {
        return new Holder(view);
    }

    private class Holder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView description;

        public Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
        }

        private String formatDate(Date date) {
            // A new formatter is made on each call and uses the default locale for the month
            // abbreviation.
            return new SimpleDateFormat("d MMM yyyy").format(date);
        }

        public void bind(Plan plan) {
            name.setText(plan.getName());
            // An empty or null plan description hides the whole text view, so the cost and renewal
            // lines are not shown either, even for an active subscription.
            if (TextUtils.isEmpty(plan.getDescription())) {
                description.setVisibility(View.GONE);
            } else {
                StringBuilder descriptionText = new StringBuilder();
                // For a pending or active subscription the text is built as cost, blank line,
                // renewal date, blank line, then the description. A plan with an amount of 0 or
                // less skips the cost line, and a null expiration skips the renewal line.
                if (mSubscription != null && mSubscription.isStatePendingOrActive()) {
                    if (plan.getAmount() > 0) {
                        descriptionText
                                .append(plan.getFormattedCostWithInterval(description.getContext(), false))
                                .append("\n\n");
                    }
                    Date expiration = mSubscription.getExpirationDate();
                    if (expiration != null) {
                        //noinspection StringFormatMatchesCategory
                        descriptionText
                                .append(String.format(itemView.getContext().getResources().getString(R.string.subscription_renewal_date), formatDate(expiration)))
                                .append("\n\n");
                    }
                }
                descriptionText.append(plan.getDescription());
                description.setText(descriptionText.toString());
                description.setVisibility(View.VISIBLE);
                // Makes link spans inside the description respond to taps.
                description.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}

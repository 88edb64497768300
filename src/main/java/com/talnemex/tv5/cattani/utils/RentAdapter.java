/*
 * Lists rent and purchase offers in item_details_rent rows. Each row shows the action (rent or
 * purchase, plus an HD/SD label when a quality is set), an optional name, a period comment and the
 * formatted cost. A tap on the cost is passed to the OnCostClickListener with that row's Rent, and
 * the adapter hands the same listener to every holder.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Rent;

import java.util.List;

public class RentAdapter extends SimpleItemsRecyclerAdapter<Rent> {

    /**
     * The listener also has to be a SubscriptionStatusChecker.PayableItemObtainer, although only
     * onCostClick is called here.
     */
    public interface OnCostClickListener extends SubscriptionStatusChecker.PayableItemObtainer {
        public void onCostClick(Rent item);
    }

    public static class RentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View root;
        public final TextView action;
        public final TextView cost;
        public final TextView comment;
        public final TextView name;
        private Rent item;
        private OnCostClickListener costClickListener;

        public RentHolder(View root) {
            super(root);
            this.root = root;
            Resources res = root.getContext().getResources();
            // The left and right padding are replaced by the rent_item_padding dimension, and the
            // top and bottom padding are kept.
            int padding = res.getDimensionPixelOffset(R.dimen.rent_item_padding);
            root.setPadding(padding, root.getPaddingTop(), padding, root.getPaddingBottom());
            action = (TextView) root.findViewById(R.id.action);
            cost = (TextView) root.findViewById(R.id.cost);
            comment = (TextView) root.findViewById(R.id.comment);
            name = (TextView) root.findViewById(R.id.name);
            cost.setOnClickListener(this);
        }

        public void bind(Rent item, OnCostClickListener costClickListener) {
            int viewingPeriod = item.getViewingPeriod();

            // An offer is a rental when its rental period is above zero, but the comment text is
            // filled with the viewing period. For example, rental period 2 and viewing period 48
            // give the "rent" action with rent_for_period formatted with 48. A rental period of 0
            // gives "purchase" with unlimited_purchase.
            boolean isForPeriod = item.getRentalPeriod() > 0;
            final Context context = action.getContext();
            final String comment = isForPeriod ? String.format(context.getResources().getString(R.string.rent_for_period), viewingPeriod) :
                    context.getResources().getString(R.string.unlimited_purchase);
            final String availability = context.getResources().getString(isForPeriod ? R.string.rent :
                    R.string.purchase);
            // The quality label is added only when a quality string is present. It is picked by
            // isHD and placed in parentheses after the action text.
            if (!TextUtils.isEmpty(item.getContentQuality())) {
                action.setText(String.format("%s (%s)", availability, context.getResources().getString(item.isHD() ? R.string.hd : R.string.sd)));
            } else {
                action.setText(availability);
            }
            // Visibility is set in both branches because holders are recycled; a hidden name would
            // otherwise stay hidden for the next offer.
            if (TextUtils.isEmpty(item.getName())) {
                name.setVisibility(View.GONE);
            } else {
                name.setText(item.getName());
                name.setVisibility(View.VISIBLE);
            }
            this.comment.setText(comment);

            this.costClickListener = costClickListener;
            this.item = item;
            if (cost != null) {
                cost.setText(item.getFormattedCost(cost.getContext()));
                cost.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // With no listener, a tap on the cost does nothing.
            if (costClickListener != null) {
                costClickListener.onCostClick(item);
            }
        }
    }
    private OnCostClickListener mCostClickListener;

    public RentAdapter(List<Rent> items, OnCostClickListener costClickListener) {
        super(items, R.layout.item_details_rent);
        mCostClickListener = costClickListener;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int viewType) {
        return new RentHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Rent item = getItem(position);
        ((RentHolder) holder).bind(item, mCostClickListener);
    }
}

/*
 * Shows saved payment cards in a list, one item_card row each, and reports a tap on a row's remove
 * button together with that row's card.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Card;
import com.talnemex.utils.SimpleItemsAdapter;

import java.util.List;

public class CardsAdapter extends SimpleItemsAdapter<Card> {

    private OnRemoveCardClickListener mListener;

    public CardsAdapter(LayoutInflater inflater, List<Card> items, OnRemoveCardClickListener listener) {
        super(inflater, R.layout.item_card, items);
        mListener = listener;
    }

    @Override
    protected Object createTag(View convertView) {
        Holder holder = new Holder();
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.remove = convertView.findViewById(R.id.remove_btn);
        // The icon is the same for every card, so it is set once when the row view is created
        // rather than on each bind.
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_payment_card);
        return holder;
    }

    @Override
    protected void fillData(Object tag, final Card item) {
        Holder holder = (Holder) tag;
        // Brand and last digits are joined with no separator: brand Visa and digits 1234 show as
        // Visa1234.
        holder.name.setText(item.getBrand() + item.getLastDigits());
        // A fresh listener on each bind captures this item, so a recycled row reports the card it
        // now shows. A null listener makes the button do nothing.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRemoveCardClick(item);
                }
            }
        });
    }

    private static class Holder {
        public TextView name;
        public View remove;
    }

    public interface OnRemoveCardClickListener {
        void onRemoveCardClick(Card card);
    }
}

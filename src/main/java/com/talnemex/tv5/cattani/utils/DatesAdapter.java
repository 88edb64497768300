/*
 * Shows a list of dates in a RecyclerView, one item_date cell each, with the day and full month
 * name on one line and the short weekday name on another. The shared static formatters are built
 * with the default locale when the class loads, so a later change of locale does not change their
 * output. createHolder looks up both text views once, and bind only formats and sets text.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.cattani.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DatesAdapter extends SimpleItemsRecyclerAdapter<Date> {

    public final static SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("d MMMM", Locale.getDefault());
    public final static SimpleDateFormat WEEK_DAY_FORMAT = new SimpleDateFormat("EE", Locale.getDefault());

    public DatesAdapter(ArrayList<Date> items) {
        super(items, R.layout.item_date);
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View v, int viewType) {
        TextView dayOfMonth = (TextView) v.findViewById(R.id.dayOfMonth);
        TextView dayOfWeek = (TextView) v.findViewById(R.id.dayOfWeek);
        return new Holder(v,dayOfMonth, dayOfWeek);
    }

    /**
     * The cast holds because createHolder only ever returns a Holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((Holder) holder).bind(getItem(position));
    }

    private static class Holder extends RecyclerView.ViewHolder {

        private TextView dayOfMonth;
        private TextView dayOfWeek;

        Holder(View root, TextView dayOfMonth, TextView dayOfWeek) {
            super(root);
            this.dayOfMonth = dayOfMonth;
            this.dayOfWeek = dayOfWeek;
        }

        public void bind(final Date date){
            String day = MONTH_DAY_FORMAT.format(date);
            dayOfMonth.setText(day);

            String weekDay = WEEK_DAY_FORMAT.format(date);
            dayOfWeek.setText(weekDay);
        }
    }
}

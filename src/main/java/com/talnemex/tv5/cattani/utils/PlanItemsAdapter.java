/*
 * Shows a plan's content items as clickable rows with a name and an icon, using the
 * item_plan_content layout. Each bind stores the item in its holder. A click turns that item into
 * an intent whose action depends on the content type, and the intent is sent through
 * TvLocalBroadcastManager.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.BaseDataImages;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.List;

public final class PlanItemsAdapter extends SimpleItemsRecyclerAdapter<BaseDataImages> {

    public PlanItemsAdapter(List<BaseDataImages> items) {
        super(items, R.layout.item_plan_content);
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int viewType) {
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((Holder) holder).bind(position, mItems);
    }

    private static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set only by a bind with a valid position; a click uses whatever item the holder was last
         * bound to.
         */
        private BaseDataImages item;
        private int position;
        private final TextView name;
        private final ImageViewTv5 icon;

        public Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            icon = (ImageViewTv5) view.findViewById(R.id.icon);

            // The whole row is the click target.
            view.setOnClickListener(this);
        }

        // content type codes: 101 channel, 102 movie, 103 series, 106 collection
        private Intent createIntent() {
            // Channels and movies share one action. Each intent carries the item under the extra
            // "item". Any other type gives null, and onClick then sends nothing.
            switch (item.describeContents()) {
                case IBase.TYPE_CHANNEL:
                case IBase.TYPE_MOVIE:
                    final Intent intent = new Intent("fr_tag_player_with_details");
                    intent.putExtra("item", item);
                    return intent;
                case IBase.TYPE_SERIES:
                    final Intent seriesIntent = new Intent("action_show_series");
                    seriesIntent.putExtra("item", item);
                    return seriesIntent;
                case IBase.TYPE_COLLECTION:
                    final Intent collectionIntent = new Intent("action_show_collection");
                    collectionIntent.putExtra("item", item);
                    return collectionIntent;
                default:
                    return null;
            }
        }

        public void bind(int position, List<BaseDataImages> items) {
            this.position = position;
            // An out-of-range position leaves the previous item and views untouched, though the
            // position field is still updated.
            if (this.position >= 0 && this.position < items.size()) {
                this.item = items.get(this.position);

                name.setText(item.getName());
                IImage icon = item.getImage("logo");
                if (icon.isEmpty()) {
                    icon = item.getImage("logo");
                }

                // With no logo image a fallback drawable is used: menu_tv for channels, and
                // menu_movies for every other type.
                if (icon.isEmpty()) {
                    this.icon.setImageResource(item.describeContents() == IBase.TYPE_CHANNEL
                            ? R.drawable.menu_tv : R.drawable.menu_movies);
                } else {
                    this.icon.setImageEntity(icon);
                }
            }
        }

        @Override
        public void onClick(View v) {
            final Intent intent = createIntent();
            if (intent != null) {
                TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
            }
        }
    }
}

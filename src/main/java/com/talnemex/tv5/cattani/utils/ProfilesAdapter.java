/*
 * A RecyclerView adapter that lists profiles using the item_profile layout. A row whose profile id
 * matches the current profile passed to the constructor is drawn bold in the accent colour; the
 * other rows use the normal style. Tapping a name broadcasts "profile_details" with that row's
 * profile and the current profile.
 */
package com.talnemex.tv5.cattani.utils;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.SimpleItemsRecyclerAdapter;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.List;

public class ProfilesAdapter extends SimpleItemsRecyclerAdapter<Profile> {

    /**
     * This field is final, so the highlighted profile is fixed for the adapter's lifetime; a
     * different current profile needs a new adapter.
     */
    private final Profile mCurrentProfile;

    public ProfilesAdapter(List<Profile> items, Profile currentProfile) {
        super(items, R.layout.item_profile);

        mCurrentProfile = currentProfile;
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(View view, int viewType) {
        return new ProfileHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Profile item = getItem(position);
        ((ProfileHolder) holder).bind(item, mCurrentProfile);
    }

    private static class ProfileHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private Profile item;
        private Profile currentProfile;

        public ProfileHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.name);
            // mOnClickListener is a field initializer, and those run before the constructor body,
            // so it is already non-null here.
            name.setOnClickListener(mOnClickListener);
        }

        /**
         * Returns false when either profile is null. Ids are compared with TextUtils.equals, so
         * two null ids count as equal.
         */
        private boolean isProfileCurrent() {
            boolean isCurrent = false;
            if (currentProfile != null && item != null) {
                isCurrent = TextUtils.equals(currentProfile.getId(), item.getId());
            }
            return isCurrent;
        }

        public void bind(Profile item, Profile currentProfile) {
            this.currentProfile = currentProfile;

            this.item = item;
            name.setText(item.getName());

            // Typeface and colour are set on every bind because holders are recycled; a reused row
            // would otherwise keep the bold style of a previous current profile.
            boolean isCurrent = isProfileCurrent();
            name.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
            int colorResId = isCurrent ? R.color.accent_color_primary : R.color.plan_text_color;
            int color = name.getResources().getColor(colorResId);
            name.setTextColor(color);
        }

        /**
         * The listener reads item and currentProfile at click time, so it always sends the values
         * from the latest bind.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("profile_details");
                intent.putExtra("profile", item);
                intent.putExtra("current", currentProfile);
                TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
            }
        };
    }
}

/*
 * Wraps a profiles adapter so that a header row from item_user_header sits in front of it. The
 * header shows the phone number and the "users" title. A tap anywhere on the header calls
 * Callback.logout. setPhone replaces the number and asks for the header row to be redrawn.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.HeaderAdapterWrapper;
import com.talnemex.tv5.cattani.R;

public class ProfilesHeaderAdapterWrapper extends HeaderAdapterWrapper {

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView phoneTextView;
        private final TextView usersTitleTextView;

        public HeaderHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback may be null, in which case a tap on the header does nothing.
                    if (mCallback != null) {
                        mCallback.logout();
                    }
                }
            });
            phoneTextView = (TextView) itemView.findViewById(R.id.phone);
            usersTitleTextView = (TextView) itemView.findViewById(R.id.title);
        }

        public void bind(String phone) {
            phoneTextView.setText(phone);
            usersTitleTextView.setText(R.string.users);
        }
    }

    /**
     * Implemented by the host to react to a tap on the header row.
     */
    public interface Callback {
        public void logout();
    }

    private final Callback mCallback;
    private String mPhone;

    public ProfilesHeaderAdapterWrapper(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
                                        Callback callback,
                                        String phone) {
        super(adapter, R.layout.item_user_header);
        mCallback = callback;
        mPhone = phone;
    }

    @Override
    protected void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HeaderHolder) holder).bind(mPhone);
    }

    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(View view) {
        return new HeaderHolder(view);
    }

    public void setPhone(String phone) {
        mPhone = phone;
        // Only position 0 is refreshed; the new phone number shows once that row is rebound
        // through bindHeaderViewHolder.
        notifyItemChanged(0);
    }
}

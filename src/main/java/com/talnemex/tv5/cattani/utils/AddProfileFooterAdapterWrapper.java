/*
 * Wraps another RecyclerView adapter with an add-profile footer inflated from add_profile_footer,
 * and routes taps on its add_profile view to a callback supplied by the caller.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tv5.adapters.FooterAdapterWrapper;
import com.talnemex.tv5.cattani.R;

public class AddProfileFooterAdapterWrapper extends FooterAdapterWrapper {
    private final Callback mCallback;

    public AddProfileFooterAdapterWrapper(RecyclerView.Adapter<RecyclerView.ViewHolder> wrappedAdapter, Callback callback) {
        super(wrappedAdapter, R.layout.add_profile_footer);
        mCallback = callback;
    }

    /**
     * Returns a holder bound to the stored callback; the click listener is attached once, when the
     * holder is built, not on each bind.
     */
    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(View itemView) {
        return new HeaderHolder(itemView, mCallback);
    }

    public interface Callback {
        void onAddProfileClick();
    }

    private final static class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Callback callback;
        private final View addProfile;

        public HeaderHolder(View itemView, Callback callback) {
            super(itemView);
            this.callback = callback;
            addProfile = itemView.findViewById(R.id.add_profile);
            addProfile.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The callback may be null, and then a tap on the footer does nothing.
            if (null != callback) {
                callback.onAddProfileClick();
            }
        }
    }
}

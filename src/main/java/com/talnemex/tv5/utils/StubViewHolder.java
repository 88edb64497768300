/*
 * Bare holder that wraps an item view without binding data or keeping extra state.
 */
package com.talnemex.tv5.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class StubViewHolder extends RecyclerView.ViewHolder {

    public StubViewHolder(View itemView) {
        super(itemView);
    }
}

package com.talnemex.difflist.utils

import android.view.View
import com.talnemex.difflist.TypedViewHolder

/**
 * A holder that only shows its layout (a loading row, a placeholder); the item is not bound.
 */
class StubViewHolder<T>(itemView: View) : TypedViewHolder<T>(itemView) {
    override fun bind(item: T) {
        // Nothing to bind
    }
}

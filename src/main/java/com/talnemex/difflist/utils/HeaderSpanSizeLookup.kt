package com.talnemex.difflist.utils

import androidx.recyclerview.widget.GridLayoutManager
import com.talnemex.difflist.DiffAdapter

/**
 * Items registered as full width (headers) take the whole row of the grid; the others one span.
 */
class HeaderSpanSizeLookup(
    private val layoutManager: GridLayoutManager,
    private val adapter: DiffAdapter
) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int =
        if (adapter.isFullWidth(position)) layoutManager.spanCount else 1
}

/*
 * Builds an adapter from the factory when given only a click listener, which it wraps in
 * SegmentItemsAdapterParams.
 */
@file:JvmName("SegmentItemsAdapterParamsKt")

package com.talnemex.tv5.mts.utils

import com.talnemex.difflist.DiffAdapter
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.tv5.mts.items.SegmentItem

fun DiffAdapterFactory<SegmentItemsAdapterParams>.adapter(
        itemClickListener: (SegmentItem) -> Unit
): DiffAdapter = this.createAdapter(SegmentItemsAdapterParams(itemClickListener))

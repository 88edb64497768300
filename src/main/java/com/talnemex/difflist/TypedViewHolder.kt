/*
 * Base view holder that keeps the last bound item and exposes it through item. It can also forward
 * clicks on the whole item view together with the views from getTransitedViewList. Subclasses
 * implement bind, while callers go through castAndBind, which records the item before calling
 * bind.
 */
package com.talnemex.difflist

import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class TypedViewHolder<T> @JvmOverloads constructor(
    itemView: View,
    transitedItemClickListener: TransitedItemClickListener<T>? = null
) : RecyclerView.ViewHolder(itemView) {

    init {
        if (transitedItemClickListener != null) {
            itemView.setOnClickListener {
                // The item is read at click time, so a click before the first castAndBind does
                // nothing.
                val item = item
                if (item != null) {
                    transitedItemClickListener.onClick(item, getTransitedViewList())
                }
            }
        }
    }


    /**
     * Wraps a plain click lambda, and the transited views are dropped.
     */
    constructor(
        itemView: View,
        itemClick: ((T) -> Unit)?
    ) : this(
        itemView = itemView,
        transitedItemClickListener = if (itemClick != null) object : TransitedItemClickListener<T> {
            override fun onClick(item: T, transitedViews: List<View>) = itemClick(item)
        } else null
    )


    @Suppress("UNCHECKED_CAST")
    fun castAndBind(item: Any) {
        // Storing the item first lets bind already read it through item. The cast is unchecked, so
        // a wrong type only fails where the item is used as T.
        internalItem = item as T?
        bind(item as T)
    }


    private var internalItem: T? = null


    protected val context: Context
        get() = itemView.context

    protected val resources: Resources
        get() = itemView.resources

    val item: T?
        get() = internalItem

    open fun getTransitedViewList(): List<View> = listOf()


    protected abstract fun bind(item: T)

    /**
     * The default does nothing and leaves item set to the last bound value.
     */
    open fun unbind() {}
}

/*
 * A RecyclerView adapter that picks a registered HolderInfo for each item by the item's exact
 * runtime class, using matchers to choose when several share that class. showItems snapshots the
 * new list and dispatches DiffUtil updates against the previous snapshot. The chosen info's view
 * type drives inflation in onCreateViewHolder, and on a GridLayoutManager its fullWidth flag
 * drives span sizes.
 */
package com.talnemex.difflist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talnemex.difflist.utils.HeaderSpanSizeLookup

class DiffAdapter(holderInfos: List<HolderInfo<*>>) : RecyclerView.Adapter<TypedViewHolder<*>>() {

    private var items: List<Any> = emptyList()
    /**
     * If two infos share a viewType, associateBy keeps the last one.
     */
    private val typesRegistry: Map<Int, HolderInfo<*>> = holderInfos.associateBy { it.viewType }
    private val typesByClass: Map<Class<*>, List<HolderInfo<*>>> = holderInfos.groupBy { it.itemClass }

    /**
     * Returns null only for an out-of-range position; an unregistered class, or no matching
     * matcher among several candidates, throws instead.
     */
    private fun getItemHolderInfo(position: Int): HolderInfo<*>? = items.getOrNull(position)?.let { item ->
        val holdersInfos = typesByClass[item.javaClass] ?: throw classNotSupported(item)
        // Several holders registered for one class are told apart by their generic field matcher
        (if (holdersInfos.size > 1) holdersInfos.firstOrNull { it.isMatchGenericField(item) } else holdersInfos.firstOrNull())
            ?: throw classNotSupported(item)
    }

    private fun classNotSupported(item: Any) = IllegalArgumentException("Class not supported: ${item::class.java.name}")

    fun clean() {
        items = emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * -1 appears only for positions outside the list.
     */
    override fun getItemViewType(position: Int): Int = getItemHolderInfo(position)?.viewType ?: -1

    fun isFullWidth(position: Int) = getItemHolderInfo(position)?.fullWidth ?: false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager ?: error("set layout manager before adapter")
        (layoutManager as? GridLayoutManager)?.let {
            it.spanSizeLookup = HeaderSpanSizeLookup(it, this)
        }
    }

    fun showItems(newItems: List<Any>) {
        // The same instance is skipped unless it is mutable, since a mutable list may have changed
        // in place and still needs diffing.
        if (items !== newItems || newItems is MutableIterable<*>) {
            val oldList = items
            // Copying means a caller mutating its own list later cannot alter this snapshot, which
            // the next diff uses as the old list.
            items = newItems.toList()
            DiffUtil.calculateDiff(DiffCallback(oldList, items))
                .dispatchUpdatesTo(this)
        }
    }

    fun viewTypesCount() = typesRegistry.size

    override fun onBindViewHolder(holder: TypedViewHolder<*>, position: Int) = holder.castAndBind(items[position])

    /**
     * Throws if viewType has no registered HolderInfo.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypedViewHolder<*> = typesRegistry[viewType]!!
        .let { holderInfo ->
            val view = LayoutInflater.from(parent.context).inflate(holderInfo.layoutRes, parent, false)
            holderInfo.create(view)
        }

    override fun onViewRecycled(holder: TypedViewHolder<*>) {
        super.onViewRecycled(holder)
        holder.unbind()
    }

    class HolderInfo<T>(
        val create: (View) -> TypedViewHolder<*>,
        val layoutRes: Int,
        val viewType: Int,
        val fullWidth: Boolean,
        val itemClass: Class<T>,
        private val genericFieldMatcher: ((T) -> Boolean)?
    ) {

        @Suppress("UNCHECKED_CAST")
        fun isMatchGenericField(item: Any) = genericFieldMatcher?.invoke(item as T) ?: false
    }

    companion object {
        inline fun create(noinline build: DiffAdapterFactory.Builder<Unit>.() -> Unit) =
            DiffAdapterFactory<Unit>(build = build).createAdapter(Unit)
    }
}

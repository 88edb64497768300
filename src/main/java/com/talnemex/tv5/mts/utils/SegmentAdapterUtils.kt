/*
 * Builds DiffAdapter instances for segment screens, choosing a layout and a renderer for each item
 * class from the kind of Segment being shown. The two public functions dispatch on the segment's
 * runtime type to private builders, and each builder fills one DiffAdapter.create block. Each
 * block registers holders for SegmentItem.ChannelReference and SegmentItem.Reference first, then
 * the shared filter and loading holders, then whatever the caller adds through alsoRegister. The
 * selectable variants register SelectableItemWrapper twice and tell the two apart by the class of
 * the wrapped item. The object keeps no state, so the builders can be called in any order and any
 * number of times.
 */
package com.talnemex.tv5.mts.utils

import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapter
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.difflist.utils.StubViewHolder
import com.talnemex.tv5.mts.holders.FilterQuickViewHolder
import com.talnemex.tv5.mts.holders.FilterSelectedViewHolder
import com.talnemex.tv5.mts.holders.RendererViewHolder
import com.talnemex.tv5.mts.holders.renderer.BannerRenderer
import com.talnemex.tv5.mts.holders.renderer.ChannelHorizontalPreviewRenderer
import com.talnemex.tv5.mts.holders.renderer.ChannelVerticalPosterRenderer
import com.talnemex.tv5.mts.holders.renderer.HorizontalPreviewRenderer
import com.talnemex.tv5.mts.holders.renderer.SelectableRenderer
import com.talnemex.tv5.mts.holders.renderer.VerticalPosterRenderer
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.FilterSelection
import com.talnemex.tv5.mts.items.FilterSelectionQuick
import com.talnemex.tv5.mts.items.HorizontalBannersSegment
import com.talnemex.tv5.mts.items.LoadingItem
import com.talnemex.tv5.mts.items.PostersSegment
import com.talnemex.tv5.mts.items.PostersWithBackgroundSegment
import com.talnemex.tv5.mts.items.PreviewSegment
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SelectableItemWrapper

/**
 * Holds only functions; each call returns a new adapter built from the callbacks passed in, so no
 * adapter shares holders or listeners with another.
 */
object SegmentAdapterUtils {

    /**
     * Picks the selectable builder that matches the segment type; PostersSegment and
     * PostersWithBackgroundSegment share the vertical poster layout. For any other segment the
     * adapter holds only what alsoRegister adds, so it has no filter or loading holders. The
     * result type is inferred from the branches.
     */
    fun createSelectableSegmentWithFiltersAdapter(segment: Segment,
                                                  onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                                  onFilterRemove: (String) -> Unit,
                                                  onFilterChoiceRequested: () -> Unit,
                                                  alsoRegister: (DiffAdapterFactory.Builder<Unit>.() -> Unit) = {}) =
        when (segment) {
            is PostersSegment, is PostersWithBackgroundSegment ->
                createSelectablePosterSegmentAdapter(onFilterToggle, onFilterRemove, onFilterChoiceRequested, alsoRegister)
            is PreviewSegment ->
                createSelectableHorizontalPreviewAdapter(onFilterToggle, onFilterRemove, onFilterChoiceRequested, alsoRegister)
            is HorizontalBannersSegment ->
                createSelectableHorizontalBannerAdapter(onFilterToggle, onFilterRemove, onFilterChoiceRequested, alsoRegister)
            else -> DiffAdapter.create(alsoRegister)
        }

    /**
     * Same dispatch as the selectable version, but these builders also take onItemClickListener
     * and pass it to every item holder. An unmatched segment type again gets only the caller's
     * registrations.
     */
    fun createSegmentWithFiltersAdapter(segment: Segment,
                                        onItemClickListener: (SegmentItem) -> Unit,
                                        onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                        onFilterRemove: (String) -> Unit,
                                        onFilterChoiceRequested: () -> Unit,
                                        alsoRegister: (DiffAdapterFactory.Builder<Unit>.() -> Unit) = {}) =
        when (segment) {
            is PostersSegment, is PostersWithBackgroundSegment ->
                createVerticalPosterAdapter(onItemClickListener, onFilterToggle, onFilterRemove, onFilterChoiceRequested, alsoRegister)
            is HorizontalBannersSegment ->
                createHorizontalBannerAdapter(onItemClickListener, onFilterToggle, onFilterRemove, onFilterChoiceRequested, alsoRegister)
            is PreviewSegment ->
                createHorizontalPreviewAdapter(onItemClickListener, onFilterToggle, onFilterRemove, onFilterChoiceRequested, alsoRegister)
            else -> DiffAdapter.create(alsoRegister)
        }

    ///////////////////////////////////////////////////////////////////////////
    // Items
    ///////////////////////////////////////////////////////////////////////////

    private fun createVerticalPosterAdapter(onItemClickListener: (SegmentItem) -> Unit,
                                    onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                    onFilterRemove: (String) -> Unit,
                                    onFilterChoiceRequested: () -> Unit,
                                    alsoRegister: DiffAdapterFactory.Builder<Unit>.() -> Unit): DiffAdapter =
        DiffAdapter.create {
            // Channel references get their own renderer, while plain references below use
            // VerticalPosterRenderer; both share item_vertical_poster_grid and pass false as the
            // fourth argument, where the common holders pass true.
            register(SegmentItem.ChannelReference::class.java,
                    R.layout.item_vertical_poster_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SegmentItem.ChannelReference>(view, onItemClickListener,
                            ChannelVerticalPosterRenderer(view)) })
            // Each registration builds its holder from the inflated view alone and ignores the
            // factory's first lambda argument.
            register(SegmentItem.Reference::class.java,
                    R.layout.item_vertical_poster_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SegmentItem.Reference>(view, onItemClickListener, VerticalPosterRenderer(view)) })
            // Added after the item holders in every builder, so filter chips and the loading row
            // appear the same in each segment kind.
            registerCommonHolders(onFilterToggle, onFilterRemove, onFilterChoiceRequested)
            // Runs last, after all built-in registrations, so any extra item class the caller
            // needs is registered on the same builder.
            alsoRegister()
        }

    /**
     * Selectable poster adapter. The item holders get no click callback here; only the renderer
     * argument is named, so interaction goes through SelectableRenderer wrapping the plain poster
     * renderer.
     */
    private fun createSelectablePosterSegmentAdapter(onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                             onFilterRemove: (String) -> Unit,
                                             onFilterChoiceRequested: () -> Unit,
                                             alsoRegister: DiffAdapterFactory.Builder<Unit>.() -> Unit) =
        DiffAdapter.create {
            // Both registrations use the same class, SelectableItemWrapper, so the trailing lambda
            // is the only thing that separates them. It compares the wrapped item's exact runtime
            // class, so a wrapper around a subclass of ChannelReference or Reference matches
            // neither lambda.
            register(SelectableItemWrapper::class.java,
                    R.layout.item_selectable_vertical_poster_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SelectableItemWrapper<SegmentItem.ChannelReference>>(view, renderer = SelectableRenderer(view, ChannelVerticalPosterRenderer(view))) },
                    { it.segmentItem::class.java == SegmentItem.ChannelReference::class.java })
            // Same layout and wrapper class as the registration above; only the inner renderer and
            // the class checked in the predicate differ.
            register(SelectableItemWrapper::class.java,
                    R.layout.item_selectable_vertical_poster_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SelectableItemWrapper<SegmentItem.Reference>>(view, renderer = SelectableRenderer(view, VerticalPosterRenderer(view))) },
                    { it.segmentItem::class.java == SegmentItem.Reference::class.java })
            // The filter and loading holders are shared with the non-selectable adapters, so
            // selection mode still shows the filter row and loading state.
            registerCommonHolders(onFilterToggle, onFilterRemove, onFilterChoiceRequested)
            alsoRegister()
        }

    /**
     * Banner adapter: unlike the poster and preview builders, both item classes use the same
     * BannerRenderer, so channel and plain references look alike.
     */
    private fun createHorizontalBannerAdapter(onItemClickListener: (SegmentItem) -> Unit,
                                      onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                      onFilterRemove: (String) -> Unit,
                                      onFilterChoiceRequested: () -> Unit,
                                      alsoRegister: DiffAdapterFactory.Builder<Unit>.() -> Unit) =
        DiffAdapter.create {
            // Gets the same item_horizontal_banner_grid layout as the Reference registration
            // below; the two differ only in the generic type of the holder.
            register(SegmentItem.ChannelReference::class.java,
                    R.layout.item_horizontal_banner_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SegmentItem.ChannelReference>(view, onItemClickListener, BannerRenderer(view)) })
            // onItemClickListener receives the SegmentItem bound to the clicked holder, typed here
            // as Reference.
            register(SegmentItem.Reference::class.java,
                    R.layout.item_horizontal_banner_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SegmentItem.Reference>(view, onItemClickListener, BannerRenderer(view)) })
            registerCommonHolders(onFilterToggle, onFilterRemove, onFilterChoiceRequested)
            alsoRegister()
        }

    /**
     * Selectable banner adapter; every wrapped item is drawn by SelectableRenderer around
     * BannerRenderer, whatever the inner class.
     */
    private fun createSelectableHorizontalBannerAdapter(onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                                onFilterRemove: (String) -> Unit,
                                                onFilterChoiceRequested: () -> Unit,
                                                alsoRegister: DiffAdapterFactory.Builder<Unit>.() -> Unit) =
        DiffAdapter.create {
            // The predicate, not the registered class, decides which of these two holders a
            // wrapper gets, because both register SelectableItemWrapper with the same layout.
            register(SelectableItemWrapper::class.java,
                    R.layout.item_selectable_horizontal_banner_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SelectableItemWrapper<SegmentItem.ChannelReference>>(view, renderer = SelectableRenderer(view, BannerRenderer(view))) },
                    { it.segmentItem::class.java == SegmentItem.ChannelReference::class.java })
            register(SelectableItemWrapper::class.java,
                    R.layout.item_selectable_horizontal_banner_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SelectableItemWrapper<SegmentItem.Reference>>(view, renderer = SelectableRenderer(view, BannerRenderer(view))) },
                    { it.segmentItem::class.java == SegmentItem.Reference::class.java })
            registerCommonHolders(onFilterToggle, onFilterRemove, onFilterChoiceRequested)
            alsoRegister()
        }

    /**
     * Preview adapter: ChannelHorizontalPreviewRenderer for channel references and
     * HorizontalPreviewRenderer for plain ones, both on item_horizontal_preview_grid.
     */
    private fun createHorizontalPreviewAdapter(onItemClickListener: (SegmentItem) -> Unit,
                                       onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                       onFilterRemove: (String) -> Unit,
                                       onFilterChoiceRequested: () -> Unit,
                                       alsoRegister: DiffAdapterFactory.Builder<Unit>.() -> Unit) =
        DiffAdapter.create {
            // The item click is forwarded as is; the renderer only controls how the preview is
            // drawn.
            register(SegmentItem.ChannelReference::class.java,
                    R.layout.item_horizontal_preview_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SegmentItem.ChannelReference>(view, onItemClickListener, ChannelHorizontalPreviewRenderer(view)) })
            register(SegmentItem.Reference::class.java,
                    R.layout.item_horizontal_preview_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SegmentItem.Reference>(view, onItemClickListener, HorizontalPreviewRenderer(view)) })
            registerCommonHolders(onFilterToggle, onFilterRemove, onFilterChoiceRequested)
            alsoRegister()
        }

    /**
     * Selectable preview adapter; it mirrors the poster variant but uses the preview layout and
     * renderers, wrapped in SelectableRenderer.
     */
    private fun createSelectableHorizontalPreviewAdapter(onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                                 onFilterRemove: (String) -> Unit,
                                                 onFilterChoiceRequested: () -> Unit,
                                                 alsoRegister: DiffAdapterFactory.Builder<Unit>.() -> Unit) =
        DiffAdapter.create {
            // The exact-class check on segmentItem sends channel references to
            // ChannelHorizontalPreviewRenderer and plain references to HorizontalPreviewRenderer
            // below.
            register(SelectableItemWrapper::class.java,
                    R.layout.item_selectable_horizontal_preview_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SelectableItemWrapper<SegmentItem.ChannelReference>>(view, renderer = SelectableRenderer(view, ChannelHorizontalPreviewRenderer(view))) },
                    { it.segmentItem::class.java == SegmentItem.ChannelReference::class.java })
            register(SelectableItemWrapper::class.java,
                    R.layout.item_selectable_horizontal_preview_grid,
                    defaultMaxRecycledViewCount,
                    false,
                    { _, view -> RendererViewHolder<SelectableItemWrapper<SegmentItem.Reference>>(view, renderer = SelectableRenderer(view, HorizontalPreviewRenderer(view))) },
                    { it.segmentItem::class.java == SegmentItem.Reference::class.java })
            registerCommonHolders(onFilterToggle, onFilterRemove, onFilterChoiceRequested)
            alsoRegister()
        }

    ///////////////////////////////////////////////////////////////////////////
    // Common holders
    ///////////////////////////////////////////////////////////////////////////

    internal fun DiffAdapterFactory.Builder<Unit>.registerCommonHolders(onFilterToggle: (String, Filter.FilterValue, Boolean) -> Unit,
                                                                        onFilterRemove: (String) -> Unit,
                                                                        onFilterChoiceRequested: () -> Unit) {
        // Quick filter options: the holder's click reports a filter id, a value and a selected
        // flag, and the lambda passes all three to onFilterToggle in the same order.
        register(FilterSelectionQuick::class.java,
                R.layout.item_filter_options_quick,
                defaultMaxRecycledViewCount,
                true,
                { _, view ->
                    FilterQuickViewHolder(
                            itemView = view,
                            onItemClicked = { filterId: String, filterValue: Filter.FilterValue, selected: Boolean -> onFilterToggle(filterId, filterValue, selected) })
                })

        // Selected-filter row with two actions: a tap on the row calls onFilterChoiceRequested and
        // ignores what the holder passes, while the close action passes only the filter id to
        // onFilterRemove.
        register(FilterSelection::class.java,
                R.layout.item_filter_selected,
                defaultMaxRecycledViewCount,
                true,
                { _, view ->
                    FilterSelectedViewHolder(
                            itemView = view,
                            onItemClicked = { onFilterChoiceRequested() },
                            onCloseClicked = { filterId: String -> onFilterRemove(filterId) })
                })

        // The loading row uses StubViewHolder and takes no callbacks.
        register(LoadingItem::class.java,
                R.layout.item_loading,
                defaultMaxRecycledViewCount,
                true,
                { _, view -> StubViewHolder<LoadingItem>(view) })
    }
}

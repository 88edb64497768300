/*
 * Renders a paged list of content segments in a RecyclerView, with a holder chosen for each
 * segment class and a loading row appended while more pages load. The presenter drives it: each
 * ItemsListState goes to renderState, which toggles the progress bar and pushes the rows into the
 * diff adapter built from creator. When the scroll nears the end, the listener asks the presenter
 * for the next page. Item clicks go to the presenter, while "more" clicks either send a local
 * broadcast or open the segment's deeplink.
 */
package com.talnemex.tv5.mts.mvp.view

import android.content.Intent
import android.net.Uri
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.difflist.utils.StubViewHolder
import com.talnemex.kotlin.extensions.recyclerview.addOnEndReachedListener
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.kotlin.extensions.view.visible
import com.talnemex.mvp.MvpView
import com.talnemex.tv5.cattani.utils.AnalyticsUtils
import com.talnemex.tv5.mts.holders.BannersSegmentViewHolder
import com.talnemex.tv5.mts.holders.HorizontalBannersSegmentViewHolder
import com.talnemex.tv5.mts.holders.PostersSegmentViewHolder
import com.talnemex.tv5.mts.holders.PostersWithBackgroundSegmentViewHolder
import com.talnemex.tv5.mts.holders.PreviewsSegmentViewHolder
import com.talnemex.tv5.mts.items.BannersSegment
import com.talnemex.tv5.mts.items.HorizontalBannersSegment
import com.talnemex.tv5.mts.items.LoadingItem
import com.talnemex.tv5.mts.items.PostersSegment
import com.talnemex.tv5.mts.items.PostersWithBackgroundSegment
import com.talnemex.tv5.mts.items.PreviewSegment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithDetails
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.mvp.contract.SegmentsList
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsListState
import com.talnemex.tv5.mts.utils.DiffAdapterSegmentBuilders
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.utils.UrlContentHelper
import com.talnemex.utils.TvLocalBroadcastManager

class SegmentsListView(private val recyclerView: RecyclerView,
                       private val loadingIndicator: ProgressBar): MvpView<SegmentsList.Presenter>(), SegmentsList.View {


    // Segment holders share the SegmentWithItems type; the segment's class picks the holder
    private val creator =
        DiffAdapterFactory<Unit>(maxRecycledViewCount) {
            // The loading row gets a stub holder and passes null where each segment entry passes a
            // class check.
            register(LoadingItem::class.java, R.layout.item_loading, defaultMaxRecycledViewCount, true,
                { _, view -> StubViewHolder<LoadingItem>(view) }, null)
            // The check compares the exact runtime class, so a subclass of PostersSegment would
            // not match this entry. The lambda reads onMoreClick, positionStorage and
            // segmentBuilders when a holder is created, not when it is registered, so those
            // properties are initialized by then.
            register(SegmentWithItems::class.java, R.layout.item_segment, defaultMaxRecycledViewCount, true, { _, view ->
                PostersSegmentViewHolder(view, onMoreClick, onItemClickListener, positionStorage, segmentBuilders.postersSegmentBuilder)
            }, { it.segment.javaClass == PostersSegment::class.java })

            register(SegmentWithItems::class.java, R.layout.item_segment_banners, defaultMaxRecycledViewCount, true, { _, view ->
                BannersSegmentViewHolder(view, onItemClickListener, segmentBuilders.bannersSegmentBuilder)
            }, { it.segment.javaClass == BannersSegment::class.java })

            // This entry uses the same layout as the posters and horizontal banners entries; only
            // the holder class differs.
            register(SegmentWithItems::class.java, R.layout.item_segment, defaultMaxRecycledViewCount, true, { _, view ->
                PreviewsSegmentViewHolder(view, onMoreClick, onItemClickListener, positionStorage, segmentBuilders.previewSegmentBuilder)
            }, { it.segment.javaClass == PreviewSegment::class.java })

            register(SegmentWithItems::class.java, R.layout.item_segment_with_background, defaultMaxRecycledViewCount, true, { _, view ->
                PostersWithBackgroundSegmentViewHolder(view, onMoreClick, onItemClickListener, positionStorage, segmentBuilders.postersWithBackgroundSegmentBuilder)
            }, { it.segment.javaClass == PostersWithBackgroundSegment::class.java })

            register(SegmentWithItems::class.java, R.layout.item_segment, defaultMaxRecycledViewCount, true, { _, view ->
                HorizontalBannersSegmentViewHolder(view, onMoreClick, onItemClickListener, positionStorage, segmentBuilders.horizontalBannersSegmentBuilder)
            }, { it.segment.javaClass == HorizontalBannersSegment::class.java })
        }

    /**
     * Each call builds a new adapter from the registrations above; it is used once, for the
     * adapter property.
     */
    private fun createAdapter() = creator.createAdapter(Unit)

    private val onMoreClick: (SegmentWithDetails) -> Unit = {
            val deeplink = it.deeplink
            when {
                // With no deeplink, the "segment_items" broadcast carries the segment id for a
                // local receiver to handle.
                deeplink.isNullOrEmpty() -> {
                    val intent = Intent("segment_items").apply {
                        putExtra("segment_id", it.id)
                    }
                    TvLocalBroadcastManager.getInstance().sendBroadcast(intent)
                }
                else -> it.deeplink?.let {
                    UrlContentHelper.launchLink(it)
                    val uri = Uri.parse(it)
                    // The analytics event is sent after the link is launched and gets the parsed
                    // Uri.
                    AnalyticsUtils.sendEventWithAppUri("Deeplink", "interceptLink", uri)
                }
            }
        }
    /**
     * Clicks that arrive while no presenter is attached are dropped.
     */
    private val onItemClickListener: (SegmentItem) -> Unit = { presenter?.handleItemClick(it) }


    /**
     * A single instance is passed to every segment holder that takes one, so they all share it.
     */
    private val positionStorage = ScrollPositionStorage()
    private val segmentBuilders = DiffAdapterSegmentBuilders()
    /**
     * Declared after positionStorage and segmentBuilders, so both are set before any holder can be
     * created.
     */
    private val adapter = createAdapter()

    init {
        with(recyclerView) {
            disableDefaultChangeAnimation()
            // With recycleChildrenOnDetach, the layout manager recycles its child views when the
            // RecyclerView is detached from the window.
            layoutManager = LinearLayoutManager(context).apply { recycleChildrenOnDetach = true }
            addOnEndReachedListener {
                presenter?.handleScrollNearToEnd()
            }
        }
    }

    override fun renderState(state: ItemsListState<SegmentWithItems<*>>) {
        // The progress bar shows only for the first load. Loading with 0 items shows the bar and
        // an empty list; loading with 10 items hides it and shows 11 rows, the last being a
        // LoadingItem.
        loadingIndicator.visible = state.isLoading && state.items.isEmpty()
        adapter.showItems(if (state.isLoading && !loadingIndicator.visible) state.items + LoadingItem() else state.items)
        // The adapter is attached on the first render only; later renders just pass new rows to
        // it.
        if (recyclerView.adapter != adapter) {
            recyclerView.adapter = adapter
        }
    }


    companion object {

        private const val maxRecycledViewCount = 20
    }
}

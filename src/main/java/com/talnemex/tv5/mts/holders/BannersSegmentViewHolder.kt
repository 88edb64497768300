package com.talnemex.tv5.mts.holders

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager
import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapter
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.difflist.TypedViewHolder
import com.talnemex.kotlin.extensions.recyclerview.disableDefaultChangeAnimation
import com.talnemex.kotlin.extensions.view.children
import com.talnemex.tv5.mts.items.BannersSegment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams
import com.talnemex.tv5.mts.utils.adapter

class BannersSegmentViewHolder(
    itemView: View,
    private val itemClickListener: (SegmentItem) -> Unit,
    private val adapterCreator: DiffAdapterFactory<SegmentItemsAdapterParams>
) : TypedViewHolder<SegmentWithItems<BannersSegment>>(itemView) {

    /**
     * The 16:9 aspect drives the side padding, so the centered banner fills the height and its
     * neighbours peek in at the edges.
     */
    companion object {
        // Aspect of background banner, it should have
        private const val bannerAspect = 16f / 9
        // timeout between banner scrolls
        private const val autoScrollTimeoutMs = 5000L
    }

    // initialize handler to OUR UI thread
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val list: LoopRecyclerViewPager = itemView.findViewById(R.id.list)

    // determine if adapter is set and flag can be used for detecting whether view can be scrolled
    private var autoscrollInitialized = false

    // set once the list has been laid out while an item is bound; the adapter may be set after that
    private var readyToSetAdapter = false

    // adapter for banners list
    private var adapter: DiffAdapter? = null

    // scrolls to the next banner and reschedules itself
    private val scrollToNextRunnable = object : Runnable {
        override fun run() {
            scrollToNext()
        }
    }

    init {
        list.layoutManager = LinearLayoutManager(
            list.context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        list.setHasFixedSize(true)
        list.disableDefaultChangeAnimation()
        // Uses the factory's shared pool, so banner views can be reused across holders.
        list.setRecycledViewPool(adapterCreator.getPersistentRecycledViewPool())
        // disable nested scrolling
        list.isNestedScrollingEnabled = false
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // calculate all children scale due to its position
                list.children.forEach { child ->
                    // let's scroll factor will be `0` when view in the center and `1` when view out of list bounds
                    val scrollFactor = when {
                        // The factor is 0 for a centered child and rises to 1 once it is a full
                        // child width off center, on either side.
                        child.left <= (list.width - child.width) / 2 -> when {
                            child.left >= (list.width - child.width) / 2 - child.width -> (list.width - child.width) / 2 - child.left
                            else -> child.width
                        } * 1f / child.width
                        child.left <= list.width - (list.width - child.width) / 2 -> 1 - (list.width - (list.width - child.width) / 2 - child.left) * 1f / child.width
                        else -> 1f
                    }
                    // Scale runs from 1 at center down to 0.9 at one child width away or more.
                    val scale = 1 - scrollFactor * 0.1f
                    child.scaleY = scale
                    child.scaleX = scale
                }
            }

        })
        list.addOnPageChangedListener(object : RecyclerViewPager.OnPageChangedListener {
            override fun OnPageChanged(oldPosition: Int, newPosition: Int) {
                // reschedule page
                pageChange()
            }
        })
        list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // calculate new height
                val height = bottom - top
                val width = right - left
                if (height != 0 && width != 0) {
                    // calculate estimate paddings
                    val proposedHorizontalPadding = ((width - bannerAspect * height) / 2).toInt()
                    list.setPadding(proposedHorizontalPadding, 0, proposedHorizontalPadding, 0)
                    // if we haven't set adapter - try to set it now
                    if (!readyToSetAdapter && item != null) {
                        readyToSetAdapter = true

                        // wait while layouting will be finished
                        handler.post(object : Runnable {
                            override fun run() {
                                setAdapterIfNeeded()
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Any page change, manual or automatic, restarts the full timeout before the next auto-scroll.
     */
    private fun pageChange() {
        // remove scheduled scroll to next
        handler.removeCallbacks(scrollToNextRunnable)
        // schedule it with delay
        handler.postDelayed(scrollToNextRunnable, autoScrollTimeoutMs)
    }

    /**
     * Removing before reposting keeps at most one pending scroll. The pager loops, so +1 always
     * has a target.
     */
    private fun scrollToNext() {
        // remove scheduled scroll to next
        handler.removeCallbacks(scrollToNextRunnable)
        // smooth scroll to next
        list.smoothScrollToPosition(list.actualCurrentPosition + 1)
        // reschedule scroll to next
        handler.postDelayed(scrollToNextRunnable, autoScrollTimeoutMs)
    }

    /**
     * Also called from bind; before the first qualifying layout it does nothing.
     */
    private fun setAdapterIfNeeded() {
        // if the list hasn't been laid out with a bound item yet - there is no need to display items
        if (!readyToSetAdapter) return

        // if adapter is not set to pager yet - set it
        if (list.adapter != adapter) {
            list.adapter = adapter
        }

        // start autoscroll only if it is not initialized yet
        startAutoscrollIfNeeded()
    }

    private fun startAutoscrollIfNeeded() {
        // The flag stops repeated binds from restarting the countdown. Autoscroll needs an adapter
        // on the list.
        if (!autoscrollInitialized && list.adapter != null) {
            autoscrollInitialized = true
            handler.removeCallbacks(scrollToNextRunnable)
            handler.postDelayed(scrollToNextRunnable, autoScrollTimeoutMs)
        }
    }

    /**
     * Clears the pending scroll so a recycled holder doesn't keep paging. Resetting the flag lets
     * the next bind start autoscroll again.
     */
    override fun unbind() {
        // remove any callbacks set
        handler.removeCallbacks(scrollToNextRunnable)
        // drop flags
        autoscrollInitialized = false
        // unbind item
        super.unbind()
    }

    override fun bind(item: SegmentWithItems<BannersSegment>) {
        // One adapter per holder, created lazily and reused. Later binds only push new items.
        if (adapter == null)
            adapter = adapterCreator.adapter(itemClickListener)
        adapter?.showItems(item.items)
        setAdapterIfNeeded()
    }

}

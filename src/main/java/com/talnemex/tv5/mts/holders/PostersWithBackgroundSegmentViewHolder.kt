/*
 * Shows a poster segment over a background image that fades as the row scrolls left. A scroll
 * listener on the inherited list turns the horizontal scroll offset into the image alpha. The list
 * gets a leading placeholder, and each poster is paired with the segment's text color. On bind,
 * the segment colors are applied to the row background, title and "more" button, and the
 * background image is loaded.
 */
package com.talnemex.tv5.mts.holders

import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.tv5.mts.items.PosterWithoutBackgroundStub
import com.talnemex.tv5.mts.items.PostersWithBackgroundSegment
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentItemWithStyle
import com.talnemex.tv5.mts.items.SegmentWithItems
import com.talnemex.tv5.mts.utils.ScrollPositionStorage
import com.talnemex.tv5.mts.utils.SegmentItemsAdapterParams
import com.talnemex.tv5.utils.ColorsUtils
import com.talnemex.widgets.BaseImageView
import kotlin.math.max
import kotlin.math.min

class PostersWithBackgroundSegmentViewHolder(
    itemView: View,
    onMoreClick: (PostersWithBackgroundSegment) -> Unit,
    itemClickListener: (SegmentItem) -> Unit,
    positionStorage: ScrollPositionStorage,
    adapterCreator: DiffAdapterFactory<SegmentItemsAdapterParams>
) : SegmentWithDetailsViewHolder<PostersWithBackgroundSegment>(
    itemView,
    itemClickListener,
    onMoreClick,
    positionStorage,
    adapterCreator
) {
    companion object {
        /**
         * Lower alpha bound, so the background never fully disappears even when scrolled far past
         * the start.
         */
        private const val minBackgroundAlpha = 0.1f
        private const val maxBackgroundAlpha = 1f
    }

    private val root: FrameLayout = itemView.findViewById(R.id.root)
    private val background: BaseImageView

    init {
        background = itemView.findViewById(R.id.backgroundImage)
        val context = list.context
        // Distance in pixels over which the fade runs; at this offset or beyond, alpha reaches its
        // floor.
        val maxOffset = context.resources.getDimensionPixelSize(R.dimen.segment_with_background_start_offset)
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The scroll offset only counts while the first item is still on screen; once it
                // has scrolled out, the row is treated as fully scrolled. For example, with
                // maxOffset 200 and offset 50, alpha is (200-50)/200 = 0.75.
                val offset = if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    recyclerView.computeHorizontalScrollOffset()
                } else {
                    maxOffset
                }
                // Clamps the ratio to 0.1..1: an offset of 190 of 200 gives 0.05, which is raised
                // to 0.1, and an offset past maxOffset gives a negative ratio, which is also
                // raised to 0.1.
                background.alpha = max(
                    min(
                        (maxOffset - offset) / maxOffset.toFloat(),
                        maxBackgroundAlpha
                    ),
                    minBackgroundAlpha
                )
            }
        })
        // Starts fully opaque, matching the unscrolled state before any onScrolled call.
        background.alpha = maxBackgroundAlpha
    }

    override fun getItemsForAdapter(item: SegmentWithItems<PostersWithBackgroundSegment>): List<Any> {
        // The stub takes position 0 ahead of the posters, and each item must be a SegmentItem or
        // the cast throws.
        return listOf(PosterWithoutBackgroundStub) + item.items.map {
            SegmentItemWithStyle(it as SegmentItem, item.segment.textColor)
        }
    }

    override fun bind(item: SegmentWithItems<PostersWithBackgroundSegment>) {
        super.bind(item)
        // The title color changes only when the segment supplies textColor.
        item.segment.textColor?.let { title.setTextColor(ColorsUtils.parseColor(it)) }
        // Missing colors fall back to a resource shade for the row and to white for the "more"
        // text.
        val backgroundColor = item.segment.backgroundColor?.let { ColorsUtils.parseColor(it) }
            ?: ContextCompat.getColor(root.context, R.color.segment_background_shadow_full)
        val textColor = item.segment.textColor?.let { ColorsUtils.parseColor(it) }
            ?: ContextCompat.getColor(root.context, android.R.color.white)
        root.setBackgroundColor(backgroundColor)
        more.setTextColor(textColor)
        background.setImageEntity(item.segment.background)
    }
}

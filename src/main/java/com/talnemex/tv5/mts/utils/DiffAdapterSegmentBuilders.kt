/*
 * Sets up five adapter factories, one per segment display style, each linking segment item types
 * to a layout and a view holder creator. Every factory takes SegmentItemsAdapterParams, whose
 * itemClickListener is handed to each RendererViewHolder so taps reach the caller. Within a
 * factory, ChannelReference and Reference items share one layout but can get different renderers,
 * so the item's type decides how it is drawn. Only the background-poster factory handles styled
 * wrappers and a stub placeholder.
 */
package com.talnemex.tv5.mts.utils

import com.torbedor.tv.mts.R
import com.talnemex.difflist.DiffAdapterFactory
import com.talnemex.difflist.utils.StubViewHolder
import com.talnemex.tv5.mts.holders.RendererViewHolder
import com.talnemex.tv5.mts.holders.renderer.BannerRenderer
import com.talnemex.tv5.mts.holders.renderer.ChannelHorizontalPreviewRenderer
import com.talnemex.tv5.mts.holders.renderer.ChannelVerticalPosterRenderer
import com.talnemex.tv5.mts.holders.renderer.HorizontalPreviewRenderer
import com.talnemex.tv5.mts.holders.renderer.SegmentItemWithStyleRenderer
import com.talnemex.tv5.mts.holders.renderer.VerticalPosterRenderer
import com.talnemex.tv5.mts.items.PosterWithoutBackgroundStub
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.items.SegmentItemWithStyle

/**
 * Factories are instance properties, so each DiffAdapterSegmentBuilders instance creates its own
 * factory objects.
 */
class DiffAdapterSegmentBuilders {
    val postersSegmentBuilder = DiffAdapterFactory<SegmentItemsAdapterParams> {
        // Channel references get the channel-specific poster renderer, while both registrations
        // here inflate the same vertical poster layout.
        register<SegmentItem.ChannelReference>(R.layout.item_vertical_poster) {
            params, v -> RendererViewHolder(v, params.itemClickListener, ChannelVerticalPosterRenderer(v))
        }
        register<SegmentItem.Reference>(R.layout.item_vertical_poster) { params, v ->
            RendererViewHolder(v, params.itemClickListener, VerticalPosterRenderer(v))
        }
    }

    /**
     * Same shape as postersSegmentBuilder, with the horizontal preview layout and the matching
     * channel and non-channel preview renderers.
     */
    val previewSegmentBuilder = DiffAdapterFactory<SegmentItemsAdapterParams> {
        register<SegmentItem.ChannelReference>(R.layout.item_horizontal_preview) { params, v ->
            RendererViewHolder(v, params.itemClickListener, ChannelHorizontalPreviewRenderer(v))
        }
        register<SegmentItem.Reference>(R.layout.item_horizontal_preview) { params, v ->
            RendererViewHolder(v, params.itemClickListener, HorizontalPreviewRenderer(v))
        }
    }

    /**
     * Both item types use BannerRenderer here, so the two registrations differ only in their type
     * key; dropping one would leave that item type without a registration in this factory.
     */
    val bannersSegmentBuilder = DiffAdapterFactory<SegmentItemsAdapterParams> {
        register<SegmentItem.ChannelReference>(R.layout.item_banner) { params, v ->
            RendererViewHolder(v, params.itemClickListener, BannerRenderer(v))
        }
        register<SegmentItem.Reference>(R.layout.item_banner) { params, v ->
            RendererViewHolder(v, params.itemClickListener, BannerRenderer(v))
        }
    }

    /**
     * Items here are SegmentItemWithStyle wrappers rather than bare segment items, plus a stub
     * type for placeholders.
     */
    val postersWithBackgroundSegmentBuilder: DiffAdapterFactory<SegmentItemsAdapterParams> =
        DiffAdapterFactory<SegmentItemsAdapterParams> {
            // Styled items are told apart by the class of the wrapped segment item
            registerGeneric<SegmentItemWithStyle<*>, SegmentItem.ChannelReference>(R.layout.item_vertical_poster_no_background,
                getGenericField = { it.segmentItem },
                createHolder = { params, v ->
                    RendererViewHolder<SegmentItemWithStyle<SegmentItem.ChannelReference>>(
                        v,
                        { voiceItem -> params.itemClickListener(voiceItem.segmentItem) },
                        SegmentItemWithStyleRenderer(ChannelVerticalPosterRenderer(v))
                    )
                })
            // The click lambda unwraps the styled item, so params.itemClickListener receives the
            // plain segment item just as in the other factories. SegmentItemWithStyleRenderer
            // wraps the same poster renderers that postersSegmentBuilder uses.
            registerGeneric<SegmentItemWithStyle<*>, SegmentItem.Reference>(R.layout.item_vertical_poster_no_background,
                getGenericField = { it.segmentItem },
                createHolder = { params, v ->
                    RendererViewHolder<SegmentItemWithStyle<SegmentItem.Reference>>(
                        v,
                        { voiceItem -> params.itemClickListener(voiceItem.segmentItem) },
                        SegmentItemWithStyleRenderer(VerticalPosterRenderer(v))
                    )
                })

            // Stub items get a StubViewHolder with no click listener or renderer, and the params
            // are ignored.
            register<PosterWithoutBackgroundStub>(R.layout.item_segment_stub_background) { _, v ->
                StubViewHolder(v)
            }
        }

    /**
     * Same pattern as bannersSegmentBuilder, but with the horizontal banner layout; both types
     * still share BannerRenderer.
     */
    val horizontalBannersSegmentBuilder = DiffAdapterFactory<SegmentItemsAdapterParams> {
        register<SegmentItem.ChannelReference>(R.layout.item_horizontal_banner) { params, v ->
            RendererViewHolder(v, params.itemClickListener, BannerRenderer(v))
        }
        register<SegmentItem.Reference>(R.layout.item_horizontal_banner) { params, v ->
            RendererViewHolder(v, params.itemClickListener, BannerRenderer(v))
        }
    }
}

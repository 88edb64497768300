package com.talnemex.widgets.verticalpager;

/**
 * An adapter of {@link VerticalViewPager} whose pages are not all as high as the pager.
 */
public interface IPagerAdapterVertical {


    /**
     * Height of the page as a fraction of the pager's height: 1 fills the pager, 0.5 takes half
     * of it, 0 hides the page.
     */
    float getPageHeight(int position);
}

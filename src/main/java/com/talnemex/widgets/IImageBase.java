package com.talnemex.widgets;

import android.widget.ImageView;

/**
 * An image that BaseImageView can load: its url, optionally fitted to the size of the view, and
 * how often the picture behind the url changes.
 */
public interface IImageBase {

    /**
     * @return url of the image in its original size
     */
    String getImageUrl();

    /**
     * @return url of the image that best fits a view of the given size in pixels
     */
    String getImageUrl(int width, int height);

    /**
     * @return url of the image that best fits a view of the given size in pixels, shown with
     * the given scale type
     */
    String getImageUrl(int width, int height, ImageView.ScaleType scaleType);

    /**
     * @return period in seconds after which the image is loaded again; 0 if it never changes
     */
    int getRefreshRate();
}

package com.talnemex.widgets;

/**
 * An image view that shows an {@link IImageBase} and loads it again every
 * {@link IImageBase#getRefreshRate()} seconds while it is shown.
 */
public interface AutoRefreshableImageView {

    /**
     * Shows the given image; null clears the view.
     */
    void setImageEntity(IImageBase entity);

    /**
     * Listener called each time a loaded image has been set.
     */
    void setImageLoadingListener(BaseImageView.ImageLoadingListener listener);

    /**
     * Listener called when the image could not be loaded.
     */
    void setImageLoadingFailedListener(BaseImageView.ImageLoadingFailedListener listener);
}

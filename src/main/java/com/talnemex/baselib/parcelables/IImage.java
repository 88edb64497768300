package com.talnemex.baselib.parcelables;

import android.os.Parcelable;

import com.talnemex.widgets.IImageBase;

import java.util.concurrent.TimeUnit;

public interface IImage extends Parcelable, IImageBase {

    /**
     * @return original width of image. Return 0 if original size not defined
     */
    int getOriginalWidth();

    /**
     * @return original height of image. Return 0 if original size not defined
     */
    int getOriginalHeight();

    /**
     * Fetch template url
     * @return image template url
     */
    String getTemplateUrl();

    /**
     * @return cache refresh rate in the given time unit
     */
    int getRefreshRate(TimeUnit timeUnit);

    /**
     * SimpleUrlImage always returns false here.
     */
    boolean isEmpty();

}

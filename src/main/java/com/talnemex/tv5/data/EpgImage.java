/*
 * Holds an image as a URI template with width, height and crop variables, plus a fixed original
 * URL, and builds sized URLs from the template on request. The scaled getImageUrl expands the
 * template and falls back to the original URL when there is no template or the expansion fails. It
 * keeps the last result in a one-entry cache, which is reused when the next call asks for the same
 * size and scale type. Only the two URL strings are parceled; the cache is not.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.damnhandy.uri.template.MalformedUriTemplateException;
import com.damnhandy.uri.template.UriTemplate;
import com.damnhandy.uri.template.VariableExpansionException;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.utils.LogTv;

import java.util.concurrent.TimeUnit;

public class EpgImage extends BaseItem implements IImage {

    public static final String CROP = "crop";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";

    /**
     * EMPTY is an anonymous subclass whose isEmpty returns true. Its URLs are set to empty strings
     * in the static block below, so every getImageUrl call on it returns "".
     */
    public static final EpgImage EMPTY = new EpgImage() {
        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    String original_url;
    String sized_url;
    UrlData urlData;

    static {
        EMPTY.original_url = "";
        EMPTY.sized_url = "";
    }

    protected EpgImage() {
        super();
    }

    public EpgImage(String templateUrl, int originalWidth, int originalHeight) {
        sized_url = templateUrl;
        // The original URL is the template filled with the original size, for example width 1920
        // and height 1080, and an empty crop value. Expansion errors are not caught here, unlike
        // in the sized getImageUrl.
        original_url = UriTemplate.fromTemplate(sized_url)
                .set(HEIGHT, originalHeight)
                .set(WIDTH, originalWidth)
                .set(CROP, "")
                .expand();
    }

    @Override
    public String getImageUrl() {
        return original_url;
    }

    @Override
    public String getTemplateUrl() {
        return sized_url;
    }

    @Override
    public int getRefreshRate() {
        return 0;
    }

    @Override
    public int getRefreshRate(TimeUnit timeUnit) {
        return 0;
    }

    @Override
    public int getOriginalWidth() {
        return 0;
    }

    @Override
    public int getOriginalHeight() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(original_url);
        dest.writeString(sized_url);
    }

    public static final Parcelable.Creator<EpgImage> CREATOR = new Parcelable.Creator<EpgImage>() {
        public EpgImage createFromParcel(Parcel source) {
            return new EpgImage(source);
        }

        public EpgImage[] newArray(int size) {
            return new EpgImage[size];
        }
    };

    protected EpgImage(Parcel in) {
        super(in);
        original_url = in.readString();
        sized_url = in.readString();
    }

    @Override
    public String getImageUrl(int width, int height) {
        return getImageUrl(width, height, ImageView.ScaleType.CENTER);
    }

    @Override
    public String getImageUrl(int width, int height, ImageView.ScaleType scaleType) {
        // Without a template no resizing is possible, so the original URL is returned and the
        // cache is left untouched.
        if (TextUtils.isEmpty(sized_url)) {
            return original_url;
        }

        // The cache hits only when width, height and scaleType all match the previous call; a null
        // or empty cached URL falls through to a fresh expansion.
        if (urlData != null) {
            final String result = urlData.getUrl(width, height, scaleType);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }

        // Only CENTER_CROP sets the crop variable to "c"; every other scale type, including the
        // CENTER default used by the two-argument overload, expands it as empty.
        final String cropValue = (scaleType == ImageView.ScaleType.CENTER_CROP) ? "c" : "";
        String result = null;
        try {
            result = UriTemplate.fromTemplate(sized_url)
                    .set(WIDTH, width)
                    .set(HEIGHT, height)
                    .set(CROP, cropValue)
                    .expand();
        } catch (VariableExpansionException | MalformedUriTemplateException e) {
            LogTv.e(this, e);
        }
        // After a failed expansion the original URL is returned and also cached, so later calls
        // with the same arguments get it without retrying the expansion, as long as it is
        // non-empty.
        if (result == null) {
            result = original_url;
        }
        //saves last expanded values for next get image call, usually for same size
        urlData = new UrlData(width, height, scaleType, result);
        return result;
    }

    private static class UrlData {

        int width;
        int height;
        ImageView.ScaleType scaleType;
        String requestedUrl;

        UrlData(int width, int height, ImageView.ScaleType scaleType, String requestedUrl) {
            this.width = width;
            this.height = height;
            this.scaleType = scaleType;
            this.requestedUrl = requestedUrl;
        }

        String getUrl(int width, int height, ImageView.ScaleType scaleType) {
            if (this.width != width
                    || this.height != height
                    || !this.scaleType.equals(scaleType)) {
                return null;
            }
            return requestedUrl;
        }
    }
}

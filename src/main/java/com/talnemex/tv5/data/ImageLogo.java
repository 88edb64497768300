/*
 * Holds an image address plus an optional sized URL template, and turns a requested width, height
 * and scale type into a concrete image URL by putting a size token into the template. It is
 * Parcelable, writing the base item's data first and then its two strings, and compares by those
 * two strings.
 */
package com.talnemex.tv5.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.talnemex.baselib.parcelables.IImage;

import java.util.concurrent.TimeUnit;

public class ImageLogo extends BaseItem implements IImage {

    /**
     * Regular expression matching the placeholder with an optional trailing c, so a crop marker
     * written after it in the template is replaced along with it.
     */
    private static final String SIZE_TEMPLATE = "%size%c?";

	@Override
	public String toString() {
		return "ImageLogo [url=" + url + ", sized_url_template="
				+ sized_url_template + "]";
	}

	/**
	 * Never reports empty, even with a null url.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	public ImageLogo() {
		super();
	}

    @Override
    public String getImageUrl() {
        return url;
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
    public int getRefreshRate(final TimeUnit timeUnits) {
        return 0;
    }

    /**
     * Uses CENTER, so the size token never gets the crop suffix.
     */
    @Override
    public String getImageUrl(int width, int height) {
        return getImageUrl(width, height, ImageView.ScaleType.CENTER);
    }

    @Override
    public int getRefreshRate() {
        return getRefreshRate(TimeUnit.SECONDS);
    }

	@Override
	public String getTemplateUrl() {
		return sized_url_template;
	}

    /**
     * Without a template the plain url is returned and the sizes are ignored. A width of -1 leaves
     * the width out, a height of -1 leaves the height out, and CENTER_CROP appends c. Example:
     * template img/%size%/a.png at 200 by 300 with CENTER_CROP gives img/200x300c/a.png; width -1
     * with height 300 gives img/x300/a.png.
     */
    @Override
    public String getImageUrl(int width, int height, ImageView.ScaleType scaleType) {
        if (TextUtils.isEmpty(sized_url_template)) {
            return url;
        } else {
            String size;
            if (width == -1) {
                size = "x" + height;
            } else if (height == -1) {
                size = width + "x";
            } else {
                size = width + "x" + height;
            }
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                size = size + "c";
            }
            return sized_url_template.replaceAll(SIZE_TEMPLATE, size);
        }
    }

	public ImageLogo(String url, String sized_url_template) {
		super();
		this.url = url;
		this.sized_url_template = sized_url_template;
	}

	protected String url;

	protected String sized_url_template;

	/**
	 * Write order matches ImageLogo(Parcel): base data, then url, then template.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(url);
		dest.writeString(sized_url_template);
	}

	public static final Parcelable.Creator<ImageLogo> CREATOR = new Parcelable.Creator<ImageLogo>() {
		public ImageLogo createFromParcel(Parcel source) {
			return new ImageLogo(source);
		}

		public ImageLogo[] newArray(int size) {
			return new ImageLogo[size];
		}
	};

	protected ImageLogo(Parcel in) {
		super(in);
		url = in.readString();
		sized_url_template = in.readString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sized_url_template == null) ? 0 : sized_url_template.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageLogo other = (ImageLogo) obj;
		if (sized_url_template == null) {
			if (other.sized_url_template != null)
				return false;
		} else if (!sized_url_template.equals(other.sized_url_template))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

}

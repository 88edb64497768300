/*
 * Image reference with an original URL and a sized URL template. `getImageUrl` expands the
 * template with width, height and a crop flag, and falls back to the original URL when there is no
 * template or expansion fails. The refresh interval is kept in seconds; "preview" images use an
 * interval read from app resources instead. Factories build images from API DTOs, and `EMPTY` is a
 * placeholder that reports itself empty.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.damnhandy.uri.template.MalformedUriTemplateException;
import com.damnhandy.uri.template.UriTemplate;
import com.damnhandy.uri.template.VariableExpansionException;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.api.dto.ImageDto;
import com.talnemex.tv5.data.BaseItem;
import com.talnemex.utils.LogTv;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Image extends BaseItem implements IImage, Serializable {

	/**
	 * Set once by the static block from a millisecond resource divided by 1000, with integer
	 * truncation; for example, 2500 ms becomes 2 s. Loading this class therefore calls
	 * `TvApplication.getInstance()`.
	 */
	private static final int REFRESH_RATE_S;

	String type;
	String original_url;
	String sized_url;
	int original_width;
	int original_height;
	/**
	 * Refresh interval in seconds; 0 when none is given.
	 */
	int refresh_rate = 0;

	public Image(int original_width,
				 int original_height,
				 String original_url,
				 String sized_url,
				 String type,
				 Integer refreshInterval) {
		this.original_url = original_url;
		this.sized_url = sized_url;
		this.type = type;
		this.original_height = original_height;
		this.original_width = original_width;
		this.refresh_rate = refreshInterval != null ? refreshInterval : 0;
	}

	@Override
	public String getImageUrl() {
		return original_url;
	}

	@Override
	public String getImageUrl(int width, int height) {
		// Defaults to `CENTER`, which leaves the crop variable empty.
		return getImageUrl(width, height, ImageView.ScaleType.CENTER);
	}

	@Override
	public String getImageUrl(int width, int height, ImageView.ScaleType scaleType) {
		// A null or empty template returns the original URL without expansion.
		if (TextUtils.isEmpty(sized_url)) {
			return original_url;
		}
		String url = null;
		try {
			// Only `CENTER_CROP` sets crop to "c". For example, 320×180 with `CENTER_CROP` expands
			// the template with width=320, height=180, crop=c.
			final String cropParam = scaleType == ImageView.ScaleType.CENTER_CROP ? "c" : "";

			url = UriTemplate.fromTemplate(sized_url)
					.set("width", width)
					.set("height", height)
					.set("crop", cropParam).expand();
		} catch (VariableExpansionException | MalformedUriTemplateException e) {
			// The error is logged, `url` stays null, and the original URL is returned.
			LogTv.e(this, e);
		}

		return url != null ? url : original_url;
	}

	public String getImageType() {
		return type;
	}

	@Override
	public String getTemplateUrl() {
		return sized_url;
	}

	@Override
	public int getOriginalWidth() {
		return original_width;
	}

	@Override
	public int getOriginalHeight() {
		return original_height;
	}

	@Override
	public int getRefreshRate() {
		return getRefreshRate(TimeUnit.SECONDS);
	}

	@NonNull
	public static Image fromDto(@NonNull ImageDto dto) {
		return new Image(
				dto.getWidth(),
				dto.getHeight(),
				dto.getUrl(),
				dto.getUrl(),
				dto.getKind(),
				dto.getRefreshInterval());
	}

	@Nullable
	public static Image fromDto(@Nullable List<ImageDto> dtos, @NonNull String type) {
		// Returns the first DTO whose kind equals `type`, compared null-safely; a null list, an
		// empty list or no match gives null.
		if (dtos != null && !dtos.isEmpty()) {
			for (final ImageDto dto : dtos) {
				if (TextUtils.equals(type, dto.getKind())) {
					return Image.fromDto(dto);
				}
			}
		}

		return null;
	}

	@Override
	public String toString() {
		return "Image [type=" + type + ", original_url=" + original_url
				+ ", sized_url=" + sized_url + ", refresh_rate=" + refresh_rate
				+ "]";
	}

	public Image() {

	}


	@Override
	public int getRefreshRate(TimeUnit unit) {
		// Preview images ignore the stored `refresh_rate` and use the resource value. The
		// conversion truncates; for example, 90 s asked for in minutes gives 1.
		if ("preview".equals(type)) {
			return (int) unit.convert(REFRESH_RATE_S, TimeUnit.SECONDS);
		}
		return (int) unit.convert(refresh_rate, TimeUnit.SECONDS);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order after the superclass part is type, original URL, sized URL, refresh rate,
		// width, height; the `Parcel` constructor reads them back in the same order.
		super.writeToParcel(dest, flags);
		dest.writeString(type);
		dest.writeString(original_url);
		dest.writeString(sized_url);
		dest.writeInt(refresh_rate);
		dest.writeInt(original_width);
		dest.writeInt(original_height);
	}

	protected Image(Parcel in) {
		super(in);
		type = in.readString();
		original_url = in.readString();
		sized_url = in.readString();
		refresh_rate = in.readInt();
		original_width = in.readInt();
		original_height = in.readInt();
	}

	static {
		REFRESH_RATE_S = TvApplication.getInstance().getResources().getInteger(R.integer.preview_update_time_ms) / 1000;
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

		@Override
		public Image createFromParcel(Parcel source) {
			return new Image(source);
		}

		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}

	};



	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		// Width and height are not compared, and `hashCode` skips them too. Because `EMPTY` is an
		// anonymous subclass, this class check makes it unequal to any plain `Image`.
		if (getClass() != o.getClass()) return false;
		Image other = (Image) o;
		if (original_url == null) {
			if (other.original_url != null) return false;
		} else if (!original_url.equals(other.original_url)) return false;
		if (refresh_rate != other.refresh_rate) return false;
		if (sized_url == null) {
			if (other.sized_url != null) return false;
		} else if (!sized_url.equals(other.sized_url)) return false;
		if (type == null) {
			if (other.type != null) return false;
		} else if (!type.equals(other.type)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((original_url == null) ? 0 : original_url.hashCode());
		result = prime * result + refresh_rate;
		result = prime * result + ((sized_url == null) ? 0 : sized_url.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * An anonymous subclass whose `isEmpty` returns true. Static initializers run in source order,
	 * so the block below fills in the empty strings after this instance is created.
	 */
	public static final Image EMPTY = new Image() {
		@Override
		public boolean isEmpty() {
			return true;
		}
	};
	static {
		EMPTY.original_url = EMPTY.sized_url = EMPTY.type = "";
		EMPTY.refresh_rate = 0;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}

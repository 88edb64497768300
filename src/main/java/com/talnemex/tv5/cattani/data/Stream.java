/*
 * Holds one playable stream: its protocol, codecs, address, an alternative IPTV source and
 * optional preroll images, exposed through the media-stream and media-info interfaces. Equality
 * and hashing cover the seven scalar fields, but not the preroll list or the inherited BaseItem
 * state. Parcelling appends these fields after the superclass data, and the private parcel
 * constructor reads them back in exactly the written order. Only the URL goes into a media-info
 * bundle.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.mediacontent.MultimediaStream;
import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.tv5.data.BaseItem;
import com.talnemex.tv5.data.StreamProtocol;
import com.talnemex.tv5.data.interfaces.IMediaInfo;

import java.util.ArrayList;

public class Stream extends BaseItem implements IMediaInfo, MultimediaStream {
	StreamProtocol protocol;
	String video_codec;
	String audio_codec;
	String url;
	String analytics_url;
	String content_encoding;
	String iptv_source;
	
	/**
	 * May be null. A parcel round trip keeps null as null and turns a list into a new list of
	 * PrerollImage.
	 */
	ArrayList<PrerollImage> preroll;
	
	public ArrayList<PrerollImage> getPrerollImages() {
		return preroll;
	}

	public Stream() {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a Stream. After this,
		// each nullable field is compared null-safely in turn.
		if (Stream.class != obj.getClass())
			return false;
		Stream other = (Stream) obj;
		if (analytics_url == null) {
			if (other.analytics_url != null) {
				return false;
			}
		}
		else if (!analytics_url.equals(other.analytics_url)) {
			return false;
		}
		if (audio_codec == null) {
			if (other.audio_codec != null) {
				return false;
			}
		}
		else if (!audio_codec.equals(other.audio_codec)) {
			return false;
		}
		if (protocol == null) {
			if (other.protocol != null) {
				return false;
			}
		}
		else if (!protocol.equals(other.protocol)) {
			return false;
		}
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		}
		else if (!url.equals(other.url)) {
			return false;
		}
		if (video_codec == null) {
			if (other.video_codec != null) {
				return false;
			}
		}
		else if (!video_codec.equals(other.video_codec)) {
			return false;
		}
		if (content_encoding == null) {
			if (other.content_encoding != null) {
				return false;
			}
		}
		else if (!content_encoding.equals(other.content_encoding)) {
			return false;
		}
		if (iptv_source == null) {
			if (other.iptv_source != null) {
				return false;
			}
		}
		else if (!iptv_source.equals(other.iptv_source)) {
			return false;
		}
		return true;
	}

	public String getContentEncoding() {
		return content_encoding;
	}
	
	/**
	 * The content protocol used to transmit content from server to the client. See StreamProtocol
	 */
	@Override
	public int getProtocol() {
		// Converts the StreamProtocol object to its integer protocol code. If no protocol is set,
		// as on EMPTY, this call throws NullPointerException.
		return getStreamProtocol().getProtocol();
	}

	public StreamProtocol getStreamProtocol() {
		return protocol;
	}
	
	public String getStreamUDPUrl() {
		return iptv_source;
	}

	@Override
	public String getStreamUrl() {
		// Media-stream interface name for the same url field.
		return getUrl();
	}
	
	/**
	 * The url to the content
	 */
	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		// Uses the standard 31-based combination over the same seven fields that equals compares,
		// so equal streams hash alike. When every field is null, only the starting 1 gets
		// multiplied through seven times.
		final int prime = 31;
		int result = 1;
		result = prime * result + (analytics_url == null ? 0 : analytics_url.hashCode());
		result = prime * result + (audio_codec == null ? 0 : audio_codec.hashCode());
		result = prime * result + (protocol == null ? 0 : protocol.hashCode());
		result = prime * result + (url == null ? 0 : url.hashCode());
		result = prime * result + (video_codec == null ? 0 : video_codec.hashCode());
		result = prime * result + (content_encoding == null ? 0 : content_encoding.hashCode());
		result = prime * result + (iptv_source == null ? 0 : iptv_source.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Stream [protocol=").append(protocol).append(", video_codec=").append(video_codec).append(", audio_codec=").append(audio_codec).append(", url=").append(url).append(", analytics_url=").append(analytics_url)
				.append(", content_encoding=").append(content_encoding).append(", iptv_source=").append(iptv_source).append("]");
		return builder.toString();
	}

	@Override
	public void writeToMediaInfoBundle(Bundle bundle) {
		// Only the URL is exported, under the key "url"; the protocol and codecs are left out of
		// the bundle.
		bundle.putString("url", getUrl());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in Stream(Parcel): superclass data, protocol, six
		// strings, then the preroll list. Changing one side without the other shifts every later
		// field.
		super.writeToParcel(dest, flags);
		BaseParcelable.writeParcelableItem(protocol, flags, dest);
		dest.writeString(video_codec);
		dest.writeString(audio_codec);
		dest.writeString(url);
		dest.writeString(analytics_url);
		dest.writeString(content_encoding);
		dest.writeString(iptv_source);
		dest.writeTypedList(preroll);
	}

	private Stream(Parcel in) {
		super(in);
		protocol = BaseParcelable.<StreamProtocol> readParcelableItem(in, StreamProtocol.CREATOR);
		video_codec = in.readString();
		audio_codec = in.readString();
		url = in.readString();
		analytics_url = in.readString();
		content_encoding = in.readString();
		iptv_source = in.readString();
		preroll = in.createTypedArrayList(PrerollImage.CREATOR);
	}
	
	/**
	 * Shared stream with every field null.
	 */
	public static final Stream EMPTY = new Stream();

	public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {

		@Override
		public Stream createFromParcel(Parcel source) {
			return new Stream(source);
		}

		@Override
		public Stream[] newArray(int size) {
			return new Stream[size];
		}

	};
}

/*
 * Describes a stream's format as three strings (protocol, video codec and audio codec), with
 * constants for the recognised names. The getters turn missing values into empty strings, while
 * equality, hashing and toString work on the raw nullable fields. Parcelling writes protocol,
 * video codec and audio codec after the superclass data and reads them back in that order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseData;

public class StreamType extends BaseData {
	public static final String PROTOCOL_RTSP = "rtsp";
	public static final String PROTOCOL_HLS = "hls";
	public static final String PROTOCOL_DASH = "dash";
	public static final String PROTOCOL_VIDEO_H264 = "h264";
	public static final String PROTOCOL_AUDIO_MP4A = "mp4a";
	
	private String protocol; // : rtsp|hls,
	private String video_codec; // : h264,
	private String audio_codec; // : mp4a.40.2

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Inherited fields must match before the exact-class test and the comparison of the three
		// fields below.
		if (!super.equals(obj))
			return false;
		if (StreamType.class != obj.getClass())
			return false;
		StreamType other = (StreamType) obj;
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
		if (video_codec == null) {
			if (other.video_codec != null) {
				return false;
			}
		}
		else if (!video_codec.equals(other.video_codec)) {
			return false;
		}
		return true;
	}

	public String getAudoCodec() {
		return audio_codec == null ? "" : audio_codec;
	}

	public String getProtocol() {
		return protocol == null ? "" : protocol;
	}

	public String getVideoCodec() {
		return video_codec == null ? "" : video_codec;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds in each field with a multiply by 31. With a superclass hash h and all three fields
		// null, the result is h times 29791 (31 cubed), with overflow wrapping as int.
		int result = super.hashCode() * prime;
		result = result + (audio_codec == null ? 0 : audio_codec.hashCode());
		result = result * prime + (protocol == null ? 0 : protocol.hashCode());
		result = result * prime + (video_codec == null ? 0 : video_codec.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("StreamType [protocol=").append(protocol).append(", video_codec=").append(video_codec).append(", audio_codec=").append(audio_codec).append("]");
		return builder.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The order must match StreamType(Parcel): protocol, video codec, audio codec.
		dest.writeString(protocol);
		dest.writeString(video_codec);
		dest.writeString(audio_codec);
	}

	private StreamType(Parcel in) {
		super(in);
		protocol = in.readString();
		video_codec = in.readString();
		audio_codec = in.readString();
	}

	public StreamType() {
	}

	public static final Parcelable.Creator<StreamType> CREATOR = new Parcelable.Creator<StreamType>() {

		@Override
		public StreamType createFromParcel(Parcel source) {
			return new StreamType(source);
		}

		@Override
		public StreamType[] newArray(int size) {
			return new StreamType[size];
		}

	};
}

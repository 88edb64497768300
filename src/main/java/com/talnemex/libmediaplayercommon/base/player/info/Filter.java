/*
 * Describes which devices a configuration entry applies to, using a string array for each
 * attribute, and it can be passed in a Parcel. deviceFits rejects the device on the first
 * restricted attribute with no matching entry. A null or empty array places no restriction. The
 * api, app_ver and build entries are operator strings that are parsed lazily into IntOperator and
 * ArrayOperator arrays. All other attributes are matched by case-insensitive equality. equals and
 * hashCode cover the revision and the string arrays but not extras, and getExtras stamps the hash
 * into extras.
 */
package com.talnemex.libmediaplayercommon.base.player.info;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.libcommonutils.proguard.IKeepClassMembers;

import java.util.Arrays;

/** Фильтр по параметрам устройства и приложения */
public class Filter implements Parcelable, IKeepClassMembers {

	/**
	 * Every array in DEFAULT is null, so it fits every device.
	 */
	public final static Filter DEFAULT;
	static {
		DEFAULT = new Filter();
		DEFAULT.extras = PlayerInfoUtils.getDefaultExtras();
	}

	public static final String KEY_FILTER_HASH = "filter_hash";

	private int revision;
	private String[] api;
	private String[] app_ver;
	private String[] app_package;
	private String[] build;
	private String[] hardware;
	private String[] manufacturer;
	private String[] brand;
	private String[] device_id;
	private String[] model;
	/* Extras */
	private Bundle extras;

	/* Operators */
	private IntOperator[] mApis;
	private ArrayOperator[] mAppVers;
	private IntOperator[] mBuilds;

	/**
	 * Returns true, meaning the check failed, when the filter is non-empty and the value is null
	 * or equals none of the entries. For example, {"VendorA","VendorB"} accepts "vendora".
	 */
	private static boolean checkFilterFail(String[] filter, String d) {
		if (filter == null || filter.length == 0) {
			return false;
		} else if (d == null) {
			return true;
		} else {
			for (final String f : filter) {
				if (d.equalsIgnoreCase(f)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Succeeds as soon as any one operator fits, so the entries are combined with OR.
	 */
	private static <T> boolean checkFilterFail(BaseOperator<T>[] operators, T data) {
		if (operators == null || operators.length == 0) {
			return false;
		} else if (data == null) {
			return true;
		} else {
			for (final BaseOperator<T> f : operators) {
				if (f.fits(data)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Parsed only once. The parse methods never return null, so mApis stays set after the first
	 * call. An instance read from a Parcel starts with no operators and parses them here.
	 */
	private void init() {
		if (mApis == null) {
			mApis = IntOperator.parse(api);
			mAppVers = ArrayOperator.parse(app_ver);
			mBuilds = IntOperator.parse(build);
		}
	}

	/** Фильтруем соотвествие устройства фильтрам */
	public boolean deviceFits(Device device) {
		init();

		/* Not mandatory fields */
		if (checkFilterFail(mApis, device.getApi())) {
			return false;
		}

		if (checkFilterFail(mAppVers, device.getAppVer())) {
			return false;
		}

		if (checkFilterFail(app_package, device.getPackage())) {
			return false;
		}

		if (checkFilterFail(mBuilds, device.getBuild())) {
			return false;
		}

		if (checkFilterFail(hardware, device.getHardware())) {
			return false;
		}

		if (checkFilterFail(manufacturer, device.getManufacturer())) {
			return false;
		}

		if (checkFilterFail(brand, device.getBrand())) {
			return false;
		}

		if (checkFilterFail(model, device.getModel())) {
			return false;
		}

		if (checkFilterFail(device_id, device.getDeviceId())) {
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so instances of subclasses never equal a Filter.
		if (Filter.class != obj.getClass())
			return false;

		final Filter other = (Filter) obj;

		if (!Arrays.equals(api, other.api)) {
			return false;
		}

		if (!Arrays.equals(app_package, other.app_package)) {
			return false;
		}

		if (!Arrays.equals(app_ver, other.app_ver)) {
			return false;
		}

		if (!Arrays.equals(brand, other.brand)) {
			return false;
		}

		if (!Arrays.equals(build, other.build)) {
			return false;
		}

		if (!Arrays.equals(device_id, other.device_id)) {
			return false;
		}

		if (!Arrays.equals(hardware, other.hardware)) {
			return false;
		}

		if (!Arrays.equals(manufacturer, other.manufacturer)) {
			return false;
		}

		if (!Arrays.equals(model, other.model)) {
			return false;
		}

		// extras and the parsed operators are not compared, matching hashCode.
		if (revision != other.revision) {
			return false;
		}

		return true;
	}

	public Bundle getExtras() {
		if (extras == null) {
			extras = new Bundle();
		}
		// The hash is recomputed on every call and written into the stored bundle itself,
		// including the one held by DEFAULT.
		extras.putInt(KEY_FILTER_HASH, hashCode());
		return extras;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(api);
		result = prime * result + Arrays.hashCode(app_package);
		result = prime * result + Arrays.hashCode(app_ver);
		result = prime * result + Arrays.hashCode(brand);
		result = prime * result + Arrays.hashCode(build);
		result = prime * result + Arrays.hashCode(device_id);
		result = prime * result + Arrays.hashCode(hardware);
		result = prime * result + Arrays.hashCode(manufacturer);
		result = prime * result + Arrays.hashCode(model);
		// Uses the same fields as equals, so equal filters share a hash and the KEY_FILTER_HASH
		// value.
		result = prime * result + revision;
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Filter").append(" [").append("revision=").append(revision).append(", api=")
				.append(Arrays.toString(api)).append(", app_ver=").append(Arrays.toString(app_ver)).append(", app_package=")
				.append(Arrays.toString(app_package)).append(", build=").append(Arrays.toString(build))
				.append(", hardware=").append(Arrays.toString(hardware)).append(", manufacturer=")
				.append(Arrays.toString(manufacturer)).append(", brand=").append(Arrays.toString(brand))
				.append(", device_id=").append(Arrays.toString(device_id)).append(", model=").append(Arrays.toString(model))
				.append(", extras=").append(extras).append("]");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the read order in Filter(Parcel) field by field.
		parcel.writeInt(revision);
		parcel.writeStringArray(api);
		parcel.writeStringArray(app_ver);
		parcel.writeStringArray(app_package);
		parcel.writeStringArray(build);
		parcel.writeStringArray(hardware);
		parcel.writeStringArray(manufacturer);
		parcel.writeStringArray(brand);
		parcel.writeStringArray(device_id);
		parcel.writeStringArray(model);
		parcel.writeBundle(extras);
	}

	/**
	 * The parsed operators are not in the Parcel; init rebuilds them on the first deviceFits call.
	 */
	private Filter(Parcel source) {
		revision = source.readInt();
		api = source.createStringArray();
		app_ver = source.createStringArray();
		app_package = source.createStringArray();
		build = source.createStringArray();
		hardware = source.createStringArray();
		manufacturer = source.createStringArray();
		brand = source.createStringArray();
		device_id = source.createStringArray();
		model = source.createStringArray();
		extras = source.readBundle();
	}

	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {

		@Override
		public Filter createFromParcel(Parcel source) {
			return new Filter(source);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

	/**
	 * Leaves every field null, and deviceFits treats that as no restriction.
	 */
	public Filter() {
	}

}

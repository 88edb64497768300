/*
 * Takes a snapshot of device and app attributes once, in init. These are the API level, the app
 * version name parsed into an int array, the package name, the version code, and the Build model,
 * hardware and manufacturer, plus the brand and id from DeviceIdUtils. All fields are final, and
 * Filter.deviceFits reads them through the getters.
 */
package com.talnemex.libmediaplayercommon.base.player.info;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.talnemex.libapplication.ApplicationBase;
import com.talnemex.libdeviceutils.DeviceIdUtils;

import java.util.Arrays;

public class Device {
	private final int mApi;
	private final int[] mAppVer;
	private final String mPackage;
	private final int mBuild;
	/**
	 * {@link android.os.Build#MODEL}
	 */
	private final String mModel;
	private final String mHardware;
	/**
	 * {@link android.os.Build#MANUFACTURER}
	 */
	private final String mManufacturer;
	/**
	 * Бренд из {@link DeviceIdUtils#getDeviceBrand()}
	 */
	private final String mBrand;
	/**
	 * Device id из {@link DeviceIdUtils}
	 */
	private final String mDeviceId;

	private Device(int api, final int[] appVer, String appPackage, int build, String model,//
			String hardware, String manufacturer, String brand, //
			String deviceId) {
		mApi = api;
		mAppVer = appVer;
		mPackage = appPackage;
		mBuild = build;
		mModel = model;
		mHardware = hardware;
		mManufacturer = manufacturer;
		mBrand = brand;
		mDeviceId = deviceId;
	}

	public static final Device init() {
		Application application = ApplicationBase.getInstance();
		String pakageName = application.getPackageName();
		PackageManager pm = application.getPackageManager();
		// If the package lookup fails, the defaults stay: build 0 and an empty version array.
		int build = 0;
		int appVer[] = new int[0];
		try {
			PackageInfo info = pm.getPackageInfo(pakageName, 0);
			// A versionName of "2.4.1" gives {2,4,1}. A null or non-numeric name gives an empty
			// array.
			appVer = ArrayOperator.parseValue(info.versionName);
			build = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String deviceId = DeviceIdUtils.getDeviceId(application);
		String hardwareValue = readHardware();
		Device device = new Device(Build.VERSION.SDK_INT, appVer, //
				pakageName, build, Build.MODEL, hardwareValue, //
				Build.MANUFACTURER, DeviceIdUtils.getDeviceBrand(), deviceId);
		return device;
	}

	/**
	 * Splits the version name the same way parseValue does, but catches only NumberFormatException
	 * and returns a new empty array on failure.
	 */
	private static int[] formatAppVer(String appVer) {
		if (TextUtils.isEmpty(appVer)) {
			return new int[0];
		} else {
			final String[] value = appVer.split("\\.");
			if (value == null || value.length == 0) {
				return new int[0];
			} else {
				final int[] result = new int[value.length];
				for (int i = 0; i < value.length; i++) {
					try {
						result[i] = Integer.parseInt(value[i]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return new int[0];
					}
				}
				return result;
			}
		}
	}

	@TargetApi(8)
	private static String readHardware() {
		// Build.HARDWARE exists only from API 8, so earlier versions report an empty string.
		if (Build.VERSION.SDK_INT < 8) {
			return "";
		} else {
			return Build.HARDWARE;
		}
	}

	public int getApi() {
		return mApi;
	}

	/**
	 * The stored array itself is returned, not a copy.
	 */
	public int[] getAppVer() {
		return mAppVer;
	}

	public String getBrand() {
		return mBrand;
	}

	public int getBuild() {
		return mBuild;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getHardware() {
		return mHardware;
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public String getModel() {
		return mModel;
	}

	public String getPackage() {
		return mPackage;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Device").append(" [").append("mApi=").append(mApi).append(", mAppVer=")
				.append(Arrays.toString(mAppVer)).append(", mPackage=").append(mPackage).append(", mBuild=").append(mBuild)
				.append(", mModel=").append(mModel).append(", mHardware=").append(mHardware).append(", mManufacturer=")
				.append(mManufacturer).append(", mBrand=").append(mBrand).append(", mDeviceId=").append(mDeviceId).append("]");
		return builder.toString();
	}
}

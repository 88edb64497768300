/*
 * Banner action that fills the inherited static lists, which pair each resource key with the data
 * key that holds its id, and provides a shared EMPTY action. newInstance builds an "open" action
 * and stores the given data under the data key that matches the resource. describeContents turns
 * the resource string into a content type constant.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.tv5.data.BannerActionTv5;

import java.util.Arrays;

public class BannerAction extends BannerActionTv5 {

	public static final Creator<BannerAction> CREATOR = new Creator<BannerAction>() {

		@Override
		public BannerAction createFromParcel(Parcel source) {
			return new BannerAction(source);
		}

		@Override
		public BannerAction[] newArray(int size) {
			return new BannerAction[size];
		}
	};

	public static final BannerAction EMPTY;

	static {
		// These two lists are parallel: a resource's position in sKeys selects its data key in
		// sDataKeys, so any new entry has to go into both lists at the same index.
		sKeys = Arrays.asList(new String[] { 
				"channel",
				"series",
				"episode",
				"movie",
				"film",
				"url",
				"plan",
				"collection"
		});
		sDataKeys = Arrays.asList(new String[] {
				"channel_id",
				"series_id",
				"episode_id",
				"movie_id",
				"film_id",
				"url",
				"plan_group",
				"collection_id" });
		EMPTY = new BannerAction();
	}

	public BannerAction() {
		super();
	}

	public BannerAction(Parcel in) {
		super(in);
	}

	public static final BannerAction newInstance(String id, String key, String data) {
		BannerAction action = new BannerAction();
		action.name = id;
		action.type = "open";
		action.resource = key;
		action.data = new Bundle();

		// For example, key "series" is at index 1, so the data is stored under "series_id". An
		// unknown key gives -1, and the data bundle stays empty.
		final int keyIndex = sKeys.indexOf(key);
		if (keyIndex >= 0 && keyIndex < sDataKeys.size()) {
			action.data.putString(sDataKeys.get(keyIndex), data);
		}
		return action;
	}

	@Override
	public int describeContents() {
		if ("channel".equals(resource)) { return IBase.TYPE_CHANNEL; }
		if ("movie".equals(resource)) { return IBase.TYPE_MOVIE; }
		if ("series".equals(resource)) { return IBase.TYPE_SERIES; }
		if ("episodes".equals(resource)) { return IBase.TYPE_EPISODE; }
		if ("collection".equals(resource)) { return IBase.TYPE_COLLECTION; }
		// Any resource not listed above, such as "url" or "plan", gives -1.
		return -1;
	}

}

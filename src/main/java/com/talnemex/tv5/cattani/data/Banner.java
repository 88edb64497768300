/*
 * Promotional banner item that adds a list of target strings and a list of actions to the images
 * and fields of BaseDataImages. Only the first action is read by the accessor methods, and each of
 * them returns an empty default when there are no actions. Static helpers pull banners out of a
 * Bundle and report banner clicks to Analytics as a pair of events. In the parcel, targets and
 * then actions follow the superclass's fields, and the private Parcel constructor reads them back
 * in that order.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Bundle;
import android.os.Parcel;

import com.talnemex.baselib.mediacontent.IBase;
import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.utils.AnalyticsUtils;
import com.talnemex.tv5.data.BannerActionTv5;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public class Banner extends BaseDataImages {

	ArrayList<String> targets;

	ArrayList<BannerAction> actions;

	public static final Creator<Banner> CREATOR				= new Creator<Banner>() {

																@Override
																public Banner createFromParcel(Parcel source) {
																	return new Banner(source);
																}

																@Override
																public Banner[] newArray(int size) {
																	return new Banner[size];
																}
															};

	/**
	 * One click sends two events: a generic "banner"/"opened" action and a promo event for the
	 * "top_banners_slot" slot, both labelled by AnalyticsUtils. getAction never returns null, so a
	 * banner with no actions reports the EMPTY action's id and resource.
	 */
	public static void sendAnalyticsClick(Banner banner) {
		BannerActionTv5 action = banner.getAction();
		String resource = action.getResource();
		String bannerId = AnalyticsUtils.getBannerLabel(banner);
		Analytics.sendAction("banner",
				"opened", bannerId, 0);
		Analytics.sendPromo(action.getActionId(),
				banner.getName(), resource, "top_banners_slot",
				true,
				"banner",
				"opened",
				bannerId);
	}

	/**
	 * Sends the same pair of events for a banner opened through a deep link, where only title, url
	 * and id are known; the promo resource is fixed to "url".
	 */
	public static void sendAnalyticsClickDeeplink(String title, String url, String id) {
		String bannerId = AnalyticsUtils.getBannerLabelDeeplink(title, url);
		Analytics.sendAction("banner",
				"opened",
				bannerId, 0);
		Analytics.sendPromo(id, title, "url", 
				"top_banners_slot",
				true,
				"banner",
				"opened",
				bannerId);
	}

	/**
	 * Never returns null: a missing bundle or a missing "items" list both give an empty list.
	 */
	public static ArrayList<Banner> getBanners(Bundle data) {
		if (data == null) { return new ArrayList<Banner>(0); }
		final ArrayList<Banner> result = data.getParcelableArrayList("items");
		return result != null ? result : new ArrayList<Banner>(0);
	}

	public Banner() {
		super();
	}

	/**
	 * Reads in the order writeToParcel writes: superclass fields, then targets, then the typed
	 * actions list.
	 */
	private Banner(Parcel in) {
		super(in);
		targets = in.createStringArrayList();
		actions = in.createTypedArrayList(BannerAction.CREATOR);
	}

	/**
	 * This getter and the next two read only the first action and return "" when the list is null
	 * or empty.
	 */
	public String getActionData() {
		if (actions != null && actions.size() > 0) { return actions.get(0).getActionId(); }
		return "";
	}

	public String getActionType() {
		if (actions != null && actions.size() > 0) { return actions.get(0).getType(); }
		return "";
	}

	public String getActionResource() {
		if (actions != null && actions.size() > 0) { return actions.get(0).getResource(); }
		return "";
	}

	/**
	 * Gives the shared BannerAction.EMPTY instead of null, which lets callers such as
	 * sendAnalyticsClick dereference the result directly.
	 */
	public BannerAction getAction() {
		if (actions == null || actions.isEmpty()) { return BannerAction.EMPTY; }
		return actions.get(0);
	}

	public List<BannerAction> getActions() {
		// Returns a new list, so a caller that changes it leaves this banner's actions as they
		// are.
		if (actions == null || actions.isEmpty()) { return new ArrayList<BannerAction>(0); }
		return new ArrayList<BannerAction>(actions);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		// The superclass check runs first; after it, images, targets and actions must all match,
		// with null equal only to null.
		if (!super.equals(obj)) { return false; }
		if (Banner.class != obj.getClass()) { return false; }
		Banner other = (Banner) obj;
		if (images == null) {
			if (other.images != null) { return false; }
		} else if (!images.equals(other.images)) { return false; }
		if (targets == null) {
			if (other.targets != null) { return false; }
		} else if (!targets.equals(other.targets)) { return false; }
		if (actions == null) {
			if (other.actions != null) { return false; }
		} else if (!actions.equals(other.actions)) { return false; }
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the same fields that equals compares, so equal banners get equal hashes.
		int result = super.hashCode();
		result = prime * result + ((images == null) ? 0 : images.hashCode());
		result = prime * result + ((targets == null) ? 0 : targets.hashCode());
		result = prime * result + ((actions == null) ? 0 : actions.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Banner [images=" + images + ", id=" + id + ", name=" + name + ", description=" + description + ", targets=" + targets
				+ ", actions=" + actions + "]";
	}

	@Override
	public int describeContents() {
		// Returns the banner type constant instead of parcel flags; BannerAction does the same,
		// choosing a constant from its resource.
		return IBase.TYPE_BANNER;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		LogTv.d(this, "Banner writeToParcel(): targets = " + targets + " actions = " + actions);
		dest.writeStringList(targets);
		dest.writeTypedList(actions);
	}
}

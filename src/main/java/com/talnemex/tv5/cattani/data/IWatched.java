/*
 * Parcelable watch-history entry pairing a content item with its start date.
 */
package com.talnemex.tv5.cattani.data;

import android.os.Parcelable;

import java.util.Date;

public interface IWatched extends Parcelable {
	IContent getItem();

	Date getStartDate();
}

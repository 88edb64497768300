/*
 * Parcelable paging values: a count, an offset and a total count.
 */
package com.talnemex.tv5.data.interfaces;

import android.os.Parcelable;

public interface IPagination extends Parcelable {
    int getCount();

    int getOffset();

    int getTotalCount();
}

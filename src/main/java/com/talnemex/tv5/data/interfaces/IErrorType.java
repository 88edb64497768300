/*
 * Describes a parcelable error carrying a type string and a status code.
 */
package com.talnemex.tv5.data.interfaces;

import android.os.Parcelable;

public interface IErrorType extends Parcelable {
    String getErrorType();
    int getStatus();
}

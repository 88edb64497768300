/*
 * Callback carrying an activity result's request code, result code and data Intent.
 */
package com.talnemex.tv5.activity.base;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}

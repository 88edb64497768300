/*
 * Replaces the base preference dialog with launching MtsAboutActivity, and does nothing when the
 * application-wide check below returns true.
 */
package com.talnemex.tv5.mts.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.torbedor.mts.MtsAboutActivity;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.prefs.PreferenceAbout;

public class MtsPreferenceAbout extends PreferenceAbout {
	
	public MtsPreferenceAbout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// When the check is true the click is swallowed: neither the base dialog nor the activity
		// appears.
		if (!ApplicationCattani.getInstance().isYandexAuto()) {
			Intent intent = new Intent(getContext(), MtsAboutActivity.class);
			getContext().startActivity(intent);
		}
		
	}
}

/*
 * On click, opens MtsAboutActivity with "open_agreement" set to true in place of the
 * DialogPreference dialog. The saved state bundle is ignored.
 */
package com.talnemex.tv5.mts.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.torbedor.mts.MtsAboutActivity;

public class MtsPreferenceAgreement extends DialogPreference {
	
	public MtsPreferenceAgreement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		Intent intent = new Intent(getContext(), MtsAboutActivity.class);
		intent.putExtra("open_agreement", true);
		getContext().startActivity(intent);
	}
}

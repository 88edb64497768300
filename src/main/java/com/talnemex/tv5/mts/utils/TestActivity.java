/*
 * Bare activity whose only content is an empty FrameLayout built in code with the id container, so
 * fragments can be added to R.id.container without a layout file.
 */
package com.talnemex.tv5.mts.utils;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.talnemex.baselib.R;

public class TestActivity extends AppCompatActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout contentView = new FrameLayout(this);
		contentView.setId(R.id.container);
		setContentView(contentView);
	}
}

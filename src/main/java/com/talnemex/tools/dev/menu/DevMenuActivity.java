/*
 * Builds one vertical RecyclerView in code and closes itself when a status-change broadcast finds
 * the menu off. The receiver is registered in onCreate and removed in onDestroy, so it lives as
 * long as the activity.
 */
package com.talnemex.tools.dev.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.tools.dev.R;
import com.talnemex.utils.TvLocalBroadcastManager;

/**
 * The dev menu: the options of all categories (DevMenu), one list. It closes when the menu is
 * turned off.
 */
public class DevMenuActivity extends AppCompatActivity
{
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The broadcast carries no state, so the current flag is read again here; a broadcast
			// that turns the menu on leaves the list open.
			if (!DevMenu.getInstance().isDevMenuEnabled())
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.dev_menu_title);
		final RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new DevMenuAdapter());
		setContentView(list);
		TvLocalBroadcastManager.getInstance().registerReceiver(mStatusReceiver,
				new IntentFilter(DevMenu.ACTION_STATUS_CHANGED));
	}

	@Override
	protected void onDestroy()
	{
		TvLocalBroadcastManager.getInstance().unregisterReceiver(mStatusReceiver);
		super.onDestroy();
	}
}

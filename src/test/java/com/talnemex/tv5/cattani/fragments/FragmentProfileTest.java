package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.torbedor.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account page: its tabs of subscriptions, purchases, devices and cards, the plans on the
 * first from the backend replacement, and the devices of the user, where another device is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentProfileTest {
    private static final String PHONE = "79160000004";

    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = BackendServer.start(18080);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void layout(FragmentActivity activity) {
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 2400);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void accountTabsShowTheUsersDataAndAnotherDeviceIsRemoved() throws Exception {
        AppRun.start();
        AppRun.signIn(mServer, PHONE);
        AppRun.signInOnAnotherDevice(mServer, PHONE, "kitchen-tv");
        final Bundle extras = new Bundle();
        extras.putString("success_action", "action_show_profile");
        AppRun.send("launch_profile", extras);
        final FragmentProfile profile = AppRun.shown(FragmentProfile.class);
        final ViewPager pager = profile.getView().findViewById(R.id.pager);
        MainLooper.await(() -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(profile.getString(R.string.subscriptions), pager.getAdapter().getPageTitle(0));
        assertEquals(profile.getString(R.string.purchases), pager.getAdapter().getPageTitle(1));
        assertEquals(profile.getString(R.string.devices), pager.getAdapter().getPageTitle(2));
        assertEquals(profile.getString(R.string.cards), pager.getAdapter().getPageTitle(3));

        layout(profile.getActivity());
        final FragmentSubscriptions subscriptions = AppRun.shown(FragmentSubscriptions.class);
        final RecyclerView plans = subscriptions.getView().findViewById(R.id.list);
        MainLooper.await(() -> count(plans) > 0);

        pager.setCurrentItem(2, false);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1280, 2000);
        final FragmentDevices devices = AppRun.shown(FragmentDevices.class);
        final RecyclerView list = devices.getView().findViewById(R.id.list);
        MainLooper.await(() -> count(list) == 2);
        layout(profile.getActivity());
        View remove = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            final View button = list.getChildAt(i).findViewById(R.id.remove_btn);
            if (button.getVisibility() == View.VISIBLE) {
                remove = button;
            }
        }
        remove.performClick();
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.await(() -> count(list) == 1);
        assertEquals(1, ((java.util.List<?>) AppRun.offMain(() -> com.talnemex.tv5.app.TvApplication.getInstance()
                .getBundleFromLoader(41, null, profile.getActivity()).toBlocking().first().getParcelableArrayList("items"))).size());
    }
}

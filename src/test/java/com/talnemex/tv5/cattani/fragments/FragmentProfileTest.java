package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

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

/**
 * The account page: its tabs of subscriptions, purchases, devices and cards, and the plans on the
 * first from the backend replacement.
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
    public void accountTabsShowTheUsersData() throws Exception {
        AppRun.start();
        AppRun.signIn(mServer, PHONE);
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
        assertEquals(2, pager.getCurrentItem());
    }
}

/*
 * Drives the account page through the app's own launch broadcast against the backend server that
 * the JUnit rule runs, and each test starts the app and signs in a fixed phone first. openProfile
 * sends the launch and waits for the pager's adapter. layout gives the window a fixed 1280x2400
 * size so the lists bind their rows, and count reads a list's item count. Before the devices test
 * opens the page, it signs a second device in through the backend's HTTP API, so the list has two
 * entries to tell apart.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import com.talnemex.tv5.cattani.auth.UserAuthProvider;
import com.talnemex.tv5.cattani.utils.DevicesAdapter;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account page: its tabs of subscriptions, purchases, devices and cards, the plans on the
 * first from the backend replacement, and the top-up link; on the devices tab the user's devices,
 * one removed on the backend and from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentProfileTest {
    /**
     * Both tests sign in with this number; the top-up check expects it without its first digit, as
     * 9160000004.
     */
    private static final String PHONE = "79160000004";

    /**
     * JUnit creates the test class once per test method, so each test gets its own rule object;
     * its server() gives the base URL and the SMS codes that the sign-ins use.
     */
    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    /**
     * Measures and lays out the whole window at exact sizes so the lists create view holders for
     * their rows, which the devices test looks up by adapter position.
     */
    private static void layout(FragmentActivity activity) {
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 2400);
    }

    /**
     * Returns -1 while no adapter is set, which keeps an unbound list apart from an empty one, so
     * waits such as count(list) == 1 can't pass early.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The profile page as the account menu opens it, once its tabs are set up. */
    private static FragmentProfile openProfile() throws Exception {
        final Bundle extras = new Bundle();
        // The launch carries the action to run once it succeeds, here showing the profile.
        extras.putString("success_action", "action_show_profile");
        AppRun.send("launch_profile", extras);
        final FragmentProfile profile = AppRun.shown(FragmentProfile.class);
        final ViewPager pager = profile.getView().findViewById(R.id.pager);
        // The tabs' adapter is set some time after the fragment is shown, and both tests read it
        // right after this returns.
        MainLooper.await(() -> pager.getAdapter() != null);
        return profile;
    }

    @Test
    public void accountTabsShowTheUsersData() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        final FragmentProfile profile = openProfile();
        final ViewPager pager = profile.getView().findViewById(R.id.pager);
        // Four tabs, in the order subscriptions, purchases, devices, cards; the devices test
        // relies on devices being index 2.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(profile.getString(R.string.subscriptions), pager.getAdapter().getPageTitle(0));
        assertEquals(profile.getString(R.string.purchases), pager.getAdapter().getPageTitle(1));
        assertEquals(profile.getString(R.string.devices), pager.getAdapter().getPageTitle(2));
        assertEquals(profile.getString(R.string.cards), pager.getAdapter().getPageTitle(3));

        // The subscriptions page of the first tab is looked up and its plan list awaited only
        // after a layout pass.
        layout(profile.getActivity());
        final FragmentSubscriptions subscriptions = AppRun.shown(FragmentSubscriptions.class);
        final RecyclerView plans = subscriptions.getView().findViewById(R.id.list);
        MainLooper.await(() -> count(plans) > 0);

        // top-up opens the card payment page for the phone signed in, without its leading 7
        profile.getView().findViewById(R.id.topup).performClick();
        // Expected URL: the base URL, then web/card_topup with msisdn set to 79160000004 minus its
        // leading 7, giving 9160000004.
        assertEquals(mBackend.server().baseUrl() + "web/card_topup?msisdn=9160000004",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void devicesTabListsTheDevicesAndRemovesOne() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        // the user's TV box signs in too, with a code by SMS
        AppRun.call("PUT", "v1/users/" + PHONE + "/password", null);
        // The box signs in with grant_type=password, the SMS code, device_id box-1, platform stb
        // and model Box, under a Basic authorization of its own. A 200 answer means the backend
        // now holds two devices for the user.
        assertEquals(200, AppRun.call("POST", "oauth/token?grant_type=password&username=" + PHONE + "&password="
                + mBackend.server().smsCodeFor(PHONE) + "&device_id=box-1&platform=stb&model=Box", "Basic b3RoZXI6Y2xpZW50"));
        final FragmentProfile profile = openProfile();
        final ViewPager pager = profile.getView().findViewById(R.id.pager);
        layout(profile.getActivity());
        // Index 2 is the devices tab; false switches pages without the scroll animation.
        pager.setCurrentItem(2, false);
        final FragmentDevices devices = AppRun.shown(FragmentDevices.class);
        final RecyclerView list = devices.getView().findViewById(R.id.list);
        MainLooper.await(() -> count(list) == 2);
        // Laid out again once the list has filled, so view holders exist for both rows.
        layout(profile.getActivity());

        // this device has no remove button; the box's removes it after the user confirms
        final DevicesAdapter adapter = (DevicesAdapter) list.getAdapter();
        // The test doesn't rely on the order in which the backend returns the two devices: the box
        // row is found by its model, and this device is the other row, 1 - box.
        final int box = "Box".equals(adapter.getItem(0).getModel()) ? 0 : 1;
        final String boxId = adapter.getItem(box).getId();
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1 - box).itemView.findViewById(R.id.remove_btn).getVisibility());
        list.findViewHolderForAdapterPosition(box).itemView.findViewById(R.id.remove_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.await(() -> count(list) == 1);
        // After the removal, deleting the same id again with the user's token returns 404, which
        // shows the backend no longer has the device.
        assertEquals(404, AppRun.call("DELETE", "v1/user/devices/" + boxId, "Bearer " + UserAuthProvider.getInstance().getAccessToken()));
    }
}

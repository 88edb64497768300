/*
 * Shows the signed-in profile screen: a header with the profile name, a pager of subscriptions and
 * devices plus, when purchases are on, purchases and cards, and buttons for the TV add-on and a
 * top-up page. onActivityCreated starts the CURRENT_PROFILE loader; its result stores the profile
 * and restarts GET_ACCOUNTS, whose result picks the add or manage label. The selected page index
 * lives in mSelectedPage, survives recreation through the saved state, and decides which analytics
 * view is sent on view creation and on each page change.
 */
package com.talnemex.tv5.cattani.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.Account;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.fragment.FragmentPager;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;

public class FragmentProfile extends FragmentPager implements View.OnClickListener {

    private static final String KEY_SELECTED = "selected";
    private TextView mProfileName;
    private TextView mAddCableTV;
    private TextView mTopup;

    private Profile mCurrentProfile;
    /**
     * Backs getCurrentItem; restored in onCreate and updated in onPageSelected.
     */
    private int mSelectedPage;

    private void sendViewPagerCurrentView() {
        // Guards against pages not being set yet or a stale index, e.g. a restored index 3 when
        // only two pages exist because purchases are off; pages with an unlisted class send
        // nothing.
        if (getPages()!=null && getPages().size()>getCurrentItem()) {
            Class<?> fragment = getPages().get(getCurrentItem()).fragmentClass;
            if (fragment == FragmentSubscriptions.class) {
                Analytics.sendView("profile/subscriptions");
            } else if (fragment == FragmentPurchases.class) {
                Analytics.sendView("profile/payments");
            } else if (fragment == FragmentDevices.class) {
                Analytics.sendView("profile/devices");
            } else if (fragment == FragmentManageCards.class) {
                Analytics.sendView("profile/cards");
            }
        }
    }

    private void startCableTvActivity() {
        FragmentIntegration.show();
    }

    private void startTopup() {
        // A leading "7" is removed before the payment URL is built, e.g. "7123" becomes "123".
        String phone = PreferenceUtil.getString("last_login");
        if (phone.startsWith("7"))
            phone = phone.substring(1, phone.length());

        String url = ConfigManager.getInstance().getMtsCardPaymentUrl(phone);

        // Opens the URL in whatever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getActivity().startActivity(i);
    }

    /**
     * Page order is subscriptions, purchases, devices, cards; the same purchases_on flag controls
     * both optional pages, so there are either two pages or four.
     */
    private void updatePages() {
        if (mCurrentProfile != null)
            mProfileName.setText(mCurrentProfile.getName());
        ArrayList<Page> pages = new ArrayList<>();
        pages.add(new Page(FragmentSubscriptions.class, getString(R.string.subscriptions)));
        boolean purchasesOn = getActivity().getResources().getBoolean(R.bool.purchases_on);
        if (purchasesOn)
            pages.add(new Page(FragmentPurchases.class, getString(R.string.purchases)));
        pages.add(new Page(FragmentDevices.class, getString(R.string.devices)));
        if (purchasesOn)
            pages.add(new Page(FragmentManageCards.class, getString(R.string.cards)));
        setPages(pages);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddCableTV = (TextView) view.findViewById(R.id.add_cable_tv);
        mTopup = (TextView) view.findViewById(R.id.topup);
        View header = view.findViewById(R.id.header);
        mProfileName = (TextView) header.findViewById(R.id.profile_name);
        header.setOnClickListener(this);

        // When the application instance's auto check is true both buttons are hidden and no click
        // listeners are attached.
        if (ApplicationCattani.getInstance().isYandexAuto()) {
            mTopup.setVisibility(View.GONE);
            mAddCableTV.setVisibility(View.GONE);
        } else {
            mAddCableTV.setOnClickListener(this);
            mTopup.setOnClickListener(this);
            // The add button shows only when support_tv_anywhere is set; the top-up button stays
            // visible either way.
            boolean needMtsIntegration = getActivity().getResources().getBoolean(R.bool.support_tv_anywhere);
            mAddCableTV.setVisibility(needMtsIntegration? View.VISIBLE:View.GONE);
        }

        // Pages are built only for an authorized user; otherwise the pager stays empty.
        if (AuthManager.getInstance().isAuthorized()) {
            if (mCurrentProfile != null)
                mProfileName.setText(mCurrentProfile.getName());
            updatePages();
        }


        sendViewPagerCurrentView();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        if (data != null) {
            switch (loader.getId()) {
                // A loaded profile is stored in ProfileManager and triggers the accounts load; a
                // null profile ends the loading state instead.
                case Loaders.CURRENT_PROFILE:
                    mCurrentProfile = data.getParcelable("profile");
                    if (mCurrentProfile != null) {
                        ProfileManager.getInstance().setCurrentProfile(mCurrentProfile);
                        mProfileName.setText(mCurrentProfile.getName());
                        getLoaderManager().restartLoader(Loaders.GET_ACCOUNTS, null, this).forceLoad();
                    } else {
                        onStopLoading();
                    }
                    break;
                case Loaders.GET_ACCOUNTS:
                    // The loading state ends here because this is the last loader in the chain.
                    onStopLoading();
                    @SuppressWarnings("unchecked")
                    ArrayList<Account> accounts = data.getParcelableArrayList("items");
                    boolean hasActive = false;
                    if (accounts != null) {
                        for (Account account : accounts) {
                            // Any account whose state is "active" switches the label to the manage
                            // text.
                            if (account.getState().equals("active")) {
                                hasActive = true;
                            }
                        }
                    }
                    if (hasActive) {
                        mAddCableTV.setText(R.string.manage_tv_anywhere);
                    } else {
                        mAddCableTV.setText(R.string.add_tv_anywhere);
                    }
                    break;
            }
        } else if (loader.getId() == Loaders.CURRENT_PROFILE) {
            onStopLoading();
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_pager, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getActivity().getString(R.string.profile);
        mUseActionbarOverlay = false;

        if (savedInstanceState != null) {
            mSelectedPage = savedInstanceState.getInt(KEY_SELECTED);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarted with forceLoad so a fresh profile is fetched each time; the loading state
        // started next is ended in onLoadFinished.
        getLoaderManager().restartLoader(Loaders.CURRENT_PROFILE, null, this).forceLoad();
        onStartLoading();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header) {
            // The broadcast carries mCurrentProfile, which is null if the profile load has not
            // finished.
            Intent profiles = new Intent("profiles");
            profiles.putExtra("item", mCurrentProfile);
            sendLocalBroadcast(profiles);
        } else if (id == R.id.add_cable_tv) {
            startCableTvActivity();
        } else if (id == R.id.topup) {
            startTopup();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        mSelectedPage = position;
        sendViewPagerCurrentView();
    }

    @Override
    protected int getCurrentItem() {
        return mSelectedPage;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the analytics view and restored page match after recreation.
        outState.putInt(KEY_SELECTED, mSelectedPage);
    }
}

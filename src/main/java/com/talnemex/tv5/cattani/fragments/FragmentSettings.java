/*
 * Builds the settings screen and wires its entries: the feedback, DRM test, rate-app and
 * other-apps entries act on click, and the player and region lists report changes through a
 * shared-preferences listener that is active between onResume and onPause. The region list is
 * filled from the config's region map plus an automatic entry. Its selected value comes from the
 * user restored from saved state or fetched by the USER_GET loader. A region the user picks is
 * only remembered on change, and is sent through the USER_UPDATE loader when the fragment pauses.
 * In auto mode several entries are removed instead of wired.
 */
package com.talnemex.tv5.cattani.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.talnemex.libcommonutils.RestartHelper;
import com.talnemex.libmediaplayercommon.base.player.info.PlayerInfoUtils;
import com.talnemex.tv5.activity.base.ActivityAbout;
import com.talnemex.tv5.app.TvApplication;
import com.talnemex.tv5.cattani.ApplicationCattani;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.cattani.data.User;
import com.talnemex.tv5.fragment.PagePreferenceFragment;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.LogTv;

import java.util.Set;
import java.util.TreeMap;

public class FragmentSettings extends PagePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Boolean extra on the host activity's intent; when true, pausing this fragment restarts the
     * whole app.
     */
    private static final String RESTART_APP = "restart_app";

    private ListPreference mPlayers = null;
    private ListPreference mRegionPreference;
    private String mSwitchPlayer;
    private PreferenceCategory mPrefApp;
    /**
     * Maps each region value to its display name; the map is sorted by key, so arrays built from
     * its keys and values stay aligned.
     */
    private TreeMap<String, String> mRegionsMap = new TreeMap<>();
    /**
     * Region chosen in the list but not yet sent; when non-empty, onPause pushes it to the
     * profile.
     */
    private String mModifiedRegion;
    private String mSwitchRegion;
    private User mUser;

    /**
     * Returns early, leaving the list unfilled, when the preference, the config or its region map
     * is missing or empty.
     */
    private void handleRegionsPreference(ListPreference preference){
        if (null == preference){
            return;
        }

        Resources resources = getResources();
        Config config = ConfigManager.getInstance().getConfig();
        if (null == config){
            return;
        }

        TreeMap<String, String> map = config.getRegions();
        if (null == map || map.isEmpty()){
            return;
        }

        // The automatic entry is merged into the sorted map with the config regions, so it sits
        // wherever its key sorts, not necessarily first.
        mRegionsMap.put(resources.getString(R.string.region_select_auto_value), resources.getString(R.string.region_select_auto));
        mRegionsMap.putAll(map);

        // A TreeMap's keySet and values iterate in the same key order, so name i always matches
        // value i.
        Set<String> keys = mRegionsMap.keySet();
        CharSequence[] entryValues = keys.toArray(new CharSequence[mRegionsMap.size()]);
        CharSequence[] entryNames = mRegionsMap.values().toArray(new CharSequence[mRegionsMap.size()]);
        preference.setEntries(entryNames);
        preference.setEntryValues(entryValues);

        // With no stored value, the first key in sorted order is selected, so the summary lookup
        // below never uses a null value.
        if (null == preference.getValue()){
            preference.setValueIndex(0);
        }

        preference.setSummary(mRegionsMap.get(preference.getValue()));
    }

    /**
     * Requires mUser to be set; an empty region, or one not among the map's keys, falls back to
     * the automatic value, so a user region absent from the config shows as automatic.
     */
    private void initUserData(){
        final String region = mUser.getRegion();
        if (!TextUtils.isEmpty(region) && mRegionsMap.containsKey(region)){
            LogTv.d(this, "map contains ", region, " setting value");
            setRegionPreference(region);

        } else {
            LogTv.d(this, "region is null or unknown: ", region);
            setRegionPreference(getResources().getString(R.string.region_select_auto_value));
        }
    }

    private void setRegionPreference(final String region){
        if (null == mRegionPreference){
            return;
        }

        mRegionPreference.setValue(region);
        mRegionPreference.setSummary(mRegionsMap.get(region));
    }

    /**
     * The automatic value is sent as an empty region string and any other value is sent unchanged;
     * restartLoader replaces a previous update request, forceLoad starts it at once, and the
     * result comes back to this fragment.
     */
    private void updateProfile(final String region) {
        Bundle args = new Bundle();
        String newRegion;
        if (TextUtils.equals(region, getResources().getString(R.string.region_select_auto_value))){
            newRegion = "";
        } else {
            newRegion = region;
        }

        args.putString("region", newRegion);
        getLoaderManager().restartLoader(Loaders.USER_UPDATE, args, this).forceLoad();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        mTitle = activity.getString(R.string.settings);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mUseActionbarOverlay = false;

        Resources resources =
                getResources();
        mSwitchPlayer = resources.getString(R.string.switch_player);
        mSwitchRegion = resources.getString(R.string.region);
        mPrefApp = (PreferenceCategory)findPreference(resources.getString(R.string.settings_general));
        // In auto mode the feedback, rate-app and other-apps entries and the player list are
        // removed instead of getting click handling.
        final boolean isAutoMode = ApplicationCattani.getInstance().isYandexAuto();

        Preference feedback = mPrefApp.findPreference(resources.getString(R.string.feedback));
        if (isAutoMode) {
            mPrefApp.removePreference(feedback);
        } else {
            feedback.setOnPreferenceClickListener(this);
        }
        Preference testDrm = mPrefApp.findPreference(getString(R.string.test_drm));
        if (testDrm != null) {
            testDrm.setOnPreferenceClickListener(this);
        }

        PreferenceCategory aboutAppCategory = (PreferenceCategory)findPreference(resources.getString(R.string.about));
        if (aboutAppCategory != null) {
            Preference rateThisApp = aboutAppCategory.findPreference(getString(R.string.rate_this_app));
            if (rateThisApp != null) {
                if (ApplicationCattani.getInstance().isYandexAuto()) {
                    aboutAppCategory.removePreference(rateThisApp);
                } else {
                    rateThisApp.setOnPreferenceClickListener(this);
                }
            }

            Preference otherMtsApps = aboutAppCategory.findPreference(getString(R.string.other_mts_apps));
            if (otherMtsApps != null) {
                if (ApplicationCattani.getInstance().isYandexAuto()) {
                    aboutAppCategory.removePreference(otherMtsApps);
                } else {
                    otherMtsApps.setOnPreferenceClickListener(this);
                }
            }
        }

        // The region list is kept and filled only for an authorized user; otherwise it is removed
        // from the general category.
        mRegionPreference = (ListPreference)mPrefApp.findPreference(mSwitchRegion);
        if (AuthManager.getInstance().isAuthorized() || mRegionPreference == null) {
            handleRegionsPreference(mRegionPreference);
        } else {
            mPrefApp.removePreference(mRegionPreference);
        }

        mPlayers = (ListPreference)findPreference(mSwitchPlayer);
        if (isAutoMode) {
            mPrefApp.removePreference(mPlayers);
        } else {
            PlayerInfoUtils.setupPlayersPreferences(TvApplication.getInstance(), mPlayers, mPrefApp);
        }

        // A user restored from saved state fills the region value at once and skips the fetch;
        // otherwise USER_GET loads the user, and onLoadFinished calls initUserData.
        boolean isUserDataInitialized = false;
        if (null != savedInstanceState) {
            mUser = savedInstanceState.getParcelable("user");
            if (null != mUser) {
                isUserDataInitialized = true;
                initUserData();
            }
        }

        if (!isUserDataInitialized) {
            getLoaderManager().restartLoader(Loaders.USER_GET, null, this).forceLoad();
        }
    }

    @Override
    public void onPause() {
        // Stops change callbacks while the fragment is paused; onResume registers the listener
        // again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // The pending region choice is sent when the user leaves the screen rather than on each
        // change in the list.
        if (!TextUtils.isEmpty(mModifiedRegion)){
            updateProfile(mModifiedRegion);
        }

        if (getActivity().getIntent().getBooleanExtra(RESTART_APP, false)) {
            RestartHelper.restartApp(getActivity());
        }

        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (TextUtils.equals(preference.getKey(), getString(R.string.feedback))) {
            TvApplication.getInstance().showFeedbackView();
        } else {
            if (TextUtils.equals(preference.getKey(), getString(R.string.test_drm))) {
                // The test-player stream is tied to this fragment through subscribeTo, and its
                // result goes only to LogErrorSubscriber.empty().
                subscribeTo(ConfigManager.getInstance().showTestPlayer(getActivity()).subscribe(LogErrorSubscriber.empty()));
            } else if (TextUtils.equals(preference.getKey(), getString(R.string.rate_this_app))) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ActivityAbout.showGooglePlay(activity);
                }
            } else if (TextUtils.equals(preference.getKey(), getString(R.string.other_mts_apps))) {
                // An empty URL makes the click do nothing, although it is still reported as
                // handled.
                String url = ConfigManager.getInstance().getConfig().getMtsAppsUrl();
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
	public void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != mUser){
            outState.putParcelable("user", mUser);
        }
    }

    @Override
	@SuppressLint("NewApi")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A player change is handled at once; a region change only refreshes the summary and
		// records the value for onPause.
		if (TextUtils.equals(mSwitchPlayer, key)) {
            PlayerInfoUtils.handlePlayerPrefSelect(mPlayers, getActivity());
        } else if (mSwitchRegion.equals(key)){
            String region = mRegionPreference.getValue();
            mRegionPreference.setSummary(mRegionsMap.get(region));
            mModifiedRegion = region;
        }
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// The XML id is reassigned every time arguments are set, so R.xml.settings is used
		// whatever arguments are passed.
		xmlId = R.xml.settings;
	}

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // Only USER_GET results are read here, from the "item" parcel; USER_UPDATE and other
        // results go straight to the base class.
        if (null != data && loader.getId() == Loaders.USER_GET){
            mUser = data.getParcelable("item");
            if (null != mUser){
                initUserData();
            }
        }

        super.onLoadFinished(loader, data);
    }

}

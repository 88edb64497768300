/*
 * Lists the account's profiles in a RecyclerView, wrapped in a header adapter and, below three
 * profiles, in a footer adapter that offers adding one. Loading is chained through LoaderManager:
 * GET_PROFILES finishes and starts CURRENT_PROFILE, and tryShowData builds the adapters only once
 * both results exist and the view is created. Adding a profile runs ADD_PROFILE and, on success,
 * broadcasts "profile_details" so the new profile opens. Logout asks for confirmation, switches to
 * the default profile first when another one is current, then runs LOGOUT, which posts the
 * login-page broadcast and finishes the activity.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.actions.Loaders;
import com.talnemex.tv5.cattani.actions.ShowPage;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.dialog.DialogAddProfile;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.talnemex.tv5.cattani.utils.AddProfileFooterAdapterWrapper;
import com.talnemex.tv5.cattani.utils.ProfilesAdapter;
import com.talnemex.tv5.cattani.utils.ProfilesHeaderAdapterWrapper;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.ArrayList;

/**
 * Fragment with available profiles list
 */
public class FragmentProfiles extends BasePageFragment implements AddProfileFooterAdapterWrapper.Callback,
        DialogAddProfile.Callback, ProfilesHeaderAdapterWrapper.Callback {

    /**
     * A list of 2 profiles gets the add footer; at 3 or more the footer wrapper is left out, so no
     * more can be added from here.
     */
    private static final int MAX_USERS_COUNT = 3;

    private RecyclerView mList;
    private View mLoading;

    /**
     * Null until GET_PROFILES returns; kept across view recreation so onViewCreated can re-render
     * without loading again.
     */
    private ArrayList<Profile> mProfiles;
    private Profile mCurrentProfile;

    /**
     * Reused across clicks and dismissed only after ADD_PROFILE returns a created profile; on
     * failure it stays open beside the toast.
     */
    private DialogAddProfile mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getActivity().getString(R.string.profile);
        mUseActionbarOverlay = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_recyclerview, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so the receiver lives exactly as long as
        // the fragment's view.
        TvLocalBroadcastManager.getInstance().unregisterReceiver(mProfileChangedReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendView("profile/users");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (RecyclerView) view.findViewById(R.id.list);
        // Only the top padding is cleared; the other three sides keep their layout values.
        mList.setPadding(mList.getPaddingLeft(), 0, mList.getPaddingRight(), mList.getPaddingBottom());
        mLoading = view.findViewById(R.id.loading);

        // Any "profile_changed" local broadcast received while the view exists starts a logout
        // request.
        TvLocalBroadcastManager.getInstance().registerReceiver(mProfileChangedReceiver, new IntentFilter("profile_changed"));

        if (mProfiles == null) {
            loadItems();
        } else {
            tryShowData();
        }
    }

    /**
     * The null check keeps a second call from restarting the loader once profiles are cached;
     * forceLoad makes the restarted loader fetch at once.
     */
    private void loadItems() {
        if (mProfiles == null) {
            showLoading(true);
            getLoaderManager().restartLoader(Loaders.GET_PROFILES, null, this).forceLoad();
        }
    }

    private void onProfileCreationFailed() {
        Toast.makeText(getContext(), R.string.can_not_create_user, Toast.LENGTH_SHORT).show();
    }

    private void showLoading(boolean isLoading) {
        mLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    /**
     * Uses the first non-null default profile in the list; if there is none, nothing happens and
     * no logout request is sent.
     */
    private void switchProfileToLogout() {
        Profile defaultProfile = null;
        for (Profile profile : mProfiles) {
            if (profile != null && profile.isDefault()) {
                defaultProfile = profile;
                break;
            }
        }
        if (defaultProfile != null) {
            Intent additionalIntent = new Intent("profile_changed");
            ProfileManager.getInstance().switchProfileWithResult(defaultProfile, false, additionalIntent)
                    .subscribe(new LogErrorSubscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean switchSuccess) {
                            // Logout proceeds only after a successful switch; a false result ends
                            // the flow silently.
                            if (switchSuccess) {
                                sendLogoutRequest();
                            }
                        }
                    });
        }
    }

    private void tryShowData() {
        // Each of the two loader results calls this, and the adapters are built only by whichever
        // call finds the other result already stored.
        if (mProfiles != null && mCurrentProfile != null && isViewCreated()) {
            showLoading(false);

            ProfilesAdapter adapter = new ProfilesAdapter(mProfiles, mCurrentProfile);
            // The header gets this fragment as its callback and a value derived from the stored
            // "last_login" preference via LoginFullscreen.phoneToEdit.
            ProfilesHeaderAdapterWrapper headerAdapterWrapper = new ProfilesHeaderAdapterWrapper(adapter, this,
                    LoginFullscreen.phoneToEdit(PreferenceUtil.getString("last_login")));

            if (mProfiles.size() < MAX_USERS_COUNT) {
                AddProfileFooterAdapterWrapper footerAdapterWrapper = new AddProfileFooterAdapterWrapper(headerAdapterWrapper, this);
                mList.setAdapter(footerAdapterWrapper);
            } else {
                mList.setAdapter(headerAdapterWrapper);
            }
        }
    }

    private void sendLogoutRequest() {
        Analytics.sendAction("auth", "logout", "", 0L);
        getLoaderManager().restartLoader(Loaders.LOGOUT, null, this).forceLoad();
        onStartLoading();
    }

    /**
     * Posted from the LOGOUT result so the page request goes out on a later handler turn, after
     * the loader callback has returned.
     */
    private final Runnable mShowLoginPage = new Runnable() {
        @Override
        public void run() {
            Intent showIntent = new Intent(ShowPage.PROFILE_ACTION);
            showIntent.putExtra("success_action", "action_show_profile");
            sendLocalBroadcast(showIntent);
        }
    };

    @Override
    public void logout() {
        showLogoutDialog();
    }

    public void showLogoutDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quit_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A non-default current profile with a non-empty list switches to the
                        // default profile before logging out; in every other case logout is
                        // requested directly.
                        if (!mCurrentProfile.isDefault() && mProfiles != null && !mProfiles.isEmpty()) {
                            switchProfileToLogout();
                        } else {
                            sendLogoutRequest();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private final BroadcastReceiver mProfileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendLogoutRequest();
        }
    };

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
        // The profiles result starts the current-profile loader, so the two loads run in this
        // order; a null result for either ends the chain with nothing shown.
        if (loader.getId() == Loaders.GET_PROFILES && result != null) {
            mProfiles = result.getParcelableArrayList("items");
            getLoaderManager().restartLoader(Loaders.CURRENT_PROFILE, null, this).forceLoad();
        } else if (loader.getId() == Loaders.CURRENT_PROFILE && result != null) {
            mCurrentProfile = result.getParcelable("profile");
            tryShowData();
        } else if (loader.getId() == Loaders.ADD_PROFILE && result != null) {
            // A result without a profile counts as a failed creation and only shows a toast.
            final Profile profile = result.getParcelable("profile");
            if (profile != null) {
                mDialog.dismiss();
                // Open details of the created profile
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent("profile_details");
                        intent.putExtra("profile", profile);
                        intent.putExtra("current", mCurrentProfile);
                        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
                    }
                });
            } else {
                onProfileCreationFailed();
            }
        } else if (loader.getId() == Loaders.LOGOUT) {
            onStopLoading();
            mHandler.post(mShowLoginPage);
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Every loader result is also passed to the base class, whichever branch ran.
        super.onLoadFinished(loader, result);
    }

    @Override
    public void onAddProfileClick() {
        if (mDialog == null) {
            mDialog = DialogAddProfile.newInstance(this);
        }
        mDialog.show(getActivity().getSupportFragmentManager(), "add_profile_dialog");
    }

    @Override
    public void onAddProfile(String username) {
        final Bundle args = new Bundle();
        args.putString("name", username);
        // Profiles created here always start with easy mode off.
        args.putBoolean("easy_mode", false);
        getLoaderManager().restartLoader(Loaders.ADD_PROFILE, args, this).forceLoad();
    }
}

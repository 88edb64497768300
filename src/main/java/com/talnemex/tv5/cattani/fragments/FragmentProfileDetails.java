/*
 * Shows and edits one profile, picked by the "profile" argument, with the current profile loaded
 * alongside it to decide which actions are offered. reloadData zips the two ProfileManager
 * observables, stores both results, then calls tryShowData, which renders only once both are set;
 * the root view stays hidden until then. A profile-change listener is registered in onResume and
 * removed in onPause, so changes that arrive while the page is resumed trigger a reload. Clicks
 * switch to the profile, delete it, or open dialogs for its name or parental control level. The
 * rename callback sends the update and re-renders with the returned profile.
 */
package com.talnemex.tv5.cattani.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnemex.libcommonutils.Analytics;
import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.ContentAccessLevel;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.dialog.DialogChangeUsername;
import com.talnemex.tv5.fragment.BasePageFragment;
import com.talnemex.utils.LogErrorSubscriber;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Func2;

public class FragmentProfileDetails extends BasePageFragment implements View.OnClickListener, ProfileManager.OnProfileChangedListener, DialogChangeUsername.Callback {

    private static final String PARENTAL_CONTROL_DIALOG_TAG = "parental_control_dialog";
    private static final String USERNAME_DIALOG_TAG = "username_dialog";
    /**
     * Only the id is kept from the argument; the full profile is fetched again in reloadData, so
     * the page shows ProfileManager's data rather than the passed copy.
     */
    private String mProfileId;
    /**
     * Stays null until the first load completes; onResume uses that null to decide whether to
     * request data.
     */
    private Profile mProfile;
    private Profile mCurrentProfile;

    private TextView mMakeProfileCurrent;
    private TextView mRemoveProfile;
    private TextView mUsername;
    private TextView mParentalControl;
    private View mRootView;

    /**
     * Created once and reused; later clicks only refresh its username text before showing it
     * again.
     */
    private DialogChangeUsername mDialog;
    private FragmentParentalControlSelection mSelectionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Requires a Profile parcelable under "profile"; without it getId is called on null and
        // onCreate throws.
        mProfileId = ((Profile) args.getParcelable("profile")).getId();

        mTitle = getString(R.string.profile_settings);
        mUseActionbarOverlay = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_details, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        mMakeProfileCurrent = (TextView) view.findViewById(R.id.make_profile_current);
        mMakeProfileCurrent.setOnClickListener(this);
        mRemoveProfile = (TextView) view.findViewById(R.id.remove_profile);
        mRemoveProfile.setOnClickListener(this);

        mUsername = (TextView) view.findViewById(R.id.username);
        mParentalControl = (TextView) view.findViewById(R.id.parental_control);
        view.findViewById(R.id.username_container).setOnClickListener(this);
        view.findViewById(R.id.parental_control_container).setOnClickListener(this);

        // Kept hidden until tryShowData has both the shown and the current profile, so half-filled
        // fields are never visible.
        mRootView.setVisibility(View.GONE);
        onStartLoading();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.make_profile_current) {
            onStartLoading();
            // distinctUntilChanged drops repeated equal results, so a failure stops loading once;
            // on success the loading state is left on here.
            subscribeTo(
                    ProfileManager.getInstance().switchProfileWithResult(mProfile, false, null)
                            .distinctUntilChanged()
                            .subscribe(new LogErrorSubscriber<Boolean>() {
                                @Override
                                public void onNext(Boolean switchSuccess) {
                                    if (!switchSuccess) {
                                        onStopLoading();
                                    }
                                }
                            })
            );
        } else if (v.getId() == R.id.remove_profile) {
            delete();
        } else if (v.getId() == R.id.username_container) {
            // Clicks before the profile has loaded are ignored, because the dialog needs the
            // current name.
            if (mProfile != null) {
                if (mDialog == null) {
                    mDialog = DialogChangeUsername.newInstance(this, mProfile.getName());
                } else {
                    mDialog.setUsername(mProfile.getName());
                }
                mDialog.show(getActivity().getSupportFragmentManager(), USERNAME_DIALOG_TAG);
            }
        } else if (v.getId() == R.id.parental_control_container) {
            mSelectionDialog = FragmentParentalControlSelection.newInstance(mProfile);
            mSelectionDialog.show(getActivity().getSupportFragmentManager(), PARENTAL_CONTROL_DIALOG_TAG);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so profile changes reach
        // this page only while it is resumed.
        ProfileManager.getInstance().unregisterOnProfileChangedListener(this);
        super.onPause();
    }

    @Override
    public void onProfileChanged() {
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProfileManager.getInstance().registerOnProfileChangedListener(this);
        // Only the first resume loads; once mProfile is set, later resumes skip the request and
        // rely on onProfileChanged for updates.
        if (mProfile == null) {
            reloadData();
        }
    }

    private void reloadData() {
        onStartLoading();
        final Observable<Profile> request = ProfileManager.getInstance().getProfile(mProfileId);
        final Observable<Profile> currentProfileRequest = ProfileManager.getInstance().getCurrentProfile();

        subscribeTo(
                Observable.zip(request, currentProfileRequest, new Func2<Profile, Profile, Object>() {
                    @Override
                    public Object call(final Profile profile, final Profile currentProfile) {
                        // Loading stops before the results are checked, so a null profile still
                        // clears the indicator but leaves the page hidden.
                        onStopLoading();
                        mProfile = profile;
                        mCurrentProfile = currentProfile;
                        if (currentProfile != null) {
                            Analytics.sendView(String.format("profile/edit_user/%s", currentProfile.getName()));
                        }
                        return null;
                    }
                })
                        .subscribe(new LogErrorSubscriber<Object>() {
                            @Override
                            public void onNext(Object mergedResults) {
                                tryShowData();
                            }
                        })
        );
    }

    /**
     * Does nothing until both profiles are present; onChangeUsername also calls this after
     * replacing mProfile.
     */
    private void tryShowData() {
        if (mProfile != null && mCurrentProfile != null) {
            mRootView.setVisibility(View.VISIBLE);

            boolean isProfileCurrent = isProfileCurrent();

            // Visibilities here are only ever set to GONE, so a button hidden on one call stays
            // hidden on later calls.
            if (isProfileCurrent) {
                mMakeProfileCurrent.setVisibility(View.GONE);
            }

            // The current profile and the default profile are never offered for removal.
            if (isProfileCurrent || mProfile.isDefault()) {
                mRemoveProfile.setVisibility(View.GONE);
            }

            mUsername.setText(mProfile.getName());

            final int currentAccessLevel = mProfile.getAccessLevel();
            final ArrayList<ContentAccessLevel> accessLevels = ConfigManager.getInstance().getConfig().getContentAccessLevels();
            if (accessLevels != null) {
                // Each configured level whose number matches the profile's level sets the label,
                // so with duplicates the last match wins; with no match the label keeps its
                // previous text.
                for (ContentAccessLevel accessLevel : accessLevels) {
                    if (currentAccessLevel == accessLevel.getAccessLevel()) {
                        mParentalControl.setText(accessLevel.getName());
                    }
                }
            }
        }
    }

    private boolean isProfileCurrent() {
        // Compares ids with TextUtils.equals, which also counts two null ids as equal.
        return mProfile != null && mCurrentProfile != null && TextUtils.equals(mProfile.getId(), mCurrentProfile.getId());
    }

    /**
     * The Boolean result is not inspected: any emitted value leaves the page via onBackPressed,
     * provided the activity is still running.
     */
    private void delete() {
        subscribeTo(ProfileManager.getInstance().deleteProfile(mProfile.getId())
                .subscribe(new LogErrorSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean deleteResult) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.onBackPressed();
                        }
                    }
                }));
    }

    @Override
    public void onChangeUsername(final String name) {
        // Only the name changes; the existing easy-mode flag is sent back unchanged, and the
        // returned profile replaces mProfile.
        subscribeTo(ProfileManager.getInstance().updateProfile(mProfile.getId(), name, mProfile.isEasyMode())
                .subscribe(new LogErrorSubscriber<Profile>() {
                    @Override
                    public void onNext(Profile profile) {
                        mProfile = profile;
                        tryShowData();
                    }
                }));
    }
}

/*
 * Dialog for choosing a profile's content access level from the levels in the app config. Each
 * level becomes a radio button whose view id is the level number, so the checked id is the level
 * itself. mCheckedActionId starts at the profile's level, follows the radio group's changes, and
 * is sent to ProfileManager when OK is pressed. The OK handler is attached in onShow, so the
 * dialog stays open until the update stream completes and then dismisses itself.
 */
package com.talnemex.tv5.cattani.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;

import com.talnemex.tv5.cattani.ConfigManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.Config;
import com.talnemex.tv5.cattani.data.ContentAccessLevel;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.data.User;
import com.talnemex.utils.LogErrorSubscriber;
import com.talnemex.utils.dialogs.BaseDialog;

import java.util.ArrayList;

public class FragmentParentalControlSelection extends BaseDialog {
    private Profile mProfile;
    /**
     * Keeps the profile's own level when no configured level matches it.
     */
    private int mCheckedActionId = 0;
    private RadioGroup mLevelsRadioGroup;

    private void addLevels(ArrayList<ContentAccessLevel> levels) {
        for (int i = 0; i < levels.size(); i++) {
            // each inflated item adds a radio button and its description to the group
            ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_parental_control_selection, mLevelsRadioGroup, true);
            // Inflating with attachToRoot returns the radio group itself, so after i inflations
            // the i-th item's button and description sit at children i*2 and i*2+1; for the third
            // level, i=2 gives children 4 and 5.
            RadioButton action = (RadioButton) view.getChildAt(i * 2);
            TextView description = (TextView) view.getChildAt(i * 2 + 1);

            // Stops adding levels if the expected children are not there.
            if (action == null || description == null) break;
            ContentAccessLevel level = levels.get(i);

            action.setText(level.getName());

            String descriptionText = level.getDescription();
            if (!TextUtils.isEmpty(descriptionText)) {
                description.setText(descriptionText);
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            // Using the level number as the view id means checkedId in the change listener is
            // directly the access level to send.
            action.setId(level.getAccessLevel());

            // The button matching the profile's current level is pre-checked and its id recorded.
            boolean isChecked = mProfile.getAccessLevel() == level.getAccessLevel();
            action.setChecked(isChecked);

            if (isChecked) {
                mCheckedActionId = action.getId();
            }
        }
    }

    public static FragmentParentalControlSelection newInstance(Profile profile) {
        FragmentParentalControlSelection purchaseDialogFragment = new FragmentParentalControlSelection();

        Bundle args = new Bundle();
        args.putParcelable("profile", profile);

        purchaseDialogFragment.setArguments(args);
        return purchaseDialogFragment;
    }


    private void tryShowData() {
        if (mProfile == null) {
            return;
        }

        mCheckedActionId = mProfile.getAccessLevel();
        ConfigManager configManager = ConfigManager.getInstance();
        Config config = configManager.getConfig();
        // With no configured levels the group stays empty and OK sends the profile's existing
        // level unchanged.
        if (config != null && config.getContentAccessLevels() != null && !config.getContentAccessLevels().isEmpty())
            addLevels(config.getContentAccessLevels());

        mLevelsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Repeated notifications for the already recorded id are ignored; otherwise the
                // new level becomes the value OK will send.
                if (checkedId == mCheckedActionId) return;
                mCheckedActionId = checkedId;
            }
        });
    }

    private void updateParentalControlAccessLevel(String profileId, String paymentContextData,
                                                  int accessLevel, Profile profile, User user) {
        // The subscription is handed to subscribeTo; onCompleted dismisses the dialog whatever
        // status was returned, while onNext applies only a successful result.
        subscribeTo(ProfileManager.getInstance()
                .updateParentalControlAccessLevel(profileId,
                        null, accessLevel,
                        profile,
                        null)
                .subscribe(new LogErrorSubscriber<Bundle>() {
                    @Override
                    public void onCompleted() {
                        dismiss();
                    }

                    @Override
                    public void onNext(Bundle result) {
                        int statusCode = result.getInt("http_status_code");
                        // Only HTTP 200 is treated as success; the returned profile's level is
                        // then recorded and profile listeners are notified.
                        if (statusCode == 200) {
                            Profile profile = result.getParcelable("profile");
                            ProfileManager.getInstance().notifyProfileChanged();
                            mCheckedActionId = profile.getAccessLevel();
                        }
                    }
                }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newInstance sets the arguments, so they are expected to be present here.
        mProfile = getArguments().getParcelable("profile");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.SpbDialogTheme);
        View view = View.inflate(wrapper, R.layout.fragment_parental_control_selection, null);
        builder.setView(view);

        // The radio group must be found before tryShowData runs, because the levels are inflated
        // into it.
        mLevelsRadioGroup = (RadioGroup) view.findViewById(R.id.levels_radio_group);

        tryShowData();

        builder.setNegativeButton(android.R.string.cancel, null);
        // A null listener here only creates the button; the real handler is attached in onShow,
        // because a listener set through the builder closes the dialog on click.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setTitle(R.string.age_access);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog dlg = (AlertDialog) dialogInterface;
                // The positive button exists only once the dialog is shown, which is why it is
                // looked up inside onShow.
                Button btnOk = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateParentalControlAccessLevel(mProfile.getId(), null, mCheckedActionId, mProfile, null);
                    }
                });
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }
}

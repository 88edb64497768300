/*
 * Walks one signed-in user through the profiles list. A created profile opens its details page,
 * which then renames and deletes it; a second profile is created and made current; and the list's
 * logout ends at the login page. create drives the add dialog and waits for the details page to
 * show the typed name. serverProfiles reads the names back through ProfileManager off the main
 * thread, so each step is checked against what the backend holds as well as against the screen.
 */
package com.talnemex.tv5.cattani.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.AuthManager;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.dialog.DialogAddProfile;
import com.talnemex.tv5.cattani.dialog.DialogChangeUsername;
import com.talnemex.tv5.cattani.dialog.LoginFullscreen;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Profiles: the list, a profile created (its details open), renamed and deleted, another created
 * and made the current one; logout from the list leads back to the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentProfilesTest {
    private static final String PHONE = "79160000005";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    /**
     * Returns the details page opened for the new profile; the wait on its name field covers the
     * backend round trip before the caller acts on the page.
     */
    private static FragmentProfileDetails create(FragmentProfiles profiles, String name) throws Exception {
        profiles.onAddProfileClick();
        final DialogAddProfile add = AppRun.shown(DialogAddProfile.class);
        final AlertDialog dialog = (AlertDialog) add.getDialog();
        ((TextView) dialog.findViewById(R.id.username)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final FragmentProfileDetails details = AppRun.shown(FragmentProfileDetails.class);
        final TextView username = details.getView().findViewById(R.id.username);
        MainLooper.await(() -> name.equals(username.getText().toString()));
        return details;
    }

    private static List<String> serverProfiles() throws Exception {
        // toBlocking().first() waits for the first emitted list, so it runs through AppRun.offMain
        // instead of on the test's thread.
        final ArrayList<Profile> all = AppRun.offMain(() -> ProfileManager.getInstance().getProfiles().toBlocking().first());
        final List<String> names = new ArrayList<>();
        for (Profile p : all) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void profilesAreCreatedEditedDeletedAndSwitched() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        AppRun.send("profiles", null);
        final FragmentProfiles profiles = AppRun.shown(FragmentProfiles.class);
        final RecyclerView list = profiles.getView().findViewById(R.id.list);
        // header, the default profile, the footer that adds one
        MainLooper.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        final FragmentProfileDetails kids = create(profiles, "Дети");
        // Tapping the name row opens the rename dialog.
        kids.getView().findViewById(R.id.username_container).performClick();
        final DialogChangeUsername rename = AppRun.shown(DialogChangeUsername.class);
        final AlertDialog renameDialog = (AlertDialog) rename.getDialog();
        ((TextView) renameDialog.findViewById(R.id.username)).setText("Младшие");
        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TextView kidsName = kids.getView().findViewById(R.id.username);
        MainLooper.await(() -> "Младшие".equals(kidsName.getText().toString()));
        // The default profile keeps its name and first place, and the renamed one has replaced
        // Дети, so the list holds exactly two names.
        assertEquals(List.of("Основной", "Младшие"), serverProfiles());

        kids.getView().findViewById(R.id.remove_profile).performClick();
        // Either state ends the wait, since the details page may still be leaving or already gone
        // when the condition is checked.
        MainLooper.await(() -> kids.isRemoving() || !kids.isAdded());
        assertEquals(List.of("Основной"), serverProfiles());

        // After the deletion the list page is shown again; it is looked up afresh instead of
        // reusing profiles.
        final FragmentProfiles again = AppRun.shown(FragmentProfiles.class);
        final FragmentProfileDetails guest = create(again, "Гость");
        // The id comes from the Profile parcelable that the details page was opened with, under
        // the key profile.
        final String guestId = guest.getArguments().<Profile>getParcelable("profile").getId();
        guest.getView().findViewById(R.id.make_profile_current).performClick();
        MainLooper.await(() -> ProfileManager.getInstance().isCurrent(guestId));

        // Back from the details page returns to the list, whose logout asks for confirmation in a
        // dialog.
        guest.getActivity().onBackPressed();
        final FragmentProfiles list2 = AppRun.shown(FragmentProfiles.class);
        final RecyclerView rows = list2.getView().findViewById(R.id.list);
        MainLooper.await(() -> rows.getAdapter() != null);
        list2.logout();
        final AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.shown(LoginFullscreen.class);
        // Confirming ends the session: the login page shows and the auth manager reports the user
        // as not authorized.
        assertFalse(AuthManager.getInstance().isAuthorized());
    }
}

/*
 * Checks parental control and the age gate under Robolectric against the backend replacement.
 * Tests sign in and set the profile's PIN and access level, either through the profile pages or
 * through ProfileManager calls run off the main thread. They then send broadcasts such as
 * action_show_series carrying an access_level or required_age. Each test checks which dialog
 * shows, what its buttons do, and whether the series page or player then opens. Before reading the
 * level, the cached current profile is cleared with setCurrentProfile(null).
 */
package com.talnemex.tv5.cattani.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talnemex.MainLooper;
import com.talnemex.tv5.cattani.AppRun;
import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.auth.ProfileManager;
import com.talnemex.tv5.cattani.data.Profile;
import com.talnemex.tv5.cattani.dialog.DialogAdults;
import com.talnemex.tv5.cattani.dialog.DialogParentalControlPin;
import com.talnemex.tv5.cattani.dialog.DialogResetPin;
import com.talnemex.tv5.cattani.fragments.FragmentParentalControlSelection;
import com.talnemex.tv5.cattani.fragments.FragmentProfileDetails;
import com.talnemex.tv5.cattani.fragments.FragmentSeries;
import com.torbedor.backend.BackendServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Parental control and the age gate: the profile's access level is set with the PIN; content at
 * that level opens, content above it asks for the PIN, a wrong one is refused and asked again,
 * the right one lets it through, a forgotten one is reset with the account password; a user without
 * one sets it when first asked. Content with an age asks first; refused it does not open, accepted
 * it does, and later content is not asked.
 */
@RunWith(RobolectricTestRunner.class)
public class AdultsCheckReceiverTest {
    /**
     * The account phone for sign-in, also used to fetch the SMS code typed as the account password
     * in the reset.
     */
    private static final String PHONE = "79160000006";

    @Rule
    public final BackendServerRule mBackend = new BackendServerRule();

    /**
     * Builds series extras with the id and one gate key, for example ("sr-1", "access_level", 3)
     * or ("sr-1", "required_age", 16).
     */
    private static Bundle series(String id, String key, int value) {
        final Bundle extras = new Bundle();
        extras.putString("id", id);
        extras.putInt(key, value);
        return extras;
    }

    /**
     * Types the PIN into the shown PIN dialog and confirms it. Returning the alert lets a caller
     * check whether it stayed open after a wrong PIN.
     */
    private static AlertDialog enterPin(String pin) throws Exception {
        final DialogParentalControlPin dialog = AppRun.shown(DialogParentalControlPin.class);
        final AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((TextView) alert.findViewById(R.id.pin)).setText(pin);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return alert;
    }

    private static int currentLevel() throws Exception {
        // Read through AppRun.offMain, like the blocking ProfileManager calls elsewhere in these
        // tests.
        final Profile p = AppRun.offMain(() -> ProfileManager.getInstance().getCurrentProfileSync());
        return p.getAccessLevel();
    }

    @Test
    public void accessLevelIsGuardedByThePin() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        // Sets PIN 1234 with no previous one; the level then reads 4, the starting point that gets
        // lowered below.
        AppRun.offMain(() -> ProfileManager.getInstance().updateParentalControlPin("1234", null).toBlocking().first());
        assertEquals(4, currentLevel());

        // the profile's level is lowered with the PIN
        final Bundle profile = new Bundle();
        profile.putParcelable("profile", ProfileManager.getInstance().getCurrentProfileCached());
        AppRun.send("profile_details", profile);
        final FragmentProfileDetails details = AppRun.shown(FragmentProfileDetails.class);
        MainLooper.await(() -> details.getView().getVisibility() == View.VISIBLE);
        // Tapping the row opens the level selection dialog.
        details.getView().findViewById(R.id.parental_control_container).performClick();
        final FragmentParentalControlSelection levels = AppRun.shown(FragmentParentalControlSelection.class);
        final AlertDialog levelsDialog = (AlertDialog) levels.getDialog();
        ((RadioButton) levelsDialog.findViewById(2)).setChecked(true);
        levelsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final AlertDialog first = enterPin("1234");
        // The dialog closing means the PIN was accepted, so the new level can be read.
        MainLooper.await(() -> !first.isShowing());
        ProfileManager.getInstance().setCurrentProfile(null);
        assertEquals(2, currentLevel());
        // content at the profile's level opens without the PIN
        AppRun.send("action_show_series", series("sr-2", "access_level", 2));
        // sr-2 requires level 2, equal to the profile's, so the series page opens with no PIN
        // dialog.
        AppRun.shown(FragmentSeries.class, f -> "sr-2".equals(f.getArguments().getString("id")));

        // content above it: a wrong PIN is refused, the right one lets it through
        AppRun.send("action_show_series", series("sr-1", "access_level", 3));
        // A wrong PIN must be refused with the invalid_pin toast, while the same dialog stays open
        // for another try.
        final AlertDialog pin = enterPin("0000");
        final String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_pin);
        MainLooper.await(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pin.isShowing());
        ((TextView) pin.findViewById(R.id.pin)).setText("1234");
        // The right PIN in the same dialog lets sr-1 through.
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.shown(FragmentSeries.class, f -> "sr-1".equals(f.getArguments().getString("id")));

        // a forgotten PIN is reset with the account password, and the content goes through
        AppRun.call("PUT", "v1/users/" + PHONE + "/password", null);
        // sr-3 requires level 4, above the profile's 2, so the PIN is asked again even though sr-1
        // was let through earlier.
        AppRun.send("action_show_series", series("sr-3", "access_level", 4));
        final DialogParentalControlPin ask = AppRun.shown(DialogParentalControlPin.class);
        ((AlertDialog) ask.getDialog()).findViewById(R.id.forgot_pin).performClick();
        // The reset dialog takes the account password, here the SMS code the backend holds for the
        // phone, together with a new PIN.
        final AlertDialog reset = (AlertDialog) AppRun.shown(DialogResetPin.class).getDialog();
        ((TextView) reset.findViewById(R.id.password)).setText(mBackend.server().smsCodeFor(PHONE));
        ((TextView) reset.findViewById(R.id.pin)).setText("4321");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.shown(FragmentSeries.class, f -> "sr-3".equals(f.getArguments().getString("id")));
        // After the reset the series opens and the last toast is pin_updated.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pin_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRightPinOpensAnEpisodeAboveTheProfilesLevel() throws Exception {
        AppRun.start();
        AppRun.signIn(mBackend.server(), PHONE);
        AppRun.offMain(() -> ProfileManager.getInstance().updateParentalControlPin("1234", null).toBlocking().first());
        final String profile = AppRun.offMain(() -> ProfileManager.getInstance().getCurrentProfileSync()).getId();
        // Lowers the level to 2 directly with the PIN, skipping the profile pages.
        AppRun.offMain(() -> ProfileManager.getInstance().updateParentalControlAccessLevel(profile, "1234", 2, null, null).toBlocking().first());
        ProfileManager.getInstance().setCurrentProfile(null);
        assertEquals(2, currentLevel());

        // an episode of sr-1 (level 3) opened as the season page opens it: the season's episodes and the one chosen
        final Bundle season = new Bundle();
        season.putString("serial_id", "sr-1");
        season.putString("season_id", "ss-1-1");
        final Bundle episode = new Bundle();
        // Loader 15 returns the season's episodes, sent as "items" with index 1 chosen.
        episode.putParcelableArrayList("items", AppRun.load(15, season).getParcelableArrayList("items"));
        episode.putInt("selected", 1);
        AppRun.send("fr_tag_player_with_details", episode);
        // sr-1 requires level 3, above the profile's 2, so the PIN dialog shows before the player
        // starts.
        enterPin("1234");
        AppRun.await(() -> AppRun.application().peekNextStartedActivity() != null);
        final Intent player = AppRun.application().getNextStartedActivity();
        assertEquals("fr_tag_player_with_details", player.getAction());
        assertEquals(1, player.getIntExtra("selected", -1));
        // The flag tells the started player that the PIN was already checked.
        assertTrue(player.getBooleanExtra("skip_access_level_check", false));
    }

    @Test
    public void aRaiseWithoutAPinAsksToSetOneThatOpensTheContent() throws Exception {
        AppRun.start();
        // A different account, with no PIN set.
        AppRun.signIn(mBackend.server(), "79160000007");
        final String profile = AppRun.offMain(() -> ProfileManager.getInstance().getCurrentProfileSync()).getId();
        // The level is lowered without a PIN, since none exists yet.
        AppRun.offMain(() -> ProfileManager.getInstance().updateParentalControlAccessLevel(profile, null, 2, null, null).toBlocking().first());
        ProfileManager.getInstance().setCurrentProfile(null);
        assertEquals(2, currentLevel());

        AppRun.send("action_show_series", series("sr-1", "access_level", 3));
        final AlertDialog ask = (AlertDialog) AppRun.shown(DialogParentalControlPin.class).getDialog();
        // With no PIN to check, the dialog prompts to set one instead of asking for it.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.set_pin_prompt_message),
                ((TextView) ask.findViewById(R.id.prompt)).getText().toString());
        // The PIN entered here becomes the profile's PIN and also lets sr-1 open.
        enterPin("1234");
        AppRun.shown(FragmentSeries.class, f -> "sr-1".equals(f.getArguments().getString("id")));
    }

    @Test
    public void ageRestrictedContentAsksFirst() throws Exception {
        // No sign-in: the age gate is tested without an account.
        AppRun.start();
        AppRun.send("action_show_series", series("sr-1", "required_age", 16));
        AppRun.shown(DialogAdults.class);
        ((AlertDialog) AppRun.shown(DialogAdults.class).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The refusal is processed before checking that nothing was accepted or started.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DialogAdults.isAdultsContentAccepted());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Asked again, since the refusal was not remembered as acceptance.
        AppRun.send("action_show_series", series("sr-1", "required_age", 16));
        ((AlertDialog) AppRun.shown(DialogAdults.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting opens the series the broadcast named.
        assertEquals("sr-1", AppRun.shown(FragmentSeries.class).getArguments().getString("id"));

        // accepted once, content with an age opens without asking again
        AppRun.send("action_show_series", series("sr-3", "required_age", 18));
        // An 18 rating after accepting 16 still opens without the dialog.
        AppRun.shown(FragmentSeries.class, f -> "sr-3".equals(f.getArguments().getString("id")));
    }
}

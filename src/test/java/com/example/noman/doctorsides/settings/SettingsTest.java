/*
 * Drives the settings screens from the navigation drawer of a signed-in PatientLoginMainActivity
 * and checks what each one leaves behind. A changed password must work on the next sign-in, a
 * deactivated account must be refused by the sign-in screen, and a ringtone and vibration choice
 * must be stored in default SharedPreferences. open fires a drawer item by id, shown fetches the
 * resulting fragment by tag, and snackbar reads the text of any snackbar in the activity's window.
 * Tones replaces the media provider for the ringtone test so that the tone list holds one known
 * entry.
 */
package com.example.noman.doctorsides.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.SettingChangePassword;
import com.example.noman.doctorsides.FragmentDoctor.SettingDeactivateAccount;
import com.example.noman.doctorsides.FragmentDoctor.SettingRingTones;
import com.example.noman.doctorsides.FragmentDoctor.SignInFragment;
import com.example.noman.doctorsides.MediaProvider;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    /**
     * performIdentifierAction runs the menu item's handler as a drawer tap would, without opening
     * the drawer; flag 0 asks for no extra behaviour.
     */
    private static void open(PatientLoginMainActivity host, int item) {
        host.navigationView.getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Searches the whole decor view for the design library's snackbar text view and returns null
     * while no snackbar is shown, so it can be polled before one appears.
     */
    private static String snackbar(PatientLoginMainActivity host) {
        TextView text = host.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void changedPasswordSignsIn() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        open(doctor, R.id.navChangePassword);
        SettingChangePassword screen = shown(doctor, "SettingChangePassword");
        EditText current = screen.getView().findViewById(R.id.etCurrentPassword);
        EditText password = screen.getView().findViewById(R.id.etPassword);
        EditText confirm = screen.getView().findViewById(R.id.etPasswordConfirm);

        // With only the current password filled, the error on the new-password field is set at
        // once, without any wait.
        type(current, "doctor123");
        screen.tvSubmit.performClick();
        assertEquals("Enter Password", screen.tiPassword.getError().toString());

        // A wrong current password with matching new ones is refused only after a round trip, so
        // the test waits for tiCurrentPassword's error.
        type(current, "doctor12");
        type(password, "newpass1");
        type(confirm, "newpass1");
        screen.tvSubmit.performClick();
        waitFor("refusal", () -> screen.tiCurrentPassword.getError() != null);
        assertEquals("Current password does not match", screen.tiCurrentPassword.getError().toString());

        // Only the current field is retyped here; the new and confirm fields still hold newpass1
        // from the previous attempt.
        type(current, "doctor123");
        screen.tvSubmit.performClick();
        waitFor("snackbar", () -> "Your password was successfully changed.".equals(snackbar(doctor)));
        // On success the fragment is popped, so its tag disappears from the fragment manager.
        waitFor("back", () -> doctor.getSupportFragmentManager().findFragmentByTag("SettingChangePassword") == null);

        doctor.signOut();
        signIn("sara.khan@example.com", "newpass1");
        // Signing in with the new password yields login id "1", the same account as before.
        assertEquals("1", PatientLoginMainActivity.doctorLoginID);
    }

    @Test
    public void deactivatedAccountCannotSignInAgain() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        open(patient, R.id.navDeactivate);
        SettingDeactivateAccount screen = shown(patient, "SettingDeactivateAccount");

        // The first tap opens a confirmation; its negative button must leave the activity running.
        screen.tvDeactivate.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(patient.isFinishing());

        // Confirming signs the user out: the activity finishes and MainActivity is the next
        // activity started.
        screen.tvDeactivate.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("signed out", patient::isFinishing);
        MainActivity main = next(patient, MainActivity.class);

        SignInFragment signIn = shown(main, "SignInFragment");
        type(signIn.etEmail, "ali.raza@example.com");
        type(signIn.etPassword, "patient123");
        signIn.btnSignIn.performClick();
        // The refusal is a custom dialog with its text in R.id.tvMsg, not a toast, and
        // MainActivity must stay open.
        waitFor("deactivated", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(R.id.tvMsg);
            return message != null && "Your account has been deactivated.".equals(message.getText().toString());
        });
        assertFalse(main.isFinishing());
    }

    /** The device's tones, as the media provider lists them. */
    public static class Tones extends MediaProvider {
        /**
         * Builds a MatrixCursor on the caller's projection. Only the internal audio URI gets a
         * row, and every other URI gets an empty cursor. The row's four values fill the
         * projection's columns in order, so a projection of any other length makes addRow throw.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor tones = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                tones.addRow(new Object[]{7, "Chime", MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), "chime"});
            }
            return tones;
        }
    }

    @Test
    public void chosenToneAndVibrationAreKept() {
        // Registering Tones under the "media" authority makes MediaStore queries reach it; this
        // has to happen before the ringtone screen opens and queries the provider.
        Robolectric.buildContentProvider(Tones.class).create("media");
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        // The internal audio URI plus the row id 7 is the URI the screen is expected to store for
        // the chosen tone.
        Uri chime = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/7");
        // ShadowMediaPlayer needs media info for a data source before it will prepare it; this
        // gives a 1000 ms duration and a 0 ms preparation delay, so previewing the tone does not
        // fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(patient, chime), new ShadowMediaPlayer.MediaInfo(1000, 0));

        open(patient, R.id.navRingTones);
        SettingRingTones screen = shown(patient, "SettingRingTones");
        screen.vibrateSoundRdb.performClick();
        ListView tones = screen.getView().findViewById(R.id.theListView);
        // Two rows are listed: position 0 is an entry the screen adds itself, and position 1 is
        // the provider's tone.
        assertEquals(2, tones.getCount());
        tones.performItemClick(null, 1, 1);
        screen.tvOk.performClick();
        waitFor("snackbar", () -> "Ringtone selected successfully".equals(snackbar(patient)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(patient);
        assertEquals("Chime", prefs.getString("ringTone", null));
        assertEquals(chime.toString(), prefs.getString("ringToneUri", null));
        // Checking vibrateSoundRdb stores vibrationType 2; checking vibrateOnlyChk below changes
        // it to 3.
        assertEquals(2, prefs.getInt("vibrationType", 0));

        open(patient, R.id.navRingTones);
        screen = shown(patient, "SettingRingTones");
        // Reopening the screen must read the stored choice back into the radio button.
        assertTrue(screen.vibrateSoundRdb.isChecked());
        screen.vibrateOnlyChk.performClick();
        screen.tvOk.performClick();
        assertEquals(3, prefs.getInt("vibrationType", 0));
        // OK without a tap keeps the chosen tone
        assertEquals(chime.toString(), prefs.getString("ringToneUri", null));
    }
}

/*
 * Covers MainActivity's sign-in screen. Each seeded kind of account reaches
 * PatientLoginMainActivity with its own login id and flags, and the field checks are applied in a
 * fixed order. A deactivated account gets a dialog, and the remembered-password option refills the
 * fields on the next start. The login id lives in a static field of PatientLoginMainActivity, so
 * each account is signed out before the next one signs in.
 */
package com.example.noman.doctorsides.signedout;

import android.app.Dialog;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.SignInFragment;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    @Test
    public void eachKindOfAccountSignsInAsItself() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        // doctorLoginID is static and holds the signed-in login's id for every kind of account,
        // not only doctors; isDoctor is 1 here.
        assertEquals("1", PatientLoginMainActivity.doctorLoginID);
        assertEquals(1, doctor.isDoctor);
        assertEquals("Dr. Sara Khan", ((TextView) doctor.navigationView.getHeaderView(0).findViewById(R.id.tvName)).getText().toString());
        doctor.signOut();

        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        assertEquals("2", PatientLoginMainActivity.doctorLoginID);
        assertEquals(0, patient.isDoctor);
        // isRaDApp tells the patient account (1) from the clinic account below (2); isDoctor is 0
        // for the patient.
        assertEquals(1, patient.isRaDApp);
        patient.signOut();

        PatientLoginMainActivity clinic = signIn("city.clinic@example.com", "clinic123");
        assertEquals("3", PatientLoginMainActivity.doctorLoginID);
        assertEquals(2, clinic.isRaDApp);
        // The token from the sign-in response, kept in the static dataForCredentialsApproval map,
        // must equal the token stored on account 3.
        assertEquals(backend.store.find("accounts", "personLoginID", 3).get("token"),
                PatientLoginMainActivity.dataForCredentialsApproval.get("token"));
    }

    @Test
    public void wrongOrMissingEntriesAreRefused() {
        MainActivity main = startApp();
        SignInFragment signIn = shown(main, "SignInFragment");

        // Checks run in order: empty email, then malformed email, then empty password. Each error
        // is set at once, and only the wrong password goes on to be answered with a toast.
        signIn.btnSignIn.performClick();
        assertEquals("Enter Email", signIn.tiEmail.getError().toString());

        type(signIn.etEmail, "abc");
        signIn.btnSignIn.performClick();
        assertEquals("Enter Proper Email", signIn.tiEmail.getError().toString());

        type(signIn.etEmail, "sara.khan@example.com");
        signIn.btnSignIn.performClick();
        assertEquals("Enter Password", signIn.tiPassword.getError().toString());

        type(signIn.etPassword, "wrong");
        signIn.btnSignIn.performClick();
        waitForToast("Invalid email or password");
        // A refused sign-in leaves MainActivity running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void deactivatedAccountIsToldSo() {
        MainActivity main = startApp();
        SignInFragment signIn = shown(main, "SignInFragment");
        type(signIn.etEmail, "old.account@example.com");
        type(signIn.etPassword, "patient123");
        signIn.btnSignIn.performClick();

        // The deactivated reply opens a custom dialog whose text is in R.id.tvMsg, and the
        // activity stays open.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your account has been deactivated.", ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void rememberedPasswordFillsTheFieldsAfterSigningOut() {
        MainActivity main = startApp();
        SignInFragment signIn = shown(main, "SignInFragment");
        type(signIn.etEmail, "ali.raza@example.com");
        type(signIn.etPassword, "patient123");
        // The box must be checked before tapping sign in for the fields to come back after
        // sign-out.
        signIn.rememberPassword.setChecked(true);
        signIn.btnSignIn.performClick();
        // Sign-in finishes MainActivity and starts PatientLoginMainActivity, which next then
        // returns.
        waitFor("sign-in", main::isFinishing);

        next(main, PatientLoginMainActivity.class).signOut();

        // A fresh MainActivity must show the email, the password and the box checked.
        SignInFragment again = shown(startApp(), "SignInFragment");
        assertEquals("ali.raza@example.com", again.etEmail.getText().toString());
        assertEquals("patient123", again.etPassword.getText().toString());
        assertTrue(again.rememberPassword.isChecked());
    }
}

/*
 * Walks the multi-step sign-up that starts from the sign-in screen: names (plus a salutation for
 * doctors), mobile number, SMS code, email and password, ending signed in on
 * PatientLoginMainActivity. stepsUpToCode and stepsUpToPassword share these steps, and the second
 * types the latest code the backend recorded for the number so that the code step passes. The
 * tests then check the stored account, the refusals at the code, email and password steps, the
 * account-type question asked from the sign-up tab, and the browser intents for the terms and
 * privacy pages.
 */
package com.example.noman.doctorsides.signedout;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.SignInFragment;
import com.example.noman.doctorsides.FragmentDoctor.SignInTab;
import com.example.noman.doctorsides.FragmentDoctor.SignUp2;
import com.example.noman.doctorsides.FragmentDoctor.SignUp3;
import com.example.noman.doctorsides.FragmentDoctor.SignUp4;
import com.example.noman.doctorsides.FragmentDoctor.SignUp5;
import com.example.noman.doctorsides.FragmentDoctor.SignUp6;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    /** Goes through the names and the mobile number, as a doctor or a patient, up to SignUp4. */
    private SignUp4 stepsUpToCode(MainActivity main, boolean asDoctor) {
        // The doctor and patient buttons both lead to SignUp2; only the doctor path requires a
        // salutation.
        SignInFragment signIn = shown(main, "SignInFragment");
        (asDoctor ? signIn.btnSignUpDoctor : signIn.btnSignUpPatient).performClick();
        SignUp2 names = shown(main, "SignUp2");
        if (asDoctor) {
            // Pressing next before a salutation is chosen must toast. Position 1 is the salutation
            // that the doctor test later finds stored as "Dr.".
            names.btn1.performClick();
            assertEquals("Select Salutation", ShadowToast.getTextOfLatestToast());
            names.spinnerSalutation.setSelection(1);
        }
        type(names.etFirstName, "Hina");
        type(names.etLastName, "Aslam");
        names.btn1.performClick();

        SignUp3 mobile = shown(main, "SignUp3");
        // The number is typed without a country prefix, and the backend records it with "+92" in
        // front, the form used for the sms lookup and the stored account.
        type(mobile.etMobileNumber, "3005550123");
        mobile.btn1.performClick();
        return shown(main, "SignUp4");
    }

    /** Goes through the steps before the password, as a doctor or a patient, up to SignUp6. */
    private SignUp6 stepsUpToPassword(MainActivity main, boolean asDoctor, String email) {
        SignUp4 code = stepsUpToCode(main, asDoctor);
        // More than one code may have been sent to the number, so the last row is taken as the
        // latest one.
        List<Map<String, Object>> sms = backend.store.all("sms", "mobileNumber", "+923005550123");
        type(code.etCode, (String) sms.get(sms.size() - 1).get("code"));
        code.btn1.performClick();

        SignUp5 mail = shown(main, "SignUp5");
        type(mail.etEmail, email);
        mail.btn1.performClick();
        SignUp6 password = shown(main, "SignUp6");
        type(password.etPassword, "secret99");
        type(password.etPasswordConfirm, "secret99");
        // The terms box is checked but btn1 is left for the caller, so each test can still change
        // fields before submitting.
        password.chkTerms.setChecked(true);
        return password;
    }

    @Test
    public void theSignUpTabAsksWhichAccountToCreate() {
        // Selecting the second tab asks which account to create; the negative button picks a
        // doctor, as isDoctor on MainActivity shows.
        MainActivity main = startApp();
        ((SignInTab) shown(main, "SignInTab")).tabLayout.getTabAt(1).select();
        // settle lets the tab selection run so the dialog exists before it is read.
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shown(main, "SignUp2");
        assertTrue(main.isDoctor);
    }

    @Test
    public void patientSignsUpAndIsSignedIn() {
        MainActivity main = startApp();
        stepsUpToPassword(main, false, "hina.aslam@example.com").btn1.performClick();
        waitFor("sign-in", main::isFinishing);

        PatientLoginMainActivity home = next(main, PatientLoginMainActivity.class);
        Map<String, Object> account = backend.store.find("accounts", "loginEmail", "hina.aslam@example.com");
        // The mobile number, with its "+92" prefix, is stored in the account's
        // personAlternativeEmail field.
        assertEquals("+923005550123", account.get("personAlternativeEmail"));
        assertEquals(String.valueOf(account.get("personLoginID")), PatientLoginMainActivity.doctorLoginID);
        assertEquals(0, home.isDoctor);
        // A newly signed-up patient is flagged with isFirstTime 1 in the user data.
        assertEquals(1, home.userData.optInt("isFirstTime"));
    }

    @Test
    public void takenAddressOrDifferentPasswordsAreRefused() {
        MainActivity main = startApp();
        SignUp6 password = stepsUpToPassword(main, false, "ali.raza@example.com");
        // Mismatched passwords are refused locally with a toast; once they match, the already-used
        // address is refused by the server.
        type(password.etPasswordConfirm, "other99");
        password.btn1.performClick();
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());

        type(password.etPasswordConfirm, "secret99");
        password.btn1.performClick();
        waitForToast("Email Already Exists");
        assertFalse(main.isFinishing());
    }

    @Test
    public void doctorSignsUpUnapprovedAndCanSignInAgain() {
        MainActivity main = startApp();
        stepsUpToPassword(main, true, "hina.doc@example.com").btn1.performClick();
        waitFor("sign-in", main::isFinishing);

        PatientLoginMainActivity home = next(main, PatientLoginMainActivity.class);
        assertEquals(1, home.isDoctor);
        // A newly signed-up doctor reaches the home screen with isApproved false, and a mail goes
        // to the new address.
        assertFalse(home.isApproved);
        Map<String, Object> account = backend.store.find("accounts", "loginEmail", "hina.doc@example.com");
        assertEquals("Dr.", account.get("personSalutatuion"));
        assertEquals("hina.doc@example.com", backend.store.table("mails").get(0).get("to"));
        home.signOut();

        // Signing in again with the sign-up password shows the credentials were stored under the
        // same login id.
        PatientLoginMainActivity again = signIn("hina.doc@example.com", "secret99");
        assertEquals(String.valueOf(account.get("personLoginID")), PatientLoginMainActivity.doctorLoginID);
        assertEquals(1, again.isDoctor);
    }

    @Test
    public void wrongCodeKeepsTheVerificationStep() {
        MainActivity main = startApp();
        SignUp4 code = stepsUpToCode(main, false);

        // A code that does not match keeps SignUp4 with an error, and SignUp5 is never added.
        type(code.etCode, "99999");
        code.btn1.performClick();
        waitFor("refusal", () -> code.tiCode.getError() != null);
        assertEquals("Invalid Code", code.tiCode.getError().toString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SignUp5"));
    }

    @Test
    public void termsAndPrivacyOpenInTheBrowser() {
        MainActivity main = startApp();
        SignUp6 password = stepsUpToPassword(main, false, "hina.aslam@example.com");
        password.tvTermAndConditions.performClick();
        // getNextStartedActivity hands out started intents in order, so the terms intent must be
        // read before the privacy one.
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.medportal.example/terms-conditions-patients", terms.getDataString());

        password.tvPrivacyPolicy.performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertNotNull(privacy);
        assertEquals("https://www.medportal.example/privacy-policy", privacy.getDataString());
    }
}

/*
 * Walks a signed-in doctor through the profile screens and checks both what they show and what
 * reaches the backend store. Each test sets the home activity and the account row it checks, then
 * asserts that row's fields after the screens save. Child screens are found by name once their
 * parent is shown. A screen reopened from the navigation menu is a fresh fragment that must read
 * saved values back from the store.
 */
package com.example.noman.doctorsides.profiles;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.FragmentDoctor.MoreDoctorsGrid;
import com.example.noman.doctorsides.FragmentDoctor.SignUpAddress;
import com.example.noman.doctorsides.FragmentDoctor.SignUpDemographicsEdit;
import com.example.noman.doctorsides.FragmentDoctor.SignUpLanguages;
import com.example.noman.doctorsides.FragmentDoctor.SignUpPayments;
import com.example.noman.doctorsides.FragmentDoctor.SignUpPersonalInformation;
import com.example.noman.doctorsides.FragmentDoctor.SignUpQualification;
import com.example.noman.doctorsides.FragmentDoctor.SignUpRegistration;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DoctorProfileTest extends ProfilesTestBase {

    /**
     * Set at the start of each test to the activity that sign-in returns; screens are opened and
     * found through it.
     */
    private PatientLoginMainActivity home;
    /**
     * The signed-in doctor's row in the store, found by login ID, whose fields the tests check
     * after each save.
     */
    private Map<String, Object> account;

    /**
     * Opens the profile from the navigation menu and returns it once its main layout is visible.
     */
    private SignUpPersonalInformation profile() {
        SignUpPersonalInformation profile = open(home, R.id.navProfile, "SignUpPersonalInformation");
        waitFor("the profile", () -> profile.mainLayout.getVisibility() == View.VISIBLE);
        return profile;
    }

    /**
     * Selecting tab 1 of the profile's tabs shows the languages page.
     */
    private static void language(SignUpPersonalInformation profile) {
        ((TabLayout) profile.getView().findViewById(R.id.tlUserProfileTabs)).getTabAt(1).select();
    }

    /**
     * Works like profile, for the payments screen.
     */
    private SignUpPayments payments() {
        SignUpPayments payments = open(home, R.id.navPayments, "SignUpPayments");
        waitFor("the payments", () -> payments.mainLayout.getVisibility() == View.VISIBLE);
        return payments;
    }

    @Test
    public void photoPenSketchAddressAndLanguagesAreSavedAndReadBack() throws Exception {
        home = signIn("sara.khan@example.com", "doctor123");
        account = backend.store.find("accounts", "personLoginID", 1);
        SignUpPersonalInformation profile = profile();
        assertShows(profile.getView(), "Dr. Sara Khan", "+923001110001", "Consultant cardiologist with twelve years of practice in Lahore.");

        // After the upload toast, the test waits for the account's media URL to change; the bytes
        // downloaded from it must match the last stored file, decoded from Base64.
        pickPhoto(home, profile.ivUserProfilePhotoLayout);
        waitForToast("Successfully Uploaded");
        waitFor("the photo set", () -> !"".equals(account.get("personMediaURL")));
        List<Map<String, Object>> files = backend.store.table("files");
        assertArrayEquals(Base64.getDecoder().decode((String) files.get(files.size() - 1).get("image")),
                download((String) account.get("personMediaURL")));

        // The edit screen starts from the stored pen sketch, and saving it updates the profile
        // that is still open.
        profile.tvEditInfo.performClick();
        SignUpDemographicsEdit edit = shown(home, "SignUpDemographicsEdit");
        EditText sketch = edit.getView().findViewById(R.id.etPenSketch);
        assertEquals("Consultant cardiologist with twelve years of practice in Lahore.", sketch.getText().toString());
        sketch.setText("Cardiologist; echocardiography and heart failure clinics.");
        edit.tvSave.performClick();
        waitForSnackbar(home, "Updated");
        waitFor("the new sketch", () -> profile.tvPenSketch.getText().toString().startsWith("Cardiologist;"));

        SignUpAddress address = shown(home, "SignUpAddress");
        waitFor("the address", () -> "12 Mall Road".equals(address.etAddressLine1.getText().toString()));
        // An empty first line sets the field's error, and a filled one saves with a snackbar.
        address.etAddressLine1.setText("");
        address.tvSave.performClick();
        assertEquals("Enter Address", address.tiAddressLine1.getError());
        address.etAddressLine1.setText("20 Jail Road");
        address.tvSave.performClick();
        waitForSnackbar(home, "Address has been updated");

        // The doctor starts with items 0 and 1 checked; unchecking 0 and checking 2 leaves items 1
        // and 2, which the store holds as Urdu and Punjabi in list order.
        language(profile);
        SignUpLanguages languages = shown(home, "SignUpLanguages");
        waitFor("my languages", () -> languages.listLanguages.isItemChecked(1));
        assertTrue(languages.listLanguages.isItemChecked(0));
        languages.listLanguages.setItemChecked(0, false);
        languages.listLanguages.setItemChecked(2, true);
        languages.tvSave.performClick();
        waitForSnackbar(home, "Languages have been updated");

        // Reopening the profile checks that the sketch, the address and the languages are read
        // back, with the city left as stored.
        SignUpPersonalInformation again = profile();
        assertShows(again.getView(), "Cardiologist; echocardiography and heart failure clinics.");
        SignUpAddress readBack = shown(home, "SignUpAddress");
        waitFor("the saved address", () -> "20 Jail Road".equals(readBack.etAddressLine1.getText().toString()));
        assertEquals("Lahore", readBack.etCity.getText().toString());
        language(again);
        SignUpLanguages savedLanguages = shown(home, "SignUpLanguages");
        waitFor("the saved languages", () -> savedLanguages.listLanguages.isItemChecked(2));
        assertTrue(!savedLanguages.listLanguages.isItemChecked(0) && savedLanguages.listLanguages.isItemChecked(1));
        assertEquals("Urdu, Punjabi", account.get("languageList"));
    }

    @Test
    public void verificationStepsKeepWhatWasEnteredAndEndWithTheThankYou() {
        // Doctor 7 runs the verification steps; the profile's own next button moves through its
        // inner pages, from personal information to languages to qualification.
        home = signIn("bilal.ahmed@example.com", "doctor123");
        account = backend.store.find("accounts", "personLoginID", 7);
        SignUpPersonalInformation profile = profile();
        profile.tvNext.performClick();
        shown(home, "SignUpLanguages");
        profile.tvNext.performClick();

        SignUpQualification qualification = shown(home, "SignUpQualification");
        // The qualification page comes prefilled with MBBS and General Medicine; index 3 of the
        // speciality spinner is Pediatrics.
        waitFor("my qualification", () -> "MBBS".equals(qualification.etDegree.getText().toString()));
        assertEquals("General Medicine", qualification.spinnerSpeciality.getSelectedItem());
        qualification.spinnerSpeciality.setSelection(3);
        qualification.etDegree.setText("MBBS, DCH");
        qualification.etExperience.setText("3");
        qualification.tvNext.performClick();

        SignUpRegistration registration = shown(home, "SignUpRegistration");
        // Next with an empty registration number stops with an error on that field.
        registration.tvNext.performClick();
        assertEquals("Enter Registration Number", registration.tiRegistration.getError());
        registration.etRegistration.setText("PMDC-99887-P");
        registration.tvNext.performClick();

        SignUpPayments payments = shown(home, "SignUpPayments");
        // Going back from payments, and then from registration, still shows the values typed
        // earlier.
        payments.tvBack.performClick();
        SignUpRegistration back = shown(home, "SignUpRegistration");
        waitFor("the registration kept", () -> "PMDC-99887-P".equals(back.etRegistration.getText().toString()));
        back.tvBack.performClick();
        SignUpQualification kept = shown(home, "SignUpQualification");
        waitFor("the qualification kept", () -> "MBBS, DCH".equals(kept.etDegree.getText().toString()));
        assertEquals("Pediatrics", kept.spinnerSpeciality.getSelectedItem());
        assertEquals("3", kept.etExperience.getText().toString());
        kept.tvNext.performClick();
        SignUpRegistration again = shown(home, "SignUpRegistration");
        // The registration page reached again is a new fragment, so the test waits for its number
        // to be read back.
        waitFor("the registration read back", () -> again.etRegistration.getText().length() > 0);
        again.tvNext.performClick();

        SignUpPayments last = shown(home, "SignUpPayments");
        // The payments page must be a new instance, not the one first reached, before its next
        // button is used.
        waitFor("the payments", () -> last.mainLayout.getVisibility() == View.VISIBLE && last != payments);
        assertEquals(View.VISIBLE, last.tvNext.getVisibility());
        last.tvNext.performClick();
        // Finishing shows a thank-you alert, and the last row of the mails table is addressed to
        // the doctor.
        waitFor("the thank-you", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) thanks.findViewById(android.R.id.message)).getText().toString().startsWith("Thank you for completing"));
        assertEquals("bilal.ahmed@example.com", backend.store.table("mails").get(backend.store.table("mails").size() - 1).get("to"));
        // Accepting the alert can start more than one activity; the loop skips them until the view
        // intent for the portal.
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent portal = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(portal.getAction())) portal = shadowOf(home).getNextStartedActivity();
        assertEquals("https://www.clinic-portal.example/", portal.getDataString());
        // The account ends with the speciality and the registration number entered during the
        // steps.
        assertEquals("Pediatrics", account.get("specialityMain"));
        assertEquals("PMDC-99887-P", account.get("personNationalRegistration"));
    }

    @Test
    public void aNewFeeIsSavedAndShownOnTheDoctorsCard() {
        home = signIn("sara.khan@example.com", "doctor123");
        account = backend.store.find("accounts", "personLoginID", 1);
        SignUpPayments payments = payments();
        assertEquals("1000", payments.etConsultingFee.getText().toString());
        // Index 0 of the currency spinner is refused with a toast, so a currency must be chosen
        // before saving.
        payments.spinnerCurrency.setSelection(0);
        payments.tvAdd.performClick();
        assertEquals("Select Currency", ShadowToast.getTextOfLatestToast());

        payments.spinnerCurrency.setSelection(1);
        payments.etConsultingFee.setText("1500");
        payments.rdbYesHomeVisit.performClick();
        payments.etHomeVisits.setText("3000");
        payments.tvAdd.performClick();
        waitForToast("Payment has been updated");
        // The store keeps the fee of 1500, the yes for home visits as 1 and the home visit fee of
        // 3000, all as longs.
        assertEquals(1500L, account.get("doctorConsultingFee"));
        assertEquals(1L, account.get("doctorHomeVisit"));
        assertEquals(3000L, account.get("doctorHomeVisitFee"));
        // messaging, on in the doctor's record, stays on
        assertEquals(1L, account.get("doctorPecentage"));

        // From the doctor's home tab, the more link opens a grid of cards that must show the new
        // 1500 PKR fee.
        home.navigationView.getMenu().performIdentifierAction(R.id.navHome, 0);
        DoctorTabHome tab = shown(home, "DoctorTabHome");
        tab.tvOnlineDoctorsMore.performClick();
        MoreDoctorsGrid grid = shown(home, "MoreDoctorsGrid");
        waitFor("the cards", () -> grid.allDoctorData != null && grid.allDoctorData.size() > 0);
        waitFor("the new fee", () -> visibleText(grid.recyclerViewAllDoctors).contains("1500 PKR"));
    }

    @Test
    public void aPayoutAccountNeedsABankNameAndIsReadBack() {
        home = signIn("sara.khan@example.com", "doctor123");
        account = backend.store.find("accounts", "personLoginID", 1);
        SignUpPayments payments = payments();
        payments.tvAddBankInfo.performClick();
        // Saving with no bank name stops with an error on that field.
        assertEquals("Enter Bank Name", payments.tiBankName.getError());

        payments.etBankName.setText("Habib Bank");
        payments.etBankAddress.setText("Mall Road, Lahore");
        payments.etAccountHolderName.setText("Sara Khan");
        payments.etAccountNumber.setText("0042-7788990011");
        payments.tvAddBankInfo.performClick();
        waitForToast("Bank account detail has been updated");
        assertEquals("0042-7788990011", account.get("accountNumber"));
        // A SWIFT code left blank is stored as an empty string.
        assertEquals("", account.get("swiftCode"));

        // Going home and reopening payments gives a fresh fragment, which must read the bank name
        // and the holder back from the store.
        home.navigationView.getMenu().performIdentifierAction(R.id.navHome, 0);
        SignUpPayments again = payments();
        assertEquals("Habib Bank", again.etBankName.getText().toString());
        assertEquals("Sara Khan", again.etAccountHolderName.getText().toString());
    }
}

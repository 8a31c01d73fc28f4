/*
 * Robolectric tests of the patient's medical profile screen. Each test opens it from the drawer of
 * the signed-in host, waits for the record to load, drives its views by direct clicks and
 * selections, and checks them against the fake backend's store. The private save helper is the one
 * path for edits: it opens the insert form from the profile's edit icon, submits it, and waits
 * until the profile is resumed and the confirmation snackbar is shown. Because of that wait,
 * assertions right after a save see the refreshed record.
 */
package com.example.noman.doctorsides.profiles;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.MedicalProfile;
import com.example.noman.doctorsides.FragmentDoctor.MedicalProfileReports;
import com.example.noman.doctorsides.FragmentDoctor.MyHealthBasicInfoInsert;
import com.example.noman.doctorsides.FragmentDoctor.PatientProfileFragment;
import com.example.noman.doctorsides.FragmentDoctor.PppPatients;
import com.example.noman.doctorsides.R;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MedicalProfileTest extends ProfilesTestBase {

    /**
     * Set by each test's sign-in before save runs; save looks up the form and the snackbar on this
     * activity.
     */
    private PatientLoginMainActivity home;

    @Test
    public void medicalProfileShowsTheRecordAndItsFourLists() throws Exception {
        home = signIn("ali.raza@example.com", "patient123");
        MedicalProfile medical = open(home, R.id.navMyHealth, "MedicalProfile");
        // Waiting on the bound blood group text, not on a loading flag, proves the record was both
        // fetched and shown before the texts are checked.
        waitFor("the record", () -> "B +".equals(medical.tvBloodGroup2.getText().toString()));
        assertShows(medical.getView(), "Mild asthma since childhood.", "Appendectomy in 2012.");

        // One expected text per pager page, in page order, so index i must hold a text of page i.
        String[] shown = {"Penicillin", "Salbutamol", "Asthma", "Blood count, March 2026"};
        for (int page = 0; page < 4; page++) {
            medical.containerPersonalInfo2.setCurrentItem(page);
            // Copied into a local because the lambda cannot capture the changing loop index.
            String text = shown[page];
            waitFor(text, () -> visibleText(medical.containerPersonalInfo2).contains(text));
        }
        // The loop leaves the pager on its last page, and the reports text must still be visible
        // there.
        assertShows(medical.containerPersonalInfo2, "Blood count, March 2026");

        // Found among the child fragments by type; if none is attached, reports stays null and the
        // following line fails with a NullPointerException rather than an assertion.
        MedicalProfileReports reports = null;
        for (Fragment page : medical.getChildFragmentManager().getFragments()) {
            if (page instanceof MedicalProfileReports) reports = (MedicalProfileReports) page;
        }
        RecyclerView list = reports.recyclerView;
        // Row 0 has a view holder only once the reports adapter has loaded and laid out; clicking
        // earlier would dereference null.
        waitFor("the report row", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row click must start an image viewer; its data URL is downloaded and compared byte
        // for byte with PICTURE.
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertArrayEquals(PICTURE, download(viewer.getDataString()));
    }

    /** Saves the form of MyHealthBasicInfoInsert opened from MedicalProfile, with this blood group. */
    private void save(MedicalProfile medical, int bloodGroup, String history) {
        // The form is reached only through this icon, so the profile must be shown when save is
        // called.
        medical.editImg.performClick();
        MyHealthBasicInfoInsert edit = shown(home, "MyHealthBasicInfoInsert");
        // bloodGroup is a spinner position, not a label: the tests pair position 3 with A +, 7
        // with AB + and 2 with O -.
        edit.spBloodGroup.setSelection(bloodGroup);
        ((EditText) edit.getView().findViewById(R.id.etMedicalHistory)).setText(history);
        edit.getView().findViewById(R.id.btnSubmit).performClick();
        // The return is awaited before the snackbar because callers read the profile's views right
        // after save returns.
        waitFor("back on the medical profile", () -> medical.isResumed());
        waitForSnackbar(home, "Medical Profile Updated");
    }

    @Test
    public void bloodGroupIsRequiredThenInsertedThenUpdated() {
        home = signIn("zainab.hussain@example.com", "patient123");
        MedicalProfile medical = open(home, R.id.navMyHealth, "MedicalProfile");
        // There is no blood group text to wait for before the first save, so the load is detected
        // by the progress card leaving the visible state.
        waitFor("the record", () -> medical.centerProgressCard.getVisibility() != android.view.View.VISIBLE);
        medical.editImg.performClick();
        MyHealthBasicInfoInsert edit = shown(home, "MyHealthBasicInfoInsert");
        // A submit with no blood group chosen must be refused with a snackbar, and backing out
        // puts the profile on top again.
        edit.getView().findViewById(R.id.btnSubmit).performClick();
        waitForSnackbar(home, "Please select blood group.");
        home.onBackPressed();

        // The check that follows reads medical, so the screen resumed after going back is expected
        // to be that same instance.
        save(shown(home, "MedicalProfile"), 3, "Migraine");
        assertEquals("A +", medical.tvBloodGroup2.getText().toString());
        // record is the store's live row map: the later saves change it in place, and the later
        // checks on it rely on that.
        Map<String, Object> record = backend.store.find("medicalProfiles", "patientLoginID", 8);
        assertEquals("Migraine", record.get("patientMedicalHistory"));

        save(medical, 8, "Migraine, treated");
        save(medical, 7, "Migraine, gone");
        assertEquals("AB +", medical.tvBloodGroup2.getText().toString());
        // A single row after three saves shows that each save updated the row instead of inserting
        // another.
        assertEquals(1, backend.store.all("medicalProfiles", "patientLoginID", 8).size());
        assertEquals("AB +", record.get("patientBloodGroup"));
        assertEquals("Migraine, gone", record.get("patientMedicalHistory"));

        // Reopening from the drawer makes the screen load again, so the value must come from the
        // backend.
        MedicalProfile again = open(home, R.id.navMyHealth, "MedicalProfile");
        waitFor("the saved record", () -> "AB +".equals(again.tvBloodGroup2.getText().toString()));
    }

    @Test
    public void aClinicKeepsTheProfileOfThePatientItActsFor() {
        home = signIn("city.clinic@example.com", "clinic123");
        PppPatients patients = shown(home, "PppPatients");
        waitFor("the patients", () -> patients.recyclerView.getAdapter() != null && patients.recyclerView.getAdapter().getItemCount() == 2);
        // A clinic lands on its patient list; the second row's menu switches the host to act for
        // that patient, kept in the static doctorLoginIDPPP as the text 9.
        rowMore(patients.recyclerView, 1).performClick();
        shown(home, "PatientTabHome");
        assertEquals("9", PatientLoginMainActivity.doctorLoginIDPPP);

        PatientProfileFragment profile = open(home, R.id.navProfile, "PatientProfileFragment");
        waitFor("the profile", () -> profile.userData != null);
        // Lets the remaining posted work run so the profile's views are filled before their texts
        // are read.
        settle();
        assertShows(profile.getView(), "Nadia Parveen", "Female", "Married", "7 Saddar Road");

        MedicalProfile medical = open(home, R.id.navMyHealth, "MedicalProfile");
        waitFor("the record", () -> medical.centerProgressCard.getVisibility() != android.view.View.VISIBLE);
        save(medical, 1, "Diabetes");
        save(medical, 2, "Diabetes, type 2");
        // Saves made while acting for the patient must land under login ID 9, and none under login
        // ID 3.
        Map<String, Object> record = backend.store.find("medicalProfiles", "patientLoginID", 9);
        assertEquals("O -", record.get("patientBloodGroup"));
        assertEquals(null, backend.store.find("medicalProfiles", "patientLoginID", 3));
    }
}

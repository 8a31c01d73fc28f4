/*
 * Drives the patient side of the doctor lists through the app's screens against a seeded backend
 * store. The first test pads the accounts table with copies of one doctor and blocks one copy,
 * then pages the full grid and narrows it with the filter screen. The second pads one consultation
 * with rated copies and checks a doctor profile's details, its reviews and which contact actions
 * it enables. Screens are reached by taps and back presses, so each step depends on the screen the
 * step before it left showing.
 */
package com.example.noman.doctorsides.home;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileByPatient;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileReviews;
import com.example.noman.doctorsides.FragmentDoctor.MoreDoctorsGrid;
import com.example.noman.doctorsides.FragmentDoctor.MoreDoctorsGridFilter;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.R;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PatientDoctorsTest extends HomeTestBase {

    /**
     * Appends a copy of the row whose idField equals id, with idField set to newId, and returns
     * the map it added so the caller can set more fields; building it as a LinkedHashMap keeps the
     * source row's key order.
     */
    private Map<String, Object> copy(String table, String idField, long id, long newId) {
        Map<String, Object> row = new LinkedHashMap<>(backend.store.find(table, idField, id));
        row.put(idField, newId);
        backend.store.table(table).add(row);
        return row;
    }

    /**
     * Opens the filter from the options menu and returns it only once its main layout is visible,
     * which the tests take as the spinners' lookups having loaded; a selection set before that
     * would pick from an empty list.
     */
    private static MoreDoctorsGridFilter openFilter(PatientLoginMainActivity patient) {
        shadowOf(patient).clickMenuItem(R.id.filterMenuItem);
        MoreDoctorsGridFilter filter = shown(patient, "MoreDoctorsGridFilter");
        waitFor("lookups", () -> filter.mainLayout.getVisibility() == View.VISIBLE);
        return filter;
    }

    @Test
    public void patientPagesAndFiltersTheFullDoctorList() {
        // Thirty copies of account 5 get ids 100 to 129 and distinct first names; the block then
        // hides copy 100 from patient 2, the patient who signs in.
        for (int i = 0; i < 30; i++) copy("accounts", "personLoginID", 5, 100 + i).put("personFirstName", "Extra" + i);
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("doctorID", 100L);
        block.put("patientID", 2L);
        backend.store.table("blocked").add(block);

        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        PatientTabHome home = shown(patient, "PatientTabHome");
        waitForRows(home.recyclerViewAllDoctors, 25);
        home.tvAllDoctorsMore.performClick();
        MoreDoctorsGrid grid = shown(patient, "MoreDoctorsGrid");
        // The home list stops at 25 rows, while the grid shows 24 at first and grows to 32 once
        // scrolled to its last loaded row: the three doctors the unpadded home list shows, plus
        // thirty copies, less the blocked one.
        waitForRows(grid.recyclerViewAllDoctors, 24);
        grid.recyclerViewAllDoctors.scrollToPosition(23);
        waitForRows(grid.recyclerViewAllDoctors, 32);

        MoreDoctorsGridFilter filter = openFilter(patient);
        // Index 2 of the language spinner is Urdu; a 900 minimum then leaves one doctor, since the
        // cardiologist's 1000 fee passes and the dermatologist's 800 does not.
        filter.spinnerLanguages.setSelection(2);
        assertEquals("Urdu", filter.spinnerLanguages.getSelectedItem());
        filter.etMinRange.setText("900");
        filter.tvAdd.performClick();
        waitForRows(grid.recyclerViewAllDoctors, 1);
        assertTrue(rowText(grid.recyclerViewAllDoctors, 0).startsWith("Dr. Sara Khan\n"));

        // Reopened, the filter keeps the last language and minimum; adding Pediatrics on top of
        // them matches no doctor, so the grid empties and shows its no-doctor text.
        filter = openFilter(patient);
        assertEquals("Urdu", filter.spinnerLanguages.getSelectedItem());
        assertEquals("900", filter.etMinRange.getText().toString());
        filter.spinnerSpeciality.setSelection(3);
        assertEquals("Pediatrics", filter.spinnerSpeciality.getSelectedItem());
        filter.tvAdd.performClick();
        waitFor("no doctor", () -> grid.tvNoDoctor.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(grid.recyclerViewAllDoctors));

        // Clearing the language and the minimum while the Pediatrics choice stays leaves only the
        // pediatrician.
        filter = openFilter(patient);
        filter.spinnerLanguages.setSelection(0);
        filter.etMinRange.setText("");
        filter.tvAdd.performClick();
        waitForRows(grid.recyclerViewAllDoctors, 1);
        assertTrue(rowText(grid.recyclerViewAllDoctors, 0).startsWith("Dr. Ayesha Malik\n"));
    }

    /**
     * Backs out of the current screen to the home tab, taps a row of the online or my-doctors
     * list, and returns the profile once it has loaded; a screen must already sit on top of home,
     * since the back press comes first.
     */
    private static DoctorProfileByPatient profile(PatientLoginMainActivity patient, PatientTabHome home, boolean online, int row) {
        patient.onBackPressed();
        tap(online ? home.recyclerViewOnlineDoctors : home.recyclerViewMyDoctors, row);
        DoctorProfileByPatient profile = shown(patient, "DoctorProfileByPatient");
        waitFor("profile", () -> profile.mainLayout.getVisibility() == View.VISIBLE);
        settle();
        return profile;
    }

    /** Which of call, chat and booking the profile offers, and which it greys. */
    private static String actions(DoctorProfileByPatient profile) {
        // A label counts as greyed only when its text colour equals the app's grey resource
        // exactly.
        int grey = ContextCompat.getColor(profile.getContext(), R.color.grayColor);
        return state("call", profile.fabInsert, profile.tvCall, grey) + state("chat", profile.tvSendMsg, profile.tvChat, grey)
                + state("booking", profile.tvSetAppointment, profile.tvAppointment, grey);
    }

    /**
     * Builds one entry, such as "chat off grey; " for a disabled button with a grey label, or
     * "call; " for an enabled one in its normal colour.
     */
    private static String state(String action, View button, TextView label, int grey) {
        return action + (button.isEnabled() ? "" : " off") + (label.getCurrentTextColor() == grey ? " grey" : "") + "; ";
    }

    @Test
    public void doctorProfileShowsDetailsReviewsAndTheActionsItsRulesAllow() {
        // Five copies of consultation 2 get ids 10 to 14, later modification dates for later
        // copies, four stars and comments Visit 0 to Visit 4.
        for (int i = 0; i < 5; i++) {
            Map<String, Object> rated = copy("consultations", "prescriptionID", 2, 10 + i);
            rated.put("prescriptionDateModified", "2026-12-0" + (2 + i) + "T09:00:00.000Z");
            rated.put("prescriptionStarsByPatient", "4");
            rated.put("prescriptionCommentsByPatient", "Visit " + i);
        }
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        PatientTabHome home = shown(patient, "PatientTabHome");
        waitForRows(home.recyclerViewMyDoctors, 2);
        waitForRows(home.recyclerViewOnlineDoctors, 2);

        tap(home.recyclerViewMyDoctors, 0);
        DoctorProfileByPatient sara = shown(patient, "DoctorProfileByPatient");
        waitFor("profile", () -> sara.mainLayout.getVisibility() == View.VISIBLE);
        assertEquals("Dr. Sara Khan|1000 PKR|Cardiology|MBBS, FCPS|English, Urdu|12 years|Consultant cardiologist with twelve years of practice in Lahore.",
                sara.tvName.getText() + "|" + sara.tvFee.getText() + "|" + sara.tvSpeciality.getText() + "|" + sara.tvDegree.getText()
                        + "|" + sara.tvLanguages.getText() + "|" + sara.tvExp.getText() + "|" + sara.tvPenSketch.getText());
        assertEquals("call; chat; booking; ", actions(sara));
        // The profile lists five reviews with the newest copy, Visit 4, first; the full review
        // screen shows six, one more than the profile.
        waitForRows(sara.recyclerViewAllDoctors, 5);
        assertTrue(rowText(sara.recyclerViewAllDoctors, 0).startsWith("Ms. Zainab Hussain\nVisit 4\n"));
        sara.tvReviewMore.performClick();
        DoctorProfileReviews reviews = shown(patient, "DoctorProfileReviews");
        waitForRows(reviews.recyclerViewAllDoctors, 6);
        assertEquals("Reviews", patient.toolbarTitle.getText().toString());
        // This returns from the reviews to the profile, which the next helper call then leaves for
        // home.
        patient.onBackPressed();

        // The dermatologist, second in my doctors, has four stars, every action disabled and
        // greyed, and a single review, so the more-reviews link is hidden.
        DoctorProfileByPatient usman = profile(patient, home, false, 1);
        assertEquals(4f, usman.ratingDoctor.getRating(), 0);
        assertEquals("call off grey; chat off grey; booking off grey; ", actions(usman));
        waitForRows(usman.recyclerViewAllDoctors, 1);
        assertEquals(View.GONE, usman.tvReviewMore.getVisibility());

        // For the second online doctor, call and booking stay on while chat is off and greyed.
        assertEquals("call; chat off grey; booking; ", actions(profile(patient, home, true, 1)));

        // Blocking the first doctor for this patient after sign-in turns all three actions off on
        // that doctor's reopened profile.
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("doctorID", 1L);
        block.put("patientID", 2L);
        backend.store.table("blocked").add(block);
        assertEquals("call off grey; chat off grey; booking off grey; ", actions(profile(patient, home, false, 0)));
    }
}

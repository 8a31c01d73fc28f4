/*
 * Robolectric tests of a doctor viewing a patient's record: demographics, the medical health tab
 * and its three detail links, the consultation history tab, and a blocked patient. Each test signs
 * in a doctor; record finds the patient's row in the doctor's patient list by first name and taps
 * it with touch events, so the row's own touch handling runs. The detail screen and its tab
 * fragments are then found by tag on the host.
 */
package com.example.noman.doctorsides.profiles;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetail;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetailMedicalHealth;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetailRadHistory;
import com.example.noman.doctorsides.R;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PatientRecordTest extends ProfilesTestBase {

    private PatientLoginMainActivity home;

    /** Opens, from the doctor's home, the record of the consulted patient with this first name. */
    private PatientDetail record(String firstName) {
        DoctorTabHome tab = shown(home, "DoctorTabHome");
        waitFor("my patients", () -> tab.myPatientData != null && tab.myPatientData.size() > 0);
        // The row is found by scanning the loaded list; a first name that is absent runs past the
        // end and throws IndexOutOfBoundsException.
        int row = 0;
        while (!firstName.equals(tab.myPatientData.get(row).get("personFirstName"))) row++;
        tap(tab.recyclerViewMyPatients, row);
        PatientDetail detail = shown(home, "PatientDetail");
        waitFor("the demographics", () -> detail.userData != null);
        return detail;
    }

    @Test
    public void aDoctorSeesThePatientsDemographicsHealthAndConsultations() {
        home = signIn("sara.khan@example.com", "doctor123");
        PatientDetail detail = record("Ali");
        assertShows(detail.getView(), "Mr. Ali Raza", "Born on 23 August, 1990", "Male", "Single", "Block");

        // The health tab is expected to be shown as soon as the detail opens.
        PatientDetailMedicalHealth health = shown(home, "PatientDetailMedicalHealth");
        for (String text : new String[]{"B +", "Mild asthma since childhood.", "Appendectomy in 2012.", "Penicillin",
                "Salbutamol", "Ventolin", "Asthma", "Blood count, March 2026"}) {
            waitFor(text, () -> visibleText(health.getView()).contains(text));
        }
        // Each pair is the tag of the full list screen a link opens and a text that list must
        // show, in the same order as links.
        String[][] more = {{"AllergiesFragment", "Peanuts"}, {"MedicationFragment", "Ventolin"}, {"MedicalConditionFragment", "Controlled with an inhaler"}};
        View[] links = {health.tvView1, health.tvView2, health.tvView3};
        for (int i = 0; i < 3; i++) {
            links[i].performClick();
            View list = shown(home, more[i][0]).getView();
            String text = more[i][1];
            waitFor(text, () -> visibleText(list).contains(text));
            // Going back must return to the detail screen before the next link is clicked, as the
            // links are views of its health tab.
            home.onBackPressed();
            shown(home, "PatientDetail");
        }

        ((TabLayout) detail.getView().findViewById(R.id.tlUserProfileTabs)).getTabAt(1).select();
        PatientDetailRadHistory history = shown(home, "PatientDetailRadHistory");
        waitFor("the consultations", () -> visibleText(history.getView()).contains("Dr. Sara Khan"));
        // The second row's first name is checked to pin the order of allData.
        assertEquals("Usman", history.allData.get(1).get("personFirstName"));
    }

    @Test
    public void aBlockedPatientsRecordSaysSo() {
        // The block row is stored before sign-in so the record loads already blocked; it pairs
        // doctorID 1 with patientID 8.
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("doctorID", 1L);
        block.put("patientID", 8L);
        backend.store.table("blocked").add(block);
        home = signIn("sara.khan@example.com", "doctor123");
        PatientDetail detail = record("Zainab");
        assertShows(detail.getView(), "Zainab Hussain", "Unblock");
        // While blocked, the insert button must be disabled.
        assertFalse(detail.fabInsert.isEnabled());
        PatientDetailMedicalHealth health = shown(home, "PatientDetailMedicalHealth");
        waitFor("the record", () -> health.mainLayout.getVisibility() == View.VISIBLE);
        // The allergies list must be empty, whether its adapter was never set or set with no rows.
        assertEquals(0, health.recyclerViewAllergies.getAdapter() == null ? 0 : health.recyclerViewAllergies.getAdapter().getItemCount());
    }
}

/*
 * Drives a doctor's home screen through two of its "more" lists: requested calls, and the patient
 * grid with its name filter. Each path ends by touching a row and checking that the detail
 * fragment holds patient login ID 8. This checks the hand-off from list to detail, not only what
 * the list shows.
 */
package com.example.noman.doctorsides.consultations;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.FragmentDoctor.MorePatientsGrid;
import com.example.noman.doctorsides.FragmentDoctor.MorePatientsGridFilter;
import com.example.noman.doctorsides.FragmentDoctor.MorePatientsMissedCalls;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetail;
import com.example.noman.doctorsides.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doctor's requested calls and patients, each opening the patient's record. */
public class PatientListsTest extends ConsultationsTestBase {

    @Test
    public void requestedCallsOpenThePatient() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        home.mFragView.findViewById(R.id.tvRequestedCallsMore).performClick();

        MorePatientsMissedCalls calls = shown(doctor, "MorePatientsMissedCalls");
        waitForRows(calls.recyclerViewMyPatients, 2);
        // Rows are matched by prefix up to the first newline, so the rest of each row's text may
        // vary without failing the check.
        assertTrue(visibleText(row(calls.recyclerViewMyPatients, 0)).startsWith("Mr. Ali Raza\n"));
        assertTrue(visibleText(row(calls.recyclerViewMyPatients, 1)).startsWith("Ms. Zainab Hussain\n"));

        touchRow(calls.recyclerViewMyPatients, 1);
        PatientDetail detail = shown(doctor, "PatientDetail");
        // The login ID is held as a string that may be in decimal form, so it is parsed as a
        // double and truncated to an int before it is compared with 8.
        assertEquals(8, (int) Double.parseDouble(detail.patientLoginID));
    }

    @Test
    public void myPatientsNarrowByNameAndOpenThePatient() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        home.mFragView.findViewById(R.id.tvMyPatientsMore).performClick();

        MorePatientsGrid grid = shown(doctor, "MorePatientsGrid");
        waitForRows(grid.recyclerViewMyPatients, 3);

        // The filter is reached through the activity's options menu, not through a view inside the
        // grid.
        shadowOf(doctor).clickMenuItem(R.id.filterMenuItem);
        MorePatientsGridFilter filter = shown(doctor, "MorePatientsGridFilter");
        type(filter.etSearchName, "zainab");
        filter.tvAdd.performClick();

        // The grid fragment taken before filtering is reused. After the filter's Add, it must drop
        // from three rows to one and be the shown fragment again.
        waitForRows(grid.recyclerViewMyPatients, 1);
        shown(doctor, "MorePatientsGrid");
        assertTrue(visibleText(row(grid.recyclerViewMyPatients, 0)).startsWith("Ms. Zainab Hussain\n"));
        assertTrue(visibleText(row(grid.recyclerViewMyPatients, 0)).contains("Female, Married"));
        touchRow(grid.recyclerViewMyPatients, 0);
        PatientDetail detail = shown(doctor, "PatientDetail");
        assertEquals(8, (int) Double.parseDouble(detail.patientLoginID));
    }
}

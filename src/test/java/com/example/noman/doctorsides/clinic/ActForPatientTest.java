/*
 * Checks that a clinic can act for one of its patients. The More button on the second patient row
 * (Nadia's) puts the activity into a patient mode: the title is her name, clinic-only menu items
 * are hidden, and the emergency call button shows. In that mode the doctor lists are requested for
 * her login id and she can message a doctor who consulted her. Two back presses restore the
 * clinic's patients list, its title and its menu.
 */
package com.example.noman.doctorsides.clinic;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileByPatient;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.FragmentDoctor.PppPatients;
import com.example.noman.doctorsides.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ActForPatientTest extends ClinicTestBase {

    @Test
    public void clinicActsForItsPatientAndComesBack() {
        signInAsClinic();
        PppPatients patients = shown(clinic, "PppPatients");
        // The list must show both seeded patients before row 1, Nadia's, is used.
        rows(patients.recyclerView, 2);
        rowView(patients.recyclerView, 1, MORE).performClick();

        PatientTabHome home = shown(clinic, "PatientTabHome");
        assertEquals("Nadia Parveen", title(clinic));
        assertEquals(View.VISIBLE, clinic.ivSetEmergencyCall.getVisibility());
        for (int item : new int[]{R.id.navPackages, R.id.navBilling, R.id.navAboutUs, R.id.navSettings, R.id.navContact, R.id.navMore}) {
            assertFalse(clinic.navigationView.getMenu().findItem(item).isVisible());
        }
        assertTrue(clinic.navigationView.getMenu().findItem(R.id.navProfile).isVisible());

        // The doctor lists are asked for the patient (the backend echoes the id it was given).
        rows(home.recyclerViewOnlineDoctors, 2);
        // "9" is a string, the login id the app sent for Nadia, echoed back in both doctor lists.
        assertEquals("9", home.onlineDoctorData1.get(0).get("patientLoginID"));
        waitFor("all doctors", () -> !home.allDoctorData2.isEmpty());
        assertEquals("9", home.allDoctorData2.get(0).get("patientLoginID"));

        // Dr. Sara Khan consulted Nadia, so her profile lets Nadia write to her.
        View sara = home.recyclerViewOnlineDoctors.findViewHolderForAdapterPosition(0).itemView;
        tap(home.recyclerViewOnlineDoctors, sara);
        DoctorProfileByPatient profile = shown(clinic, "DoctorProfileByPatient");
        // The profile has loaded once the degree text appears; only then is the message button's
        // state meaningful.
        waitFor("profile", () -> profile.tvDegree.getText().toString().equals("MBBS, FCPS"));
        assertTrue(profile.tvSendMsg.isEnabled());

        clinic.onBackPressed();
        shown(clinic, "PatientTabHome");
        assertEquals("Nadia Parveen", title(clinic));
        // The second back press leaves the patient mode: the title, the emergency button, the home
        // item's title and the billing item all revert to the clinic's.
        clinic.onBackPressed();
        shown(clinic, "PppPatients");
        settle();
        assertEquals("Patients", title(clinic));
        assertEquals(View.GONE, clinic.ivSetEmergencyCall.getVisibility());
        assertEquals("Patients", clinic.navigationView.getMenu().findItem(R.id.navHome).getTitle().toString());
        assertTrue(clinic.navigationView.getMenu().findItem(R.id.navBilling).isVisible());
    }

    private static void tap(View list, View row) {
        // Same tap as in the chat tests: the row's center in list coordinates, DOWN then UP 50 ms
        // apart.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}

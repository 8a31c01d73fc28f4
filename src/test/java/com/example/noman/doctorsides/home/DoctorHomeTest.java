/*
 * Checks the doctor's home tab in four ways: its six lists filled from the backend, and the
 * refresh links reloading them after the store changes. It also checks the local SQLite cache
 * answering by account email and list kind once the backend is stopped. Finally, a token changed
 * on the server leads to the session-expired dialog and sign-out. Row counts go through
 * loadedHome, which waits on each list in a fixed order.
 */
package com.example.noman.doctorsides.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.Models.MySQLiteHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DoctorHomeTest extends HomeTestBase {

    /** Home, once its lists of requested calls, appointments, patients, online, all and home-care doctors have these rows. */
    private static DoctorTabHome loadedHome(PatientLoginMainActivity doctor, int... counts) {
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        waitForRows(home.recyclerViewRequestedCalls, counts[0]);
        waitForRows(home.recyclerViewAppointments, counts[1]);
        waitForRows(home.recyclerViewMyPatients, counts[2]);
        waitForRows(home.recyclerViewOnlineDoctors, counts[3]);
        waitForRows(home.recyclerViewAllDoctors, counts[4]);
        waitForRows(home.recyclerViewHomeCareDoctors, counts[5]);
        return home;
    }

    @Test
    public void doctorHomeShowsItsSixListsAndTheRefreshButtonsLoadThemAgain() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        assertEquals(Arrays.asList("Home", "Consultations", "Appointments", "Chats"), tabs(shown(doctor, "DoctorTab")));
        DoctorTabHome home = loadedHome(doctor, 2, 2, 3, 2, 3, 2);
        // Home loading leaves a latest dialog behind, and that dialog must not be showing.
        Dialog firstTime = ShadowDialog.getLatestDialog();
        assertFalse(firstTime.isShowing());

        assertTrue(rowText(home.recyclerViewRequestedCalls, 0).startsWith("Mr. Ali Raza\nhh:mm\n16 December, 2026"));
        assertEquals("Mr. Ali Raza\nAt hh:mm\n15 January, 2030\nPending\n", rowText(home.recyclerViewAppointments, 0));
        assertTrue(rowText(home.recyclerViewMyPatients, 0).startsWith("Nadia Parveen"));
        assertTrue(rowText(home.recyclerViewOnlineDoctors, 1).startsWith("Dr. Ayesha Malik\nPediatrics"));
        assertTrue(rowText(home.recyclerViewAllDoctors, 1).contains("Dr. Usman Tariq\nDermatology\nMBBS\nEnglish, Urdu, Punjabi\n7+ Years\nFee: \n800 PKR\n"));

        // Adds a third requested call, from patient 10 to doctor 1, directly to the store.
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("callID", 3L);
        call.put("doctorID", 1L);
        call.put("patientID", 10L);
        call.put("dateCreated", "2026-12-17T09:00:00.000Z");
        backend.store.table("requestedCalls").add(call);
        // Putting account 5 online should make the online list grow from two to three after the
        // refresh.
        backend.store.find("accounts", "personLoginID", 5).put("isOnline", 1L);
        home.tvRequestedCallsRefresh.performClick();
        home.tvAppointmentsRefresh.performClick();
        home.tvMyPatientsRefresh.performClick();
        home.tvOnlineDoctorsRefresh.performClick();
        home.tvAllDoctorsRefresh.performClick();
        home.tvHomeCareDoctorsRefresh.performClick();
        // After the refresh, requested calls and online doctors each hold three rows; the other
        // counts are unchanged.
        loadedHome(doctor, 3, 2, 3, 3, 3, 2);
        // The new call from patient 10 must head the requested-calls list.
        assertTrue(rowText(home.recyclerViewRequestedCalls, 0).startsWith("Kamran Ali"));
    }

    @Test
    public void theCacheKeepsTheLastLoadAndShowsItWhenTheServerIsAway() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        loadedHome(doctor, 2, 2, 3, 2, 3, 2);
        // Opens the app's SQLite cache directly to check what the first load stored.
        MySQLiteHelper cache = new MySQLiteHelper(doctor);
        assertEquals(2, cache.getMissedCalls(doctor.email).size());
        assertEquals(3, cache.getMyPatients(doctor.email).size());
        assertEquals(2, cache.getUpcomingAppointments(doctor.email, 1).size());
        // getDoctors takes a list kind first. Kinds 4, 1 and 3 hold 2, 3 and 2 rows, matching the
        // online, all and home-care counts above.
        assertEquals(2, cache.getDoctors(4, doctor.email).size());
        assertEquals(3, cache.getDoctors(1, doctor.email).size());
        assertEquals(2, cache.getDoctors(3, doctor.email).size());
        // Cached rows are kept per account email, so another email gets none.
        assertEquals(0, cache.getDoctors(1, "someone.else@example.com").size());

        // With the backend stopped and the dialogs cleared, a new activity built from the same
        // intent must fill all six lists from the cache alone.
        backend.stop();
        ShadowDialog.reset();
        PatientLoginMainActivity again = Robolectric.buildActivity(PatientLoginMainActivity.class, doctor.getIntent()).setup().get();
        DoctorTabHome cached = loadedHome(again, 2, 2, 3, 2, 3, 2);
        // No dialog at all is raised while the lists load from the cache.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Mr. Ali Raza\nAt hh:mm\n15 January, 2030\nPending\n", rowText(cached.recyclerViewAppointments, 0));
        assertTrue(rowText(cached.recyclerViewAllDoctors, 0).contains("Dr. Sara Khan\nCardiology\nMBBS, FCPS\nEnglish, Urdu\n12+ Years\nFee: \n1000 PKR\nHome visit: \n2500 PKR\n"));
    }

    @Test
    public void aSessionEndedOnTheServerSignsOutFromHome() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = loadedHome(doctor, 2, 2, 3, 2, 3, 2);
        // Replacing the stored token means the app's token no longer matches the server's on its
        // next request.
        backend.store.find("accounts", "personLoginID", 1).put("token", "signed-in-elsewhere");
        home.tvRequestedCallsRefresh.performClick();
        waitFor("expiry", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired. Please sign in again.", ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog finishes the activity, and the next activity is MainActivity on
        // its sign-in fragment.
        waitFor("sign-out", doctor::isFinishing);
        shown(next(doctor, MainActivity.class), "SignInFragment");
    }
}

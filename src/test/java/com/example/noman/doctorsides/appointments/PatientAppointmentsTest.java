/*
 * Signs a patient in and walks their appointment lists: upcoming online, old online with filters,
 * and clinic. The patient then cancels the pending appointment with a reason. The test checks the
 * stored status, the reason, the push sent to the doctor's registered device and, after switching
 * accounts, the doctor's home row showing the cancellation.
 */
package com.example.noman.doctorsides.appointments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabAppointment;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.FragmentDoctor.NewAppointmentFragment;
import com.example.noman.doctorsides.FragmentDoctor.OldAppointmentFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A patient follows and cancels appointments. */
public class PatientAppointmentsTest extends AppTestBase {

    @Test
    public void patientFollowsAppointmentsAndCancelsOneThatTheDoctorThenSeesCancelled() throws Exception {
        // Registering the doctor's device (login "1") gives the cancellation push a destination;
        // pushes.get(0) later assumes it is the first push for that login in this test.
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("registrationID", "phone-of-sara");
        registration.put("loginID", "1");
        backend.store.table("registrations").add(registration);

        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        ((DoctorTab) shown(patient, "DoctorTab")).tabLayout.getTabAt(2).select();
        NewAppointmentFragment online = shown(patient, "NewAppointmentFragment");
        RecyclerView list = online.recyclerView;
        waitFor("upcoming", () -> Ui.row(list, 0) != null);
        // Exactly one upcoming online appointment exists, and its row carries the doctor's name,
        // the comment and a pending status.
        assertEquals(1, list.getAdapter().getItemCount());
        String row = visibleText(Ui.row(list, 0));
        assertTrue(row, row.contains("Dr. Sara Khan") && row.contains("Chest pain follow-up") && row.contains("Pending"));

        // Row 0 exists both before and after the switch to old appointments, so the wait is for
        // the other doctor's name rather than just for a row.
        online.spinnerAppointmentType.setSelection(1);
        waitFor("old", () -> Ui.row(list, 0) != null && visibleText(Ui.row(list, 0)).contains("Dr. Usman Tariq"));
        assertTrue(visibleText(Ui.row(list, 0)).contains("Successfully Prescribed"));
        settle(); // a change of filter may ask twice
        // Filter position 4 leaves no old appointment, so the empty message shows, worded for old
        // appointments.
        online.spinnerType.setSelection(4);
        waitFor("none cancelled", () -> online.tvAppointmentEmpty.getVisibility() == View.VISIBLE);
        assertEquals("You don't have any old appointments", online.tvAppointmentEmpty.getText().toString());

        ((DoctorTabAppointment) shown(patient, "DoctorTabAppointment")).tabLayout.getTabAt(1).select();
        // Tab index 1 holds the clinic list, whose first row belongs to a different doctor.
        OldAppointmentFragment clinic = shown(patient, "OldAppointmentFragment");
        waitFor("clinic", () -> Ui.row(clinic.recyclerView, 0) != null);
        assertTrue(visibleText(Ui.row(clinic.recyclerView, 0)).contains("Dr. Ayesha Malik"));

        ((DoctorTabAppointment) shown(patient, "DoctorTabAppointment")).tabLayout.getTabAt(0).select();
        // The fragment is looked up again after reselecting tab 0 instead of reusing the earlier
        // reference.
        NewAppointmentFragment upcoming = shown(patient, "NewAppointmentFragment");
        waitFor("upcoming again", () -> Ui.row(upcoming.recyclerView, 0) != null);
        settle(); // a change of tab may ask twice
        Ui.choose(upcoming.recyclerView, 0, "Cancel Appointment");
        Ui.answer("Travelling that week");
        waitForToast("Appointment Cancelled");
        // Cancelling removes the row from the upcoming list rather than relabelling it.
        waitFor("row gone", () -> upcoming.recyclerView.getAdapter().getItemCount() == 0);
        Map<String, Object> cancelled = backend.store.find("appointments", "appointmentID", 1);
        // A patient's cancellation is stored as status 3, and the reason goes to
        // patientCommentsRejection, separate from the doctor's rejection fields.
        assertEquals(3L, cancelled.get("status"));
        assertEquals("Travelling that week", cancelled.get("patientCommentsRejection"));
        List<Map<String, Object>> pushes = backend.store.all("pushes", "loginID", "1");
        @SuppressWarnings("unchecked")
        JSONObject push = new JSONObject((String) ((Map<String, Object>) pushes.get(0).get("data")).get("message"));
        assertEquals(12, push.getInt("tag"));
        assertEquals("Ali", push.getString("firstName"));

        patient.signOut();
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        // The doctor's home list still shows the appointment, now labelled as cancelled by the
        // patient.
        waitFor("doctor's list", () -> Ui.row(home.recyclerViewAppointments, 0) != null);
        row = visibleText(Ui.row(home.recyclerViewAppointments, 0));
        assertTrue(row, row.contains("Mr. Ali Raza") && row.contains("Cancelled by Patient"));
    }
}

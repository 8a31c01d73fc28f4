/*
 * Signs a doctor in and answers her appointments through the row menus, checking stored status
 * codes, comments and pushes, and then what the patient and a second doctor see. The first test
 * approves and rejects from the home screen, checks the two pushes, and follows the approved
 * appointment into the patient's upcoming tab. The second test goes through the appointments tabs
 * with the type spinner, the date filter, the detail dialog and the patient profile, and cancels a
 * clinic appointment. Status values asserted across both are 0 while pending, 1 once approved and
 * 2 once rejected by the doctor. device, appointment and push seed or read backend.store tables
 * directly.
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
import com.example.noman.doctorsides.FragmentDoctor.PatientDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A doctor answers appointment requests and follows the appointments. */
public class DoctorAppointmentsTest extends AppTestBase {

    @Test
    public void doctorAnswersRequestsFromHomeAndThePatientSeesTheAnswer() throws Exception {
        // Devices for logins 2 and 8 are registered so that push("2") and push("8") find the
        // messages sent when their appointments are answered.
        device("2", "phone-of-ali");
        device("8", "phone-of-zainab");
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        RecyclerView list = home.recyclerViewAppointments;
        // Waiting for row 1 makes sure both rows are laid out before menus are opened on positions
        // 0 and 1.
        waitFor("appointments", () -> Ui.row(list, 1) != null);

        Ui.choose(list, 0, "Approve");
        // On the home list an empty reason is refused, and the stored status must stay 0, showing
        // that nothing reached the backend.
        Ui.answer("");
        waitForToast("Enter reason");
        assertEquals(0L, appointment(1).get("status"));

        Ui.choose(list, 0, "Approve");
        Ui.answer("Bring your last ECG");
        waitForToast("Appointment Approved");
        // Approval must update the row in place and store status 1 with the text in
        // doctorCommentsApproval.
        waitFor("approved row", () -> visibleText(Ui.row(list, 0)).contains("Approved"));
        assertEquals(1L, appointment(1).get("status"));
        assertEquals("Bring your last ECG", appointment(1).get("doctorCommentsApproval"));

        // An approved appointment offers "Cancel" in place of approve, which rejects it.
        Ui.choose(list, 1, "Cancel");
        Ui.answer("Clinic closed that day");
        waitForToast("Appointment Rejected");
        // Rejection stores status 2 and keeps the reason in doctorCommentsRejection, a separate
        // field from the approval comment.
        waitFor("rejected row", () -> visibleText(Ui.row(list, 1)).contains("Cancelled by Doctor"));
        assertEquals(2L, appointment(2).get("status"));
        assertEquals("Clinic closed that day", appointment(2).get("doctorCommentsRejection"));

        // Each patient's last push is read separately: login 2 gets tag 10 with the appointment
        // date and the doctor's first name, login 8 gets tag 11 with isRad as the string "1", not
        // a number.
        assertEquals(10, push("2").getInt("tag"));
        assertEquals("2030-01-15", push("2").getString("date"));
        assertEquals("Sara", push("2").getString("firstName"));
        assertEquals(11, push("8").getInt("tag"));
        assertEquals("1", push("8").getString("isRad"));

        // Both roles sign in through PatientLoginMainActivity, so the doctor signs out before the
        // patient signs in.
        doctor.signOut();
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        DoctorTab tabs = shown(patient, "DoctorTab");
        // Tab index 2 of the patient's DoctorTab holds the appointment lists.
        tabs.tabLayout.getTabAt(2).select();
        NewAppointmentFragment mine = shown(patient, "NewAppointmentFragment");
        waitFor("patient's appointments", () -> Ui.row(mine.recyclerView, 0) != null);
        String row = visibleText(Ui.row(mine.recyclerView, 0));
        assertTrue(row, row.contains("Dr. Sara Khan") && row.contains("Approved"));
        Ui.row(mine.recyclerView, 0).performClick();
        // Tapping the row opens a details dialog, and all text under its decor view is collected
        // for the check.
        String details = visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("Status: Approved by Doctor") && details.contains("Bring your last ECG"));
    }

    @Test
    public void doctorFollowsAppointmentsInTheTabsWithFiltersDetailsAndProfiles() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        // The "more" link is polled until visible, since it appears only after home's appointments
        // are shown.
        waitFor("home's appointments", () -> home.tvAppointmentsMore.getVisibility() == View.VISIBLE);
        home.tvAppointmentsMore.performClick();
        NewAppointmentFragment online = shown(doctor, "NewAppointmentFragment");
        RecyclerView list = online.recyclerView;
        // Home's two cached rows show first; the server's online list then replaces them
        waitFor("online appointments", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && Ui.row(list, 0) != null);
        String row = visibleText(Ui.row(list, 0));
        assertTrue(row, row.contains("Mr. Ali Raza") && row.contains("15 January, 2030") && row.contains("Pending"));
        // With one online appointment there is no laid-out view at position 1, so row returns
        // null.
        assertEquals(null, Ui.row(list, 1));

        Ui.row(list, 0).performClick();
        String details = visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(details, details.contains("Appointment Information") && details.contains("Status: Pending")
                && details.contains("Chest pain follow-up"));
        // The details dialog is closed before the row menu is opened.
        ShadowDialog.getLatestDialog().dismiss();

        // The tab accepts an empty comment.
        Ui.choose(list, 0, "Approve");
        Ui.answer("");
        waitForToast("Appointment Approved");
        waitFor("approved row", () -> visibleText(Ui.row(list, 0)).contains("Approved"));
        // Unlike the home list, this tab accepts an empty comment, and appointment 1 must now be
        // stored as approved.
        assertEquals(1L, backend.store.find("appointments", "appointmentID", 1).get("status"));

        // Filter position 1 shows the pending appointments, and none remain after the approval;
        // settle then lets any repeated request finish before the message is read.
        online.spinnerType.setSelection(1);
        waitFor("no pending", () -> online.tvAppointmentEmpty.getVisibility() == View.VISIBLE);
        settle();
        assertEquals("You don't have any scheduled appointments", online.tvAppointmentEmpty.getText().toString());
        // Filter position 2 brings the approved row back.
        online.spinnerType.setSelection(2);
        waitFor("approved", () -> Ui.row(list, 0) != null);
        settle(); // a change of filter may ask twice
        // A date with no appointments empties the list, and ivRemove clears the date so the row
        // returns.
        online.etDate.setText("2030-01-16");
        waitFor("none that day", () -> online.tvAppointmentEmpty.getVisibility() == View.VISIBLE);
        online.ivRemove.performClick();
        waitFor("the day cleared", () -> Ui.row(list, 0) != null);

        Ui.choose(list, 0, "View Profile");
        PatientDetail profile = shown(doctor, "PatientDetail");
        // patientID2 is parsed with Double.parseDouble and cast, so a form such as "2.0" passes as
        // well as "2"; it must name patient 2.
        assertEquals(2, (int) Double.parseDouble(profile.getArguments().getString("patientID2")));
        // Going back leaves the appointments tabs in place, where DoctorTabAppointment is looked
        // up next.
        doctor.onBackPressed();

        DoctorTabAppointment appointments = shown(doctor, "DoctorTabAppointment");
        appointments.tabLayout.getTabAt(1).select();
        OldAppointmentFragment clinic = shown(doctor, "OldAppointmentFragment");
        waitFor("clinic appointments", () -> Ui.row(clinic.recyclerView, 0) != null);
        row = visibleText(Ui.row(clinic.recyclerView, 0));
        assertTrue(row, row.contains("Ms. Zainab Hussain") && row.contains("Approved"));
        // On an approved clinic row, "Cancel" rejects it, and appointment 2 must be stored with
        // status 2.
        Ui.choose(clinic.recyclerView, 0, "Cancel");
        Ui.answer("");
        waitForToast("Appointment Rejected");
        assertEquals(2L, backend.store.find("appointments", "appointmentID", 2).get("status"));

        // Spinner position 1 switches to old clinic appointments, and this doctor has none.
        clinic.spinnerAppointmentType.setSelection(1);
        waitFor("no old clinic appointments", () -> clinic.tvAppointmentEmpty.getVisibility() == View.VISIBLE);
        assertEquals("You don't have any old appointments", clinic.tvAppointmentEmpty.getText().toString());

        doctor.signOut();
        // A second doctor account signs in, and its old online appointments must include one shown
        // as "Successfully Prescribed".
        PatientLoginMainActivity other = signIn("usman.tariq@example.com", "doctor123");
        ((DoctorTab) shown(other, "DoctorTab")).tabLayout.getTabAt(2).select();
        NewAppointmentFragment past = shown(other, "NewAppointmentFragment");
        past.spinnerAppointmentType.setSelection(1);
        waitFor("old appointments", () -> Ui.row(past.recyclerView, 0) != null
                && visibleText(Ui.row(past.recyclerView, 0)).contains("Successfully Prescribed"));
    }

    /**
     * Both IDs are stored as strings, matching the string lookup that push does on the pushes
     * table.
     */
    private void device(String loginID, String registrationID) {
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("registrationID", registrationID);
        registration.put("loginID", loginID);
        backend.store.table("registrations").add(registration);
    }

    /**
     * Looked up on each call, so every assertion sees the status stored at that moment.
     */
    private Map<String, Object> appointment(long id) {
        return backend.store.find("appointments", "appointmentID", id);
    }

    /** The last push sent to this person, as the device reads it. */
    @SuppressWarnings("unchecked")
    private JSONObject push(String loginID) throws Exception {
        // Takes the last push for this login; with no push for that login, get(-1) throws instead
        // of returning null.
        List<Map<String, Object>> pushes = backend.store.all("pushes", "loginID", loginID);
        return new JSONObject((String) ((Map<String, Object>) pushes.get(pushes.size() - 1).get("data")).get("message"));
    }
}

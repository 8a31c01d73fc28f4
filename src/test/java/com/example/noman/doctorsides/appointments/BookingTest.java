/*
 * Drives a signed-in patient from a doctor's profile into the booking screens and checks both what
 * the app shows and what the test backend stores. The first test books an online slot and then a
 * clinic slot. It reads back the stored appointment rows, each side's server list and the push
 * payload. The second test changes the backend after the slot list has loaded, so each booking
 * attempt meets a different refusal. openBooking and pickDay are static so that ScheduleTest can
 * reach the booking screen the same way, while hold, last and list work directly on backend.store
 * and backend.call.
 */
package com.example.noman.doctorsides.appointments;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileByPatient;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.FragmentDoctor.SetAppointment;
import com.example.noman.doctorsides.FragmentDoctor.SetAppointment1RaD;
import com.example.noman.doctorsides.FragmentDoctor.SetAppointment2Clinic;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A patient books appointments from a doctor's profile. */
public class BookingTest extends AppTestBase {

    @Test
    public void patientBooksAnOnlineAndAClinicAppointment() throws Exception {
        // Registers a device for login ID "1" before sign-in; the push checked further down is
        // read back from the pushes table that this booking writes to.
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("registrationID", "phone-of-sara");
        device.put("loginID", "1");
        backend.store.table("registrations").add(device);
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        SetAppointment booking = openBooking(patient);

        // The online tab is the one shown when the booking screen opens; the clinic tab is reached
        // later by selecting tab index 1.
        SetAppointment1RaD online = shown(patient, "SetAppointment1RaD");
        // The returned date must match the stored appointmentDate once a UTC-midnight suffix is
        // added, e.g. "2030-01-15" is stored as "2030-01-15T00:00:00.000Z".
        String day = pickDay(online.recyclerViewArticles, online.allArticlesData);
        RecyclerView slots = online.recyclerView;
        waitFor("slots", () -> Ui.row(slots, 0) != null);
        // The chosen day offers exactly six slots; slot 0 is the 09:00:00 start asserted below.
        assertEquals(6, slots.getAdapter().getItemCount());
        assertTrue(visibleText(Ui.row(slots, 0)).contains("Available"));
        // Tapping a free slot opens a comment dialog; Ui.answer types into its text field and
        // presses the positive button.
        Ui.row(slots, 0).performClick();
        Ui.answer("Palpitations at night");
        waitForToast("Request for appointment has been sent");
        // The same row must switch to "Booked" without a reload, and a second tap must be turned
        // away with a toast instead of sending another request.
        waitFor("booked", () -> visibleText(Ui.row(slots, 0)).contains("Booked"));
        Ui.row(slots, 0).performClick();
        waitForToast("Already Booked.");

        // last takes the final row, which works because a booking appends to the table; status 0
        // is the unanswered state that the doctor's approval later changes to 1.
        Map<String, Object> made = last("appointments");
        assertEquals(day + "T00:00:00.000Z", made.get("appointmentDate"));
        assertEquals("09:00:00", made.get("startTime"));
        assertEquals(0L, made.get("status"));
        assertEquals("Palpitations at night", made.get("patientComments"));
        // list asks for page 0 with isRad 0, so both the doctor's list (ID 1) and the patient's
        // list (ID 2) must include the new online appointment's comment text.
        assertTrue(list("getDoctorAppointmentNewFilter", "doctorID", 1).contains("Palpitations at night"));
        assertTrue(list("getPatientAppointmentsNewFilter", "patientID", 2).contains("Palpitations at night"));
        // The push row's data map holds the message as a JSON string, which is parsed so that its
        // tag, date, start time and the patient's first name can be checked.
        @SuppressWarnings("unchecked")
        JSONObject push = new JSONObject((String) ((Map<String, Object>) last("pushes").get("data")).get("message"));
        assertEquals(9, push.getInt("tag"));
        assertEquals(day, push.getString("date"));
        assertEquals("09:00:00", push.getString("startTime"));
        assertEquals("Ali", push.getString("firstName"));

        // day is reassigned because the clinic tab offers its own list of dates.
        booking.tabLayout.getTabAt(1).select();
        SetAppointment2Clinic clinic = shown(patient, "SetAppointment2Clinic");
        day = pickDay(clinic.recyclerViewArticles, clinic.allArticlesData);
        // The address text arrives after the fragment is shown, so it is polled instead of
        // asserted at once.
        waitFor("clinic address", () -> "Clinic Address: 12 Mall Road Lahore, Pakistan".equals(clinic.tvAddress.getText().toString()));
        waitFor("clinic slots", () -> Ui.row(clinic.recyclerView, 0) != null);
        Ui.row(clinic.recyclerView, 1).performClick();
        // An empty comment still sends the clinic request; slot index 1 here is the 10:30:00
        // start.
        Ui.answer("");
        waitForToast("Request for appointment has been sent");
        made = last("appointments");
        // Clinic bookings are stored with isRad 1, unlike the isRad 0 online ones that list
        // queries.
        assertEquals(1L, made.get("isRad"));
        assertEquals(day + "T00:00:00.000Z", made.get("appointmentDate"));
        assertEquals("10:30:00", made.get("startTime"));
    }

    @Test
    public void theServerRefusesTakenTimesShortBalanceAndBlockedPatients() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        openBooking(patient);
        SetAppointment1RaD online = shown(patient, "SetAppointment1RaD");
        String day = pickDay(online.recyclerViewArticles, online.allArticlesData);
        RecyclerView slots = online.recyclerView;
        waitFor("slots", () -> Ui.row(slots, 2) != null);
        // Baseline row count: of the four attempts below, none adds a row, and only the two hold
        // calls insert, so the table must end exactly two rows larger.
        int before = backend.store.table("appointments").size();

        // Since the list was loaded: another patient took 09:00, Ali booked 09:30 with another
        // doctor, his balance fell below the fee, and the doctor blocked him.
        hold(1, 8, day, "09:00:00");
        // Slot 0 is 09:00, the time that hold has just given to doctor 1 with another patient (ID
        // 8).
        Ui.row(slots, 0).performClick();
        Ui.answer("");
        waitForToast("Sorry, appointment has already set");

        // Doctor 6 and patient 2 at 09:30 make slot 1 clash with the patient's own existing
        // appointment.
        hold(6, 2, day, "09:30:00");
        Ui.row(slots, 1).performClick();
        Ui.answer("");
        waitForToast("Sorry, you have already an appointment at this time");

        // find returns the stored row map itself, so put changes the balance that the server
        // checks on the next request.
        backend.store.find("accounts", "personLoginID", 2).put("balance", 999L);
        Ui.row(slots, 2).performClick();
        Ui.answer("");
        waitForToast("Sorry, you don't have enough balance for this appointment");

        // The refusal for a blocked patient comes as an AlertDialog rather than a toast, so the
        // latest dialog's text is polled.
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("doctorID", 1L);
        block.put("patientID", 2L);
        backend.store.table("blocked").add(block);
        Ui.row(slots, 2).performClick();
        Ui.answer("");
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && visibleText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You cannot schedule appointment of this doctor"));

        assertEquals(before + 2, backend.store.table("appointments").size());
        // After every refusal, slot 2 must still read as available.
        assertTrue(visibleText(Ui.row(slots, 2)).contains("Available"));
    }

    /** From the patient's Home: the first doctor of the full list (Dr. Sara Khan), then "appointment". */
    static SetAppointment openBooking(PatientLoginMainActivity patient) {
        // The all-doctors list is tapped with Ui.touch, a down/up touch pair at the row's centre,
        // rather than performClick, because that list reacts to touch events.
        PatientTabHome home = shown(patient, "PatientTabHome");
        waitFor("doctors", () -> Ui.row(home.recyclerViewAllDoctors, 0) != null);
        Ui.touch(home.recyclerViewAllDoctors, 0);
        DoctorProfileByPatient profile = shown(patient, "DoctorProfileByPatient");
        // The appointment link is tapped only once the profile's main layout is visible.
        waitFor("the profile", () -> profile.mainLayout.getVisibility() == View.VISIBLE);
        profile.tvSetAppointment.performClick();
        return shown(patient, "SetAppointment");
    }

    /** Picks the second date offered (never today) and returns it as yyyy-MM-dd. */
    static String pickDay(RecyclerView dates, List<JSONObject> offered) {
        // Position 1 is used, so at least two dates must be laid out; the date string comes from
        // the same list and index that the adapter shows.
        waitFor("dates", () -> Ui.row(dates, 1) != null);
        Ui.row(dates, 1).performClick();
        return offered.get(1).optString("date");
    }

    /** An appointment that holds the time, made outside this run of the app. */
    private void hold(long doctorID, long patientID, String day, String time) {
        // The row mirrors the app's own appointment fields: status 0, online (isRad 0) and the
        // date in UTC-midnight form, so the server treats that time as taken.
        Map<String, Object> appointment = new LinkedHashMap<>();
        appointment.put("doctorID", doctorID);
        appointment.put("patientID", patientID);
        appointment.put("status", 0L);
        appointment.put("isRad", 0L);
        appointment.put("appointmentDate", day + "T00:00:00.000Z");
        appointment.put("startTime", time);
        backend.store.insert("appointments", "appointmentID", appointment);
    }

    /**
     * Assumes the table is non-empty; on an empty table get(-1) throws IndexOutOfBoundsException.
     */
    private Map<String, Object> last(String table) {
        List<Map<String, Object>> rows = backend.store.table(table);
        return rows.get(rows.size() - 1);
    }

    /** One side's upcoming online appointments, as the server lists them. */
    private String list(String method, String side, int id) {
        // The JSON is built by hand with the ID as a string, e.g.
        // list("getDoctorAppointmentNewFilter", "doctorID", 1) sends
        // {"doctorID":"1","page":0,"isRad":0}; the data field is returned as text so that callers
        // can search it with contains.
        return backend.call(method, "{\"" + side + "\":\"" + id + "\",\"page\":0,\"isRad\":0}").get("data").toString();
    }
}

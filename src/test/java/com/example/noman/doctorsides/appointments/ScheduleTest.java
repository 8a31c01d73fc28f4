/*
 * Drives a doctor's schedule editor through adding, editing and deleting online and clinic time
 * ranges, then checks which dates a patient is offered. The editor's date validation and the day
 * checkboxes enabled by the chosen range are checked along the way. Every change is read back from
 * the schedules table in the stored form: day number, times with seconds and UTC-midnight dates.
 * The default time zone is set to GMT+05:00 for the test and restored afterwards from the zone
 * captured when the instance was created.
 */
package com.example.noman.doctorsides.appointments;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleInsert1RaD;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleInsert2Clinic;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleSet;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleSet1RaD;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleSet2Clinic;
import com.example.noman.doctorsides.FragmentDoctor.SetAppointment1RaD;
import com.example.noman.doctorsides.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doctor sets the times a patient can book. */
public class ScheduleTest extends AppTestBase {

    /**
     * JUnit builds a new instance per test, so this holds the zone in force before the test
     * changed it.
     */
    private final TimeZone machineZone = TimeZone.getDefault();

    @After
    public void backToTheZoneOfTheMachine() {
        // Restores the default zone so that later tests in the same JVM do not run at GMT+05:00.
        TimeZone.setDefault(machineZone);
    }

    /** In the app's home zone (Pakistan), where the online schedule's times are not UTC. */
    @Test
    public void doctorAddsEditsAndDeletesTimesAndPatientsBookThem() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        // The schedule screen is opened through the navigation menu item, as a tap on the drawer
        // would open it.
        doctor.navigationView.getMenu().performIdentifierAction(R.id.navSchedule, 0);
        shown(doctor, "DoctorScheduleSet");
        DoctorScheduleSet1RaD online = shown(doctor, "DoctorScheduleSet1RaD");
        waitFor("schedule", () -> online.expandList.getVisibility() == View.VISIBLE);
        // There are seven day groups, starting with Monday at index 0, so Tuesday is 1 and
        // Thursday is 3.
        assertEquals(7, online.expandList.getExpandableListAdapter().getGroupCount());
        assertEquals("Monday", online.expandList.getExpandableListAdapter().getGroup(0));

        online.fabInsert.performClick();
        DoctorScheduleInsert1RaD add = shown(doctor, "DoctorScheduleInsert1RaD");
        // An end date before the start date must be refused with an error on the end-date field.
        add.etMinDate.setText("2027-01-10");
        add.etMaxDate.setText("2027-01-01");
        shadowOf(doctor).clickMenuItem(R.id.addMenuItem);
        assertEquals("Invalid End Date", add.tiMaxDate.getError().toString());
        // Friday 29 January to Tuesday 2 February offers Friday to Tuesday.
        add.etMinDate.setText("2027-01-29");
        add.etMaxDate.setText("2027-02-02");
        // The checkboxes follow the same Monday-first numbering (chk2 is Tuesday), and only days
        // inside the range are enabled.
        assertTrue(add.chk1.isEnabled() && add.chk2.isEnabled() && !add.chk3.isEnabled() && add.chk5.isEnabled());
        add.etMinDate.setText("2027-01-04");
        add.etMaxDate.setText("2027-03-31");
        add.etStartTime.setText("14:00");
        add.etEndTime.setText("16:00");
        // With a range covering every weekday but no day ticked, saving is refused with a toast.
        shadowOf(doctor).clickMenuItem(R.id.addMenuItem);
        waitForToast("Please select at least a day");
        add.chk2.setChecked(true);
        shadowOf(doctor).clickMenuItem(R.id.addMenuItem);
        waitFor("added", () -> "Schedule Added".equals(snackbar(doctor)));
        // The stored row has day 2 for Tuesday, the start time with seconds added, and the end
        // date as UTC midnight.
        Map<String, Object> added = last();
        assertEquals(2L, added.get("day"));
        assertEquals("14:00:00", added.get("startTime"));
        assertEquals("2027-03-31T00:00:00.000Z", added.get("dateTo"));

        DoctorScheduleSet1RaD reloaded = shown(doctor, "DoctorScheduleSet1RaD");
        // The Tuesday entry is found by its date range, shown as "04 January, 2027 to 31 March,
        // 2027".
        View tuesday = child(reloaded.expandList, 1, "04 January, 2027 to 31 March, 2027");
        tuesday.findViewById(R.id.ivEdit).performClick();
        DoctorScheduleInsert1RaD edit = shown(doctor, "DoctorScheduleInsert1RaD");
        assertTrue(edit.chk2.isChecked());
        // When editing, the entry's day stays ticked and locked.
        assertFalse(edit.chk2.isEnabled());
        edit.etEndTime.setText("17:00");
        shadowOf(doctor).clickMenuItem(R.id.addMenuItem);
        waitFor("updated", () -> "Schedule Updated".equals(snackbar(doctor)));
        // added still refers to the same stored map, so these checks show that the update changed
        // the existing row rather than adding one.
        assertEquals("14:00:00", added.get("startTime"));
        assertEquals("17:00:00", added.get("endTime"));

        DoctorScheduleSet1RaD again = shown(doctor, "DoctorScheduleSet1RaD");
        waitFor("reloaded", () -> again.expandList.getVisibility() == View.VISIBLE);
        // The seeded Monday entry is deleted; its row (key column sceduleID) must be gone and
        // group 0 left with no children.
        child(again.expandList, 0, "01 January, 2026 to 31 December, 2035").findViewById(R.id.ivDelete).performClick();
        waitFor("deleted", () -> "Schedule Deleted".equals(snackbar(doctor)));
        assertEquals(null, backend.store.find("schedules", "sceduleID", 1));
        assertEquals(0, again.expandList.getExpandableListAdapter().getChildrenCount(0));

        // The clinic tab: a day's "Add" fixes the day.
        ((DoctorScheduleSet) shown(doctor, "DoctorScheduleSet")).tabLayout.getTabAt(1).select();
        DoctorScheduleSet2Clinic clinic = shown(doctor, "DoctorScheduleSet2Clinic");
        waitFor("clinic schedule", () -> clinic.expandList.getVisibility() == View.VISIBLE);
        // The add icon on Thursday's group opens the clinic editor with chk4 already ticked.
        group(clinic.expandList, 3).findViewById(R.id.ivAdd).performClick();
        DoctorScheduleInsert2Clinic thursday = shown(doctor, "DoctorScheduleInsert2Clinic");
        assertTrue(thursday.chk4.isChecked());
        thursday.etMinDate.setText("2027-01-01");
        thursday.etMaxDate.setText("2027-06-30");
        thursday.etStartTime.setText("18:00");
        // An end time of 00:00 is accepted and stored as "00:00:00", and the row is saved with
        // isRad 1.
        thursday.etEndTime.setText("00:00");
        shadowOf(doctor).clickMenuItem(R.id.addMenuItem);
        waitFor("clinic added", () -> "Schedule Added".equals(snackbar(doctor)));
        assertEquals(4L, last().get("day"));
        assertEquals("00:00:00", last().get("endTime"));
        assertEquals(1L, last().get("isRad"));

        doctor.signOut();
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        BookingTest.openBooking(patient);
        SetAppointment1RaD booking = shown(patient, "SetAppointment1RaD");
        // Twenty-five dates are offered; 4 January, a Monday, is absent because the Monday entry
        // was deleted and the new range ticks only Tuesday.
        waitFor("dates", () -> booking.allArticlesData.size() == 25);
        List<String> dates = new ArrayList<>();
        for (JSONObject date : booking.allArticlesData) dates.add(date.getString("date"));
        assertTrue(dates.toString(), dates.contains("2027-01-05") && dates.contains("2027-01-06") && !dates.contains("2027-01-04"));
    }

    private Map<String, Object> last() {
        // Assumes at least one schedule row; an empty table makes get(-1) throw.
        List<Map<String, Object>> rows = backend.store.table("schedules");
        return rows.get(rows.size() - 1);
    }

    private static String snackbar(PatientLoginMainActivity activity) {
        // Reads the design library's snackbar text view under the activity's window, or returns
        // null when no snackbar is shown.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static View group(ExpandableListView list, int group) {
        // getChildAt indexes laid-out rows, not groups, so the index matches the group only while
        // every group above is laid out and collapsed.
        waitFor("day " + group, () -> list.getChildAt(group) != null);
        return list.getChildAt(group);
    }

    /** The shown time of the day whose dates read so, with the day opened. */
    private static View child(ExpandableListView list, int group, String dates) {
        // A one-element array lets the lambda record the match, since it cannot assign a local
        // variable.
        View[] found = new View[1];
        waitFor(dates, () -> {
            // The group is expanded again on each poll until its children are laid out; if several
            // rows match, the last one wins.
            list.expandGroup(group);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (visibleText(list.getChildAt(i)).contains(dates)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}

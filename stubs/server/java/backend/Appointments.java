/*
 * Part of the backend replacement (see Backend): doctors' schedules and the appointments booked on
 * them. An appointment's status is 0 pending, 1 approved, 2 rejected by the doctor, 3 cancelled by
 * the patient, 4 prescribed; "new" lists hold today and later, "old" lists earlier days.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Appointments {

    static void register(Backend b) {
        Store store = b.store;
        b.on("getDoctorAppointmentNewFilter", r -> list(store, r, "doctorID", "patientID", true));
        b.on("getDoctorAppointmentOldFilter", r -> list(store, r, "doctorID", "patientID", false));
        b.on("getPatientAppointmentsNewFilter", r -> list(store, r, "patientID", "doctorID", true));
        b.on("getPatientAppointmentOldFilter", r -> list(store, r, "patientID", "doctorID", false));
    }

    /** A page of one person's appointments, each with the other party's person fields. */
    static Map<String, Object> list(Store store, Request r, String self, String other, boolean upcoming) {
        String today = People.iso(new Date()).substring(0, 10);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> appointment : store.all("appointments", self, r.str(self))) {
            String day = ((String) appointment.get("appointmentDate")).substring(0, 10);
            if (upcoming != (day.compareTo(today) >= 0)) continue;
            if (r.fields.containsKey("isRad") && !Store.same(appointment.get("isRad"), r.str("isRad"))) continue;
            if (!r.str("date").isEmpty() && !day.equals(r.str("date"))) continue;
            if (!r.str("status").isEmpty() && !Store.same(appointment.get("status"), r.str("status"))) continue;
            Map<String, Object> row = People.person(store, appointment.get(other));
            row.putAll(appointment);
            rows.add(row);
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparing(
                (Map<String, Object> row) -> row.get("appointmentDate") + " " + row.get("startTime"));
        rows.sort(upcoming ? byTime : byTime.reversed());
        return Backend.data(Backend.page(rows, r));
    }
}

/*
 * Part of the backend replacement (see Backend): consultations (a call between a doctor and a
 * patient, and the prescription written for it), the patients a doctor has consulted, and the calls
 * a doctor missed.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Consultations {

    static void register(Backend b) {
        Store store = b.store;
        b.on("getPrescriptionDoctor", r -> prescriptions(store, r, "prescriptionDoctorID", "prescriptionPatientID", r.str("doctorID")));
        b.on("getPrescriptionPatient", r -> prescriptions(store, r, "prescriptionPatientID", "prescriptionDoctorID", r.str("patientID")));

        b.on("getPatientDoctor", r -> {
            Map<Object, Map<String, Object>> patients = new LinkedHashMap<>();
            for (Map<String, Object> c : newestFirst(store.all("consultations", "prescriptionDoctorID", r.str("doctorID")))) {
                String patient = Store.text(c.get("prescriptionPatientID"));
                if (patients.containsKey(patient) || !kept(store, r, patient, c)) continue;
                Map<String, Object> row = People.person(store, patient);
                row.put("patientID", c.get("prescriptionPatientID"));
                row.put("prescriptionPatientID", c.get("prescriptionPatientID"));
                row.put("dateCreated", c.get("prescriptionStartTime"));
                patients.put(patient, row);
            }
            return Backend.data(Backend.page(new ArrayList<>(patients.values()), r));
        });

        b.on("getRequestedCalls", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> call : store.all("requestedCalls", "doctorID", r.str("doctorID"))) {
                Map<String, Object> row = People.person(store, call.get("patientID"));
                row.put("patientID", call.get("patientID"));
                row.put("dateCreated", call.get("dateCreated"));
                rows.add(row);
            }
            rows.sort(Comparator.comparing((Map<String, Object> row) -> (String) row.get("dateCreated")).reversed());
            return Backend.data(Backend.page(rows, r));
        });
    }

    /** A page of one person's consultations, newest first, each with the other party's person fields. */
    static Map<String, Object> prescriptions(Store store, Request r, String self, String other, String id) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : newestFirst(store.all("consultations", self, id))) {
            if (!kept(store, r, c.get(other), c)) continue;
            Map<String, Object> row = People.person(store, c.get(other));
            row.putAll(c);
            rows.add(row);
        }
        return Backend.data(Backend.page(rows, r));
    }

    /** Whether the request's name search (on the other party) and date keep the consultation. */
    static boolean kept(Store store, Request r, Object otherID, Map<String, Object> c) {
        Map<String, Object> other = store.find("accounts", "personLoginID", otherID);
        String name = (other.get("personFirstName") + " " + other.get("personLastName")).toLowerCase();
        return (r.str("searchNameDoctor").isEmpty() || name.contains(r.str("searchNameDoctor").toLowerCase()))
                && (r.str("date").isEmpty() || ((String) c.get("prescriptionStartTime")).startsWith(r.str("date")));
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> consultations) {
        consultations.sort(Comparator.comparing((Map<String, Object> c) -> (String) c.get("prescriptionStartTime")).reversed());
        return consultations;
    }
}

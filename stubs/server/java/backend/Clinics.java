/*
 * Part of the backend replacement (see Backend): a clinic's own patients, who have no login of
 * their own; the clinic acts for them. The consultations made for them carry the clinic's id
 * (clinicID), and the clinic is billed each consultation's fee.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Clinics {

    static void register(Backend b) {
        Store store = b.store;
        b.on("getAllClinicPatients", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> patient : store.all("accounts", "clinicID", r.str("clinicId"))) {
                String name = name(patient);
                if (!r.str("name").isEmpty() && !name.toLowerCase().contains(r.str("name").toLowerCase())) continue;
                if (!r.str("cnic").isEmpty() && !Store.text(patient.get("cnic")).contains(r.str("cnic"))) continue;
                if (!r.str("mobileNumber").isEmpty() && !Store.text(patient.get("personAlternativeEmail")).contains(r.str("mobileNumber"))) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", name);
                row.put("cnic", patient.get("cnic"));
                row.put("mobileNumber", patient.get("personAlternativeEmail"));
                row.put("personMediaURL", patient.get("personMediaURL"));
                row.put("personLoginID", patient.get("personLoginID"));
                rows.add(0, row);
            }
            return Backend.data(Backend.page(rows, r));
        });

        b.on("signUpPatientLocalClinic", r -> {
            String name = r.str("name").trim();
            int space = name.indexOf(' ');
            Map<String, Object> patient = new LinkedHashMap<>();
            for (String key : new String[]{"personSalutatuion", "personMiddleName", "personDOB", "personGender",
                    "personMaritalStatus", "personMediaURL", "personNationalRegistration", "promoCode"}) {
                patient.put(key, "");
            }
            patient.put("loginEmail", "");
            patient.put("loginPassword", "");
            patient.put("personIsDoctor", 0L);
            patient.put("personIsPatient", 1L);
            patient.put("personIsAdmin", 0L);
            patient.put("isApproved", 1L);
            patient.put("deleted", 0L);
            patient.put("balance", 0L);
            patient.put("personFirstName", space < 0 ? name : name.substring(0, space));
            patient.put("personLastName", space < 0 ? "" : name.substring(space + 1).trim());
            patient.put("personAlternativeEmail", r.str("mobileNumber").isEmpty() ? r.str("phone") : r.str("mobileNumber"));
            patient.put("personDateCreated", People.now());
            patient.put("personDateModified", patient.get("personDateCreated"));
            patient.put("clinicID", (long) r.num("clinicId"));
            patient.put("cnic", r.str("cnic"));
            Map<String, Object> reply = Backend.success();
            reply.put("last_id", store.insert("accounts", "personLoginID", patient));
            return reply;
        });

        b.on("getClinicConsultationDetails", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : consultations(store, r)) {
                Map<String, Object> patient = store.find("accounts", "personLoginID", c.get("prescriptionPatientID"));
                if (!r.str("cnic").isEmpty() && !Store.text(patient.get("cnic")).contains(r.str("cnic"))) continue;
                Map<String, Object> row = People.person(store, c.get("prescriptionDoctorID"));
                row.putAll(c);
                row.put("patientName", name(patient));
                row.put("cnic", patient.get("cnic"));
                rows.add(row);
            }
            return Backend.data(Backend.page(rows, r));
        });

        b.on("getClinicBillingDetail", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : consultations(store, r)) {
                Map<String, Object> row = People.person(store, c.get("prescriptionDoctorID"));
                row.put("prescriptionID", c.get("prescriptionID"));
                row.put("timeDate", c.get("prescriptionStartTime"));
                row.put("patientName", name(store.find("accounts", "personLoginID", c.get("prescriptionPatientID"))));
                row.put("amount", c.get("fee"));
                rows.add(row);
            }
            return Backend.data(Backend.page(rows, r));
        });
    }

    static String name(Map<String, Object> person) {
        return (person.get("personFirstName") + " " + person.get("personLastName")).trim();
    }

    static String fullName(Map<String, Object> person) {
        String middle = Store.text(person.get("personMiddleName"));
        return middle == null || middle.isEmpty() ? name(person) : person.get("personFirstName") + " " + middle + " " + person.get("personLastName");
    }

    /**
     * The clinic's consultations, newest first, that the request's days (sdate to edate, each
     * "yyyy-MM-dd" and either left out), doctor name (dname) and patient name (pname) keep.
     */
    static List<Map<String, Object>> consultations(Store store, Request r) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> c : Consultations.newestFirst(store.all("consultations", "clinicID", r.str("clinicId")))) {
            String day = ((String) c.get("prescriptionStartTime")).substring(0, 10);
            if (!r.str("sdate").isEmpty() && day.compareTo(r.str("sdate")) < 0) continue;
            if (!r.str("edate").isEmpty() && day.compareTo(r.str("edate")) > 0) continue;
            String doctorName = fullName(store.find("accounts", "personLoginID", c.get("prescriptionDoctorID")));
            if (!r.str("dname").isEmpty() && !doctorName.toLowerCase().contains(r.str("dname").toLowerCase())) continue;
            String patientName = name(store.find("accounts", "personLoginID", c.get("prescriptionPatientID")));
            if (!r.str("pname").isEmpty() && !patientName.toLowerCase().contains(r.str("pname").toLowerCase())) continue;
            kept.add(c);
        }
        return kept;
    }
}

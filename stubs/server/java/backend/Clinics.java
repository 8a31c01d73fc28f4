/*
 * Part of the backend replacement (see Backend): a clinic's own patients, who have no login of
 * their own; the clinic acts for them.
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
                String name = patient.get("personFirstName") + " " + patient.get("personLastName");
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
    }
}

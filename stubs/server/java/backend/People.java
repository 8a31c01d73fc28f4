/*
 * Part of the backend replacement (see Backend): the rows that describe a person, as the app reads
 * them in every list, and the times the app expects.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class People {

    static final String[] PERSON = {"personID", "personLoginID", "personNationalRegistration", "personSalutatuion",
            "personFirstName", "personMiddleName", "personLastName", "personDOB", "personGender", "personMaritalStatus",
            "personMediaURL", "personProfilePicUrl", "personAlternativeEmail", "personIsDoctor", "personIsAdmin",
            "personIsPatient", "personDateCreated", "personDateModified", "isApproved", "deleted"};

    static final String[] DOCTOR = {"doctorPenSketch", "doctorPecentage", "doctorHomeVisit", "doctorHomeVisitFee",
            "doctorVisitCorporateClients", "doctorConsultingFee", "doctorFeeCurrency", "doctorDateCreated",
            "doctorDateModified", "isOnline", "specialityMain", "degreeMain", "isCompleted", "degreeList",
            "specialityList", "languageList", "category", "discountText", "discountVideo", "degreeCountryList",
            "totalExp", "emergencyFee", "isCorporate"};

    /** The person fields of an account (the row's personID is its login id). */
    static Map<String, Object> person(Map<String, Object> account) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : PERSON) row.put(key, account.containsKey(key) ? account.get(key) : "");
        row.put("personID", account.get("personLoginID"));
        row.put("personProfilePicUrl", account.get("personMediaURL"));
        return row;
    }

    static Map<String, Object> person(Store store, Object loginID) {
        return person(store.find("accounts", "personLoginID", loginID));
    }

    /** A doctor's card: person, practice, and the rating its patients gave. */
    static Map<String, Object> doctor(Store store, Map<String, Object> account) {
        Map<String, Object> row = person(account);
        for (String key : DOCTOR) row.put(key, account.containsKey(key) ? account.get(key) : 0L);
        Object id = account.get("personLoginID");
        row.put("doctorLoginID", id);
        row.put("doctorID", id);
        List<Map<String, Object>> consultations = store.all("consultations", "prescriptionDoctorID", id);
        double stars = 0;
        long rated = 0;
        for (Map<String, Object> consultation : consultations) {
            String given = Store.text(consultation.get("prescriptionStarsByPatient"));
            if (given != null && !given.isEmpty()) {
                stars += Double.parseDouble(given);
                rated++;
            }
        }
        row.put("ratingAverage", rated == 0 ? "0" : String.format(Locale.US, "%.1f", stars / rated));
        row.put("ratCount", rated);
        row.put("numberOfPrescriptions", (long) consultations.size());
        return row;
    }

    /** A time as the app reads it: ISO 8601 in UTC, with milliseconds. */
    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static String now() {
        return iso(new Date());
    }
}

/*
 * Part of the backend replacement (see Backend): the doctor directory (the lists of doctors, with
 * their filters), a doctor's profile and reviews, and the lookups (countries, cities, languages,
 * specialities) from seed-lookups.json.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
class Directory {

    static void register(Backend b) {
        Store store = b.store;
        store.load("/seed-lookups.json");

        b.on("getAllDoctorListFiltered", r -> doctors(store, r, d -> true));
        b.on("getAllDoctorListFilteredPatient", r -> doctors(store, r, d -> true));
        b.on("getOnlineDoctorsListFiltered", r -> {
            Map<String, Object> reply = doctors(store, r, d -> Store.same(d.get("isOnline"), 1));
            reply.put("isDoctorConnecting", 0L);
            return reply;
        });
        b.on("getOnlineDoctorsListFilteredPatient", r -> doctors(store, r, d -> Store.same(d.get("isOnline"), 1)));
        b.on("getHomeCareDoctorsList", r -> doctors(store, r, d -> Store.same(d.get("doctorHomeVisit"), 1)));
        b.on("getHomeCareDoctorsListPatient", r -> doctors(store, r, d -> Store.same(d.get("doctorHomeVisit"), 1)));
        b.on("getDoctorPatient", r -> doctors(store, r,
                d -> consulted(store, d.get("personLoginID"), r.str("patientID"))));

        b.on("getDoctorPersonalInformation", r -> profile(store, r.str("doctorLoginID")));
        b.on("getDoctorPersonalInformationPatient", r -> {
            Map<String, Object> reply = profile(store, r.str("doctorLoginID"));
            if (!reply.containsKey("data")) return reply;
            Object doctor = r.str("doctorLoginID");
            ((Map<String, Object>) reply.get("data")).put("isBlocked", blocked(store, doctor, r.str("patientID")) ? 1L : 0L);
            reply.put("myDoctor", consulted(store, doctor, r.str("patientID")) ? 1L : 0L);
            reply.put("radSchedule", (long) schedules(store, doctor, 0));
            reply.put("clinicSchedule", (long) schedules(store, doctor, 1));
            return reply;
        });

        b.on("getReviews", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : store.all("consultations", "prescriptionDoctorID", r.str("doctorID"))) {
                if (Store.text(c.get("prescriptionStarsByPatient")).isEmpty()) continue;
                Map<String, Object> row = People.person(store, c.get("prescriptionPatientID"));
                row.put("prescriptionDateModified", c.get("prescriptionDateModified"));
                row.put("prescriptionCommentsByPatient", c.get("prescriptionCommentsByPatient"));
                row.put("prescriptionStarsByPatient", c.get("prescriptionStarsByPatient"));
                rows.add(row);
            }
            rows.sort(Comparator.comparing((Map<String, Object> row) -> (String) row.get("prescriptionDateModified")).reversed());
            return Backend.data(Backend.page(rows, r));
        });

        b.on("getCountries", r -> Backend.data(store.table("countries")));
        b.on("getCities", r -> {
            List<Map<String, Object>> cities = r.num("id") == 0 ? store.table("cities") : store.all("cities", "countryID", r.num("id"));
            return Backend.data(cities);
        });
        b.on("getLanguages", r -> {
            Map<String, Object> reply = Backend.success();
            reply.put("languages", store.table("languages"));
            return reply;
        });
        b.on("getSpecialities", r -> {
            Map<String, Object> reply = Backend.success();
            reply.put("specialities", store.table("specialities"));
            return reply;
        });
    }

    /** A page of the approved doctors that the list takes and the request's filters keep. */
    static Map<String, Object> doctors(Store store, Request r, Predicate<Map<String, Object>> list) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> account : store.all("accounts", "personIsDoctor", 1)) {
            if (!Store.same(account.get("isApproved"), 1) || Store.same(account.get("deleted"), 1)) continue;
            if (!list.test(account) || !matches(account, r)) continue;
            Map<String, Object> row = People.doctor(store, account);
            row.put("isBlocked", blocked(store, account.get("personLoginID"), r.str("patientID")) ? 1L : 0L);
            row.put("patientLoginID", r.str("patientID"));
            rows.add(row);
        }
        return Backend.data(Backend.page(rows, r));
    }

    private static boolean matches(Map<String, Object> doctor, Request r) {
        String name = (doctor.get("personFirstName") + " " + doctor.get("personMiddleName") + " " + doctor.get("personLastName")).toLowerCase();
        int fee = ((Number) doctor.get("doctorConsultingFee")).intValue();
        return (r.str("name").isEmpty() || name.contains(r.str("name").toLowerCase()))
                && (r.str("speciality").isEmpty() || Store.text(doctor.get("specialityList")).contains(r.str("speciality")))
                && (r.str("language").isEmpty() || Store.text(doctor.get("languageList")).contains(r.str("language")))
                && (r.str("country").isEmpty() || r.str("country").equals(doctor.get("doctorAddressCountry")))
                && (r.str("city").isEmpty() || r.str("city").equals(doctor.get("doctorAddressCity")))
                && (r.str("feeStart").isEmpty() || fee >= r.num("feeStart"))
                && (r.str("feeEnd").isEmpty() || fee <= r.num("feeEnd"));
    }

    /** A doctor's profile: the card, and its lists as the profile screens show them. */
    private static Map<String, Object> profile(Store store, Object doctorLoginID) {
        Map<String, Object> account = store.find("accounts", "personLoginID", doctorLoginID);
        if (account == null || !Store.same(account.get("personIsDoctor"), 1)) return Backend.reply("No such doctor");
        Map<String, Object> reply = Backend.data(People.doctor(store, account));
        reply.put("specialities", account.get("specialityList"));
        reply.put("degrees", account.get("degreeList"));
        reply.put("languageList", account.get("languageList"));
        reply.put("experience", Store.same(account.get("totalExp"), 0) ? "" : account.get("totalExp") + " years");
        return reply;
    }

    static boolean consulted(Store store, Object doctorID, Object patientID) {
        for (Map<String, Object> c : store.all("consultations", "prescriptionDoctorID", doctorID)) {
            if (Store.same(c.get("prescriptionPatientID"), patientID)) return true;
        }
        return false;
    }

    static boolean blocked(Store store, Object doctorID, Object patientID) {
        for (Map<String, Object> block : store.all("blocked", "doctorID", doctorID)) {
            if (Store.same(block.get("patientID"), patientID)) return true;
        }
        return false;
    }

    private static int schedules(Store store, Object doctorID, int isRad) {
        int count = 0;
        for (Map<String, Object> schedule : store.all("schedules", "doctorID", doctorID)) {
            if (Store.same(schedule.get("isRad"), isRad)) count++;
        }
        return count;
    }
}

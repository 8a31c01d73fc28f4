/*
 * Part of the backend replacement (see Backend): profiles. A patient's personal details, addresses,
 * phones and medical record (from seed-profiles.json); a doctor's professional profile, fees and
 * payout account (in the doctor's account row); and uploaded pictures, which are kept in the table
 * "files" and served back over HTTP GET at <address>files/<name>.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Profiles {

    static final String[] ADDRESS = {"patientAddressLine1", "patientAddressLine2", "patientAddressCity", "patientAddressCountry"};
    static final String[] PHONE = {"phoneCountryCode", "phoneNumber", "phoneType", "phoneTiming"};
    static final String[] DOCTOR_ADDRESS = {"doctorAddressLine1", "doctorAddressLine2", "doctorAddressCity", "doctorAddressCountry"};
    static final String[] BANK = {"bankName", "bankAddress", "swiftCode", "holderName", "accountNumber"};

    static void register(Backend b) {
        Store store = b.store;
        store.load("/seed-profiles.json");

        // A patient's own profile.
        b.on("getPatientPersonalInformation", r -> {
            Map<String, Object> account = store.find("accounts", "personLoginID", r.num("patientLoginID"));
            if (account == null) return Backend.reply("No such patient");
            Map<String, Object> reply = Backend.data(People.person(account));
            reply.put("addresses", store.all("addresses", "loginID", r.num("patientLoginID")));
            reply.put("phones", store.all("phones", "loginID", r.num("patientLoginID")));
            return reply;
        });
        b.on("updatePatientPersonalInformation", r -> {
            Map<String, Object> account = store.find("accounts", "personLoginID", r.num("patientLoginID"));
            if (account == null) return Backend.reply("No such patient");
            for (String key : new String[]{"personFirstName", "personLastName", "personDOB", "personGender", "personMaritalStatus"}) {
                account.put(key, r.str(key));
            }
            account.put("personDateModified", People.now());
            return Backend.success();
        });

        b.on("insertPatientAddress", r -> {
            Map<String, Object> row = fields(r, ADDRESS);
            if (duplicate(store.all("addresses", "loginID", r.num("loginID")), row, ADDRESS, "")) return saved(0);
            row.put("loginID", (long) r.num("loginID"));
            return saved(store.insert("addresses", "paID", row));
        });
        b.on("updatePatientAddress", r -> {
            Map<String, Object> row = store.find("addresses", "paID", r.num("paID"));
            if (row == null) return Backend.reply("No such address");
            Map<String, Object> changed = fields(r, ADDRESS);
            if (duplicate(store.all("addresses", "loginID", row.get("loginID")), changed, ADDRESS, r.num("paID"))) return saved(0);
            row.putAll(changed);
            return saved(r.num("paID"));
        });
        b.on("deletePatientAddress", r -> remove(store, "addresses", "paID", r.num("addressID")));

        b.on("insertPatientPhones", r -> {
            Map<String, Object> row = fields(r, PHONE);
            if (duplicate(store.all("phones", "loginID", r.num("loginID")), row, new String[]{"phoneCountryCode", "phoneNumber"}, "")) return saved(0);
            row.put("loginID", (long) r.num("loginID"));
            return saved(store.insert("phones", "phoneID", row));
        });
        b.on("updatePatientPhones", r -> {
            Map<String, Object> row = store.find("phones", "phoneID", r.num("phoneID"));
            if (row == null) return Backend.reply("No such phone");
            Map<String, Object> changed = fields(r, PHONE);
            if (duplicate(store.all("phones", "loginID", row.get("loginID")), changed, new String[]{"phoneCountryCode", "phoneNumber"}, r.num("phoneID"))) return saved(0);
            row.putAll(changed);
            return saved(r.num("phoneID"));
        });
        b.on("deletePatientPhones", r -> remove(store, "phones", "phoneID", r.num("phoneID")));

        // A picture: stored, then set as a person's photo.
        b.on("uploadFile", r -> {
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(r.str("image"));
            } catch (IllegalArgumentException e) {
                return Backend.reply("Invalid image");
            }
            if (image.length == 0) return Backend.reply("Invalid image");
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", "upload-" + (store.table("files").size() + 1) + ".jpg");
            file.put("image", Base64.getEncoder().encodeToString(image));
            store.table("files").add(file);
            Map<String, Object> reply = Backend.success();
            reply.put("fileName", b.address + "files/" + file.get("name"));
            return reply;
        });
        b.on("uploadProfilePicture", r -> {
            Map<String, Object> account = store.find("accounts", "personLoginID", r.num("personID"));
            if (account == null) return Backend.reply("No such person");
            account.put("personMediaURL", r.str("personMediaURL"));
            return Backend.success();
        });

        // A patient's medical record, read by the patient and by doctors.
        b.on("getPatientMedicalProfile", r -> Backend.data(store.all("medicalProfiles", "patientLoginID", r.num("patientLoginID"))));
        b.on("insertPatientMedicalProfile", r -> {
            if (store.find("medicalProfiles", "patientLoginID", r.num("loginID")) != null) {
                return Backend.reply("Medical profile already added");
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("patientLoginID", (long) r.num("loginID"));
            store.table("medicalProfiles").add(medical(row, r));
            return saved(r.num("loginID"));
        });
        b.on("updatePatientMedicalProfile", r -> {
            Map<String, Object> row = store.find("medicalProfiles", "patientLoginID", r.num("patientID"));
            if (row == null) return Backend.reply("No medical profile");
            medical(row, r);
            return Backend.success();
        });
        b.on("getPatientAllergies", r -> Backend.data(store.all("allergies", "patientID", r.num("patientID"))));
        b.on("getPatientMedication", r -> Backend.data(store.all("medications", "pmPatientID", r.num("pmPatientID"))));
        b.on("getPatientConditions", r -> Backend.data(store.all("conditions", "patientID", r.num("patientID"))));
        b.on("getReports", r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> report : store.all("reports", "patientId", r.num("patientId"))) {
                Map<String, Object> row = new LinkedHashMap<>(report);
                row.put("image", b.address + "files/" + report.get("file"));
                rows.add(row);
            }
            return Backend.data(rows);
        });
        b.on("getPatientPersonalInformationDoctor", r -> {
            Map<String, Object> account = store.find("accounts", "personLoginID", r.num("patientLoginID"));
            if (account == null) return Backend.reply("No such patient");
            Map<String, Object> row = People.person(account);
            row.put("isBlocked", Directory.blocked(store, r.num("doctorID"), r.num("patientLoginID")) ? 1L : 0L);
            return Backend.data(row);
        });

        // A doctor's professional profile and the verification steps.
        b.on("getDoctorPersonalInformation2", r -> {
            Map<String, Object> account = doctor(store, r.num("doctorLoginID"));
            if (account == null) return Backend.reply("No such doctor");
            Map<String, Object> row = People.doctor(store, account);
            for (String key : DOCTOR_ADDRESS) row.put(key, account.get(key));
            Map<String, Object> reply = Backend.data(row);
            reply.put("languageList", account.get("languageList"));
            return reply;
        });
        b.on("updatePenSketch", r -> update(store, r.num("doctorLoginID"), "doctorPenSketch", r.str("penSketch")));
        b.on("updateDoctorClinicAddress", r -> {
            Map<String, Object> account = doctor(store, r.num("doctorID"));
            if (account == null) return Backend.reply("No such doctor");
            account.putAll(fields(r, DOCTOR_ADDRESS));
            return Backend.success();
        });
        b.on("updateDoctorLanguages", r -> update(store, r.num("doctorID"), "languageList", r.str("languageList")));
        b.on("updateDoctorQualification", r -> {
            Map<String, Object> account = doctor(store, r.num("doctorID"));
            if (account == null) return Backend.reply("No such doctor");
            account.put("specialityMain", r.str("specialityMain"));
            account.put("specialityList", r.str("specialityMain"));
            account.put("degreeMain", r.str("degreeMain"));
            account.put("degreeList", r.str("degreeMain"));
            account.put("totalExp", (long) r.num("totalExp"));
            return Backend.success();
        });
        b.on("updateDoctorRegistration", r -> update(store, r.num("doctorID"), "personNationalRegistration", r.str("personNationalRegistration")));
        b.on("sendEmail4", r -> {
            Map<String, Object> account = doctor(store, r.num("dcid"));
            if (account == null) return Backend.reply("No such doctor");
            account.put("isCompleted", 1L);
            Map<String, Object> mail = new LinkedHashMap<>();
            mail.put("to", account.get("loginEmail"));
            mail.put("subject", "Profile submitted for verification");
            mail.put("text", "Dear " + account.get("personSalutatuion") + " " + account.get("personFirstName") + " "
                    + account.get("personLastName") + ", your profile has been submitted. Verification may take up to three business days.");
            store.table("mails").add(mail);
            return Backend.success();
        });

        // A doctor's fees and payout account.
        b.on("getDoctorPayment", r -> {
            Map<String, Object> account = doctor(store, r.num("doctorID"));
            if (account == null) return Backend.reply("No such doctor");
            Map<String, Object> row = new LinkedHashMap<>();
            for (String key : new String[]{"doctorConsultingFee", "doctorVisitCorporateClients", "doctorHomeVisit",
                    "doctorHomeVisitFee", "doctorFeeCurrency", "doctorPecentage"}) {
                row.put(key, account.get(key));
            }
            for (String key : BANK) row.put(key, account.get(key));
            return Backend.data(row);
        });
        b.on("updateDoctorPayment", r -> {
            Map<String, Object> account = doctor(store, r.num("doctorLoginID"));
            if (account == null) return Backend.reply("No such doctor");
            account.put("doctorConsultingFee", (long) r.num("doctorConsultingFee"));
            account.put("doctorFeeCurrency", r.str("doctorFeeCurrency"));
            account.put("doctorPecentage", (long) r.num("doctorPecentage"));
            account.put("doctorVisitCorporateClients", (long) r.num("doctorVisitCorporateClients"));
            account.put("doctorHomeVisit", (long) r.num("homeVisits"));
            account.put("doctorHomeVisitFee", (long) r.num("visitPrice"));
            account.put("doctorDateModified", People.now());
            return Backend.success();
        });
        b.on("updateDoctorAccount", r -> {
            Map<String, Object> account = doctor(store, r.num("doctorID"));
            if (account == null) return Backend.reply("No such doctor");
            account.putAll(fields(r, BANK));
            return Backend.success();
        });
    }

    /** Answers a GET of a stored file, by its name under /files/. */
    static void serveFile(Backend b, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> file = null;
        if (path.startsWith("/files/")) {
            file = b.store.find("files", "name", path.substring("/files/".length()));
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] image = Base64.getDecoder().decode((String) file.get("image"));
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static Map<String, Object> fields(Request r, String[] keys) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : keys) row.put(key, r.str(key));
        return row;
    }

    /** Whether another of the rows (not the one with this id) has the same values of the keys. */
    private static boolean duplicate(List<Map<String, Object>> rows, Map<String, Object> row, String[] keys, Object id) {
        for (Map<String, Object> other : rows) {
            if (Store.same(other.get("paID"), id) || Store.same(other.get("phoneID"), id)) continue;
            boolean same = true;
            for (String key : keys) same &= Store.text(other.get(key)).trim().equalsIgnoreCase(Store.text(row.get(key)).trim());
            if (same) return true;
        }
        return false;
    }

    /** A save's reply: the row's id as last_id, 0 when nothing was saved. */
    private static Map<String, Object> saved(long id) {
        Map<String, Object> reply = Backend.success();
        reply.put("last_id", id);
        return reply;
    }

    private static Map<String, Object> remove(Store store, String table, String idField, Object id) {
        Map<String, Object> row = store.find(table, idField, id);
        if (row == null) return Backend.reply("Not found");
        store.table(table).remove(row);
        return Backend.success();
    }

    private static Map<String, Object> medical(Map<String, Object> row, Request r) {
        row.put("patientBloodGroup", r.str("bloodGroup"));
        row.put("patientMedicalHistory", r.str("medicalHistory"));
        row.put("patientSurgicalHistory", r.str("surgicalHistory"));
        return row;
    }

    private static Map<String, Object> doctor(Store store, Object loginID) {
        Map<String, Object> account = store.find("accounts", "personLoginID", loginID);
        return account != null && Store.same(account.get("personIsDoctor"), 1) ? account : null;
    }

    private static Map<String, Object> update(Store store, Object doctorID, String key, Object value) {
        Map<String, Object> account = doctor(store, doctorID);
        if (account == null) return Backend.reply("No such doctor");
        account.put(key, value);
        return Backend.success();
    }
}

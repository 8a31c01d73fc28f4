/*
 * Part of the backend replacement (see Backend): consultations (a call between a doctor and a
 * patient, and the prescription written for it), the patients a doctor has consulted, the calls a
 * doctor missed, blocking, and medicine delivery. A call is a consultation whose "callStatus" is
 * "ringing" until the callee answers ("answered"; the fee then moves from the patient to the doctor,
 * recorded in the table "transactions"); a call that ends unanswered leaves no consultation.
 * Pushes of a call carry their "tag": 2 the incoming call (to the callee), 3 answered, 4 rejected
 * (both to the caller), 5 ended before an answer (to the callee).
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Consultations {

    /** The five prescription sections: table, id, the prescription key of an insert, and the fields. */
    private static final String[][] SECTIONS = {
            {"diagnoses", "diagnosisID", "diagnosisPrescriptionID", "diagnosisDescription"},
            {"drugs", "drugID", "drugPrescriptionID", "drugBrandName drugGeneric drugType drugStrength drugStrengthUnits"
                    + " drugQuantity drugDose drugDuration drugDurationSpan drugRemarks"},
            {"tests", "testID", "prescriptionID", "testName testCategory"},
            {"referrals", "refferellID", "refferellPrescriptionID", "refferellName refferellDescription"},
            {"followUps", "followID", "followPrescriptionID", "follow followDurationSpan followDescription"}};

    /** Each section's get, insert, update and delete, paid and free (both share one store). */
    private static final String[][] SECTION_METHODS = {
            {"getDiagnosis", "insertDiagnosis", "updateDiagnosis", "deleteDiagnosis",
                    "getDiagnosisFree", "insertDiagnosisfree", "updateDiagnosisfree", "deleteDiagnosisFree"},
            {"getDrugs", "insertDrug", "updateDrugs", "deleteDrugs",
                    "getDrugsFree", "insertDrugFree", "updateDrugsFree", "deleteDrugsFree"},
            {"getTests", "insertTest", "updateTest", "deleteTest",
                    "getTestsFree", "insertTestFree", "updateTestFree", "deleteTestFree"},
            {"getRefferells", "insertRefferells", "updateRefferells", "deleteRefferells",
                    "getRefferellsFree", "insertRefferellsFree", "updateRefferellsFree", "deleteRefferellsFree"},
            {"getFollowUps", "insertFollowUp", "updateFollowUp", "deleteFollowUp",
                    "getFollowUpsFree", "insertFollowUpFree", "updateFollowUpFree", "deleteFollowUpFree"}};

    /** Fields the app reads as numbers. */
    private static final List<String> NUMBERS = List.of("drugStrength", "drugQuantity", "drugDuration", "follow");

    static void register(Backend b) {
        Store store = b.store;
        store.load("/seed-consultations.json");
        b.on("getPrescriptionDoctor", r -> prescriptions(store, r, "prescriptionDoctorID", "prescriptionPatientID", r.str("doctorID")));
        b.on("getPrescriptionPatient", r -> prescriptions(store, r, "prescriptionPatientID", "prescriptionDoctorID", r.str("patientID")));

        b.on("getPatientDoctor", r -> {
            Map<Object, Map<String, Object>> patients = new LinkedHashMap<>();
            for (Map<String, Object> c : newestFirst(held(store.all("consultations", "prescriptionDoctorID", r.str("doctorID"))))) {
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

        b.on("createSessionFinal", r -> {
            long doctorID = r.num("doctorID"), patientID = r.num("patientID"), fee = r.num("fee");
            Map<String, Object> doctor = store.find("accounts", "personLoginID", doctorID);
            Map<String, Object> patient = store.find("accounts", "personLoginID", patientID);
            if (doctor == null || patient == null || !Store.same(doctor.get("personIsDoctor"), 1)) return Backend.reply("No such person");
            boolean byDoctor = r.str("byPatient").equals("1");
            Map<String, Object> reply = Backend.success();
            if (Directory.blocked(store, doctorID, patientID)) {
                reply.put("busy", 3L);
                return reply;
            }
            Object clinicID = patient.containsKey("clinicID") ? patient.get("clinicID") : 0L;
            if (Store.same(clinicID, 0) && ((Number) patient.get("balance")).longValue() < fee) {
                reply.put("busy", 2L);
                return reply;
            }
            Map<String, Object> wallet = store.value("wallet");
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("prescriptionDoctorID", doctorID);
            c.put("prescriptionPatientID", patientID);
            c.put("prescriptionStartTime", People.now());
            c.put("prescriptionDateModified", c.get("prescriptionStartTime"));
            c.put("noPrescription", 0L);
            c.put("prescriptionSubmitted", 0L);
            c.put("freeVersion", 0L);
            c.put("isAudio", (long) r.num("isAudio"));
            c.put("fee", fee);
            c.put("clinicID", clinicID);
            c.put("prescriptionStarsByPatient", "");
            c.put("prescriptionCommentsByPatient", "");
            c.put("callStatus", "ringing");
            c.put("byPatient", byDoctor ? "1" : "0");
            c.put("byForcePaid", r.str("byForcePaid"));
            Map<String, Object> caller = r.caller();
            c.put("callerID", caller != null ? caller.get("personLoginID") : byDoctor ? doctorID : patientID);
            long id = store.insert("consultations", "prescriptionID", c);

            Map<String, Object> push = callPush(store, 2, c);
            Map<String, Object> from = byDoctor ? doctor : patient;
            push.put("salutation", from.get("personSalutatuion"));
            push.put("firstName", from.get("personFirstName"));
            push.put("lastName", from.get("personLastName"));
            push.put("profilePicture", from.get("personMediaURL"));
            push.put("isAudio", c.get("isAudio"));
            push.put("fee", fee);
            Pushes.send(store, byDoctor ? patientID : doctorID, push);

            reply.put("busy", 0L);
            reply.put("last_id", id);
            reply.put("doctorID", doctorID);
            reply.put("patientID", patientID);
            reply.put("isAudio", c.get("isAudio"));
            reply.put("ctime", wallet.get(fee == 0 ? "freeTime" : "paidTime"));
            return reply;
        });

        // The callee's answer: the call starts, and the fee moves (or a free consultation is used up).
        b.on("callAcceptedByCallee", r -> {
            Map<String, Object> c = ringing(store, r.num("prescriptionID"));
            if (c == null) return Backend.reply("Call ended");
            c.put("callStatus", "answered");
            long fee = ((Number) c.get("fee")).longValue();
            if (fee > 0) {
                if (Store.same(c.get("clinicID"), 0)) move(store, c, c.get("prescriptionPatientID"), -fee, "debit");
                move(store, c, c.get("prescriptionDoctorID"), fee, "credit");
            }
            Map<String, Object> patient = store.find("accounts", "personLoginID", c.get("prescriptionPatientID"));
            if (fee == 0 && "0".equals(c.get("byForcePaid")) && patient.get("noConsultation") instanceof Number
                    && ((Number) patient.get("noConsultation")).longValue() > 0) {
                // A free consultation of the patient's package is used up.
                patient.put("noConsultation", ((Number) patient.get("noConsultation")).longValue() - 1);
            }
            Pushes.send(store, c.get("callerID"), callPush(store, 3, c));
            return Backend.success();
        });

        b.on("callRejectedByCallee", r -> {
            Map<String, Object> c = ringing(store, r.num("prescriptionID"));
            if (c == null) return Backend.reply("Call ended");
            store.table("consultations").remove(c);
            Pushes.send(store, c.get("callerID"), callPush(store, 4, c));
            return Backend.success();
        });

        b.on("callCancelledByCaller", r -> {
            Map<String, Object> c = ringing(store, r.num("prescriptionID"));
            if (c != null) endUnanswered(store, c);
            return Backend.success();
        });

        // The caller gave up after ringing, or the callee rejected; a patient's call is kept for the
        // doctor to return.
        b.on("patientCallNoResponse", r -> {
            long doctorID = r.num("doctorID"), patientID = r.num("patientID");
            Map<String, Object> c = null;
            for (Map<String, Object> row : store.all("consultations", "prescriptionDoctorID", doctorID)) {
                if ("ringing".equals(row.get("callStatus")) && Store.same(row.get("prescriptionPatientID"), patientID)) c = row;
            }
            if (c != null) endUnanswered(store, c);
            else if (r.num("byPatient") == 1) requestCall(store, doctorID, patientID);
            return Backend.success();
        });

        b.on("blockPatient", r -> {
            if (!Directory.blocked(store, r.num("docId"), r.num("patId"))) {
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("doctorID", (long) r.num("docId"));
                block.put("patientID", (long) r.num("patId"));
                store.table("blocked").add(block);
            }
            return Backend.success();
        });
        b.on("unblockPatient", r -> {
            store.table("blocked").removeIf(block -> Store.same(block.get("doctorID"), r.num("docId"))
                    && Store.same(block.get("patientID"), r.num("patId")));
            return Backend.success();
        });

        for (int s = 0; s < SECTIONS.length; s++) {
            for (int free = 0; free < 8; free += 4) section(b, SECTIONS[s], SECTION_METHODS[s], free);
        }

        Backend.Endpoint submit = r -> {
            Map<String, Object> c = store.find("consultations", "prescriptionID", r.num("prescriptionID"));
            if (c == null) return Backend.reply("No such prescription");
            Map<String, Object> reply;
            if (Store.same(c.get("prescriptionSubmitted"), 1)) {
                reply = Backend.reply("Prescription Already Submitted");
            } else if (!written(store, c.get("prescriptionID"))) {
                reply = Backend.success();
                reply.put("sent", false);
                return reply;
            } else {
                c.put("prescriptionSubmitted", 1L);
                c.put("noPrescription", 0L);
                c.put("prescriptionDateModified", People.now());
                Map<String, Object> doctor = store.find("accounts", "personLoginID", c.get("prescriptionDoctorID"));
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("tag", 23L);
                push.put("prescriptionID", c.get("prescriptionID"));
                push.put("salutation", doctor.get("personSalutatuion"));
                push.put("firstName", doctor.get("personFirstName"));
                push.put("lastName", doctor.get("personLastName"));
                Pushes.send(store, c.get("prescriptionPatientID"), push);
                reply = Backend.success();
            }
            reply.put("sent", true);
            return reply;
        };
        b.on("prescriptionSubmitted", submit);
        b.on("prescriptionSubmittedFree", submit);

        b.on("addMedicineDelivery", r -> {
            Map<String, Object> c = store.find("consultations", "prescriptionID", r.num("prescriptionID"));
            if (c == null || !Store.same(c.get("prescriptionPatientID"), r.num("PatientID"))) return Backend.reply("No such prescription");
            Map<String, Object> delivery = new LinkedHashMap<>();
            delivery.put("patientID", (long) r.num("PatientID"));
            delivery.put("prescriptionID", c.get("prescriptionID"));
            for (String key : new String[]{"address", "country", "city", "contact"}) delivery.put(key, r.str(key));
            delivery.put("dateCreated", People.now());
            store.insert("medicineDeliveries", "deliveryID", delivery);
            return Backend.success();
        });
    }

    /** A section's four methods, paid (offset 0) or free (offset 4). */
    private static void section(Backend b, String[] section, String[] methods, int offset) {
        Store store = b.store;
        String table = section[0], id = section[1];
        String[] fields = section[3].split(" ");
        b.on(methods[offset], r -> {
            List<Map<String, Object>> rows = store.all(table, "prescriptionID", r.num("prescriptionID"));
            rows.sort(Comparator.comparing((Map<String, Object> row) -> ((Number) row.get(id)).longValue()));
            return Backend.data(rows);
        });
        b.on(methods[offset + 1], r -> {
            String refused = refusal(store, r.num(section[2]));
            if (refused != null) return Backend.reply(refused);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("prescriptionID", (long) r.num(section[2]));
            for (String field : fields) row.put(field, value(r, field, field));
            if (table.equals("tests")) {
                row.put("testURL", "");
                row.put("testDate", People.now());
            }
            Map<String, Object> reply = Backend.success();
            reply.put("last_id", store.insert(table, id, row));
            return reply;
        });
        b.on(methods[offset + 2], r -> {
            // The referral editor sends its update under "refferells…" names.
            String key = table.equals("referrals") ? "refferellsID" : id;
            Map<String, Object> row = store.find(table, id, r.num(key));
            if (row == null) return Backend.reply("No such record");
            String refused = refusal(store, row.get("prescriptionID"));
            if (refused != null) return Backend.reply(refused);
            for (String field : fields) {
                row.put(field, value(r, field, table.equals("referrals") ? field.replace("refferell", "refferells") : field));
            }
            Map<String, Object> reply = Backend.success();
            reply.put("last_id", row.get(id));
            return reply;
        });
        b.on(methods[offset + 3], r -> {
            Map<String, Object> row = store.find(table, id, r.num(id));
            if (row == null) return Backend.reply("No such record");
            String refused = refusal(store, row.get("prescriptionID"));
            if (refused != null) return Backend.reply(refused);
            store.table(table).remove(row);
            return Backend.success();
        });
    }

    private static Object value(Request r, String field, String key) {
        return NUMBERS.contains(field) ? (Object) (long) r.num(key) : r.str(key);
    }

    /** Why a prescription's sections may not change, or null when they may. */
    private static String refusal(Store store, Object prescriptionID) {
        Map<String, Object> c = store.find("consultations", "prescriptionID", prescriptionID);
        if (c == null) return "No such prescription";
        return Store.same(c.get("prescriptionSubmitted"), 1) ? "Prescription Already Submitted" : null;
    }

    /** Whether any section of the prescription holds a row. */
    private static boolean written(Store store, Object prescriptionID) {
        for (String[] section : SECTIONS) {
            if (!store.all(section[0], "prescriptionID", prescriptionID).isEmpty()) return true;
        }
        return false;
    }

    /** The consultation of a call that is still ringing, or null. */
    private static Map<String, Object> ringing(Store store, long prescriptionID) {
        Map<String, Object> c = store.find("consultations", "prescriptionID", prescriptionID);
        return c != null && "ringing".equals(c.get("callStatus")) ? c : null;
    }

    /** A call that ends before an answer: no consultation, the callee told, a patient's call kept. */
    private static void endUnanswered(Store store, Map<String, Object> c) {
        store.table("consultations").remove(c);
        boolean byDoctor = "1".equals(c.get("byPatient"));
        Pushes.send(store, byDoctor ? c.get("prescriptionPatientID") : c.get("prescriptionDoctorID"), callPush(store, 5, c));
        if (!byDoctor) requestCall(store, c.get("prescriptionDoctorID"), c.get("prescriptionPatientID"));
    }

    private static Map<String, Object> callPush(Store store, long tag, Map<String, Object> c) {
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("tag", tag);
        push.put("prescriptionID", c.get("prescriptionID"));
        push.put("doctorID", c.get("prescriptionDoctorID"));
        push.put("patientID", c.get("prescriptionPatientID"));
        push.put("byPatient", c.get("byPatient"));
        return push;
    }

    /** The doctor's requested calls hold each patient once, with the latest time. */
    private static void requestCall(Store store, Object doctorID, Object patientID) {
        Map<String, Object> call = null;
        for (Map<String, Object> row : store.all("requestedCalls", "doctorID", doctorID)) {
            if (Store.same(row.get("patientID"), patientID)) call = row;
        }
        if (call == null) {
            call = new LinkedHashMap<>();
            call.put("doctorID", ((Number) doctorID).longValue());
            call.put("patientID", ((Number) patientID).longValue());
            store.insert("requestedCalls", "callID", call);
        }
        call.put("dateCreated", People.now());
    }

    /** Adds the amount to the person's balance and records it as a transaction of the consultation. */
    private static void move(Store store, Map<String, Object> c, Object loginID, long amount, String type) {
        Map<String, Object> account = store.find("accounts", "personLoginID", loginID);
        account.put("balance", ((Number) account.get("balance")).longValue() + amount);
        Map<String, Object> transaction = new LinkedHashMap<>();
        transaction.put("loginID", account.get("personLoginID"));
        transaction.put("amount", Math.abs(amount));
        transaction.put("type", type);
        transaction.put("method", "Consultation");
        transaction.put("prescriptionID", c.get("prescriptionID"));
        transaction.put("date", People.now());
        store.insert("transactions", "transactionID", transaction);
    }

    /** A page of one person's consultations, newest first, each with the other party's person fields. */
    static Map<String, Object> prescriptions(Store store, Request r, String self, String other, String id) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : newestFirst(held(store.all("consultations", self, id)))) {
            if (!kept(store, r, c.get(other), c)) continue;
            Map<String, Object> row = People.person(store, c.get(other));
            row.putAll(c);
            rows.add(row);
        }
        return Backend.data(Backend.page(rows, r));
    }

    /** The consultations that took place: not a call still ringing. */
    static List<Map<String, Object>> held(List<Map<String, Object>> consultations) {
        consultations.removeIf(c -> "ringing".equals(c.get("callStatus")));
        return consultations;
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

/*
 * Part of the backend replacement (see Backend): doctors' schedules and the appointments booked on
 * them. An appointment's status is 0 pending, 1 approved, 2 rejected by the doctor, 3 cancelled by
 * the patient, 4 prescribed; "new" lists hold today and later, "old" lists earlier days.
 *
 * A schedule row is one weekday (1 Monday .. 7 Sunday) of one kind (isRad 0 online, 1 clinic) with
 * its times of day in the zone the doctor sent, valid from dateFrom to dateTo. The doctor's online
 * schedule is shown in UTC and the clinic schedule as entered; the slots of a day, half an hour
 * each, are always given in UTC. A slot is booked while an appointment that is pending, approved or
 * prescribed holds it. A booking needs a balance of at least the fee, and charges nothing.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Registers handlers for schedules, free slots and bookings on the "schedules" and "appointments"
 * tables. slots keeps the doctor's rows of one kind that cover the date, cuts each from startTime
 * to endTime into SLOT_MINUTES steps, where an endTime of 00:00 means midnight at the end of the
 * day, and shifts each start to UTC. For example, 09:00–10:15 gives 09:00 and 09:30, because 10:00
 * plus 30 minutes passes 10:15. setAppointments books a time only if it is in that set and holder
 * finds it free for both sides; otherwise last_id is 0, -1 or -2. decide changes the status, and
 * push tells the other side.
 */
@SuppressWarnings("unchecked")
class Appointments {

    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    static final int SLOT_MINUTES = 30;

    static void register(Backend b) {
        Store store = b.store;
        b.on("getDoctorAppointmentNewFilter", r -> list(store, r, "doctorID", "patientID", true));
        b.on("getDoctorAppointmentOldFilter", r -> list(store, r, "doctorID", "patientID", false));
        b.on("getPatientAppointmentsNewFilter", r -> list(store, r, "patientID", "doctorID", true));
        b.on("getPatientAppointmentOldFilter", r -> list(store, r, "patientID", "doctorID", false));

        b.on("getDoctorSchedule", r -> {
            Map<String, Object> days = new LinkedHashMap<>();
            for (String day : DAYS) days.put(day, new ArrayList<Map<String, Object>>());
            for (Map<String, Object> schedule : schedules(store, r.num("doctorID"), r.num("isRad"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("sceduleID", schedule.get("sceduleID"));
                boolean utc = Store.same(schedule.get("isRad"), 0);
                row.put("startTime", utc ? utc(schedule, "startTime") : schedule.get("startTime"));
                row.put("endTime", utc ? utc(schedule, "endTime") : schedule.get("endTime"));
                row.put("dateFrom", schedule.get("dateFrom"));
                row.put("dateTo", schedule.get("dateTo"));
                ((List<Map<String, Object>>) days.get(DAYS[day(schedule) - 1])).add(row);
            }
            return Backend.data(days);
        });

        b.on("setSceduleOfDoctor", r -> {
            Object days = r.fields.get("day");
            if (!(days instanceof List) || ((List<?>) days).isEmpty()) return Backend.reply("Select a day");
            for (Object day : (List<?>) days) {
                Map<String, Object> schedule = new LinkedHashMap<>();
                schedule.put("doctorID", (long) r.num("doctorID"));
                schedule.put("isRad", (long) r.num("isRad"));
                schedule.put("day", Long.parseLong(Store.text(day)));
                fill(schedule, r, r.str("validTill"));
                store.insert("schedules", "sceduleID", schedule);
            }
            return Backend.success();
        });

        b.on("updateScheduleOfDoctor", r -> {
            Map<String, Object> schedule = store.find("schedules", "sceduleID", r.num("sceduleID"));
            if (schedule == null || !Store.same(schedule.get("doctorID"), r.num("doctorID"))) return Backend.reply("No such schedule");
            fill(schedule, r, r.str("validTo"));
            return Backend.success();
        });

        b.on("deleteScheduleOfDoctor", r -> {
            Map<String, Object> schedule = store.find("schedules", "sceduleID", r.num("sceduleID"));
            Map<String, Object> caller = r.caller();
            if (schedule == null || caller != null && !Store.same(schedule.get("doctorID"), caller.get("personLoginID"))) {
                return Backend.reply("No such schedule");
            }
            store.table("schedules").remove(schedule);
            return Backend.success();
        });

        b.on("getDoctorSchedule2", r -> {
            List<Map<String, Object>> schedules = schedules(store, r.num("doctorID"), r.num("isRad"));
            String last = "";
            for (Map<String, Object> schedule : schedules) {
                String to = Store.text(schedule.get("dateTo")).substring(0, 10);
                if (to.compareTo(last) > 0) last = to;
            }
            List<String> dates = new ArrayList<>();
            int from = r.num("page") * 25;
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (String date = date(day); date.compareTo(last) <= 0 && dates.size() < from + 25; day.add(Calendar.DATE, 1), date = date(day)) {
                for (Map<String, Object> schedule : schedules) {
                    if (covers(schedule, date)) {
                        dates.add(date);
                        break;
                    }
                }
            }
            return Backend.data(dates.subList(Math.min(from, dates.size()), dates.size()));
        });

        b.on("getDoctorAppointments", r -> {
            List<Map<String, Object>> slots = new ArrayList<>();
            for (String time : slots(store, r.num("doctorID"), r.num("isRad"), r.str("date"))) {
                Map<String, Object> slot = new LinkedHashMap<>();
                slot.put("time", r.str("date") + "T" + time + ".000Z");
                slot.put("booked", holder(store, "doctorID", r.num("doctorID"), r.str("date"), time) == null ? 0L : 1L);
                slots.add(slot);
            }
            return Backend.data(slots);
        });

        b.on("getDoctorClinicAddress", r -> {
            Map<String, Object> doctor = store.find("accounts", "personLoginID", r.num("daID"));
            if (doctor == null || !Store.same(doctor.get("personIsDoctor"), 1)) return Backend.reply("No such doctor");
            Map<String, Object> address = new LinkedHashMap<>();
            for (String key : new String[]{"doctorAddressLine1", "doctorAddressLine2", "doctorAddressCity", "doctorAddressCountry"}) {
                address.put(key, doctor.containsKey(key) ? doctor.get(key) : "");
            }
            return Backend.data(address);
        });

        b.on("setAppointments", r -> {
            Map<String, Object> doctor = store.find("accounts", "personLoginID", r.num("doctorID"));
            Map<String, Object> patient = store.find("accounts", "personLoginID", r.num("patientID"));
            if (doctor == null || patient == null) return Backend.reply("No such person");
            Map<String, Object> reply = Backend.success();
            String date = r.str("date");
            String time = r.str("startTime");
            if (Directory.blocked(store, r.num("doctorID"), r.num("patientID"))) {
                reply.put("busy", 3L);
                return reply;
            }
            long id;
            if (!slots(store, r.num("doctorID"), r.num("isRad"), date).contains(time)
                    || holder(store, "doctorID", r.num("doctorID"), date, time) != null) {
                id = 0;
            } else if (holder(store, "patientID", r.num("patientID"), date, time) != null) {
                id = -1;
            } else if (((Number) patient.get("balance")).doubleValue() < r.num("doctorFee")) {
                id = -2;
            } else {
                Map<String, Object> appointment = new LinkedHashMap<>();
                appointment.put("doctorID", doctor.get("personLoginID"));
                appointment.put("patientID", patient.get("personLoginID"));
                appointment.put("status", 0L);
                appointment.put("isRad", (long) r.num("isRad"));
                appointment.put("appointmentDate", date + "T00:00:00.000Z");
                appointment.put("startTime", time);
                appointment.put("patientComments", r.str("patientComments"));
                appointment.put("patientCommentsRejection", "");
                appointment.put("doctorCommentsApproval", "");
                appointment.put("doctorCommentsRejection", "");
                appointment.put("doctorFee", (long) r.num("doctorFee"));
                appointment.put("dateCreated", People.now());
                id = store.insert("appointments", "appointmentID", appointment);
                push(store, appointment, 9, patient);
            }
            reply.put("last_id", id);
            return reply;
        });

        b.on("appointmentApprovedByDoctor", r -> decide(store, r, "doctorID", 1, "doctorCommentsApproval", "doctorComments", 10));
        b.on("appointmentRejectedByDoctor", r -> decide(store, r, "doctorID", 2, "doctorCommentsRejection", "doctorComments", 11));
        b.on("appointmentRejectedByPatient", r -> decide(store, r, "patientID", 3, "patientCommentsRejection", "patientComments", 12));
    }

    /** A page of one person's appointments, each with the other party's person fields. */
    static Map<String, Object> list(Store store, Request r, String self, String other, boolean upcoming) {
        String today = People.iso(new Date()).substring(0, 10);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> appointment : store.all("appointments", self, r.str(self))) {
            String day = ((String) appointment.get("appointmentDate")).substring(0, 10);
            if (upcoming != (day.compareTo(today) >= 0)) continue;
            if (r.fields.containsKey("isRad") && !Store.same(appointment.get("isRad"), r.num("isRad"))) continue;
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

    /**
     * One side's answer to an appointment: the new status and that side's comment, then a push to
     * the other side. The doctor approves a pending appointment and rejects a pending or approved
     * one; the patient cancels a pending or approved one.
     */
    static Map<String, Object> decide(Store store, Request r, String side, long status, String field, String comment, int tag) {
        Map<String, Object> appointment = store.find("appointments", "appointmentID", r.num("appointmentID"));
        Map<String, Object> caller = r.caller();
        if (appointment == null || caller != null && !Store.same(appointment.get(side), caller.get("personLoginID"))) {
            return Backend.reply("No such appointment");
        }
        long now = ((Number) appointment.get("status")).longValue();
        if (!(now == 0 || now == 1 && status != 1)) return Backend.reply("Appointment cannot be changed");
        appointment.put("status", status);
        appointment.put(field, r.str(comment));
        push(store, appointment, tag, store.find("accounts", "personLoginID", appointment.get(side)));
        return Backend.success();
    }

    /** The appointment push to the party that did not send it, with the sender's name. */
    static void push(Store store, Map<String, Object> appointment, int tag, Map<String, Object> sender) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tag", (long) tag);
        payload.put("date", Store.text(appointment.get("appointmentDate")).substring(0, 10));
        payload.put("startTime", appointment.get("startTime"));
        payload.put("isRad", appointment.get("isRad"));
        payload.put("appointmentID", appointment.get("appointmentID"));
        payload.put("salutation", sender.get("personSalutatuion"));
        payload.put("firstName", sender.get("personFirstName"));
        payload.put("lastName", sender.get("personLastName"));
        boolean fromDoctor = Store.same(sender.get("personLoginID"), appointment.get("doctorID"));
        Pushes.send(store, appointment.get(fromDoctor ? "patientID" : "doctorID"), payload);
    }

    /** The appointment that holds this person's time on that day, if any. */
    static Map<String, Object> holder(Store store, String side, int id, String date, String time) {
        for (Map<String, Object> appointment : store.all("appointments", side, id)) {
            long status = ((Number) appointment.get("status")).longValue();
            if ((status == 0 || status == 1 || status == 4) && time.equals(appointment.get("startTime"))
                    && Store.text(appointment.get("appointmentDate")).startsWith(date)) {
                return appointment;
            }
        }
        return null;
    }

    /** The UTC start times ("HH:mm:ss") of the doctor's slots of one kind on that day, in order. */
    static TreeSet<String> slots(Store store, int doctorID, int isRad, String date) {
        TreeSet<String> times = new TreeSet<>();
        if (date.length() != 10) return times;
        for (Map<String, Object> schedule : schedules(store, doctorID, isRad)) {
            if (!covers(schedule, date)) continue;
            int start = minutes(Store.text(schedule.get("startTime")));
            int end = minutes(Store.text(schedule.get("endTime")));
            if (end == 0) end = 24 * 60;
            for (int m = start; m + SLOT_MINUTES <= end; m += SLOT_MINUTES) {
                times.add(shift(String.format(Locale.US, "%02d:%02d:00", m / 60, m % 60), zone(schedule), TimeZone.getTimeZone("UTC")));
            }
        }
        return times;
    }

    static List<Map<String, Object>> schedules(Store store, int doctorID, int isRad) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> schedule : store.all("schedules", "doctorID", doctorID)) {
            if (Store.same(schedule.get("isRad"), isRad)) rows.add(schedule);
        }
        rows.sort(Comparator.comparing((Map<String, Object> s) -> Store.text(s.get("startTime"))));
        return rows;
    }

    /** Whether the schedule row offers that day ("yyyy-MM-dd"). */
    static boolean covers(Map<String, Object> schedule, String date) {
        if (date.compareTo(Store.text(schedule.get("dateFrom")).substring(0, 10)) < 0
                || date.compareTo(Store.text(schedule.get("dateTo")).substring(0, 10)) > 0) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.setTime(format.parse(date));
            return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 == day(schedule);
        } catch (ParseException e) {
            return false;
        }
    }

    /** Sets the times and dates that an add or an update sends. */
    static void fill(Map<String, Object> schedule, Request r, String validTo) {
        schedule.put("startTime", seconds(r.str("startTime")));
        schedule.put("endTime", seconds(r.str("endTime")));
        schedule.put("dateFrom", r.str("validFrom") + "T00:00:00.000Z");
        schedule.put("dateTo", validTo + "T00:00:00.000Z");
        schedule.put("timeZone", r.str("timeZone").isEmpty() ? "UTC" : r.str("timeZone"));
    }

    static int day(Map<String, Object> schedule) {
        return ((Number) schedule.get("day")).intValue();
    }

    static TimeZone zone(Map<String, Object> schedule) {
        return TimeZone.getTimeZone(Store.text(schedule.get("timeZone")));
    }

    static String utc(Map<String, Object> schedule, String field) {
        return shift(Store.text(schedule.get(field)), zone(schedule), TimeZone.getTimeZone("UTC"));
    }

    static String shift(String time, TimeZone from, TimeZone to) {
        Calendar at = Calendar.getInstance(from);
        at.clear();
        at.set(2000, Calendar.JANUARY, 1, minutes(time) / 60, minutes(time) % 60);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(to);
        return format.format(at.getTime());
    }

    static String seconds(String time) {
        return time.length() == 5 ? time + ":00" : time;
    }

    static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    static String date(Calendar day) {
        return String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }
}

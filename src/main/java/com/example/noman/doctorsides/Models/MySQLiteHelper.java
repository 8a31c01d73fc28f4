/*
 * Caches the first page of several lists in one SQLite database, with one table per list. Each
 * list has insert methods that append one model row, delete methods that remove all rows of an
 * e-mail (and of a catType where the table has one), and get methods that read the rows back.
 * Inserts only append, so refreshing a cached page means deleting it before inserting the new
 * rows. Reads go through query, which turns cursor rows into maps, and toJson, which wraps those
 * maps for the lists that take JSONObjects.
 */
package com.example.noman.doctorsides.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The offline cache of the first page of each list, kept per user e-mail so that a screen can show
 * the last rows it had before the server answers. One table per list; its columns are the model's
 * fields plus email. The get methods give the rows back under the server's key names, in the order
 * they were inserted, with ints as numbers and strings as stored; the email and catType columns
 * only scope the rows and are left out of them.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising DATABASE_VERSION makes onUpgrade drop and recreate every table; a change to the
     * column strings needs it, since onCreate only runs when the database file does not yet exist.
     */
    private static final String DATABASE_NAME = "DoctorSides.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The column names inside the strings below are also the keys the get methods return.
     */
    private static final String TABLE_CONSULTATIONS = "consultations";
    private static final String TABLE_MISSED_CALLS = "missedCalls";
    private static final String TABLE_MY_PATIENTS = "myPatients";
    private static final String TABLE_UPCOMING_APPOINTMENTS = "upcomingAppointments";
    private static final String TABLE_DOCTORS = "doctors";
    private static final String TABLE_CHAT_THREADS = "chatThreads";

    /**
     * Must match the column names in the strings below, since the inserts, deletes and query use
     * them.
     */
    private static final String EMAIL = "email";
    private static final String CAT_TYPE = "catType";
    private static final String SERVER_FLAG = "serverFlag";

    private static final String BY_EMAIL = EMAIL + " = ?";
    /**
     * Arguments are bound in this order, e-mail first; catType is bound as text but compared with
     * an INTEGER column, so SQLite converts it and "2" matches a stored 2.
     */
    private static final String BY_EMAIL_AND_CAT_TYPE = EMAIL + " = ? AND " + CAT_TYPE + " = ?";

    /**
     * No primary key is declared, so rows are told apart only by their implicit rowid, and the
     * same row can be cached twice.
     */
    private static final String CONSULTATIONS_COLUMNS = "personSalutatuion TEXT, personFirstName TEXT, "
            + "personLastName TEXT, personMiddleName TEXT, prescriptionStartTime TEXT, noPrescription TEXT, "
            + "prescriptionSubmitted TEXT, personMediaURL TEXT, prescriptionID TEXT, "
            + "prescriptionDoctorID INTEGER, prescriptionPatientID INTEGER, email TEXT";

    /**
     * Used for both missedCalls and myPatients, so the two tables hold the same columns and share
     * values().
     */
    private static final String MISSED_CALLS_COLUMNS = "patientID INTEGER, dateCreated TEXT, "
            + "personFirstName TEXT, personLastName TEXT, personDOB TEXT, personGender TEXT, "
            + "personMaritalStatus TEXT, personMediaURL TEXT, catType INTEGER, email TEXT";

    /**
     * Rows are split by catType, one set per category for each e-mail.
     */
    private static final String UPCOMING_APPOINTMENTS_COLUMNS = "appointmentID INTEGER, patientID INTEGER, "
            + "status INTEGER, patientComments TEXT, patientCommentsRejection TEXT, doctorCommentsApproval TEXT, "
            + "doctorCommentsRejection TEXT, startTime TEXT, appointmentDate TEXT, personSalutatuion TEXT, "
            + "personMiddleName TEXT, personFirstName TEXT, personLastName TEXT, personDOB TEXT, "
            + "personGender TEXT, personMaritalStatus TEXT, personMediaURL TEXT, catType INTEGER, email TEXT";

    /**
     * Must list every name insertAllDoctors writes; a name missing here makes that insert fail.
     */
    private static final String DOCTORS_COLUMNS = "personID INTEGER, personLoginID INTEGER, "
            + "personNationalRegistration TEXT, personFirstName TEXT, personLastName TEXT, personMiddleName TEXT, "
            + "personDOB TEXT, personGender TEXT, personMaritalStatus TEXT, personProfilePicUrl TEXT, "
            + "personAlternativeEmail TEXT, personSalutatuion TEXT, personIsDoctor INTEGER, personIsAdmin INTEGER, "
            + "personIsPatient INTEGER, personDateCreated TEXT, personDateModified TEXT, personMediaURL TEXT, "
            + "isApproved INTEGER, balance INTEGER, deleted INTEGER, emergencyFee INTEGER, isCorporate INTEGER, "
            + "doctorLoginID INTEGER, doctorPenSketch TEXT, doctorPecentage INTEGER, doctorHomeVisit TEXT, "
            + "doctorHomeVisitFee INTEGER, doctorVisitCorporateClients INTEGER, doctorConsultingFee INTEGER, "
            + "doctorDateCreated TEXT, doctorDateModified TEXT, isOnline INTEGER, doctorFeeCurrency TEXT, "
            + "numberOfPrescriptions INTEGER, ratingAverage TEXT, specialityMain TEXT, degreeMain TEXT, "
            + "isCompleted INTEGER, degreeList TEXT, specialityList TEXT, languageList TEXT, category INTEGER, "
            + "discountText INTEGER, discountVideo INTEGER, degreeCountryList INTEGER, doctorID INTEGER, "
            + "ratCount INTEGER, catType INTEGER, totalExp INTEGER, email TEXT";

    /**
     * serverFlag is stored as an INTEGER and becomes a boolean only in getChatThreads.
     */
    private static final String CHAT_THREADS_COLUMNS = "threadID INTEGER, personID INTEGER, "
            + "personLoginID INTEGER, mediaType INTEGER, unread INTEGER, dateModified TEXT, text TEXT, media TEXT, "
            + "personNationalRegistration TEXT, personSalutatuion TEXT, personMiddleName TEXT, "
            + "personFirstName TEXT, personLastName TEXT, personDOB TEXT, personGender TEXT, "
            + "personMaritalStatus TEXT, personProfilePicUrl TEXT, personAlternativeEmail TEXT, "
            + "personDateCreated TEXT, personDateModified TEXT, personMediaURL TEXT, email TEXT, "
            + "serverFlag INTEGER";

    /**
     * onUpgrade drops only these tables, so a new table must be added here too, or its CREATE
     * TABLE in onCreate fails on upgrade because the old table still exists.
     */
    private static final String[] TABLES = {TABLE_CONSULTATIONS, TABLE_MISSED_CALLS, TABLE_MY_PATIENTS,
            TABLE_UPCOMING_APPOINTMENTS, TABLE_DOCTORS, TABLE_CHAT_THREADS};

    public MySQLiteHelper(Context context) {
        // The database is opened lazily, on the first getWritableDatabase or getReadableDatabase
        // call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table's declared column types decide how query reads its values back.
        db.execSQL("CREATE TABLE " + TABLE_CONSULTATIONS + " (" + CONSULTATIONS_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + TABLE_MISSED_CALLS + " (" + MISSED_CALLS_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + TABLE_MY_PATIENTS + " (" + MISSED_CALLS_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + TABLE_UPCOMING_APPOINTMENTS + " (" + UPCOMING_APPOINTMENTS_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + TABLE_DOCTORS + " (" + DOCTORS_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + TABLE_CHAT_THREADS + " (" + CHAT_THREADS_COLUMNS + ")");
    }

    /** The tables only hold a cache, so a new version starts them empty. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Recreates the tables from the current column strings.
        onCreate(db);
    }

    // Consultations (DoctorTabPatient writes them; PppConsultations and PppPatients read them too).

    /** The e-mail comes from the model. */
    public void insertConsultations(Consultations consultations) {
        // Keys here must match CONSULTATIONS_COLUMNS exactly.
        ContentValues values = new ContentValues();
        values.put("personSalutatuion", consultations.personSalutatuion);
        values.put("personFirstName", consultations.personFirstName);
        values.put("personLastName", consultations.personLastName);
        values.put("personMiddleName", consultations.personMiddleName);
        values.put("prescriptionStartTime", consultations.prescriptionStartTime);
        values.put("noPrescription", consultations.noPrescription);
        values.put("prescriptionSubmitted", consultations.prescriptionSubmitted);
        values.put("personMediaURL", consultations.personMediaURL);
        values.put("prescriptionID", consultations.prescriptionID);
        values.put("prescriptionDoctorID", consultations.prescriptionDoctorID);
        values.put("prescriptionPatientID", consultations.prescriptionPatientID);
        values.put(EMAIL, notNull(consultations.email));
        // Appends; earlier rows of the same e-mail stay until deleteConsultations removes them.
        getWritableDatabase().insert(TABLE_CONSULTATIONS, null, values);
    }

    public void deleteConsultations(String email) {
        // Removes every consultation row of this e-mail and leaves other users' rows.
        getWritableDatabase().delete(TABLE_CONSULTATIONS, BY_EMAIL, new String[]{notNull(email)});
    }

    public ArrayList<JSONObject> getConsultations(String email) {
        // Ints come back as numbers, and ids stored as TEXT, such as prescriptionID, as strings.
        return toJson(query(TABLE_CONSULTATIONS, BY_EMAIL, new String[]{notNull(email)}));
    }

    // Requested calls (the doctor's home screen).

    public void insertMissedCalls(MissedCalls missedCalls, String email) {
        // The e-mail is the argument here, not a model field.
        getWritableDatabase().insert(TABLE_MISSED_CALLS, null, values(missedCalls, email));
    }

    public void deleteMissedCalls(String email) {
        // Removes every requested-call row of this e-mail; other users' rows stay.
        getWritableDatabase().delete(TABLE_MISSED_CALLS, BY_EMAIL, new String[]{notNull(email)});
    }

    public ArrayList<HashMap<String, Object>> getMissedCalls(String email) {
        // Raw maps rather than JSONObjects, unlike the consultations.
        return query(TABLE_MISSED_CALLS, BY_EMAIL, new String[]{notNull(email)});
    }

    // My patients (the doctor's home screen), kept through the MissedCalls model in a table of their own.

    public void insertMyPatients(MissedCalls missedCalls, String email) {
        // Same row layout as requested calls, but a separate table, so each list is deleted on its
        // own.
        getWritableDatabase().insert(TABLE_MY_PATIENTS, null, values(missedCalls, email));
    }

    public void deleteMyPatients(String email) {
        getWritableDatabase().delete(TABLE_MY_PATIENTS, BY_EMAIL, new String[]{notNull(email)});
    }

    public ArrayList<HashMap<String, Object>> getMyPatients(String email) {
        return query(TABLE_MY_PATIENTS, BY_EMAIL, new String[]{notNull(email)});
    }

    // Appointments, per catType (see UpcomingAppointments).

    /** The category comes from the model's catType. */
    public void insertUpcomingAppointments(UpcomingAppointments appointments, String email) {
        // Keys here must match UPCOMING_APPOINTMENTS_COLUMNS exactly.
        ContentValues values = new ContentValues();
        values.put("appointmentID", appointments.appointmentID);
        values.put("patientID", appointments.patientID);
        values.put("status", appointments.status);
        values.put("patientComments", appointments.patientComments);
        values.put("patientCommentsRejection", appointments.patientCommentsRejection);
        values.put("doctorCommentsApproval", appointments.doctorCommentsApproval);
        values.put("doctorCommentsRejection", appointments.doctorCommentsRejection);
        values.put("startTime", appointments.startTime);
        values.put("appointmentDate", appointments.appointmentDate);
        values.put("personSalutatuion", appointments.personSalutatuion);
        values.put("personMiddleName", appointments.personMiddleName);
        values.put("personFirstName", appointments.personFirstName);
        values.put("personLastName", appointments.personLastName);
        values.put("personDOB", appointments.personDOB);
        values.put("personGender", appointments.personGender);
        values.put("personMaritalStatus", appointments.personMaritalStatus);
        values.put("personMediaURL", appointments.personMediaURL);
        values.put(CAT_TYPE, appointments.catType);
        values.put(EMAIL, notNull(email));
        getWritableDatabase().insert(TABLE_UPCOMING_APPOINTMENTS, null, values);
    }

    /** Deletes only this e-mail's rows of this category. */
    public void deleteUpcomingAppointments(String email, int catType) {
        // Example: deleting catType 2 leaves the same e-mail's rows of every other category.
        getWritableDatabase().delete(TABLE_UPCOMING_APPOINTMENTS, BY_EMAIL_AND_CAT_TYPE,
                new String[]{notNull(email), String.valueOf(catType)});
    }

    public ArrayList<JSONObject> getUpcomingAppointments(String email, int catType) {
        // query drops the catType column from each row, so readers know the category only from
        // their call.
        return toJson(query(TABLE_UPCOMING_APPOINTMENTS, BY_EMAIL_AND_CAT_TYPE,
                new String[]{notNull(email), String.valueOf(catType)}));
    }

    // Doctors, per catType (see Doctors).

    /** The category comes from the model's catType. */
    public void insertAllDoctors(Doctors doctors, String email) {
        // Keys here must match DOCTORS_COLUMNS exactly.
        ContentValues values = new ContentValues();
        values.put("personID", doctors.personID);
        values.put("personLoginID", doctors.personLoginID);
        values.put("personNationalRegistration", doctors.personNationalRegistration);
        values.put("personFirstName", doctors.personFirstName);
        values.put("personLastName", doctors.personLastName);
        values.put("personMiddleName", doctors.personMiddleName);
        values.put("personDOB", doctors.personDOB);
        values.put("personGender", doctors.personGender);
        values.put("personMaritalStatus", doctors.personMaritalStatus);
        values.put("personProfilePicUrl", doctors.personProfilePicUrl);
        values.put("personAlternativeEmail", doctors.personAlternativeEmail);
        values.put("personSalutatuion", doctors.personSalutatuion);
        values.put("personIsDoctor", doctors.personIsDoctor);
        values.put("personIsAdmin", doctors.personIsAdmin);
        values.put("personIsPatient", doctors.personIsPatient);
        values.put("personDateCreated", doctors.personDateCreated);
        values.put("personDateModified", doctors.personDateModified);
        values.put("personMediaURL", doctors.personMediaURL);
        values.put("isApproved", doctors.isApproved);
        values.put("balance", doctors.balance);
        values.put("deleted", doctors.deleted);
        values.put("emergencyFee", doctors.emergencyFee);
        values.put("isCorporate", doctors.isCorporate);
        values.put("doctorLoginID", doctors.doctorLoginID);
        values.put("doctorPenSketch", doctors.doctorPenSketch);
        values.put("doctorPecentage", doctors.doctorPecentage);
        values.put("doctorHomeVisit", doctors.doctorHomeVisit);
        values.put("doctorHomeVisitFee", doctors.doctorHomeVisitFee);
        values.put("doctorVisitCorporateClients", doctors.doctorVisitCorporateClients);
        values.put("doctorConsultingFee", doctors.doctorConsultingFee);
        values.put("doctorDateCreated", doctors.doctorDateCreated);
        values.put("doctorDateModified", doctors.doctorDateModified);
        values.put("isOnline", doctors.isOnline);
        values.put("doctorFeeCurrency", doctors.doctorFeeCurrency);
        values.put("numberOfPrescriptions", doctors.numberOfPrescriptions);
        values.put("ratingAverage", doctors.ratingAverage);
        values.put("specialityMain", doctors.specialityMain);
        values.put("degreeMain", doctors.degreeMain);
        values.put("isCompleted", doctors.isCompleted);
        values.put("degreeList", doctors.degreeList);
        values.put("specialityList", doctors.specialityList);
        values.put("languageList", doctors.languageList);
        values.put("category", doctors.category);
        values.put("discountText", doctors.discountText);
        values.put("discountVideo", doctors.discountVideo);
        values.put("degreeCountryList", doctors.degreeCountryList);
        values.put("doctorID", doctors.doctorID);
        values.put("ratCount", doctors.ratCount);
        values.put(CAT_TYPE, doctors.catType);
        values.put("totalExp", doctors.totalExp);
        // The e-mail comes from the argument, as Doctors has no e-mail field.
        values.put(EMAIL, notNull(email));
        getWritableDatabase().insert(TABLE_DOCTORS, null, values);
    }

    /** Deletes only this e-mail's rows of this category. */
    public void deleteAllDoctors(String email, int catType) {
        // Leaves the same e-mail's other doctor lists in place.
        getWritableDatabase().delete(TABLE_DOCTORS, BY_EMAIL_AND_CAT_TYPE,
                new String[]{notNull(email), String.valueOf(catType)});
    }

    /** Note the order: the category comes first. */
    public ArrayList<HashMap<String, Object>> getDoctors(int catType, String email) {
        // The selection arguments still go e-mail first, as BY_EMAIL_AND_CAT_TYPE expects.
        return query(TABLE_DOCTORS, BY_EMAIL_AND_CAT_TYPE, new String[]{notNull(email), String.valueOf(catType)});
    }

    // Chat threads.

    /**
     * The e-mail comes from the model. The one caller always passes (false, 1) for the last two
     * arguments; what they mean is not known, so they change nothing.
     */
    public void insertChatThreads(ChatThreads chatThreads, boolean unusedFlag, int unusedNumber) {
        // Keys here must match CHAT_THREADS_COLUMNS exactly.
        ContentValues values = new ContentValues();
        values.put("threadID", chatThreads.threadID);
        values.put("personID", chatThreads.personID);
        values.put("personLoginID", chatThreads.personLoginID);
        values.put("mediaType", chatThreads.mediaType);
        values.put("unread", chatThreads.unread);
        values.put("dateModified", chatThreads.dateModified);
        values.put("text", chatThreads.text);
        values.put("media", chatThreads.media);
        values.put("personNationalRegistration", chatThreads.personNationalRegistration);
        values.put("personSalutatuion", chatThreads.personSalutatuion);
        values.put("personMiddleName", chatThreads.personMiddleName);
        values.put("personFirstName", chatThreads.personFirstName);
        values.put("personLastName", chatThreads.personLastName);
        values.put("personDOB", chatThreads.personDOB);
        values.put("personGender", chatThreads.personGender);
        values.put("personMaritalStatus", chatThreads.personMaritalStatus);
        values.put("personProfilePicUrl", chatThreads.personProfilePicUrl);
        values.put("personAlternativeEmail", chatThreads.personAlternativeEmail);
        values.put("personDateCreated", chatThreads.personDateCreated);
        values.put("personDateModified", chatThreads.personDateModified);
        values.put("personMediaURL", chatThreads.personMediaURL);
        values.put(EMAIL, notNull(chatThreads.email));
        values.put(SERVER_FLAG, chatThreads.serverFlag);
        getWritableDatabase().insert(TABLE_CHAT_THREADS, null, values);
    }

    public void deleteChatThreads(String email) {
        // Removes every thread row of this e-mail, whatever its serverFlag.
        getWritableDatabase().delete(TABLE_CHAT_THREADS, BY_EMAIL, new String[]{notNull(email)});
    }

    /** serverFlag comes back as a boolean (stored as 1 or 0), since the list reads it with optBoolean. */
    public ArrayList<JSONObject> getChatThreads(String email) {
        // Example: a stored 1 becomes true and 0 becomes false; a NULL, absent from the row, gives
        // null, which is also false.
        ArrayList<HashMap<String, Object>> rows = query(TABLE_CHAT_THREADS, BY_EMAIL, new String[]{notNull(email)});
        for (HashMap<String, Object> row : rows) {
            // equals on Integer.valueOf(1), not a cast, so a missing key gives false instead of a
            // NullPointerException.
            row.put(SERVER_FLAG, Integer.valueOf(1).equals(row.get(SERVER_FLAG)));
        }
        return toJson(rows);
    }

    // Shared.

    private ContentValues values(MissedCalls missedCalls, String email) {
        // Shared by the requested-calls and my-patients inserts, whose tables have the same
        // columns.
        ContentValues values = new ContentValues();
        values.put("patientID", missedCalls.patientID);
        values.put("dateCreated", missedCalls.dateCreated);
        values.put("personFirstName", missedCalls.personFirstName);
        values.put("personLastName", missedCalls.personLastName);
        values.put("personDOB", missedCalls.personDOB);
        values.put("personGender", missedCalls.personGender);
        values.put("personMaritalStatus", missedCalls.personMaritalStatus);
        values.put("personMediaURL", missedCalls.personMediaURL);
        // The category comes from the model, the e-mail from the argument.
        values.put(CAT_TYPE, missedCalls.catType);
        values.put(EMAIL, notNull(email));
        return values;
    }

    /**
     * The matching rows in insertion order, each keyed by column name: INTEGER columns as Integer,
     * TEXT columns as the stored String. NULLs and the email and catType columns are left out.
     */
    private ArrayList<HashMap<String, Object>> query(String table, String selection, String[] selectionArgs) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // A null column list reads every column, and ordering by the implicit rowid gives
        // insertion order.
        Cursor cursor = getReadableDatabase().query(table, null, selection, selectionArgs, null, null, "rowid");
        // The finally block closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    // These columns only select rows, so callers never see them.
                    if (column.equals(EMAIL) || column.equals(CAT_TYPE)) continue;
                    // Goes by the type of the stored value: in a TEXT column a String stays a
                    // String even if it holds digits, and the INTEGER columns here only receive
                    // ints.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            // getInt is enough, since every value written to an INTEGER column
                            // here comes from a Java int.
                            row.put(column, cursor.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(column, cursor.getString(i));
                            break;
                        // NULL lands here, so its key is left out of the row; the inserts write no
                        // floats or blobs.
                        default:
                            break;
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private ArrayList<JSONObject> toJson(ArrayList<HashMap<String, Object>> rows) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (HashMap<String, Object> row : rows) {
            // org.json copies the map into a JSONObject, with Integer values as numbers and String
            // values as strings.
            list.add(new JSONObject(row));
        }
        return list;
    }

    /** Rows are kept under "" when there is no e-mail yet, so a null never reaches a bind argument. */
    private static String notNull(String email) {
        return email == null ? "" : email;
    }
}

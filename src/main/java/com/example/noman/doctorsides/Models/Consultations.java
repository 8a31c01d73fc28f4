/*
 * Holds one consultation row for MySQLiteHelper.insertConsultations, which writes each field to
 * the column of the same name.
 */
package com.example.noman.doctorsides.Models;

/** A consultation row of the first page, kept in the offline cache under the user's e-mail. */
public class Consultations {

    public String personSalutatuion;
    public String personFirstName;
    public String personLastName;
    public String personMiddleName;
    public String prescriptionStartTime;
    public String noPrescription;
    public String prescriptionSubmitted;
    public String personMediaURL;
    /**
     * A String in a TEXT column, so it comes back from the cache as a string even when it holds
     * digits, while the two ids below come back as Integer.
     */
    public String prescriptionID;
    public int prescriptionDoctorID;
    public int prescriptionPatientID;
    /**
     * Scopes the row to a user; a null is stored as "".
     */
    public String email;

    /**
     * Positional arguments in field order, so two neighbouring Strings can be swapped without a
     * compile error.
     */
    public Consultations(String personSalutatuion, String personFirstName, String personLastName,
                         String personMiddleName, String prescriptionStartTime, String noPrescription,
                         String prescriptionSubmitted, String personMediaURL, String prescriptionID,
                         int prescriptionDoctorID, int prescriptionPatientID, String email) {
        this.personSalutatuion = personSalutatuion;
        this.personFirstName = personFirstName;
        this.personLastName = personLastName;
        this.personMiddleName = personMiddleName;
        this.prescriptionStartTime = prescriptionStartTime;
        this.noPrescription = noPrescription;
        this.prescriptionSubmitted = prescriptionSubmitted;
        this.personMediaURL = personMediaURL;
        this.prescriptionID = prescriptionID;
        this.prescriptionDoctorID = prescriptionDoctorID;
        this.prescriptionPatientID = prescriptionPatientID;
        this.email = email;
    }
}

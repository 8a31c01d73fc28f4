/*
 * Holds one appointment and its patient's personal details as public, mutable fields that callers
 * read and change directly, with no getters or checks.
 */
package com.example.noman.doctorsides.Models;

/**
 * An appointment row, kept in the offline cache. catType is the list it belongs to: 1 the home
 * screen's appointments and NewAppointmentFragment's first filter, 2 NewAppointmentFragment's
 * second filter, 3 and 4 the two filters of OldAppointmentFragment.
 */
public class UpcomingAppointments {

    public int appointmentID;
    public int patientID;
    public int status;
    public String patientComments;
    public String patientCommentsRejection;
    public String doctorCommentsApproval;
    public String doctorCommentsRejection;
    /**
     * Times and dates stay as plain strings; nothing here parses or checks their format, so
     * readers get exactly what was passed in.
     */
    public String startTime;
    public String appointmentDate;
    public String personSalutatuion;
    public String personMiddleName;
    public String personFirstName;
    public String personLastName;
    public String personDOB;
    public String personGender;
    public String personMaritalStatus;
    public String personMediaURL;
    public int catType;

    /**
     * Every argument is positional and many neighbouring parameters are Strings, so swapping two
     * of them still compiles and silently lands text in the wrong field. Each value is copied as
     * given, so a null stays null.
     */
    public UpcomingAppointments(int appointmentID, int patientID, int status, String patientComments,
                                String patientCommentsRejection, String doctorCommentsApproval,
                                String doctorCommentsRejection, String startTime, String appointmentDate,
                                String personSalutatuion, String personMiddleName, String personFirstName,
                                String personLastName, String personDOB, String personGender,
                                String personMaritalStatus, String personMediaURL, int catType) {
        this.appointmentID = appointmentID;
        this.patientID = patientID;
        this.status = status;
        this.patientComments = patientComments;
        this.patientCommentsRejection = patientCommentsRejection;
        this.doctorCommentsApproval = doctorCommentsApproval;
        this.doctorCommentsRejection = doctorCommentsRejection;
        this.startTime = startTime;
        this.appointmentDate = appointmentDate;
        this.personSalutatuion = personSalutatuion;
        this.personMiddleName = personMiddleName;
        this.personFirstName = personFirstName;
        this.personLastName = personLastName;
        this.personDOB = personDOB;
        this.personGender = personGender;
        this.personMaritalStatus = personMaritalStatus;
        this.personMediaURL = personMediaURL;
        this.catType = catType;
    }
}

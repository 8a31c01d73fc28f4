package com.example.noman.doctorsides.Models;

/**
 * A patient row of the doctor's home screen, kept in the offline cache: a requested call
 * (catType 1) or one of the doctor's patients (catType 2).
 */
public class MissedCalls {

    public int patientID;
    public String dateCreated;
    public String personFirstName;
    public String personLastName;
    public String personDOB;
    public String personGender;
    public String personMaritalStatus;
    public String personMediaURL;
    public int catType;

    public MissedCalls(int patientID, String dateCreated, String personFirstName, String personLastName,
                       String personDOB, String personGender, String personMaritalStatus,
                       String personMediaURL, int catType) {
        this.patientID = patientID;
        this.dateCreated = dateCreated;
        this.personFirstName = personFirstName;
        this.personLastName = personLastName;
        this.personDOB = personDOB;
        this.personGender = personGender;
        this.personMaritalStatus = personMaritalStatus;
        this.personMediaURL = personMediaURL;
        this.catType = catType;
    }
}

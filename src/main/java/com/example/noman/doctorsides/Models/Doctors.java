/*
 * Holds one doctor card for MySQLiteHelper.insertAllDoctors, which writes every field to the
 * column of the same name, together with the e-mail passed beside the model. getDoctors reads the
 * rows back by e-mail and catType, as maps keyed by these names and without the catType column.
 */
package com.example.noman.doctorsides.Models;

/**
 * A doctor card, kept in the offline cache. catType is the list it belongs to: 1 all doctors,
 * 2 my doctors, 3 home care, 4 online.
 */
public class Doctors {

    /**
     * Each int field is stored in an INTEGER column and read back as an Integer; each String is
     * stored in a TEXT column and read back as the stored string.
     */
    public int personID;
    public int personLoginID;
    public String personNationalRegistration;
    public String personFirstName;
    public String personLastName;
    public String personMiddleName;
    public String personDOB;
    public String personGender;
    public String personMaritalStatus;
    public String personProfilePicUrl;
    public String personAlternativeEmail;
    public String personSalutatuion;
    /**
     * Stored as given; nothing here limits these flags to 0 or 1.
     */
    public int personIsDoctor;
    public int personIsAdmin;
    public int personIsPatient;
    public String personDateCreated;
    public String personDateModified;
    public String personMediaURL;
    public int isApproved;
    public int balance;
    public int deleted;
    public int emergencyFee;
    public int isCorporate;
    public int doctorLoginID;
    public String doctorPenSketch;
    public int doctorPecentage;
    public String doctorHomeVisit;
    public int doctorHomeVisitFee;
    public int doctorVisitCorporateClients;
    public int doctorConsultingFee;
    public String doctorDateCreated;
    public String doctorDateModified;
    public int isOnline;
    public String doctorFeeCurrency;
    public int numberOfPrescriptions;
    /**
     * Kept as a String, so the cache gives it back as text, not as a number.
     */
    public String ratingAverage;
    public String specialityMain;
    public String degreeMain;
    public int isCompleted;
    public String degreeList;
    public String specialityList;
    public String languageList;
    public int category;
    public int discountText;
    public int discountVideo;
    public int degreeCountryList;
    public int doctorID;
    public int ratCount;
    /**
     * Not returned by getDoctors, since query drops the catType column; the caller knows the
     * category from its own argument.
     */
    public int catType;
    public int totalExp;

    /**
     * Positional arguments in field order, with runs of same-typed ints and Strings, so swapping
     * two neighbours compiles and fills the wrong columns; a new field needs its place checked
     * here, in the body and in insertAllDoctors.
     */
    public Doctors(int personID, int personLoginID, String personNationalRegistration,
                   String personFirstName, String personLastName, String personMiddleName,
                   String personDOB, String personGender, String personMaritalStatus,
                   String personProfilePicUrl, String personAlternativeEmail, String personSalutatuion,
                   int personIsDoctor, int personIsAdmin, int personIsPatient, String personDateCreated,
                   String personDateModified, String personMediaURL, int isApproved, int balance,
                   int deleted, int emergencyFee, int isCorporate, int doctorLoginID,
                   String doctorPenSketch, int doctorPecentage, String doctorHomeVisit,
                   int doctorHomeVisitFee, int doctorVisitCorporateClients, int doctorConsultingFee,
                   String doctorDateCreated, String doctorDateModified, int isOnline,
                   String doctorFeeCurrency, int numberOfPrescriptions, String ratingAverage,
                   String specialityMain, String degreeMain, int isCompleted, String degreeList,
                   String specialityList, String languageList, int category, int discountText,
                   int discountVideo, int degreeCountryList, int doctorID, int ratCount, int catType,
                   int totalExp) {
        // Plain copies, with no checks: a null String is kept, later stored as SQL NULL, and its
        // key is then absent from the cached row, so optString on it gives "".
        this.personID = personID;
        this.personLoginID = personLoginID;
        this.personNationalRegistration = personNationalRegistration;
        this.personFirstName = personFirstName;
        this.personLastName = personLastName;
        this.personMiddleName = personMiddleName;
        this.personDOB = personDOB;
        this.personGender = personGender;
        this.personMaritalStatus = personMaritalStatus;
        this.personProfilePicUrl = personProfilePicUrl;
        this.personAlternativeEmail = personAlternativeEmail;
        this.personSalutatuion = personSalutatuion;
        this.personIsDoctor = personIsDoctor;
        this.personIsAdmin = personIsAdmin;
        this.personIsPatient = personIsPatient;
        this.personDateCreated = personDateCreated;
        this.personDateModified = personDateModified;
        this.personMediaURL = personMediaURL;
        this.isApproved = isApproved;
        this.balance = balance;
        this.deleted = deleted;
        this.emergencyFee = emergencyFee;
        this.isCorporate = isCorporate;
        this.doctorLoginID = doctorLoginID;
        this.doctorPenSketch = doctorPenSketch;
        this.doctorPecentage = doctorPecentage;
        this.doctorHomeVisit = doctorHomeVisit;
        this.doctorHomeVisitFee = doctorHomeVisitFee;
        this.doctorVisitCorporateClients = doctorVisitCorporateClients;
        this.doctorConsultingFee = doctorConsultingFee;
        this.doctorDateCreated = doctorDateCreated;
        this.doctorDateModified = doctorDateModified;
        this.isOnline = isOnline;
        this.doctorFeeCurrency = doctorFeeCurrency;
        this.numberOfPrescriptions = numberOfPrescriptions;
        this.ratingAverage = ratingAverage;
        this.specialityMain = specialityMain;
        this.degreeMain = degreeMain;
        this.isCompleted = isCompleted;
        this.degreeList = degreeList;
        this.specialityList = specialityList;
        this.languageList = languageList;
        this.category = category;
        this.discountText = discountText;
        this.discountVideo = discountVideo;
        this.degreeCountryList = degreeCountryList;
        this.doctorID = doctorID;
        this.ratCount = ratCount;
        this.catType = catType;
        this.totalExp = totalExp;
    }
}

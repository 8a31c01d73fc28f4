package com.example.noman.doctorsides.Files;

/** The "tag" values of push messages that are named in the code. */
public class NotificationTagsNames {

    /** A patient rated the doctor after a call. */
    public static int patientRateDoc = 20;
}

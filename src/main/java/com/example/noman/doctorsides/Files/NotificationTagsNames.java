package com.example.noman.doctorsides.Files;

/** The "tag" values of push messages that are named in the code. */
public class NotificationTagsNames {

    /** A patient rated the doctor after a call. */
    public static int patientRateDoc = 20;

    /** To the caller: the callee answered the call, or rejected it. */
    public static int callAnswered = 3, callRejected = 4;

    /** To the callee: the call ended before it was answered. */
    public static int callEnded = 5;
}

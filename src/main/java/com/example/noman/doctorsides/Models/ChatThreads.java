/*
 * Holds one chat thread row for MySQLiteHelper.insertChatThreads, which copies each field into the
 * column of the same name, and that name is also the key the row is read back under.
 */
package com.example.noman.doctorsides.Models;

/**
 * A chat thread row, kept in the offline cache under the user's e-mail. serverFlag is 1 for a row
 * that came from the server and 0 otherwise.
 */
public class ChatThreads {

    /**
     * The int fields go to INTEGER columns and come back from the cache as Integer values; the
     * Strings go to TEXT columns and come back unchanged.
     */
    public int threadID;
    public int personID;
    public int personLoginID;
    public int mediaType;
    public int unread;
    public String dateModified;
    /**
     * A null String is stored as SQL NULL, and its key is then absent from the row read back.
     */
    public String text;
    public String media;
    public String personNationalRegistration;
    public String personSalutatuion;
    public String personMiddleName;
    public String personFirstName;
    public String personLastName;
    public String personDOB;
    public String personGender;
    public String personMaritalStatus;
    public String personProfilePicUrl;
    public String personAlternativeEmail;
    public String personDateCreated;
    public String personDateModified;
    public String personMediaURL;
    /**
     * Scopes the row to a user; a null is stored as "".
     */
    public String email;
    /**
     * Stored as an int, but getChatThreads gives it back as a boolean.
     */
    public int serverFlag;

    /**
     * Positional arguments in field order, with many Strings side by side, so swapping two
     * neighbours compiles but stores each value in the other's column.
     */
    public ChatThreads(int threadID, int personID, int personLoginID, int mediaType, int unread,
                       String dateModified, String text, String media, String personNationalRegistration,
                       String personSalutatuion, String personMiddleName, String personFirstName,
                       String personLastName, String personDOB, String personGender,
                       String personMaritalStatus, String personProfilePicUrl, String personAlternativeEmail,
                       String personDateCreated, String personDateModified, String personMediaURL,
                       String email, int serverFlag) {
        // Plain copies, with no checks.
        this.threadID = threadID;
        this.personID = personID;
        this.personLoginID = personLoginID;
        this.mediaType = mediaType;
        this.unread = unread;
        this.dateModified = dateModified;
        this.text = text;
        this.media = media;
        this.personNationalRegistration = personNationalRegistration;
        this.personSalutatuion = personSalutatuion;
        this.personMiddleName = personMiddleName;
        this.personFirstName = personFirstName;
        this.personLastName = personLastName;
        this.personDOB = personDOB;
        this.personGender = personGender;
        this.personMaritalStatus = personMaritalStatus;
        this.personProfilePicUrl = personProfilePicUrl;
        this.personAlternativeEmail = personAlternativeEmail;
        this.personDateCreated = personDateCreated;
        this.personDateModified = personDateModified;
        this.personMediaURL = personMediaURL;
        this.email = email;
        this.serverFlag = serverFlag;
    }
}

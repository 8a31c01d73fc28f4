package com.example.noman.doctorsides.Files;

/**
 * The backend's base addresses. The server is a setting, the system property
 * {@code doctorsides.server} (for example {@code http://127.0.0.1:8080/}), whose default is this
 * machine.
 */
public class Services {

    public static String server = System.getProperty("doctorsides.server", "http://127.0.0.1:8080/");

    public static String mainUrl = server + "main/";

    public static String mainUrlNew = server + "new/";

    public static String mainUrlFree = server + "free/";

    /**
     * The payment gateway that the card and mobile-wallet tabs post to, a setting (the system
     * property {@code doctorsides.gateway}) whose default is the backend replacement's plain
     * stand-in on this machine, which leaves every payment unpaid.
     */
    public static String gateway = System.getProperty("doctorsides.gateway", server + "gateway/");
}

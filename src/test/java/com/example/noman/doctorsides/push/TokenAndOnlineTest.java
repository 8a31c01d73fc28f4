/*
 * Checks, under Robolectric, that signing in queues MyFirebaseInstanceIDService and that running
 * it writes one row to the backend's "registrations" table for the signed-in login. When a second
 * user signs in on the same device, that row is moved to the new login rather than a second row
 * being added. runTokenService takes the intent that sign-in queued and runs it, so each call here
 * follows a sign-in. A second test passes a tag-14 push to a signed-in doctor, waits for that
 * account's isOnline flag, then checks that a patient's home screen lists the doctor among online
 * rows.
 */
package com.example.noman.doctorsides.push;

import android.content.Intent;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.GoogleFiles.MyFirebaseInstanceIDService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TokenAndOnlineTest extends PushTestBase {

    /** Runs the token service that sign-in started, as the push host does. */
    private static void runTokenService() {
        // getNextStartedService hands out each started intent once, oldest first, so each
        // sign-in's intent is read exactly once here; with nothing queued it returns null and the
        // next line fails.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), start.getComponent().getClassName());
        // The queued intent is passed to buildService so the service sees what sign-in put in it;
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, start).create().startCommand(0, 1);
    }

    private List<Map<String, Object>> registrations() {
        return backend.store.table("registrations");
    }

    @Test
    public void refreshedTokenIsStoredForTheSignedInUser() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        runTokenService();
        // One row is expected after the first sign-in, and its loginID "1" is the signed-in
        // doctor's login id.
        waitFor("registration", () -> registrations().size() == 1);
        assertEquals("1", registrations().get(0).get("loginID"));
        String device = (String) registrations().get(0).get("registrationID");
        assertTrue(device.length() > 0);

        doctor.signOut();
        signIn("ali.raza@example.com", "patient123");
        runTokenService();
        // The wait reads row 0 only, so the size check after it proves the row was moved and not
        // duplicated, and the registrationID must still be the same device id.
        waitFor("registration moved", () -> "2".equals(registrations().get(0).get("loginID")));
        assertEquals(1, registrations().size());
        assertEquals(device, registrations().get(0).get("registrationID"));

        // The token in the static map comes from the latest sign-in response. Both calls below try
        // to point login 1's registration at another id, the first with that token and the second
        // with none, and the table must still hold one row.
        String token = (String) PatientLoginMainActivity.dataForCredentialsApproval.get("token");
        backend.call("UpdateRegistrationID", "{\"token\":\"" + token + "\",\"loginID\":\"1\",\"registrationID\":\"other\"}");
        backend.call("UpdateRegistrationID", "{\"loginID\":\"1\",\"registrationID\":\"other\"}");
        assertEquals(1, registrations().size());
    }

    @Test
    public void wakeUpPushBringsTheDoctorOnlineForPatients() {
        PatientLoginMainActivity doctor = signIn("usman.tariq@example.com", "doctor123");
        // The doctor's account row has personLoginID 5. isOnline is compared with a Long 1, so an
        // Integer 1 in the row would not match.
        deliver("{\"tag\":14}");
        waitFor("goOnline", () -> Long.valueOf(1).equals(backend.store.find("accounts", "personLoginID", 5).get("isOnline")));
        doctor.signOut();

        // onlineDoctorData1 stays null until the home screen has loaded its list, hence the null
        // check before searching it for the doctor's first name.
        PatientTabHome home = shown(signIn("ali.raza@example.com", "patient123"), "PatientTabHome");
        waitFor("Usman Tariq online", () -> home.onlineDoctorData1 != null && home.onlineDoctorData1.stream()
                .anyMatch(row -> "Usman".equals(row.get("personFirstName"))));
    }
}

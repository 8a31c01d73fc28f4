/*
 * Robolectric tests of the notification each push tag posts and whether it starts the host, for a
 * patient and, in the rating test, a doctor. Each case row holds a payload, a regular expression
 * for the posted text, and whether an activity must start. The loop clears notifications before
 * each delivery because the service posts every one under id 1. Payloads under a key other than
 * message, and any push after sign-out, must post and start nothing.
 */
package com.example.noman.doctorsides.push;

import android.app.Notification;
import android.content.Intent;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.NotificationTagsNames;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NotificationTest extends PushTestBase {

    private static final String SARA = "\"salutation\":\"Dr.\",\"firstName\":\"sara\",\"lastName\":\"khan\"";
    private static final String SLOT = "\"date\":\"2027-03-05T00:00:00.000Z\",\"startTime\":\"09:30:00\"";
    /**
     * The time is a pattern rather than a fixed string, so any two-digit hour and minute with AM
     * or PM passes.
     */
    private static final String AT = " for \\d\\d:\\d\\d [AP]M on 05 March, 2027";

    @Test
    public void eachTagPostsItsNotificationAndOpensTheApp() throws Exception {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        // Rows are payload, text pattern and whether the host starts; in the tag 35 rows an amount
        // of 499.6 must show as PKR 500.
        Object[][] cases = {
                {"{\"tag\":9," + SARA + "," + SLOT + ",\"isRad\":0}", "RaD Appointment" + AT, false},
                {"{\"tag\":12," + SARA + "," + SLOT + ",\"isRad\":1}", "cancelled clinic appointment" + AT, false},
                {"{\"tag\":10," + SARA + "," + SLOT + ",\"isRad\":0}", "approved RaD appointment" + AT, true},
                {"{\"tag\":11," + SARA + "," + SLOT + ",\"isRad\":1}", "cancelled clinic appointment" + AT, true},
                {"{\"tag\":16," + SARA + ",\"fee\":500}", "charged you PKR 500\\. Check your transactions\\.", true},
                {"{\"tag\":35,\"amount\":\"499.6\",\"easyPesa\":2}", "Wire Transfer: PKR 500 added in your account\\.", true},
                {"{\"tag\":35,\"amount\":\"500\"}", "Cash Collection: PKR 500 added in your account\\.", true},
                {"{\"tag\":23," + SARA + "}", "has sent you a prescription\\.", true},
                {"{\"tag\":786,\"heading\":\"Clinic hours\",\"message\":\"Open on Sunday.\"}", "Open on Sunday\\.", false},
        };
        for (Object[] c : cases) {
            clearNotifications();
            deliver((String) c[0]);
            String text = text(posted(), Notification.EXTRA_TEXT);
            assertTrue(c[0] + " posted " + text, text.matches((String) c[1]));
            Intent opened = started();
            if ((Boolean) c[2]) {
                assertEquals(PatientLoginMainActivity.class.getName(), opened.getComponent().getClassName());
                // The started intent carries the payload in the notification2 extra, and its tag
                // must match the payload's.
                assertEquals(new org.json.JSONObject((String) c[0]).getInt("tag"), tag(opened));
            } else {
                assertNull(c[0] + " opened the app", opened);
            }
            // Only these two tags also have their titles checked; for tag 23 the salutation and
            // names are shown capitalised.
            if (c[0].toString().contains("tag\":23")) assertEquals("Dr. Sara Khan", text(posted(), Notification.EXTRA_TITLE));
            if (c[0].toString().contains("tag\":786")) assertEquals("Clinic hours", text(posted(), Notification.EXTRA_TITLE));
        }

        clearNotifications();
        // The same prescription payload, put under a key other than message, must be ignored.
        deliver(Collections.singletonMap("notification", "{\"tag\":23," + SARA + "}"));
        assertNull(posted());
        assertNull(started());

        // After sign-out, the payload that posted a notification above must post nothing.
        patient.signOut();
        deliver("{\"tag\":23," + SARA + "}");
        assertNull(posted());
        assertNull(started());
    }

    @Test
    public void ratingPushShowsTheStars() throws Exception {
        signIn("sara.khan@example.com", "doctor123");
        // The text joins the sender's names with the star count.
        deliver("{\"tag\":" + NotificationTagsNames.patientRateDoc + ",\"firstName\":\"Ali\",\"lastName\":\"Raza\",\"star\":4}");
        Notification rating = posted();
        assertEquals("Previous Call Rating", text(rating, Notification.EXTRA_TITLE));
        assertEquals("Ali Raza rate you 4 stars.", text(rating, Notification.EXTRA_TEXT));
        assertEquals(NotificationTagsNames.patientRateDoc, tag(started()));
    }
}

/*
 * Robolectric test of chat push messages reaching a signed-in doctor. The host's controller from
 * signInHost lets the test pause, stop and resume the host around each delivery. In the background
 * a push must post a notification whose content intent opens that thread. In the foreground it
 * must post nothing and start the host directly. A second message on the thread already open must
 * reuse the shown chat without adding a back stack entry.
 */
package com.example.noman.doctorsides.push;

import android.app.Notification;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabChatMore;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class ChatPushTest extends PushTestBase {

    @Test
    public void chatPushNotifiesInTheBackgroundAndOpensTheConversation() {
        ActivityController<PatientLoginMainActivity> host = signInHost("sara.khan@example.com", "doctor123");

        // A stopped host is in the background, so the push must notify and start nothing.
        host.pause().stop();
        deliver("{\"tag\":7,\"threadID\":5,\"senderID\":2,\"salutation\":\"\",\"firstName\":\"Ali\",\"lastName\":\"Raza\","
                + "\"personMediaURL\":\"\",\"test\":\"Is the clinic open?\"}");
        Notification inbox = posted();
        assertEquals("RingaDoctor Message", inbox.extras.getString(Notification.EXTRA_TITLE_BIG));
        // The inbox line joins the sender's first and last names with the payload's test field.
        assertEquals("Ali Raza: Is the clinic open?", inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertNull(started());

        // The notification's saved intent is sent to the restarted host as a new intent, as a tap
        // on it would do.
        host.newIntent(shadowOf(inbox.contentIntent).getSavedIntent()).restart().resume();
        DoctorTabChatMore chat = shown(host.get(), "DoctorTabChatMore");
        // The payload's threadID and senderID arrive as the chat's threadID and doctorLoginID
        // arguments.
        assertEquals(5, chat.getArguments().getInt("threadID"));
        assertEquals(2, chat.getArguments().getInt("doctorLoginID"));
        assertEquals("Ali Raza", host.get().toolbarTitle.getText().toString());

        clearNotifications();
        deliver("{\"tag\":7,\"threadID\":6,\"senderID\":8,\"firstName\":\"Zainab\",\"lastName\":\"Hussain\",\"test\":\"Thanks\"}");
        // With the host resumed, a chat push posts no notification and starts the host instead.
        assertNull(posted());
        host.pause().newIntent(started()).resume();
        chat = shown(host.get(), "DoctorTabChatMore");
        assertEquals(6, chat.getArguments().getInt("threadID"));
        // The open thread is also kept in a static field.
        assertEquals(6, DoctorTabChatMore.threadID);

        // The depth is kept to show that a push for the thread already open adds no screen.
        int screens = host.get().getSupportFragmentManager().getBackStackEntryCount();
        deliver("{\"tag\":7,\"threadID\":6,\"senderID\":8,\"firstName\":\"Zainab\",\"lastName\":\"Hussain\",\"test\":\"Bye\"}");
        host.pause().newIntent(started()).resume();
        settle();
        assertSame(chat, shown(host.get(), "DoctorTabChatMore"));
        assertEquals(screens, host.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}

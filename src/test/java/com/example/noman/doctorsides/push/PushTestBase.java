package com.example.noman.doctorsides.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.SignInFragment;
import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.GoogleFiles.MyFCMListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Delivering push messages the way the push host does, and reading what they post or start. */
abstract class PushTestBase extends AppTestBase {

    /** Delivers the payload as the backend records it: {"message": payload as JSON text}. */
    static void deliver(String payload) {
        deliver(Collections.singletonMap("message", payload));
    }

    static void deliver(Map<String, String> data) {
        while (started() != null) {
            // what the app started before the push is not the push's doing
        }
        Robolectric.setupService(MyFCMListenerService.class).onMessageReceived(new RemoteMessage(data));
        settle();
    }

    /** The notification the service shows (it posts every one under id 1), or null. */
    static Notification posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    static String text(Notification notification, String extra) {
        CharSequence text = notification.extras.getCharSequence(extra);
        return text == null ? null : text.toString();
    }

    static void clearNotifications() {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The next activity started (since the last delivery, by the push service), or null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static int tag(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("notification2")).getInt("tag");
    }

    /** Signs in from the start and keeps the signed-in host's controller, to move it in and out of view. */
    static ActivityController<PatientLoginMainActivity> signInHost(String email, String password) {
        MainActivity main = startApp();
        SignInFragment signIn = shown(main, "SignInFragment");
        type(signIn.etEmail, email);
        type(signIn.etPassword, password);
        signIn.btnSignIn.performClick();
        waitFor("sign-in", main::isFinishing);
        ActivityController<PatientLoginMainActivity> host =
                Robolectric.buildActivity(PatientLoginMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        return host;
    }
}

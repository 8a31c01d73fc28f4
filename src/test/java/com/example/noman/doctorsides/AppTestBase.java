/*
 * Test base run under Robolectric. Before each test it starts a new Backend, points the app's
 * static service URLs at it and resets the static token flag; after each test it stops the
 * backend. The helpers drive the app on the main looper. waitFor idles the looper until a
 * condition holds, and shown, waitForToast and signIn rely on it. signIn chains the steps in
 * order: startApp, shown, type, a click, waiting for MainActivity to finish, then next.
 */
package com.example.noman.doctorsides;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.FragmentDoctor.SignInFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh backend replacement for each test, with the app pointed at it, and
 * the steps of driving the app from its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        // The three service roots are built from the base URL returned here and must be set before
        // any activity is built, so the app's requests reach this test's backend.
        String base = backend.start(0);
        Services.mainUrl = base + "main/";
        Services.mainUrlNew = base + "new/";
        Services.mainUrlFree = base + "free/";
        // This static flag outlives a test in the same JVM, so it is reset here and each test
        // starts without an expired token.
        PatientLoginMainActivity.tokenExpired = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main thread until the condition holds; the app's replies arrive there. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 10-second deadline. Each pass idles the main looper, then checks the condition, then
        // sleeps 10 ms so replies from other threads can be posted.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main thread for a while, for replies that should change nothing. */
    protected static void settle() {
        // Thirty passes of an idle plus a 10 ms sleep give at least about 300 ms for late replies
        // to land.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast that a later one replaced does
        // not count.
        waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static MainActivity startApp() {
        // setup() takes the activity through create, start and resume, and settle() then lets
        // replies to its first requests arrive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** The fragment shown under this tag, once it is there. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(AppCompatActivity activity, String tag) {
        // Waits until the fragment can be found, then looks it up again to return it.
        waitFor(tag, () -> find(activity.getSupportFragmentManager(), tag) != null);
        return (T) find(activity.getSupportFragmentManager(), tag);
    }

    private static Fragment find(android.support.v4.app.FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        // A depth-first search. Once a match is found the found == null test skips the remaining
        // fragments, and only added fragments' child managers are searched.
        for (Fragment f : manager.getFragments()) {
            if (found == null && f != null && f.isAdded()) found = find(f.getChildFragmentManager(), tag);
        }
        // A fragment that is found but not added or has no view yet counts as absent, so shown
        // keeps waiting until its view exists.
        return found != null && found.isAdded() && found.getView() != null ? found : null;
    }

    protected static void type(EditText field, String text) {
        field.setText(text);
    }

    /** The activity that the given one started last, started for real. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent from the activity's started queue and builds that activity from
        // it, so the intent's extras reach the new activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** A small real picture, as a gallery would hand it over. */
    protected static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4ISeHFTEMLQkAkL9BAbKfPiIAAAAASUVORK5CYII=");

    /** Grants storage, taps the photo, chooses Gallery and hands back a picked picture. */
    protected static void pickPhoto(Activity activity, View photo) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photo.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_PICK.equals(pick.getAction())) pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The stream is registered before the result is delivered, so when the app opens the URI
        // it reads PICTURE's bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PICTURE));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Signs in from the app's start and returns the signed-in host. */
    protected static PatientLoginMainActivity signIn(String email, String password) {
        MainActivity main = startApp();
        SignInFragment signIn = shown(main, "SignInFragment");
        type(signIn.etEmail, email);
        type(signIn.etPassword, password);
        signIn.btnSignIn.performClick();
        // A successful sign-in finishes MainActivity, which is the signal that the next activity
        // was started.
        waitFor("sign-in", main::isFinishing);
        return next(main, PatientLoginMainActivity.class);
    }

    /** The text of every visible text view under the view, one per line. */
    protected static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible cuts off its whole subtree, even children marked visible.
        // Texts come out depth-first, parent before children, and empty ones are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}

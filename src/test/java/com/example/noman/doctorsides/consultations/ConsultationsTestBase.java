package com.example.noman.doctorsides.consultations;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.GoogleFiles.MyFCMListenerService;
import com.example.noman.doctorsides.GoogleFiles.MyFirebaseInstanceIDService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps that the tests of consultations share. */
abstract class ConsultationsTestBase extends AppTestBase {

    /** Selects a tab of the signed-in home (DoctorTab). */
    static void openTab(PatientLoginMainActivity activity, int position) {
        ((DoctorTab) shown(activity, "DoctorTab")).tabLayout.getTabAt(position).select();
        settle();
    }

    /** The list's rows once it shows this many. */
    static void waitForRows(RecyclerView list, int count) {
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getVisibility() == View.VISIBLE);
        settle();
    }

    /** A tap on the row, as a finger gives it (for lists that take taps through setClickRecycler). */
    static void touchRow(RecyclerView list, int position) {
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses an item of the row's popup menu (its "ivMore" button). */
    static void rowMenu(PatientLoginMainActivity activity, RecyclerView list, int position, int item) {
        row(list, position).findViewWithTag(activity.getString(com.example.noman.doctorsides.R.string.ivMore)).performClick();
        settle();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, item, 0);
        settle();
    }

    /** Waits for the snackbar with this text. */
    static void waitForSnackbar(PatientLoginMainActivity activity, String text) {
        waitFor("snackbar \"" + text + "\"", () -> {
            TextView view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return view != null && text.equals(view.getText().toString());
        });
    }

    /** The latest dialog once one other than the given (and than a request's progress) is showing. */
    static Dialog dialogAfter(Dialog previous) {
        waitFor("a dialog", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Sounds (the ringing tone) play as the host's media player lets them. */
    @Before
    public void playableSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** A device of the person, signed in there and registered for pushes. */
    void registerDevice(Object loginID, String device) {
        Map<String, Object> account = backend.store.find("accounts", "personLoginID", loginID);
        account.putIfAbsent("token", device + "-token");
        backend.call("UpdateRegistrationID", "{\"token\":\"" + account.get("token") + "\",\"loginID\":\"" + loginID
                + "\",\"registrationID\":\"" + device + "\"}");
    }

    /** Registers this device for the signed-in person's pushes, as the instance-id service does. */
    void registerThisDevice() {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        waitFor("registration", () -> backend.store.find("registrations", "loginID", PatientLoginMainActivity.doctorLoginID) != null);
    }

    /** The payloads of the pushes recorded for the person, oldest first. */
    List<JSONObject> pushesFor(Object loginID) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (Map<String, Object> push : backend.store.all("pushes", "loginID", loginID)) {
            payloads.add(new JSONObject((String) ((Map<?, ?>) push.get("data")).get("message")));
        }
        return payloads;
    }

    /** Delivers the person's latest push the way the host does, to the running activity. */
    void deliverLatestPush(PatientLoginMainActivity activity, Object loginID) {
        List<Map<String, Object>> pushes = backend.store.all("pushes", "loginID", loginID);
        Map<String, String> data = new HashMap<>();
        ((Map<?, ?>) pushes.get(pushes.size() - 1).get("data")).forEach((k, v) -> data.put((String) k, (String) v));
        Robolectric.setupService(MyFCMListenerService.class).onMessageReceived(new RemoteMessage(data));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the push started nothing", intent);
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        settle();
    }

    /** The fragment in the activity's main container. */
    static Fragment current(PatientLoginMainActivity activity) {
        settle();
        return activity.getSupportFragmentManager().findFragmentById(com.example.noman.doctorsides.R.id.container);
    }
}

/*
 * Covers the doctor's side of a call. The backend's createSessionFinal starts a call between
 * patient 2 and doctor 1, and delivering its push to the doctor opens the incoming-call screen,
 * which rings according to the saved tone and vibration settings. Dragging the slider rightward on
 * slider_image answers and leftward on slider_image2 rejects, and the caller's cancel push closes
 * the screen. Each test checks the screen that follows, the consultation's callStatus, the tag of
 * the push sent back to login 2, and that account's balance or free consultations.
 */
package com.example.noman.doctorsides.consultations;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.IncomingCall;
import com.example.noman.doctorsides.FragmentDoctor.TestOpenTok;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doctor answers or rejects the call of a patient on the incoming-call screen. */
public class IncomingCallTest extends ConsultationsTestBase {

    private PatientLoginMainActivity doctor;

    /** The doctor signed in, and a call of Ali's (his own device) ringing on the doctor's screen. */
    private IncomingCall ring() throws Exception {
        // The patient's device must be registered so that the answer or reject push for login 2 is
        // recorded.
        registerDevice(2, "ali-phone");
        doctor = signIn("sara.khan@example.com", "doctor123");
        registerThisDevice();
        // Places the call through the backend as the patient's app would; its push is recorded for
        // the doctor, login 1, and isAudio 1 makes it audio.
        Map<String, Object> session = backend.call("createSessionFinal",
                "{\"doctorID\":\"1\",\"patientID\":\"2\",\"byPatient\":\"0\",\"isAudio\":1,\"fee\":\"1000\"}");
        deliverLatestPush(doctor, 1);
        IncomingCall screen = shown(doctor, "IncomingCall");
        assertEquals("Mr. Ali Raza / Incoming audio call", screen.tvName.getText() + " / " + screen.tvCallType.getText());
        // The last_id the backend returns is the ID of the consultation now ringing.
        assertEquals(session.get("last_id"), ((Number) backend.store.find("consultations", "callStatus", "ringing").get("prescriptionID")).longValue());
        return screen;
    }

    /** Drags the slider's image from one point across the screen to another. */
    private static void drag(View image, float... xs) {
        // Every event shares one down time, with moves spaced 20 ms apart at a fixed y of 10; no
        // ACTION_UP is sent, so the slider must act on movement alone.
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
        for (int i = 1; i < xs.length; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, xs[i], 10, 0));
        }
        settle();
    }

    @Test
    public void slidingRightAnswersTheCall() throws Exception {
        IncomingCall screen = ring();
        // The drag below ends just past the middle of the screen.
        int half = doctor.getResources().getDisplayMetrics().widthPixels / 2;
        // The finger rests a moment where it touched down before it slides.
        drag(screen.slider.findViewById(R.id.slider_image), 20, 20, half + 2, half + 4);

        TestOpenTok call = shown(doctor, "TestOpenTok");
        assertEquals("Mr. Ali Raza / Audio call", call.tvName.getText() + " / " + call.tvCallType.getText());
        Map<String, Object> consultation = backend.store.find("consultations", "callStatus", "answered");
        // The patient's first push has tag 3 and carries the answered consultation's ID.
        assertEquals(3, pushesFor(2).get(0).getInt("tag"));
        assertEquals(consultation.get("prescriptionID"), pushesFor(2).get(0).getLong("prescriptionID"));
        // Answering charged the patient: 2000 − 1000 = 1000.
        assertEquals(1000L, backend.store.find("accounts", "personLoginID", 2).get("balance"));

        call.btnHangUp.performClick();
        // On the doctor's side, hanging up returns to the tab home.
        assertTrue(current(doctor) instanceof DoctorTab);
    }

    @Test
    public void ringsWithTheChosenToneAndVibrationUntilAnsweredOrEnded() throws Exception {
        // A stored tone's URI is saved as the chosen ring tone, together with vibrationType 2,
        // before the call arrives.
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ringTone", "Chime").putString("ringToneUri", chime.toString()).putInt("vibrationType", 2).apply();
        IncomingCall screen = ring();
        MediaPlayer player = screen.player;
        ShadowVibrator vibrator = shadowOf((Vibrator) doctor.getSystemService(Context.VIBRATOR_SERVICE));
        // The player's data source must be the saved URI, and it must play and loop while the
        // vibrator runs.
        assertEquals(DataSource.toDataSource(doctor, chime), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());
        assertTrue(vibrator.isVibrating());

        int half = doctor.getResources().getDisplayMetrics().widthPixels / 2;
        drag(screen.slider.findViewById(R.id.slider_image), 20, half + 2, half + 4);
        shown(doctor, "TestOpenTok");
        // Answering releases the player, leaving it in END, and stops the vibration.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(vibrator.isVibrating());

        // vibrate only: no tone; the caller hangs up (tag 5) and the vibration stops
        PreferenceManager.getDefaultSharedPreferences(doctor).edit().putInt("vibrationType", 3).apply();
        Map<String, Object> session = backend.call("createSessionFinal",
                "{\"doctorID\":\"1\",\"patientID\":\"2\",\"byPatient\":\"0\",\"isAudio\":0,\"fee\":\"1000\"}");
        deliverLatestPush(doctor, 1);
        // With vibrationType 3 the screen creates no player at all.
        assertEquals(null, ((IncomingCall) shown(doctor, "IncomingCall")).player);
        assertTrue(vibrator.isVibrating());
        // The caller's cancel records a push for the doctor, and delivering it closes the screen.
        backend.call("callCancelledByCaller", "{\"prescriptionID\":" + session.get("last_id") + "}");
        deliverLatestPush(doctor, 1);
        assertFalse(current(doctor) instanceof IncomingCall);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void slidingLeftRejectsAndACancelledCallGoesAway() throws Exception {
        IncomingCall screen = ring();
        int width = doctor.getResources().getDisplayMetrics().widthPixels;
        // The reject image is dragged from near the right edge to just left of the middle.
        drag(screen.slider.findViewById(R.id.slider_image2), width - 20, width / 2 - 2, width / 2 - 4);

        // Rejection clears the ringing consultation, and the patient's first push carries tag 4.
        waitFor("rejection", () -> backend.store.find("consultations", "callStatus", "ringing") == null);
        assertTrue(current(doctor) instanceof DoctorTab);
        assertEquals(4, pushesFor(2).get(0).getInt("tag"));

        Map<String, Object> session = backend.call("createSessionFinal",
                "{\"doctorID\":\"1\",\"patientID\":\"2\",\"byPatient\":\"0\",\"isAudio\":0,\"fee\":\"1000\"}");
        deliverLatestPush(doctor, 1);
        shown(doctor, "IncomingCall");
        // This cancel also passes doctor and patient IDs; the consultation is deleted.
        backend.call("callCancelledByCaller", "{\"doctorID\":\"1\",\"patientID\":2,\"prescriptionID\":" + session.get("last_id") + "}");
        deliverLatestPush(doctor, 1);
        assertTrue(current(doctor) instanceof DoctorTab);
        assertNull(backend.store.find("consultations", "prescriptionID", session.get("last_id")));
        // No call here was answered, so the patient still has the full 2000.
        assertEquals(2000L, backend.store.find("accounts", "personLoginID", 2).get("balance"));

        // A free call of Ali's package uses one of its consultations up.
        backend.store.find("accounts", "personLoginID", 2).put("noConsultation", 1L);
        // Accepting through the backend alone updates the account: noConsultation 1 − 1 = 0, and
        // the balance stays at 2000.
        session = backend.call("createSessionFinal", "{\"doctorID\":\"1\",\"patientID\":\"2\",\"byPatient\":\"0\",\"byForcePaid\":0,\"fee\":\"0\"}");
        backend.call("callAcceptedByCallee", "{\"prescriptionID\":" + session.get("last_id") + "}");
        assertEquals("0 2000", backend.store.find("accounts", "personLoginID", 2).get("noConsultation") + " "
                + backend.store.find("accounts", "personLoginID", 2).get("balance"));
    }
}

/*
 * Drives a signed-in patient's outgoing calls through the UI under Robolectric, then checks the
 * backend's store and the pushes it records after each step. A shared setup registers the doctor's
 * device (login 1) and this device and grants camera and microphone. openSarasProfile then touches
 * the first online doctor, so that call or placeAnsweredCall can press the call button and step
 * through the dialogs. The doctor's answer or rejection is made by calling the backend directly
 * and then delivering the latest push to the activity, so that order of steps matters. lastCall
 * reads the newest consultation, so each step can refer to the call just placed.
 */
package com.example.noman.doctorsides.consultations;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileByPatient;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.FragmentDoctor.PppPatients;
import com.example.noman.doctorsides.FragmentDoctor.TestOpenTok;
import com.example.noman.doctorsides.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A patient calls a doctor, by the doctor's profile or the emergency button. */
public class CallTest extends ConsultationsTestBase {

    /**
     * Set by signInPatient, or directly in the clinic test; every helper that looks for a shown
     * fragment works on this activity.
     */
    private PatientLoginMainActivity patient;

    /** The patient, signed in on a device registered for pushes, with camera and microphone. */
    private void signInPatient() {
        // Login 1 is the doctor whose pushes pushesFor(1) reads; registering that device first
        // gives the ringing push a recorded target.
        registerDevice(1, "sara-phone");
        patient = signIn("ali.raza@example.com", "patient123");
        // Must follow signIn, because registration waits for a row keyed by the signed-in login
        // ID.
        registerThisDevice();
        // Granted on the application shadow before any call, so permission checks made while a
        // call is placed see both as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private DoctorProfileByPatient openSarasProfile() {
        PatientTabHome home = shown(patient, "PatientTabHome");
        // Waits for both online doctors; row 0 is the one every call in this class targets, and
        // its pushes go to login 1.
        waitForRows(home.recyclerViewOnlineDoctors, 2);
        // A real touch gesture instead of performClick, because this list takes taps through
        // touchRow's kind of listener.
        touchRow(home.recyclerViewOnlineDoctors, 0);
        DoctorProfileByPatient profile = shown(patient, "DoctorProfileByPatient");
        // The call button is pressed only after the profile's layout has become visible.
        waitFor("profile", () -> profile.mainLayout.getVisibility() == View.VISIBLE);
        return profile;
    }

    /** Calls from the profile; returns the next dialog (the ringing one, or a refusal). */
    private Dialog call(DoctorProfileByPatient profile, int button) {
        // Captured before the click so that dialogAfter can tell the new choice dialog from
        // whatever dialog was last shown.
        Dialog before = ShadowDialog.getLatestDialog();
        profile.fabInsert.performClick();
        Dialog choice = dialogAfter(before);
        // The paid path names the fee up front; PKR 1000 is this doctor's fee in the seeded
        // accounts.
        assertEquals("This consultation will be charged at PKR 1000", text(choice, R.id.tvRating));
        choice.findViewById(button).performClick();
        // Returns the ringing dialog or an AlertDialog refusal, which is why callers cast when
        // they expect a refusal.
        return dialogAfter(choice);
    }

    private static String text(Dialog dialog, int id) {
        // Fails with a cast or null error at this step if the id is not a TextView in this dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private long lastCall() {
        // Stays 0 when the consultations table is empty.
        long id = 0;
        // Keeps the ID of the last row it walks, so it relies on table order to yield the newest
        // call.
        for (Map<String, Object> c : backend.store.table("consultations")) id = ((Number) c.get("prescriptionID")).longValue();
        return id;
    }

    @Test
    public void patientCallsDoctorWhoAnswers() throws Exception {
        signInPatient();
        DoctorProfileByPatient profile = openSarasProfile();
        Dialog ringing = call(profile, R.id.btnVideo);
        assertEquals("Ring a Doctor Video Call", text(ringing, R.id.tvAudio));

        // The first push recorded for the doctor is the one sent when this call started.
        JSONObject incoming = pushesFor(1).get(0);
        assertEquals(2, incoming.getInt("tag"));
        // Joins four fields so one assertion checks the caller's name, isAudio 0 for the video
        // button, and the ID of the consultation just created.
        assertEquals("Ali Raza 0 " + lastCall(), incoming.getString("firstName") + " " + incoming.getString("lastName")
                + " " + incoming.getInt("isAudio") + " " + incoming.getLong("prescriptionID"));

        // The doctor's acceptance is made through the backend; the push it records for the patient
        // (login 2) is handed to the activity next.
        backend.call("callAcceptedByCallee", "{\"prescriptionID\":" + lastCall() + "}");
        deliverLatestPush(patient, 2);
        TestOpenTok screen = shown(patient, "TestOpenTok");
        // Delivering the acceptance push must both close the ringing dialog and open the call
        // screen.
        assertFalse(ringing.isShowing());
        assertEquals("Dr. Sara Khan / Video call", screen.tvName.getText() + " / " + screen.tvCallType.getText());

        // The patient's account starts at 2000 (see IncomingCallTest), so 2000 − 1000 leaves 1000;
        // the doctor's account is credited to 1000, and the two transactions are stored in
        // debit-then-credit order.
        assertEquals(1000L, backend.store.find("accounts", "personLoginID", 2).get("balance"));
        assertEquals(1000L, backend.store.find("accounts", "personLoginID", 1).get("balance"));
        assertEquals("debit credit", backend.store.all("transactions", "prescriptionID", lastCall()).get(0).get("type") + " "
                + backend.store.all("transactions", "prescriptionID", lastCall()).get(1).get("type"));
        // The seeded lists hold two and three prescriptions (see ConsultationListsTest), so these
        // counts include the consultation this call created.
        assertEquals(3, ((java.util.List<?>) backend.call("getPrescriptionPatient", "{\"patientID\":\"2\"}").get("data")).size());
        assertEquals(4, ((java.util.List<?>) backend.call("getPrescriptionDoctor", "{\"doctorID\":\"1\"}").get("data")).size());

        // Hanging up returns the patient to the profile the call was placed from.
        screen.btnHangUp.performClick();
        shown(patient, "DoctorProfileByPatient");
    }

    @Test
    public void aPaidCallAfterAFreeOneIsChargedAndTheBalanceIsReadAgain() throws Exception {
        // With free consultations left, the call button first offers a choice between free and
        // paid instead of a straight charge.
        backend.store.find("accounts", "personLoginID", 2).put("noConsultation", 2L);
        signInPatient();
        DoctorProfileByPatient profile = openSarasProfile();
        // In the choice dialog btnAudio picks free and btnVideo picks paid; the charge dialog then
        // uses the same ids for audio and video.
        assertEquals("This consultation will be charged at PKR 0", placeAnsweredCall(profile, R.id.btnAudio, R.id.btnAudio));
        // The static counter is updated asynchronously: 2 − 1 = 1 after one free call.
        waitFor("one free consultation left", () -> PatientLoginMainActivity.noConsultation == 1);

        // One free consultation is left, so the choice appears again; picking paid charges the
        // full 1000.
        assertEquals("This consultation will be charged at PKR 1000", placeAnsweredCall(profile, R.id.btnVideo, R.id.btnVideo));
        assertEquals(1000L, backend.store.find("consultations", "prescriptionID", lastCall()).get("fee"));
        // 2000 − 0 for the free call − 1000 for the paid one leaves 1000.
        assertEquals(1000L, backend.store.find("accounts", "personLoginID", 2).get("balance"));
        // The balance label is refreshed from the backend after the call, so the check waits for
        // it.
        waitFor("the new balance", () -> "Balance: 1000 PKR".equals(patient.tvBalance.getText().toString()));
    }

    /** Free or paid, then audio or video; the doctor answers and the patient hangs up. Returns the charge text. */
    private String placeAnsweredCall(DoctorProfileByPatient profile, int freeOrPaid, int audioOrVideo) {
        // Unlike call, this helper expects the choice dialog that appears while free consultations
        // remain.
        Dialog before = ShadowDialog.getLatestDialog();
        profile.fabInsert.performClick();
        Dialog choice = dialogAfter(before);
        assertEquals("Choose your consultation", text(choice, R.id.tvRating));
        choice.findViewById(freeOrPaid).performClick();
        Dialog charge = dialogAfter(choice);
        charge.findViewById(audioOrVideo).performClick();
        // Waits for the ringing dialog before the doctor's acceptance is made.
        dialogAfter(charge);
        backend.call("callAcceptedByCallee", "{\"prescriptionID\":" + lastCall() + "}");
        deliverLatestPush(patient, 2);
        ((TestOpenTok) shown(patient, "TestOpenTok")).btnHangUp.performClick();
        shown(patient, "DoctorProfileByPatient");
        // The charge dialog is read after it has closed; its views still hold the text it showed.
        return text(charge, R.id.tvRating);
    }

    @Test
    public void callsThatAreCancelledRejectedOrRefused() throws Exception {
        signInPatient();
        DoctorProfileByPatient profile = openSarasProfile();

        Dialog ringing = call(profile, R.id.btnAudio);
        // Saved now, because every later call makes lastCall return a newer ID.
        long cancelled = lastCall();
        // The ringing dialog's reject button cancels the call from the caller's side.
        ringing.findViewById(R.id.btnReject).performClick();
        waitFor("cancel", () -> backend.store.find("consultations", "prescriptionID", cancelled) == null);
        // The doctor's push 0 was this ring and push 1 its cancel, with tag 5.
        assertEquals(5, pushesFor(1).get(1).getInt("tag"));
        // Cancelling also leaves a requested-call entry for patient 2, created after a fixed point
        // in time.
        assertTrue(backend.store.find("requestedCalls", "patientID", 2).get("dateCreated").toString().compareTo("2026-12-16T13:20") > 0);

        ringing = call(profile, R.id.btnAudio);
        long unanswered = lastCall();
        // Advances the main looper 15 seconds, so the unanswered-call timeout runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Dialog offline = dialogAfter(ringing);
        assertEquals("The doctor appears to be offline at the moment. Please call back later or leave a message.", text(offline, R.id.tvMessage));
        offline.findViewById(R.id.btnRate).performClick();
        waitFor("no answer", () -> backend.store.find("consultations", "prescriptionID", unanswered) == null);
        // Pushes 2 and 3 belong to this second call, so push 3 is its tag-5 ending.
        assertEquals(5, pushesFor(1).get(3).getInt("tag"));

        ringing = call(profile, R.id.btnAudio);
        // This time the doctor's side rejects, and the resulting push to the patient is delivered
        // by hand.
        backend.call("callRejectedByCallee", "{\"prescriptionID\":" + lastCall() + "}");
        deliverLatestPush(patient, 2);
        Dialog message = dialogAfter(ringing);
        assertFalse(ringing.isShowing());
        assertTrue(text(message, R.id.tvMessage).startsWith("Sorry, Doctor has rejected the Call."));
        // The message's button opens SetAppointment; popping the back stack returns to the profile
        // for the next call.
        message.findViewById(R.id.btnRate).performClick();
        shown(patient, "SetAppointment");
        patient.getSupportFragmentManager().popBackStack();

        // 500 is below the 1000 fee, so the next call is refused with an AlertDialog instead of
        // ringing.
        backend.store.find("accounts", "personLoginID", 2).put("balance", 500L);
        // The profile is looked up again after the pop instead of reusing the earlier reference.
        AlertDialog refusal = (AlertDialog) call(shown(patient, "DoctorProfileByPatient"), R.id.btnAudio);
        assertEquals("Sorry! Your account has insufficient balance for this call", text(refusal, android.R.id.message));
        // The refusal's positive button leads to BillingPayment.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(patient, "BillingPayment");
        patient.getSupportFragmentManager().popBackStack();

        // Blocking the pair through the backend makes the next attempt end in a different refusal.
        backend.call("blockPatient", "{\"patId\":\"2\",\"docId\":\"1\"}");
        refusal = (AlertDialog) call(shown(patient, "DoctorProfileByPatient"), R.id.btnAudio);
        assertEquals("You cannot call this doctor", text(refusal, android.R.id.message));
        // None of the refused attempts left a ringing consultation behind.
        assertNull(backend.store.find("consultations", "callStatus", "ringing"));
    }

    @Test
    public void clinicCallsADoctorForItsPatient() throws Exception {
        registerDevice(1, "sara-phone");
        // A clinic account signs in here; the patient field still holds its activity.
        patient = signIn("city.clinic@example.com", "clinic123");
        registerThisDevice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PppPatients patients = shown(patient, "PppPatients");
        waitForRows(patients.recyclerView, 2);
        // The clinic picks its second patient through that row's ivMore button, and the call below
        // is made for that patient.
        row(patients.recyclerView, 1).findViewWithTag(patient.getString(R.string.ivMore)).performClick();

        call(openSarasProfile(), R.id.btnVideo);
        // The doctor's push names the clinic's patient as caller, not the clinic.
        assertEquals("Nadia Parveen", pushesFor(1).get(0).getString("firstName") + " " + pushesFor(1).get(0).getString("lastName"));
        backend.call("callAcceptedByCallee", "{\"prescriptionID\":" + lastCall() + "}");
        // The clinic's login, 3, receives the acceptance push.
        deliverLatestPush(patient, 3);
        assertEquals("Dr. Sara Khan", ((TestOpenTok) shown(patient, "TestOpenTok")).tvName.getText().toString());
        // The consultation records clinic 3; login 9's account stays at 0 while the doctor's
        // reaches 1000.
        assertEquals(3L, backend.store.find("consultations", "prescriptionID", lastCall()).get("clinicID"));
        assertEquals(0L, backend.store.find("accounts", "personLoginID", 9).get("balance"));
        assertEquals(1000L, backend.store.find("accounts", "personLoginID", 1).get("balance"));
    }

    @Test
    public void emergencyButtonCallsAnOnlineDoctor() throws Exception {
        // Takes every doctor offline first, so the emergency button finds no one.
        for (Map<String, Object> account : backend.store.all("accounts", "personIsDoctor", 1)) account.put("isOnline", 0L);
        // Registering login 6 beforehand gives the doctor who comes online later a device for the
        // ring push.
        registerDevice(6, "ayesha-phone");
        signInPatient();
        Dialog before = ShadowDialog.getLatestDialog();
        patient.ivSetEmergencyCall.performClick();
        Dialog none = dialogAfter(before);
        assertEquals("No doctor is available at the moment. Please try again later.", text(none, android.R.id.message));
        ((AlertDialog) none).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Only login 6 is online for the second press, so the button opens that doctor's profile,
        // which has a 1500 fee.
        backend.store.find("accounts", "personLoginID", 6).put("isOnline", 1L);
        patient.ivSetEmergencyCall.performClick();
        // The choice dialog is awaited from the dismissed notice, as the profile opens alongside
        // it.
        Dialog choice = dialogAfter(none);
        DoctorProfileByPatient profile = shown(patient, "DoctorProfileByPatient");
        assertEquals("Dr. Ayesha Malik", profile.tvName.getText().toString());
        assertEquals("This consultation will be charged at PKR 1500", text(choice, R.id.tvRating));
        choice.findViewById(R.id.btnAudio).performClick();
        assertEquals("Ring a Doctor Audio Call", text(dialogAfter(choice), R.id.tvAudio));
        // The ring went to the online doctor, login 6, not to login 1.
        assertEquals(2, pushesFor(6).get(0).getInt("tag"));
    }
}

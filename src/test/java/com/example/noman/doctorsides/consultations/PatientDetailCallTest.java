/*
 * Has a signed-in doctor open a patient's record from the requested-calls list and then call,
 * block or unblock that patient. openAli registers the patient's device and this one, follows the
 * more link and touches the list's first row. call presses the choice dialog's positive button and
 * returns the ringing dialog. Other checks call createSessionFinal and sendChatMessage on the
 * backend directly and compare the busy code each returns.
 */
package com.example.noman.doctorsides.consultations;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.FragmentDoctor.MorePatientsMissedCalls;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetail;
import com.example.noman.doctorsides.FragmentDoctor.TestOpenTok;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A doctor calls a patient from the patient's record, and blocks or unblocks the patient. */
public class PatientDetailCallTest extends ConsultationsTestBase {

    private PatientLoginMainActivity doctor;

    /** Ali's record, opened from the doctor's requested calls. */
    private PatientDetail openAli() {
        // The patient's device (login 2) must be registered so that the ring push is recorded for
        // pushesFor(2).
        registerDevice(2, "ali-phone");
        doctor = signIn("sara.khan@example.com", "doctor123");
        registerThisDevice();
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        home.mFragView.findViewById(R.id.tvRequestedCallsMore).performClick();
        MorePatientsMissedCalls calls = shown(doctor, "MorePatientsMissedCalls");
        waitForRows(calls.recyclerViewMyPatients, 2);
        // Row 0 of the requested calls is the patient whose record is awaited below.
        touchRow(calls.recyclerViewMyPatients, 0);
        PatientDetail detail = shown(doctor, "PatientDetail");
        waitFor("the record", () -> detail.tvName.getText().toString().contains("Ali Raza"));
        return detail;
    }

    private Dialog call(PatientDetail detail) {
        Dialog before = ShadowDialog.getLatestDialog();
        detail.fabInsert.performClick();
        // The choice is an AlertDialog, and its positive button starts the video call that the
        // test checks.
        AlertDialog choice = (AlertDialog) dialogAfter(before);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialogAfter(choice);
    }

    @Test
    public void doctorCallsPatientWhoAnswers() throws Exception {
        PatientDetail detail = openAli();
        Dialog ringing = call(detail);
        assertEquals("Ring a Doctor Video Call", ((TextView) ringing.findViewById(R.id.tvAudio)).getText().toString());
        // The push to the patient names the doctor by salutation and name, with tag 2.
        assertEquals("Dr. Sara Khan 2", pushesFor(2).get(0).getString("salutation") + " " + pushesFor(2).get(0).getString("firstName")
                + " " + pushesFor(2).get(0).getString("lastName") + " " + pushesFor(2).get(0).getInt("tag"));

        // The consultation ID is read from the push, since this class has no lastCall helper.
        backend.call("callAcceptedByCallee", "{\"prescriptionID\":" + pushesFor(2).get(0).getLong("prescriptionID") + "}");
        deliverLatestPush(doctor, 1);
        TestOpenTok screen = shown(doctor, "TestOpenTok");
        assertFalse(ringing.isShowing());
        assertEquals("Ali Raza / Video call", screen.tvName.getText() + " / " + screen.tvCallType.getText());
        // The doctor's account, login 1, reaches 1000 from this call's fee.
        assertEquals(1000L, backend.store.find("accounts", "personLoginID", 1).get("balance"));

        // With login 8's balance at 0, a call from that patient returns busy 2; patientID is sent
        // in decimal form as 8.0.
        backend.store.find("accounts", "personLoginID", 8).put("balance", 0L);
        assertEquals(2L, backend.call("createSessionFinal",
                "{\"doctorID\":\"1\",\"patientID\":\"8.0\",\"byPatient\":\"1\",\"fee\":\"1000\"}").get("busy"));
    }

    @Test
    public void blockingGreysTheButtonsAndRefusesThePairsCalls() {
        PatientDetail detail = openAli();
        detail.tvSetBlock.performClick();
        Dialog confirm = dialogAfter(null);
        assertEquals("Are you sure you want to block this patient?", ((TextView) confirm.findViewById(R.id.tvRating)).getText().toString());
        // btnAudio is this dialog's confirm button.
        confirm.findViewById(R.id.btnAudio).performClick();
        waitForToast("Blocked successfully");
        // While the patient is blocked, both the call button and the message button are disabled.
        assertFalse(detail.fabInsert.isEnabled() || detail.tvSendMsg.isEnabled());
        assertEquals("Unblock", detail.tvBlock.getText().toString());
        // Both a call and a chat message between the blocked pair return busy 3.
        assertEquals(3L, backend.call("createSessionFinal",
                "{\"doctorID\":\"1\",\"patientID\":\"2\",\"byPatient\":\"0\",\"fee\":\"1000\"}").get("busy"));
        assertEquals(3L, backend.call("sendChatMessage", "{\"senderID\":2,\"receiverID\":1,\"text\":\"Hello\"}").get("busy"));

        detail.tvSetBlock.performClick();
        // The same control unblocks, and its dialog is awaited from the earlier confirm.
        dialogAfter(confirm).findViewById(R.id.btnAudio).performClick();
        waitForToast("Unblocked successfully");
        assertTrue(detail.fabInsert.isEnabled() && detail.tvSendMsg.isEnabled());
        // Unblocking empties the blocked table, and a call between the pair returns busy 0 again.
        assertTrue(backend.store.table("blocked").isEmpty());
        assertEquals(0L, backend.call("createSessionFinal",
                "{\"doctorID\":\"1\",\"patientID\":\"2\",\"byPatient\":\"0\",\"fee\":\"1000\"}").get("busy"));
    }
}

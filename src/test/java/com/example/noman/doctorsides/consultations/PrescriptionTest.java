/*
 * Walks a doctor through the five tabs of a pending prescription's editor: diagnosis, drugs,
 * tests, referrals and follow-up. Entries are added, edited and deleted, and then the prescription
 * is finalized. After each step, the backend's store rows for prescription 2 are read to check
 * what the app actually sent. The first test also checks the push sent to the patient's registered
 * device, and that the backend refuses edits once the prescription is submitted. The second checks
 * that an empty prescription is refused, and that a free-prescription account still works when the
 * main service address cannot be reached.
 */
package com.example.noman.doctorsides.consultations;

import android.support.v7.app.AlertDialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabPatient;
import com.example.noman.doctorsides.FragmentDoctor.Tab;
import com.example.noman.doctorsides.FragmentDoctor.TabDiagnosis;
import com.example.noman.doctorsides.FragmentDoctor.TabDrugs;
import com.example.noman.doctorsides.FragmentDoctor.TabFollowup;
import com.example.noman.doctorsides.FragmentDoctor.TabReferrals;
import com.example.noman.doctorsides.FragmentDoctor.TabTest;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A doctor writes the prescription of a consultation, section by section, and sends it. */
public class PrescriptionTest extends ConsultationsTestBase {

    /** The doctor's pending consultation with Zainab (prescription 2), opened from Consultations. */
    private Tab openPendingPrescription(PatientLoginMainActivity doctor) {
        // Tab index 1 is Consultations. Its list must hold all three rows before row 1, the
        // pending consultation for prescription 2, is clicked.
        openTab(doctor, 1);
        DoctorTabPatient list = shown(doctor, "DoctorTabPatient");
        waitForRows(list.recyclerView, 3);
        row(list.recyclerView, 1).performClick();
        return shown(doctor, "Tab");
    }

    private void finalizePrescription(PatientLoginMainActivity doctor) {
        // The Finalize menu item opens a confirmation dialog, which dialogAfter(null) fetches. Its
        // positive button confirms the send.
        shadowOf(doctor).clickMenuItem(R.id.finalizeMenuItem);
        ((AlertDialog) dialogAfter(null)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private List<Map<String, Object>> rows(String table) {
        // Each section table is filtered on prescriptionID 2, the prescription that
        // openPendingPrescription opens.
        return backend.store.all(table, "prescriptionID", 2);
    }

    @Test
    public void eachSectionIsWrittenAndThePrescriptionSent() throws Exception {
        // Registers a device for patient login 8 so that the push for the sent prescription has a
        // target. It is read back at the end through pushesFor(8).
        registerDevice(8, "zainab-phone");
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        Tab editor = openPendingPrescription(doctor);

        TabDiagnosis diagnosis = shown(doctor, "TabDiagnosis");
        type(diagnosis.etDiagnosis, "Hypertension");
        diagnosis.tvAdd.performClick();
        waitForSnackbar(doctor, "Diagnosis Added");
        // Row-menu item 0 loads the row into the field for editing, so the next Add updates that
        // row instead of adding a new one.
        rowMenu(doctor, diagnosis.recyclerView, 0, 0);
        type(diagnosis.etDiagnosis, "Essential hypertension");
        diagnosis.tvAdd.performClick();
        waitForSnackbar(doctor, "Diagnosis Updated");
        assertEquals("Essential hypertension", rows("diagnoses").get(0).get("diagnosisDescription"));
        // The row being edited is deleted, so the next Add adds.
        rowMenu(doctor, diagnosis.recyclerView, 0, 0);
        // Row-menu item 1 deletes the row. After it, the store must hold no diagnosis for
        // prescription 2.
        rowMenu(doctor, diagnosis.recyclerView, 0, 1);
        waitForSnackbar(doctor, "Diagnosis Deleted");
        assertTrue(rows("diagnoses").isEmpty());
        type(diagnosis.etDiagnosis, "Essential hypertension");
        diagnosis.tvAdd.performClick();
        waitForSnackbar(doctor, "Diagnosis Added");

        editor.tabLayout.getTabAt(1).select();
        TabDrugs drugs = shown(doctor, "TabDrugs");
        drugs.tvAddMore.performClick();
        type(drugs.etBrandName, "Norvasc");
        // Keys as a keyboard sends them: the strength takes whole numbers, as the drug keeps it.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("5.".toCharArray()))
            drugs.etStrength.dispatchKeyEvent(key);
        // Typing "5." as key events leaves only "5" in the field, so the dot never reaches the
        // stored strength.
        assertEquals("5", drugs.etStrength.getText().toString());
        drugs.tvAdd.performClick();
        waitForSnackbar(doctor, "Drug Added");
        rowMenu(doctor, drugs.recyclerView, 0, 0);
        type(drugs.etGenerics, "Amlodipine");
        drugs.tvAdd.performClick();
        waitForSnackbar(doctor, "Drug Updated");
        // Joining the three stored columns checks, in one assertion, that the edit kept brand and
        // strength while adding the generic name.
        assertEquals("Norvasc Amlodipine 5", rows("drugs").get(0).get("drugBrandName") + " "
                + rows("drugs").get(0).get("drugGeneric") + " " + rows("drugs").get(0).get("drugStrength"));
        rowMenu(doctor, drugs.recyclerView, 0, 1);
        waitForSnackbar(doctor, "Drug Deleted");
        assertTrue(rows("drugs").isEmpty());

        editor.tabLayout.getTabAt(2).select();
        TabTest tests = shown(doctor, "TabTest");
        // Spinner position 1 is stored as the category "Pathology", as the combined assertion
        // below expects.
        tests.spinnerTestType.setSelection(1);
        type(tests.etName, "Serum creatinine");
        tests.tvAdd.performClick();
        waitForSnackbar(doctor, "Test Added");

        editor.tabLayout.getTabAt(3).select();
        TabReferrals referrals = shown(doctor, "TabReferrals");
        type(referrals.etName, "Nephrology");
        referrals.tvAdd.performClick();
        waitForSnackbar(doctor, "Referral Added");

        editor.tabLayout.getTabAt(4).select();
        TabFollowup followUp = shown(doctor, "TabFollowup");
        type(followUp.etName, "2");
        // Duration position 2 is stored as the span "m", next to the count "2" taken from etName.
        followUp.spinnerDurationType.setSelection(2);
        type(followUp.etDescription, "Bring the readings");
        followUp.tvAdd.performClick();
        waitForSnackbar(doctor, "Followup Added");
        // One assertion covers the tests, referrals and followUps tables. Each is read at row 0
        // for prescription 2.
        assertEquals("Pathology Serum creatinine / Nephrology / 2 m Bring the readings",
                rows("tests").get(0).get("testCategory") + " " + rows("tests").get(0).get("testName") + " / "
                        + rows("referrals").get(0).get("refferellName") + " / " + rows("followUps").get(0).get("follow") + " "
                        + rows("followUps").get(0).get("followDurationSpan") + " " + rows("followUps").get(0).get("followDescription"));

        finalizePrescription(doctor);
        waitForToast("This prescription has been sent to patient.");
        // After sending, the consultations list is shown again, and its row 1 now reads Submitted.
        DoctorTabPatient list = shown(doctor, "DoctorTabPatient");
        assertTrue(visibleText(row(list.recyclerView, 1)).contains("Submitted"));
        // The store keeps the submitted flag as a long, so the expected value is 1L.
        assertEquals(1L, backend.store.find("consultations", "prescriptionID", 2).get("prescriptionSubmitted"));
        // The first push recorded for patient 8 must carry tag 23.
        assertEquals(23, pushesFor(8).get(0).getInt("tag"));
        // Calling insertDiagnosis straight on the backend after submission shows that the server
        // itself rejects later edits, not only the screen.
        assertEquals("Prescription Already Submitted", backend.call("insertDiagnosis",
                "{\"diagnosisPrescriptionID\":\"2\",\"diagnosisDescription\":\"x\"}").get("Description"));
    }

    @Test
    public void emptyPrescriptionIsRefusedAndFreeOnesGoToTheFreeService() {
        // Account 1, the doctor who signs in next, is marked as a free-prescription account in the
        // store before sign-in.
        backend.store.find("accounts", "personLoginID", 1).put("isFreePrescription", 1L);
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        openPendingPrescription(doctor);
        TabDiagnosis diagnosis = shown(doctor, "TabDiagnosis");
        // Only the free service answers from here on.
        Services.mainUrl = "http://127.0.0.1:9/";

        // Add with an empty field puts an error on the input layout instead of sending a
        // diagnosis.
        diagnosis.tvAdd.performClick();
        assertEquals("Enter Diagnosis", diagnosis.tiDiagnosis.getError().toString());
        finalizePrescription(doctor);
        // Finalizing with no records at all is refused with this toast.
        waitForToast("Please insert at least one record.");

        type(diagnosis.etDiagnosis, "Migraine");
        diagnosis.tvAdd.performClick();
        waitForSnackbar(doctor, "Diagnosis Added");
        assertEquals("Migraine", rows("diagnoses").get(0).get("diagnosisDescription"));
        // Clears the recorded toasts before the second finalize, so the wait below can only match
        // a toast raised by it.
        ShadowToast.reset();
        finalizePrescription(doctor);
        waitForToast("This prescription has been sent to patient.");
        // Submission succeeds even though mainUrl points at an unreachable port, so the requests
        // after that change went to the free service.
        assertEquals(1L, backend.store.find("consultations", "prescriptionID", 2).get("prescriptionSubmitted"));
    }
}

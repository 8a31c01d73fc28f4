/*
 * Checks how the clinic registers a patient through the add dialog. A complete entry is saved with
 * the clinic's id and no login email, appears at the top of the list, can be found by name, and
 * its More button records the new account's login id. An empty name or a 12-digit CNIC is refused
 * with a toast, the dialog stays open and nothing is stored.
 */
package com.example.noman.doctorsides.clinic;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.PppPatients;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegisterPatientTest extends ClinicTestBase {

    private Dialog openAddDialog(PppPatients patients) {
        // The add button shows a dialog, read back as the latest one Robolectric recorded.
        patients.addLayout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void fill(Dialog dialog, String name, String cnic, String phone) {
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etCNIC)).setText(cnic);
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        // The dialog has its own addLayout, distinct from the list's, and clicking it submits the
        // three fields.
        dialog.findViewById(R.id.addLayout).performClick();
    }

    @Test
    public void registeredPatientIsOnTopAndFoundBySearch() {
        signInAsClinic();
        PppPatients patients = shown(clinic, "PppPatients");
        // The seeded patients, in the order the list shows them: Kamran first, then Nadia.
        assertEquals(Arrays.asList("Kamran Ali\nCNIC: 3520298765431\nMobile: +923001110010",
                "Nadia Parveen\nCNIC: 3520212345671\nMobile: +923001110009"), rows(patients.recyclerView, 2));

        Dialog dialog = openAddDialog(patients);
        fill(dialog, "Hamza Yousaf", "3520111122223", "+923001110011");
        waitForToast("Added Successfully");
        assertEquals("Hamza Yousaf\nCNIC: 3520111122223\nMobile: +923001110011", rows(patients.recyclerView, 3).get(0));
        Map<String, Object> stored = backend.store.find("accounts", "cnic", "3520111122223");
        // The stored account belongs to clinic 3 and has an empty loginEmail.
        assertEquals(3L, stored.get("clinicID"));
        assertEquals("", stored.get("loginEmail"));

        patients.etName.setText("hamza");
        patients.etName.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Hamza Yousaf\nCNIC: 3520111122223\nMobile: +923001110011", rows(patients.recyclerView, 1).get(0));

        // More on the found row sets the static doctorLoginIDPPP to the new account's
        // personLoginID, as a string.
        rowView(patients.recyclerView, 0, MORE).performClick();
        assertEquals(String.valueOf(stored.get("personLoginID")), PatientLoginMainActivity.doctorLoginIDPPP);
    }

    @Test
    public void incompletePatientIsRefused() {
        signInAsClinic();
        PppPatients patients = shown(clinic, "PppPatients");
        rows(patients.recyclerView, 2);
        int accounts = backend.store.table("accounts").size();

        Dialog dialog = openAddDialog(patients);
        // Each refusal is checked separately: an empty name, then a 12-digit CNIC, each with its
        // own toast.
        fill(dialog, "", "3520111122223", "+923001110011");
        waitForToast("Enter Name");
        fill(dialog, "Hamza Yousaf", "352011112222", "+923001110011");
        waitForToast("Enter 13-Digit CNIC");
        assertTrue(dialog.isShowing());
        settle();
        // Nothing was added to the accounts table, and the list still holds its two patients.
        assertEquals(accounts, backend.store.table("accounts").size());
        assertEquals(2, patients.recyclerView.getAdapter().getItemCount());
    }
}

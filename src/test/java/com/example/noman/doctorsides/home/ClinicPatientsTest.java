/*
 * Signs in a clinic account and checks its three tabs and its patient list. It then searches
 * patients by name through the keyboard's Go action: "nad" narrows two patients to one, and an
 * empty query brings both back.
 */
package com.example.noman.doctorsides.home;

import android.view.inputmethod.EditorInfo;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.PppPatients;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ClinicPatientsTest extends HomeTestBase {

    @Test
    public void clinicListsItsPatientsAndSearchesThemByName() {
        PatientLoginMainActivity clinic = signIn("city.clinic@example.com", "clinic123");
        assertEquals(Arrays.asList("Patients", "Consultations", "Billings"), tabs(shown(clinic, "DoctorTab")));
        PppPatients patients = shown(clinic, "PppPatients");
        waitForRows(patients.recyclerView, 2);
        assertEquals("Kamran Ali\nCNIC: 3520298765431\nMobile: +923001110010\n", rowText(patients.recyclerView, 0));

        patients.etName.setText("nad");
        // The search runs through the Go editor action, fired here after the text is set.
        patients.etName.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForRows(patients.recyclerView, 1);
        assertEquals("Nadia Parveen\nCNIC: 3520212345671\nMobile: +923001110009\n", rowText(patients.recyclerView, 0));

        // An empty name is sent as a search too, and it must restore the full list of two.
        patients.etName.setText("");
        patients.etName.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForRows(patients.recyclerView, 2);
    }
}

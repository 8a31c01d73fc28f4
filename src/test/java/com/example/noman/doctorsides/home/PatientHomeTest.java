/*
 * Signs in as a patient and checks the home screen: the four tabs, the row counts of the online,
 * all and my-doctors lists, the text and stars of sample rows, and a home-care list that fills
 * only after its refresh link is tapped.
 */
package com.example.noman.doctorsides.home;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PatientHomeTest extends HomeTestBase {

    @Test
    public void patientHomeListsDoctorsWithFeeExperienceAndRating() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        assertEquals(Arrays.asList("Home", "Prescriptions", "Appointments", "Jubilee Insurance"), tabs(shown(patient, "DoctorTab")));
        PatientTabHome home = shown(patient, "PatientTabHome");
        waitForRows(home.recyclerViewOnlineDoctors, 2);
        waitForRows(home.recyclerViewAllDoctors, 3);
        waitForRows(home.recyclerViewMyDoctors, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The cardiologist's row carries the Home visit lines and the dermatologist's row does
        // not, so rows differ in their line count.
        assertEquals("Dr. Sara Khan\nCardiology\nMBBS, FCPS\nEnglish, Urdu\n12+ Years\nFee: \n1000 PKR\nHome visit: \n2500 PKR\n",
                rowText(home.recyclerViewAllDoctors, 0));
        assertEquals(5f, stars(row(home.recyclerViewAllDoctors, 0), "tvRating1"), 0);
        assertEquals("Dr. Usman Tariq\nDermatology\nMBBS\nEnglish, Urdu, Punjabi\n7+ Years\nFee: \n800 PKR\n",
                rowText(home.recyclerViewMyDoctors, 1));
        assertEquals(4f, stars(row(home.recyclerViewMyDoctors, 1), "tvRating1"), 0);
        assertTrue(rowText(home.recyclerViewOnlineDoctors, 1).startsWith("Dr. Ayesha Malik\nPediatrics\nMBBS, DCH\nEnglish\n15+ Years\nFee: \n1500 PKR"));

        // Zero rows before the tap: this list is not loaded together with the others.
        assertEquals(0, rows(home.recyclerViewHomeCareDoctors));
        home.tvHomeCareDoctorsRefresh.performClick();
        waitForRows(home.recyclerViewHomeCareDoctors, 2);
        assertTrue(rowText(home.recyclerViewHomeCareDoctors, 1).endsWith("Home visit: \n3000 PKR\n"));
    }
}

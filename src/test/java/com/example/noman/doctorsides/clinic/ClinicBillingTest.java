/*
 * Checks the clinic's Billings tab. It lists each consultation with the doctor and patient names,
 * its day and its amount, and can be narrowed by a start date, an end date, a doctor name and a
 * patient name, with more rows loaded by paging. A clinic whose account has clinicBilling set to 0
 * gets only two tabs, with no Billings tab, yet still sees its consultations.
 */
package com.example.noman.doctorsides.clinic;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.PPPBillings;
import com.example.noman.doctorsides.FragmentDoctor.PppConsultations;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClinicBillingTest extends ClinicTestBase {

    private static void assertRow(String row, String names, String day, String amount) {
        // A row's lines are the names, a line ending in " on " plus the day, and the amount; the
        // whole row is the failure message.
        String[] lines = row.split("\n");
        assertEquals(row, names, lines[0]);
        assertTrue(row, lines[1].endsWith(" on " + day));
        assertEquals(row, amount, lines[2]);
    }

    @Test
    public void billedClinicSeesWhatEachConsultationCost() {
        signInAsClinic();
        openTab(2);
        PPPBillings billings = shown(clinic, "PPPBillings");
        assertEquals("Billings", title(clinic));
        List<String> rows = rows(billings.recyclerView, 2);
        assertRow(rows.get(0), "Dr. Sara Khan with Nadia Parveen", "12 December, 2026", "Amount: 1000 PKR");
        assertRow(rows.get(1), "Dr. Ayesha Malik with Nadia Parveen", "10 December, 2026", "Amount: 1500 PKR");

        // etDateStart 2026-12-11 keeps only the 12 December row, so it acts as a lower bound,
        // while etDate 2026-12-11 keeps only the 10 December row, an upper bound. Both filter on
        // setText, with no editor action.
        billings.etDateStart.setText("2026-12-11");
        assertRow(rows(billings.recyclerView, 1).get(0), "Dr. Sara Khan with Nadia Parveen", "12 December, 2026", "Amount: 1000 PKR");
        billings.etDateStart.setText("");
        rows(billings.recyclerView, 2);
        billings.etDate.setText("2026-12-11");
        assertRow(rows(billings.recyclerView, 1).get(0), "Dr. Ayesha Malik with Nadia Parveen", "10 December, 2026", "Amount: 1500 PKR");
        billings.etDate.setText("");
        rows(billings.recyclerView, 2);

        // Name filters apply only on the GO action; "sara" plus "kamran" match no row, so the
        // empty view shows.
        billings.etNameDoctor.setText("sara");
        billings.etNameDoctor.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertRow(rows(billings.recyclerView, 1).get(0), "Dr. Sara Khan with Nadia Parveen", "12 December, 2026", "Amount: 1000 PKR");
        billings.etNamePatient.setText("kamran");
        billings.etNamePatient.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(Collections.emptyList(), rows(billings.recyclerView, 0));
        assertEquals(View.VISIBLE, billings.tvEmpty.getVisibility());

        // Kamran's 26 consultations come a page of 25 at a time, the next page once the list's end shows.
        for (int i = 0; i < 26; i++) consultation(100 + i, 5, 10, String.format("2026-11-%02dT08:00:00.000Z", i + 1), 800, 1);
        // Clearing the doctor name leaves the "kamran" filter in place. The 26 added rows arrive
        // newest first, so 26 November leads, and rows waits until all 26 are in the adapter.
        billings.etNameDoctor.setText("");
        billings.etNameDoctor.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertRow(rows(billings.recyclerView, 26).get(0), "Dr. Usman Tariq with Kamran Ali", "26 November, 2026", "Amount: 800 PKR");
    }

    @Test
    public void clinicWithoutBillingHasNoBillings() {
        // The account is changed before sign-in so that the clinic starts without billing.
        backend.store.find("accounts", "personLoginID", 3).put("clinicBilling", 0L);
        signInAsClinic();
        assertEquals(3, clinic.isRaDApp);
        DoctorTab tabs = shown(clinic, "DoctorTab");
        assertEquals(2, tabs.tabLayout.getTabCount());
        openTab(1);
        // Tab 1 still lists the two seeded consultations.
        PppConsultations consultations = shown(clinic, "PppConsultations");
        assertEquals(2, rows(consultations.recyclerView, 2).size());
    }
}

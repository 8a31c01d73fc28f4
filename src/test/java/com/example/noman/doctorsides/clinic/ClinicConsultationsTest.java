/*
 * Checks the clinic's Consultations tab. Each row shows the doctor and patient names, the day and
 * the prescription's state, and the list filters by doctor name, patient name, CNIC and date.
 * Clicking a row that has a prescription opens a viewing intent. The filters are cleared between
 * steps so that each one is checked against all three rows.
 */
package com.example.noman.doctorsides.clinic;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.example.noman.doctorsides.FragmentDoctor.PppConsultations;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClinicConsultationsTest extends ClinicTestBase {

    /**
     * Each constant is the first line of one consultation's row.
     */
    private static final String SARA = "Dr. Sara Khan with Nadia Parveen", AYESHA = "Dr. Ayesha Malik with Nadia Parveen",
            USMAN = "Dr. Usman Tariq with Kamran Ali";

    private static String first(String row) {
        return row.split("\n")[0];
    }

    private void search(EditText field, String text) {
        // Text filters run on the GO editor action, not on typing.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void clinicSeesItsPatientsConsultationsAndFiltersThem() {
        // A third consultation (id 6, doctor 5, patient 10, fee 800) with prescriptionSubmitted 0,
        // so its row ends in "Pending".
        consultation(6, 5, 10, "2026-11-02T08:00:00.000Z", 800, 0);
        signInAsClinic();
        openTab(1);
        PppConsultations list = shown(clinic, "PppConsultations");
        assertEquals("Consultations", title(clinic));

        List<String> rows = rows(list.recyclerView, 3);
        assertTrue(rows.get(0), rows.get(0).startsWith(SARA + "\n") && rows.get(0).endsWith("on 12 December, 2026\nNo Prescription"));
        assertTrue(rows.get(1), rows.get(1).startsWith(AYESHA + "\n") && rows.get(1).endsWith("Click to View Prescription"));
        assertTrue(rows.get(2), rows.get(2).startsWith(USMAN + "\n") && rows.get(2).endsWith("Pending"));

        search(list.etNameDoctor, "ayesha");
        assertEquals(AYESHA, first(rows(list.recyclerView, 1).get(0)));
        // Clicking Ayesha's row, which has a prescription, starts an ACTION_VIEW intent whose URL
        // carries prescid=4, dccid=6 and pptid=9.
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent print = shadowOf(clinic).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertTrue(print.getDataString(), print.getDataString().contains("prescid=4&dccid=6&pptid=9"));

        search(list.etNameDoctor, "");
        rows(list.recyclerView, 3);
        search(list.etNamePatient, "nadia");
        rows = rows(list.recyclerView, 2);
        assertEquals(Arrays.asList(SARA, AYESHA), Arrays.asList(first(rows.get(0)), first(rows.get(1))));

        search(list.etNamePatient, "");
        rows(list.recyclerView, 3);
        // The CNIC matches Kamran's, so only Usman's consultation remains.
        search(list.etCNIC, "3520298765431");
        assertEquals(USMAN, first(rows(list.recyclerView, 1).get(0)));

        search(list.etCNIC, "");
        rows(list.recyclerView, 3);
        // The date filter applies on setText; 2026-12-10 matches Ayesha's row alone, and
        // 2026-12-11 matches none, so the empty view shows.
        list.etDate.setText("2026-12-10");
        assertEquals(AYESHA, first(rows(list.recyclerView, 1).get(0)));
        list.etDate.setText("2026-12-11");
        assertEquals(Collections.emptyList(), rows(list.recyclerView, 0));
        assertEquals(View.VISIBLE, list.tvConsultationsEmpty.getVisibility());
    }
}

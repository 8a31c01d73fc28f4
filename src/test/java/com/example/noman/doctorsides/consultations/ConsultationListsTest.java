/*
 * Checks the consultation list on the second tab of the signed-in home, as a doctor and as a
 * patient see it, and the patient's medicine-delivery form that a row's popup menu opens. Each
 * test signs in, opens tab 1 and waits for the seeded rows. It then searches, taps or fills
 * dialogs, and reads the outcome from row text, from the next started activity's intent, or from
 * the backend store.
 */
package com.example.noman.doctorsides.consultations;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabPatient;
import com.example.noman.doctorsides.FragmentDoctor.Tab;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consultations of a doctor and the prescriptions of a patient, and medicine delivery. */
public class ConsultationListsTest extends ConsultationsTestBase {

    @Test
    public void doctorSearchesConsultationsAndOpensThem() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        openTab(doctor, 1);
        DoctorTabPatient list = shown(doctor, "DoctorTabPatient");
        // The doctor has three seeded consultations.
        waitForRows(list.recyclerView, 3);

        type(list.etName, "ali");
        // The name filter runs on the GO editor action; the date field below filters without one.
        list.etName.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForRows(list.recyclerView, 1);
        // (?s) lets .* span the line breaks that visibleText puts between a row's texts.
        assertTrue(visibleText(row(list.recyclerView, 0)).matches("(?s)Mr\\. Ali Raza\n.*Submitted\n"));
        row(list.recyclerView, 0).performClick();
        // A submitted prescription opens with ACTION_VIEW on a print page whose query carries the
        // prescription, doctor and patient IDs.
        Intent print = shadowOf(doctor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertTrue(print.getDataString().contains("printPrescription.html?prescid=1&dccid=1&pptid=2&"));

        // Clearing the name and pressing GO restores all three rows before the date filter is
        // tried.
        type(list.etName, "");
        list.etName.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForRows(list.recyclerView, 3);
        type(list.etDate, "2026-12-01");
        waitForRows(list.recyclerView, 1);
        assertTrue(visibleText(row(list.recyclerView, 0)).matches("(?s)Ms\\. Zainab Hussain\n.*Pending\n.*"));
        row(list.recyclerView, 0).performClick();
        // A pending consultation opens the Tab editor instead of a print page.
        Tab editor = shown(doctor, "Tab");
        // Parsed through Double so that a decimal form such as 2.0 still compares as 2.
        assertEquals(2, (int) Double.parseDouble(editor.prescriptionID));
    }

    @Test
    public void patientViewsPrescriptionAndAsksForDelivery() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        openTab(patient, 1);
        DoctorTabPatient list = shown(patient, "DoctorTabPatient");
        waitForRows(list.recyclerView, 2);
        assertTrue(visibleText(row(list.recyclerView, 0)).matches("(?s)Dr\\. Sara Khan\n.*Click to View Prescription\n"));
        // Row 1 is prescription 3, with dccid 5.
        row(list.recyclerView, 1).performClick();
        assertTrue(shadowOf(patient).getNextStartedActivity().getDataString().contains("prescid=3&dccid=5&pptid=2&"));

        // Item 0 of row 0's popup menu opens the delivery form.
        rowMenu(patient, list.recyclerView, 0, 0);
        // A null previous dialog accepts any dialog that is showing.
        Dialog form = dialogAfter(null);
        // An empty form is rejected on the address first.
        form.findViewById(R.id.btnRate).performClick();
        assertEquals("Enter Address", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.etAddress)).setText("12 Mall Road");
        AutoCompleteTextView country = form.findViewById(R.id.spinnerCountry), city = form.findViewById(R.id.spinnerCity);
        waitFor("countries", () -> country.getAdapter() != null);
        country.setText("Pakistan");
        // Setting the text selects nothing; the item listener at position 0 makes the pick, which
        // enables and loads the city list.
        country.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("cities", () -> city.isEnabled() && city.getAdapter() != null);
        city.setText("Lahore");
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) form.findViewById(R.id.etContact)).setText("+923001110002");
        form.findViewById(R.id.btnRate).performClick();
        // A complete form asks for confirmation before the request is sent.
        AlertDialog confirm = (AlertDialog) dialogAfter(form);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitForToast("Request Sent Successfully");
        assertTrue(!form.isShowing());
        // Row 0 was prescription 1, so the delivery is stored under that ID.
        Map<String, Object> delivery = backend.store.find("medicineDeliveries", "prescriptionID", 1);
        assertEquals("2 12 Mall Road Pakistan Lahore +923001110002", delivery.get("patientID") + " " + delivery.get("address")
                + " " + delivery.get("country") + " " + delivery.get("city") + " " + delivery.get("contact"));

        // The next form starts with no country or city picked.
        rowMenu(patient, list.recyclerView, 1, 0);
        // Row 1's menu opens a fresh form; only address and contact are filled, so validation
        // stops at the country.
        Dialog next = dialogAfter(confirm);
        ((EditText) next.findViewById(R.id.etAddress)).setText("12 Mall Road");
        ((EditText) next.findViewById(R.id.etContact)).setText("+923001110002");
        next.findViewById(R.id.btnRate).performClick();
        assertEquals("Select Country", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPendingPrescriptionOffersThePatientNoDelivery() {
        // Marks prescription 3, which is row 1, as pending before the list loads.
        backend.store.find("consultations", "prescriptionID", 3).put("prescriptionSubmitted", 0L);
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        openTab(patient, 1);
        DoctorTabPatient list = shown(patient, "DoctorTabPatient");
        waitForRows(list.recyclerView, 2);
        // As the list scrolls, the submitted row's views are reused for the pending one.
        RecyclerView.ViewHolder reused = list.recyclerView.findViewHolderForAdapterPosition(0);
        // Binds position 1 into the holder that showed position 0, as recycling does.
        list.recyclerView.getAdapter().bindViewHolder(reused, 1);
        assertTrue(visibleText(reused.itemView).contains("Pending"));
        // The delivery menu button must be hidden on a pending row even when the view was used by
        // a submitted one.
        assertEquals(View.GONE, reused.itemView.findViewWithTag(patient.getString(R.string.ivMore)).getVisibility());
    }
}

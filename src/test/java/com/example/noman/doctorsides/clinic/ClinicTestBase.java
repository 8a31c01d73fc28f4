package com.example.noman.doctorsides.clinic;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The clinic's steps that its tests share: signing in as the seed clinic, opening a tab, reading rows. */
public abstract class ClinicTestBase extends AppTestBase {

    protected PatientLoginMainActivity clinic;

    /** Signs in as the seed clinic and waits for its patients. */
    protected void signInAsClinic() {
        clinic = signIn("city.clinic@example.com", "clinic123");
    }

    protected void openTab(int position) {
        DoctorTab tabs = shown(clinic, "DoctorTab");
        tabs.tabLayout.getTabAt(position).select();
    }

    /** The text of each row that the list lays out, once it has the expected number of rows. */
    protected List<String> rows(RecyclerView list, int count) {
        waitFor(count + " rows", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && laidOut(list) && list.getAdapter().getItemCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < Math.min(count, list.getChildCount()); i++) {
            rows.add(visibleText(list.findViewHolderForAdapterPosition(i).itemView).trim());
        }
        return rows;
    }

    /** Lays the list out on a tall screen, as the paused looper does not. */
    private static boolean laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return true;
    }

    /** Adds a consultation that a clinic's patient had. */
    protected void consultation(long id, long doctor, long patient, String start, long fee, long submitted) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("prescriptionID", id);
        row.put("prescriptionDoctorID", doctor);
        row.put("prescriptionPatientID", patient);
        row.put("prescriptionStartTime", start);
        row.put("prescriptionDateModified", start);
        row.put("noPrescription", 0L);
        row.put("prescriptionSubmitted", submitted);
        row.put("fee", fee);
        row.put("clinicID", 3L);
        row.put("prescriptionStarsByPatient", "");
        backend.store.table("consultations").add(row);
    }

    protected View rowView(RecyclerView list, int position, int tag) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewWithTag(clinic.getString(tag));
    }

    protected static String title(PatientLoginMainActivity activity) {
        return activity.toolbarTitle.getText().toString();
    }

    protected static final int MORE = R.string.ivMore;
}

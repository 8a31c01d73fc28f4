/*
 * Reuses the medication screen's fetch and changes three things: the service method, the patient
 * key and the way each row is drawn. The rows come from the list that
 * MedicationFragment.CallLambda stores in ListData, and a tap hands the row's image address to
 * whatever app views images.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amazonaws.com.google.gson.Gson;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.R;

import java.util.Map;

import org.json.JSONObject;

/** Shows a patient's medical reports; a tap opens the report's picture in a viewer. */
public class MedicalProfileReports extends MedicationFragment {

    /**
     * This runs before onCreateView, so the screen's single fetch already posts getReports with
     * the patient under patientId instead of the medication method and key.
     */
    public MedicalProfileReports() {
        method = "getReports";
        patientKey = "patientId";
    }

    @Override
    void FillList() {
        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_languages, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder1, int pos) {
                ViewHolder holder = (ViewHolder) holder1;
                try {
                    // Each row is a map parsed by Gson, and writing it back as JSON allows
                    // optString lookups, which return an empty string instead of throwing when a
                    // key is missing.
                    final JSONObject object = new JSONObject(new Gson().toJson(ListData.get(pos), Map.class));
                    String name = object.optString("name");
                    holder.vhTextViews.get(getString(R.string.tvName)).setText(name);
                    holder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(name));
                    // The row layout's more icon has no use on this screen.
                    holder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(object.optString("image")), "image/*");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // If no app can view images, the tap does nothing except log the
                                // trace.
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }
}

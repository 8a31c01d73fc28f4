/*
 * Builds a checklist of every language the service offers, ticks the ones in the doctor's
 * comma-separated languageList and saves the ticked ones back in that same format. The doctor's
 * record is requested only after the language list is in the adapter, because show ticks rows by
 * their position in languages.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Language page of the doctor's profile: the languages the doctor consults in. */
public class SignUpLanguages extends DoctorProfileStep {

    @view
    public ListView listLanguages;
    @view
    public AppCompatTextView tvSave;

    public boolean viewCreated = true;

    /**
     * Filled once from getLanguages; row i of the list view shows languages.get(i), and both show
     * and tvSave rely on that match.
     */
    ArrayList<String> languages = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_languages, container, false);
            initAnnotation(this);
            // Multiple-choice mode lets isItemChecked and setItemChecked keep one tick per row.
            listLanguages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            CallLambdaForLanguages();
            viewCreated = false;
        }
        return mFragView;
    }

    /** Loads the languages to choose from, then ticks the doctor's own. */
    public void CallLambdaForLanguages() {
        HashMap<String, Object> data = new HashMap<>();
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getLanguages", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONArray list = new JSONObject(response.toString()).getJSONArray("languages");
                    for (int i = 0; i < list.length(); i++) {
                        languages.add(list.getJSONObject(i).optString("language"));
                    }
                    listLanguages.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, languages));
                    // Must come after the adapter is set: while languages is still empty, show
                    // would tick nothing.
                    CallLambdaForData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Skips the message when the fragment is no longer attached.
                if (getActivity() != null) {
                    ((PatientLoginMainActivity) getActivity()).showSnackBar("Could not load languages");
                }
            }
        });
    }

    @Override
    void show(JSONObject doctor) {
        // Splits on a comma and any spaces after it, so "English, Urdu" gives English and Urdu;
        // names must match exactly, including case.
        List<String> own = Arrays.asList(doctor.optString("languageList").split(",\\s*"));
        for (int i = 0; i < languages.size(); i++) {
            listLanguages.setItemChecked(i, own.contains(languages.get(i)));
        }
    }

    @onClick
    public void tvSave() {
        // Nothing is saved before the language list has loaded.
        if (languages.isEmpty()) return;
        StringBuilder chosen = new StringBuilder();
        for (int i = 0; i < languages.size(); i++) {
            // Joins the ticked names with ", ", the form that show splits: ticking English and
            // Arabic among English, Urdu and Arabic gives "English, Arabic".
            if (listLanguages.isItemChecked(i)) chosen.append(chosen.length() > 0 ? ", " : "").append(languages.get(i));
        }
        HashMap<String, Object> data = new HashMap<>();
        // With nothing ticked, an empty languageList is sent.
        data.put("languageList", chosen.toString());
        save("updateDoctorLanguages", data);
    }

    @Override
    void saved() {
        ((PatientLoginMainActivity) getActivity()).showSnackBar("Languages have been updated");
    }
}

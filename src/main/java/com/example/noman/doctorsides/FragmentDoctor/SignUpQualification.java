/*
 * Collects the doctor's speciality, main degree and years of experience as one step of the profile
 * sign-up. On first creation it inflates the layout, binds the annotated views and asks the server
 * for the speciality names. Once they arrive, the spinner is filled and the doctor's saved entries
 * are requested, and show writes them into the fields. tvNext checks the entries and sends them
 * with save under "updateDoctorQualification". saved then replaces this screen with the
 * registration step, while tvBack returns to personal information.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The qualification step of the doctor's profile: speciality, degree and years of practice. */
public class SignUpQualification extends DoctorProfileStep {

    /**
     * initAnnotation fills each annotated field with the view whose id is the field's name, so
     * renaming a field means renaming its id in sign_up_qualification too.
     */
    @view
    public AppCompatSpinner spinnerSpeciality;
    @view
    public AppCompatEditText etDegree, etExperience;
    @view
    public TextInputLayout tiDegree;
    @view
    public AppCompatTextView tvBack, tvNext;

    /**
     * Stays false after the first onCreateView, so coming back to this fragment instance reuses
     * mFragView and its entries instead of inflating and loading again.
     */
    public boolean viewCreated = true;

    /**
     * The spinner's items: once loaded, index 0 holds the "Speciality" placeholder and the
     * server's names follow in its order; an empty list means no load has succeeded yet.
     */
    ArrayList<String> specialities = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_qualification, container, false);
            initAnnotation(this);
            // Must come after initAnnotation, since the response handler writes to
            // spinnerSpeciality.
            CallLambdaForSpecialities();
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Qualification");
        return mFragView;
    }

    /** Loads the specialities to choose from, then the doctor's own entries. */
    public void CallLambdaForSpecialities() {
        HashMap<String, Object> data = new HashMap<>();
        // The shared dataForCredentialsApproval entries make up the whole request body here.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getSpecialities", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONArray list = new JSONObject(response.toString()).getJSONArray("specialities");
                    // Cleared first, so a repeated load, such as a retry from tvNext, does not add
                    // the names twice.
                    specialities.clear();
                    // Placeholder at position 0; tvNext rejects that position and show never
                    // selects it.
                    specialities.add("Speciality");
                    for (int i = 0; i < list.length(); i++) {
                        specialities.add(list.getJSONObject(i).optString("specialityName"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_layout3, specialities);
                    adapter.setDropDownViewResource(R.layout.view_layout4);
                    spinnerSpeciality.setAdapter(adapter);
                    // Requested only after the adapter is set, so show can look the doctor's
                    // speciality up in a full list.
                    CallLambdaForData();
                } catch (Exception e) {
                    // A reply without a "specialities" array is only logged; on a first load the
                    // list then stays empty, so Next tries again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The check skips the toast when the fragment is no longer attached to an
                // activity.
                if (getActivity() != null) showToast("Could not load specialities, tap Next to try again");
            }
        });
    }

    @Override
    void show(JSONObject doctor) {
        // Example: with ["Speciality", "Cardiology", "Dermatology"] and specialityMain
        // "Dermatology" the index is 2, which is selected; a missing or unknown name gives -1 and
        // the spinner keeps its position.
        int speciality = specialities.indexOf(doctor.optString("specialityMain"));
        if (speciality > 0) spinnerSpeciality.setSelection(speciality);
        etDegree.setText(doctor.optString("degreeMain"));
        // A missing or zero totalExp leaves the field empty rather than showing 0.
        if (doctor.optInt("totalExp") > 0) etExperience.setText(doctor.optInt("totalExp") + "");
    }

    @onClick
    public void tvBack() {
        ((PatientLoginMainActivity) getActivity()).replaceFragment(new SignUpPersonalInformation(), "SignUpPersonalInformation");
    }

    /** Saves the entries and goes on to the registration step. */
    @onClick
    public void tvNext() {
        // An empty list means the specialities never loaded, so Next reloads them instead of
        // checking the entries.
        if (specialities.isEmpty()) {
            CallLambdaForSpecialities();
        } else if (spinnerSpeciality.getSelectedItemPosition() < 1) {
            showToast("Select Speciality");
        } else if (!isEntered(etDegree.getText().toString())) {
            tiDegree.setError("Enter Degree");
        } else {
            removeError(tiDegree);
            HashMap<String, Object> data = new HashMap<>();
            data.put("specialityMain", spinnerSpeciality.getSelectedItem().toString());
            data.put("degreeMain", etDegree.getText().toString());
            // Experience is optional and is sent as the raw text, which may be empty.
            data.put("totalExp", etExperience.getText().toString());
            save("updateDoctorQualification", data);
        }
    }

    /**
     * Builds a new registration fragment, which loads its own data.
     */
    @Override
    void saved() {
        ((PatientLoginMainActivity) getActivity()).replaceFragment(new SignUpRegistration(), "SignUpRegistration");
    }
}

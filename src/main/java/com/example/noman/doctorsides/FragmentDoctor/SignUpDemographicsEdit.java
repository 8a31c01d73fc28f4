/*
 * Edits a doctor's pen sketch text. On the first view creation it reads an optional "data" JSON
 * argument for the login ID and the current sketch; otherwise it takes the ID from
 * PatientLoginMainActivity. Save posts the text to updatePenSketch. On a success description it
 * pushes the new sketch into the fragment tagged "SignUpPersonalInformation", refreshes that
 * fragment with SetData(true), pops the back stack and shows a snackbar.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpDemographicsEdit extends ParentFragment {

    /**
     * Sent as doctorLoginID to pick which doctor's sketch is updated.
     */
    public String personLoginID = "";

    @view
    public TextInputLayout tiFirstName;
    @view
    public TextInputLayout tiMiddleName;
    @view
    public TextInputLayout tiLastName;
    @view
    public TextInputLayout tiDOB;
    @view
    public TextInputLayout tiPenSketch;

    @view
    AppCompatEditText etFirstName;
    @view
    AppCompatEditText etMiddleName;
    @view
    AppCompatEditText etLastName;
    @view
    AppCompatEditText etDOB;
    @view
    AppCompatEditText etPenSketch;

    @view
    public AppCompatSpinner spinnerSalutation;
    ArrayList<String> salutation;

    @view
    public AppCompatSpinner spinnerGender;

    @view
    AppCompatButton btnSave;

    @view
    public AppCompatTextView tvSave;

    public boolean viewCreated = true;

    /**
     * Stays null when no "data" argument is given or it fails to parse.
     */
    public JSONObject userData = null;

    String PenSketch = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.signup_demographics_edit, container, false);

            initAnnotation(this);

            setHasOptionsMenu(true);



            if (getArguments() != null && getArguments().getString("data") != null) {
                try {
                    userData = new JSONObject(getArguments().getString("data"));
                    personLoginID = userData.optString("personLoginID");
                    // optString returns "" for a missing key and "null" for a JSON null, so
                    // neither value is written into the field.
                    if (!userData.optString("doctorPenSketch").equals("") && !userData.optString("doctorPenSketch").equals("null")) {
                        etPenSketch.setText(userData.optString("doctorPenSketch"));
                    }
                } catch (JSONException e) {
                    // With malformed JSON, personLoginID keeps its "" default and the fallback ID
                    // is not used.
                    e.printStackTrace();
                }
            } else {
                personLoginID = PatientLoginMainActivity.doctorLoginID;

            }



            viewCreated = false;

        }

        return mFragView;
    }

    @onClick
    public void etDOB() {
        ((ParentActivity) getActivity()).showDateDialogue(etDOB, null, null);
    }

    @onClick
    public void tvSave() {
        InsertData();
    }

    @Override
    public void removeError(TextInputLayout obj) {
        // Clears the error text by setting it to an empty string.
        obj.setError("");
    }

    public void InsertData() {
            // Reads the text at tap time with no checks, so an empty sketch is sent as-is.
            PenSketch = etPenSketch.getText().toString();
            InsertLambda();
        }


    public void InsertLambda() {

        Map<String, Object> data = new HashMap<>();
        data.put("penSketch", PenSketch);
        data.put("doctorLoginID",personLoginID);


        // Takes its credentials from PatientLoginMainActivity's map, not MainActivity's, since
        // this screen runs after login.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        CallService getPP = new CallService(Services.mainUrl, "updatePenSketch", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if(( PatientLoginMainActivity.tokenExpired)){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // This reply uses the capitalised "Description" key; if it is absent, get
                    // throws, the catch runs, and the screen stays open.
                    if (jsonObject.get("Description").equals("sucess")) {
                        // If no fragment has this tag, obj is null; the next line throws, the
                        // exception is caught, and nothing is popped.
                        final SignUpPersonalInformation obj = ((SignUpPersonalInformation)getActivity().getSupportFragmentManager().findFragmentByTag("SignUpPersonalInformation"));

                        // The other fragment's userData becomes a JSON copy of the request map, so
                        // the put into data on the next line does not reach it. That is why
                        // doctorPenSketch is also put into obj.userData directly.
                        obj.userData = new JSONObject(data);
                        data.put("doctorPenSketch", data.get("penSketch"));
                        // obj.obj is given the same JSONObject instance as obj.userData, so both
                        // see the added sketch.
                        obj.obj = obj.userData;
                        obj.userData.put("doctorPenSketch", data.get("penSketch"));
                        obj.SetData(true);

                        // Returns to the previous fragment only after it has been refreshed.
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((PatientLoginMainActivity)getActivity()).showSnackBar("Updated");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Fills the salutation spinner. Position 0 holds the "Salutation" prompt, followed by three
     * choices.
     */
    public void AddSpinnerSalutation() {
        spinnerSalutation = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerSalutation);
        salutation = new ArrayList<String>();
        salutation.add("Salutation");
        salutation.add("Dr.");
        salutation.add("Mr.");
        salutation.add("Ms.");

        ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, salutation);
        areaAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerSalutation.setAdapter(areaAdapter);
    }

}

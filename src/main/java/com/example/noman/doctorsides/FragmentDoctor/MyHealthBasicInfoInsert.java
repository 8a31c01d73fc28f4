/*
 * Lets a patient set their blood group, medical history and surgical history, and saves them to
 * the server. onCreateView parses the JSON passed under the "data" argument, prefills the form
 * from it and switches to update mode when that JSON carries patientLoginID. btnSubmit checks that
 * a blood group is chosen. It then builds a request map with the server's field names plus the
 * shared credential entries, and a JSONObject holding the same values under patient* keys. On a
 * success reply it gives that JSONObject to the fragment tagged "MedicalProfile", redraws it and
 * pops this screen off the back stack.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHealthBasicInfoInsert extends ParentFragment {
    /**
     * Index 0 is a prompt, not a blood group; btnSubmit rejects position 0, and setFields matches
     * stored values against these exact strings, spaces included, such as "AB +".
     */
    String[] bloodGroupList = {"Select Blood Group", "O +", "O -", "A +", "A -", "B +", "B -", "AB +", "AB -"};

    @view
    public AppCompatSpinner spBloodGroup;
    @view
    AppCompatButton btnSubmit;


    @view
    AppCompatEditText etMedicalHistory;
    @view
    AppCompatEditText etSurgicalHistory;

    @view
    TextInputLayout tlMedicH;
    @view
    TextInputLayout tlSurH;
    @view
    TextInputLayout tlBloodGroup;
    /**
     * Set in onCreateView when the passed data holds patientLoginID; it picks the update or insert
     * service and decides whether the reply's last_id is copied into the local objects.
     */
    boolean update = false;


    /**
     * userData is the profile as received. sendUserData is rebuilt on every submit to carry the
     * new values back to MedicalProfile.
     */
    JSONObject userData, sendUserData;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragView = inflater.inflate(R.layout.myhealth_basicinfo, container, false);
        initAnnotation(this);

        // The adapter is set before setFields runs, so setSelection has items to select.
        spBloodGroup.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.view_layout3, bloodGroupList));

        if (getArguments() != null) {
            try {
                userData = new JSONObject(getArguments().getString("data"));
                setFields();
                // If parsing throws, userData is replaced by an empty object and update stays
                // false, so a submit then inserts a new profile.
                if (userData.has("patientLoginID")) update = true;

            } catch (JSONException e) {
                e.printStackTrace();
                userData = new JSONObject();
            }
        }

        ((ParentActivity) getActivity()).setBackIcon(true);
        return mFragView;
    }

    public void setFields() {
        for (int i = 0; i < bloodGroupList.length; i++) {
            // optString gives "" for a missing key, which matches no entry, so the spinner stays
            // on the prompt.
            if (bloodGroupList[i].equals(userData.optString("patientBloodGroup"))) {
                spBloodGroup.setSelection(i);
                break;
            }
        }

        etMedicalHistory.setText(userData.optString("patientMedicalHistory"));
        etSurgicalHistory.setText(userData.optString("patientSurgicalHistory"));
    }

    @onClick
    public void btnSubmit() {
        int blood = spBloodGroup.getSelectedItemPosition();
        if (blood == 0) {
            ((PatientLoginMainActivity) getActivity()).showSnackBar("Please select blood group.");
            return;
        }

        // data uses the server's parameter names; sendUserData holds the same values under
        // patient* keys so the profile screen can redraw without a reload.
        Map<String, Object> data = new HashMap<>();
        sendUserData = new JSONObject();

        data.put("medicalHistory", etMedicalHistory.getText().toString());
        data.put("surgicalHistory", etSurgicalHistory.getText().toString());
        data.put("bloodGroup", spBloodGroup.getSelectedItem().toString());

        try {
            sendUserData.put("patientMedicalHistory", etMedicalHistory.getText().toString());
            sendUserData.put("patientSurgicalHistory", etSurgicalHistory.getText().toString());
            sendUserData.put("patientBloodGroup", spBloodGroup.getSelectedItem().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PatientLoginMainActivity patientLoginMainActivity = (PatientLoginMainActivity) getActivity();
        // Credential entries are merged after the form fields, so a credential key with the same
        // name would replace a form value.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        String funName;
        if (update) {
            funName = "updatePatientMedicalProfile";

            // Updates identify the profile by its existing patientLoginID, sent as patientID.
            data.put("patientID", userData.optString("patientLoginID"));
            try {
                sendUserData.put("patientLoginID", userData.optString("patientLoginID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            funName = "insertPatientMedicalProfile";
            // Inserts send the doctor login ID: doctorLoginID when isRaDApp is 1, doctorLoginIDPPP
            // for any other value.
            data.put("loginID", patientLoginMainActivity.isRaDApp == 1 ? PatientLoginMainActivity.doctorLoginID : PatientLoginMainActivity.doctorLoginIDPPP);
        }


        new CallService(Services.mainUrl, funName, true, 1, new JSONObject(data), getActivity(), new VolleyMethods() {


            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject result = new JSONObject(response.toString());

                    // The invalid-token text is checked under both the lowercase and the
                    // capitalized key; tokenExpired is static, so once set the message is shown
                    // instead of handling the reply.
                    if (result.has("description") && result.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (result.has("Description") && result.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else if (result.get("Description").toString().equals("sucess")) {
                        try {
                            if (!update) {
                                // For a new profile the server's last_id becomes the profile ID in
                                // both objects, so MedicalProfile receives it along with the form
                                // values.
                                sendUserData.put("patientLoginID", result.get("last_id"));
                                userData.put("patientLoginID", result.get("last_id"));
                            }

                            // The profile fragment's userData is replaced before setViews, so it
                            // redraws with the values just saved.
                            MedicalProfile parentFragment = (MedicalProfile) getActivity().getSupportFragmentManager().findFragmentByTag("MedicalProfile");
                            parentFragment.userData = sendUserData;
                            parentFragment.setViews();

                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Medical Profile Updated");
                            getActivity().getSupportFragmentManager().popBackStack();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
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
}

package com.example.noman.doctorsides.FragmentDoctor;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * What the pages and steps of a doctor's profile share: each shows its part of the doctor's own
 * record and saves it with its own method.
 */
public class DoctorProfileStep extends ParentFragment {

    /** Loads the doctor's record and shows it. */
    public void CallLambdaForData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("doctorLoginID", PatientLoginMainActivity.doctorLoginID);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getDoctorPersonalInformation2", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.optString("Description").equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    JSONObject doctor = jsonObject.optJSONObject("data");
                    if (doctor != null) show(doctor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /** Shows this page's part of the doctor's record. */
    void show(JSONObject doctor) {
    }

    /** Saves this page's entries with its method, then goes on with saved(). */
    void save(String method, HashMap<String, Object> data) {
        data.put("doctorID", PatientLoginMainActivity.doctorLoginID);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, method, true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    if (new JSONObject(response.toString()).optString("Description").equals("sucess")) saved();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Could not save. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** What follows a saved page. */
    void saved() {
    }
}

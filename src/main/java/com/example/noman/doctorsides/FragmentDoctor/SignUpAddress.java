package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONObject;

/** The Address page of the doctor's profile: the clinic address that patients book visits at. */
public class SignUpAddress extends ParentFragment {

    @view
    public AppCompatEditText etAddressLine1, etAddressLine2, etCity, etCountry;
    @view
    public TextInputLayout tiAddressLine1;
    @view
    public AppCompatTextView tvSave;

    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_address, container, false);
            initAnnotation(this);
            CallLambdaForData();
            viewCreated = false;
        }
        return mFragView;
    }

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
                    JSONObject address = jsonObject.optJSONObject("data");
                    if (address != null) {
                        etAddressLine1.setText(address.optString("doctorAddressLine1"));
                        etAddressLine2.setText(address.optString("doctorAddressLine2"));
                        etCity.setText(address.optString("doctorAddressCity"));
                        etCountry.setText(address.optString("doctorAddressCountry"));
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

    @onClick
    public void tvSave() {
        if (!isEntered(etAddressLine1.getText().toString())) {
            tiAddressLine1.setError("Enter Address");
            return;
        }
        removeError(tiAddressLine1);
        HashMap<String, Object> data = new HashMap<>();
        data.put("doctorID", PatientLoginMainActivity.doctorLoginID);
        data.put("doctorAddressLine1", etAddressLine1.getText().toString());
        data.put("doctorAddressLine2", etAddressLine2.getText().toString());
        data.put("doctorAddressCity", etCity.getText().toString());
        data.put("doctorAddressCountry", etCountry.getText().toString());
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "updateDoctorClinicAddress", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.optString("Description").equals("sucess")) {
                        ((PatientLoginMainActivity) getActivity()).showSnackBar("Address has been updated");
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

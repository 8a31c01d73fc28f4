/*
 * Collects the doctor's registration number as one step of the profile sign-up. On first creation
 * it binds its views and requests the doctor's saved entries, which show writes into the field.
 * tvNext requires a non-empty number and sends it with save under "updateDoctorRegistration".
 * saved then moves on to the payments step, while tvBack returns to the qualification step.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONObject;

/** The registration step of the doctor's profile: the medical council registration number. */
public class SignUpRegistration extends DoctorProfileStep {

    @view
    public AppCompatEditText etRegistration;
    @view
    public TextInputLayout tiRegistration;
    @view
    public AppCompatTextView tvBack, tvNext;

    /**
     * Stays false after the first onCreateView, so a returning instance keeps its view and the
     * typed text.
     */
    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_registration, container, false);
            initAnnotation(this);
            // Unlike the qualification step there is no list to wait for, so the data is requested
            // at once.
            CallLambdaForData();
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Registration");
        return mFragView;
    }

    @Override
    void show(JSONObject doctor) {
        // A missing key gives an empty string, leaving the field blank.
        etRegistration.setText(doctor.optString("personNationalRegistration"));
    }

    @onClick
    public void tvBack() {
        ((PatientLoginMainActivity) getActivity()).replaceFragment(new SignUpQualification(), "SignUpQualification");
    }

    /** Saves the number and goes on to the payments step. */
    @onClick
    public void tvNext() {
        if (!isEntered(etRegistration.getText().toString())) {
            tiRegistration.setError("Enter Registration Number");
            // Returns here so the error stays shown and nothing is sent.
            return;
        }
        // Clears an error left by an earlier failed attempt.
        removeError(tiRegistration);
        HashMap<String, Object> data = new HashMap<>();
        data.put("personNationalRegistration", etRegistration.getText().toString());
        save("updateDoctorRegistration", data);
    }

    @Override
    void saved() {
        ((PatientLoginMainActivity) getActivity()).replaceFragment(new SignUpPayments(), "SignUpPayments");
    }
}

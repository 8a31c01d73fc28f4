/*
 * Fills the four clinic address fields from the doctor's record and sends them back through the
 * inherited save under updateDoctorClinicAddress. Only the first line is required, and saved()
 * confirms with a snackbar.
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

/** The Address page of the doctor's profile: the clinic address that patients book visits at. */
public class SignUpAddress extends DoctorProfileStep {

    @view
    public AppCompatEditText etAddressLine1, etAddressLine2, etCity, etCountry;
    @view
    public TextInputLayout tiAddressLine1;
    @view
    public AppCompatTextView tvSave;

    /**
     * Limits the inflate, the binding and the data request to the first onCreateView of this
     * instance.
     */
    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_address, container, false);
            initAnnotation(this);
            // Called after initAnnotation, so the edit fields that show writes to are already
            // bound.
            CallLambdaForData();
            viewCreated = false;
        }
        return mFragView;
    }

    @Override
    void show(JSONObject doctor) {
        // optString gives an empty string for a missing field, so absent parts of the address show
        // as empty.
        etAddressLine1.setText(doctor.optString("doctorAddressLine1"));
        etAddressLine2.setText(doctor.optString("doctorAddressLine2"));
        etCity.setText(doctor.optString("doctorAddressCity"));
        etCountry.setText(doctor.optString("doctorAddressCountry"));
    }

    @onClick
    public void tvSave() {
        // Only the first line is checked; a blank second line, city or country is still sent.
        if (!isEntered(etAddressLine1.getText().toString())) {
            tiAddressLine1.setError("Enter Address");
            return;
        }
        removeError(tiAddressLine1);
        HashMap<String, Object> data = new HashMap<>();
        // The keys match those read in show, so a saved address reads back into the same fields.
        data.put("doctorAddressLine1", etAddressLine1.getText().toString());
        data.put("doctorAddressLine2", etAddressLine2.getText().toString());
        data.put("doctorAddressCity", etCity.getText().toString());
        data.put("doctorAddressCountry", etCountry.getText().toString());
        save("updateDoctorClinicAddress", data);
    }

    @Override
    void saved() {
        ((PatientLoginMainActivity) getActivity()).showSnackBar("Address has been updated");
    }
}

/*
 * Edits a patient's personal details on a screen opened with the profile's JSON under the "data"
 * argument. On first creation it fills the fields from that JSON and maps the stored gender and
 * marital codes to spinner positions through two code arrays. tvSave checks both names and posts
 * the details, with the shared credentials, to "updatePatientPersonalInformation". On success it
 * copies the saved values into the PatientProfileFragment found by tag, then pops back to it.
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
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/** Edits a patient's name, birth date, gender and marital status, from the profile's "data". */
public class UpdateSignUpPatient extends ParentFragment {

    @view
    public AppCompatEditText etFirstName, etLastName, etDOB;
    @view
    public TextInputLayout tiFirstName, tiLastName;
    @view
    public AppCompatSpinner spinnerGender, spinnerMaritalStatus;
    @view
    public AppCompatTextView tvSave;

    /**
     * Stays false after the first onCreateView, so the fields are not filled again from the
     * arguments over the user's edits.
     */
    public boolean viewCreated = true;

    /**
     * Stays an empty object if the argument is missing or not valid JSON, so every field starts
     * blank and both spinners start at position 0.
     */
    public JSONObject userData = new JSONObject();

    /**
     * Codes by spinner position, matching the labels given to adapter: Male at 0 sends "M", and
     * Married at 1 also sends "M" for marital status; each array's order must stay in step with
     * its labels.
     */
    static final String[] GENDERS = {"M", "F"}, MARITAL_STATUSES = {"S", "M"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.update_sign_up_patient, container, false);
            initAnnotation(this);
            spinnerGender.setAdapter(adapter("Male", "Female"));
            spinnerMaritalStatus.setAdapter(adapter("Single", "Married"));
            try {
                userData = new JSONObject(getArguments().getString("data"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            etFirstName.setText(userData.optString("personFirstName"));
            etLastName.setText(userData.optString("personLastName"));
            // Keeps the date part of a timestamp: "1990-05-12T00:00:00" gives "1990-05-12"; a
            // value without "T" is kept whole, and an empty one stays empty.
            etDOB.setText(userData.optString("personDOB").split("T")[0]);
            // indexOf gives -1 for a missing or unknown code, which Math.max turns into 0, so the
            // spinner shows Male (or Single on the next line).
            spinnerGender.setSelection(Math.max(0, Arrays.asList(GENDERS).indexOf(userData.optString("personGender"))));
            spinnerMaritalStatus.setSelection(Math.max(0, Arrays.asList(MARITAL_STATUSES).indexOf(userData.optString("personMaritalStatus"))));
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Edit Personal Info");
        return mFragView;
    }

    ArrayAdapter<String> adapter(String... items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, items);
        adapter.setDropDownViewResource(R.layout.view_layout4);
        return adapter;
    }

    /**
     * Opens the date picker, which writes into etDOB and starts from the current date.
     */
    @onClick
    public void etDOB() {
        ((ParentActivity) getActivity()).showDateDialogue(etDOB, Calendar.getInstance(), null);
    }

    @onClick
    public void tvSave() {
        // Only the first failing name gets an error; each later branch clears the errors of the
        // checks before it.
        if (!isEntered(etFirstName.getText().toString())) {
            tiFirstName.setError("Enter First Name");
        } else if (!isEntered(etLastName.getText().toString())) {
            removeError(tiFirstName);
            tiLastName.setError("Enter Last Name");
        } else {
            removeError(tiFirstName);
            removeError(tiLastName);
            // Final so the response handler can read back the sent values.
            final HashMap<String, Object> data = new HashMap<>();
            // isRaDApp equal to 1 sends doctorLoginID as the patient login id; any other value
            // sends doctorLoginIDPPP.
            data.put("patientLoginID", ((PatientLoginMainActivity) getActivity()).isRaDApp == 1
                    ? PatientLoginMainActivity.doctorLoginID : PatientLoginMainActivity.doctorLoginIDPPP);
            data.put("personFirstName", etFirstName.getText().toString());
            data.put("personLastName", etLastName.getText().toString());
            // Sent as whatever text the field holds, in the format of the stored date or of the
            // date picker.
            data.put("personDOB", etDOB.getText().toString());
            data.put("personGender", GENDERS[spinnerGender.getSelectedItemPosition()]);
            data.put("personMaritalStatus", MARITAL_STATUSES[spinnerMaritalStatus.getSelectedItemPosition()]);
            // Added last, so a credentials key with the same name as a field above would replace
            // that field.
            data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
            new CallService(Services.mainUrl, "updatePatientPersonalInformation", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
                @Override
                public void onResponse(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        // An "Invalid token" reply sets the shared tokenExpired flag before the
                        // message is shown; only the exact Description "sucess" takes the branch
                        // below.
                        if (jsonObject.optString("Description").equals("Invalid token")) {
                            PatientLoginMainActivity.tokenExpired = true;
                            ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        } else if (jsonObject.optString("Description").equals("sucess")) {
                            // The profile screen is looked up by the tag it was added with; if it
                            // is not found, the new values are only on the server.
                            PatientProfileFragment profile = (PatientProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PatientProfileFragment");
                            if (profile != null) {
                                // Only these five keys are copied, which keeps the login id and
                                // the credential entries out of the profile's data.
                                for (String key : new String[]{"personFirstName", "personLastName", "personDOB", "personGender", "personMaritalStatus"}) {
                                    profile.userData.put(key, data.get(key));
                                }
                                profile.setUserInformation();
                            }
                            // Returns to the previous screen once the update has gone through.
                            getActivity().getSupportFragmentManager().popBackStack();
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Updated");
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
}

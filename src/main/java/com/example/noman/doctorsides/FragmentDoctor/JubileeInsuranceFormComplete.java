/*
 * Shows a request form that sends a name, amount, address, phone number, date-time and comments to
 * the "cashCollectionRequest" service. The layout is inflated and set up once, including six
 * spinners with fixed option lists, and the "option_title" of the JSON "data" argument becomes the
 * activity toolbar title. Date and time fields open pickers owned by the host activity. btnSignIn
 * copies the text fields into instance strings and validates them in a fixed order, stopping at
 * the first failure. InsertLambda then posts them; on a "success" reply the fields are cleared,
 * two events are logged and a dialog pops the fragment off the back stack.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JubileeInsuranceFormComplete extends ParentFragment {
    /**
     * Guards the one-time setup in onCreateView, so a later call on the same instance returns the
     * existing mFragView with its entered values and spinner adapters intact.
     */
    boolean viewCreated = true;
    /**
     * Snapshot of the text fields taken by btnSignIn; InsertLambda and its response callback read
     * these rather than the views, so they must be filled before InsertLambda runs.
     */
    String Name = "",Amount = "", Address = "",PhoneNumber="",Time="",Date="",Comments="";
    /**
     * Parsed from the "data" argument string; only its "option_title" is read in this class.
     */
    public JSONObject paramsData;
    @view
    public AppCompatTextView btnSignIn;
    @view
    public AppCompatSpinner spinnerGender2,spinnerReferredBy,spinnerRelationship,spinnerLikeToCover,spinnerPurpose,spinnerTravellingWith;
    ArrayList<String> degree,referredBy,relationship,likeToCover,purpose,ravellingWith;
    @view
    public TextInputLayout tiName,tiAmount,tiAddress,tiPhoneNumber,tiTime,tiDate,tiComments;
    @view
    public AppCompatEditText etName,etAmount,etAddress,etPhoneNumber,etTime,etDate,etDateDeparture,etCNICIssueDate,etComments;
    @view
    public AppCompatTextView tvTax;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, spinner setup and argument parsing happen only on the first call.
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.jubilee_insurance_initial_form, container, false);
            initAnnotation(JubileeInsuranceFormComplete.this);
            setHasOptionsMenu(true);
            mFragView.findViewById(R.id.layoutFormComplete).setVisibility(View.VISIBLE);
            AddSpinnerGender2();
            AddSpinnerReferredBy();
            AddSpinnerRelationship();
            AddSpinnerLikeToCover();
            AddSpinnerPurpose();
            AddSpinnerTravellingWith();
            // A missing "data" key or an unparsable string leaves paramsData unset; the
            // JSONException is only printed.
            if(getArguments()!=null){
                if(getArguments().containsKey("data")) {
                    try {
                        paramsData = new JSONObject(getArguments().getString("data"));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
            // Cleared only after setup; the toolbar title and showEmergency assignments below sit
            // outside the guard, so they are reapplied each time the view is returned.
            viewCreated = false;
        }
        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText(paramsData.optString("option_title"));
        ((PatientLoginMainActivity)getActivity()).showEmergency = true;
        return mFragView;
    }

    @onClick
    public void etDate() {
        // The value passed as the third argument is one day before the current moment, and the
        // second argument is null.
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date());
        minDate.add(Calendar.DATE, -1);
        ((ParentActivity)getActivity()).showDateDialogue(etDate,null,minDate);
    }

    @onClick
    public void etDateDeparture() {
        // Same dialog as etDate, but the third argument is the current moment with no day
        // subtracted.
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date());
        ((ParentActivity)getActivity()).showDateDialogue(etDateDeparture,null, minDate);
    }

    @onClick
    public void etCNICIssueDate() {
        Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(new Date());
        maxDate.add(Calendar.DATE, -1);
        ((ParentActivity)getActivity()).showDateDialogue(etCNICIssueDate,null,null);
    }

    @onClick
    public void etTime() {
        ((ParentActivity)getActivity()).showTimeDialogue(etTime);
    }

    @onClick
    public void btnSignIn() {
        // Text is read as entered; Comments is copied but never checked, so it may be empty.
        Name = etName.getText().toString();
        Amount = etAmount.getText().toString();
        Address = etAddress.getText().toString();
        PhoneNumber = etPhoneNumber.getText().toString();
        Time = etTime.getText().toString();
        Date = etDate.getText().toString();
        Comments = etComments.getText().toString();
        // Checks run in the order name, amount present, amount range, address, phone, time, date;
        // each branch clears errors only on fields already passed, so later fields keep any
        // earlier error until their own check is reached.
        if(!isEntered(Name)){
            tiName.setError("Enter Name");
        }else if(!isEntered(Amount)){
            removeError(tiName);
            tiAmount.setError("Enter Amount");
        }else if(!isAmountInRange(Amount)){
            showToast("Amount should be greater than 3,000 PKR and less than 10,000 PKR");
        }else if(!isEntered(Address)){
            removeError(tiName);
            removeError(tiAmount);
            tiAddress.setError("Enter Address");
        } else if(!isEntered(PhoneNumber)){
            removeError(tiName);
            removeError(tiAmount);
            removeError(tiAddress);
            tiPhoneNumber.setError("Enter Phone Number");
        } else if(!isEntered(Time)){
            removeError(tiName);
            removeError(tiAmount);
            removeError(tiAddress);
            removeError(tiPhoneNumber);
            tiTime.setError("Enter Time");
        } else if(!isEntered(Date)){
            removeError(tiName);
            removeError(tiAmount);
            removeError(tiAddress);
            removeError(tiPhoneNumber);
            removeError(tiTime);
            tiDate.setError("Enter Date");
        }else {
                removeError(tiName);
                removeError(tiAmount);
                removeError(tiAddress);
                removeError(tiPhoneNumber);
                removeError(tiTime);
                removeError(tiDate);
                InsertLambda();
        }
    }
    /**
     * Parses the text as an int and accepts 3000 through 10000 inclusive: "3000" and "10000" pass,
     * "2999" fails. Text with commas, decimals or a value beyond int range throws
     * NumberFormatException and is treated as out of range.
     */
    private boolean isAmountInRange(String amount){
        try {
            int value = Integer.parseInt(amount);
            return value >= 3000 && value <= 10000;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    public void InsertLambda(){
        // Date and Time are joined with one space into "dateTime"; the credential map from the
        // activity is added last, so any of its keys that match ones put here replace them.
        HashMap<String,Object> resParams = new HashMap<>();
        resParams.put("name",Name);
        resParams.put("amount",Amount);
        resParams.put("address",Address);
        resParams.put("number",PhoneNumber);
        resParams.put("dateTime",Date+" "+Time);
        resParams.put("comments",Comments);
        resParams.put("patientID", PatientLoginMainActivity.doctorLoginID);
        resParams.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl,"cashCollectionRequest",true, 1,new JSONObject(resParams),getActivity(),new VolleyMethods(){

            @Override
            public void onResponse(Object response) {
                try{
                    JSONObject temp = new JSONObject(response.toString());
                    // The token error is looked for under both "description" and "Description";
                    // nothing in this class resets tokenExpired, so once set every later response
                    // here shows the invalid-token message.
                    if(temp.has("description")&&temp.get("description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired=true;
                    }else if(temp.has("Description")&&temp.get("Description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired=true;
                    }
                    if(PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    } else {
                        // get throws JSONException when "Description" is absent; the catch below
                        // only prints it, so nothing is cleared or shown.
                        if (temp.get("Description").equals("success")) {
                            // Fields are cleared before logging, but the event below uses the
                            // Amount string captured at submit time, e.g. "5000" is logged as
                            // 5000.0.
                            etName.setText("");
                            etAmount.setText("");
                            etAddress.setText("");
                            etPhoneNumber.setText("");
                            etTime.setText("");
                            etDate.setText("");
                            etComments.setText("");
                            ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("Cash Collection Request",((PatientLoginMainActivity)getActivity()).firstName+" "+((PatientLoginMainActivity)getActivity()).lastName ,"Cash Collection Request",1,true,"PKR",Double.parseDouble(Amount));
                            ((PatientLoginMainActivity)getActivity()).logAddedPaymentInfoEvent(true);
                            // Runs last, so the back-stack pop triggered from its dialog follows
                            // the logging.
                            confirmSubmit();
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
    /**
     * Non-cancelable, so tapping outside or pressing back does not close it; only OK does, and OK
     * pops the back stack to leave this form.
     */
    public void confirmSubmit(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        builder.setMessage("Your request has been submitted and will be processed in due time.");
        builder.show();
    }
    public void AddSpinnerGender2() {
        // Entry 0 of every spinner list is the "--Select--" placeholder; view_layout3 styles the
        // closed spinner and view_layout4 its drop-down rows.
        spinnerGender2 = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerGender2);
        degree = new ArrayList<>();
        degree.add("--Select--");
        degree.add("Male");
        degree.add("Female");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, degree);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerGender2.setAdapter(dataAdapter);




    }

    public void AddSpinnerReferredBy() {
        // Options appear in the order they are added; position 0 remains the placeholder.
        spinnerReferredBy = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerReferredBy);
        referredBy = new ArrayList<>();
        referredBy.add("--Select--");
        referredBy.add("Friend");
        referredBy.add("Search Engine");
        referredBy.add("Newspaper/Magazine");
        referredBy.add("Facebook");
        referredBy.add("Radio");
        referredBy.add("TV");
        referredBy.add("Offline Event");
        referredBy.add("Jubilee Brand rep");
        referredBy.add("Branded SMS");
        referredBy.add("Email");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, referredBy);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerReferredBy.setAdapter(dataAdapter);




    }

    public void AddSpinnerRelationship() {
        // Same adapter setup as the other spinners, with family-relationship options.
        spinnerRelationship = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerRelationship);
        relationship = new ArrayList<>();
        relationship.add("--Select--");
        relationship.add("Son");
        relationship.add("Daughter");
        relationship.add("Father");
        relationship.add("Mother");
        relationship.add("Brother");
        relationship.add("Sister");
        relationship.add("Husband");
        relationship.add("Wife");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, relationship);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerRelationship.setAdapter(dataAdapter);




    }
    public void AddSpinnerLikeToCover() {
        // Two coverage options follow the placeholder.
        spinnerLikeToCover = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerLikeToCover);
        likeToCover = new ArrayList<>();
        likeToCover.add("--Select--");
        likeToCover.add("International Single Trip");
        likeToCover.add("International Multiple Trip");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, likeToCover);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerLikeToCover.setAdapter(dataAdapter);




    }
    public void AddSpinnerPurpose() {
        // Two purpose options follow the placeholder.
        spinnerPurpose = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerPurpose);
        purpose = new ArrayList<>();
        purpose.add("--Select--");
        purpose.add("Leisure");
        purpose.add("Business");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, purpose);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerPurpose.setAdapter(dataAdapter);




    }
    public void AddSpinnerTravellingWith() {
        // The list is held in ravellingWith and backs spinnerTravellingWith.
        spinnerTravellingWith = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerTravellingWith);
        ravellingWith = new ArrayList<>();
        ravellingWith.add("--Select--");
        ravellingWith.add("Individual");
        ravellingWith.add("My Spouse");
        ravellingWith.add("My Spouse & Kids");
        ravellingWith.add("My Kids");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, ravellingWith);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerTravellingWith.setAdapter(dataAdapter);




    }

}

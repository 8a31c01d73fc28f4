/*
 * Collects a cash collection request (name, amount, address, phone, date, time and comments),
 * checks the fields in a fixed order, and sends them to the backend's cashCollectionRequest
 * operation through CallService. Only a "success" reply clears the form, logs two analytics events
 * and shows a dialog that cannot be cancelled, whose OK button pops this fragment off the back
 * stack. Date and time are picked through ParentActivity's dialogs, and the viewCreated flag makes
 * onCreateView inflate once and reuse the view afterwards.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class BillingPayment3Cash extends ParentFragment{


    @view
    public TextInputLayout tiName;
    @view
    public TextInputLayout tiComments;
    @view
    public TextInputLayout tiPhoneNumber;
    @view
    public TextInputLayout tiAmount;
    @view
    public TextInputLayout tiAddress;
    @view
    public TextInputLayout tiDate;
    @view
    public TextInputLayout tiTime;


    @view
    public AppCompatEditText etName;
    @view
    public AppCompatEditText etComments;
    @view
    public AppCompatEditText etPhoneNumber;
    @view
    public AppCompatEditText etAmount;
    @view
    public AppCompatEditText etAddress;
    @view
    public AppCompatEditText etDate;
    @view
    public AppCompatEditText etTime;
    @view
    public AppCompatTextView tvTax;

    @view
    public AppCompatTextView btnSignIn;
    /**
     * Cleared after the first inflate, so returning to the fragment reuses mFragView and the text
     * already entered.
     */
    boolean viewCreated=true;





    /**
     * Snapshot of the field text taken on each btnSignIn; InsertLambda and its success handler
     * read these copies, not the views.
     */
    String Name="",Amount="",Address="",PhoneNumber="",Time="",Date="",Comments="";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_payment3_cash, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    if (!isEntered(etAmount.getText().toString())) {
                        tvTax.setText("");
                    }
                }
            });
            tvTax.setVisibility(View.GONE);

            viewCreated=false;
        }
        return mFragView;


    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Cash");
    }

    @onClick()
    public void etDate(){
        // Passes a calendar set to one day before today as the third argument of showDateDialogue.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        ((ParentActivity)getActivity()).showDateDialogue(etDate,null,calendar);
    }
    @onClick()
    public void etTime(){
        ((ParentActivity)getActivity()).showTimeDialogue(etTime);
    }



    @onClick()
    public void btnSignIn() {
        Name=etName.getText().toString();
        Amount=etAmount.getText().toString();
        Address=etAddress.getText().toString();
        PhoneNumber=etPhoneNumber.getText().toString();
        Time=etTime.getText().toString();
        Date=etDate.getText().toString();
        Comments=etComments.getText().toString();

        // Checking stops at the first failing field, in the order name, amount, amount range,
        // address, phone, time, date. Each later branch clears the errors on fields already
        // passed, but an error left on a later field stays until that field's own check passes.
        if (!isEntered(Name)) {
            tiName.setError("Enter Name");
        } else if(!isEntered(Amount)){
            removeError(tiName);
            tiAmount.setError("Enter Amount");
        }else if(!Amount.matches("\\d{1,9}") || !(Integer.parseInt(Amount)>=3000&&Integer.parseInt(Amount)<=10000)){
            showToast("Amount should be greater than 3,000 PKR and less than 10,000 PKR");
        }else if(!isEntered(Address)){
            removeError(tiName);
            removeError(tiAmount);
            tiAddress.setError("Enter Address");
        }else if(!isEntered(PhoneNumber)){
            removeError(tiName);
            removeError(tiAmount);
            removeError(tiAddress);
            tiPhoneNumber.setError("Enter Phone Number");
        }else if(!isEntered(Time)){
            removeError(tiName);
            removeError(tiAmount);
            removeError(tiAddress);
            removeError(tiPhoneNumber);
            tiTime.setError("Enter Time");
        }else if(!isEntered(Date)){
            removeError(tiName);
            removeError(tiAmount);
            removeError(tiAddress);
            removeError(tiPhoneNumber);
            removeError(tiTime);
            tiDate.setError("Enter Date");
        }else{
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
     * Sends date and time joined by one space as "dateTime". dataForCredentialsApproval is merged
     * last, so its keys replace any same-named entries above.
     */
    public void InsertLambda() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name",Name);
        params.put("amount",Amount);
        params.put("address",Address);
        params.put("number",PhoneNumber);
        params.put("dateTime",Date+" "+Time);
        params.put("comments",Comments);
        params.put("patientID",((PatientLoginMainActivity)getActivity()).doctorLoginID);
        params.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);

        CallService callService=new CallService(Services.mainUrl, "cashCollectionRequest", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // Same token check as the other payment screens: either key casing with
                    // "Invalid token" sets the activity's tokenExpired flag and stops with the
                    // invalid-token message.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        ((PatientLoginMainActivity) getActivity()).tokenExpired=true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        ((PatientLoginMainActivity) getActivity()).tokenExpired=true;

                    if(((PatientLoginMainActivity) getActivity()).tokenExpired==true){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // A missing "Description" makes get throw; the catch prints it and the form
                    // keeps its text.
                    if(jsonObject.get("Description").equals("success")) {


                        // Clearing the views does not clear the Amount field, so parseDouble below
                        // still reads the submitted value, which already passed the digit check.
                        etName.setText("");
                        etAmount.setText("");
                        etAddress.setText("");
                        etPhoneNumber.setText("");
                        etTime.setText("");
                        etDate.setText("");
                        etComments.setText("");

                        ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("Cash Collection Request", ((PatientLoginMainActivity) getActivity()).firstName + " " + ((PatientLoginMainActivity) getActivity()).lastName, "Cash Collection Request",
                                1, true, "PKR", Double.parseDouble(Amount));
                        ((PatientLoginMainActivity) getActivity()).logAddedPaymentInfoEvent(true);

                        confirmSubmit();
                    }
                } catch(Exception c){
                    c.printStackTrace();
                }
            }

            // A network error leaves the form filled and shows no message.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
    /**
     * The dialog cannot be cancelled, so only OK closes it; OK then pops the top back stack entry
     * and returns to the previous screen.
     */
    public void confirmSubmit() {

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        dialog.cancel();
                        getActivity().getSupportFragmentManager().popBackStack();

                    }
                });
        builder.setMessage("Your request has been submitted and will be processed in due time.");

        builder.show();
    }


}

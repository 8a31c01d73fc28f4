/*
 * Lets a doctor view and edit payment settings and bank account details, and submit the profile
 * for approval. On first creation it builds the fixed currency list, then fetches stored payment
 * data and fills the form; the form stays hidden behind a progress card until that fetch succeeds.
 * The fee form and the bank form are saved separately: each click handler validates its fields,
 * copies them into string fields, then posts them to the service. Every request adds the
 * activity's credential map and checks the reply for an invalid-token message before doing
 * anything else.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SignUpPayments extends ParentFragment {
@view
public TextInputLayout tiPercentage, tiConsultingFee,tiBankName,tiBankAddress,tiAccountNumber,tiSwiftCode,tiAccountHolderName;

@view
public AppCompatEditText etPercentage,etConsultingFee,etHomeVisits,etBankName,etBankAddress,etSwiftCode,etAccountHolderName,etAccountNumber;

@view
public AppCompatTextView tvAdd,tvNext,tvBack,tvAddBankInfo;

@view
public AppCompatSpinner spinnerCurrency;

@view
public AppCompatRadioButton rdbYesText,rdbNoText,rdbYes,rdbNo,rdbYesHomeVisit,rdbNoHomeVisit;

    /**
     * Copied from the activity's static field on first view creation and sent as the doctor key in
     * every request.
     */
    String doctorLoginID="";

    /**
     * Set to false after the first build, so a later onCreateView, such as on return from the back
     * stack, reuses mFragView and does not repeat the fetch.
     */
    public boolean viewCreated = true;

    /**
     * Hold the fee form's values between InsertData and InsertLambda; "1"/"0" flags are derived
     * from the radio buttons.
     */
    String doctorPecentage = "", doctorConsultingFee = "",doctorFeeCurrency = "", doctorVisitCorporateClients = "";
    String homeVisits = "",visitPrice ="";
    /**
     * Hold the bank form's values between InsertData2 and InsertLambda2; they are cleared after a
     * successful bank update.
     */
    String bankName = "",bankAddress="",swiftCode="",accountHolderName="",accountNumber="";
    /**
     * Becomes true only after a successful, non-expired load reply, and gates setLayoutVisibility.
     */
    boolean isLoadData=false;

    @view
    public LinearLayout mainLayout;
    @view
    public CardView centerProgressCard;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflation, listener wiring and the data load happen only on the first call; the toolbar
        // title below is set on every call.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.singup_payments, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

        doctorLoginID=PatientLoginMainActivity.doctorLoginID;



            // This listener fires on both checking and unchecking and ignores isChecked, so any
            // change of this button hides the home-visit fee field.
            rdbYesHomeVisit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    etHomeVisits.setVisibility(View.GONE);
                }
            });
            // Likewise ignores isChecked: any change of this button shows the fee field, so the
            // final visibility depends on which listener fires last.
            rdbNoHomeVisit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    etHomeVisits.setVisibility(View.VISIBLE);
                }
            });

            // Approved doctors have no Next button, so they cannot trigger SendEmail from this
            // screen.
            if (((PatientLoginMainActivity)getActivity()).isApproved){
                tvNext.setVisibility(View.GONE);

            }

            else
            {
                tvNext.setVisibility(View.VISIBLE);
            }
            // The currency list must exist before the load, because the load reply sets the
            // spinner selection by index.
            AddSpinnerCurrencies();
            CallLambdaForData();

            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Payments");
        return mFragView;
    }

    /**
     * Posts the doctor ID with the credential map; on a success reply it shows a non-cancelable
     * thank-you dialog whose OK button opens a web page.
     */
    public void SendEmail() {

        HashMap<String, String> params = new HashMap<>();
        params.put("dcid", doctorLoginID);
        // putAll runs after "dcid" is put, so a "dcid" entry in the credential map would replace
        // it.
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "sendEmail4", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());

                    // The service may use either key casing, so both are checked; the static
                    // tokenExpired flag is only ever set to true here.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if (PatientLoginMainActivity.tokenExpired)
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    else {



                        // get throws when "description" is absent, which lands in the catch and
                        // shows the failure toast.
                        if (jsonObject.get("description").equals("sucess")) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    dialog.cancel();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clinic-portal.example/"));
                                    startActivity(i);
                                }
                            });

                            builder.setMessage("Thank you for completing and submitting your profile. Please note that account verification may take up to three business days. Please check your email for further guidance.");
                            builder.show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Profile could not be submitted, please try again");
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast("Profile could not be submitted, please try again");
            }
        });



    }


    @onClick
    public void tvNext() {
        SendEmail();

    }

    @onClick
    public void tvBack()
    {
        ((PatientLoginMainActivity)getActivity()).clearBackStack();
        SignUpRegistration signUpRegistration=new SignUpRegistration();
        ((PatientLoginMainActivity)getActivity()).replaceFragment(signUpRegistration,"SignUpRegistration");


    }
/**
 * Fetches stored payment and bank data; on a network error it offers a Retry dialog that calls
 * this method again, with no retry limit.
 */
public void CallLambdaForData()
{
    HashMap<String, String> params = new HashMap<>();
    params.put("doctorID",doctorLoginID);
    params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
    new CallService(Services.mainUrl,"getDoctorPayment",false,1,new JSONObject(params),getActivity(),new VolleyMethods(){
        @Override
        public void onResponse(Object result) {
            try {
                JSONObject jsonObject = new JSONObject(result.toString());

                if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                    PatientLoginMainActivity.tokenExpired = true;
                else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                    PatientLoginMainActivity.tokenExpired = true;

                if (PatientLoginMainActivity.tokenExpired)
                    ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                else {
                    // Set before the fields are filled, so the form is shown even if parsing
                    // "data" later throws.
                    isLoadData=true;
                    setLayoutVisibility();
                    // get throws when "data" is absent, so a reply without it ends in the catch
                    // with the fields left empty.
                    if (jsonObject.get("data") != null) {
                        JSONObject jsonObj = jsonObject.optJSONObject("data");
                        // optInt returns 0 for a missing or non-numeric value, so a stored fee of
                        // 0 shows as an empty field; a stored "1500" shows as 1500.
                        int consultingFee = jsonObj.optInt("doctorConsultingFee", 0);
                        if (consultingFee>0)
                            etConsultingFee.setText(consultingFee+"");
                        else
                            etConsultingFee.setText("");
                        // Both flags default to 0, which selects the No buttons.
                        int visitCorporateClients = jsonObj.optInt("doctorVisitCorporateClients");
                       int homeVisits= jsonObj.optInt("doctorHomeVisit");

                        if ( visitCorporateClients ==1)
                            rdbYes.setChecked(true);
                        else
                            rdbNo.setChecked(true);
                        // The fee-percentage flag is compared with 1: any other value, including a
                        // missing one, selects rdbNoText.
                        if (jsonObj.optInt("doctorPecentage") == 1)
                            rdbYesText.setChecked(true);
                        else
                            rdbNoText.setChecked(true);
                        if ( homeVisits==1)
                        {
                            rdbYesHomeVisit.setChecked(true);
                            // The fee is rounded to a whole number: 250.6 shows as 251; a missing
                            // fee gives NaN, which Math.round turns into 0.
                            etHomeVisits.setText(Math.round(jsonObj.optDouble("doctorHomeVisitFee"))+"");
                        }
                        else
                            rdbNoHomeVisit.setChecked(true);




                        // Indices match the order in AddSpinnerCurrencies: 0 placeholder, 1 PKR, 2
                        // US Dollar, 3 Euro, 4 Pound.
                        String currencyName=jsonObj.optString("doctorFeeCurrency");
                        if (currencyName.contains("US Dollar ($)"))
                        spinnerCurrency.setSelection(2);
                        else if (currencyName.contains("PKR"))
                            spinnerCurrency.setSelection(1);
                        else if (currencyName.contains("Euro"))
                            spinnerCurrency.setSelection(3);
                        else if (currencyName.contains("Pound"))
                            spinnerCurrency.setSelection(4);
                        else
                            spinnerCurrency.setSelection(0);
                        // the currency selection is locked to PKR
                        spinnerCurrency.setSelection(1);


                        // optString returns "" for a missing key and "null" for a JSON null, so
                        // both are skipped and any text already typed stays.
                        if (!jsonObj.optString("bankName").equals("") && !jsonObj.optString("bankName").equals("null"))
                            etBankName.setText(jsonObj.optString("bankName"));
                        if (!jsonObj.optString("bankAddress").equals("") && !jsonObj.optString("bankAddress").equals("null"))
                            etBankAddress.setText(jsonObj.optString("bankAddress"));
                        if (!jsonObj.optString("swiftCode").equals("") && !jsonObj.optString("swiftCode").equals("null"))
                            etSwiftCode.setText(jsonObj.optString("swiftCode"));
                        if (!jsonObj.optString("holderName").equals("") && !jsonObj.optString("holderName").equals("null"))
                            etAccountHolderName.setText(jsonObj.optString("holderName"));
                        if (!jsonObj.optString("accountNumber").equals("") && !jsonObj.optString("accountNumber").equals("null"))
                            etAccountNumber.setText(jsonObj.optString("accountNumber"));

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            // The fragment may be detached when the error arrives; without an activity the dialog
            // cannot be built.
            if (getActivity() == null) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Could not load payment details.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Retry re-sends the whole request, and a success then reveals the form
                    // through setLayoutVisibility.
                    CallLambdaForData();
                }
            });
            builder.show();
        }
    });
}



    @onClick
    public void tvAdd()
    {
        InsertData();

    }
    @onClick
    public void tvAddBankInfo()
    {
        InsertData2();

    }
    /**
     * Reads the whole fee form, then checks currency before fee, so only the first failing check
     * reports.
     */
    public  void InsertData()
    {
        doctorConsultingFee=etConsultingFee.getText().toString();
        // Requires AddSpinnerCurrencies to have run: the spinner position indexes the same list,
        // so position 1 yields "PKR".
        doctorFeeCurrency=currency.get(spinnerCurrency.getSelectedItemPosition());

        if (rdbYesText.isChecked())
            doctorPecentage = "1";
        else
            doctorPecentage = "0";

        if (rdbYes.isChecked())
            doctorVisitCorporateClients = "1";
        else
            doctorVisitCorporateClients = "0";

        // When home visits are off, the price is sent as an empty string, whatever the field
        // holds.
        if (rdbYesHomeVisit.isChecked())
        {
            homeVisits="1";
            visitPrice=etHomeVisits.getText().toString();
        }

        else
        {
            homeVisits="0";
            visitPrice="";
        }

        // Position 0 is the "Select Currency" placeholder; since AddSpinnerCurrencies selects
        // index 1 and disables the spinner, this branch is reached only if the selection is
        // changed elsewhere.
        if (spinnerCurrency.getSelectedItemPosition()<1) {
            showToast("Select Currency");

        }
        else if (!isEntered(doctorConsultingFee))
        {
            tiConsultingFee.setError("Enter Consulting Fee");
            etConsultingFee.requestFocus();
        }


        else {
            // Clears the fee error left by an earlier failed attempt before sending.
            removeError(tiConsultingFee);


            InsertLambda();
        }


    }
    /**
     * Sends the values that InsertData copied, so it must run only after InsertData; calling it
     * directly sends whatever the fields held last.
     */
    public void InsertLambda()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("doctorLoginID",doctorLoginID);
        params.put("doctorPecentage",doctorPecentage);
        params.put("doctorVisitCorporateClients",doctorVisitCorporateClients);
        params.put("doctorConsultingFee",doctorConsultingFee);
        params.put("doctorFeeCurrency",doctorFeeCurrency);
        params.put("corporateClientsRate","");
        params.put("homeVisits",homeVisits);
        params.put("visitPrice",visitPrice);
        params.put("corporateRate","asdf");
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "updateDoctorPayment", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());

                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if (PatientLoginMainActivity.tokenExpired)
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    else {

                        // The success check reads "Description" with a capital D; get throws if
                        // that key is absent, and the catch only logs.
                        if (jsonObject.get("Description").equals("sucess")) {
                            showToast("Payment has been updated");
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
     * Checks bank name, address, holder name and account number in that order; the first empty one
     * gets an error and errors on the fields before it are cleared. Swift code is never checked.
     */
    public  void InsertData2()
    {
        bankName = etBankName.getText().toString();
        bankAddress=etBankAddress.getText().toString();
         swiftCode=etSwiftCode.getText().toString();
        accountHolderName=etAccountHolderName.getText().toString();
        accountNumber=etAccountNumber.getText().toString();


        if (!isEntered(bankName) ) {
            tiBankName.setError("Enter Bank Name");

        }
        else  if (!isEntered(bankAddress))
        {
            removeError(tiBankName);
            tiBankAddress.setError("Enter Bank Address");

        }
        else  if (!isEntered(accountHolderName))
        {
            removeError(tiBankName);
            removeError(tiBankAddress);
            tiAccountHolderName.setError("Enter Account Holder Name");

        }
        else  if (!isEntered(accountNumber))
        {
            removeError(tiBankName);
            removeError(tiBankAddress);
            removeError(tiAccountHolderName);
            tiAccountNumber.setError("Enter Account Number");

        }


        else {
            removeError(tiBankName);
            removeError(tiBankAddress);
            removeError(tiAccountHolderName);
            removeError(tiAccountNumber);


            InsertLambda2();
        }


    }
    /**
     * Sends the values copied by InsertData2 under the service's key names, for example the holder
     * name as "holderName".
     */
    public void InsertLambda2()
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("doctorID",doctorLoginID);
        params.put("bankName",bankName);
        params.put("bankAddress",bankAddress);
        params.put("swiftCode",swiftCode);
        params.put("holderName",accountHolderName);
        params.put("accountNumber",accountNumber);
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "updateDoctorAccount", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());

                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if (PatientLoginMainActivity.tokenExpired)
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    else {

                        if (jsonObject.get("Description").equals("sucess")) {
                            showToast("Bank account detail has been updated");
                            // Only the cached strings are reset; the text fields keep what the
                            // user typed.
                            bankName="";
                            bankAddress="";
                            swiftCode="";
                            accountHolderName="";
                            accountNumber="";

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
     * Shared by the spinner adapter and InsertData, so list positions and spinner positions always
     * match.
     */
    ArrayList<String> currency ;

    /**
     * Builds a placeholder plus four currencies, fixes the selection at PKR and disables the
     * spinner so the user cannot change it.
     */
    public void AddSpinnerCurrencies()
    {

        currency = new ArrayList<String>();
        currency.add("Select Currency");
        currency.add("PKR");
        currency.add("US Dollar ($)");
        currency.add("Euro (\u20AC)");
        currency.add("Pound ("+'\u00A3'+')');
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.view_layout3, currency);

        adapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerCurrency.setAdapter(adapter);
        // Selecting index 1 here means InsertData's placeholder check passes even before data
        // loads.
        spinnerCurrency.setSelection(1);
        spinnerCurrency.setClickable(false);
        spinnerCurrency.setEnabled(false);
    }
    /**
     * Shows the form and hides the progress card only after a successful load; after an error both
     * stay as they were.
     */
    public void setLayoutVisibility()
    {
        if (isLoadData)
        {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);

        }
    }

}

/*
 * Second sign-up step: picks a dialing code from a country list and takes a mobile number. The
 * list comes from MainActivity.countryListData; when it is empty here, MainActivity is asked to
 * fetch it. With mobile verification turned off on MainActivity the number is stored and SignUp5
 * is pushed; otherwise the full number goes to the "mobileVerification" service and the reply
 * decides between SignUp4 and a blocked or already-registered dialog.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignUp3 extends ParentFragment {

    @view
    public AppCompatButton btn1;

    @view
    public AppCompatEditText etMobileNumber;

    @view
    public AppCompatAutoCompleteTextView spinnerCountry;

    ArrayAdapter<String> adapterSpiner;

    public boolean viewCreated = true;

    /**
     * Starts as the code of the preset country text, so pressing Next without picking a country
     * still sends a code.
     */
    String selectedPhoneCode = "+92";

    public JSONArray countryListData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_3, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            spinnerCountry.removeTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // With a non-empty list the adapter is built now; otherwise the fetch is left to
            // MainActivity.
            if (((MainActivity) getActivity()).countryListData != null && ((MainActivity) getActivity()).countryListData.length() > 0) {
                CallLambdaForCountryCode();
            } else {
                ((MainActivity) getActivity()).CallLambdaForCountryCode(true);
            }
        }
        return mFragView;
    }


    @onClick
    public void btn1() {
        String MobileNumber = etMobileNumber.getText().toString();

        HashMap<String, Object> data = new HashMap<>();

        // selectedPhoneCode changes only when a suggestion is clicked, so typing in the country
        // box alone leaves the last picked code in place.
        if (!isEntered(selectedPhoneCode)) {
            showToast("Enter Country Code");
        } else if (!isEntered(MobileNumber)) {
            showToast("Enter Mobile Number");
        } else {
            // A value of 0 skips the server check and moves straight to SignUp5 with the number as
            // typed.
            if (((MainActivity) getActivity()).mobileVerification == 0) {
                ((MainActivity) getActivity()).MobileNumber = MobileNumber;
                ((MainActivity) getActivity()).selectedPhoneCode = selectedPhoneCode;
                ((MainActivity) getActivity()).startFragment(new SignUp5(), "SignUp5");
            } else {
                // Code and number are joined with nothing between them, so "+92" and "3001234567"
                // are sent as "+923001234567".
                data.put("mobileNumber", selectedPhoneCode + MobileNumber);
                data.putAll(MainActivity.dataForCredentialsApproval);
                final JSONObject json = new JSONObject(data);

                final String finalMobileNumber = MobileNumber;
                new CallService(Services.mainUrl, "mobileVerification", true, Request.Method.POST, json, getActivity(), new VolleyMethods() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());
                            if(jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                            {
                                PatientLoginMainActivity.tokenExpired = true;
                            }else if(jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;
                            }
                            if(PatientLoginMainActivity.tokenExpired){
                                ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                            }else {
                                // get throws when the capitalised key is missing, which the catch
                                // below turns into the "Something went wrong" toast; a Description
                                // other than "sucess" does nothing.
                                if (jsonObject.get("Description").equals("sucess")) {

                                    // Any isBlocked value other than the text "null" opens the
                                    // dialog; only an absent or "null" value lets the user go on
                                    // to SignUp4.
                                    if(jsonObject.has("isBlocked") && !jsonObject.optString("isBlocked").equals("null")){
                                        oldMessage(jsonObject);
                                    }else{


                                        ((MainActivity) getActivity()).MobileNumber = finalMobileNumber;
                                        ((MainActivity) getActivity()).selectedPhoneCode = selectedPhoneCode;
                                        ((MainActivity) getActivity()).startFragment(new SignUp4(), "SignUp4");

                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("Something went wrong, please try again");
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
            }
        }
    }

    public void oldMessage(JSONObject jsonObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        // Values 1 and 2 pick the message; any other value shows a dialog with only the Ok button
        // and no text.
        if (jsonObject.optInt("isBlocked") == 1) {
            builder.setMessage("Your phone number has been blocked due to misuse of CareLine Terms and Conditions. If you think there is an error, email at contact@careline.example");

        } else if (jsonObject.optInt("isBlocked") == 2) {
            // The reply's "email" goes into the message, with "your email" used when that key is
            // absent.
            builder.setMessage("This number is already linked to the account registered at CareLine. Please use "+jsonObject.optString("email","your email")+" to login or contact at admin@careline.example");

        }
        builder.show();
    }

    public void CallLambdaForCountryCode() {
        // Built from scratch each time, with one entry per element of countryListData read as a
        // string.
        adapterSpiner = new ArrayAdapter(getActivity(), R.layout.view_layout4);
        adapterSpiner.setDropDownViewResource(R.layout.view_layout4);

        for (int i = 0; i < ((MainActivity) getActivity()).countryListData.length(); i++) {

            adapterSpiner.add(((MainActivity) getActivity()).countryListData.optString(i));
        }


        spinnerCountry.setAdapter(adapterSpiner);
        // Sets the box to the entry that matches the default selectedPhoneCode.
        spinnerCountry.setText("Pakistan (+92)");

        checkAutoCompleteForCountries();
    }

    public void checkAutoCompleteForCountries() {


        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // keep only the dialing code between the parentheses
                selectedPhoneCode = adapterSpiner.getItem(i);
                // Takes the text between the first "(" and the first ")": for "Pakistan (+92)"
                // these are at 9 and 13, so substring(10, 13) gives "+92". Every entry must have
                // "(" before ")" for this to work.
                selectedPhoneCode = selectedPhoneCode.substring(selectedPhoneCode.indexOf("(") + 1, selectedPhoneCode.indexOf(")"));


            }
        });

        spinnerCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }


}

/*
 * Runs the last step of a multi-screen sign-up: it reads and checks the password, promo code and
 * terms consent, then registers the account through a chain of POST requests. The button handler
 * validates locally and then calls CheckEmail. CheckEmail copies the earlier steps' name, email
 * and phone values from the hosting MainActivity into fields and asks the server whether the email
 * is already registered. If the email is free, the isDoctor flag chooses the doctor or the patient
 * insert. On success the account record is saved in default SharedPreferences,
 * PatientLoginMainActivity is opened and a confirmation email is requested. Every response handler
 * first looks for an "Invalid token" description and sets a static flag shared with
 * PatientLoginMainActivity.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUp6 extends ParentFragment {

    @view
    public TextInputLayout tiPassword;
    @view
    public TextInputLayout tiPasswordConfirm;

    @view
    public LinearLayout layout6;
    @view
    public AppCompatButton btn1;
    /**
     * Stays true only until the first onCreateView inflates the layout; later calls return the
     * same mFragView, so text the user typed is kept when the view is recreated.
     */
    public boolean viewCreated = true;

    /**
     * These identity fields are not entered on this screen; CheckEmail fills them from
     * MainActivity, so they are empty strings until then.
     */
    String Salutation = "";

    String FirstName = "";

    String MiddleName = "";

    String LastName = "";

    String Email = "";

    /**
     * Password and PasswordConfirm are re-read from the edit texts on every button press.
     */
    String Password = "";

    String PasswordConfirm = "";

    String MobileNumber = "";
    String selectedPhoneCode = "";

    @view
    public AppCompatCheckBox chkTerms;

    @view
    public AppCompatEditText etPassword;
    @view
    public AppCompatEditText etPasswordConfirm;
    @view
    public AppCompatEditText etPromoCode;

    @view
    public AppCompatTextView tvTermAndConditions;

    @view
    public AppCompatTextView tvPrivacyPolicy;

    /**
     * Sent unchanged with both insert requests, and may be empty because it is never validated.
     */
    String promoCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_6, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // The host must be a MainActivity or this cast throws; for doctors the layout6 section
            // is hidden.
            if (((MainActivity)getActivity()).isDoctor){
                layout6.setVisibility(View.GONE);
            }
            viewCreated = false;
        }
        return mFragView;
    }

    @onClick
    public void tvPrivacyPolicy(){
        // Opens the privacy policy page in whatever app handles ACTION_VIEW for a web link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.medportal.example/privacy-policy")));

    }

    @onClick
    public void tvTermAndConditions(){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.medportal.example/terms-conditions-patients")));

    }

    /**
     * Checks run in a fixed order and only the first failing one shows a toast. For example, a
     * weak password that matches its confirmation reports the strength message, and the terms box
     * is not looked at. CheckEmail runs only when every check passes.
     */
    @onClick
    public void btn1() {
        Password = etPassword.getText().toString();
        PasswordConfirm = etPasswordConfirm.getText().toString();
        promoCode = etPromoCode.getText().toString();
        if (!isEntered(Password)) {
            showToast("Enter Password");
            etPassword.requestFocus();
        } else if(!getPasswordStrength(Password).equals("")){
            showToast(getPasswordStrength(Password));
            etPassword.requestFocus();
        }else if (!isEntered(PasswordConfirm)) {
            // The password has passed by this point, so any error shown on its layout is cleared.
            removeError(tiPassword);
            showToast("Confirm Password");
            etPasswordConfirm.requestFocus();
        }else if(!Password.equals(PasswordConfirm)){
            removeError(tiPassword);
            showToast("Password does not match");
            etPasswordConfirm.requestFocus();
        }
        else if(!chkTerms.isChecked()){
            // Reached only with valid, matching passwords, so the consent prompt never hides a
            // password problem.
            showToast("Please agree with Terms and Conditions");
        }
        else {

            removeError(tiPassword);
            removeError(tiPasswordConfirm);
            CheckEmail();
        }
    }
    public void CheckEmail(){



        // Read at call time, so edits made on earlier sign-up screens are picked up. Each line
        // casts the host to MainActivity.
        Salutation = ((MainActivity)getActivity()).Salutation;
        FirstName = ((MainActivity)getActivity()).FirstName;
        MiddleName = ((MainActivity)getActivity()).MiddleName;
        LastName = ((MainActivity)getActivity()).LastName;
        Email = ((MainActivity)getActivity()).Email;
        MobileNumber = ((MainActivity)getActivity()).MobileNumber;
        selectedPhoneCode = ((MainActivity)getActivity()).selectedPhoneCode;



        Map<String, Object> data = new HashMap<>();
        data.put("email",Email);
        // Credential fields are merged in after "email", so a credentials entry with the same key
        // would replace it.
        data.putAll(MainActivity.dataForCredentialsApproval);

        // Only the callback below reacts to the server. It decides between reporting a duplicate
        // email and running one of the two inserts.
        CallService getEmail = new CallService(Services.mainUrl,"checkEmail",true,Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // The token error can arrive under either a lower-case or a capitalised key,
                    // so both are checked.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // tokenExpired is static and nothing in this file sets it back to false, so
                    // once set, every later response handled here also stops at this point.
                    if(( PatientLoginMainActivity.tokenExpired)){
                        // The host during sign-up is normally MainActivity, so the dialog method
                        // is used only when the host is PatientLoginMainActivity; otherwise a
                        // plain toast is shown.
                        if (getActivity() instanceof PatientLoginMainActivity) {
                            ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        } else {
                            showToast("Invalid token");
                        }
                        return;
                    }
                    // an existing account is returned under "data"
                    if (jsonObject.optJSONObject("data") != null){
                        // A "data" object in the reply means an account already uses this email,
                        // and no insert is attempted.
                        showToast("Email Already Exists");
                    }else {
                        if (((MainActivity)getActivity()).isDoctor){
                            InsertLambdaForDoctor();
                        }else {
                            InsertLambda();

                        }


                    }

                }
                catch (Exception e){
                    // Any parse or cast failure ends with a generic retry message instead of a
                    // crash.
                    e.printStackTrace();
                    showToast("Something went wrong, please try again");
                }
            }

            // Network errors are not handled, so the user gets no message when the request fails.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });



    }
    /**
     * Builds the doctor registration. Date of birth and gender are fixed values, and the phone
     * code and number are joined into one string, so "+1" and "5550100" give "+15550100", which is
     * sent under personAlternativeEmail.
     */
    public void InsertLambdaForDoctor() {
        // Declared final so the callback can add the server results to the same map and reuse it
        // as the stored user record.
        final Map<String, Object> data = new HashMap<>();
        data.put("personSalutatuion", Salutation);
        data.put("personFirstName", FirstName);
        data.put("personMiddleName", MiddleName);
        data.put("personLastName", LastName);
        data.put("personDOB", "2018-01-01");
        data.put("personGender", "M");
        data.put("loginEmail", Email);
        data.put("personAlternativeEmail", selectedPhoneCode+MobileNumber);
        data.put("loginPassword", Password);
        data.put("promoCode", promoCode);
        data.putAll(MainActivity.dataForCredentialsApproval);



        CallService getPP = new CallService(Services.mainUrl, "insertDoctor", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if(( PatientLoginMainActivity.tokenExpired)){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // get throws when "description" is missing; the catch below swallows that and
                    // no message appears. Any description other than this exact literal also does
                    // nothing.
                    if(jsonObject.get("description").equals("sucess")){
                        showToast("Account Created Successfully");
                        String loginID = jsonObject.get("loginID").toString();
                        // The request map is extended with the server-issued loginID and token and
                        // with flags for not approved, doctor and zero balance. The whole map then
                        // becomes the saved account record.
                        data.put("personLoginID",loginID);
                        data.put("isApproved",0);
                        data.put("email",Email);
                        data.put("personIsDoctor",1);
                        data.put("token",jsonObject.get("token").toString());
                        data.put("balance",0);

                        // Saves the record JSON, email and password so PatientLoginMainActivity
                        // can start as logged in.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putString("data", new JSONObject(data).toString());
                        editor.putString("mobileNumnberMsg", jsonObject.optString("mobileNumnber"));
                        editor.putString("email", Email);
                        // Read from the field again instead of from Password; validation has made
                        // them the same text.
                        editor.putString("password", etPassword.getText().toString());
                        editor.putString("isAppUpdated", "");
                        editor.apply();

                        // The record travels in the intent as well, with isLogin 1, and the
                        // sign-up activity is finished.
                        Intent i = new Intent(getContext(), PatientLoginMainActivity.class);
                        i.putExtra("data", new JSONObject(data).toString());
                        i.putExtra("isLogin", 1);
                        startActivity(i);
                        getActivity().finish();
                        // Runs after finish(). It relies only on the name, email and password
                        // fields already held by this fragment.
                        SendEmailDoctor();
                        showToast("Check your email for confirmation");

                         }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Registers a patient with name, email, password, the joined phone string and the promo code.
     * On success it logs in with the same credentials and asks for the confirmation email.
     */
    public void InsertLambda() {


        Map<String, Object> data = new HashMap<>();
        data.put("loginEmail", Email);
        data.put("loginPassword", Password);
        data.put("personFirstName", FirstName);
        data.put("personLastName", LastName);
        data.put("mobileNumber", selectedPhoneCode+MobileNumber);
        data.put("promoCode", promoCode);
        data.putAll(MainActivity.dataForCredentialsApproval);


        CallService getPP = new CallService(Services.mainUrl, "SignUpPatient", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if(( PatientLoginMainActivity.tokenExpired)){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // optString gives "" when the key is missing, so any reply other than
                    // "success" is silently ignored.
                    if(jsonObject.optString("description").equals("success")){
                        jsonObject.put("personFirstName",FirstName );
                        jsonObject.put("personLastName",LastName );
                        // getString throws if loginID is absent; the catch then skips both the
                        // login and the email request.
                        jsonObject.put("personLoginID",jsonObject.getString("loginID") );
                        jsonObject.put("email",Email );
                        jsonObject.put("isFirstTime",1);
                        jsonObject.put("personIsPatient",1);
                        jsonObject.put("token",jsonObject.optString("token"));

                        // The login and the email request are started one after the other without
                        // waiting, so they run independently.
                        CallLambdaForData();
                        SendEmail(jsonObject);
                        showToast("Check your email for confirmation");
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
    /**
     * Logs in with the new credentials and turns the returned "data" object into the saved account
     * record. It then opens PatientLoginMainActivity and finishes the host.
     */
    private void CallLambdaForData() {
        Map<String, Object> data = new HashMap<>();
        data.put("loginEmail", Email);
        data.put("loginPassword", Password);
        data.putAll(MainActivity.dataForCredentialsApproval);

        CallService getLogin = new CallService(Services.mainUrl,"login",true,Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // This handler sets tokenExpired but never reads it; only a missing "data"
                    // object stops it with a message.
                    JSONObject userData = jsonObject.optJSONObject("data");
                    if (userData == null) {
                        showToast("Unable to log in, please log in again");
                        return;
                    }


                    // Continues only for a doctor or patient account that is not marked deleted;
                    // any other account produces no message at all.
                    if (userData.optInt("personIsDoctor") == 1 || userData.optInt("personIsPatient") == 1) {
                        if (userData.optInt("deleted")!=1){

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        // The email is added before saving. isFirstTime is added after the
                        // preferences are written, so only the copy passed in the intent carries
                        // it.
                        userData.put("email", Email);
                        editor.putString("data", userData.toString());
                        editor.putString("mobileNumnberMsg", jsonObject.optString("mobileNumnber"));
                        editor.putString("email", Email);
                        editor.putString("password", etPassword.getText().toString());
                        editor.putString("isAppUpdated", "");
                        editor.apply();
                        userData.put("email", Email);
                        userData.put("isFirstTime", 1);
                        Intent i = new Intent(getContext(), PatientLoginMainActivity.class);
                        i.putExtra("data", userData.toString());
                        i.putExtra("isLogin", 1);
                        startActivity(i);
                        getActivity().finish();
                        showToast("You have been successfully logged in");


                    }
                    }


                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
    /**
     * Asks the server to send the patient confirmation email for the new loginID, passed as
     * "ptid". The reply is checked only for the token error.
     */
    public void SendEmail(JSONObject jsonObject){
        Map<String, Object> data = new HashMap<>();
        data.put("ptid",jsonObject.optString("loginID"));
        data.putAll(MainActivity.dataForCredentialsApproval);

        CallService getPP = new CallService(Services.mainUrl, "sendemailPat", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if(( PatientLoginMainActivity.tokenExpired)){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }
    /**
     * Asks the server to send the doctor confirmation email, passing the email, password, names
     * and salutation. The reply is checked only for the token error.
     */
    public void SendEmailDoctor(){
        Map<String, Object> data = new HashMap<>();
        data.put("email",Email);
        data.put("password",Password);
        data.put("firstName",FirstName);
        data.put("lastName",LastName);
        data.put("salutation",Salutation);
        data.putAll(MainActivity.dataForCredentialsApproval);
        CallService getCallService = new CallService(Services.mainUrl, "sendEmail", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    }
                    else  if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if(( PatientLoginMainActivity.tokenExpired)){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


}

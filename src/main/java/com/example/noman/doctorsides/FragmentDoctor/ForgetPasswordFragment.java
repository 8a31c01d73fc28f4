/*
 * Lets a user request a password reset email. tvSend checks the typed address and, when it passes,
 * forgetPassword posts it with MainActivity's credential entries to the "forgetPassword" service.
 * Validation errors appear on the TextInputLayout, and a toast asks the user to check their email
 * when the service reports success. The view is built once, guarded by viewCreated.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetPasswordFragment extends ParentFragment {

    /**
     * Set to false after the first build, so later onCreateView calls return the same view and
     * keep any typed text.
     */
    public boolean viewCreated = true;
    @view
    public AppCompatEditText etEmail;
    @view
    public AppCompatTextView tvSend;

    @view
    public TextInputLayout tiEmail;

    /**
     * Holds the address last read by tvSend; forgetPassword sends this value, so tvSend must run
     * first.
     */
    public String Email = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(viewCreated){
            mFragView = inflater.inflate(R.layout.forget_password_fragment, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);


            viewCreated = false;
        }



        return mFragView;
    }

    /**
     * Sets the action bar title each time the menu is prepared, which needs the hosting activity
     * to be a MainActivity.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        ((MainActivity)getActivity()).getSupportActionBar().setTitle("Forget Password");
    }

    /**
     * Checks for empty input first, then the pattern, and only a passing address calls
     * forgetPassword. Each path sets or clears the error on tiEmail.
     */
    @onClick
    public void tvSend(){
        Email = etEmail.getText().toString();
        Pattern pattern = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
        Matcher m = pattern.matcher(Email);

        if (!isEntered(Email)) {
            tiEmail.setError("Enter Email");

        }
        else if(!m.matches()){
            // Clears any earlier error before the format message is set.
            removeError(tiEmail);

            tiEmail.setError("Enter Proper Email");

        }
        else {
            removeError(tiEmail);

            forgetPassword();
        }

    }

    /**
     * Sends the email together with the MainActivity.dataForCredentialsApproval entries.
     */
    public void forgetPassword(){

        HashMap<String, Object> HMap = new HashMap<String, Object>();
        HMap.put("email", Email);


        HMap.putAll(MainActivity.dataForCredentialsApproval);

        JSONObject jsonObject = new JSONObject(HMap);
        new CallService(
                Services.mainUrl,
                "forgetPassword",
                true,
                1,
                jsonObject,
                getActivity(),
                new VolleyMethods() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject js = new JSONObject(response.toString());

                            // A token failure may come under either "description" or
                            // "Description", so both keys are checked before the static flag is
                            // read.
                            if(js.has("description") && js.get("description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;
                            }
                            else if(js.has("Description") && js.get("Description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;


                            }

                            if(PatientLoginMainActivity.tokenExpired){
                                ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                                return;
                            }


                            // Only a reply whose "Description" equals the success text gives the
                            // user feedback; a missing key throws and is logged by the catch.
                            if(js.get("Description").equals("sucess")){

                                showToast("Please check your email to reset your password");

                            }



                        } catch (Exception ex) {
                            ex.printStackTrace();


                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

    }
}

/*
 * Lets a signed-in user change their password. tvSubmit reads the three fields and checks them in
 * a fixed order, showing at most one error. Only when every check passes does InsertLambda post
 * the old and new password, with the account email, to the resetPassword2 service. The response
 * handler uses the hosting activity's tokenExpired flag and message helpers, and on success closes
 * this screen by popping the back stack. The view is inflated once per fragment instance and
 * reused on later onCreateView calls, so typed text and errors are still there when the user
 * returns to the screen.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingChangePassword extends ParentFragment {
    /**
     * True until the first onCreateView; after that the same mFragView is returned instead of
     * inflating a new layout.
     */
    public boolean viewCreated = true;
    @view
    AppCompatEditText etPassword, etPasswordConfirm, etCurrentPassword;
    @view
    public AppCompatTextView tvSubmit;
    @view
    public TextInputLayout tiPassword,tiPasswordConfirm,tiCurrentPassword;
    String Password="",PasswordConfirm="",CurrentPassword="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        if(viewCreated){
            mFragView=inflater.inflate(R.layout.setting_change_password,container,false);
            // Called only after mFragView is set; the annotated widget fields are read right after
            // it, starting with tiCurrentPassword.
            initAnnotation(this);
            setHasOptionsMenu(true);
            tiCurrentPassword.requestFocus();
            viewCreated=false;
        }
        ((ParentActivity)getActivity()).setBackIcon(true);
        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Account Setting");
        return mFragView;
    }

    @onClick
    public void tvSubmit(){
        Password=etPassword.getText().toString();
        PasswordConfirm=etPasswordConfirm.getText().toString();
        CurrentPassword=etCurrentPassword.getText().toString();

        // All three errors are cleared first, so only the first failing check below leaves a
        // message.
        removeError(tiCurrentPassword);
        removeError(tiPassword);
        removeError(tiPasswordConfirm);

        if(!isEntered(CurrentPassword)){
            tiCurrentPassword.setError("Enter Current Password");
        }
        else if(!isEntered(Password)){
            removeError(tiCurrentPassword);
            tiPassword.setError("Enter Password");
        }
        else if(!getPasswordStrength(Password).equals("")){
            removeError(tiCurrentPassword);
            tiPassword.setError(getPasswordStrength(Password));
        }
        else if(!isEntered(PasswordConfirm)){
            removeError(tiCurrentPassword);
            removeError(tiPassword);
            tiPasswordConfirm.setError("Password does not match");
        }
        else if(!Password.equals(PasswordConfirm)){
            removeError(tiCurrentPassword);
            removeError(tiPassword);
            tiPasswordConfirm.setError("Password does not match");
        }
        else {
            removeError(tiCurrentPassword);
            removeError(tiPassword);
            removeError(tiPasswordConfirm);
            InsertLambda();
        }

    }

    public void InsertLambda()
    {
        Map<String,Object> map=new HashMap<>();
        map.put("email",((PatientLoginMainActivity)getActivity()).email);
        map.put("oldPassword",CurrentPassword);
        map.put("password", Password);
        // The credential entries are added last, so any key they share with email, oldPassword or
        // password replaces that value.
        map.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        CallService callService=new CallService(Services.mainUrl,"resetPassword2",true,1,new JSONObject(map),getActivity(),new VolleyMethods(){
            @Override
            public void onResponse(Object response) {
                try{
                    JSONObject jsonObject=new JSONObject(response.toString());
                    // Both the lowercase and the capitalised description key are checked.
                    // tokenExpired is only ever set to true here, so once it is set, every later
                    // response takes the invalid-token branch.
                    if(jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired=true;
                    }
                    else if(jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired=true;
                    }
                    if(((PatientLoginMainActivity)getActivity()).tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }
                    else if(jsonObject.get("Description").equals("sucess")){
                        // A last_id of "0" is treated as a wrong current password and marks the
                        // first field; any other id counts as success.
                        if(jsonObject.get("last_id").toString().equals("0")){
                            tiCurrentPassword.setError("Current password does not match");
                        }
                        else{
                            removeError(tiCurrentPassword);
                            ((PatientLoginMainActivity)getActivity()).showSnackBar("Your password was successfully changed.");
                            getActivity().getSupportFragmentManager().popBackStack();
                            // The fields are cleared after the pop because this instance keeps its
                            // inflated view, so it starts empty if it is shown again.
                            etPassword.setText("");
                            etPasswordConfirm.setText("");
                            etCurrentPassword.setText("");
                            etCurrentPassword.requestFocus();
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

}

/*
 * Deactivates the signed-in account after a confirmation dialog, then signs the user out on the
 * device. Tapping tvDeactivate opens the dialog, and its Deactivate button calls
 * insertWireTransferRequest. That method posts the login id and the activity's credential data to
 * the deActivateUser service. Only a Description of "success" leads to callOnSignOut, which clears
 * the stored session and restarts the app at MainActivity. The view is inflated once per fragment
 * instance and reused afterwards.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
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
import java.util.Map;

import org.json.JSONObject;

public class SettingDeactivateAccount extends ParentFragment{
    public boolean viewCreated = true;
    @view
    public AppCompatTextView tvDeactivate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        if(viewCreated){
            mFragView=inflater.inflate(R.layout.setting_deactivate_account,container,false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            viewCreated=false;
        }
        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Deactivate Account");
        return mFragView;
    }

    @onClick
    public void tvDeactivate(){
        confirmDeactivate();
    }

    public void confirmDeactivate(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        // The dialog cannot be cancelled, so the back key or a tap outside it cannot close it;
        // only the two buttons do.
        alertDialogBuilder.setCancelable(false);
        //set positive button: deactivate
        alertDialogBuilder.setPositiveButton("Deactivate",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                dialog.cancel();
                // The request is sent only from this button, after the dialog closes; Cancel just
                // closes the dialog.
                insertWireTransferRequest();
            }
        });

        //set negative button: cancel
        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        alertDialogBuilder.setMessage("Are you sure you want to deactivate your account?");
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void insertWireTransferRequest(){
        Map<String,Object> map=new HashMap<>();
        // doctorLoginID is read statically from PatientLoginMainActivity, while the credential
        // entries come from the current activity instance and replace loginId if they carry that
        // key.
        map.put("loginId", PatientLoginMainActivity.doctorLoginID);
        map.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        CallService callService=new CallService(Services.mainUrl,"deActivateUser",true,1,new JSONObject(map),getActivity(),new VolleyMethods(){
            @Override
            public void onResponse(Object response) {
                try{
                    JSONObject jsonObject=new JSONObject(response.toString());
                    if(jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired=true;
                    }
                    else if(jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired=true;
                    }
                    // tokenExpired is never reset here, so a flag set by an earlier response also
                    // sends this response to the invalid-token message.
                    if(((PatientLoginMainActivity)getActivity()).tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }
                    else if(jsonObject.get("Description").equals("success")){
                        callOnSignOut();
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

    public void callOnSignOut()
    {
        SharedPreferences sharedPreferences;
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // Only the data and loginStatus keys are removed, so other preferences, such as the
        // ringtone settings, stay. apply updates the in-memory preferences at once, so
        // MainActivity already reads them cleared before the disk write finishes.
        editor.remove("data");
        editor.remove("loginStatus");
        editor.apply();
        Intent intent=new Intent(getActivity(),MainActivity.class);
        intent.putExtra("fromLogin",true);
        startActivity(intent);
        // This activity is finished after the launch so that pressing back does not return to it.
        getActivity().finish();
    }
}

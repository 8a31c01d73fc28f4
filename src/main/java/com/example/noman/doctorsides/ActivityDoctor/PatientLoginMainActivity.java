package com.example.noman.doctorsides.ActivityDoctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.example.noman.doctorsides.R;

import org.json.JSONObject;

import java.util.HashMap;

/** The signed-in host for doctors, patients and clinics. */
public class PatientLoginMainActivity extends ParentActivity {

    /** Raised by any reply that says "Invalid token". */
    public static boolean tokenExpired;

    /** The signed-in user's credentials, merged into every request. */
    public static HashMap dataForCredentialsApproval = new HashMap();

    /** The signed-in user's login id, doctor or patient. */
    public static String doctorLoginID = "";

    public Toolbar toolbar;
    public TextView toolbarTitle;

    /** The signed-in user's record, as the server gave it at sign-in. */
    public JSONObject userData;

    public String token = "", email = "", firstName = "", lastName = "", profilePicture = "";

    /** 1 for a doctor. */
    public int isDoctor;

    /** 1 for the app of doctors and patients, 2 for a clinic. */
    public int isRaDApp = 1;

    public boolean isApproved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_login_main_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setUser(getIntent().getStringExtra("data"));
    }

    /** Takes the signed-in user from the record that sign-in or sign-up handed on. */
    public void setUser(String data) {
        try {
            userData = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        doctorLoginID = userData.optString("personLoginID");
        token = userData.optString("token");
        email = userData.optString("email");
        firstName = userData.optString("personFirstName");
        lastName = userData.optString("personLastName");
        profilePicture = userData.optString("personMediaURL");
        isDoctor = userData.optInt("personIsDoctor");
        isRaDApp = userData.optInt("clinicId") == -1 ? 2 : 1;
        isApproved = userData.optInt("isApproved") == 1;

        dataForCredentialsApproval.put("token", token);
        dataForCredentialsApproval.put("loginId", doctorLoginID);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("doctorLoginID", doctorLoginID);
        editor.putString("token", token);
        editor.apply();

        toolbarTitle.setText((firstName + " " + lastName).trim());
    }

    /** The session is no longer valid: says so, then signs out. */
    public void showInvalidTokenMsg() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setCancelable(false)
                .setMessage("Your session has expired. Please sign in again.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tokenExpired = false;
                        signOut();
                    }
                }).show();
    }

    /** Forgets the signed-in user and goes back to the sign-in screen. */
    public void signOut() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("data").remove("loginStatus").apply();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromLogin", true);
        startActivity(intent);
        finish();
    }
}

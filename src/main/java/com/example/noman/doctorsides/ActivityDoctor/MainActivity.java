package com.example.noman.doctorsides.ActivityDoctor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.FragmentDoctor.SignInTab;
import com.example.noman.doctorsides.FragmentDoctor.SignUp3;
import com.example.noman.doctorsides.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/** The signed-out host: sign in, sign up and the forgotten password. */
public class MainActivity extends ParentActivity {

    /** Merged into every signed-out request; nobody is signed in, so it holds no credentials. */
    public static HashMap<String, Object> dataForCredentialsApproval = new HashMap<>();

    public Toolbar toolbar;

    /** Registering as a doctor (true) or as a patient. */
    public boolean isDoctor;

    /** The sign-up steps' entries, read by the last step. */
    public String Salutation = "", FirstName = "", MiddleName = "", LastName = "", Email = "",
            MobileNumber = "", selectedPhoneCode = "";

    /** 0 skips the code sent to the mobile number; the server decides. */
    public int mobileVerification;

    /** Country labels such as "Pakistan (+92)", null until loaded. */
    public JSONArray countryListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("data", "").length() > 2) {
            Intent intent = new Intent(this, PatientLoginMainActivity.class);
            intent.putExtra("data", prefs.getString("data", ""));
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                setBackIcon(getSupportFragmentManager().getBackStackEntryCount() > 0);
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SignInTab(), "SignInTab").commit();
        }
        CallLambdaForCountryCode(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void startFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
    }

    /** Loads the country labels and whether a mobile number is verified; then refreshes SignUp3 when asked. */
    public void CallLambdaForCountryCode(final boolean refreshSignUp3) {
        new CallService(Services.mainUrl, "getCountryCodes", refreshSignUp3, 1, new JSONObject(dataForCredentialsApproval), this, new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    countryListData = jsonObject.optJSONArray("data");
                    mobileVerification = jsonObject.optInt("mobileVerification");
                    Fragment signUp3 = getSupportFragmentManager().findFragmentByTag("SignUp3");
                    if (refreshSignUp3 && countryListData != null && signUp3 != null && signUp3.isAdded()) {
                        ((SignUp3) signUp3).CallLambdaForCountryCode();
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

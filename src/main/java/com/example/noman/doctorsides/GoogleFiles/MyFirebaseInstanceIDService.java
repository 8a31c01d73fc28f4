/*
 * Runs when the push registration token refreshes. It fetches the new token, stores it under
 * "tokenRegistration", and sends it to the UpdateRegistrationID service together with the login
 * credentials held statically on PatientLoginMainActivity.
 */
package com.example.noman.doctorsides.GoogleFiles;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = null;
        try {
            // On IOException the token stays null. That null is neither stored nor sent.
            refreshedToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID","FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("", "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
        if (refreshedToken == null) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // The credential map is copied first, so the loginID and registrationID put afterwards
        // override any same-named keys in it.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        data.put("loginID", PatientLoginMainActivity.doctorLoginID);
        data.put("registrationID", refreshedToken);

        // The token is saved before the request is sent, so it is kept even if the request fails.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("tokenRegistration",refreshedToken);
        edit.apply();

        JSONObject jObject = new JSONObject(data);
        CallService service = new CallService(Services.mainUrl, "UpdateRegistrationID", false, 1, jObject,
                this, new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // Either casing of the description key reporting "Invalid token" marks the
                    // session as expired.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {

            }
        });
    }
}

/*
 * Sends the entered verification code, together with the full mobile number, to
 * verifyMobileNumber. When the service answers with success, sign-up moves on to SignUp5; any
 * other answer marks the code invalid and the user stays on this screen.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;

import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONObject;

/** The mobile-verification step: the code that was sent to the number entered in SignUp3. */
public class SignUp4 extends ParentFragment {

    @view
    public AppCompatButton btn1;

    @view
    public AppCompatEditText etCode;

    @view
    public TextInputLayout tiCode;

    /**
     * Guards the one-time inflate and binding, since mFragView is returned again when the view is
     * recreated.
     */
    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_4, container, false);
            // Binds btn1, etCode and tiCode by their ids and makes btn1() the button's click
            // handler, so it must come after the inflate.
            initAnnotation(this);
            setHasOptionsMenu(true);
            viewCreated = false;
        }
        return mFragView;
    }

    @onClick
    public void btn1() {
        String code = etCode.getText().toString();
        // Blank or whitespace-only input never reaches the service.
        if (!isEntered(code)) {
            tiCode.setError("Enter Code");
            etCode.requestFocus();
        } else {
            removeError(tiCode);
            HashMap<String, Object> data = new HashMap<>();
            // The number is rebuilt from the phone code and number that MainActivity holds from
            // the earlier step.
            data.put("mobileNumber", ((MainActivity) getActivity()).selectedPhoneCode + ((MainActivity) getActivity()).MobileNumber);
            data.put("code", code);
            // Credential fields are added last, so one that shares a key with mobileNumber or code
            // would replace it.
            data.putAll(MainActivity.dataForCredentialsApproval);

            new CallService(Services.mainUrl, "verifyMobileNumber", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
                @Override
                public void onResponse(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.toString());
                        // Only this exact Description text counts as success; anything else,
                        // including a missing field, shows Invalid Code.
                        if (jsonObject.optString("Description").equals("sucess")) {
                            ((MainActivity) getActivity()).startFragment(new SignUp5(), "SignUp5");
                        } else {
                            tiCode.setError("Invalid Code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }
}

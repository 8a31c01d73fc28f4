/*
 * Runs the sign-in screen: it checks the typed email and password, posts them with the shared
 * credential fields from MainActivity to the "login" service, and on an accepted reply stores the
 * returned account data in default shared preferences and opens PatientLoginMainActivity. The
 * "remember password" box ties the stored "email" and "password" keys to the form, which is filled
 * back from them when the view is built. The create-account link opens a dialog that sets
 * MainActivity.isDoctor and pushes SignUp2. The registration dialog is public so the hosting tab
 * screen can open it as well.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignInFragment extends ParentFragment implements TabLayout.OnTabSelectedListener {

    @view
    public AppCompatButton btnSignIn, btnSignUpDoctor, btnSignUpPatient;

    @view
    public AppCompatEditText etEmail, etPassword;

    @view
    public AppCompatCheckBox rememberPassword;

    @view
    public AppCompatTextView tvForgetPassword, tvCreateAccount;

    @view
    public TextInputLayout tiEmail, tiPassword;

    /**
     * True until the first onCreateView, so the layout is inflated once and later calls return the
     * same view with its typed text intact.
     */
    public boolean viewCreated = true;

    /**
     * Filled from the inputs by btnSignIn before CallLambdaForData reads them to build the
     * request.
     */
    public String Email = "", Password = "";

    public ArrayList<HashMap<String,Object>> listData;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On a repeat call, such as coming back from the back stack, this whole block is skipped
        // and mFragView is returned as it is.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_in_fragment, container, false);
            ((ParentActivity)getActivity()).isSignOut = -1;
            // The @view fields are used right after this call, so it has to run before any of them
            // is touched.
            initAnnotation(this);
            setHasOptionsMenu(true);

            listData = new ArrayList<>();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The form is filled only when both keys exist; a lone email or password is ignored
            // and the box stays unchecked.
            if (settings.contains("email") && settings.contains("password")) {
                etEmail.setText((settings.getString("email","")));
                etPassword.setText((settings.getString("password","")));
                rememberPassword.setChecked(true);
            }

            // Clicking only ever deletes the saved pair, and only when the box ends up unchecked;
            // checking it saves nothing until a sign-in succeeds.
            rememberPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    if (!rememberPassword.isChecked()) {
                        editor.remove("email");
                        editor.remove("password");

                    }
                    editor.apply();
                }
            });
            viewCreated = false;
        }

        return mFragView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
    }

    @onClick
    public void tvCreateAccount() {
        selectTypeOfRegistration();
    }

    @onClick
    public void btnSignUpPatient() {
        ((MainActivity) getActivity()).isDoctor = false;
        SignUp2 frag = new SignUp2();
        ((MainActivity) getActivity()).startFragment(frag, "SignUp2");
    }


    @onClick
    public void btnSignUpDoctor() {
        ((MainActivity) getActivity()).isDoctor = true;
        SignUp2 frag = new SignUp2();
        ((MainActivity) getActivity()).startFragment(frag, "SignUp2");
    }


    @onClick
    public void btnSignIn() {
        Email = etEmail.getText().toString();
        Password = etPassword.getText().toString();
        Pattern VALID_EMAIL_ADDRESS_REGEX =
                Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(Email);

        // Only the first failing check sets an error; the earlier layouts are cleared on each
        // later branch so a stale message does not stay on screen.
        if (!isEntered(Email)) {
            tiEmail.setError("Enter Email");
        } else if (!matcher.matches()) {
            removeError(tiEmail);
            tiEmail.setError("Enter Proper Email");
        } else if (!isEntered(Password)) {
            removeError(tiEmail);
            tiPassword.setError("Enter Password");
        } else {
            removeError(tiEmail);
            removeError(tiPassword);
            CallLambdaForData();
        }

    }

    public void CallLambdaForData() {

        HashMap<String,Object> data = new HashMap<>();
        data.put("loginEmail",Email);
        data.put("loginPassword",Password);
        // Added last, so a key in dataForCredentialsApproval with the same name would replace the
        // login fields set above.
        data.putAll(MainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "login", true, Request.Method.POST, new org.json.JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    // The token message may come under either capitalisation of the key, so both
                    // are checked; either one sets the shared static flag.
                    if(jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }else if(jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                    // A missing, non-object or empty "data" entry counts as a failed login and
                    // shows the invalid-credentials toast.
                    if(jsonObject1 != null && jsonObject1.length() > 0) {


                        // optInt gives 0 for absent keys, so a reply passes only with a role flag
                        // of 1 or a clinicId of -1; any other reply ends here with no message.
                        if (jsonObject1.optInt("personIsDoctor") == 1 || jsonObject1.optInt("personIsPatient") == 1 || jsonObject1.optInt("clinicId") == -1) {

                            // An account flagged as deleted gets the blocking dialog and nothing
                            // is saved or opened.
                            if(jsonObject1.optInt("deleted") == 1)
                            {
                                showMessage();
                            }else {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

                                // The typed email is written into the account object, so both the
                                // saved "data" string and the intent extra carry it.
                                jsonObject1.put("email", etEmail.getText().toString());
                                editor.putString("data", jsonObject1.toString());
                                editor.putString("mobileNumnberMsg", jsonObject.optString("mobileNumnber"));
                                editor.putString("isAppUpdated", "");

                                // This is the only place the pair is saved, so a remembered
                                // password always comes from a successful sign-in.
                                if (rememberPassword.isChecked()) {

                                    editor.putString("email", etEmail.getText().toString());
                                    editor.putString("password", etPassword.getText().toString());
                                } else {
                                    editor.remove("email");
                                    editor.remove("password");
                                }
                                editor.apply();

                                // The new activity gets the same account JSON, and the host
                                // activity is finished so Back does not return to this form.
                                Intent intent = new Intent(getContext(), PatientLoginMainActivity.class);
                                intent.putExtra("data", jsonObject1.toString());
                                intent.putExtra("isLogin",1);
                                startActivity(intent);
                                getActivity().finish();
                                showToast("You have been successfully logged in");

                            }
                        }
                    }else {
                        showToast("Invalid email or password");
                    }
                } catch (Exception e) {e.printStackTrace();}
            }
            @Override
            public void onErrorResponse(VolleyError VolleyError) {

            }
        });


    }


    /**
     * Shows a dialog that cannot be cancelled by Back or an outside tap; only the tvOK text closes
     * it.
     */
    public void showMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialoge_app_old_verion, null);
        builder.setCancelable(false);

        AppCompatTextView tvOK = (AppCompatTextView) dialoglayout.findViewById(R.id.tvOK);
        AppCompatTextView tvMessage = (AppCompatTextView) dialoglayout.findViewById(R.id.tvMsg);
        tvMessage.setText("Your account has been deactivated.");

        builder.setView(dialoglayout);
        final Dialog dialogForMessage = builder.create();
        dialogForMessage.show();

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogForMessage.dismiss();
                dialogForMessage.cancel();
            }
        });
    }

    @onClick
    public void tvForgetPassword() {
        ForgetPasswordFragment frag = new ForgetPasswordFragment();
        ((MainActivity) getActivity()).startFragment(frag, "ForgetPasswordFragment");
    }

    @Override
    public void onTabSelected(TabLayout.Tab p1) {

        setTab(p1.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab p1) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab p1) {
        setTab(p1.getPosition());
    }

    /**
     * Tab 0 pops the fragment back stack; any other position does nothing here.
     */
    public void setTab(int pos) {

        if (pos == 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Three buttons: positive and negative set isDoctor to false or true and push a fresh SignUp2,
     * while the neutral one only closes the dialog.
     */
    public void selectTypeOfRegistration() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setPositiveButton("Register as Patient", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
                ((MainActivity) getActivity()).isDoctor = false;
                SignUp2 frag = new SignUp2();
                ((MainActivity) getActivity()).startFragment(frag, "SignUp2");
            }
        });

        builder.setNegativeButton("Register as Doctor", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
                ((MainActivity) getActivity()).isDoctor = true;
                SignUp2 frag = new SignUp2();
                ((MainActivity) getActivity()).startFragment(frag, "SignUp2");
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });



        builder.setMessage("Create your account");
        builder.show();


    }


}

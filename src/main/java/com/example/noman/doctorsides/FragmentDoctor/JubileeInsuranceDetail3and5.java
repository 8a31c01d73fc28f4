/*
 * Collects the policyholder's and beneficiary's details for an insurance purchase, checks the
 * CNIC's tax-filer status with a server call, and then passes the order on to a billing screen.
 * onCreateView builds the form once. It shapes the sections and the terms text by the "position"
 * argument (3, 4 or 5) and prefills the names from initialFormData. btnSignIn copies every input
 * into fields and validates them in a fixed order, and only a fully valid form reaches submit.
 * submit posts the CNIC to "cnicstatus": a "Filer" status goes straight to goToNextScreen, and any
 * other status first passes confirmSubmit's 4% tax dialog. goToNextScreen writes the customer
 * records and order values into formData and opens BillingPayment with it.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the arguments "name", "data", "formData", "initialFormData" and "position". paramsData,
 * initialFormData and formData are dereferenced later without null checks, so their JSON-string
 * arguments must be present and parse for the form and the order to be built.
 */
public class JubileeInsuranceDetail3and5 extends ParentFragment
        {

            /**
             * True until the first onCreateView finishes building the form. Afterwards
             * onCreateView returns the same mFragView, so the entered text and spinner choices
             * stay on the view object, while the toolbar title and emergency flag are still set on
             * every call.
             */
            boolean viewCreated = true;
            /**
             * These sections are shown or hidden per product position in onCreateView.
             * layoutGender is only hidden for position 5 and is otherwise left as the layout
             * defines it.
             */
            @view
            public LinearLayout layoutAddress, layoutNICOP, layoutRelationship, layoutGender, layoutOccupation;

              /**
               * Product position taken from the "position" argument. The code acts on 3, 4 and 5;
               * any other value, including the default 0, gets the non-4 layout, an empty terms
               * text and the non-4 payload shape.
               */
              int selectedPosition = 0;
              String name = "";
              /**
               * Parsed from JSON-string arguments. paramsData carries the chosen option's price,
               * SKUs and limits and is rewritten with taxed amounts in confirmSubmit. formData
               * accumulates the order sent onward, and initialFormData supplies prefilled values
               * read by key (names, dob, email, phoneNumber, cover choices).
               */
              public JSONObject paramsData, formData, initialFormData;
              /**
               * Stays null until the first confirmSubmit. It is an Integer rather than an int so
               * that null can mark that the price has not been read yet.
               */
              Integer untaxedPrice;

              @view public AppCompatEditText etFirstName, etLastName, etCNIC, etCNICIssueDate, etResidentialAddress, etNICOP, etFirstName2, etLastName2, etPhoneNumber2, etCNIC2, etCNICIssueDate2, etAddress2;
              @view public AppCompatTextView btnSignIn, tvTerms, tvTax;
              @view public AppCompatSpinner spinnerGender, spinnerReferredBy, spinnerOccupation, spinnerRelationship;
              /**
               * Backing lists for the four spinners, each starting with a "--Select--" placeholder
               * at index 0.
               */
              ArrayList<String> degree, referredBy, occupation, relationship;
              @view public AppCompatCheckBox chkBox;
              /**
               * Snapshots of the inputs taken in btnSignIn. submit and goToNextScreen read these
               * fields rather than the views, so they reflect the form as it was when the button
               * was pressed.
               */
              String selectedRelationship2, firstName = "", lastName = "", cnic = "", cnicIssueDate = "", residentialAddress = "", nicop = "", selectedGender = "", selectedReferredBy = "", selectedOccupation = "";
              String firstName2 = "", lastName2 = "", phoneNumber2 = "", cnic2 = "", cnicIssueDate2 = "", address2 = "";

              @Override
                    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                        if (viewCreated) {

                            // The parent's onCreateView is called only for its side effects. Its
                            // return value is discarded, and mFragView is replaced by this
                            // fragment's own inflated layout.
                            super.onCreateView(inflater, container, savedInstanceState);
                            mFragView = inflater.inflate(R.layout.jubilee_insurance_detail3, container, false);
                            // initAnnotation runs right after inflation because the @view fields
                            // read below (layouts, edit texts, tvTerms, chkBox) are used from here
                            // on. The spinner setup that follows reassigns the four spinner fields
                            // itself with findViewById.
                            initAnnotation(this);
                            setHasOptionsMenu(true);

                            // The spinners are filled before any argument is read because their
                            // contents do not depend on the product position.
                            AddSpinnerGender();
                            AddSpinnerReferredBy();
                            AddSpinnerOccupation();
                            AddSpinnerRelationship();


                            // Every argument read is guarded by getArguments() and containsKey. A
                            // missing key leaves the field at its default: an empty name, a null
                            // JSON object or position 0.
                            if (getArguments() != null && getArguments().containsKey("name"))
                                name = getArguments().getString("name");


                            if (getArguments() != null && getArguments().containsKey("data")) {
                                try {
                                    // A malformed JSON string is only printed. The field then
                                    // stays null, and the later reads of it throw a
                                    // NullPointerException.
                                    paramsData = new JSONObject(getArguments().getString("data"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (getArguments() != null && getArguments().containsKey("formData")) {
                                try {
                                    formData = new JSONObject(getArguments().getString("formData"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (getArguments() != null && getArguments().containsKey("initialFormData")) {
                                try {
                                    initialFormData = new JSONObject(getArguments().getString("initialFormData"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (getArguments() != null && getArguments().containsKey("position")) {
                                // Read with getInt, so the argument must have been stored as an
                                // int for anything other than 0 to come through.
                                selectedPosition = getArguments().getInt("position");
                            }



                            // Position 5 never asks for gender. goToNextScreen fixes the
                            // customer's gender to Female instead.
                            if (selectedPosition == 5)
                            {
                                layoutGender.setVisibility(View.GONE);

                            }

                            // Position 4 shows the NICOP and address sections and hides
                            // relationship, and every other position does the reverse. This
                            // matches the position branches in btnSignIn's checks and in
                            // goToNextScreen's payload.
                            if (selectedPosition == 4) {

                                layoutNICOP.setVisibility(View.VISIBLE);
                                layoutOccupation.setVisibility(View.VISIBLE);
                                layoutAddress.setVisibility(View.VISIBLE);
                                layoutRelationship.setVisibility(View.GONE);
                            } else {

                                layoutNICOP.setVisibility(View.GONE);
                                layoutOccupation.setVisibility(View.VISIBLE);
                                layoutAddress.setVisibility(View.GONE);
                                layoutRelationship.setVisibility(View.VISIBLE);

                            }

                            // optString yields an empty string for a missing key, so absent names
                            // leave these fields blank rather than showing "null".
                            etFirstName.setText(initialFormData.optString("firstName"));
                            etLastName.setText(initialFormData.optString("lastName"));
                            String textTerms = "";
                            // The terms text, which contains a link, is chosen per position.
                            // Positions outside 3, 4 and 5 leave it empty, so tvTerms shows
                            // nothing.
                            if (selectedPosition == 4) {
                                textTerms = "I have clearly read, understood and agree with the <a href='https://docs.example/JI/parentscare.pdf'>Terms and Conditions</a> of Jubilee General's ParentsCare policy and I am aware of the waiting period of 60 days according to which " +
                                        "this policy shall not cover any expenses during the first 60 days from inception of policy, except from accidental injuries. This waiting period shall not be applicable on the subsequent consecutive renewals.";
                            } else if (selectedPosition == 3) {
                                textTerms = "I have clearly read, understood and agree with the <a href='https://docs.example/JI/lifestylecare.pdf'>Terms and Conditions</a> of Jubilee General's LifestyleCare policy and I am aware of the waiting period of 90 days according to which " +
                                        "this policy shall not cover any expenses during the first 90 days from inception of policy. This waiting period shall not be applicable on the subsequent consecutive renewals.";

                            } else if (selectedPosition == 5)
                            {
                                textTerms = "I have clearly read, understood and agree with the <a href='https://docs.example/JI/hercare.pdf'>Terms and Conditions</a> of Jubilee General's HerCare policy and I am aware of the waiting period of 90 days according to which " +
                                        "this policy shall not cover any expenses during the first 90 days from inception of policy. This waiting period shall not be applicable on the subsequent consecutive renewals.";

                            }
                            // LinkMovementMethod makes the anchor produced by Html.fromHtml
                            // respond to taps. Without it the link would render but not open.
                            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                            tvTerms.setText(Html.fromHtml(textTerms));

                            // Cleared only after the whole form has been built, so later calls
                            // skip straight to the toolbar update and return the cached view.
                            viewCreated = false;
                        }
                        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(paramsData.optString("option_title"));
                        ((PatientLoginMainActivity) getActivity()).showEmergency = true;

                        // The first call and every later call return the same inflated view. The
                        // host must be a PatientLoginMainActivity for the toolbar and
                        // showEmergency casts above to succeed.
                        return mFragView;
                    }

                    @onClick
                    public void etCNICIssueDate() {
                        Calendar calendar = Calendar.getInstance();//get the current date
                        calendar.setTime(new Date());
                        calendar.add(Calendar.DATE, -1);
                        ((ParentActivity) getActivity()).showDateDialogue(etCNICIssueDate, null, null);

                    }

                    /**
                     * Does the same as the first issue-date handler, for the beneficiary's CNIC
                     * issue-date field.
                     */
                    @onClick
                    public void etCNICIssueDate2() {
                        Calendar calendar = Calendar.getInstance();//get the current date
                        calendar.setTime(new Date());
                        ((ParentActivity) getActivity()).showDateDialogue(etCNICIssueDate2, null, null);

                    }

                    /**
                     * Copies every input into fields first, then checks them in a fixed order. The
                     * first failing check shows a toast, focuses the field when it is an edit
                     * text, and stops, so only one problem is reported per tap. submit runs only
                     * when every check passes, including the terms checkbox.
                     */
                    @onClick
                    public void btnSignIn() {
                        firstName = etFirstName.getText().toString();
                        lastName = etLastName.getText().toString();
                        cnic = etCNIC.getText().toString();
                        cnicIssueDate = etCNICIssueDate.getText().toString();
                        residentialAddress = etResidentialAddress.getText().toString();
                        nicop = etNICOP.getText().toString();
                        firstName2 = etFirstName2.getText().toString();
                        lastName2 = etLastName2.getText().toString();
                        phoneNumber2 = etPhoneNumber2.getText().toString();
                        cnic2 = etCNIC2.getText().toString();
                        cnicIssueDate2 = etCNICIssueDate2.getText().toString();
                        address2 = etAddress2.getText().toString();
                        // Index 0 is the "--Select--" placeholder, so an untouched spinner yields
                        // an empty string instead of the placeholder text.
                        selectedGender = spinnerGender.getSelectedItemPosition() > 0 ? spinnerGender.getSelectedItem().toString() : "";
                        selectedReferredBy = spinnerReferredBy.getSelectedItemPosition() > 0 ? spinnerReferredBy.getSelectedItem().toString() : "";
                        selectedOccupation = spinnerOccupation.getSelectedItemPosition() > 0 ? spinnerOccupation.getSelectedItem().toString() : "";
                        selectedRelationship2 = spinnerRelationship.getSelectedItemPosition() > 0 ? spinnerRelationship.getSelectedItem().toString() : "";

                        if (!isEntered(firstName)) {
                            showToast("Enter First Name");
                            etFirstName.requestFocus();
                        } else if (!isEntered(lastName)) {
                            showToast("Enter Last Name");
                            etLastName.requestFocus();
                        } else if (!isEntered(cnic)) {
                            showToast("Enter CNIC");
                            etCNIC.requestFocus();
                        } else if (cnic.length() != 13) {
                            showToast("Enter Proper CNIC");
                            etCNIC.requestFocus();
                        } else if (!isEntered(cnicIssueDate)) {
                            showToast("Enter CNIC Issue Date");
                        } else if (selectedPosition == 4 && !isEntered(nicop)) {
                            showToast("Enter NICOP");
                            etNICOP.requestFocus();
                        } else if (((selectedPosition == 3 || selectedPosition == 4) && !isEntered(selectedGender))) {
                            showToast("Select Gender");
                        } else if (!isEntered(residentialAddress)) {
                            showToast("Enter Residential Address");
                            etResidentialAddress.requestFocus();
                        } else if (!isEntered(selectedReferredBy)) {
                            showToast("Select Referred By");
                        } else if (!isEntered(selectedOccupation)) {
                            showToast("Select Occupation");
                        } else if (!isEntered(firstName2)) {
                            showToast("Enter First Name of Beneficiary");
                            etFirstName2.requestFocus();
                        } else if (!isEntered(lastName2)) {
                            showToast("Enter Last Name of Beneficiary");
                            etLastName2.requestFocus();
                        } else if ((selectedPosition == 3 || selectedPosition == 5) && !isEntered(selectedRelationship2)) {
                            showToast("Select Relation of Beneficiary");
                        } else if (!isEntered(phoneNumber2)) {
                            showToast("Enter Mobile Number of Beneficiary");
                            etPhoneNumber2.requestFocus();
                        } else if (phoneNumber2.length() != 11) {
                            showToast("Enter Valid Mobile Number of Beneficiary");
                            etPhoneNumber2.requestFocus();
                        } else if (!isEntered(cnic2)) {
                            showToast("Enter CNIC of Beneficiary");
                            etCNIC2.requestFocus();
                        } else if (cnic2.length() != 13) {
                            showToast("Enter Proper CNIC of Beneficiary");
                            etCNIC2.requestFocus();
                        } else if (!isEntered(cnicIssueDate2)) {
                            showToast("Enter CNIC Issue Date of Beneficiary");
                        } else if (selectedPosition == 4 && !isEntered(address2)) {
                            showToast("Enter Address of Beneficiary");
                            etAddress2.requestFocus();
                        } else if (!chkBox.isChecked()) {
                            showToast("Please agree with the Terms and Conditions");
                        } else {
                            submit();
                        }
                    }

                    /**
                     * Each AddSpinner method looks up its spinner by id and builds its list with
                     * the placeholder first. It uses view_layout3 for the closed spinner and
                     * view_layout4 for the dropdown rows.
                     */
                    public void AddSpinnerGender() {

                        spinnerGender = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerGender);
                        degree = new ArrayList<>();
                        degree.add("--Select--");
                        degree.add("Male");
                        degree.add("Female");
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, degree);
                        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_layout4);
                        spinnerGender.setAdapter(spinnerArrayAdapter);
                    }

                    /**
                     * Ten referral sources follow the placeholder. btnSignIn requires a choice
                     * other than the placeholder before submitting.
                     */
                    public void AddSpinnerReferredBy() {

                        spinnerReferredBy = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerReferredBy);
                        referredBy = new ArrayList<>();
                        referredBy.add("--Select--");
                        referredBy.add("Friend");
                        referredBy.add("Search Engine");
                        referredBy.add("Newspaper/Magazine");
                        referredBy.add("Facebook");
                        referredBy.add("Radio");
                        referredBy.add("TV");
                        referredBy.add("Offline Event");
                        referredBy.add("Jubilee Brand rep");
                        referredBy.add("Branded SMS");
                        referredBy.add("Email");
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, referredBy);
                        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_layout4);
                        spinnerReferredBy.setAdapter(spinnerArrayAdapter);
                    }

                    /**
                     * The chosen label goes into formData as insurance_occupation, so these
                     * strings are the exact values the order carries.
                     */
                    public void AddSpinnerOccupation() {

                        spinnerOccupation = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerOccupation);
                        occupation = new ArrayList<>();
                        occupation.add("--Select--");
                        occupation.add("Accounting/Banking/Finance");
                        occupation.add("Administration");
                        occupation.add("Art/Design/Creative");
                        occupation.add("Customer Service");
                        occupation.add("Doctor");
                        occupation.add("Education/Training");
                        occupation.add("Engineering");
                        occupation.add("HealthCare/Medical");
                        occupation.add("Human Resources/Personnel");
                        occupation.add("Insurance");
                        occupation.add("Law/Legal");
                        occupation.add("Logistics");
                        occupation.add("Management");
                        occupation.add("Marketing/PR");
                        occupation.add("Purchasing/Procurement");
                        occupation.add("Quality Control");
                        occupation.add("Research");
                        occupation.add("Safety");
                        occupation.add("Sales");
                        occupation.add("Secretarial");
                        occupation.add("Support Services");
                        occupation.add("Technology/IT");
                        occupation.add("Writing/Editing");
                        occupation.add("Others");
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, occupation);
                        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_layout4);
                        spinnerOccupation.setAdapter(spinnerArrayAdapter);


                    }

                    public void AddSpinnerRelationship() {

                        spinnerRelationship = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerRelationship);
                        // Order matters here. goToNextScreen derives the beneficiary's gender from
                        // the parity of the selected index: Son (1), Father (3), Brother (5) and
                        // Husband (7) give Male, and Daughter (2), Mother (4), Sister (6) and Wife
                        // (8) give Female. Inserting or reordering entries shifts that mapping.
                        relationship = new ArrayList<>();
                        relationship.add("--Select--");
                        relationship.add("Son");
                        relationship.add("Daughter");
                        relationship.add("Father");
                        relationship.add("Mother");
                        relationship.add("Brother");
                        relationship.add("Sister");
                        relationship.add("Husband");
                        relationship.add("Wife");
                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, relationship);
                        spinnerArrayAdapter.setDropDownViewResource(R.layout.view_layout4);
                        spinnerRelationship.setAdapter(spinnerArrayAdapter);
                    }

                    /**
                     * Asks the server for the CNIC's filer status before moving on. Nothing
                     * further happens on this tap until the response arrives, and the next step is
                     * chosen inside onResponse.
                     */
                    public void submit() {

                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("warmer", false);
                        dataMap.put("cnic", cnic);
                        // The shared credential map is merged after warmer and cnic. Any matching
                        // key in PatientLoginMainActivity.dataForCredentialsApproval therefore
                        // replaces those two values in the request body.
                        dataMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

                        JSONObject jsonObject = new JSONObject(dataMap);
                        // Sends the JSON body built above to the "cnicstatus" endpoint under
                        // Services.mainUrlNew. The reply is handled in the callback below.
                        new CallService(Services.mainUrlNew, "cnicstatus", true, 1, jsonObject, getActivity(), new VolleyMethods() {
                            @Override
                            public void onResponse(Object response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.toString());
                                    // Both the "description" and "Description" spellings are
                                    // checked for an invalid-token reply. Either one sets the
                                    // shared static tokenExpired flag.
                                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                                        PatientLoginMainActivity.tokenExpired = true;
                                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                                        PatientLoginMainActivity.tokenExpired = true;
                                    }

                                    // The static flag is tested here rather than the local match,
                                    // so a true value set before this reply also stops the flow at
                                    // the invalid-token message.
                                    if (PatientLoginMainActivity.tokenExpired) {
                                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                                        return;
                                    }

                                    // A "failed" Description leaves the user on this screen with
                                    // no message. Any other reply branches on cnicStatus.
                                    if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("failed")) {
                                    } else {
                                        // Only the exact string "Filer" skips the tax dialog. A
                                        // missing cnicStatus or any other value is treated as
                                        // non-filer and goes through confirmSubmit.
                                        if (jsonObject.has("cnicStatus") && jsonObject.get("cnicStatus").toString().equals("Filer")) {
                                           goToNextScreen(jsonObject);
                                        } else {
                                            confirmSubmit(jsonObject);

                                        }
                                    }
                                } catch (Exception e) {
                                    // Parse failures and any exception thrown by the next steps
                                    // are printed and swallowed, which leaves the user on this
                                    // screen.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });


                    }

                    /**
                     * Shows a non-cancelable YES/NO dialog that states the price with 4% tax
                     * added. Only YES rewrites paramsData and continues. NO just closes the
                     * dialog, and the user stays on the form.
                     */
                    public void confirmSubmit(JSONObject jsonObject) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        alertDialog.setCancelable(false);
                        // The untaxed price is kept from the first read, since YES replaces
                        // selection_price with the taxed amount.
                        if (untaxedPrice == null) {
                            untaxedPrice = paramsData.optInt("selection_price");
                        }
                        int amount = untaxedPrice;
                        // Integer arithmetic rounds the tax down. A price of 1000 gives 1000 + 40
                        // = 1040, while 999 gives 999 + 39 = 1038 because 3996 / 100 is 39.
                        int amount1 = amount + (amount * 4 / 100);

                        alertDialog.setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                        try {
                                            // tax, totalpayment and selection_price all receive
                                            // the taxed total, for example 1040. goToNextScreen
                                            // then carries that figure into itemprice, itemtotal
                                            // and both filer tax fields.
                                            paramsData.put("tax", amount1);
                                            paramsData.put("tax", amount1);
                                            paramsData.put("totalpayment", amount1);
                                            paramsData.put("selection_price", amount1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Runs after paramsData is updated, so the order built
                                        // next carries the taxed figures.
                                        goToNextScreen(jsonObject);


                                    }
                                });
                        alertDialog.setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                    }
                                });
                        // The message states the taxed total, for example 1040 for a price of
                        // 1000, so the user sees the final amount before agreeing.
                        alertDialog.setMessage("Current CNIC status is non Filer. After 4% tax, the final amount will be " + amount1 + ". Do you want to continue?");
                        alertDialog.show();
                    }

                    /**
                     * Builds the order payload from the values captured in btnSignIn,
                     * initialFormData and paramsData, then opens BillingPayment. The jsonObject
                     * parameter only supplies cnicStatus for filer_tax_status.
                     */
                    public void goToNextScreen(JSONObject jsonObject) {
                        try {
                            // Both CNICs are rewritten to the dashed form here. They are still
                            // plain 13-character strings at this point because btnSignIn re-reads
                            // them from the fields before every submit.
                            cnic = setCnicFormat(cnic);
                            cnic2 = setCnicFormat(cnic2);


                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("firstname", firstName);
                            jsonObject1.put("lastname", lastName);
                            jsonObject1.put("cnic", cnic);
                            jsonObject1.put("insuranceCnicIssueDate", cnicIssueDate);
                            // The customer's dob, email and mobile come from initialFormData, not
                            // from inputs on this form.
                            jsonObject1.put("dob", initialFormData.optString("dob"));
                            jsonObject1.put("email", initialFormData.optString("email"));
                            jsonObject1.put("mobile", initialFormData.optString("phoneNumber"));
                            // Position 5 forces Female because its gender section is hidden. Other
                            // positions send the spinner choice, which may be empty for positions
                            // where gender is not validated.
                            if (selectedPosition == 5) {
                                jsonObject1.put("gender", "Female");

                            } else {
                                jsonObject1.put("gender", selectedGender);

                            }
                            jsonObject1.put("type", "Customer");
                            jsonObject1.put("address", residentialAddress);
                            JSONObject parentCareJSONObject = new JSONObject();

                            // Position 4 adds a nested parentCare object. spinnerLikeToCover picks
                            // self (3), parents (1) or in-laws (2), and selectedWouldLikeToInclude
                            // picks the father side (1) or the mother side (2). For example, 2 and
                            // 2 give the customer relationship daughter-inlaw and parentsOrInlaw
                            // mother-inlaw. Other combinations leave both keys unset.
                            if (selectedPosition == 4) {
                                jsonObject1.put("age", 0);
                                if (initialFormData.optInt("spinnerLikeToCover") == 3) {
                                    jsonObject1.put("relationship", "self");
                                    parentCareJSONObject.put("parentsOrInlaw", "self");
                                } else if (initialFormData.optInt("spinnerLikeToCover") == 1) {
                                    if (initialFormData.optInt("selectedWouldLikeToInclude") == 1) {
                                        jsonObject1.put("relationship", "son");
                                        parentCareJSONObject.put("parentsOrInlaw", "father");
                                    } else if (initialFormData.optInt("selectedWouldLikeToInclude") == 2) {
                                        jsonObject1.put("relationship", "daughter");
                                        parentCareJSONObject.put("parentsOrInlaw", "mother");
                                    }
                                } else if (initialFormData.optInt("spinnerLikeToCover") == 2) {
                                    if (initialFormData.optInt("selectedWouldLikeToInclude") == 1) {
                                        jsonObject1.put("relationship", "son-inlaw");
                                        parentCareJSONObject.put("parentsOrInlaw", "father-inlaw");
                                    } else if (initialFormData.optInt("selectedWouldLikeToInclude") == 2) {
                                        jsonObject1.put("relationship", "daughter-inlaw");
                                        parentCareJSONObject.put("parentsOrInlaw", "mother-inlaw");
                                    }
                                }
                                // The beneficiary entered on this form is stored as the father
                                // when selectedWouldLikeToInclude is 1. It is stored as the mother
                                // for any other value, including 0 when the key is missing.
                                if (initialFormData.optInt("selectedWouldLikeToInclude") == 1) {
                                    parentCareJSONObject.put("fatherName", firstName2 + " " + lastName2);
                                    parentCareJSONObject.put("fatherDob", initialFormData.optString("selectedMemberDOB"));
                                    parentCareJSONObject.put("fatherCNIC", cnic2);
                                } else {
                                    parentCareJSONObject.put("motherName", firstName2 + " " + lastName2);
                                    parentCareJSONObject.put("motherDob", initialFormData.optString("selectedMemberDOB"));
                                    parentCareJSONObject.put("motherCNIC", cnic2);

                                }
                                parentCareJSONObject.put("parentsAddress", address2);
                                parentCareJSONObject.put("parentscontact", phoneNumber2);


                            }


                            // The beneficiary record uses the beneficiary's names, formatted CNIC
                            // and own mobile. Its dob and email, however, come from
                            // initialFormData, and its address is the customer's residential
                            // address.
                            JSONObject jsonObject2 = new JSONObject();
                            jsonObject2.put("firstname", firstName2);
                            jsonObject2.put("lastname", lastName2);
                            jsonObject2.put("cnic", cnic2);
                            jsonObject2.put("dob", initialFormData.optString("dob"));
                            jsonObject2.put("email", initialFormData.optString("email"));
                            jsonObject2.put("mobile", phoneNumber2);
                            // even positions in the relationship list (and the "--Select--" entry) count as female
                            if (spinnerRelationship.getSelectedItemPosition() % 2 == 0)
                                jsonObject2.put("gender", "Female");
                            else
                                jsonObject2.put("gender", "Male");
                            jsonObject2.put("type", "Beneficiary");
                            // Relationship is attached only for positions 3 and 5, where that
                            // spinner is shown and validated.
                            if (selectedPosition == 3 || selectedPosition == 5) {
                                jsonObject2.put("relationship", selectedRelationship2);
                            }

                            jsonObject2.put("address", residentialAddress);


                            // Position 4 sends a single customer record with parentCare embedded.
                            // The other positions send the customer at index 0 and the beneficiary
                            // at index 1.
                            JSONArray jsonArray = new JSONArray();
                            if (selectedPosition == 4) {
                                jsonObject1.put("parentCare", parentCareJSONObject);
                                jsonArray.put(0, jsonObject1);

                            } else {
                                jsonArray.put(0, jsonObject1);
                                jsonArray.put(1, jsonObject2);

                            }

                            // start_limit and end_limit are copied as strings, and only outside
                            // position 4.
                            if (selectedPosition != 4) {
                                formData.put("start_limit", paramsData.optString("start_limit"));
                                formData.put("end_limit", paramsData.optString("end_limit"));
                            }
                            formData.put("type", "simple");
                            formData.put("sku", paramsData.optString("selection_sku"));
                            formData.put("quantity", 1);
                            // itemprice and itemtotal read selection_price at this point. They
                            // hold the taxed amount after a YES and the original price on the
                            // filer path, and optInt gives 0 if the key is missing.
                            formData.put("itemprice", paramsData.optInt("selection_price"));
                            formData.put("itemtotal", paramsData.optInt("selection_price"));
                            // When paramsData has no tax key, both filer tax fields fall back to
                            // "0". After a YES they hold the taxed total as a string.
                            formData.put("filer_tax_total", paramsData.optString("tax", "0"));
                            formData.put("filer_tax_per_item", paramsData.optString("tax", "0"));
                            formData.put("filer_tax_status", jsonObject.optString("cnicStatus"));
                            formData.put("parentsku", paramsData.optString("bundle_sku"));
                            // Position 4 marks the order as Family cover, and every other position
                            // as Personal.
                            if (selectedPosition == 4) {
                                formData.put("insurance_myself", "Family");
                            } else {
                                formData.put("insurance_myself", "Personal");
                            }

                            formData.put("insurance_occupation", selectedOccupation);
                            formData.put("sum_insured", paramsData.optInt("sum_insured"));
                            formData.put("customer_detail", jsonArray);
                        } catch (JSONException e) {
                            // A JSONException here is only printed. Navigation still proceeds
                            // below with whatever formData held when the exception was thrown.
                            e.printStackTrace();
                        }


                        // The next fragment receives paramsData and formData as JSON strings under
                        // "data" and "formData", plus an integer flag of 1. putSerializable
                        // accepts them because String is Serializable.
                        BillingPayment fragment = new BillingPayment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("isJubilee", 1);
                        bundle.putSerializable("data", paramsData.toString());
                        bundle.putSerializable("formData", formData.toString());
                        fragment.setArguments(bundle);
                        ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "BillingPayment");
                    }

                    /**
                     * Needs at least 13 characters, as btnSignIn enforces, or substring throws
                     * StringIndexOutOfBoundsException. Characters beyond the 13th are dropped. For
                     * example, 1234512345671 becomes 12345-1234567-1.
                     */
                    public String setCnicFormat(String cnic) {

                        // 13 digits become the dashed form 5-7-1
                        cnic = cnic.substring(0, 5) + "-" + cnic.substring(5, 12) + "-" + cnic.substring(12, 13);
                        return cnic;
                    }


                }

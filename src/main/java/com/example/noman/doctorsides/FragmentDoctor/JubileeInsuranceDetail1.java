/*
 * Collects a policyholder's identity details for a personal health insurance purchase, checks the
 * entered CNIC's tax-filer status with the server, and forwards the order to the billing screen.
 * onCreateView builds the form once, fills three spinners and parses the product data, order
 * payload and earlier form from string arguments. Tapping the button runs btnSignIn, which
 * validates fields in order and calls submit. The server's reply decides whether goToNextScreen
 * runs at once or only after confirmSubmit's dialog adds a 4% charge. paramsData and formData are
 * shared by these steps and changed before being passed on as strings.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JubileeInsuranceDetail1 extends ParentFragment {

    @view
    public AppCompatTextView tvTax;
    @view
    public AppCompatTextView tvTerms, tvTerms1;
    @view
    public AppCompatEditText etFirstName, etLastName, etCNIC, etCNICIssueDate, etResidentialAddress;
    @view
    public AppCompatCheckBox chkBox;
    @view
    public AppCompatTextView btnSignIn;

    /**
     * True until the first onCreateView finishes. Later calls, such as returning from the billing
     * screen, then reuse mFragView and keep whatever the user typed instead of inflating a new
     * form.
     */
    boolean viewCreated = true;
    @view
    public AppCompatSpinner spinnerGender, spinnerReferredBy, spinnerOccupation;
    /**
     * paramsData holds the selected plan (price, SKUs, limits, title), formData is the order
     * payload that goToNextScreen extends, and initialFormData carries earlier answers such as
     * name, dob, email and phone.
     */
    public JSONObject paramsData, formData, initialFormData;
    /**
     * Null until confirmSubmit first runs, then fixed to the price before tax for the life of this
     * fragment.
     */
    Integer untaxedPrice;
    /**
     * These fields are filled by btnSignIn and read later by goToNextScreen, so they must be set
     * before submit is called.
     */
    String name = "", firstName = "", lastName = "", cnic = "", cnicIssueDate = "", residentialAddress = "";
    String selectedGender = "", selectedReferredBy = "", selectedOccupation = "";
    /**
     * Each list's first entry is the "--Select--" placeholder at position 0, which btnSignIn
     * treats as no choice.
     */
    ArrayList<String> degree, referredBy, occupation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.jubilee_insurance_detail1, container, false);
            // Binds the @view fields and @onClick methods of this fragment to the inflated layout,
            // so it must run before any field such as etFirstName is used.
            initAnnotation(JubileeInsuranceDetail1.this);
            setHasOptionsMenu(true);
            // The spinner builders look up their views in mFragView, so they must run after
            // inflation.
            AddSpinnerGender();
            AddSpinnerReferredBy();
            AddSpinnerOccupation();

            // Each argument is optional; a missing key leaves the matching field at its default,
            // and a JSON parse error only prints a stack trace.
            if (getArguments() != null && getArguments().containsKey("name")) {
                name = getArguments().getString("name");
            }

            if (getArguments() != null && getArguments().containsKey("data")) {
                try {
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

            // Prefills the name fields from the earlier form; the user may still edit them before
            // submitting.
            etFirstName.setText(initialFormData.optString("firstName"));
            etLastName.setText(initialFormData.optString("lastName"));

            // LinkMovementMethod makes the anchor in the HTML text below tappable; without it the
            // link would render but not respond.
            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
            tvTerms.setText(Html.fromHtml("I have clearly read, understood and agree with the <a href='https://clinic-portal.example/JI/Personal Healthcare.pdf'>Terms and Conditions</a> of Jubilee General's Personal HealthCare Insurance Policy and I am aware of the waiting period of 30 days according to which this policy shall not cover any expenses during the first 30 days from inception of policy, except from accidental injuries. This waiting period shall not be applicable on the subsequent consecutive renewals."));

            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(paramsData.optString("option_title"));
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        return mFragView;
    }

    /**
     * Bound to taps on the issue-date field; it opens the parent activity's date dialog, which
     * writes the chosen date into etCNICIssueDate.
     */
    @onClick
    public void etCNICIssueDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        ((ParentActivity) getActivity()).showDateDialogue(etCNICIssueDate, null, null);
    }

    @onClick
    public void btnSignIn() {
        firstName = etFirstName.getText().toString();
        lastName = etLastName.getText().toString();
        cnic = etCNIC.getText().toString();
        cnicIssueDate = etCNICIssueDate.getText().toString();
        residentialAddress = etResidentialAddress.getText().toString();
        // Position 0 is the placeholder, so an unchosen spinner yields an empty string and is
        // caught by the same isEntered check as an empty text field.
        selectedGender = (spinnerGender.getSelectedItemPosition() > 0) ? spinnerGender.getSelectedItem().toString() : "";
        selectedReferredBy = (spinnerReferredBy.getSelectedItemPosition() > 0) ? spinnerReferredBy.getSelectedItem().toString() : "";
        selectedOccupation = (spinnerOccupation.getSelectedItemPosition() > 0) ? spinnerOccupation.getSelectedItem().toString() : "";

        if (isEntered(firstName) == false) {
            showToast("Enter First Name");
            etFirstName.requestFocus();
        } else if (isEntered(lastName) == false) {
            showToast("Enter Last Name");
            etLastName.requestFocus();
        } else if (isEntered(cnic) == false) {
            showToast("Enter CNIC");
            etCNIC.requestFocus();
        } else if (cnic.length() != 13) {
            showToast("Enter Proper CNIC");
            etCNIC.requestFocus();
        } else if (isEntered(cnicIssueDate) == false) {
            showToast("Enter CNIC Issue Date");
        } else if (isEntered(selectedGender) == false) {
            showToast("Select Gender");
        } else if (isEntered(residentialAddress) == false) {
            showToast("Enter Residential Address");
            etResidentialAddress.requestFocus();
        } else if (isEntered(selectedReferredBy) == false) {
            showToast("Select Referred By");
        } else if (isEntered(selectedOccupation) == false) {
            showToast("Select Occupation");
        } else if (chkBox.isChecked() == false) {
            showToast("Please agree with the Terms and Conditions");
        } else {
            submit();
        }
    }

    /**
     * Builds the gender spinner with view_layout3 for the closed item and view_layout4 for
     * dropdown rows, the same pairing used by the other two spinners.
     */
    public void AddSpinnerGender() {
        spinnerGender = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerGender);
        degree = new ArrayList<>();
        degree.add("--Select--");
        degree.add("Male");
        degree.add("Female");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, degree);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerGender.setAdapter(dataAdapter);
    }

    /**
     * The entry text is stored as chosen, so selectedReferredBy holds the label itself, not an
     * index.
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
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, referredBy);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerReferredBy.setAdapter(dataAdapter);
    }

    /**
     * The chosen label is sent as insurance_occupation in goToNextScreen.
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
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, occupation);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerOccupation.setAdapter(dataAdapter);
    }

    /**
     * Posts the CNIC to the cnicstatus service together with the shared credential entries from
     * PatientLoginMainActivity. Keys in that map overwrite the cnic or warmer values if they share
     * a name, because putAll runs after them.
     */
    public void submit() {
        HashMap<String, Object> params = new HashMap<>();

        params.put("warmer", false);
        params.put("cnic", cnic);

        PatientLoginMainActivity patientLoginMainActivity = (PatientLoginMainActivity) getActivity();
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrlNew, "cnicstatus", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The token error is checked under both "description" and "Description", since
                    // either casing can appear in the reply.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    // tokenExpired is a static flag that this code only ever sets to true, so once
                    // set every later response here shows the invalid token message.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("failed")) {
                        // Lookup failed (e.g. invalid CNIC); nothing to do
                    } else {
                        // A "Filer" status skips the tax step. Any other status, including a
                        // missing cnicStatus, goes through the confirmation dialog.
                        if (jsonObject.has("cnicStatus") && jsonObject.get("cnicStatus").toString().equals("Filer")) {
                            goToNextScreen(jsonObject);
                        } else {
                            confirmSubmit(jsonObject);
                        }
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

    /**
     * Asks a non-filer to accept a 4% surcharge. YES writes the taxed total into paramsData and
     * continues, while NO only closes the dialog and leaves paramsData untouched.
     */
    public void confirmSubmit(final JSONObject jsonObject) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the dialog can be closed only with YES or NO.
        alert.setCancelable(false);

        // The untaxed price is kept from the first read, since YES replaces selection_price with
        // the taxed total.
        if (untaxedPrice == null) {
            untaxedPrice = paramsData.optInt("selection_price");
        }
        int basePrice = untaxedPrice;
        // Integer math truncates. For a selection_price of 1000 the tax is 40 and the total is
        // 1040. For 1010 the tax is 4040 / 100 = 40, giving 1050.
        final int extraTax = (basePrice * 4) / 100;
        final int totalAmount = basePrice + extraTax;

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
                try {
                    paramsData.put("tax", totalAmount);
                    paramsData.put("tax", totalAmount);
                    paramsData.put("totalpayment", totalAmount);
                    // Replacing selection_price makes goToNextScreen send the taxed amount as
                    // itemprice and itemtotal.
                    paramsData.put("selection_price", totalAmount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                goToNextScreen(jsonObject);
            }
        });
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        alert.setMessage("Current CNIC status is non Filer. After 4% tax, the final amount will be " + totalAmount + ". Do you want to continue?");
        alert.show();
    }

    /**
     * Builds a single customer entry from the validated fields and the earlier form, adds plan,
     * price and tax fields to formData, then opens BillingPayment with both JSON objects passed as
     * strings.
     */
    public void goToNextScreen(JSONObject jsonObject) {
        try {
            // The dashed form is stored back into the cnic field as well as used in the customer
            // entry.
            cnic = setCnicFormat(cnic);

            JSONArray customer = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("firstname", firstName);
            object.put("lastname", lastName);
            object.put("cnic", cnic);
            object.put("dob", initialFormData.optString("dob"));
            object.put("email", initialFormData.optString("email"));
            object.put("mobile", initialFormData.optString("phoneNumber"));
            object.put("gender", selectedGender);
            object.put("type", "Customer");
            object.put("address", residentialAddress);
            // The customer array always holds exactly one entry at index 0.
            customer.put(0, object);

            formData.put("start_limit", paramsData.optString("start_limit"));
            formData.put("end_limit", paramsData.optString("end_limit"));
            formData.put("type", "simple");
            formData.put("sku", paramsData.optString("selection_sku"));
            formData.put("quantity", 1);

            // Before tax for a filer, or the taxed total after YES in confirmSubmit, since both
            // paths read the same selection_price.
            formData.put("itemprice", paramsData.optInt("selection_price"));
            formData.put("itemtotal", paramsData.optInt("selection_price"));
            // Falls back to "0" when paramsData has no tax key, which is the usual filer case.
            formData.put("filer_tax_total", paramsData.optString("tax", "0"));
            formData.put("filer_tax_per_item", paramsData.optString("tax", "0"));
            formData.put("filer_tax_status", jsonObject.optString("cnicStatus"));

            formData.put("parentsku", paramsData.optString("bundle_sku"));
            formData.put("insurance_myself", "Personal");
            formData.put("insurance_occupation", selectedOccupation);
            formData.put("sum_insured", paramsData.optInt("sum_insured"));
            formData.put("customer_detail", customer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BillingPayment billingPayment = new BillingPayment();
        Bundle bundle = new Bundle();
        // The isJubilee flag set to 1, along with the two JSON strings, is what BillingPayment
        // receives as its arguments.
        bundle.putInt("isJubilee", 1);
        bundle.putSerializable("data", paramsData.toString());
        bundle.putSerializable("formData", formData.toString());
        billingPayment.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(billingPayment, "BillingPayment");
    }

    /**
     * Splits a 13-character CNIC as 5, 7 and 1 characters, so "1234512345671" becomes
     * "12345-1234567-1". A shorter string would throw, which btnSignIn's length check prevents.
     */
    public String setCnicFormat(String cnic){
        return cnic.substring(0, 5) + "-" + cnic.substring(5, 12) + "-" + cnic.substring(12, 13);

    }
}

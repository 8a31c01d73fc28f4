/*
 * Collects the personal details of an insurance applicant, a spouse and up to four kids, checks
 * them, and passes them to a billing screen. Bundle arguments are parsed once when the view is
 * first built, and the initialFormData argument decides which spouse and kid sections are shown
 * and checked. Pressing the sign-in view copies every input into fields, checks them in a fixed
 * order, and posts the CNIC to the cnicstatus service. A "Filer" reply goes straight to
 * goToNextScreen. Any other status first shows a dialog that adds 4% to the price. goToNextScreen
 * builds an insured-person array inside formData and opens BillingPayment with paramsData and
 * formData as strings.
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
 * Input values are held in fields rather than passed along, because btnSignIn captures them and
 * goToNextScreen reads them later, after the asynchronous CNIC check and possibly after the tax
 * dialog.
 */
public class JubileeInsuranceDetail2 extends ParentFragment {
    @view
    public LinearLayout layoutGeneral;
    @view
    public AppCompatEditText etFirstName;
    @view
    public AppCompatEditText etLastName;
    @view
    public AppCompatEditText etCNIC;
    @view
    public AppCompatEditText etCNICIssueDate;
    @view
    public AppCompatEditText etResidentialAddress;
    @view
    public LinearLayout layoutGender;
    @view
    public AppCompatSpinner spinnerGender;
    /**
     * Holds the gender choices. Index 0 is the "--Select--" placeholder, which btnSignIn treats as
     * no choice.
     */
    ArrayList<String> degree;
    @view
    public LinearLayout layoutSpouse;
    @view
    public AppCompatEditText etFirstName2;
    @view
    public AppCompatEditText etLastName2;
    @view
    public AppCompatEditText etCNIC2;
    @view
    public AppCompatEditText etCNICIssueDate2;
    @view
    public LinearLayout layoutRelationship;
    @view
    public AppCompatSpinner spinnerRelationship;
    /**
     * Not filled anywhere in this class; spinnerRelationship is not given an adapter here either.
     */
    ArrayList<String> relationship;
    @view
    public LinearLayout layoutKids;
    @view
    public LinearLayout layoutKid1;
    @view
    public AppCompatEditText etFirstName3;
    @view
    public AppCompatEditText etLastName3;
    @view
    public LinearLayout layoutKid2;
    @view
    public AppCompatEditText etFirstName4;
    @view
    public AppCompatEditText etLastName4;
    @view
    public LinearLayout layoutKid3;
    @view
    public AppCompatEditText etFirstName5;
    @view
    public AppCompatEditText etLastName5;
    @view
    public LinearLayout layoutKid4;
    @view
    public AppCompatEditText etFirstName6;
    @view
    public AppCompatEditText etLastName6;
    @view
    public LinearLayout layoutAddress;
    @view
    public AppCompatSpinner spinnerReferredBy;
    ArrayList<String> referredBy;
    @view
    public LinearLayout layoutOccupation;
    @view
    public AppCompatSpinner spinnerOccupation;
    ArrayList<String> occupation;
    @view
    public LinearLayout layoutNICOP;
    @view
    public AppCompatTextView tvTax;
    @view
    public AppCompatTextView tvTerms;
    @view
    public AppCompatCheckBox chkBox;
    @view
    public AppCompatTextView btnSignIn;
    @view
    public AppCompatSpinner spinnerRelationshipKid1;
    @view
    public AppCompatSpinner spinnerRelationshipKid2;
    @view
    public AppCompatSpinner spinnerRelationshipKid3;
    @view
    public AppCompatSpinner spinnerRelationshipKid4;

    /**
     * Each kid spinner gets its own list with the same three entries: the placeholder, then "Son"
     * and "Daughter".
     */
    ArrayList<String> relationshipKid1;
    ArrayList<String> relationshipKid2;
    ArrayList<String> relationshipKid3;
    ArrayList<String> relationshipKid4;

    /**
     * Set by btnSignIn to the chosen text, or to "" when the placeholder is selected.
     * goToNextScreen maps "Son" to Male and anything else, including "", to Female.
     */
    String selectedRelationShipKid1;
    String selectedRelationShipKid2;
    String selectedRelationShipKid3;
    String selectedRelationShipKid4;

    /**
     * True until the first setup finishes. A later onCreateView on the same instance skips
     * inflation and parsing, returns the existing mFragView, and keeps whatever the user typed.
     */
    boolean viewCreated = true;
    /**
     * paramsData comes from the "data" argument and supplies the title, price, SKUs and limits.
     * formData is the order object, which goToNextScreen fills in place. initialFormData holds the
     * earlier answers, such as cover choice, kid count, dates of birth, email and phone.
     */
    public JSONObject paramsData;
    public JSONObject formData;
    public JSONObject initialFormData;
    /**
     * Null until confirmSubmit first runs, which lets that method tell a first read of
     * selection_price from a later one.
     */
    Integer untaxedPrice;
    String name = "";
    int selectedPosition = 0;

    /**
     * Snapshots of the inputs taken at each sign-in press. Starting them at "" keeps string calls
     * on them from failing before that.
     */
    String firstName = "";
    String lastName = "";
    String cnic = "";
    String cnicIssueDate = "";
    String residentialAddress = "";
    String selectedGender = "";
    String selectedReferredBy = "";
    String selectedOccupation = "";
    /**
     * Spouse and kid values start as null. btnSignIn assigns every one of them before submit can
     * run, so goToNextScreen always sees strings.
     */
    String firstName2;
    String lastName2;
    String cnic2;
    String cnicIssueDate2;
    String firstName3;
    String lastName3;
    String firstName4;
    String lastName4;
    String firstName5;
    String lastName5;
    String firstName6;
    String lastName6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // All one-time setup lives inside this block. The toolbar lines after it run on every
        // call, so the title comes back when the fragment is shown again.
        if(viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.jubilee_insurance_detail2,container,false);
            // Runs right after inflation, because the view fields used below must refer to views
            // inside mFragView.
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Each AddSpinner method looks up its own spinner in mFragView, so these calls must
            // come after the inflate.
            AddSpinnerGender();
            AddSpinnerReferredBy();
            AddSpinnerOccupation();
            AddSpinnerRelationshipKid1();
            AddSpinnerRelationshipKid2();
            AddSpinnerRelationshipKid3();
            AddSpinnerRelationshipKid4();

            // Each argument is read only when its key exists, so a missing key leaves the field at
            // its default. A malformed JSON string is printed and leaves that object null.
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

            if (getArguments() != null && getArguments().containsKey("position")) {
                selectedPosition = getArguments().getInt("position");
            }

            if (getArguments() != null && getArguments().containsKey("initialFormData")) {
                try {
                    initialFormData = new JSONObject(getArguments().getString("initialFormData"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // From here on, setup reads initialFormData directly, so the initialFormData argument
            // is required. optString gives "" for a missing key, which leaves the name boxes
            // empty.
            etFirstName.setText(initialFormData.optString("firstName"));
            etLastName.setText(initialFormData.optString("lastName"));

            // The spouse section shows only for cover values 1 and 3. A missing key reads as 0, so
            // the section is hidden.
            if(initialFormData.optInt("spinnerLikeToCover")==1 || initialFormData.optInt("spinnerLikeToCover")==3){
                layoutSpouse.setVisibility(View.VISIBLE);
            }
            else{
                layoutSpouse.setVisibility(View.GONE);
            }

            // Each kid row shows when the kid count reaches its index. For a count of 2, rows 1
            // and 2 are visible and rows 3 and 4 are gone. A count of 0 or a missing key hides all
            // four.
            if(initialFormData.optInt("spinnerNumberOfKids")>=1){
                layoutKid1.setVisibility(View.VISIBLE);
            }
            else{
                layoutKid1.setVisibility(View.GONE);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=2){
                layoutKid2.setVisibility(View.VISIBLE);
            }
            else{
                layoutKid2.setVisibility(View.GONE);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=3){
                layoutKid3.setVisibility(View.VISIBLE);
            }
            else{
                layoutKid3.setVisibility(View.GONE);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=4){
                layoutKid4.setVisibility(View.VISIBLE);
            }
            else{
                layoutKid4.setVisibility(View.GONE);
            }


            layoutGeneral.setVisibility(View.VISIBLE);


            // The movement method must be set for the anchor in the HTML text to respond to taps.
            // Without it the link text shows but does nothing.
            tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
            tvTerms.setText(Html.fromHtml("I have clearly read, understood and agree with the " +
                    "<a href='https://insurance-docs.example/JI/family healthcare.pdf'>Terms and Conditions</a>" +
                    " of Jubilee General's Family HealthCare Policy and I am aware of" +
                    " the waiting period of 30 days according to which this policy shall " +
                    "not cover any expenses during the first 30 days from inception of policy," +
                    " except from accidental injuries. This waiting period shall not be applicable" +
                    " on the subsequent consecutive renewals."));
            // Cleared only after setup succeeds, so later calls take the reuse path.
            viewCreated = false;
        }

        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText(paramsData.optString("option_title"));
        ((PatientLoginMainActivity)getActivity()).showEmergency = true;

        return mFragView;
    }

    /**
     * Opens the activity's date dialog for the applicant's CNIC issue date, passing a calendar set
     * to the current time.
     */
    @onClick
    public void etCNICIssueDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        ((ParentActivity) getActivity()).showDateDialogue(etCNICIssueDate, null, calendar);
    }

    /**
     * Same dialog for the spouse's issue date. Null is passed where the applicant version passes a
     * calendar.
     */
    @onClick
    public void etCNICIssueDate2() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        ((ParentActivity) getActivity()).showDateDialogue(etCNICIssueDate2, null, null);
    }

    /**
     * Captures every input, then checks the conditions in order. The first failing check shows a
     * toast, usually moves focus to the field, and stops there. submit runs only when all checks
     * pass and the terms box is ticked.
     */
    @onClick
    public void btnSignIn() {
        firstName = etFirstName.getText().toString();
        lastName = etLastName.getText().toString();
        cnic = etCNIC.getText().toString();
        cnicIssueDate = etCNICIssueDate.getText().toString();
        residentialAddress = etResidentialAddress.getText().toString();
        firstName2 = etFirstName2.getText().toString();
        lastName2 = etLastName2.getText().toString();
        cnic2 = etCNIC2.getText().toString();
        cnicIssueDate2 = etCNICIssueDate2.getText().toString();
        firstName3 = etFirstName3.getText().toString();
        lastName3 = etLastName3.getText().toString();
        firstName4 = etFirstName4.getText().toString();
        lastName4 = etLastName4.getText().toString();
        firstName5 = etFirstName5.getText().toString();
        lastName5 = etLastName5.getText().toString();
        firstName6 = etFirstName6.getText().toString();
        lastName6 = etLastName6.getText().toString();
        // Position 0 is the placeholder, so a spinner left on it yields "" and fails the isEntered
        // check below.
        selectedGender = spinnerGender.getSelectedItemPosition() > 0 ? spinnerGender.getSelectedItem().toString() : "";
        selectedReferredBy = spinnerReferredBy.getSelectedItemPosition() > 0 ? spinnerReferredBy.getSelectedItem().toString() : "";
        selectedOccupation = spinnerOccupation.getSelectedItemPosition() > 0 ? spinnerOccupation.getSelectedItem().toString() : "";
        selectedRelationShipKid1 = spinnerRelationshipKid1.getSelectedItemPosition() > 0 ? spinnerRelationshipKid1.getSelectedItem().toString() : "";
        selectedRelationShipKid2 = spinnerRelationshipKid2.getSelectedItemPosition() > 0 ? spinnerRelationshipKid2.getSelectedItem().toString() : "";
        selectedRelationShipKid3 = spinnerRelationshipKid3.getSelectedItemPosition() > 0 ? spinnerRelationshipKid3.getSelectedItem().toString() : "";
        selectedRelationShipKid4 = spinnerRelationshipKid4.getSelectedItemPosition() > 0 ? spinnerRelationshipKid4.getSelectedItem().toString() : "";

        if(!(isEntered(firstName))){
            showToast("Enter First Name");
            etFirstName.requestFocus();
        }
        else if(!(isEntered(lastName))){
            showToast("Enter Last Name");
            etLastName.requestFocus();
        }
        else if(!(isEntered(cnic))){
            showToast("Enter CNIC");
            etCNIC.requestFocus();
        }
        else if(!(cnic.length()==13)){
            showToast("Enter Proper CNIC");
            etCNIC.requestFocus();
        }
        else if(!(isEntered(cnicIssueDate))){
            showToast("Enter CNIC Issue Date");
        }
        else if(!(isEntered(selectedGender))){
            showToast("Select Gender");
        }
        else if(!(isEntered(residentialAddress))){
            showToast("Enter Residential Address");
            etResidentialAddress.requestFocus();
        }
        else if(!(isEntered(selectedReferredBy))){
            showToast("Select Referred By");
        }
        else if(!(isEntered(selectedOccupation))){
            showToast("Select Occupation");
        }
        else if((initialFormData.optInt("spinnerLikeToCover")==1 || initialFormData.optInt("spinnerLikeToCover")==3) && !(isEntered(firstName2))){
            showToast("Enter First Name of Spouse");
            etFirstName2.requestFocus();
        }
        else if((initialFormData.optInt("spinnerLikeToCover")==1 || initialFormData.optInt("spinnerLikeToCover")==3) && !(isEntered(lastName2))){
            showToast("Enter Last Name of Spouse");
            etLastName2.requestFocus();
        }
        else if((initialFormData.optInt("spinnerLikeToCover")==1 || initialFormData.optInt("spinnerLikeToCover")==3) && !(isEntered(cnic2))){
            showToast("Enter CNIC of Spouse");
            etCNIC2.requestFocus();
        }
        else if((initialFormData.optInt("spinnerLikeToCover")==1 || initialFormData.optInt("spinnerLikeToCover")==3) && !(cnic2.length()==13)){
            showToast("Enter Proper CNIC of Spouse");
            etCNIC2.requestFocus();
        }
        else if((initialFormData.optInt("spinnerLikeToCover")==1 || initialFormData.optInt("spinnerLikeToCover")==3) && !(isEntered(cnicIssueDate2))){
            showToast("Enter CNIC Issue Date of Spouse");
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=1 && !(isEntered(firstName3))){
            showToast("Enter First Name of Kid 1");
            etFirstName3.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=1 && !(isEntered(lastName3))){
            showToast("Enter Last Name of Kid 1");
            etLastName3.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=1 && !(isEntered(selectedRelationShipKid1))){
            showToast("Select Relationship of Kid 1");
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=2 && !(isEntered(firstName4))){
            showToast("Enter First Name of Kid 2");
            etFirstName4.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=2 && !(isEntered(lastName4))){
            showToast("Enter Last Name of Kid 2");
            etLastName4.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=2 && !(isEntered(selectedRelationShipKid2))){
            showToast("Select Relationship of Kid 2");
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=3 && !(isEntered(firstName5))){
            showToast("Enter First Name of Kid 3");
            etFirstName5.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=3 && !(isEntered(lastName5))){
            showToast("Enter Last Name of Kid 3");
            etLastName5.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=3 && !(isEntered(selectedRelationShipKid3))){
            showToast("Select Relationship of Kid 3");
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=4 && !(isEntered(firstName6))){
            showToast("Enter First Name of Kid 4");
            etFirstName6.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=4 && !(isEntered(lastName6))){
            showToast("Enter Last Name of Kid 4");
            etLastName6.requestFocus();
        }
        else if(initialFormData.optInt("spinnerLikeToCover")>1 && initialFormData.optInt("spinnerNumberOfKids")>=4 && !(isEntered(selectedRelationShipKid4))){
            showToast("Select Relationship of Kid 4");
        }
        else if(!(chkBox.isChecked())){
            showToast("Please agree with the Terms and Conditions");
        }
        else {
            submit();
        }

    }

    /**
     * Fills the gender spinner. Rebuilding the list each time replaces any earlier adapter, which
     * resets the selection to the placeholder.
     */
    public void AddSpinnerGender() {
        spinnerGender = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerGender);

        // Spinner Drop down elements
        degree = new ArrayList<String>();

        degree.add("--Select--");
        degree.add("Male");
        degree.add("Female");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<String>(getContext(),
                R.layout.view_layout3, degree);

        // Drop down layout style
        dataAdapter4
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerGender.setAdapter(dataAdapter4);
    }

    /**
     * Fills the referred-by spinner. btnSignIn requires any entry after the placeholder.
     */
    public void AddSpinnerReferredBy() {
        spinnerReferredBy = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerReferredBy);

        // Spinner Drop down elements
        referredBy = new ArrayList<String>();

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

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter5 = new ArrayAdapter<String>(getContext(),
                R.layout.view_layout3, referredBy);

        // Drop down layout style
        dataAdapter5
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerReferredBy.setAdapter(dataAdapter5);
    }

    /**
     * Fills the occupation spinner. The chosen text is later sent as insurance_occupation in
     * formData.
     */
    public void AddSpinnerOccupation() {
        spinnerOccupation = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerOccupation);

        // Spinner Drop down elements
        occupation = new ArrayList<String>();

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

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter6 = new ArrayAdapter<String>(getContext(),
                R.layout.view_layout3, occupation);

        // Drop down layout style
        dataAdapter6
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerOccupation.setAdapter(dataAdapter6);
    }

    /**
     * Fills the relationship spinner for kid 1. The "Son" and "Daughter" text here must match the
     * "Son" check in goToNextScreen, which sets the kid's gender.
     */
    public void AddSpinnerRelationshipKid1() {
        spinnerRelationshipKid1 = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerRelationshipKid1);

        // Spinner Drop down elements
        relationshipKid1 = new ArrayList<>();

        relationshipKid1.add("--Select--");
        relationshipKid1.add("Son");
        relationshipKid1.add("Daughter");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<>(getContext(),
                R.layout.view_layout3, relationshipKid1);

        // Drop down layout style
        dataAdapter1
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerRelationshipKid1.setAdapter(dataAdapter1);
    }

    /**
     * Same setup for kid 2, with its own list and adapter.
     */
    public void AddSpinnerRelationshipKid2() {
        spinnerRelationshipKid2 = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerRelationshipKid2);

        // Spinner Drop down elements
        relationshipKid2 = new ArrayList<>();

        relationshipKid2.add("--Select--");
        relationshipKid2.add("Son");
        relationshipKid2.add("Daughter");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>(getContext(),
                R.layout.view_layout3, relationshipKid2);

        // Drop down layout style
        dataAdapter2
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerRelationshipKid2.setAdapter(dataAdapter2);
    }

    /**
     * Same setup for kid 3, with its own list and adapter.
     */
    public void AddSpinnerRelationshipKid3() {
        spinnerRelationshipKid3 = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerRelationshipKid3);

        // Spinner Drop down elements
        relationshipKid3 = new ArrayList<>();

        relationshipKid3.add("--Select--");
        relationshipKid3.add("Son");
        relationshipKid3.add("Daughter");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<>(getContext(),
                R.layout.view_layout3, relationshipKid3);

        // Drop down layout style
        dataAdapter3
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerRelationshipKid3.setAdapter(dataAdapter3);
    }

    /**
     * Same setup for kid 4, with its own list and adapter.
     */
    public void AddSpinnerRelationshipKid4() {
        spinnerRelationshipKid4 = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerRelationshipKid4);

        // Spinner Drop down elements
        relationshipKid4 = new ArrayList<>();

        relationshipKid4.add("--Select--");
        relationshipKid4.add("Son");
        relationshipKid4.add("Daughter");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<>(getContext(),
                R.layout.view_layout3, relationshipKid4);

        // Drop down layout style
        dataAdapter4
                .setDropDownViewResource(R.layout.view_layout4);

        // attaching data adapter to spinner
        spinnerRelationshipKid4.setAdapter(dataAdapter4);
    }

    /**
     * Posts the applicant's CNIC to the cnicstatus endpoint. The reply decides whether the flow
     * goes straight on or asks about tax first.
     */
    public void submit(){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("warmer", false);
        map.put("cnic", cnic);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity) getActivity();
        // putAll runs after the two puts above, so any warmer or cnic key in the shared
        // credentials map replaces the values set here.
        map.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrlNew, "cnicstatus", true, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resp) {
                try {
                    JSONObject mainObj = new JSONObject(resp.toString());

                    // Either spelling of the key with "Invalid token" raises the shared expired
                    // flag.
                    if (mainObj.has("description") && mainObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (mainObj.has("Description") && mainObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    // The flag is static, so a value already set elsewhere also stops the flow
                    // here before any status is read.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // A "failed" Description ends the flow with no navigation and no message.
                    if (mainObj.has("Description") && mainObj.get("Description").toString().equals("failed")) {

                    } else {
                        // Only the exact text "Filer" skips the dialog. A different status, or no
                        // cnicStatus key, leads to confirmSubmit.
                        if (mainObj.has("cnicStatus") && mainObj.get("cnicStatus").toString().equals("Filer")) {
                            goToNextScreen(mainObj);
                        } else {
                            confirmSubmit(mainObj);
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

    public void confirmSubmit(final JSONObject mainObj) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so back or an outside tap cannot close it. The user must pick YES or NO.
        builder.setCancelable(false);
        // A missing selection_price reads as 0, which makes the amount 0. The untaxed price is
        // kept from the first read, since YES replaces selection_price with the taxed amount.
        if (untaxedPrice == null) {
            untaxedPrice = paramsData.optInt("selection_price");
        }
        // Integer arithmetic truncates the 4% part. With 1250, the tax is 50 and the total 1300.
        // With 999, 3996 / 100 gives 39, so the total is 1038.
        int price = untaxedPrice;
        final int amount1 = price + price * 4 / 100;

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();

                try {
                    // The full total, not only the 4% part, is stored under tax, totalpayment and
                    // selection_price. goToNextScreen then uses it for itemprice, itemtotal and
                    // the filer tax fields.
                    paramsData.put("tax", amount1);
                    paramsData.put("tax", amount1);
                    paramsData.put("totalpayment", amount1);
                    paramsData.put("selection_price", amount1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                goToNextScreen(mainObj);
            }
        });

        // NO only closes the dialog. Nothing changes in paramsData, so the user can press sign-in
        // again.
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        // The message shows the computed total.
        builder.setMessage("Current CNIC status is non Filer. After 4% tax, the final amount will be " + amount1 + ". Do you want to continue?");
        builder.show();
    }

    /**
     * Builds one JSON object per possible insured person, adds only the people that apply to an
     * array, and writes that array plus the price and SKU fields into formData before opening the
     * billing screen.
     */
    public void goToNextScreen(JSONObject mainObj) {
        try {
            // cnic is always 13 digits here, having passed btnSignIn's check. Each new press reads
            // it again from the text box, so an already formatted value is never formatted twice.
            cnic = setCnicFormat(cnic);
            // Spouse CNIC is only filled in when a spouse is covered
            if (cnic2 != null && cnic2.length() == 13) {
                cnic2 = setCnicFormat(cnic2);
            }

            JSONObject jo1 = new JSONObject();
            jo1.put("firstname", firstName);
            jo1.put("lastname", lastName);
            jo1.put("cnic", cnic);
            jo1.put("insuranceCnicIssueDate", cnicIssueDate);
            jo1.put("dob", initialFormData.optString("dob"));
            jo1.put("email", initialFormData.optString("email"));
            jo1.put("mobile", initialFormData.optString("phoneNumber"));
            jo1.put("gender", selectedGender);
            jo1.put("type", "Customer");
            jo1.put("address", residentialAddress);

            JSONObject jo2 = new JSONObject();
            // Cover value 2 blanks every spouse field. The object is then left out of the array
            // anyway.
            jo2.put("firstname", initialFormData.optInt("spinnerLikeToCover")==2 ? "" : firstName2);
            jo2.put("lastname", initialFormData.optInt("spinnerLikeToCover")==2 ? "" : lastName2);
            jo2.put("cnic", initialFormData.optInt("spinnerLikeToCover")==2 ? "" : cnic2);
            jo2.put("dob", initialFormData.optInt("spinnerLikeToCover")==2 ? "" : initialFormData.optString("spouseDOB"));
            jo2.put("relationship", "Spouse");
            jo2.put("type", "Spouse");
            // The spouse's gender is the opposite of the applicant's. "Male" gives Female, and any
            // other value, which can only be "Female" after validation, gives Male.
            if(selectedGender.equals("Male")){
                jo2.put("gender", "Female");
            }
            else{
                jo2.put("gender", "Male");
            }


            JSONObject jo3 = new JSONObject();
            // Kid fields are filled only when the kid count reaches that kid, otherwise "". Gender
            // is still derived, and an empty relationship maps to Female, but such an object is
            // never added below.
            jo3.put("firstname", initialFormData.optInt("spinnerNumberOfKids")>=1 ? firstName3 : "");
            jo3.put("lastname", initialFormData.optInt("spinnerNumberOfKids")>=1 ? lastName3 : "");
            jo3.put("dob", initialFormData.optInt("spinnerNumberOfKids")>=1 ? initialFormData.optString("kid1DOB") : "");
            jo3.put("relationship", initialFormData.optInt("spinnerNumberOfKids")>=1 ? selectedRelationShipKid1 : "");
            jo3.put("type", "Kid1");
            if(selectedRelationShipKid1.equals("Son")){
                jo3.put("gender", "Male");
            }
            else{
                jo3.put("gender", "Female");
            }

            JSONObject jo4 = new JSONObject();
            jo4.put("firstname", initialFormData.optInt("spinnerNumberOfKids")>=2 ? firstName4 : "");
            jo4.put("lastname", initialFormData.optInt("spinnerNumberOfKids")>=2 ? lastName4 : "");
            jo4.put("dob", initialFormData.optInt("spinnerNumberOfKids")>=2 ? initialFormData.optString("kid2DOB") : "");
            jo4.put("relationship", initialFormData.optInt("spinnerNumberOfKids")>=2 ? selectedRelationShipKid2 : "");
            jo4.put("type", "Kid2");
            if(selectedRelationShipKid2.equals("Son")){
                jo4.put("gender", "Male");
            }
            else{
                jo4.put("gender", "Female");
            }


            JSONObject jo5 = new JSONObject();
            jo5.put("firstname", initialFormData.optInt("spinnerNumberOfKids")>=3 ? firstName5 : "");
            jo5.put("lastname", initialFormData.optInt("spinnerNumberOfKids")>=3 ? lastName5 : "");
            jo5.put("dob", initialFormData.optInt("spinnerNumberOfKids")>=3 ? initialFormData.optString("kid3DOB") : "");
            jo5.put("relationship", initialFormData.optInt("spinnerNumberOfKids")>=3 ? selectedRelationShipKid3 : "");
            jo5.put("type", "Kid3");
            if(selectedRelationShipKid3.equals("Son")){
                jo5.put("gender", "Male");
            }
            else{
                jo5.put("gender", "Female");
            }

            JSONObject jo6 = new JSONObject();
            jo6.put("firstname", initialFormData.optInt("spinnerNumberOfKids")>=4 ? firstName6 : "");
            jo6.put("lastname", initialFormData.optInt("spinnerNumberOfKids")>=4 ? lastName6 : "");
            jo6.put("dob", initialFormData.optInt("spinnerNumberOfKids")>=4 ? initialFormData.optString("kid4DOB") : "");
            jo6.put("relationship", initialFormData.optInt("spinnerNumberOfKids")>=4 ? selectedRelationShipKid4 : "");
            jo6.put("type", "Kid4");
            if(selectedRelationShipKid4.equals("Son")){
                jo6.put("gender", "Male");
            }
            else{
                jo6.put("gender", "Female");
            }

            // The array order is fixed: applicant, then spouse unless cover is 2, then kids up to
            // the count. Cover 3 with 2 kids gives [jo1, jo2, jo3, jo4]. Cover 2 with 0 kids gives
            // only [jo1].
            JSONArray insuredDetails = new JSONArray();

            insuredDetails.put(jo1);

            if(initialFormData.optInt("spinnerLikeToCover")!=2){
                insuredDetails.put(jo2);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=1){
                insuredDetails.put(jo3);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=2){
                insuredDetails.put(jo4);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=3){
                insuredDetails.put(jo5);
            }

            if(initialFormData.optInt("spinnerNumberOfKids")>=4){
                insuredDetails.put(jo6);
            }


            // formData is changed in place, so it must have been supplied in the arguments. A
            // missing paramsData key reads as "" or 0.
            formData.put("start_limit", paramsData.optString("start_limit"));
            formData.put("end_limit", paramsData.optString("end_limit"));
            formData.put("type", "simple");
            formData.put("sku", paramsData.optString("selection_sku"));
            formData.put("quantity", 1);
            formData.put("itemprice", paramsData.optInt("selection_price"));
            formData.put("itemtotal", paramsData.optInt("selection_price"));
            // On the filer path no tax key is normally set, so both tax fields default to "0".
            // After YES in the dialog, they carry the full taxed total.
            formData.put("filer_tax_total", paramsData.optString("tax", "0"));
            formData.put("filer_tax_per_item", paramsData.optString("tax", "0"));
            formData.put("filer_tax_status", mainObj.optString("cnicStatus"));
            formData.put("parentsku", paramsData.optString("bundle_sku"));
            formData.put("insurance_myself", "Personal");
            formData.put("insurance_occupation", selectedOccupation);
            formData.put("sum_insured", paramsData.optInt("sum_insured"));
            formData.put("customer_detail", insuredDetails);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSON error above is only printed, and navigation still happens with whatever formData
        // holds by then.
        BillingPayment fragment = new BillingPayment();
        Bundle args = new Bundle();
        // paramsData and formData go across as JSON strings, and the isJubilee flag marks the
        // order for the billing screen.
        args.putInt("isJubilee", 1);
        args.putSerializable("data", paramsData.toString());
        args.putSerializable("formData", formData.toString());
        fragment.setArguments(args);
        ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "BillingPayment");
    }

    // Formats a 13-digit CNIC as XXXXX-XXXXXXX-X
    public String setCnicFormat(String cnic){
        // The caller must pass at least 13 characters, or substring throws. For example,
        // "1234512345671" becomes "12345-1234567-1".
        return cnic.substring(0,5) + "-" + cnic.substring(5,12) + "-" + cnic.substring(12,13);
    }
}

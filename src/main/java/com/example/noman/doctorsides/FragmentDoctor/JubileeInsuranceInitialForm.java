/*
 * Collects an applicant's details for an insurance quote, checks them, asks the server for
 * matching products and, when some come back, opens the plans screen with the form data.
 * onCreateView builds the form once: it reads the category JSON and a position argument, remaps
 * that position, and uses it to choose which sections and spinner options appear. Two spinner
 * listeners then show or hide the spouse, kid and include rows as choices change. btnSignIn copies
 * every field into string fields, validates them in a fixed order and calls GetAllDoctorsLambda,
 * whose response handler reuses those strings and spinner indices to build the arguments for
 * JubileeInsurancePlans.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.android.volley.Request;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JubileeInsuranceInitialForm extends ParentFragment {

    /**
     * Category JSON parsed from the "data" argument; its "id" picks the server category and
     * age-range message, and its "name" becomes the toolbar title.
     */
    public JSONObject paramsData;
    /**
     * True until the first onCreateView finishes. Later calls skip inflation and listener setup
     * and return the same mFragView, so entered values and spinner choices survive returning to
     * this fragment.
     */
    boolean viewCreated = true;
    /**
     * Form variant after the remap in onCreateView. It stays -1 when no "position" argument is
     * given, and then no variant section or like-to-cover option besides the placeholder appears.
     */
    int selectedPosition = -1;
    /**
     * Snapshots of the inputs taken in btnSignIn; the response handler reads these, not the live
     * views, when it builds initialFormData.
     */
    String firstName = "",lastName = "",dob = "",phoneNumber = "",email = "",wouldLikeToEnsure = "",seekInsuranceFor = "",spouseDOB = "",selectedMemberDOB = "";
    String kid1DOB = "",kid2DOB = "",kid3DOB = "",kid4DOB = "",selectedLikeToCover = "",selectedNumberOfKids = "",selectedWouldLikeToInclude = "";

    @view
    public AppCompatEditText etFirstName;
    @view
    public AppCompatEditText etLastName;
    @view
    public AppCompatEditText etDOB;
    @view
    public AppCompatEditText etPhoneNumber;
    @view
    public AppCompatEditText etEmail;
    @view
    public AppCompatEditText etWouldLikeToEnsure;
    @view
    public AppCompatEditText etSeekInsuranceFor;
    @view
    public AppCompatEditText etSpouseDOB;
    @view
    public AppCompatEditText etSelectedMemberDOB;
    @view
    public AppCompatEditText etKid1DOB;
    @view
    public AppCompatEditText etKid2DOB;
    @view
    public AppCompatEditText etKid3DOB;
    @view
    public AppCompatEditText etKid4DOB;
    @view
    public LinearLayout layoutSpouseDOB;
    @view
    public LinearLayout layoutKids;
    @view
    public LinearLayout layoutKid1;
    @view
    public LinearLayout layoutKid2;
    @view
    public LinearLayout layoutKid3;
    @view
    public LinearLayout layoutKid4;
    @view
    public LinearLayout layoutNumberOfKids;
    @view
    public LinearLayout layoutWouldLikeToInclude;

    @view
    public LinearLayout layoutType0;
    @view
    public LinearLayout layoutType1;
    @view
    public LinearLayout layoutType2;
    @view
    public LinearLayout layoutType2Spinner;
    @view
    public LinearLayout layoutType4;
    @view
    public AppCompatTextView btnSignIn;
    @view
    public AppCompatTextView tvTax;

    @view
    public AppCompatSpinner spinnerLikeToCover;
    /**
     * Holds the whole response of the last product request that passed the token check.
     */
    public JSONObject jsonObjectFull;
    @view
    public AppCompatSpinner spinnerWouldLikeToInclude;
    @view
    public AppCompatSpinner spinnerNumberOfKids;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated){
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.jubilee_insurance_initial_form, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // A "data" string that is not valid JSON is only printed, leaving paramsData unset.
            if (getArguments()!=null){
                if (getArguments().containsKey("data")){
                    try {
                        paramsData = new JSONObject(getArguments().getString("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (getArguments()!=null){
                if (getArguments().containsKey("position")){
                    selectedPosition = getArguments().getInt("position");
                }
            }



            // Swaps incoming positions so they match the variant numbers used below. For example,
            // an incoming 3 becomes 4 (parents layout), 4 becomes 5 (single-option spinner) and 5
            // becomes 3 (critical illness with prefilled text).
            if(selectedPosition==3) selectedPosition=4; else if(selectedPosition==4) selectedPosition=5; else if(selectedPosition==5) selectedPosition=3;

            // Starts from the base section alone, so each variant below only has to switch on what
            // it needs.
            layoutType0.setVisibility(View.VISIBLE);
            layoutType1.setVisibility(View.GONE);
            layoutType2.setVisibility(View.GONE);
            layoutType2Spinner.setVisibility(View.GONE);
            layoutType4.setVisibility(View.GONE);
            layoutWouldLikeToInclude.setVisibility(View.GONE);

            // Variants 1 and 3 show the fixed-text section; 2, 4 and 5 show the like-to-cover
            // spinner instead.
            if(selectedPosition==1||selectedPosition==3){
                layoutType1.setVisibility(View.VISIBLE);
            }else if(selectedPosition==2||selectedPosition==4||selectedPosition==5){
                layoutType2Spinner.setVisibility(View.VISIBLE);
            }

            // Variants 1 and 3 prefill the two descriptive fields, and btnSignIn later sends these
            // texts on in initialFormData.
            if(selectedPosition==1){
                etWouldLikeToEnsure.setText("myself");
                etSeekInsuranceFor.setText("health and hospitalizations");
            }else if(selectedPosition==2){
                layoutType2.setVisibility(View.VISIBLE);
            }else if(selectedPosition==3){
                etWouldLikeToEnsure.setText("myself");
                etSeekInsuranceFor.setText("critical illnesses");
            }else if(selectedPosition==4){
                layoutType4.setVisibility(View.VISIBLE);
                layoutWouldLikeToInclude.setVisibility(View.GONE);
            }

            // Options for both spinners depend on selectedPosition, so this must run after the
            // remap. The number-of-kids list also reads the like-to-cover selection, so the order
            // of these two calls matters.
            AddSpinnerLikeToCover();
            AddSpinnerNumberOfKids();

            // Reacts to each like-to-cover choice. For variant 2, index 1 (Spouse) shows the
            // spouse DOB, 2 (Kids) shows the kid count, and 3 (Spouse & Kids) shows both.
            spinnerLikeToCover.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View arg1,
                                           int position, long id) {

                    if(selectedPosition==2){

                        // Hides the kid rows on every change; they come back only through the
                        // number-of-kids listener.
                        layoutKids.setVisibility(View.GONE);


                        if(position==0){
                            layoutSpouseDOB.setVisibility(View.GONE);
                            layoutNumberOfKids.setVisibility(View.GONE);
                        }else if(position==1){
                            layoutSpouseDOB.setVisibility(View.VISIBLE);
                            layoutNumberOfKids.setVisibility(View.GONE);
                        }else if(position==2){
                            layoutSpouseDOB.setVisibility(View.GONE);
                            layoutNumberOfKids.setVisibility(View.VISIBLE);
                            // Resetting the count to the placeholder, when it was something else,
                            // fires the count listener with position 0, which hides all four kid
                            // rows.
                            spinnerNumberOfKids.setSelection(0);
                        }else if(position==3){
                            layoutSpouseDOB.setVisibility(View.VISIBLE);
                            layoutNumberOfKids.setVisibility(View.VISIBLE);
                            spinnerNumberOfKids.setSelection(0);
                        }

                    }else if(selectedPosition==4){
                        if(position>0&&position!=3) {
                            layoutWouldLikeToInclude.setVisibility(View.VISIBLE);
                            AddSpinnerWouldLikeToInclude();
                        } else
                            layoutWouldLikeToInclude.setVisibility(View.GONE);
                    }


                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // For variant 2, count index n shows kid rows 1 to n. For example, index 3 shows rows
            // 1–3 and hides row 4; index 0 hides the whole kid section.
            spinnerNumberOfKids.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View arg1,
                                           int position, long id) {
                    if(selectedPosition==2) {
                        if (position == 0) {
                            layoutKids.setVisibility(View.GONE);
                            layoutKid1.setVisibility(View.GONE);
                            layoutKid2.setVisibility(View.GONE);
                            layoutKid3.setVisibility(View.GONE);
                            layoutKid4.setVisibility(View.GONE);
                        } else if (position == 1) {
                            layoutKids.setVisibility(View.VISIBLE);
                            layoutKid1.setVisibility(View.VISIBLE);
                            layoutKid2.setVisibility(View.GONE);
                            layoutKid3.setVisibility(View.GONE);
                            layoutKid4.setVisibility(View.GONE);
                        } else if (position == 2) {
                            layoutKids.setVisibility(View.VISIBLE);
                            layoutKid1.setVisibility(View.VISIBLE);
                            layoutKid2.setVisibility(View.VISIBLE);
                            layoutKid3.setVisibility(View.GONE);
                            layoutKid4.setVisibility(View.GONE);
                        } else if (position == 3) {
                            layoutKids.setVisibility(View.VISIBLE);
                            layoutKid1.setVisibility(View.VISIBLE);
                            layoutKid2.setVisibility(View.VISIBLE);
                            layoutKid3.setVisibility(View.VISIBLE);
                            layoutKid4.setVisibility(View.GONE);
                        } else if (position == 4) {
                            layoutKids.setVisibility(View.VISIBLE);
                            layoutKid1.setVisibility(View.VISIBLE);
                            layoutKid2.setVisibility(View.VISIBLE);
                            layoutKid3.setVisibility(View.VISIBLE);
                            layoutKid4.setVisibility(View.VISIBLE);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Set last so that a later onCreateView, such as after back navigation, skips all of
            // the setup above.
            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(paramsData.optString("name"));
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        return mFragView;
    }

    /**
     * Each DOB tap opens ParentActivity's date dialogue with the field to fill. Only the spouse
     * picker passes a Calendar set to now as the second argument; the applicant, member and kid
     * pickers pass null for both trailing arguments.
     */
    @onClick
    public void etDOB(){
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date()); // Current time
        minDate.add(Calendar.DATE,-1);
        ((ParentActivity) getActivity()).showDateDialogue( etDOB,null,null);
    }

    @onClick
    public void etSpouseDOB(){
        Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(new Date()); // Current time
        ((ParentActivity) getActivity()).showDateDialogue( etSpouseDOB,maxDate,null);
    }

    @onClick
    public void etSelectedMemberDOB(){
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date()); // Current time
        minDate.add(Calendar.DATE,-1);
        ((ParentActivity) getActivity()).showDateDialogue( etSelectedMemberDOB,null,null);
    }

    /**
     * The kid pickers differ only in the target field; their rows are shown by the number-of-kids
     * listener.
     */
    @onClick
    public void etKid1DOB(){
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date()); // Current time
        minDate.add(Calendar.DATE,-1);
        ((ParentActivity) getActivity()).showDateDialogue( etKid1DOB,null,null);
    }

    @onClick
    public void etKid2DOB(){
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date()); // Current time
        minDate.add(Calendar.DATE,-1);
        ((ParentActivity) getActivity()).showDateDialogue( etKid2DOB,null,null);
    }

    @onClick
    public void etKid3DOB(){
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date()); // Current time
        minDate.add(Calendar.DATE,-1);
        ((ParentActivity) getActivity()).showDateDialogue( etKid3DOB,null,null);
    }

    @onClick
    public void etKid4DOB(){
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date()); // Current time
        minDate.add(Calendar.DATE,-1);
        ((ParentActivity) getActivity()).showDateDialogue( etKid4DOB,null,null);
    }


    @onClick
    public void btnSignIn() {
        // Copies every field, including ones in hidden sections, so the later checks and the
        // handoff all see one snapshot.
        firstName = etFirstName.getText().toString();
        lastName = etLastName.getText().toString();
        dob = etDOB.getText().toString();
        phoneNumber = etPhoneNumber.getText().toString();
        email = etEmail.getText().toString();
        wouldLikeToEnsure = etWouldLikeToEnsure.getText().toString();
        seekInsuranceFor = etSeekInsuranceFor.getText().toString();
        spouseDOB = etSpouseDOB.getText().toString();
        selectedMemberDOB = etSelectedMemberDOB.getText().toString();
        kid1DOB = etKid1DOB.getText().toString();
        kid2DOB = etKid2DOB.getText().toString();
        kid3DOB = etKid3DOB.getText().toString();
        kid4DOB = etKid4DOB.getText().toString();
        // Index 0 is the "--Select--" placeholder, so it becomes an empty string and fails the
        // isEntered checks below.
        selectedLikeToCover = spinnerLikeToCover.getSelectedItemPosition()>0?spinnerLikeToCover.getSelectedItem().toString():"";
        selectedNumberOfKids = spinnerNumberOfKids.getSelectedItemPosition()>0?spinnerNumberOfKids.getSelectedItem().toString():"";
        selectedWouldLikeToInclude = spinnerWouldLikeToInclude.getSelectedItemPosition()>0?spinnerWouldLikeToInclude.getSelectedItem().toString():"";

        String emailRegex = "^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+";
        // Compiles the given regular expression into a pattern.
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(email);


        // Checks run in order and only the first failure is reported, with one toast; the request
        // is sent only when every check passes.
        if (!isEntered(firstName)) {
            showToast("Enter First Name");
            etFirstName.requestFocus();
        } else if (!isEntered(lastName)) {
            showToast("Enter Last Name");
            etLastName.requestFocus();
        }  else if (!isEntered(dob)) {
            showToast("Enter Date of Birth");
        } else if (!isEntered(phoneNumber)) {
            showToast("Enter Mobile Number");
            etPhoneNumber.requestFocus();
        } else if (phoneNumber.length()!=11) {
            showToast("Enter Valid Mobile Number");
            etPhoneNumber.requestFocus();
        }
        else if (!isEntered(email)) {
            showToast("Enter Email");
            etEmail.requestFocus();
        }
        else if (!matcher.matches()) {
            showToast("Enter Proper Email");
            etEmail.requestFocus();
        }

        else if ((selectedPosition==2||selectedPosition==4||selectedPosition==5) && !isEntered(selectedLikeToCover)) {
            showToast("Select I would Like to Cover");
        }
        else if (selectedPosition==4&&(spinnerLikeToCover.getSelectedItemPosition()==1||spinnerLikeToCover.getSelectedItemPosition()==2) &&!isEntered(selectedWouldLikeToInclude)) {
            showToast("Select I Would Like to Include");
        }
        else if (selectedPosition==4 && !isEntered(selectedMemberDOB)) {
            showToast("Enter selected member DOB");
        }
        else if (selectedPosition==2 &&(spinnerLikeToCover.getSelectedItemPosition()==1||spinnerLikeToCover.getSelectedItemPosition()==3) && !isEntered(spouseDOB)) {
            showToast("Enter Spouse DOB");
        }
        else if (selectedPosition==2 &&spinnerLikeToCover.getSelectedItemPosition()>1 && !isEntered(selectedNumberOfKids)) {
            showToast("Select Number of Kids");
        }
        else if (selectedPosition==2 &&spinnerLikeToCover.getSelectedItemPosition()>1 &&spinnerNumberOfKids.getSelectedItemPosition()>=1 && !isEntered(kid1DOB)) {
            showToast("Enter Kid 1 DOB");
        }
        else if (selectedPosition==2 &&spinnerLikeToCover.getSelectedItemPosition()>1 &&spinnerNumberOfKids.getSelectedItemPosition()>=2 && !isEntered(kid2DOB)) {
            showToast("Enter Kid 2 DOB");
        }
        else if (selectedPosition==2 &&spinnerLikeToCover.getSelectedItemPosition()>1 &&spinnerNumberOfKids.getSelectedItemPosition()>=3 && !isEntered(kid3DOB)) {
            showToast("Enter Kid 3 DOB");
        }
        else if (selectedPosition==2 &&spinnerLikeToCover.getSelectedItemPosition()>1 &&spinnerNumberOfKids.getSelectedItemPosition()>=4 && !isEntered(kid4DOB)) {
            showToast("Enter Kid 4 DOB");
        }
        else {
            GetAllDoctorsLambda();
        }
    }



    ArrayList<String> ravellingWith;
    ArrayList<String> relationship;
    ArrayList<String> referredBy;
    ArrayList<String> numberOfKids;
    ArrayList<String> degree;
    /**
     * Option lists backing the spinners; each Add method replaces its list and adapter.
     */
    ArrayList<String> likeToCover;
    ArrayList<String> wouldLikeToInclude;
    /**
     * Also rebinds spinnerLikeToCover from the layout. Variant 2 gets three family options, 4 gets
     * parent options, 5 gets one, and any other variant only the placeholder.
     */
    public void AddSpinnerLikeToCover(){
        spinnerLikeToCover = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerLikeToCover);
        likeToCover = new ArrayList<String>();
        likeToCover.add("--Select--");

        if(selectedPosition==2) {
            likeToCover.add("Family with Spouse");
            likeToCover.add("Family with Kids");
            likeToCover.add("Family with Spouse & Kids");
        }else if(selectedPosition==4){
            likeToCover.add("Parents");
            likeToCover.add("Parents in Law");
            likeToCover.add("Myself (I'm a parent)");
        }else if(selectedPosition==5){
            likeToCover.add("Myself (I'm a female)");
        }
        ArrayAdapter<String> dataAdapterNumberOfKids = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, likeToCover);
        dataAdapterNumberOfKids.setDropDownViewResource(R.layout.view_layout4);
        spinnerLikeToCover.setAdapter(dataAdapterNumberOfKids);
    }

    /**
     * For variant 4 the options depend on the like-to-cover selection at call time; onCreateView
     * calls this right after that spinner gets its adapter.
     */
    public void AddSpinnerNumberOfKids(){

        spinnerNumberOfKids = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerNumberOfKids);
        numberOfKids = new ArrayList<String>();
        numberOfKids.add("--Select--");

        if(selectedPosition==2) {
            numberOfKids.add("1");
            numberOfKids.add("2");
            numberOfKids.add("3");
            numberOfKids.add("4");
        }else if(selectedPosition==4){
            if(spinnerLikeToCover.getSelectedItemPosition()==0){
                numberOfKids.add("My Father");
                numberOfKids.add("My Mother");
                numberOfKids.add("My Father in Law");
                numberOfKids.add("My Mother in Law");
            }else if(spinnerLikeToCover.getSelectedItemPosition()==1){
                numberOfKids.add("My Father");
                numberOfKids.add("My Mother");
            }else if(spinnerLikeToCover.getSelectedItemPosition()==2){
                numberOfKids.add("My Father in Law");
                numberOfKids.add("My Mother in Law");
            }
        }

        ArrayAdapter<String> dataAdapterNumberOfKids = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, numberOfKids);
        dataAdapterNumberOfKids.setDropDownViewResource(R.layout.view_layout4);
        spinnerNumberOfKids.setAdapter(dataAdapterNumberOfKids);
    }

    /**
     * Called each time variant 4's like-to-cover changes to Parents or Parents in Law, so the
     * options match it: index 1 lists father and mother, and index 2 lists the in-laws.
     */
    public void AddSpinnerWouldLikeToInclude(){

        spinnerWouldLikeToInclude = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerWouldLikeToInclude);
        wouldLikeToInclude = new ArrayList<String>();
        wouldLikeToInclude.add("--Select--");

        if(spinnerLikeToCover.getSelectedItemPosition()==0){
            wouldLikeToInclude.add("My Father");
            wouldLikeToInclude.add("My Mother");
            wouldLikeToInclude.add("My Father in Law");
            wouldLikeToInclude.add("My Mother in Law");
        }else if(spinnerLikeToCover.getSelectedItemPosition()==1){
            wouldLikeToInclude.add("My Father");
            wouldLikeToInclude.add("My Mother");
        }else if(spinnerLikeToCover.getSelectedItemPosition()==2){
            wouldLikeToInclude.add("My Father in Law");
            wouldLikeToInclude.add("My Mother in Law");
        }

        ArrayAdapter<String> dataAdapterWouldLikeToInclude = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, wouldLikeToInclude);
        dataAdapterWouldLikeToInclude.setDropDownViewResource(R.layout.view_layout4);
        spinnerWouldLikeToInclude.setAdapter(dataAdapterWouldLikeToInclude);
    }



    /**
     * Posts the quote request and, in its callback, decides between opening the plans screen and
     * showing a message.
     */
    public void GetAllDoctorsLambda() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("categoryId",paramsData.optInt("id"));
        params.put("warmer",false);

        // Category 9 prices by the selected member's DOB when one is given; other categories, or
        // an empty member DOB, use the applicant's DOB.
        if (paramsData.optInt("id")==9 && isEntered(selectedMemberDOB)) {
            params.put("dob",selectedMemberDOB);
        }else {
            params.put("dob",dob);
        }

        // Coverage type for variant 2: Spouse & Kids with three kids gives "B", Spouse & Kids with
        // four gives "C", and anything else gives "A". For example, Kids only with four kids still
        // gives "A". The response handler repeats this rule for the plans screen.
        if(selectedPosition==2){
            if(spinnerLikeToCover.getSelectedItemPosition()==3 && spinnerNumberOfKids.getSelectedItemPosition()==3){
                params.put("type","B");
            }else if(spinnerLikeToCover.getSelectedItemPosition()==3 && spinnerNumberOfKids.getSelectedItemPosition()==4){
                params.put("type","C");
            }else {
                params.put("type","A");
            }
        }

        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
        // Added last, so a credential entry with the same key as a form entry replaces it in the
        // request body.
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        CallService service = new CallService(Services.mainUrlNew, "getallproducts-ji", true, Request.Method.POST, new JSONObject(params),
                getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                JSONObject json = null;
                try {
                    json = new JSONObject(response.toString());
                    // The server may report an expired token under "description" or "Description".
                    // The static flag is then read even when this response did not set it, so a
                    // flag set earlier also stops here with the invalid-token message.
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    jsonObjectFull = json;



                    // A missing "data" object or "products" array is reported to the user below.
                    JSONObject data = jsonObjectFull.optJSONObject("data");
                    JSONArray products = data != null ? data.optJSONArray("products") : null;
                    // A non-empty products array leads to the plans screen; a missing array gives
                    // a retry toast; an empty one shows the category's age range.
                    if(products != null && products.length()>0){
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("firstName",firstName);
                            jsonObject.put("lastName",lastName);
                            jsonObject.put("dob",dob);
                            jsonObject.put("phoneNumber",phoneNumber);
                            jsonObject.put("email",email);
                            jsonObject.put("wouldLikeToEnsure",wouldLikeToEnsure);
                            jsonObject.put("seekInsuranceFor",seekInsuranceFor);
                            jsonObject.put("spouseDOB",spouseDOB);
                            jsonObject.put("selectedMemberDOB",selectedMemberDOB);
                            jsonObject.put("kid1DOB",kid1DOB);
                            jsonObject.put("kid2DOB",kid2DOB);
                            jsonObject.put("kid3DOB",kid3DOB);
                            jsonObject.put("kid4DOB",kid4DOB);
                            jsonObject.put("selectedLikeToCover",selectedLikeToCover);
                            jsonObject.put("selectedNumberOfKids",selectedNumberOfKids);
                            jsonObject.put("selectedWouldLikeToInclude",selectedWouldLikeToInclude);
                            // Spinner indices are passed along with the texts so the next screen
                            // can tell the choices apart by position.
                            jsonObject.put("spinnerLikeToCover",spinnerLikeToCover.getSelectedItemPosition());
                            jsonObject.put("spinnerNumberOfKids",spinnerNumberOfKids.getSelectedItemPosition());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Bundle args = new Bundle();
                        args.putInt("position",selectedPosition);
                        // Reads the field again rather than the dob snapshot taken in btnSignIn.
                        args.putString("dob",etDOB.getText().toString());
                        if(selectedPosition==2){
                            if(spinnerLikeToCover.getSelectedItemPosition()==3 && spinnerNumberOfKids.getSelectedItemPosition()==3){
                                args.putString("type","B");
                            }else if(spinnerLikeToCover.getSelectedItemPosition()==3 && spinnerNumberOfKids.getSelectedItemPosition()==4){
                                args.putString("type","C");
                            }else {
                                args.putString("type","A");
                            }
                        }
                        // The category JSON and form snapshot travel as strings, so the plans
                        // screen must parse them back into JSON.
                        args.putSerializable("data", paramsData.toString());
                        args.putSerializable("initialFormData", jsonObject.toString());

                        JubileeInsurancePlans jubileeInsurancePlans = new JubileeInsurancePlans();
                        jubileeInsurancePlans.setArguments(args);
                        ((PatientLoginMainActivity) getActivity()).startFragment(jubileeInsurancePlans, "JubileeInsurancePlans");
                    }else if (products == null) {
                        showToast("Unable to load products. Please try again");
                    }else {
                        // An empty result is shown as an age-range mismatch. For example, category
                        // 9 reports 41–65; ids other than 7 to 11 show no message.
                        if (paramsData.optInt("id") == 7)
                            showToast("For this policy age range is 18-49");
                        else if (paramsData.optInt("id") == 8)
                            showToast("For this policy age range is 18-49");
                        else if (paramsData.optInt("id") == 9)
                            showToast("For this policy age range is 41-65");
                        else if (paramsData.optInt("id") == 10)
                            showToast("For this policy age range is 18-50");
                        else if (paramsData.optInt("id") == 11)
                            showToast("For this policy age range is 18-50");
                    }
                } catch (Exception ex) {
                    // Any parsing failure in the response is printed only, and the user stays on
                    // the form.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError Error) {
            }
        });
    }

}

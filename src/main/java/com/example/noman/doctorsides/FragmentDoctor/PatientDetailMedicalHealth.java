/*
 * Loads and shows one patient's medical profile (blood group, medical history and surgical
 * history) plus four lists (allergies, medications, conditions and reports) from a remote service.
 * onCreateView inflates the layout once and calls CallLambda; when the profile response is valid,
 * CallLambda fills the three text views and then starts the four list requests. Each list request
 * stores its parsed "data" array in its own list field and passes it to a matching Fill method,
 * which binds that list to its RecyclerView. Every request merges the host activity's
 * dataForCredentialsApproval map into its parameters and sets the activity's shared tokenExpired
 * flag when the reply says "Invalid token", so the host must be a PatientLoginMainActivity. The
 * three view links open detail fragments for the same patient.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.DividerItemDecoration;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ParentFragment; mFragView, initAnnotation, showToast and getTextDrawable are not
 * declared here and come from that superclass chain.
 */
public class PatientDetailMedicalHealth extends ParentFragment{

    @view
    public LinearLayout mainLayout;
    @view
    public RecyclerView recyclerViewAllergies,recyclerViewMedication,recyclerViewCondition,recyclerViewReports;
    @view
    public ProgressBar progressBar,progressBar0,progressBar1,progressBar2,progressBar3;
    @view
    public AppCompatTextView tvBloodGroup2,tvMedicalHistory2,tvSurgicalHistory2,tvAllergy,tvHistory,tvMedical,tvMedicalReports,
            tvView1,tvView2,tvView3;

    /**
     * Stays empty when the arguments carry no "patientLoginID", and that empty string is then sent
     * as the patient ID to all five endpoints.
     */
    public String patientLoginID = "";
    /**
     * Shared by all four Fill methods, so after loading it holds whichever list was filled last;
     * each RecyclerView keeps its own reference.
     */
    public LinearLayoutManager layoutManager;
    public RecyclerAdapterWithInterface adapter;
    /**
     * Each list field is null until its request returns a valid response, and each is replaced,
     * not appended to, when the response arrives.
     */
    public ArrayList<HashMap<String, Object>> ListDataAllergies;
    public ArrayList<HashMap<String, Object>> ListDataMedication;
    public ArrayList<HashMap<String, Object>> ListDataCondition;
    public ArrayList<HashMap<String, Object>> ListDataReports;
    // Set to false after the first inflation so the view is built and loaded only once
    public boolean viewCreated = true;

    /**
     * On the first call this inflates, binds views and starts loading; on later calls nothing here
     * inflates or fetches again, and the stored mFragView is returned as is.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated){

            mFragView = inflater.inflate(R.layout.patient_detail_medical_health, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // The four "empty" labels start hidden and are shown only by a Fill method that
            // receives a list of size zero.
            tvAllergy.setVisibility(View.GONE);
            tvHistory.setVisibility(View.GONE);
            tvMedical.setVisibility(View.GONE);
            tvMedicalReports.setVisibility(View.GONE);

            recyclerViewAllergies.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));
            recyclerViewMedication.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));
        recyclerViewCondition.addItemDecoration(new DividerItemDecoration(getActivity(),LinearLayoutManager.VERTICAL));
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments Bundle.
        if (getArguments().getString("patientLoginID") != null)
            patientLoginID = getArguments().getString("patientLoginID");

        // Called after patientLoginID is read, because CallLambda puts the ID into its request
        // parameters.
        CallLambda();



            viewCreated = false;
            }
        return mFragView;
    }

    /**
     * Requests the allergy list; the endpoint takes the ID under the key "patientID", unlike the
     * other list calls.
     */
    public void CallLambdaForAllergies(){
        HashMap<String, Object> params = new HashMap<>();

        params.put("patientID",patientLoginID);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity)getActivity();
        // putAll runs after the ID is put, so a same-named key in the credentials map would
        // overwrite the ID.
        params.putAll(mainActivity.dataForCredentialsApproval);

        JSONObject passing = new JSONObject(params);

        new CallService(Services.mainUrl,
                "getPatientAllergies", false, 1,
                passing, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    // The server may send the message under "description" or "Description"; the
                    // else-if means only one of the two is checked once the lowercase key matches.
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }
                    else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }

                    // Tests the activity's flag rather than the local result, so once any response
                    // has set it, this and every later response in the activity stop here; the
                    // flag is not cleared in this class.
                    if (mainActivity.tokenExpired){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // The anonymous TypeToken subclass keeps the generic list type at runtime,
                    // which Gson needs to build a list of maps instead of a raw list.
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();

                    // getJSONArray throws when "data" is missing or not an array; the catch below
                    // absorbs it, so FillList is not called and progressBar0 stays as it was.
                    ListDataAllergies = new Gson().fromJson(json.getJSONArray("data").toString(), type);

                    progressBar0.setVisibility(View.GONE);
                    FillList();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Binds ListDataAllergies to recyclerViewAllergies using the custom_allergy row layout, one
     * row per map in the list.
     */
    void FillList() {

        if(ListDataAllergies == null){

            showToast("Network Error");
            return;
        }

        // An empty list shows tvAllergy but still builds an adapter, so the RecyclerView gets zero
        // rows rather than none at all.
        if (ListDataAllergies.size() < 1){
            tvAllergy.setVisibility(View.VISIBLE);
        }

        adapter = new RecyclerAdapterWithInterface(getActivity(), ListDataAllergies, R.layout.custom_allergy, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                ViewHolder vholder = (ViewHolder) holder;
                JSONObject obj;
                try {
                    // Each row map is turned back into a JSONObject so optString can be used; a
                    // missing key yields an empty string, so a row with only paAllergyName "Dust"
                    // shows "Dust" and a blank second line.
                    obj = new JSONObject(new Gson().toJson(ListDataAllergies.get(position), Map.class));

                    String paAllergyName = obj.optString("paAllergyName");
                    String paAllergyDescription = obj.optString("paAllergyDescription");

                    // Rows are looked up by string-resource keys; the name goes under
                    // tvAddressLine1, the description under tvCity, and the label image is drawn
                    // from the name.
                    vholder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(paAllergyName);
                    vholder.vhTextViews.get(getString(R.string.tvCity)).setText(paAllergyDescription);
                    vholder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(paAllergyName));


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // A new LinearLayoutManager is created for each list because a single LayoutManager cannot
        // be attached to more than one RecyclerView at once.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewAllergies.setLayoutManager(layoutManager);
        recyclerViewAllergies.setAdapter(adapter);

    }


    /**
     * Requests the medication list; here the ID is sent as "pmPatientID", and the response
     * handling mirrors the allergy call but fills ListDataMedication and hides progressBar1.
     */
    public void CallLambdaForMedication(){
        HashMap<String, Object> params = new HashMap<>();

        params.put("pmPatientID",patientLoginID);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity)getActivity();
        params.putAll(mainActivity.dataForCredentialsApproval);

        JSONObject passing = new JSONObject(params);

        new CallService(Services.mainUrl,
                "getPatientMedication", false, 1,
                passing, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }
                    else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }

                    if (mainActivity.tokenExpired){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();

                    ListDataMedication = new Gson().fromJson(json.getJSONArray("data").toString(), type);

                    progressBar1.setVisibility(View.GONE);
                    FillListMedication();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Binds ListDataMedication to recyclerViewMedication with the same row layout as allergies; an
     * empty list shows tvHistory.
     */
    void FillListMedication() {

        if(ListDataMedication == null){

            showToast("Network Error");
            return;
        }

        if (ListDataMedication.size() < 1){
            tvHistory.setVisibility(View.VISIBLE);
        }

        adapter = new RecyclerAdapterWithInterface(getActivity(), ListDataMedication, R.layout.custom_allergy, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                ViewHolder vholder = (ViewHolder) holder;
                JSONObject obj;
                try {
                    // Gson turns numbers held as Object into doubles, so a numeric field read with
                    // optString would show as, for example, "5.0" rather than "5".
                    obj = new JSONObject(new Gson().toJson(ListDataMedication.get(position), Map.class));

                    // Generic name is the first line and the label source; brand name is the
                    // second line.
                    String pmGeneric = obj.optString("pmGeneric");
                    String pmBrand = obj.optString("pmBrand");

                    vholder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(pmGeneric);
                    vholder.vhTextViews.get(getString(R.string.tvCity)).setText(pmBrand);
                    vholder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(pmGeneric));

                    vholder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewMedication.setLayoutManager(layoutManager);
        recyclerViewMedication.setAdapter(adapter);

    }


    /**
     * Requests the condition list with the ID under "patientID"; the result goes to
     * ListDataCondition and hides progressBar2.
     */
    public void CallLambdaForCondition(){
        HashMap<String, Object> params = new HashMap<>();

        params.put("patientID",patientLoginID);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity)getActivity();
        params.putAll(mainActivity.dataForCredentialsApproval);

        JSONObject passing = new JSONObject(params);

        new CallService(Services.mainUrl,
                "getPatientConditions", false, 1,
                passing, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());

                    if (json.has("description") && json.get("description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }
                    else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }

                    if (mainActivity.tokenExpired){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();

                    ListDataCondition = new Gson().fromJson(json.getJSONArray("data").toString(), type);

                    progressBar2.setVisibility(View.GONE);
                    FillListForCondition();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Binds ListDataCondition to recyclerViewCondition; an empty list shows tvMedical, and each
     * row shows the condition name over its description.
     */
    void FillListForCondition() {

        if(ListDataCondition == null){

            showToast("Network Error");
            return;
        }

        if (ListDataCondition.size() < 1){
            tvMedical.setVisibility(View.VISIBLE);
        }

        adapter = new RecyclerAdapterWithInterface(getActivity(), ListDataCondition, R.layout.custom_allergy, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                ViewHolder vholder = (ViewHolder) holder;
                JSONObject obj;
                try {
                    obj = new JSONObject(new Gson().toJson(ListDataCondition.get(position), Map.class));

                    String conditionName = obj.optString("pcConditionName");
                    String conditionDescription = obj.optString("pcConditionDescription");

                    vholder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(conditionName);
                    vholder.vhTextViews.get(getString(R.string.tvCity)).setText(conditionDescription);
                    vholder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(conditionName));

                    vholder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewCondition.setLayoutManager(layoutManager);
        recyclerViewCondition.setAdapter(adapter);

    }


    /**
     * Requests the reports list, sending the ID under "patientId" with a lowercase d; the result
     * goes to ListDataReports and hides progressBar3.
     */
    public void CallLambdaForReports(){
        HashMap<String, Object> params = new HashMap<>();

        params.put("patientId",patientLoginID);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity)getActivity();
        params.putAll(mainActivity.dataForCredentialsApproval);

        JSONObject passing = new JSONObject(params);

        new CallService(Services.mainUrl,
                "getReports", false, 1,
                passing, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());

                    if (json.has("description") && json.get("description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }
                    else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }

                    if (mainActivity.tokenExpired){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();

                    ListDataReports = new Gson().fromJson(json.getJSONArray("data").toString(), type);

                    progressBar3.setVisibility(View.GONE);
                    FillListForReports();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Binds ListDataReports to recyclerViewReports using the custom_languages row layout, which
     * shows a single name line; an empty list shows tvMedicalReports.
     */
    void FillListForReports() {

        if(ListDataReports == null){

            showToast("Network Error");
            return;
        }

        if (ListDataReports.size() < 1){
            tvMedicalReports.setVisibility(View.VISIBLE);
        }

        adapter = new RecyclerAdapterWithInterface(getActivity(), ListDataReports, R.layout.custom_languages, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                ViewHolder vholder = (ViewHolder) holder;
                JSONObject obj;
                try {
                    obj = new JSONObject(new Gson().toJson(ListDataReports.get(position), Map.class));

                    String name = obj.optString("name");

                    vholder.vhTextViews.get(getString(R.string.tvName)).setText(name);
                    vholder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(name));
                    // The ivMore image in this row layout is hidden for reports.
                    vholder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);

                    vholder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open the report image in an external viewer
                            Intent myIntent = new Intent();
      myIntent.setAction(Intent.ACTION_VIEW);
      myIntent.setDataAndType(Uri.parse(obj.optString("image")), "image/*");
      // startActivity throws ActivityNotFoundException when no installed app can handle an image
      // view intent.
      startActivity(myIntent);
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewReports.setLayoutManager(layoutManager);
        recyclerViewReports.setAdapter(adapter);

    }

    /**
     * Loads the medical profile first; the four list requests start only from its successful
     * response, so a failed or expired-token profile leaves the lists unloaded.
     */
    public void CallLambda(){

        HashMap<String, Object> params = new HashMap<>();

        // This endpoint takes the ID under "patientLoginID", the same key used for the fragment
        // argument.
        params.put("patientLoginID",patientLoginID);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity)getActivity();
        params.putAll(mainActivity.dataForCredentialsApproval);

        JSONObject passing = new JSONObject(params);

        new CallService(Services.mainUrl,
                "getPatientMedicalProfile", false, 1,
                passing, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());

                    if (json.has("description") && json.get("description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }
                    else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")){
                        mainActivity.tokenExpired = true;
                    }

                    if (mainActivity.tokenExpired){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // The main layout becomes visible only after a response has passed the token
                    // check.
                    progressBar.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);

                    // If "data" is absent, optJSONArray returns null and this chained call throws;
                    // the catch below absorbs it, and the four list requests are not started.
                    JSONObject obj = json.optJSONArray("data").optJSONObject(0);

                    // An empty "data" array gives a null obj, so the text views keep their layout
                    // values while the lists are still requested.
                    if (obj != null){

                        // The fallback texts apply only when the key is absent from the first data
                        // object.
                        String bloodGroup = obj.optString("patientBloodGroup", "Not Added");
                        String medicalHistory = obj.optString("patientMedicalHistory", "No History");
                        String surgicalHistory = obj.optString("patientSurgicalHistory", "No History");

                        tvBloodGroup2.setText(bloodGroup);
                        tvMedicalHistory2.setText(medicalHistory);
                        tvSurgicalHistory2.setText(surgicalHistory);
                    }

                    // The four list requests are started one after another without waiting for
                    // each other, so their lists can fill in any order.
                    CallLambdaForAllergies();
                    CallLambdaForMedication();
                    CallLambdaForCondition();
                    CallLambdaForReports();

                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                // All five progress bars are hidden on a profile failure, since the list requests
                // that would hide bars 0 to 3 are never made.
                progressBar.setVisibility(View.GONE);
                progressBar0.setVisibility(View.GONE);
                progressBar1.setVisibility(View.GONE);
                progressBar2.setVisibility(View.GONE);
                progressBar3.setVisibility(View.GONE);
                // The toast is skipped when the fragment is no longer attached to an activity.
                if (getActivity() == null) return;
                showToast("Network Error");
            }
        });
    }

    /**
     * Opens AllergiesFragment for the same patient via the host activity's startFragment, tagged
     * "AllergiesFragment".
     */
    @onClick
    public void tvView1(){

        AllergiesFragment allergiesFragment = new AllergiesFragment();
        Bundle args = new Bundle();
        args.putString("patientLoginID", patientLoginID);
        allergiesFragment.setArguments(args);

        ((PatientLoginMainActivity)getActivity()).startFragment(allergiesFragment, "AllergiesFragment");

    }
    
    /**
     * Opens MedicationFragment for the same patient, passing patientLoginID as its argument and
     * using "MedicationFragment" as the tag.
     */
    @onClick
    public void tvView2(){

        MedicationFragment medicationFragment = new MedicationFragment();
        Bundle args = new Bundle();
        args.putString("patientLoginID", patientLoginID);
        medicationFragment.setArguments(args);

        ((PatientLoginMainActivity)getActivity()).startFragment(medicationFragment, "MedicationFragment");

    }


    /**
     * Opens MedicalConditionFragment for the same patient, passing patientLoginID and using
     * "MedicalConditionFragment" as the tag.
     */
    @onClick
    public void tvView3(){

        MedicalConditionFragment medicalConditionFragment = new MedicalConditionFragment();
        Bundle args = new Bundle();
        args.putString("patientLoginID", patientLoginID);
        medicalConditionFragment.setArguments(args);

        ((PatientLoginMainActivity)getActivity()).startFragment(medicalConditionFragment, "MedicalConditionFragment");

    }

}

/*
 * A fragment that shows the drug entries of one prescription in a list and lets the user add, edit
 * and delete them through a remote service. onCreateView builds the view once, fills the spinners,
 * wires their listeners, starts the fetch in CallLambda and renders ListData through FillList; the
 * fetch reply replaces ListData and renders again. The add form feeds InsertData, which checks the
 * brand name and hands off to InsertLambda; the row menu feeds the edit form or DeleteLambda.
 * ListData holds one map per drug, and updateFlag decides whether the next submit inserts (-1) or
 * updates the row at that index. The activity's isFreePrescription value of 1 switches every call
 * to the "Free" endpoint names and Services.mainUrlFree.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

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

public class TabDrugs extends ParentFragment {

    @view
    public RecyclerView recyclerView;
    @view
    public LinearLayout mainLayout;
    @view
    public CardView centerProgressCard;
    public LinearLayoutManager layoutManager;
    /**
     * Built anew by each FillList call around the current ListData; success handlers call
     * notifyDataSetChanged on it after changing the list.
     */
    public RecyclerAdapterWithInterface adapter;

    @view
    public TextInputLayout tiBrandName, tiGenerics, tiStrength, tiDrugTypeOther, tiQuantity, tiDuration, tiDoseOther, tiRemarksOther;
    @view
    public AppCompatEditText etBrandName, etGenerics, etStrength, etDrugTypeOther, etQuantity, etDuration, etDoseOther, etRemarksOther;

    @view
    public AppCompatTextView tvAddMore, tvAdd, tvCancel;
    @view
    public LinearLayout addLayout,remarksLayout;

    @view
    public AppCompatSpinner spinnerDrugType, spinnerDose, spinnerStrengthType, spinnerDurationType, spinnerRemarks;

    @view
    public LinearLayout drugTypeLayout, doseFrequencyLayout;

    /**
     * Backing lists for the spinner adapters. A spinner position is used directly as an index into
     * its list, so list order must match what the listeners, InsertData and setSpinnersOthers
     * expect.
     */
    ArrayList<String> drugType, dose, strengthType, durationType, remarks;
    /**
     * One map per drug row, keyed like the request fields. CallLambda replaces this list with the
     * fetched one, insert appends, update sets in place, and delete removes by index.
     */
    public ArrayList<HashMap<String, Object>> ListData = new ArrayList<>();
    /**
     * True until setOthers has run, so a later onCreateView call skips inflating and wiring and
     * returns the existing mFragView.
     */
    public boolean viewCreated = true;
    /**
     * -1 makes the next submit an insert; a value of 0 or more is the ListData index of the row
     * being edited and makes it an update. The edit menu sets it; add-more, cancel and a
     * successful update reset it; a delete shifts it.
     */
    public int updateFlag = -1;
    /**
     * The is*Other flags mark that a spinner is on its "Other" entry, so InsertData reads the
     * matching free-text field. The other three flags make each spinner's first selection callback
     * leave focus alone; later callbacks move focus to the next field.
     */
    boolean isDrugTypeOther = false, isDoseOther = false, isRemarksOther=false,flagSelected = false, flagDose = false, flagDrugType = false;

    /**
     * Form values copied from the inputs by InsertData and read by InsertLambda when it builds the
     * request.
     */
    String BrandName = "", Generics = "", Strength = "", StrengthType = "", Quantity = "", Dose = "", Duration = "", Remarks = "", DurationType = "";
    /**
     * Text of the chosen drug type, "" for the placeholder, or the free text when "Other" is
     * chosen.
     */
    String selectedDrug = "";
    /**
     * Set once the first fetch answers, whether it succeeds or fails, so setLayoutVisibility can
     * swap the progress card for the main layout.
     */
    boolean isLoadData = false;


    /**
     * Inflates and wires the view only on the first call; every call sets the activity's toolbar
     * title and clears its showEmergency flag.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.tab_drugs, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);


            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            // When the prescriptionSubmitted argument is "1.0", the add-more control is hidden so
            // no further rows can be started.
            if(getArguments().getString("prescriptionSubmitted").equals("1.0")){
                tvAddMore.setVisibility(View.GONE);
            }
            // The spinner lists must exist before setOthers installs listeners that index into
            // them and before FillList wires the edit menu that uses them.
            AddSpinnerDrugType();
            AddSpinnerDurationType();
            AddSpinnerStrengthType();
            AddSpinnerDose();
            AddSpinnerRemarks();
            setOthers();
            // The fetch is asynchronous, so FillList below first renders the current ListData
            // (empty on first creation). The reply then calls FillList again with the fetched
            // rows.
            CallLambda();
            FillList();
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Medication");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }


    /**
     * Installs the selection listeners for the drug type, dose and remarks spinners, then marks
     * the view as created. Each listener stores the chosen text; choosing "Other" shows a
     * free-text layout and focuses it, while any other choice hides that layout.
     */
    public void setOthers() {
        spinnerDrugType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "Select Type" placeholder. Choosing it clears selectedDrug.
                if (spinnerDrugType.getSelectedItemPosition() > 0) {
                    selectedDrug = drugType.get(spinnerDrugType.getSelectedItemPosition());
                } else {
                    selectedDrug = "";
                }
                // Picking "Other" means InsertData will take the drug type from etDrugTypeOther
                // instead of the list entry.
                if (selectedDrug.equals("Other")) {
                    drugTypeLayout.setVisibility(View.VISIBLE);
                    etDrugTypeOther.requestFocus();
                    isDrugTypeOther = true;
                } else {
                    drugTypeLayout.setVisibility(View.GONE);
                    // Skips the focus move on the first call, so setting up the spinner does not
                    // pull focus away from the brand name field.
                    if (flagDrugType) {
                        etStrength.requestFocus();
                    }
                    flagDrugType = true;
                    isDrugTypeOther = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerDose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "Dose Frequency" placeholder, so choosing it clears Dose.
                if (spinnerDose.getSelectedItemPosition() > 0) {
                    Dose = dose.get(spinnerDose.getSelectedItemPosition());
                } else {
                    Dose = "";
                }
                if (Dose.equals("Other")) {
                    doseFrequencyLayout.setVisibility(View.VISIBLE);
                    etDoseOther.requestFocus();
                    isDoseOther = true;
                } else {
                    doseFrequencyLayout.setVisibility(View.GONE);
                    if (flagDose) {
                        etDuration.requestFocus();
                    }
                    flagDose = true;
                    isDoseOther = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerRemarks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The remarks list has no placeholder, so every position, including 0, gives a
                // real remark text.
                Remarks = remarks.get(spinnerRemarks.getSelectedItemPosition());
                if (Remarks.equals("Other")) {
                    remarksLayout.setVisibility(View.VISIBLE);
                    etRemarksOther.requestFocus();
                    isRemarksOther = true;
                } else {
                    remarksLayout.setVisibility(View.GONE);
                    if (flagSelected) {
                        etGenerics.requestFocus();
                    }
                    flagSelected = true;
                    isRemarksOther = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // From here on onCreateView will reuse mFragView instead of inflating and wiring again.
        viewCreated = false;
    }


    /**
     * Opens the form for a new entry; resetting updateFlag makes the next submit an insert even if
     * an edit was in progress.
     */
    @onClick
    public void tvAddMore() {
        updateFlag = -1;
        addLayout.setVisibility(View.VISIBLE);
        tvAddMore.setVisibility(View.GONE);
        etBrandName.requestFocus();
    }


    /**
     * Closes the form and drops any pending edit target, so the next submit after reopening
     * inserts.
     */
    @onClick
    public void tvCancel() {
        updateFlag = -1;
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }

    @onClick
    public void tvAdd() {
        InsertData();
    }


    /**
     * Gathers the form into the String fields, requires only a brand name, then clears every field
     * error and sends the entry through InsertLambda. A failed check shows the error and sends
     * nothing.
     */
    public void InsertData() {
        BrandName = etBrandName.getText().toString();
        Generics = etGenerics.getText().toString();
        Strength = etStrength.getText().toString();

        Quantity = etQuantity.getText().toString();
        Duration = etDuration.getText().toString();

        // The strength unit list has no placeholder, so a unit is read at every position.
        StrengthType = strengthType.get(spinnerStrengthType.getSelectedItemPosition());
        // Maps duration positions 1 to 3 to the codes "d", "w" and "m". Position 0 clears
        // DurationType.
        switch (spinnerDurationType.getSelectedItemPosition()) {

            case 0:
                DurationType = "";
                break;

            case 1:
                DurationType = "d";
                break;

            case 2:
                DurationType = "w";
                break;

            case 3:
                DurationType = "m";
                break;

        }


        // Free-text values replace the list choices that the spinner listeners stored when "Other"
        // is selected.
        if (isDrugTypeOther) {
            selectedDrug = etDrugTypeOther.getText().toString();
        }
        if (isDoseOther) {
            Dose = etDoseOther.getText().toString();
        }
        if(isRemarksOther){
            Remarks = etRemarksOther.getText().toString();
        }
        // isEntered decides whether the brand name counts as filled; on rejection the other fields
        // are left unchecked.
        if (!isEntered(BrandName)) {
            tiBrandName.setError("Enter Brand Name");
            etBrandName.requestFocus();
        } else {

            removeError(tiBrandName);
            removeError(tiGenerics);
            removeError(tiStrength);
            removeError(tiDrugTypeOther);
            removeError(tiQuantity);
            removeError(tiDuration);
            removeError(tiDoseOther);
            removeError(tiRemarksOther);

            InsertLambda();
        }
    }

    /**
     * Builds two copies of the entry: dataForList becomes the local row on success, and map is the
     * request body, which also carries the activity's credential entries. The endpoint and URL
     * depend on updateFlag and isFreePrescription.
     */
    public void InsertLambda() {
        final HashMap<String, Object> dataForList = new HashMap<>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        dataForList.put("drugBrandName", BrandName);
        dataForList.put("drugGeneric", Generics);
        dataForList.put("drugType", selectedDrug);
        dataForList.put("drugStrength", Strength);
        dataForList.put("drugStrengthUnits", StrengthType);
        dataForList.put("drugQuantity", Quantity);
        dataForList.put("drugDose", Dose);
        dataForList.put("drugDuration", Duration);
        dataForList.put("drugRemarks", Remarks);
        dataForList.put("drugDurationSpan", DurationType);
        // The prescription ID comes from the fragment arguments, so both maps tie the drug to the
        // prescription this fragment was opened for.
        dataForList.put("drugPrescriptionID", getArguments().getString("prescriptionID"));


        map.put("drugBrandName", BrandName);
        map.put("drugGeneric", Generics);
        map.put("drugType", selectedDrug);
        map.put("drugStrength", Strength);
        map.put("drugStrengthUnits", StrengthType);
        map.put("drugQuantity", Quantity);
        map.put("drugDose", Dose);
        map.put("drugDuration", Duration);
        map.put("drugRemarks", Remarks);
        map.put("drugDurationSpan", DurationType);
        map.put("drugPrescriptionID", getArguments().getString("prescriptionID"));
        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
        // Credentials go only into the request, not into the row stored in ListData.
        map.putAll(activity.dataForCredentialsApproval);
        String url = Services.mainUrl;
        final String title;
        // An update needs the server ID of the row being edited. The row map goes through Gson and
        // back into a JSONObject so optString can read it; optString yields "" when the row has no
        // drugID.
        if (updateFlag >= 0) {
            try {
                JSONObject jsonObject = new JSONObject(new Gson().toJson(ListData.get(updateFlag), Map.class));
                map.put("drugID", jsonObject.optString("drugID"));
                dataForList.put("drugID", jsonObject.optString("drugID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(((PatientLoginMainActivity)getActivity()).isFreePrescription==1){
                title="updateDrugsFree";
            }
            else {
                title = "updateDrugs";
            }
        } else {
            if(((PatientLoginMainActivity)getActivity()).isFreePrescription==1){
                title="insertDrugFree";
            }
            else {
                title = "insertDrug";
            }

        }
        // The free prescription flow also switches the base URL, not just the endpoint name.
        if(((PatientLoginMainActivity)getActivity()).isFreePrescription==1){
            url=Services.mainUrlFree;
        }
        new CallService(url, title, true, 1, new JSONObject(map), getActivity(), new VolleyMethods() {

            @Override
            public void onResponse(Object response) {
                String key = "";
                try {
                    JSONObject jsonObjectForInternet = new JSONObject(response.toString());
                    // The token error can arrive under a lowercase or a capitalised "description"
                    // key, so both are checked before the result is read.
                    if (jsonObjectForInternet.has("description") && jsonObjectForInternet.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (jsonObjectForInternet.has("Description") && jsonObjectForInternet.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }
                    // tokenExpired may also have been set earlier by the activity; either way the
                    // reply is dropped after the message is shown.
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Only a "Description" equal to the literal "sucess" counts as success. A
                    // missing key makes get throw, and the catch below leaves the list and form
                    // unchanged.
                    if (jsonObjectForInternet.get("Description").equals("sucess")) {

                        // An update replaces the row in place and ends edit mode. An insert stores
                        // the server's last_id as drugID so a later edit or delete can address the
                        // new row.
                        if (updateFlag >= 0) {
                            ListData.set(updateFlag, dataForList);
                            updateFlag = -1;
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Drug Updated");
                        } else {
                            key = jsonObjectForInternet.get("last_id").toString();
                            dataForList.put("drugID", key);
                            ListData.add(dataForList);
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Drug Added");
                        }
                        // Clears the inputs and returns the spinners to position 0. Where the
                        // position changes, the spinner listeners then hide the "Other" layouts
                        // and reset the is*Other flags.
                        adapter.notifyDataSetChanged();
                        etBrandName.setText("");
                        etGenerics.setText("");
                        etStrength.setText("");
                        etQuantity.setText("");
                        etDuration.setText("");
                        etDrugTypeOther.setText("");
                        etDoseOther.setText("");
                        etRemarksOther.setText("");
                        spinnerDrugType.setSelection(0);
                        spinnerDurationType.setSelection(0);
                        spinnerStrengthType.setSelection(0);

                        spinnerDose.setSelection(0);
                        spinnerRemarks.setSelection(0);
                        addLayout.setVisibility(View.GONE);
                        tvAddMore.setVisibility(View.VISIBLE);
                        etBrandName.requestFocus();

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
     * Requests all drugs of the prescription. On success it replaces ListData and re-renders; on
     * any reply or error it reveals the main layout.
     */
    public void CallLambda() {

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("prescriptionID", getArguments().getString("prescriptionID"));

        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
        map.putAll(activity.dataForCredentialsApproval);


        String url = Services.mainUrl;
        String title= "getDrugs";
        if(((PatientLoginMainActivity)getActivity()).isFreePrescription==1){
            title="getDrugsFree";
            url=Services.mainUrlFree;
        }
        new CallService(url, title, false, 1, new JSONObject(map), getActivity(), new VolleyMethods() {

            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObjectForInternet = new JSONObject(response.toString());
                    if (jsonObjectForInternet.has("description") && jsonObjectForInternet.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (jsonObjectForInternet.has("Description") && jsonObjectForInternet.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Set before parsing so the progress card goes away even when the list is
                    // empty or parsing fails.
                    isLoadData = true;
                    setLayoutVisibility();
                    etBrandName.requestFocus();
                    // TypeToken keeps the generic list-of-maps type so Gson builds HashMaps
                    // instead of a raw list. Numbers parsed this way come back as doubles, for
                    // example 3 becomes 3.0.
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    ArrayList<HashMap<String, Object>> tmp = new Gson().fromJson(jsonObjectForInternet.getJSONArray("data").toString(), type);
                    // An empty result keeps the list and form that the first FillList call set up.
                    if (tmp == null || tmp.size() == 0) {
                        return;
                    }
                    ListData = tmp;
                    FillList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request still reveals the layout so the form stays usable, and the toast is
            // shown only while the fragment is attached.
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoadData = true;
                setLayoutVisibility();
                if (getActivity() != null) showToast("Check your Internet Connection");
            }
        });
    }

    /**
     * Sets the empty-list state of the form and rebuilds the list adapter. The bind callback turns
     * each row map into display strings and attaches the edit and delete menu to the row.
     */
    void FillList() {
        if (ListData == null) {
            showToast("Check your Internet Connection");
        }
        // With no rows, the add form opens directly and the add-more control hides, unless the
        // prescription is marked submitted ("1.0"), in which case both stay hidden.
        if (ListData.size() < 1) {
            if(getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                addLayout.setVisibility(View.GONE);

            }
            else {
                addLayout.setVisibility(View.VISIBLE);
            }
            tvAddMore.setVisibility(View.GONE);
        }
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_drugs, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    // Binding any row collapses the add form. For a submitted prescription,
                    // binding also hides add-more and the row's menu icon, so rows become
                    // read-only.
                    addLayout.setVisibility(View.GONE);
                    if(getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                        tvAddMore.setVisibility(View.GONE);
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    }
                    else {
                        tvAddMore.setVisibility(View.VISIBLE);
                    }
                    // Converting through Gson gives optString and optInt access to the values.
                    // Fetched numbers may read as "3.0", which is why the duration is parsed with
                    // Double.
                    JSONObject jsonObject = new JSONObject(new Gson().toJson(ListData.get(position), Map.class));
                    String DurationType= jsonObject.optString("drugDurationSpan");
                    // Turns the span code into a word with the right number. For example, duration
                    // "1" with "w" gives "Week", and "3" with "d" gives "Days". A zero duration or
                    // an unknown code leaves the raw code.
                    if(jsonObject.optString("drugDuration").length()>0){
                        if(Double.parseDouble(jsonObject.optString("drugDuration"))==1){
                            if(DurationType.equals("d")){
                                DurationType= "Day";
                            }
                            else if(DurationType.equals("w")){
                                DurationType= "Week";
                            }
                            else if(DurationType.equals("m")){
                                DurationType= "Month";
                            }
                        }
                        else if(Double.parseDouble(jsonObject.optString("drugDuration"))>1){
                            if(DurationType.equals("d")){
                                DurationType= "Days";
                            }
                            else if(DurationType.equals("w")){
                                DurationType= "Weeks";
                            }
                            else if(DurationType.equals("m")){
                                DurationType= "Months";
                            }
                        }
                    }
                    String DrugType= jsonObject.optString("drugType");
                    String DrugCompoundate= jsonObject.optString("drugStrengthUnits");
                    String drugBrandName=jsonObject.optString("drugBrandName");
                    String referralReason;
                    // With a drug type, builds a summary such as "Tablet of 500 mg: 10". optInt
                    // drops any fraction from strength and quantity and gives 0 when they are
                    // missing.
                    if(DrugType.trim().length()>0){
                        referralReason=DrugType+" of "+jsonObject.optInt("drugStrength")+" "+DrugCompoundate+": "+jsonObject.optInt("drugQuantity");
                    }
                    else {
                        referralReason="Drug Type: Not added";
                    }
                    String drugDose;
                    // The dose line uses the whole-number duration and the span word, for example
                    // "Dose Frequency: TDS for 5 Days".
                    if(jsonObject.optString("drugDose").trim().length()>0){
                        drugDose="Dose Frequency: "+jsonObject.optString("drugDose")+" for "+jsonObject.optInt("drugDuration")+" "+DurationType;
                    }
                    else {
                        drugDose="Dose Frequency: Not added";
                    }
                    String remarks;
                    // The drugGeneric text is shown on the line labelled "Remarks:", while
                    // drugRemarks goes into its own text view below.
                    if(jsonObject.optString("drugGeneric").trim().length()>0){
                        remarks="Remarks: "+jsonObject.optString("drugGeneric");
                    }
                    else {
                        remarks="Remarks: Not added";
                    }

                    // Text views are looked up in the holder by the string value of each resource
                    // name. The keys decide which view shows which line of the layout.
                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(drugBrandName);
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(referralReason);
                    viewHolder.vhTextViews.get(getString(R.string.tvCountry)).setText(drugDose);
                    // getString throws when drugRemarks is missing, and the catch below then
                    // leaves the rest of this row unbound.
                    viewHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText(jsonObject.getString("drugRemarks"));
                    viewHolder.vhTextViews.get(getString(R.string.tvCity2)).setText(remarks);


                    // The row's label image is built from the brand name.
                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(jsonObject.optString("drugBrandName")));

                    // The menu offers edit, which loads this row into the form, and delete, which
                    // removes it on the server.
                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    try {
                                        switch (menuItem.getItemId()) {
                                            case R.id.edit:
                                                addLayout.setVisibility(View.VISIBLE);
                                                tvAddMore.setVisibility(View.GONE);
                                                // getAdapterPosition gives the row's current index
                                                // rather than the bind-time position, so the target
                                                // stays right after other rows were added or
                                                // removed.
                                                updateFlag = holder.getAdapterPosition();

                                                // Each setSpinnersOthers call picks the matching
                                                // list entry, or "Other" plus free text, for a
                                                // stored value.
                                                setSpinnersOthers(jsonObject.optString("drugType"), drugType, spinnerDrugType, etDrugTypeOther, drugTypeLayout);
                                                setSpinnersOthers(jsonObject.optString("drugDose"), dose, spinnerDose, etDoseOther, doseFrequencyLayout);
                                                setSpinnersOthers(jsonObject.optString("drugRemarks"), TabDrugs.this.remarks, spinnerRemarks, etRemarksOther, remarksLayout);

                                                // Reverses the code mapping in InsertData: "d", "w"
                                                // and "m" go back to positions 1, 2 and 3. Other
                                                // values leave the spinner where it is.
                                                if(jsonObject.optString("drugDurationSpan").equals("d")){
                                                    spinnerDurationType.setSelection(1);
                                                }
                                                else if(jsonObject.optString("drugDurationSpan").equals("w")){
                                                    spinnerDurationType.setSelection(2);
                                                }
                                                else if(jsonObject.optString("drugDurationSpan").equals("m")){
                                                    spinnerDurationType.setSelection(3);
                                                }

                                                spinnerStrengthType.setSelection(strengthType.indexOf(jsonObject.optString("drugStrengthUnits")));

                                                etBrandName.setText(jsonObject.optString("drugBrandName"));
                                                etGenerics.setText(jsonObject.optString("drugGeneric"));
                                                // The number fields get whole numbers through
                                                // optInt, so a fetched "10.0" is shown as 10.
                                                etStrength.setText(String.valueOf(jsonObject.optInt("drugStrength")));
                                                etQuantity.setText(String.valueOf(jsonObject.optInt("drugQuantity")));
                                                etDuration.setText(String.valueOf(jsonObject.optInt("drugDuration")));
                                                etBrandName.requestFocus();


                                                break;
                                            case R.id.delete:
                                                DeleteLambda(holder.getAdapterPosition(), "");
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false reports the menu click as not consumed; the
                                    // edit or delete has already run.
                                    return false;
                                }
                            });
                            popup.inflate(R.menu.itemclick);
                            popup.show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // A new vertical layout manager is attached on each call, together with the new adapter.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        etBrandName.requestFocus();
    }


    // Selects the matching spinner entry; unknown values go to the last ("Other") entry with the text in the free-text field.
    public void setSpinnersOthers(String value, ArrayList<String> array, AppCompatSpinner spinner, AppCompatEditText et, LinearLayout layout) {
        // An empty value resets the spinner to position 0. Otherwise the search starts at index 1
        // so the placeholder entry is not matched.
        if (value.trim().length() > 0) {
            boolean flag = true;
            for (int i = 1; i < array.size(); i++) {
                if (array.get(i).equals(value)) {
                    flag = false;
                    spinner.setSelection(i);
                    break;
                } else {
                    flag = true;
                }
            }
            // Assumes the list ends with "Other", as all three lists passed in here do. For
            // example, dose "Twice weekly" is not in the list, so the spinner goes to index 7
            // ("Other") and the text goes into the free-text field.
            if (flag) {
                layout.setVisibility(View.VISIBLE);
                et.setText(value);
                spinner.setSelection(array.size() - 1);
            } else {
                layout.setVisibility(View.GONE);
            }
        } else {
            spinner.setSelection(0);
        }
    }

    /**
     * Deletes the row at pos on the server. On success it removes the row locally, keeps
     * updateFlag pointing at the same row, and reopens the empty form when no rows are left.
     */
    public void DeleteLambda(final int pos, String title) {

        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(new Gson().toJson(ListData.get(pos), Map.class));

            // optInt turns a fetched "12.0" or a locally stored "12" into 12 for the request body.
            map.put("drugID", jsonObject.optInt("drugID"));
            PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
            map.putAll(activity.dataForCredentialsApproval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Services.mainUrl;
        String title2= "deleteDrugs";
        // As with insert, the free prescription flow switches both the endpoint name and the base
        // URL.
        if(((PatientLoginMainActivity)getActivity()).isFreePrescription==1){
            title2="deleteDrugsFree";
            url=Services.mainUrlFree;
        }
        new CallService(url, title2, true, 1, new JSONObject(map), getActivity(), new VolleyMethods() {

            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObjectForInternet = new JSONObject(response.toString());
                    if (jsonObjectForInternet.has("description") && jsonObjectForInternet.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (jsonObjectForInternet.has("Description") && jsonObjectForInternet.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Success uses the same literal "sucess" check as insert and update.
                    if (jsonObjectForInternet.get("Description").equals("sucess")) {
                        ListData.remove(pos);
                        // Keeps the edit target aligned after removal. For example, editing index
                        // 3 and deleting index 1 moves the target to 2, while deleting index 3
                        // itself ends edit mode.
                        if (updateFlag == pos) {
                            updateFlag = -1;
                        } else if (updateFlag > pos) {
                            updateFlag--;
                        }
                        adapter.notifyDataSetChanged();
                        ((PatientLoginMainActivity) getActivity()).showSnackBar("Drug Deleted");
                        if (ListData.size() < 1) {
                            addLayout.setVisibility(View.VISIBLE);
                            tvAddMore.setVisibility(View.GONE);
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
     * Shows the content only once a fetch has answered; before that the progress card stays
     * visible.
     */
    public void setLayoutVisibility() {
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 is the "Select Type" placeholder and the last entry must be "Other", as the
     * listener and setSpinnersOthers expect.
     */
    public void AddSpinnerDrugType() {
        spinnerDrugType = mFragView.findViewById(R.id.spinnerDrugType);
        drugType = new ArrayList<>();
        drugType.add("Select Type");
        drugType.add("Tablet");
        drugType.add("Capsule");
        drugType.add("Syrup");
        drugType.add("Suspension");
        drugType.add("Drops");
        drugType.add("Inhaler");
        drugType.add("Injection");
        drugType.add("Infusion");
        drugType.add("Cream");
        drugType.add("Ointment");
        drugType.add("Spray");
        drugType.add("Other");

        // Each spinner uses view_layout3 for the closed view and view_layout4 for dropdown rows.
        ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, drugType);
        adp.setDropDownViewResource(R.layout.view_layout4);
        spinnerDrugType.setAdapter(adp);

    }

    /**
     * Positions 1 to 3 must stay in the order that InsertData maps to "d", "w" and "m" and that
     * the edit path maps back.
     */
    public void AddSpinnerDurationType() {
        spinnerDurationType = mFragView.findViewById(R.id.spinnerDurationType);
        durationType = new ArrayList<>();
        durationType.add("Duration Type");
        durationType.add("Day(s)");
        durationType.add("Week(s)");
        durationType.add("Month(s)");

        ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, durationType);
        adp.setDropDownViewResource(R.layout.view_layout4);
        spinnerDurationType.setAdapter(adp);

    }

    /**
     * No placeholder here: InsertData reads a unit at every position, and editing finds the stored
     * unit with indexOf on this list.
     */
    public void AddSpinnerStrengthType() {
        spinnerStrengthType = mFragView.findViewById(R.id.spinnerStrengthType);
        strengthType = new ArrayList<>();
        strengthType.add("g");
        strengthType.add("mg");
        strengthType.add("ml");
        strengthType.add("mcg");
        strengthType.add("units");

        ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, strengthType);
        adp.setDropDownViewResource(R.layout.view_layout4);
        spinnerStrengthType.setAdapter(adp);

    }

    /**
     * No placeholder, so the first remark is the default choice. "Other" must stay last for
     * setSpinnersOthers.
     */
    public void AddSpinnerRemarks() {
        spinnerRemarks = mFragView.findViewById(R.id.spinnerRemarks);
        remarks = new ArrayList<>();
        remarks.add("Pre/Post Prandial");
        remarks.add("After Meal");
        remarks.add("Before Meal");
        remarks.add("In Between Meal");
        remarks.add("Other");

        ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, remarks);
        adp.setDropDownViewResource(R.layout.view_layout4);
        spinnerRemarks.setAdapter(adp);

    }



    /**
     * Position 0 is the "Dose Frequency" placeholder that the listener maps to "", and "Other"
     * must stay last.
     */
    public void AddSpinnerDose() {
        spinnerDose = mFragView.findViewById(R.id.spinnerDose);
        dose = new ArrayList<>();
        dose.add("Dose Frequency");
        dose.add("SOS");
        dose.add("OD");
        dose.add("Stat");
        dose.add("Bid");
        dose.add("TDS");
        dose.add("Qid");
        dose.add("Other");

        ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, dose);
        adp.setDropDownViewResource(R.layout.view_layout4);
        spinnerDose.setAdapter(adp);

    }

}

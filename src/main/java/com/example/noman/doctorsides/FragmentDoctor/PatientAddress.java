/*
 * Shows a patient's saved addresses in a list and lets the user add, edit or delete them through a
 * form with country and city autocomplete fields. The first list comes in as a JSON array string
 * in the "data" argument. Country and city names are fetched through CallService, and inserts,
 * updates and deletes are posted the same way with the activity's credential map merged in. Shared
 * fields such as update, positionUpdate, paID, selectedCountry, selectedCity and countrySelectedID
 * carry form state between the row popup menu, the form buttons and the response callbacks. After
 * each successful change the list is copied back into the fragment tagged
 * "PatientProfileFragment".
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientAddress extends ParentFragment
{
    public RecyclerAdapterWithInterface adapter;
    /**
     * Backing list for the adapter. The adapter is built over this same instance, so adding,
     * setting or removing here and then calling notifyDataSetChanged refreshes the rows.
     */
    public ArrayList<JSONObject> ListData;
    public LinearLayoutManager layoutManager;
    /**
     * Country list from the last getCountries response; used to turn a picked country name into
     * its countryID.
     */
    public JSONArray countryListData;
    public JSONArray cityListData;
    ArrayAdapter<String> adapterSpinnerCity, adapterSpinnerCountry;

    /**
     * Starts true so the layout is inflated and wired only once; later onCreateView calls return
     * the cached mFragView unchanged.
     */
    public boolean viewCreated = true;
    @view
    public RecyclerView recyclerView;
    @view
    public LinearLayout mainLayout, addLayout;
    @view
    public AppCompatEditText etAddressLine1, etAddressLine2;
    @view
    public AppCompatTextView tvAdd, tvCancel, tvAddMore;
    @view
    public TextInputLayout tiAddressLine1, tiSpinnerCountry, tiSpinnerCity;
    @view
    public AppCompatAutoCompleteTextView spinnerCity, spinnerCountry;
    @view
    public ProgressBar progressBar2, progressBarCenter;

    /**
     * When true, the next successful submit replaces the row at positionUpdate and calls
     * updatePatientAddress instead of inserting.
     */
    boolean update = false;
    int positionUpdate,paID=-1;
    /**
     * selectedCountry and selectedCity are set only by picking from a dropdown or by the Edit menu
     * item; the form's text alone does not count as a selection.
     */
    String AddressLine1 = "", AddressLine2 = "", selectedCountry = "", selectedCity="";
    /**
     * Stays 0 until a country name is matched in countryListData, and is sent as the "id" of the
     * city request.
     */
    int countrySelectedID=0;
    /**
     * Both flags must be true before setLayoutVisibility reveals the main layout.
     */
    boolean isLoadData=false,isLoadDataCountry=false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated)
        {
            mFragView = inflater.inflate(R.layout.patient_address, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            addLayout.setVisibility(View.GONE);
            tvAddMore.setVisibility(View.GONE);


            // The country request starts before the arguments are parsed; its callback sets
            // isLoadDataCountry, so the two loads can finish in either order.
            CallLambdaForCountries();

            // Without arguments isLoadData is never set, so setLayoutVisibility never reveals the
            // main layout.
            if (getArguments() != null)
            {
                try
                {
                    ListData = new ArrayList<>();
                    // A parse failure jumps to the catch, which skips isLoadData and FillList, so
                    // the list is never shown.
                    JSONArray jsonArray=new JSONArray(getArguments().getString("data"));
                    for(int i=0;i<jsonArray.length();i++)
                        ListData.add(jsonArray.optJSONObject(i));
                    isLoadData=true;
                    setLayoutVisibility();
                    FillList();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            viewCreated = false;
        }
        return mFragView;
    }


    @onClick
    public void tvAddMore()
    {
        update = false;
        // Caps the list at two entries. For example, with 2 saved addresses the form stays hidden
        // and a toast is shown.
        if (ListData.size() < 2)
        {
            etAddressLine1.setText("");
            etAddressLine2.setText("");
            spinnerCity.setText("");
            // Clearing the country text also clears selectedCountry through the country
            // TextWatcher once it is attached, so the user must pick a country again.
            spinnerCountry.setText("");
            etAddressLine1.requestFocus();
            addLayout.setVisibility(View.VISIBLE);
            tvAddMore.setVisibility(View.GONE);
        }
        else
            showToast("You can not add more than 2 addresses");
    }

    @onClick
    public void tvCancel()
    {
        // Resetting update makes the next submit an insert even if the form was opened by Edit.
        update = false;
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }

    @onClick
    public void tvAdd()
    {
        AddressLine1 = etAddressLine1.getText().toString();
        AddressLine2 = etAddressLine2.getText().toString();

        // Fields are checked in order and only the first missing one gets an error. Country and
        // city are checked through the selected values, not the field text, so typed text that was
        // not picked from the dropdown fails validation.
        if (!isEntered(AddressLine1))
            tiAddressLine1.setError("Enter Address");
        else if (!isEntered(selectedCountry))
        {
            removeError(tiAddressLine1);
            tiSpinnerCountry.setError("Select a Country");
        } else if (!isEntered(selectedCity))
        {
            removeError(tiAddressLine1);
            removeError(tiSpinnerCountry);
            tiSpinnerCity.setError("Select a City");
        }else {
            removeError(tiAddressLine1);
            removeError(tiSpinnerCountry);
            removeError(tiSpinnerCity);
            InsertLambda();
        }
    }


    public void InsertLambda()
    {
        // dataForList becomes the local list entry and also carries cityName and countryName.
        // dataForLambda is what is sent to the server.
        Map<String, Object> dataForList = new HashMap<>();
        Map<String, Object> dataForLambda = new HashMap<>();

        dataForList.put("patientAddressLine1", AddressLine1);
        dataForList.put("patientAddressLine2", AddressLine2);
        dataForList.put("patientAddressCity", selectedCity);
        dataForList.put("cityName", selectedCity);
        dataForList.put("patientAddressCountry", selectedCountry);
        dataForList.put("countryName", selectedCountry);

        dataForLambda.put("patientAddressLine1", AddressLine1);
        dataForLambda.put("patientAddressLine2", AddressLine2);
        dataForLambda.put("patientAddressCity", selectedCity);
        dataForLambda.put("patientAddressCountry", selectedCountry);

        // Credentials are merged after the address keys, so a credential key with the same name
        // would replace an address value.
        dataForLambda.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        String functionName;

        // An update sends the row's paID plus a patientAddressID taken from one of two static
        // login IDs, chosen by whether isRaDApp equals 1. An insert sends the same choice under
        // loginID.
        if (update)
        {
            dataForLambda.put("paID", paID);
            if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1)
                dataForLambda.put("patientAddressID", PatientLoginMainActivity.doctorLoginID);
            else
                dataForLambda.put("patientAddressID", PatientLoginMainActivity.doctorLoginIDPPP);

            functionName="updatePatientAddress";
        } else
        {
            if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1)
                dataForLambda.put("loginID", PatientLoginMainActivity.doctorLoginID);
            else
                dataForLambda.put("loginID", PatientLoginMainActivity.doctorLoginIDPPP);

            functionName="insertPatientAddress";
        }
        new CallService(Services.mainUrl, functionName, true, 1, new JSONObject(dataForLambda), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // The token error may come back under "description" or "Description", so both
                    // spellings are checked. The static tokenExpired flag is never reset in this
                    // fragment.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Success means Description equals the exact string "sucess". If the key is
                    // missing, get throws and the catch quietly drops the response.
                    if (jsonObject.get("Description").equals("sucess"))
                    {
                        // last_id is parsed as a float and any value below 1 counts as a
                        // duplicate. For example, "0" shows the toast and leaves the list and form
                        // unchanged.
                        if (Float.parseFloat(jsonObject.get("last_id").toString())<1)
                            showToast("Address Already Added");
                        else {
                            // The new id is stored as a string. Later the Edit item reads it back
                            // with optInt and Delete reads it with toString.
                            dataForList.put("paID", jsonObject.get("last_id").toString());
                            if (update) {
                                showToast("U");
                                update = false;
                                // positionUpdate was recorded when Edit was chosen, so rows
                                // removed in the meantime would shift which entry gets replaced.
                                ListData.set(positionUpdate, new JSONObject(dataForList));
                            } else
                                ListData.add(new JSONObject(dataForList));

                            adapter.notifyDataSetChanged();
                            // Pushes the updated list to the profile fragment so it shows the same
                            // addresses.
                            setBackFragmentData();

                            addLayout.setVisibility(View.GONE);
                            tvAddMore.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Network errors are ignored: the form stays open and no message is shown.
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });
    }


    void FillList()
    {
        if (ListData == null)
            showToast("Check your Internet Connection");
        // An empty list opens the add form at once instead of showing Add More.
        if (ListData.size() < 1)
        {
            addLayout.setVisibility(View.VISIBLE);
            tvAddMore.setVisibility(View.GONE);
        }


        // The adapter shares ListData with this fragment. Each bind reads its row from that list
        // by position.
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_doctor_address_by_patient, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    // This runs on every bind, so whenever rows are bound the add form is hidden
                    // and Add More is shown, even if the user had the form open.
                    addLayout.setVisibility(View.GONE);
                    tvAddMore.setVisibility(View.VISIBLE);

                    final JSONObject dataItem = ListData.get(position);
                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(dataItem.get("patientAddressLine1").toString() + " " + dataItem.get("patientAddressLine2").toString());
                    // The city is followed by ", " so that it reads "City, Country" next to the
                    // country view.
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(dataItem.get("patientAddressCity") + ", ");
                    viewHolder.vhTextViews.get(getString(R.string.tvCountry)).setText(dataItem.get("patientAddressCountry").toString());
                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(dataItem.get("patientAddressLine1").toString()));

                    // The name and id are captured at bind time and used later by the Delete menu
                    // item.
                    final String DeleteName = dataItem.get("patientAddressLine1").toString();
                    final String DeleteID = dataItem.get("paID").toString();

                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        switch (item.getItemId()) {
                                            case R.id.edit:

                                                update = true;
                                                // optInt returns 0 when paID is absent or not
                                                // numeric. The field starts at -1 only before any
                                                // edit.
                                                paID = dataItem.optInt("paID");
                                                // The position is read when the menu item is
                                                // clicked, not at bind time, so it reflects the
                                                // row's current place.
                                                positionUpdate = viewHolder.getAdapterPosition();
                                                addLayout.setVisibility(View.VISIBLE);
                                                tvAddMore.setVisibility(View.GONE);
                                                etAddressLine1.setText(dataItem.optString("patientAddressLine1"));
                                                etAddressLine2.setText(dataItem.optString("patientAddressLine2"));
                                                // setText on the country field fires its
                                                // TextWatcher, which clears selectedCountry. That is
                                                // why selectedCountry is assigned after this line.
                                                spinnerCountry.setText(dataItem.optString("patientAddressCountry"));
                                                selectedCountry=dataItem.optString("patientAddressCountry");
                                                selectedCity=dataItem.optString("patientAddressCity");
                                                spinnerCity.setText(selectedCity);
                                                // Refetching countries lets the response loop match
                                                // selectedCountry and load that country's cities
                                                // into the city dropdown.
                                                CallLambdaForCountries();
                                                break;
                                            case R.id.delete:
                                                DeleteLambda(holder.getAdapterPosition(), DeleteID, DeleteName);
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Returning false does not mark the menu click as handled; the
                                    // switch has already done the work.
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
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    public void DeleteLambda(final int position, final String DeleteID, String DeleteName)
    {
        Map<String, Object> dataForLambda = new HashMap<>();

        // The delete request sends only addressID and the credential map.
        dataForLambda.put("addressID", DeleteID);
        dataForLambda.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "deletePatientAddress", true, 1, new JSONObject(dataForLambda), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    if (jsonObject.get("Description").equals("sucess"))
                    {
                        // Removes by the adapter position captured when Delete was clicked.
                        ListData.remove(position);
                        update = false;

                        adapter.notifyDataSetChanged();
                        setBackFragmentData();
                        ((PatientLoginMainActivity) getActivity()).showSnackBar("Address Deleted");
                        // Clears the form text, so a half-filled edit is lost after a delete.
                        etAddressLine1.setText("");
                        etAddressLine2.setText("");
                        spinnerCity.setText("");
                        spinnerCountry.setText("");

                        // Deleting the last address opens the add form, matching the empty case in
                        // FillList.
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
            public void onErrorResponse(VolleyError error)
            {

            }
        });
    }

    public void CallLambdaForCountries(){
        Map<String, Object> dataForLambda = new HashMap<>();

        dataForLambda.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        // Same response handling as the insert call, but the third argument to CallService is
        // false here.
        new CallService(Services.mainUrl, "getCountries", false, 1, new JSONObject(dataForLambda), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }


                    // The country load counts as done before the data is parsed, so a bad payload
                    // still uncovers the main layout.
                    isLoadDataCountry=true;
                    setLayoutVisibility();
                    boolean flag=true;
                    // If "data" is missing, optJSONArray returns null, the loop throws, and the
                    // catch leaves the previous country adapter in place.
                    countryListData=jsonObject.optJSONArray("data");

                    adapterSpinnerCountry = new ArrayAdapter<String>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCountry.setDropDownViewResource(R.layout.view_layout4);
                    for(int i=0;i<countryListData.length();i++) {
                        adapterSpinnerCountry.add(countryListData.optJSONObject(i).optString("countryName"));
                        // Load the cities only for the first match of the already selected country
                        if (selectedCountry.equals(countryListData.optJSONObject(i).optString("countryName")) && flag)
                        {
                            countrySelectedID = countryListData.optJSONObject(i).optInt("countryID");
                            flag = false;
                            // The city field stays disabled with a spinner until the city response
                            // or error re-enables it.
                            progressBar2.setVisibility(View.VISIBLE);
                            spinnerCity.setEnabled(false);
                            CallLambdaForCities();
                        }
                    }

                    spinnerCountry.setAdapter(adapterSpinnerCountry);
                    // Each country response attaches another TextWatcher to the country field;
                    // each one only clears selectedCountry.
                    checkAutoCompleteForCountries();

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Errors still mark the country load as done, so the center progress bar does not
                // wait forever.
                isLoadDataCountry=true;
                setLayoutVisibility();
            }
        });
    }

    public void CallLambdaForCities()
    {
        Map<String, Object> dataForLambda = new HashMap<>();
        // countrySelectedID is 0 if no country name matched, and that 0 is sent as the id.
        dataForLambda.put("id", countrySelectedID);
        dataForLambda.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getCities", false, 1, new JSONObject(dataForLambda), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object result)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }


                    // Re-enables the city field and moves focus there so the user can pick a city
                    // right away.
                    spinnerCity.setEnabled(true);
                    progressBar2.setVisibility(View.INVISIBLE);
                    spinnerCity.requestFocus();

                    cityListData=jsonObject.optJSONArray("data");


                    adapterSpinnerCity = new ArrayAdapter<String>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCity.setDropDownViewResource(R.layout.view_layout4);
                    for(int i=0;i<cityListData.length();i++)
                        adapterSpinnerCity.add(cityListData.optJSONObject(i).optString("cityName"));

                    spinnerCity.setAdapter(adapterSpinnerCity);
                    checkAutoCompleteForCities();

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                spinnerCity.setEnabled(true);
                progressBar2.setVisibility(View.INVISIBLE);
                // Skips the toast when the fragment is no longer attached to an activity. The
                // field itself is re-enabled first in either case.
                if (getActivity() == null) return;
                showToast("Check your Internet Connection");
            }
        });
    }

    public void checkAutoCompleteForCountries()
    {
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions appear after
        // one typed character.
        spinnerCountry.setThreshold(0);
        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The city watcher does nothing, so selectedCity is cleared here along with the
                // city text.
                spinnerCity.setText("");
                selectedCity = "";
                // AutoCompleteTextView replaces the text before calling this listener, so the
                // TextWatcher has already cleared selectedCountry and this assignment is the one
                // that sticks.
                selectedCountry = adapterSpinnerCountry.getItem(position);
                // Only the first entry with a matching name supplies countrySelectedID. If nothing
                // matches, the previous ID is kept.
                for (int i = 0; i < countryListData.length(); i++)
                {
                    if (countryListData.optJSONObject(i).optString("countryName").equals(selectedCountry))
                    {
                        countrySelectedID = countryListData.optJSONObject(i).optInt("countryID");
                        break;
                    }
                }

                progressBar2.setVisibility(View.VISIBLE);
                spinnerCity.setEnabled(false);
                CallLambdaForCities();

            }
        });

        spinnerCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text change clears the selection, including setText calls from code. Only a
                // dropdown pick, which runs after the change, sets it again.
                selectedCountry = "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void checkAutoCompleteForCities()
    {
        spinnerCity.setThreshold(0);
        spinnerCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Typing in the city field does not clear selectedCity, so an earlier pick stays
                // valid until a country pick or Edit replaces it.
                selectedCity = adapterSpinnerCity.getItem(position);
            }
        });

        spinnerCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void setLayoutVisibility()
    {
        // Called from both the argument parse and the country callback; only the second of the two
        // calls changes anything.
        if(isLoadData&&isLoadDataCountry)
        {
            mainLayout.setVisibility(View.VISIBLE);
            progressBarCenter.setVisibility(View.GONE);
        }
    }


    public void setBackFragmentData() {

        try {
            // The profile fragment is looked up by tag, and each entry is rebuilt from its JSON
            // text so that it gets its own copy of the objects.
            PatientProfileFragment parentFragment = (PatientProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PatientProfileFragment");
            JSONArray jsonArray = new JSONArray();
            for(int i=0;i<ListData.size();i++)
                jsonArray.put(new JSONObject(ListData.get(i).toString()));
            parentFragment.addressArray = jsonArray;
            // Asks the profile fragment to redraw its address display from the new array.
            parentFragment.setUserAddress();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

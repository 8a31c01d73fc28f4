/*
 * Shows a patient's phone numbers and lets the user add, edit or delete them, up to three, keeping
 * each change in step with the remote service and with the profile screen. onCreateView fills the
 * two spinners, requests the country codes and parses the "data" argument into ListData, and then
 * FillList binds that list to the RecyclerView. One form serves both adding and editing:
 * updateFlag is -1 for an insert, or the index of the row being edited. InsertData checks the form
 * and turns labels into one-letter codes, and InsertLambda sends them. After each change is
 * confirmed, ListData is copied back to PatientProfileFragment.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientPhones extends ParentFragment {

    /**
     * Created only in FillList; the insert and delete callbacks call notifyDataSetChanged on it,
     * so they rely on FillList having run first.
     */
    public RecyclerAdapterWithInterface adapter;
    /**
     * Each row is a JSONObject with keys phoneType, phoneTiming, phoneNumber, phoneCountryCode and
     * phoneID; it stays null unless the fragment was given arguments.
     */
    public ArrayList<JSONObject> ListData;
    @view
    public RecyclerView recyclerView;
    @view
    public AppCompatTextView tvCancel, tvAdd, tvAddMore;
    @view
    public AppCompatButton btnAdd;
    @view
    public LinearLayout addLayout;
    @view
    public AppCompatEditText etPhoneNumber;
    @view
    public TextInputLayout tiPhoneNumber, tiSpinnerPhoneType, tiSpinnerContactTime;
    @view
    public AppCompatSpinner spinnerPhoneType;

    @view
    public AppCompatSpinner spinnerContactTime;

    @view
    public AppCompatAutoCompleteTextView spinnerCountry;
    @view
    public LinearLayout mainLayout;
    @view
    public ProgressBar progressBarCenter;
    public LinearLayoutManager layoutManager;
    /**
     * True only until the first onCreateView; later calls return the same mFragView without
     * inflating it again, so the list and any half-filled form are kept.
     */
    public boolean viewCreated = true;
    /**
     * Holds the "data" array returned by getCountryCodes; the string form of each entry becomes
     * one autocomplete suggestion.
     */
    public JSONArray countryListData;
    ArrayAdapter<String> adapterSpiner;
    /**
     * An updateFlag of -1 means the form inserts; 0 or more is the ListData index being edited,
     * and phoneId then holds that row's server id, sent as phoneID.
     */
    int updateFlag = -1, phoneId;
    /**
     * Labels behind the two spinners; index 0 is a placeholder that InsertData treats as no
     * selection.
     */
    ArrayList<String> phoneType, contactTime;
    /**
     * One-letter codes set by InsertData and read by InsertLambda; they keep their last value
     * between submissions.
     */
    String PhoneType = "", ContactTime = "";
    String PhoneNumber = "";
    /**
     * Set only when a suggestion is picked and cleared on any text change, so typing a code
     * without picking it leaves this empty and fails validation.
     */
    String selectedPhoneCode = "";
    /**
     * Set either when the arguments are parsed or when country codes arrive; whichever comes first
     * makes setLayoutVisibility swap the progress bar for the main layout.
     */
    boolean isLoadData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.patient_phones, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            AddSpinnerPhoneType();
            AddSpinnerContactTime();
            // The request is asynchronous, so spinnerCountry gets its adapter and listeners only
            // when the response arrives.
            CallLambdaForCountries();

            // Without arguments, ListData and the adapter are never created, and the progress bar
            // stays until country codes arrive.
            if (getArguments() != null) {
                try {
                    ListData = new ArrayList<>();
                    // The "data" argument is a JSON array string; if parsing fails, the exception
                    // is printed and FillList is not reached.
                    JSONArray array = new JSONArray(getArguments().getString("data"));
                    for (int i = 0; i < array.length(); i++) {
                        ListData.add(array.optJSONObject(i));
                    }

                    isLoadData = true;
                    setLayoutVisibility();
                    FillList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            viewCreated = false;
        }

        return mFragView;
    }

    @onClick
    public void tvAddMore() {
        // Resetting here makes the next Add insert a new row instead of overwriting a row that was
        // opened for editing.
        updateFlag = -1;
        // The limit is three rows: with three rows a toast is shown and the form stays hidden.
        if (ListData.size() < 3) {
            etPhoneNumber.setText("");
            spinnerPhoneType.setSelection(0);
            spinnerContactTime.setSelection(0);
            spinnerCountry.setSelection(0);

            addLayout.setVisibility(View.VISIBLE);
            tvAddMore.setVisibility(View.GONE);
        } else {
            showToast("You can not add more than 3 contact numbers");
        }
    }

    @onClick
    public void tvCancel() {
        // Clearing the edit index means that reopening the form through Add More starts an insert.
        updateFlag = -1;
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }

    @onClick
    public void tvAdd() {

        InsertData();

    }

    /**
     * The checks run in a fixed order and only the first failure is reported; errors on the fields
     * checked before it are cleared. For example, Home with the placeholder contact time gives
     * only "Select Contact Time". The number must have at least five characters: "1234" is
     * rejected and "12345" passes. The labels are read before validation, so position 0 yields the
     * placeholder text, but it is never mapped because the first two checks reject it.
     */
    public void InsertData() {
        String selectedType = phoneType.get(spinnerPhoneType.getSelectedItemPosition());
        String selectedTime = contactTime.get(spinnerContactTime.getSelectedItemPosition());
        PhoneNumber = etPhoneNumber.getText().toString();

        if (spinnerPhoneType.getSelectedItemPosition() < 1) {
            tiSpinnerPhoneType.setError("Select Phone Type");
        } else if (spinnerContactTime.getSelectedItemPosition() < 1) {
            removeError(tiSpinnerPhoneType);
            tiSpinnerContactTime.setError("Select Contact Time");
        } else if (!isEntered(selectedPhoneCode)) {
            removeError(tiSpinnerPhoneType);
            removeError(tiSpinnerContactTime);
            showToast("Enter Country Code");
        } else if (!isEntered(PhoneNumber)) {
            removeError(tiSpinnerPhoneType);
            removeError(tiSpinnerContactTime);
            tiPhoneNumber.setError("Insert Phone Number");
        } else if (PhoneNumber.length() < 5) {
            removeError(tiSpinnerPhoneType);
            removeError(tiSpinnerContactTime);
            tiPhoneNumber.setError("Insert Valid Phone Number");
        } else {
            removeError(tiSpinnerPhoneType);
            removeError(tiSpinnerContactTime);
            removeError(tiPhoneNumber);

            // Home, Office and Mobile map to H, O and M; FillList maps the same letters back, so
            // the two tables must change together.
            if (selectedType.equals("Home")) {
                PhoneType = "H";
            } else if (selectedType.equals("Office")) {
                PhoneType = "O";
            } else if (selectedType.equals("Mobile")) {
                PhoneType = "M";
            }

            // Day, Night and 24 Hour map to D, N and O; this O belongs to phoneTiming and is
            // unrelated to the Office O in phoneType.
            if (selectedTime.equals("Day")) {
                ContactTime = "D";
            } else if (selectedTime.equals("Night")) {
                ContactTime = "N";
            } else if (selectedTime.equals("24 Hour")) {
                ContactTime = "O";
            }
            InsertLambda();
        }
    }


    /**
     * hm is the row kept locally for the list and includes phonePatientID; insert is the request
     * body. updateFlag picks the endpoint and decides whether phoneID (update) or loginID (insert)
     * is sent.
     */
    public void InsertLambda() {
        // local copy of the entry for the list, request body sent to the service
        HashMap<String, Object> hm = new HashMap<>();
        HashMap<String, Object> insert = new HashMap<>();
        hm.put("phoneType", PhoneType);
        hm.put("phoneTiming", ContactTime);
        hm.put("phoneNumber", PhoneNumber);
        // isRaDApp == 1 selects doctorLoginID; any other value selects doctorLoginIDPPP, and the
        // same choice is made for loginID below.
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1)
            hm.put("phonePatientID", PatientLoginMainActivity.doctorLoginID);
        else
            hm.put("phonePatientID", PatientLoginMainActivity.doctorLoginIDPPP);
        hm.put("phoneCountryCode", selectedPhoneCode);

        insert.put("phoneType", PhoneType);
        insert.put("phoneTiming", ContactTime);
        insert.put("phoneNumber", PhoneNumber);
        insert.put("phoneCountryCode", selectedPhoneCode);

        // The credential map is merged after the phone fields, so if a key appears in both, the
        // credential value is the one sent.
        insert.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String apiName = "";
        if (updateFlag >= 0) {
            insert.put("phoneID", phoneId);
            apiName = "updatePatientPhones";
        } else {
            if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1)
                insert.put("loginID", PatientLoginMainActivity.doctorLoginID);
            else
                insert.put("loginID", PatientLoginMainActivity.doctorLoginIDPPP);
            apiName = "insertPatientPhones";
        }
        new CallService(Services.mainUrl, apiName, true, 1, new JSONObject(insert), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object o) {
                try {
                    JSONObject j = new JSONObject(o.toString());
                    // The token error can come under either "description" or "Description"; this
                    // code only ever sets tokenExpired to true and never clears it.
                    if (j.has("description") && j.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (j.has("Description") && j.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {
                        // The success check compares against the exact string "sucess"; if the
                        // Description key is missing, j.get throws and the catch block swallows
                        // it, leaving the form open.
                        if (j.get("Description").equals("sucess")) {
                            // last_id is parsed as a float, so "0" or any value below 1 is taken
                            // as a duplicate and nothing in ListData changes.
                            if (Float.parseFloat(j.get("last_id").toString()) < 1) {
                                showToast("Already added.");
                            } else {
                                // The id returned by the server is stored on the row so that later
                                // edit and delete actions send it as phoneID.
                                hm.put("phoneID", j.get("last_id").toString());
                                // An update replaces the row at updateFlag in place; an insert
                                // appends, which keeps row order stable during edits.
                                if (updateFlag >= 0) {
                                    ListData.set(updateFlag, new JSONObject(hm));
                                    ((PatientLoginMainActivity) getActivity()).showSnackBar("Phone No Updated");
                                } else {
                                    ListData.add(new JSONObject(hm));
                                    ((PatientLoginMainActivity) getActivity()).showSnackBar("Phone No Added");
                                }

                                adapter.notifyDataSetChanged();
                                // The profile fragment gets its copy only after ListData has
                                // changed, so it shows the confirmed state.
                                setBackFragmentData();

                                etPhoneNumber.setText("");
                                spinnerPhoneType.setSelection(0);
                                spinnerContactTime.setSelection(0);
                                spinnerCountry.setSelection(0);
                                addLayout.setVisibility(View.GONE);
                                tvAddMore.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A network error is ignored: the form stays open with its values and no message is
            // shown.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * The spinner is looked up directly by id and given a fresh label list; index 0 is the "Phone
     * Type" placeholder.
     */
    public void AddSpinnerPhoneType() {
        spinnerPhoneType = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerPhoneType);
        phoneType = new ArrayList<>();
        phoneType.add("Phone Type");
        phoneType.add("Home");
        phoneType.add("Office");
        phoneType.add("Mobile");
        ArrayAdapter typeAdapter = new ArrayAdapter(getContext(), R.layout.view_layout3, phoneType);
        typeAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerPhoneType.setAdapter(typeAdapter);
    }

    /**
     * Built the same way as the phone type spinner, with "Contact Time" as the placeholder at
     * index 0.
     */
    public void AddSpinnerContactTime() {
        spinnerContactTime = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerContactTime);
        contactTime = new ArrayList<>();
        contactTime.add("Contact Time");
        contactTime.add("Day");
        contactTime.add("Night");
        contactTime.add("24 Hour");
        ArrayAdapter timeAdapter = new ArrayAdapter(getContext(), R.layout.view_layout3, contactTime);
        timeAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerContactTime.setAdapter(timeAdapter);
    }


    /**
     * An empty list opens the form right away, since there is nothing to show. Binding any row
     * hides the form and shows Add More again, so a rebind hides an open form unless the edit menu
     * reopens it afterwards.
     */
    void FillList() {
        if (ListData == null) {
            showToast("Check your Internet Connection");
        }

        if (ListData.size() < 1) {
            addLayout.setVisibility(View.VISIBLE);
            tvAddMore.setVisibility(View.GONE);
        }

        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_phones, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, final int position) {

                final ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    addLayout.setVisibility(View.GONE);
                    tvAddMore.setVisibility(View.VISIBLE);

                    final JSONObject item = ListData.get(position);
                    String PhoneTypeSelected = "";
                    String ContactTimeSelected = "";


                    // Codes outside H, O and M leave the label empty, and the row then shows a
                    // blank type.
                    if (item.get("phoneType").equals("H")) {
                        PhoneTypeSelected = "Home";
                    } else if (item.get("phoneType").equals("O")) {
                        PhoneTypeSelected = "Office";
                    } else if (item.get("phoneType").equals("M")) {
                        PhoneTypeSelected = "Mobile";
                    }


                    if (item.get("phoneTiming").equals("D")) {
                        ContactTimeSelected = "Day";
                    } else if (item.get("phoneTiming").equals("N")) {
                        ContactTimeSelected = "Night";
                    } else if (item.get("phoneTiming").equals("O")) {
                        ContactTimeSelected = "24 Hour";
                    }

                    // The view keyed tvPhoneType shows the country code with a dash, and tvCountry
                    // shows the phone type label; the number follows in tvPhoneNumber.
                    viewHolder.vhTextViews.get(getString(R.string.tvPhoneType)).setText(item.getString("phoneCountryCode") + " - ");
                    viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText(item.getString("phoneNumber"));
                    viewHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Contact Time:    " + ContactTimeSelected);
                    viewHolder.vhTextViews.get(getString(R.string.tvCountry)).setText("Phone Type:    " + PhoneTypeSelected);

                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(PhoneTypeSelected));
                    // These finals capture the row's values so the popup listener, which runs
                    // later, uses the row that was bound.
                    final String phoneNumber = item.get("phoneNumber").toString();
                    final String DeleteID = item.get("phoneID").toString();
                    final String ContactTime = ContactTimeSelected;
                    final String PhoneTypeSelected2 = PhoneTypeSelected;

                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    try {
                                        switch (menuItem.getItemId()) {
                                            case R.id.edit:
                                                // Edit loads the row into the form.
                                                // getAdapterPosition gives the row's current
                                                // position at click time rather than the one it had
                                                // when bound.
                                                phoneId = item.optInt("phoneID");

                                                addLayout.setVisibility(View.VISIBLE);
                                                tvAddMore.setVisibility(View.GONE);
                                                updateFlag = holder.getAdapterPosition();
                                                spinnerContactTime.setSelection(contactTime.indexOf(ContactTime));
                                                spinnerPhoneType.setSelection(phoneType.indexOf(PhoneTypeSelected2));
                                                spinnerCountry.setText(item.getString("phoneCountryCode"));
                                                etPhoneNumber.setText(item.getString("phoneNumber"));

                                                // This must come after spinnerCountry.setText,
                                                // because the text watcher clears selectedPhoneCode
                                                // on every change; set earlier, the code would be
                                                // wiped.
                                                selectedPhoneCode = item.getString("phoneCountryCode");
                                                break;
                                            case R.id.delete:
                                                // Delete passes the position, server id and number
                                                // as they are at click time; the list is changed
                                                // only after the server confirms.
                                                DeleteLambda(holder.getAdapterPosition(), DeleteID, phoneNumber);
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false reports that the click was not consumed; the
                                    // switch has already done its work by then.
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
        // The list scrolls vertically and gets a divider between rows.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // 1 = vertical list divider
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Sends only phoneID plus credentials; on success it removes the row at pPosition and resets
     * the form fields.
     */
    public void DeleteLambda(final int pPosition, final String pID, final String pPhoneNumber) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("phoneID", pID);

        hm.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "deletePatientPhones", true, 1, new JSONObject(hm), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object o) {
                try {
                    JSONObject j = new JSONObject(o.toString());
                    // The token check is the same two-casing check used by the insert and country
                    // callbacks.
                    if (j.has("description") && j.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (j.has("Description") && j.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        if (j.get("Description").equals("sucess")) {
                            ListData.remove(pPosition);
                            adapter.notifyDataSetChanged();
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Phone Number Deleted");
                            setBackFragmentData();

                            etPhoneNumber.setText("");
                            spinnerPhoneType.setSelection(0);
                            spinnerContactTime.setSelection(0);
                            spinnerCountry.setSelection(0);

                            // Once the last row is deleted, the form opens automatically, matching
                            // the empty case in FillList.
                            if (ListData.size() < 1) {
                                addLayout.setVisibility(View.VISIBLE);
                                tvAddMore.setVisibility(View.GONE);
                            }
                        }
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

    /**
     * Only moves from loading to content; nothing here switches back to the progress bar.
     */
    public void setLayoutVisibility() {
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            progressBarCenter.setVisibility(View.GONE);
        }

    }


    /**
     * Each row is rebuilt from its string form, so the profile fragment gets its own JSONObjects
     * instead of sharing them with ListData. It finds the profile fragment by tag, then calls
     * setUserPhones to refresh it.
     */
    public void setBackFragmentData() {
        try {
            PatientProfileFragment f = ((PatientProfileFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PatientProfileFragment"));
            JSONArray array = new JSONArray();
            for (int i = 0; i < ListData.size(); i++) {
                array.put(new JSONObject(ListData.get(i).toString()));
            }
            f.phonesArray = array;
            f.setUserPhones();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs once per view creation; the response fills the country autocomplete and also ends the
     * loading state.
     */
    public void CallLambdaForCountries() {
        HashMap<String, String> hm = new HashMap<>();

        hm.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getCountryCodes", false, 1, new JSONObject(hm), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object o) {
                try {
                    JSONObject j = new JSONObject(o.toString());
                    if (j.has("description") && j.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (j.has("Description") && j.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {
                        // The loading state ends here even if the list arguments were never given.
                        countryListData = j.optJSONArray("data");
                        isLoadData = true;
                        setLayoutVisibility();

                        // The same layout serves as both the item view and the dropdown view for
                        // the suggestions.
                        adapterSpiner = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                        adapterSpiner.setDropDownViewResource(R.layout.view_layout4);
                        for (int i = 0; i < countryListData.length(); i++) {
                            adapterSpiner.add(countryListData.optString(i));
                        }
                        spinnerCountry.setAdapter(adapterSpiner);
                        checkAutoCompleteForCountries();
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

    /**
     * Picking a suggestion stores its text as the country code, and any edit to the text clears
     * it. AutoCompleteTextView replaces the text before calling the item click listener, so the
     * code set on a pick survives the watcher's reset.
     */
    public void checkAutoCompleteForCountries() {
        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPhoneCode = adapterSpiner.getItem(position);
            }
        });
        spinnerCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // typed text no longer matches a picked country code
                selectedPhoneCode = "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

}

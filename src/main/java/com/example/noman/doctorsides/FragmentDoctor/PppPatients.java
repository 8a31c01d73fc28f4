/*
 * Shows a clinic's patients as a paged list fetched from the getAllClinicPatients service, and
 * lets the user filter them, add new ones and send a medicine delivery request. On first creation,
 * cached consultation rows from MySQLiteHelper are drawn at once, and then page 0 from the server
 * replaces them. allData is the one list that the adapter, the scroll listener and every response
 * handler share, and CallLambda compares its identity to drop responses that belong to an earlier
 * search. Scrolling to the last row asks for the next page, guarded by isLoaded and isEndData. The
 * delivery dialog loads countries, then cities for the picked country, before it can post the
 * request.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.DividerItemDecoration;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its built view across onCreateView calls, so search fields, listeners and loaded rows
 * survive when the fragment is shown again.
 */
public class PppPatients extends ParentFragment
{
    /**
     * doctorLoginID is read from the activity and sent as clinicId for listing and adding, and as
     * PatientID in the delivery request; email keys the cached consultations.
     */
    String doctorLoginID = "", email = "";

    /**
     * Stays true only until the first onCreateView builds the view; later calls skip building and
     * return the same mFragView.
     */
    public boolean viewCreated = true;

    /**
     * Search filters kept between searches: a search from one field still sends the values stored
     * earlier from the other two.
     */
    public String selectedDate = "", searchName = "", searchCNIC = "", searchPhone = "";

    /**
     * widthPic and heightPic hold 50dp in pixels for resizing avatars; pageNo is the zero-based
     * page last requested, and page 0 makes the response rebuild the adapter instead of notifying
     * it.
     */
    int widthPic = 0, heightPic = 0, pageNo = 0;
    /**
     * Set once a page returns fewer than 25 rows, which stops the scroll listener from asking for
     * more; hidOnFirstCall clears it for a new search.
     */
    boolean isEndData = false;
    /**
     * Rows drawn by the adapter; replacing this list with a new object makes any response still in
     * flight for the old list be ignored.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();

    @view
    public AppCompatEditText etName, etCNIC, etPhone;

    /**
     * Source of the cached consultation rows shown before the first server page arrives.
     */
    private MySQLiteHelper mySQLiteHelper;
    @view
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    @view
    public AppCompatTextView tvConsultationsEmpty;
    /**
     * False while a patient-page request is in flight, which stops the scroll listener from
     * sending the same page twice. A non-expired-token response, or a failed request, for the
     * current list sets it back to true.
     */
    public boolean isLoaded = true;

    @view
    public LinearLayout tiMinDate;

    /**
     * sideProgress marks a next-page load at the list's end, while centerProgressCard covers a
     * fresh search; FillList and a successful page response hide both.
     */
    @view
    public ProgressBar sideProgress;
    @view
    public CardView centerProgressCard;

    /**
     * addPatient builds its own map for each call, so the row it inserts holds only that call's
     * fields.
     */
    HashMap<String, Object> dataForLambda = new HashMap<>();
    /**
     * Raw server arrays kept so a picked country name can be mapped back to its countryID.
     */
    public JSONArray countryListData, cityListData;
    @view
    public LinearLayout addLayout;

    /**
     * Delivery dialog from showDialogue(int), closed only when addMedicineDelivery reports
     * success.
     */
    AlertDialog dialog3;
    AppCompatEditText etAddress;
    AppCompatEditText etContact;

    /**
     * Rebound to fresh views each time the delivery dialog opens, so their listeners are set again
     * by the country and city callbacks.
     */
    AppCompatAutoCompleteTextView spinnerCountry, spinnerCity;

    ArrayAdapter<String> adapterSpinnerCountry, adapterSpinnerCity;
    ProgressBar progressBar2;

    /**
     * Stays -1 until a country is picked from the dropdown, and is then sent as id to getCities.
     */
    int countrySelectedID = -1;
    /**
     * selectedCountry and selectedCity are set only by picking from a dropdown; any edit of the
     * field clears them, so the delivery dialog rejects typed names that were not picked.
     */
    String selectedCountry = "";
    String selectedCity = "";

    /**
     * Replaced by every FillList call; addPatient notifies it, so FillList must have run before a
     * patient can be shown as added.
     */
    public RecyclerAdapterWithInterface adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Builds the view and starts loading only once; on later calls the code below is skipped.
        if (viewCreated)
        {
            mFragView = inflater.inflate(R.layout.ppp_patients, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);

            mySQLiteHelper = new MySQLiteHelper(getContext());
            // The cast requires the host activity to be PatientLoginMainActivity; any other host
            // throws ClassCastException here.
            email = ((PatientLoginMainActivity) getActivity()).email;
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            // Cached rows are drawn right away so the screen is not empty while the first server
            // page loads.
            allData = mySQLiteHelper.getConsultations(email);
            if (allData.size() > 0)
            {
                FillList();
            }

            // CallLambda(true) captures the cached list, and when page 0 arrives allData is
            // replaced rather than appended to, so cached rows and server rows are never mixed;
            // for example 5 cached rows and a 25-row page leave exactly 25 rows.
            CallLambda(true);

            // Each of the three search fields works the same way: on the Go action it stores its
            // text, resets paging and fetches page 0 with all stored filters.
            etName.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        try
                        {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is open while the user types, so toggling it here
                            // closes it.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                            searchName = etName.getText().toString();
                            // hidOnFirstCall must run first: it gives allData a new empty list, so
                            // CallLambda captures that list and responses to earlier requests are
                            // discarded.
                            hidOnFirstCall();
                            CallLambda(false);


                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Returns true for every editor action, so the event is consumed even when it
                    // is not Go.
                    return true;
                }
            });

            // Same search flow as the name field, storing the CNIC filter.
            etCNIC.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        try
                        {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);


                            searchCNIC = etCNIC.getText().toString();
                            hidOnFirstCall();
                            CallLambda(false);


                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });

            // Same search flow as the name field, storing the phone filter.
            etPhone.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        try
                        {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);


                            searchPhone = etPhone.getText().toString();
                            hidOnFirstCall();
                            CallLambda(false);


                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });

            // Marks the view as built so later calls reuse mFragView.
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Patients");
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        return mFragView;
    }


    /**
     * Requests page pageNo of the clinic's patients with the current filters and appends the rows
     * to allData. With isFirstTime true, allData is emptied first when the response arrives.
     * On an error response, isLoaded is set back to true and the list is shown again.
     */
    public void CallLambda(boolean isFirstTime)
    {
        // The empty-list message is hidden while loading; FillList shows it again if the result
        // has no rows.
        tvConsultationsEmpty.setVisibility(View.GONE);

        isLoaded = false;
        // Identity snapshot of the list this request belongs to; a later hidOnFirstCall, or a
        // first-time response that replaces allData, makes this request's response stale.
        final ArrayList<JSONObject> requestList = allData;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageNo);
        data.put("clinicId", doctorLoginID);

        // Credentials are merged after page and clinicId, so a credential entry with either of
        // those keys would replace it.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        // A blank filter such as three spaces is left out, but a non-blank one is sent untrimmed.
        if (searchName.trim().length() > 0)
        {
            data.put("name", searchName);
        }

        if (searchCNIC.trim().length() > 0)
        {
            data.put("cnic", searchCNIC);
        }

        if (searchPhone.trim().length() > 0)
        {
            data.put("mobileNumber", searchPhone);
        }

        new CallService(Services.mainUrlNew, "getAllClinicPatients", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object response)
            {
                try
                {
                    JSONObject jsonResp = new JSONObject(response.toString());
                    // Both lower-case and capitalised description keys are checked for the
                    // invalid-token message.
                    if (jsonResp.has("description") && jsonResp.get("description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if (jsonResp.has("Description") && jsonResp.get("Description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }


                    // tokenExpired is a shared static flag; once it is set, every handler in this
                    // class returns here, and isLoaded stays false, so scrolling requests no more
                    // pages.
                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Drops a response whose list has been replaced since the request was sent, so
                    // old results never land in a newer search.
                    if (requestList != allData)
                    {
                        return;
                    }

                    isLoaded = true;
                    ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
                    PatientLoginMainActivity.consultationNotifications = new ArrayList<>();

                    centerProgressCard.setVisibility(View.GONE);
                    sideProgress.setVisibility(View.GONE);

                    // The data array is parsed into maps; if data is missing, JSONException is
                    // caught below after isLoaded and the spinners have already been reset.
                    Type dataList = new TypeToken<ArrayList<HashMap<String, Object>>>()
                    {
                    }.getType();
                    ArrayList<HashMap<String, Object>> myList = new Gson().fromJson(jsonResp.getJSONArray("data").toString(), dataList);

                    // Only here is the captured list replaced, after the stale check, so cached
                    // rows are dropped only when a valid first page has arrived.
                    if (isFirstTime)
                    {
                        allData = new ArrayList<>();
                    }

                    // A page shorter than 25 entries is the last one
                    if (myList.size() < 25)
                    {
                        isEndData = true;
                    }
                    // allData could only be null here if something outside this class assigned it.
                    if (allData == null)
                    {
                        allData = new ArrayList<>();
                    }


                    // Each map goes back through Gson into a JSONObject; Gson reads untyped
                    // numbers as Double, so an id 42 becomes 42.0, which optInt in the click
                    // handler still returns as 42.
                    for (int i = 0; i < myList.size(); i++)
                    {
                        allData.add(new JSONObject(new Gson().toJson(myList.get(i), Map.class)));
                    }
                    // Page 0 builds a new adapter and scroll listener; later pages only notify the
                    // existing adapter of the appended rows.
                    if (pageNo == 0)
                    {
                        FillList();
                    }
                    else
                    {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed request for a replaced list leaves isLoaded and the newer list's state
                // untouched.
                if (requestList != allData)
                {
                    return;
                }
                isLoaded = true;
                // On page 0 the current rows, cached or empty, are drawn; on a later page the
                // number is rolled back so the next scroll retries it, for example a failed page 3
                // leaves pageNo at 2 and the next scroll asks for 3 again.
                if (pageNo == 0)
                {
                    FillList();
                }
                else
                {
                    pageNo = pageNo - 1;
                    sideProgress.setVisibility(View.GONE);
                }
            }
        });
    }


    void FillList()
    {
        // Both progress indicators are hidden and the list is shown again after hidOnFirstCall
        // made it invisible.
        centerProgressCard.setVisibility(View.GONE);
        sideProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The empty message is shown when allData has no rows; otherwise tiMinDate is shown, and
        // this class never hides tiMinDate again.
        if (allData.size() < 1)
        {
            tvConsultationsEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            tvConsultationsEmpty.setVisibility(View.GONE);
            tiMinDate.setVisibility(View.VISIBLE);
        }
        if (allData == null)
        {
            Log.i("NetworkError", "Network Error 1");
            return;
        }

        // The bind callback reads the field allData at each position, not the list handed to the
        // adapter, so it always reads whichever list the field holds.
        adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_ppp_patients, new FillAdapter()
        {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder1, int position)
            {
                ViewHolder holder = (ViewHolder) holder1;
                try
                {
                    final JSONObject obj = allData.get(position);

                    TextView tvAddressLine1 = holder.vhTextViews.get(getString(R.string.tvAddressLine1));
                    // The views keyed tvAddressLine1, tvCity and tvContactTime show name, CNIC and
                    // mobile number; the fallback Not Found is used when a key is absent.
                    tvAddressLine1.setText(obj.optString("name"));

                    TextView tvCity = holder.vhTextViews.get(getString(R.string.tvCity));
                    tvCity.setText("CNIC: " + obj.optString("cnic", "Not Found"));

                    TextView tvContactTime = holder.vhTextViews.get(getString(R.string.tvContactTime));
                    tvContactTime.setText("Mobile: " + obj.optString("mobileNumber", "Not Found"));


                    // A personMediaURL of ten characters or fewer gets a text drawable built from
                    // personFirstName instead of a downloaded image.
                    if (obj.optString("personMediaURL") == null || obj.optString("personMediaURL").length() <= 10)
                    {
                        holder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));
                    }
                    else
                    {

                        // Spaces in the URL become plus signs before loading; the image is resized
                        // to the 50dp square, cropped to a circle, and shows the download
                        // placeholder until it loads.
                        Picasso.with(getActivity())
                                .load(obj.optString("personMediaURL").replace(" ", "+"))
                                .resize(widthPic, heightPic)
                                .placeholder(R.drawable.download)
                                .transform(new CircleTransformation())
                                .resize(widthPic, heightPic)
                                .placeholder(R.drawable.download)
                                .into(holder.vhImageViews.get(getString(R.string.ivLabel)));


                    }

                    final ImageView ivMore = holder.vhImageViews.get(getString(R.string.ivMore));
                    // The menu icon copies the row's name and personLoginID into shared activity
                    // statics before registerGCM(2) continues the flow in the activity.
                    ivMore.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            PatientLoginMainActivity.patientNamePPP = obj.optString("name");
                            PatientLoginMainActivity.doctorLoginIDPPP = obj.optInt("personLoginID") + "";
                            ((PatientLoginMainActivity) getActivity()).registerGCM(2);
                        }
                    });


                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });


        // A new layout manager is made for each adapter; the scroll listener below uses this local
        // one, not the field of the same name.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        // Old listeners are removed first; without this, each fresh search would add another
        // listener, and one scroll could request several pages.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the last item becomes visible
                if (allData.size() == layoutManager.findLastVisibleItemPosition() + 1)
                {
                    if (!isEndData && isLoaded)
                    {
                        // Cleared here before CallLambda sends the request, so further onScrolled
                        // calls in the same gesture skip this branch.
                        isLoaded = false;

                        sideProgress.setVisibility(View.VISIBLE);
                        // Keeps the last row in view while sideProgress shows that more rows are
                        // loading.
                        layoutManager.scrollToPosition(allData.size() - 1);

                        // pageNo moves forward before the request; onErrorResponse moves it back
                        // if the page fails.
                        pageNo = pageNo + 1;

                        CallLambda(false);

                    }
                }
            }
        });
    }


    private void callPrescriptionView(JSONObject alt)
    {
        int prescriptionID, docIDforPrescription, patIDforPrescription;
        String dateforPrescription, timeforPrescription;

        prescriptionID = alt.optInt("prescriptionID");
        docIDforPrescription = alt.optInt("prescriptionDoctorID");
        patIDforPrescription = alt.optInt("prescriptionPatientID");
        if (alt.optString("prescriptionStartTime").length() > 20)
        {
            timeforPrescription = alt.optString("prescriptionStartTime").substring(11, 19);
            dateforPrescription = alt.optString("prescriptionStartTime").substring(0, 10);
        }
        else
        {
            timeforPrescription = "";
            dateforPrescription = "";
        }

        Log.i("prescriptionID=", prescriptionID + "&doctorID=" + docIDforPrescription + "&patientID=" + patIDforPrescription + "&date=" + dateforPrescription + "T" + timeforPrescription);
        String url = "https://www.telehealth.example/Archive/doctorsFiles/printPrescription.html?prescid=" + prescriptionID + "&dccid=" + docIDforPrescription + "&pptid=" + patIDforPrescription + "&date=" + alt.optString("prescriptionStartTime");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }


    /**
     * Prepares a new search: paging restarts at page 0, the list is hidden behind the center
     * progress, and the new allData makes pending responses stale.
     */
    public void hidOnFirstCall()
    {
        isEndData = false;
        recyclerView.setVisibility(View.INVISIBLE);
        centerProgressCard.setVisibility(View.VISIBLE);

        pageNo = 0;
        allData = new ArrayList<>();
    }


    /**
     * Loads countries for the delivery dialog, filling the country dropdown in server order and
     * then attaching its listeners; on a network error nothing happens and the dropdown stays
     * empty.
     */
    public void CallLambdaForCountries()
    {
        HashMap<String, Object> data = new HashMap<>();


        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getCountries", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object response)
            {
                try
                {
                    JSONObject jsonResp = new JSONObject(response.toString());
                    if (jsonResp.has("description") && jsonResp.get("description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if (jsonResp.has("Description") && jsonResp.get("Description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }


                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }


                    countryListData = jsonResp.optJSONArray("data");

                    adapterSpinnerCountry = new ArrayAdapter<String>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCountry.setDropDownViewResource(R.layout.view_layout4);

                    for (int x = 0; x < countryListData.length(); x++)
                    {
                        adapterSpinnerCountry.add(countryListData.optJSONObject(x).optString("countryName"));

                    }
                    spinnerCountry.setAdapter(adapterSpinnerCountry);


                    checkAutoCompleteForCountries();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {


            }
        });
    }


    public void checkAutoCompleteForCountries()
    {
        // A threshold of 0 is treated by AutoCompleteTextView as 1, so suggestions appear after
        // the first typed character.
        spinnerCountry.setThreshold(0);
        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clearing the city text also clears selectedCity through the city watcher, if one
                // is attached, because cities belong to the old country.
                spinnerCity.setText("");
                selectedCountry = adapterSpinnerCountry.getItem(position);
                // The field is limited to the picked name's length; any later edit fires the
                // watcher below, which clears selectedCountry and raises the limit back to 30.
                spinnerCountry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCountry.length())});
                // Maps the picked name to its countryID by linear search; if two countries share a
                // name, the first one wins.
                for (int i = 0; i < countryListData.length(); i = i + 1)
                {
                    if (countryListData.optJSONObject(i).optString("countryName").equals(selectedCountry))
                    {
                        countrySelectedID = countryListData.optJSONObject(i).optInt("countryID");
                        break;
                    }
                }


                // The city field stays disabled with a spinner until getCities answers, so a city
                // from the old country cannot be picked meanwhile.
                progressBar2.setVisibility(View.VISIBLE);
                spinnerCity.setEnabled(false);
                CallLambdaForCities();
            }
        });
        spinnerCountry.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                selectedCountry = "";
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                spinnerCountry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            }
        });
    }


    /**
     * Sends only the country id, with no credentials, and replaces the city dropdown only when the
     * response holds at least one city.
     */
    public void CallLambdaForCities()
    {
        HashMap<String, Object> data = new HashMap<>();

        data.put("id", countrySelectedID);
        new CallService(Services.mainUrl, "getCities", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object response)
            {
                try
                {
                    JSONObject jsonResp = new JSONObject(response.toString());
                    if (jsonResp.has("description") && jsonResp.get("description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if (jsonResp.has("Description") && jsonResp.get("Description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }


                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    spinnerCity.setEnabled(true);
                    progressBar2.setVisibility(View.INVISIBLE);

                    if (response != null && jsonResp.optJSONArray("data") != null && jsonResp.optJSONArray("data").length() != 0)
                    {
                        cityListData = jsonResp.optJSONArray("data");

                        adapterSpinnerCity = new ArrayAdapter<String>(getActivity(), R.layout.view_layout4);
                        adapterSpinnerCity.setDropDownViewResource(R.layout.view_layout4);

                        for (int x = 0; x < cityListData.length(); x++)
                        {
                            adapterSpinnerCity.add(cityListData.optJSONObject(x).optString("cityName"));
                        }
                        spinnerCity.setAdapter(adapterSpinnerCity);

                        checkAutoCompleteForCities();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });
    }


    public void checkAutoCompleteForCities()
    {
        // Same pattern as the country field: picking sets selectedCity and limits the length, and
        // any edit clears it and raises the limit to 50.
        spinnerCity.setThreshold(0);
        spinnerCity.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedCity = adapterSpinnerCity.getItem(position);
                spinnerCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCity.length())});
            }

        });
        spinnerCity.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                selectedCity = "";
                spinnerCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            }

            @Override
            public void afterTextChanged(Editable editable)
            {


            }
        });
    }

    /**
     * Opens the delivery dialog for a prescription; the country request starts before the dialog
     * is shown, and the country field fills in when it answers.
     */
    public void showDialogue(final int prescriptionID)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialogue_prescription, null);

        etAddress = (AppCompatEditText) dialogView.findViewById(R.id.etAddress);
        etContact = (AppCompatEditText) dialogView.findViewById(R.id.etContact);

        spinnerCountry = (AppCompatAutoCompleteTextView) dialogView.findViewById(R.id.spinnerCountry);
        spinnerCity = (AppCompatAutoCompleteTextView) dialogView.findViewById(R.id.spinnerCity);
        progressBar2 = (ProgressBar) dialogView.findViewById(R.id.progressBar2);

        CallLambdaForCountries();

        AppCompatTextView btnRate = (AppCompatTextView) dialogView.findViewById(R.id.btnRate);

        builder.setView(dialogView);
        dialog3 = builder.create();

        // Checks run in the order address, country, city, contact, and only the first failing
        // check shows a toast; country and city must have been picked from their dropdowns.
        btnRate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    if (!isEntered(etAddress.getText().toString()))
                    {
                        showToast("Enter Address");
                    }
                    else if (!isEntered(selectedCountry))
                    {
                        showToast("Select Country");
                    }
                    else if (!isEntered(selectedCity))
                    {
                        showToast("Select City");
                    }
                    else if (!isEntered(etContact.getText().toString()))
                    {
                        showToast("Enter Contact");
                    }
                    else
                    {
                        confirmSend(prescriptionID);
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        dialog3.show();
    }


    /**
     * The Yes and No dialog cannot be dismissed by tapping outside it; only Yes sends the request,
     * and the delivery dialog stays open beneath it.
     */
    public void confirmSend(final int prescriptionID)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                dialog.cancel();

                deleteChatThread(prescriptionID);

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        builder.setTitle("Request");
        builder.setMessage("Are you sure you want to send request?");
        builder.show();

    }


    /**
     * Posts the delivery request with the typed address and contact and the picked country and
     * city names; credentials are merged last and replace any entry with the same key.
     */
    public void deleteChatThread(int prescriptionID)
    {
        HashMap<String, Object> data = new HashMap<>();

        data.put("PatientID", doctorLoginID);
        data.put("prescriptionID", prescriptionID);


        data.put("address", etAddress.getText().toString());
        data.put("country", selectedCountry);
        data.put("city", selectedCity);
        data.put("contact", etContact.getText().toString());
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "addMedicineDelivery", true, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object response)
            {
                try
                {

                    JSONObject jsonResp = new JSONObject(response.toString());
                    if (jsonResp.has("description") && jsonResp.get("description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if (jsonResp.has("Description") && jsonResp.get("Description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }


                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }


                    // Success must be the exact string sucess under the capitalised Description
                    // key; if that key is missing, get throws, the exception is caught, and the
                    // dialog stays open.
                    if (jsonResp.get("Description").equals("sucess"))
                    {
                        showToast("Request Send Successfully");

                        if (dialog3 != null && dialog3.isShowing())
                        {
                            dialog3.cancel();
                            dialog3.dismiss();
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });
    }


    /**
     * Tapping addLayout opens the dialog for adding a patient.
     */
    @onClick
    public void addLayout()
    {
        showDialogue();
    }

    /**
     * Builds the add-patient dialog; its local etName, etCNIC, etPhone and dialog3 hide the fields
     * of the same names, so the search fields are left untouched.
     */
    public void showDialogue()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.ppp_patients_add, null);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.addLayout);

        final AppCompatEditText etName = (AppCompatEditText) dialogView.findViewById(R.id.etName);
        final AppCompatEditText etCNIC = (AppCompatEditText) dialogView.findViewById(R.id.etCNIC);
        final AppCompatEditText etPhone = (AppCompatEditText) dialogView.findViewById(R.id.etPhone);

        builder.setView(dialogView);
        android.app.AlertDialog dialog3 = builder.create();

        dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        // The layout acts as the submit button; the CNIC check tests only that the text is exactly
        // 13 characters long, for example 1234512345671 passes.
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                if (!isEntered(etName.getText().toString()))
                {
                    showToast("Enter Name");
                }
                else if (!isEntered(etCNIC.getText().toString()))
                {
                    showToast("Enter CNIC");
                }
                else if (etCNIC.getText().toString().length() != 13)
                {
                    showToast("Enter 13-Digit CNIC");
                }
                else if (!isEntered(etPhone.getText().toString()))
                {
                    showToast("Enter Phone Number");
                }
                else
                {
                    // The dialog is closed before the request is sent, so on failure the entered
                    // values are gone.
                    if (dialog3 != null && dialog3.isShowing())
                    {
                        dialog3.cancel();
                        dialog3.dismiss();
                    }
                    addPatient(etName.getText().toString(), etCNIC.getText().toString(), etPhone.getText().toString());
                }
            }
        });

        dialog3.show();
    }


    /**
     * Registers a patient with the clinic, sending the phone number under both phone and
     * mobileNumber; on success the same map, plus the returned id, becomes the new first row.
     */
    public void addPatient(String name, String cnic, String phone)
    {
        final HashMap<String, Object> dataForLambda = new HashMap<>();
        dataForLambda.put("clinicId", doctorLoginID);
        dataForLambda.put("name", name);
        dataForLambda.put("cnic", cnic);
        dataForLambda.put("phone", phone);
        dataForLambda.put("mobileNumber", phone);

        dataForLambda.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrlNew, "signUpPatientLocalClinic", true, Request.Method.POST, new JSONObject(dataForLambda), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object response)
            {
                try
                {

                    JSONObject jsonResp = new JSONObject(response.toString());
                    if (jsonResp.has("description") && jsonResp.get("description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if (jsonResp.has("Description") && jsonResp.get("Description").toString().equals("Invalid token"))
                    {
                        PatientLoginMainActivity.tokenExpired = true;
                    }


                    if (PatientLoginMainActivity.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }


                    if (jsonResp.get("Description").equals("sucess"))
                    {
                        showToast("Added Successfully");

                        // last_id is stored as personLoginID, so the new row's menu click passes
                        // the server's id like a loaded row does.
                        dataForLambda.put("personLoginID", jsonResp.optInt("last_id"));

                        // The map's name, cnic and mobileNumber keys match what the bind callback
                        // reads, so the new row shows like a fetched one; it has no
                        // personMediaURL, so it gets a text drawable.
                        allData.add(0, new JSONObject(dataForLambda));

                        // Needs an adapter from an earlier FillList; if there is none, the
                        // NullPointerException is caught after the row was already added to
                        // allData.
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);

                        if (allData.size() < 1)
                        {
                            tvConsultationsEmpty.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            tvConsultationsEmpty.setVisibility(View.GONE);
                            tiMinDate.setVisibility(View.VISIBLE);
                        }

                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });
    }

}

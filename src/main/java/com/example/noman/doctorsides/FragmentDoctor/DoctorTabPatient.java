/*
 * Shows a paged, filterable list of prescriptions for the signed-in user and lets a patient
 * request delivery of a submitted one. Whether it reads the doctor-side or the patient-side server
 * method depends on the host activity's isDoctor flag. onCreateView first renders rows cached in
 * SQLite for the account email, then CallLambda fetches page 0 and further pages as the list
 * scrolls, writing each first page back to SQLite through insertConsultations. Name and date
 * filters go through hidOnFirstCall, which swaps allData for a new list; every reply compares that
 * list with the one it was sent for, so replies to an older query are dropped. The delivery flow
 * runs showDialogue, CallLambdaForCountries and CallLambdaForCities to fill the pickers, then
 * confirmSend and deleteChatThread, all sharing the dialog views and the selectedCountry and
 * selectedCity fields.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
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
import com.example.noman.doctorsides.Models.Consultations;
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be PatientLoginMainActivity: the fragment casts getActivity() to it for
 * the email, the isDoctor flag, the toolbar title, fragment navigation and the invalid-token
 * message.
 */
public class DoctorTabPatient extends ParentFragment {

    /**
     * doctorLoginID is copied from the activity's static field when the view is first built, and
     * it is sent as the doctor ID in list requests and as the patient ID in delivery requests;
     * email scopes the SQLite cache reads, deletes and inserts.
     */
    String doctorLoginID = "" , email = "";

    @view
    public ProgressBar sideProgress;
    public RecyclerAdapterWithInterface adapter;
    @view
    public AppCompatImageView ivRemove;
    @view
    public CardView centerProgressCard;
    @view
    public AppCompatEditText etDate;
    /**
     * True until the first onCreateView finishes; later calls skip inflation, listener setup and
     * loading, and return the same view.
     */
    public boolean viewCreated = true;
    @view
    public RecyclerView recyclerView;
    @view
    public AppCompatEditText etName;
    /**
     * Current filters. Both are re-read from the text fields whenever either filter changes and
     * are sent with every page request, so paging stays inside the filtered result.
     */
    public String selectedDate = "" , searchName = "";
    /**
     * Raw data arrays from the last country and city replies; the pickers show their names, and
     * the country ID is looked up here by name.
     */
    public JSONArray countryListData , cityListData;
    @view
    public LinearLayout tiMinDate;
    AppCompatAutoCompleteTextView spinnerCountry , spinnerCity;
    ProgressBar progressBar2;
    AppCompatEditText etAddress , etContact;
    /**
     * The delivery form dialog, kept in a field so a successful send can close it from the network
     * callback.
     */
    AlertDialog dialog3;
    public LinearLayoutManager layoutManager;

    private MySQLiteHelper mySQLiteHelper;

    @view
    public AppCompatTextView tvConsultationsEmpty;

    /**
     * pageNo is the zero-based page sent with each list request; a reply for page 0 rebuilds the
     * adapter and rewrites the cache, any other page only appends.
     */
    int widthPic = 0 , heightPic = 0 , pageNo = 0;
    /**
     * Set when a reply carries fewer than 25 rows; it stops scroll paging until hidOnFirstCall
     * starts a new search.
     */
    boolean isEndData = false;
    /**
     * -1 until a country is picked from the list and found by name in countryListData.
     */
    int countrySelectedID = -1;
    ArrayAdapter<String> adapterSpinnerCountry;
    ArrayAdapter<String> adapterSpinnerCity;

    /**
     * Rows behind the list; the bind callback reads from this field by position. Its identity also
     * marks which query is current, because hidOnFirstCall swaps in a new list for every new
     * search.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();
    /**
     * False while a list request is outstanding; scroll paging and date-triggered searches only
     * send a request while it is true.
     */
    public boolean isLoaded = true;
    /**
     * Set when a date change arrives during a request; the reply to the older list then sends the
     * new search instead of applying its own data.
     */
    boolean pendingSearch = false;

    public DoctorTabPatient() {
        // Required empty public constructor
    }

    /**
     * Names picked from the pickers. Any typing clears them, so the form only passes validation
     * after a pick from each dropdown list.
     */
    String selectedCountry = "" , selectedCity = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The guard keeps the view, listeners and data across back-stack returns, avoiding a
        // second inflation, duplicate listeners and another network load.
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.doctor_tab_patient, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // Avatar size in pixels, passed to Picasso's resize for each row image.
            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);

            mySQLiteHelper = new MySQLiteHelper(getContext());

            // The cached rows are stored and read per email, so each account on the device gets
            // its own cached list.
            email =  ((PatientLoginMainActivity) getActivity()).email;

            doctorLoginID = PatientLoginMainActivity.doctorLoginID;

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            // check if some data is there in sql lite
            allData = mySQLiteHelper.getConsultations(email);
            // Cached rows render at once so the screen is not empty while the first request runs;
            // the reply to CallLambda(true) then replaces them.
            if (allData.size() > 0)
                FillList();

            // call lambda
            CallLambda(true);

            // Name search runs only on the keyboard's Go action and always sends a request, even
            // while another is outstanding; the listener returns true for every action, consuming
            // it.
            etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            // close soft keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            // call volley
                            searchName = etName.getText().toString();
                            // hidOnFirstCall resets paging and swaps allData, so any reply still
                            // on its way for the previous list is discarded.
                            hidOnFirstCall();
                            CallLambda(false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return true;
                }
            });


            // Every change to the date text, including clearing it through ivRemove, starts a new
            // search that combines the date with whatever is currently in the name field.
            etDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    hidOnFirstCall();
                    searchName = etName.getText().toString();
                    selectedDate = etDate.getText().toString();
                    // While a request is pending, the new query is sent once that one returns.
                    // hidOnFirstCall above resets paging either way.
                    if (isLoaded)
                        CallLambda(false);
                    else
                        pendingSearch = true;
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            viewCreated = false;
        }

        // Runs on every onCreateView, including back-stack returns, so the toolbar title and the
        // emergency flag are restored each time this tab is shown.
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Consultations");
        }
        else{
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Prescriptions");
        }
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        return mFragView;
    }

    /**
     * Hands etDate to the activity's date dialog; any resulting change to its text goes through
     * the date watcher set up in onCreateView.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate , null , null);
    }

    /**
     * Clearing the field fires the date watcher, which reruns the search with no date filter.
     */
    @onClick
    public void ivRemove() {
        etDate.setText("");
    }

    /**
     * Requests one page of prescriptions with the current filters. With isFirstTime, whatever
     * allData holds (the cached rows) is discarded when data arrives; page 0 then rebuilds the
     * list and the cache, while any later page is appended and the adapter notified.
     */
    public void CallLambda(final boolean isFirstTime) {

        // Hidden while loading; FillList shows it again if the new result is empty.
        tvConsultationsEmpty.setVisibility(View.GONE);

        // isLoaded is set back when the reply or error for the current list arrives. After an
        // invalid token it stays false, which blocks scroll paging and date-triggered reloads.
        isLoaded = false;
        pendingSearch = false;

        HashMap<String, Object> params = new HashMap<>();
        params.put("page", pageNo);
        PatientLoginMainActivity myActivity = (PatientLoginMainActivity) getActivity();
        // Copies the shared credential map into the request, so values written into it elsewhere,
        // such as freeVersion on a row click, travel with every later list call.
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String methodName = "";

        if (selectedDate.length() > 0)
            params.put("date", selectedDate);

        // Blank names are not sent; a name with content is sent untrimmed.
        if (searchName.trim().length() > 0)
            params.put("searchNameDoctor", searchName);

        // Doctors get getPrescriptionDoctor keyed by doctorID, patients get getPrescriptionPatient
        // keyed by patientID; both values come from the activity's doctorLoginID.
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            params.put("doctorID", doctorLoginID);
            methodName = "getPrescriptionDoctor";
        }
        else {
            params.put("patientID", PatientLoginMainActivity.doctorLoginID);
            methodName = "getPrescriptionPatient";
        }

        // Captures the list this request belongs to. hidOnFirstCall replaces allData, so a reply
        // that finds a different list answers an outdated query.
        final ArrayList<JSONObject> requestList = allData;
        new CallService(Services.mainUrl, methodName, false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                // A stale reply neither touches the rows nor resets isLoaded; it only sends the
                // queued search if a date change came in meanwhile. Example: the date is set while
                // page 0 loads, so pendingSearch becomes true and allData is swapped; the old
                // reply lands here and sends the new query.
                if (requestList != allData) {
                    if (pendingSearch)
                        CallLambda(false);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // The server can report an expired token under either key spelling, so both
                    // are checked.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Reset only after the token check, so it becomes true again just for replies
                    // that carry data.
                    isLoaded = true;
                    // clear consultation notifications
                    NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the notification with id 3 and empties the shared
                    // consultationNotifications list once fresh data is shown.
                    manager.cancel(3);
                    PatientLoginMainActivity.consultationNotifications = new ArrayList<>();

                    centerProgressCard.setVisibility(View.GONE);
                    sideProgress.setVisibility(View.GONE);

                    // Parsing into maps of Object makes Gson turn every JSON number into a Double,
                    // so after re-serialising, a flag sent as 1 reads back as the string "1.0";
                    // the row checks compare against that form.
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() { }.getType();
                    List<HashMap<String, Object>> serviceResponse  = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), listType);

                    // On the first call the cached rows loaded in onCreateView are dropped, so
                    // server rows replace them instead of being appended after them.
                    if (isFirstTime)
                        allData = new ArrayList<>();

                    // A full page holds 25 rows: a reply of 25 leaves paging open, while a reply
                    // of 12 rows, or an empty one, marks the end.
                    if (serviceResponse.size() < 25)
                        isEndData = true;

                    if (allData == null)
                        allData = new ArrayList<>();

                    for (int i = 0; i < serviceResponse.size(); i++)
                        allData.add(new JSONObject(new Gson().toJson(serviceResponse.get(i), Map.class)));

                    // Page 0 gets a new adapter and overwrites the cache; later pages append to
                    // the same list object the adapter was built over, so notifying the adapter is
                    // enough to show them.
                    if (pageNo == 0) {
                        FillList();
                        // add consultations to sql lite
                        insertConsultations(allData);
                    }
                    else
                        recyclerView.getAdapter().notifyDataSetChanged();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                // Same staleness rule as in onResponse: an error for an outdated list changes
                // nothing except sending a queued search.
                if (requestList != allData) {
                    if (pendingSearch)
                        CallLambda(false);
                    return;
                }
                isLoaded = true;
                centerProgressCard.setVisibility(View.GONE);
                sideProgress.setVisibility(View.GONE);
                // Undoes the increment made by the scroll listener so the failed page is asked for
                // again: if page 2 fails, pageNo drops to 1 and the next scroll to the bottom
                // requests 2 again.
                if (pageNo > 0)
                    pageNo--;
            }
        });
    }

    /**
     * Replaces every cached row for this email with the given list. It is only called for page 0,
     * so the cache holds the latest first page under whatever filters were active.
     */
    public void insertConsultations(ArrayList<JSONObject> allData) {

        mySQLiteHelper.deleteConsultations(email);

        for (int a = 0 ; a < allData.size() ; a++) {
            JSONObject jsonObject = allData.get(a);
            // Copies each row's display and ID fields into a Consultations record tagged with the
            // account email; freeVersion is not among the stored fields.
            Consultations consultations = new Consultations(jsonObject.optString("personSalutatuion") ,
                    jsonObject.optString("personFirstName") ,
                    jsonObject.optString("personLastName") ,
                    jsonObject.optString("personMiddleName"),
                    jsonObject.optString("prescriptionStartTime"),
                    jsonObject.optString("noPrescription"),
                    jsonObject.optString("prescriptionSubmitted"),
                    jsonObject.optString("personMediaURL") ,
                    jsonObject.optString("prescriptionID"),
                    jsonObject.optInt("prescriptionDoctorID"),
                    jsonObject.optInt("prescriptionPatientID"),
                    email);

            mySQLiteHelper.insertConsultations(consultations);
        }
    }

    /**
     * Builds a new adapter and a single paging listener over allData; it runs for the cached rows
     * at start and again for each page-0 reply.
     */
    void FillList() {

        centerProgressCard.setVisibility(View.GONE);
        sideProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The date filter row is only made visible once there are rows; an empty result leaves it
        // as it was.
        if (allData.size() < 1)
            tvConsultationsEmpty.setVisibility(View.VISIBLE);
        else {
            tvConsultationsEmpty.setVisibility(View.GONE);
            tiMinDate.setVisibility(View.VISIBLE);
        }

        if (allData == null) {
            Log.i("NetworkError" , "Network Error 1");
            return;
        }

        // Each row binds from allData by position, so rows appended by later pages bind without a
        // new adapter.
        adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_rad_history, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder1, final int position) {
                ViewHolder holder = (ViewHolder) holder1;

                try {
                    JSONObject obj = allData.get(position);

                    String time = "";
                    String date = "";

                    // The salutation is prefixed only when longer than one character; every name
                    // part goes through capFirst.
                    String name = (obj.optString("personSalutatuion").length() > 1 ? capFirst(obj.optString("personSalutatuion")) + " " : "");

                    // The middle name is skipped when it is empty or the literal text "undefined".
                    if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("undefined") )
                        name += capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                    else
                        name += capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));

                    // The start time is read as a date followed by one separator and a time:
                    // characters 0 to 9 give the date, and the eight characters from index 11 give
                    // the time passed to convertTime.
                    if (obj.optString("prescriptionStartTime").length() > 10) {
                        time = obj.optString("prescriptionStartTime").substring(11, 19);
                        date = obj.optString("prescriptionStartTime").substring(0, 10);
                    }

                    Log.i("Timeee: ", time);

                    holder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(name);
                    holder.vhTextViews.get(getString(R.string.tvCity)).setText(convertTime(time, true) + " on " + convertDate(date));
                    holder.vhTextViews.get(getString(R.string.viewTag)).setVisibility(View.GONE);

                    // Status precedence is no-prescription, then submitted, then pending; only
                    // pending rows show the viewTag view, and its click opens the prescription
                    // page.
                    if (obj.optString("noPrescription").equals("1.0")) {
                        holder.vhTextViews.get(getString(R.string.tvContactTime)).setText("No Prescription");
                        holder.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext() , R.color.blueColor));
                    }
                    else if (obj.optString("prescriptionSubmitted").equals("1.0")) {
                        // For a submitted row, doctors see "Submitted" while patients see a prompt
                        // to open the prescription.
                        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1)
                            holder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Submitted");
                        else
                            holder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Click to View Prescription");
                        holder.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext() , R.color.greenColor));

                    }
                    else {
                        holder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Pending");
                        holder.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext() , R.color.redColor));
                        holder.vhTextViews.get(getString(R.string.viewTag)).setVisibility(View.VISIBLE);

                        holder.vhTextViews.get(getString(R.string.viewTag)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                callPrescriptionView(obj);
                            }
                        });
                    }

                    // A remote image is loaded only for URLs longer than 10 characters, with
                    // spaces replaced by '+'; otherwise the avatar is a text drawable made from
                    // the first name.
                    if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10)
                        Picasso.with(getActivity())
                                .load(obj.optString("personMediaURL").replace(" ", "+"))
                                .resize(widthPic, heightPic)
                                .placeholder(R.drawable.download)
                                .transform(new CircleTransformation())
                                .resize(widthPic, heightPic)
                                .placeholder(R.drawable.download)
                                .into(holder.vhImageViews.get(getString(R.string.ivLabel)));
                    else
                        holder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));

                    // Doctors never get the overflow menu. Patients get it for submitted
                    // prescriptions only.
                    if (((PatientLoginMainActivity) getActivity()).isDoctor == 1)
                        holder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    else {
                        if (obj.optString("noPrescription").equals("1.0"))
                            holder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                        else if (obj.optString("prescriptionSubmitted").equals("1.0"))
                            holder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.VISIBLE);
                        else
                            holder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    }

                    // The listener is attached on every row, but the icon is only visible on a
                    // patient's submitted rows, per the rule above.
                    holder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(getActivity(), holder.vhImageViews.get(getString(R.string.ivMore)));

                            //adding click listener

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        // Only the put item opens the delivery form, and it is
                                        // passed this row's prescription ID.
                                        if (item.getItemId() == R.id.put)
                                            showDialogue(obj.optInt("prescriptionID"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                            //inflating menu from xml resource

                            popup.inflate(R.menu.put_request);
                            //displaying the popup
                            popup.show();
                        }
                    });

                    // Tapping a row does nothing for no-prescription rows, opens the prescription
                    // page for submitted rows, and for pending rows starts the Tab fragment, for
                    // doctors only.
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (obj.optString("noPrescription").equals("1.0"))
                                return;

                            if (obj.optString("prescriptionSubmitted").equals("1.0"))
                                callPrescriptionView(obj);
                            else {

                                if (((PatientLoginMainActivity) getActivity()).isDoctor != 1) {
                                    return;
                                }

                                Tab tab = new Tab();
                                Bundle bundle = new Bundle();
                                PatientLoginMainActivity myActivity = (PatientLoginMainActivity) getActivity();
                                // Written into the shared credential map, so freeVersion is sent
                                // with every later request that copies that map, not just the next
                                // screen's.
                                PatientLoginMainActivity.dataForCredentialsApproval.put("freeVersion", obj.optInt("freeVersion"));
                                // The bundle carries the row's identifiers, start time, submitted
                                // flag and list position into the new fragment.
                                bundle.putString("prescriptionID", obj.optString("prescriptionID"));
                                bundle.putString("prescriptionStartTime", obj.optString("prescriptionStartTime"));
                                bundle.putInt("prescriptionDoctorID", obj.optInt("prescriptionDoctorID"));
                                bundle.putInt("prescriptionPatientID", obj.optInt("prescriptionPatientID"));
                                bundle.putString("prescriptionSubmitted", obj.optString("prescriptionSubmitted"));
                                bundle.putInt("position", position);
                                tab.setArguments(bundle);
                                ((PatientLoginMainActivity) getActivity()).startFragment(tab , "Tab");
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // FillList can run many times; clearing first keeps exactly one paging listener on the
        // view.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page when the last row is visible, no end marker is set and
                // nothing is loading. Example: with 25 rows and the last visible position 24, 25
                // equals 24 + 1, so page 1 is requested.
                if (allData.size() == layoutManager.findLastVisibleItemPosition()+1 && !isEndData && isLoaded) {
                    isLoaded = false;
                    sideProgress.setVisibility(View.VISIBLE);
                    layoutManager.scrollToPosition(allData.size()-1);
                    pageNo ++;
                    CallLambda(false);
                }
            }
        });
    }

    /**
     * Opens the printable prescription page with ACTION_VIEW, passing the prescription, doctor and
     * patient IDs, the raw start time and freeVersion as query parameters.
     */
    private void callPrescriptionView(JSONObject obj) {
        String time = "", date = "";
        int prescriptionID = obj.optInt("prescriptionID"), doctorID = obj.optInt("prescriptionDoctorID"), patientID = obj.optInt("prescriptionPatientID") ;

        // The split date and time only feed the log line below; the URL uses the raw start time.
        if (obj.optString("prescriptionStartTime").length() > 20) {
            time = obj.optString("prescriptionStartTime").substring(11, 19);
            date = obj.optString("prescriptionStartTime").substring(0, 10);
        }

        Log.i("prescriptionID=" , prescriptionID +
                "&doctorID=" + doctorID +
                "&patientID=" + patientID +
                "&date=" + date + "T" + time);

        String url = "https://www.telehealth-portal.example/Archive/doctorsFiles/printPrescription.html?prescid=" + prescriptionID +
                "&dccid=" + doctorID +
                "&pptid=" + patientID +
                "&date=" + obj.optString("prescriptionStartTime") + "&freeVersion=" + obj.optInt("freeVersion");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Starts a fresh search: clears the end marker, hides the list behind the center progress
     * card, goes back to page 0 and swaps in a new allData, which also marks replies to earlier
     * requests as stale.
     */
    public void hidOnFirstCall() {
        isEndData = false;
        recyclerView.setVisibility(View.INVISIBLE);
        centerProgressCard.setVisibility(View.VISIBLE);
        pageNo = 0;
        allData = new ArrayList<>();
    }

    /**
     * Fills the country picker from getCountries, then wires its pick and edit handlers; an error
     * reply leaves the picker without entries.
     */
    public void CallLambdaForCountries() {

        HashMap<String, Object> params = new HashMap<>();
        PatientLoginMainActivity myActivity = (PatientLoginMainActivity) getActivity();
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getCountries", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    countryListData = jsonObject.optJSONArray("data");

                    adapterSpinnerCountry = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCountry.setDropDownViewResource(R.layout.view_layout4);

                    // Names are added in reply order; a pick is later mapped back to its ID by
                    // matching this name.
                    for (int a = 0 ; a < countryListData.length() ; a++)
                        adapterSpinnerCountry.add(countryListData.optJSONObject(a).optString("countryName"));

                    spinnerCountry.setAdapter(adapterSpinnerCountry);

                    checkAutoCompleteForCountries();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {

            }
        });
    }

    public void checkAutoCompleteForCountries() {
        spinnerCountry.setThreshold(0);

        // Picking a country clears the city, records the name, caps input at the name's length,
        // resolves countrySelectedID from the first entry with that name and reloads cities while
        // the city field is disabled.
        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                spinnerCity.setText("");
                selectedCountry = adapterSpinnerCountry.getItem(i);
                // The cap stops characters being typed onto the picked name; afterTextChanged
                // restores the 30-character limit on the next edit.
                spinnerCountry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCountry.length())});

                for (int a = 0 ; a < countryListData.length() ; a++) {
                    if (countryListData.optJSONObject(a).optString("countryName").equals(selectedCountry)) {
                        countrySelectedID = countryListData.optJSONObject(a).optInt("countryID");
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit drops the selection, so typed text never counts as a picked country.
                selectedCountry = "";
            }

            @Override
            public void afterTextChanged(Editable editable) {
                spinnerCountry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            }
        });
    }

    /**
     * Loads cities for countrySelectedID; unlike the other requests here, it adds no credential
     * fields to its parameters.
     */
    public void CallLambdaForCities() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("id", countrySelectedID);
        new CallService(Services.mainUrl, "getCities", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // The city field is re-enabled and its spinner hidden on both a data reply and
                    // an error reply.
                    spinnerCity.setEnabled(true);
                    progressBar2.setVisibility(View.INVISIBLE);
                    cityListData = jsonObject.optJSONArray("data");

                    adapterSpinnerCity = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCity.setDropDownViewResource(R.layout.view_layout4);

                    for (int a = 0 ; a < cityListData.length() ; a++)
                        adapterSpinnerCity.add(cityListData.optJSONObject(a).optString("cityName"));

                    spinnerCity.setAdapter(adapterSpinnerCity);

                    checkAutoCompleteForCities();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                spinnerCity.setEnabled(true);
                progressBar2.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Uses the same pick-and-lock scheme as the country picker, with a 50-character limit restored
     * on each edit.
     */
    public void checkAutoCompleteForCities() {
        spinnerCity.setThreshold(0);

        spinnerCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Only a pick from the list sets selectedCity, which the form's validation
                // requires.
                selectedCity = adapterSpinnerCity.getItem(i);
                spinnerCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCity.length())});
            }
        });
        spinnerCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                selectedCity = "";
                spinnerCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Builds the delivery form for one prescription. Its views are kept in fields because the
     * picker handlers and deleteChatThread read them later, and the selections are cleared so
     * picks from an earlier form do not carry over.
     */
    public void showDialogue(final int prescriptionID) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogue_prescription, null);

        etAddress = (AppCompatEditText) dialogView.findViewById(R.id.etAddress);
        etContact = (AppCompatEditText) dialogView.findViewById(R.id.etContact);
        spinnerCountry = (AppCompatAutoCompleteTextView) dialogView.findViewById(R.id.spinnerCountry);
        spinnerCity = (AppCompatAutoCompleteTextView) dialogView.findViewById(R.id.spinnerCity);
        progressBar2 = (ProgressBar) dialogView.findViewById(R.id.progressBar2);
        selectedCountry = selectedCity = "";

        // The country list is requested as the form is built, so the picker fills in after the
        // reply arrives.
        CallLambdaForCountries();

        final AppCompatTextView btnRate = (AppCompatTextView) dialogView.findViewById(R.id.btnRate);

        dialogBuilder.setView(dialogView);

        dialog3 = dialogBuilder.create();

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Checks run in this order and stop at the first missing value, showing one
                    // toast for it.
                    if (!isEntered(etAddress.getText().toString()))
                        showToast("Enter Address");
                    else if (!isEntered(selectedCountry))
                        showToast("Select Country");
                    else if (!isEntered(selectedCity))
                        showToast("Select City");
                    else if (!isEntered(etContact.getText().toString()))
                        showToast("Enter Contact");
                    else {
                        confirmSend(prescriptionID);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        dialog3.show();
    }

    /**
     * Asks for confirmation before sending; only Yes sends, and setCancelable(false) stops the
     * back key or an outside tap from closing it.
     */
    public void confirmSend(final int prescriptionID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
                deleteChatThread(prescriptionID);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        builder.setTitle("Request");

        builder.setMessage("Are you sure you want to send request?");

        builder.show();
    }

    /**
     * Sends the delivery request through addMedicineDelivery with the patient ID, prescription ID
     * and form values; country and city go as names, not IDs, along with the credential fields.
     */
    public void deleteChatThread(int prescriptionID) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("PatientID", doctorLoginID);
        params.put("prescriptionID", prescriptionID);
        params.put("address", etAddress.getText().toString());
        params.put("country", selectedCountry);
        params.put("city", selectedCity);
        params.put("contact", etContact.getText().toString());

        PatientLoginMainActivity myActivity = (PatientLoginMainActivity) getActivity();
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "addMedicineDelivery", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {

                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Success is recognised only by this exact Description text; if the key is
                    // absent, get throws into the catch and the form stays open.
                    if (jsonObject.get("Description").equals("sucess")) {
                        showToast("Request Sent Successfully");
                        if (dialog3 != null && dialog3.isShowing()) {
                            dialog3.cancel();
                            dialog3.dismiss();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {

            }
        });
    }
}

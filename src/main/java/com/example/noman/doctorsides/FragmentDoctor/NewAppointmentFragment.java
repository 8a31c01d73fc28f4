/*
 * Lists a doctor's or patient's appointments, filtered by upcoming versus old, by status and
 * optionally by date, with paging and an SQLite cache keyed by email. Each filter change first
 * calls hidOnFirstCall, which resets paging state and bumps requestId, and then CallAgain, which
 * maps the status spinner to a code and calls CallLambda to post the query. CallLambda's callback
 * drops replies from superseded requests, appends rows to allData, rebuilds the list through
 * FillList on page 0 and caches a fresh first page. FillList binds each row with a popup menu
 * whose actions go through the dialog methods to reject or ApproveLambda, which update the server
 * and then the row in allData, and it loads the next page when the list is scrolled to its end.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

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
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.Models.UpcomingAppointments;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the time and date listener interfaces; onTimeSet does nothing, and onDateSet only
 * writes the picked date into etDate, whose TextWatcher then reloads the list.
 */
public class NewAppointmentFragment extends ParentFragment implements TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {
    /**
     * Both are filled in onCreateView from PatientLoginMainActivity: email keys the SQLite cache,
     * and doctorLoginID is sent as doctorID in doctor mode.
     */
    public String doctorLoginID = "", email = "";
    /**
     * True until the first onCreateView finishes setup; afterwards the same mFragView is returned
     * without inflating or adding listeners again.
     */
    public boolean viewCreated = true;

    @view
    public CardView centerProgressCard;
    @view
    public RecyclerView recyclerView;
    @view
    public ProgressBar sideProgress;
    public LinearLayoutManager layoutManager;

    @view
    public AppCompatSpinner spinnerAppointmentType;

    /**
     * Labels for spinnerType; CallAgain turns their positions into the status codes sent to the
     * server.
     */
    ArrayList<String> filterType;
    /**
     * Labels for spinnerAppointmentType: position 0 selects the upcoming endpoints and cache type
     * 1, position 1 the old endpoints and cache type 2.
     */
    ArrayList<String> filterAppointmentType;

    @view
    public AppCompatSpinner spinnerType;

    @view
    public AppCompatEditText etDate;

    @view
    public AppCompatTextView tvAppointmentEmpty;

    @view
    public LinearLayout tiMinDate;

    @view
    public AppCompatImageView ivRemove;

    public RecyclerAdapterWithInterface adapter;

    private MySQLiteHelper mySQLiteHelper;
    /**
     * Position in spinnerType captured when a spinner changes; CallAgain reads it, so a date
     * change reuses the last captured status filter.
     */
    int selectedPosition = 0;
    /**
     * Position in spinnerAppointmentType; it picks the endpoint, the cache type (position + 1),
     * the empty-list message and whether rows show the more button.
     */
    int selectedPositionAppointment = 0;
    /**
     * Pixel size for the 50dp row avatars, used to resize images before the circle transform.
     */
    int widthPic = 0, heightPic = 0;
    /**
     * Counts spinnerType selection callbacks so the one Spinner reports after its adapter is set
     * can be skipped.
     */
    int count = 0;
    /**
     * True from a change of appointment type until the next page-0 reply; while set, that reply
     * replaces allData and is written to the cache.
     */
    boolean isFirstTime = true;
    /**
     * Zero-based page sent as "page"; the scroll listener increments it and a failed page request
     * rolls it back.
     */
    int pageNo = 0;
    /**
     * Generation counter: hidOnFirstCall increments it, and each request keeps the value it
     * started with so replies from an older query are ignored.
     */
    int requestId = 0;
    /**
     * Set once a reply has fewer than 25 rows; the scroll listener then stops asking for more
     * pages until hidOnFirstCall clears it.
     */
    boolean isEndData = false;

    /**
     * Opens the activity's date dialog for etDate; a chosen date changes the text and so triggers
     * a reload.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate, null, null);
    }

    /**
     * Clearing the text fires the TextWatcher, which reloads the list with no "date" parameter.
     */
    @onClick
    public void ivRemove() {
        etDate.setText("");
    }

    /**
     * Rows currently shown; the row binder, scroll listener and action methods all read this
     * field, so replacing it must be followed by FillList before rows are bound again.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();

    /**
     * Paging gate: false while a page request is in flight, true after a reply or a rolled-back
     * page failure, so one scroll cannot start several requests.
     */
    boolean isLoaded = false;

    /**
     * Builds the view and wires its listeners once; on later calls only the toolbar title is reset
     * and the kept view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Guard so that returning to this fragment keeps the loaded list, spinner choices and
        // listeners instead of inflating again.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.new_appointment_fragment, container, false);
            this.initAnnotation(this);
            setHasOptionsMenu(true);
            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);
            mySQLiteHelper = new MySQLiteHelper(getContext());
            email = ((PatientLoginMainActivity) getActivity()).email;
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            count = 0;
            // Adapters are set before listeners are attached; Spinner then reports its initial
            // selection to those listeners, and the appointment-type listener's call performs the
            // first load.
            AddSpinnerFilterType();
            AddAppointmentSpinnerFilterType();
            spinnerAppointmentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A change of appointment type first shows the SQLite cache for that type,
                    // then fetches page 0 from the server with the current status filter.
                    selectedDate = etDate.getText().toString();
                    selectedPosition = spinnerType.getSelectedItemPosition();
                    selectedPositionAppointment = spinnerAppointmentType.getSelectedItemPosition();
                    hidOnFirstCall();
                    // Cache type is the spinner position plus one, matching the type
                    // insertUpcomingAppointments writes under.
                    allData = mySQLiteHelper.getUpcomingAppointments(email, selectedPositionAppointment + 1);
                    if (allData.size() > 0) {
                        FillList();
                    }
                    // Marks the coming reply as a fresh first page, so it replaces the cached rows
                    // shown above rather than appending to them.
                    isFirstTime = true;

                    CallAgain();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Skips the first callback, the initial selection Spinner reports, so it does
                    // not start a second load beside the one from spinnerAppointmentType; later
                    // changes reset paging and reload with the new status.
                    if (count > 0) {
                        selectedDate = etDate.getText().toString();
                        selectedPosition = spinnerType.getSelectedItemPosition();
                        selectedPositionAppointment = spinnerAppointmentType.getSelectedItemPosition();
                        hidOnFirstCall();
                        CallAgain();
                    }
                    count++;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Any edit of the date field, picked or cleared, restarts the query from page 0;
            // isFirstTime is not set here, so a date-filtered reply does not normally rewrite the
            // cache.
            etDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    hidOnFirstCall();
                    CallAgain();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Cleared last, so a later onCreateView skips all setup above.
            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Appointments");

        return mFragView;
    }
    /**
     * Maps the status spinner to a code for CallLambda: position 0 (All) gives 5, which puts no
     * "status" key, and positions 1 to 4 give 0 to 3. For example "Rejected" at position 3 sends
     * "status":"2", the code rows label as cancelled by the doctor. Status 4 has no filter option
     * and appears only under All.
     */
    public void CallAgain() {
        if (selectedPosition == 0) {
            CallLambda(5);
        } else if (selectedPosition == 1) {
            CallLambda(0);
        } else if (selectedPosition == 2) {
            CallLambda(1);
        } else if (selectedPosition == 3) {
            CallLambda(2);
        } else if (selectedPosition == 4) {
            CallLambda(3);
        }
    }
    /**
     * Date text as typed or picked; it is sent as-is when non-empty.
     */
    public String selectedDate = "";

    /**
     * Posts one page query and handles the reply. It reads etDate itself, so the date filter is
     * always current even though the spinners' values are captured elsewhere.
     */
    public void CallLambda(int status) {
        selectedDate = etDate.getText().toString();
        tvAppointmentEmpty.setVisibility(View.GONE);
        HashMap<String, Object> map = new HashMap<>();
        map.put("page", pageNo);
        // Adds the credential fields the activity holds for authenticated calls.
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        // In doctor mode the id is sent as doctorID, otherwise the same static login id is sent as
        // patientID.
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            map.put("doctorID", doctorLoginID);
        } else {
            map.put("patientID",PatientLoginMainActivity.doctorLoginID);
        }
        if (selectedDate.length() > 0) {
            map.put("date", selectedDate);
        }
        if (selectedDate.length() > 0) {
            map.put("date", selectedDate);
        }
        // Codes 0 to 3 become string values; any other code, such as the 5 used for All, leaves
        // the filter out.
        if (status == 0) {
            map.put("status", "0");
        } else if (status == 1) {
            map.put("status", "1");
        } else if (status == 2) {
            map.put("status", "2");
        } else if (status == 3) {
            map.put("status", "3");
        }
        map.put("isRad", 0);

        Log.i("getDoctorAppointmentNew", map.toString());
        String url = "";

        // Four endpoints: doctor or patient, crossed with upcoming (position 0) or old
        // appointments.
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            if (selectedPositionAppointment == 0) {
                url = "getDoctorAppointmentNewFilter";
            } else {
                url = "getDoctorAppointmentOldFilter";
            }
        } else {
            if (selectedPositionAppointment == 0) {
                url = "getPatientAppointmentsNewFilter";
            } else {
                url = "getPatientAppointmentOldFilter";
            }
        }
        // Captured per request so the callbacks can tell whether hidOnFirstCall has since started
        // a newer query; page requests reuse the id of their query.
        final int thisRequest = requestId;
        new CallService(Services.mainUrl, url, false, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                // Drops replies from a query that was replaced, so an old filter's rows cannot
                // land in the new list.
                if (thisRequest != requestId) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The server may report an expired token under either "description" or
                    // "Description"; the static flag then makes this and later replies stop after
                    // showing the activity's message.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired =true;
                    }
                    else if(jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired =true;

                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Replaces the cached rows shown by the appointment-type listener so the
                    // server page does not add to them.
                    if(isFirstTime){
                        allData = new ArrayList<JSONObject>();
                    }
                    isLoaded = true;
                    // Loading the list clears the notification with id 2 and the activity's
                    // pending appointment notifications.
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(2);
                    PatientLoginMainActivity.appointmentNotifications = new ArrayList<>();
                    // Gson parses the "data" array into maps, and each map is written back to JSON
                    // and read into a JSONObject so the rest of the code can use opt* getters.
                    Type priceStyleItemTypes = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    List<HashMap<String, Object>> data = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), priceStyleItemTypes);
                    // Pages hold 25 rows; a shorter one marks the end. A full page of 25 leaves
                    // paging on, and if no rows follow, the next request returns fewer than 25 and
                    // ends it.
                    if (data.size() < 25) {
                        isEndData = true;
                    }
                    // Page 0 rebuilds the adapter through FillList, which also shows the empty
                    // message; later pages only append and notify.
                    if (pageNo == 0) {
                        for (int i = 0; i < data.size(); i++) {
                            allData.add(new JSONObject(new Gson().toJson(data.get(i), Map.class)));
                        }
                        centerProgressCard.setVisibility(View.GONE);
                        FillList();
                        // Stores the first page under type selectedPositionAppointment + 1,
                        // replacing what was cached for that type.
                        if (isFirstTime){
                            insertUpcomingAppointments(allData,selectedPositionAppointment+1);
                        }
                        isFirstTime = false;
                    } else {
                        sideProgress.setVisibility(View.GONE);
                        for (int i = 0; i < data.size(); i++) {
                            allData.add(new JSONObject(new Gson().toJson(data.get(i), Map.class)));
                        }
                        // The adapter already shows allData, so a notify is enough for the
                        // appended rows.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (thisRequest != requestId) {
                    return;
                }
                // Hides both spinners of progress so a failure does not leave either visible.
                centerProgressCard.setVisibility(View.GONE);
                sideProgress.setVisibility(View.GONE);
                // A failed later page rolls pageNo back and reopens the gate, so the next scroll
                // to the end retries the same page. On a page-0 failure isLoaded stays false, so
                // scrolling does not request more.
                if (pageNo > 0) {
                    pageNo--;
                    isLoaded = true;
                }
            }
        });

    }

    /**
     * Replaces the cache for this email and type with the given rows; type is 1 for upcoming and 2
     * for old.
     */
    public void insertUpcomingAppointments(ArrayList<JSONObject> data,int type){
        // Deleting first keeps the cache equal to the newest first page rather than growing with
        // each load.
        mySQLiteHelper.deleteUpcomingAppointments(email,type);
        for (int i=0;i<data.size();i++){
            JSONObject jsonObject = data.get(i);
            // optInt and optString give 0 or an empty string for missing keys, so a row with
            // absent fields is still stored.
            UpcomingAppointments upcomingAppointments = new UpcomingAppointments(jsonObject.optInt("appointmentID"),
                    jsonObject.optInt("patientID"),
                    jsonObject.optInt("status"),
                    jsonObject.optString("patientComments").toString(),
                    jsonObject.optString("patientCommentsRejection").toString(),
                    jsonObject.optString("doctorCommentsApproval").toString(),
                    jsonObject.optString("doctorCommentsRejection").toString(),
                    jsonObject.optString("startTime").toString(),
                    jsonObject.optString("appointmentDate").toString(),
                    jsonObject.optString("personSalutatuion").toString(),
                    jsonObject.optString("personMiddleName").toString(),
                    jsonObject.optString("personFirstName").toString(),
                    jsonObject.optString("personLastName").toString(),
                    jsonObject.optString("personDOB").toString(),
                    jsonObject.optString("personGender").toString(),
                    jsonObject.optString("personMaritalStatus").toString(),
                    jsonObject.optString("personMediaURL").toString(),
                    type);
            mySQLiteHelper.insertUpcomingAppointments(upcomingAppointments,email);
        }
    }

    /**
     * Rebuilds the list from allData: updates visibility and the empty message, creates a new
     * adapter with the row binder, and installs a scroll listener for paging.
     */
    void FillList() {
        sideProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        spinnerAppointmentType.setVisibility(View.VISIBLE);
        centerProgressCard.setVisibility(View.GONE);
        // Empty text depends on the list type; with rows, the date filter row is shown.
        if (allData.size() < 1) {
            tvAppointmentEmpty.setVisibility(View.VISIBLE);
            if (selectedPositionAppointment == 0) {
                tvAppointmentEmpty.setText("You don't have any scheduled appointments");

            } else {
                tvAppointmentEmpty.setText("You don't have any old appointments");
            }
        } else {
            tvAppointmentEmpty.setVisibility(View.GONE);
            tiMinDate.setVisibility(View.VISIBLE);

        }
        if (allData == null) {
            Toast.makeText(getActivity(), "Check your Internet Connection", Toast.LENGTH_SHORT).show();
        } else {
            // The binder reads the allData field at bind time, not the list passed here, so rows
            // appended later or changed by the actions show after a notify.
            RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_appointment, new FillAdapter() {
                @Override
                public void setonBindRecyclerView(final RecyclerView.ViewHolder viewHolder1, final int position) {
                    final ViewHolder viewHolder = (ViewHolder) viewHolder1;
                    try {
                        final JSONObject obj = allData.get(position);
                        String title = "";
                        // Drops a salutation that is empty or the text "null", as optString
                        // returns for JSON null; each part goes through capFirst.
                        if (obj.optString("personSalutatuion").length() > 0 && !obj.optString("personSalutatuion").equals("null")) {
                            title = capFirst(obj.optString("personSalutatuion")) + " ";
                        }

                        // Middle name is included only when it is non-empty and not "null" or
                        // "undefined"; otherwise the name is first and last name only.
                        if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("null") && !obj.optString("personMiddleName").equals("undefined")) {
                            title += capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));

                        } else {
                            title += capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));

                        }

                        String time = obj.optString("startTime");
                        time = convertTime(time, true);
                        // Keeps the part before "T" of the appointment timestamp, then formats it
                        // with convertDate.
                        String date = obj.optString("appointmentDate").split("T")[0];
                        date = convertDate(date);
                        // Missing status counts as 0, Pending; codes 0 to 4 each get a label and a
                        // colour.
                        int Status = obj.optInt("status", 0);

                        viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(title);
                        viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(time + " on " + date);
                        viewHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText(obj.optString("patientComments"));
                        if (Status == 0) {
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText("Pending");
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setTextColor(ContextCompat.getColor(getContext(), R.color.blueColor));
                        } else if (Status == 1) {
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText("Approved");
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                        } else if (Status == 2) {
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText("Cancelled by Doctor");
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));

                        } else if (Status == 3) {
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText("Cancelled by Patient");
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
                        }else if (Status == 4) {
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText("Successfully Prescribed");
                            viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                        }
                        // A URL longer than 10 characters is loaded with spaces turned into "+",
                        // resized to the 50dp size and cropped to a circle; otherwise a drawable
                        // built from the first name is shown.
                        if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10) {
                            Picasso.with(getActivity())
                                    .load(obj.optString("personMediaURL").replace(" ", "+"))
                                    .resize(widthPic, heightPic).placeholder(R.drawable.download)
                                    .transform(new CircleTransformation())
                                    .into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));
                        } else {
                            viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));

                        }
                        // The more button shows only on upcoming rows with status 0 or 1, for
                        // doctors and patients alike; INVISIBLE keeps its space so rows stay
                        // aligned.
                        if (selectedPositionAppointment == 0) {
                            if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                                if (Status == 0 || Status == 1) {
                                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.INVISIBLE);
                                }
                            } else {
                                if (Status == 0 || Status == 1) {
                                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.INVISIBLE);
                        }
                        // Tapping the row opens the read-only detail dialog for this object.
                        viewHolder.view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDetail(obj);
                            }
                        });
                        // Menu items are chosen when tapped, from the row's status at bind time;
                        // position is passed to the actions, which index allData with it.
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem i) {
                                        try {
                                            switch (i.getItemId()) {
                                                // Item 121 is the "View Profile" entry added below;
                                                // it opens PatientDetail with the row's JSON and its
                                                // patientID as "patientID2".
                                                case 121:
                                                    PatientDetail patientDetail = new PatientDetail();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("data", obj.toString());
                                                    bundle.putString("patientID2",obj.optString("patientID"));
                                                    patientDetail.setArguments(bundle);
                                                    ((PatientLoginMainActivity) getActivity()).startFragment(patientDetail, "PatientDetail");

                                                    break;
                                                // Approve and reject both use showQuantityDialog,
                                                // with key 1 for approval and 2 for rejection.
                                                case R.id.approve:
                                                    showQuantityDialog(position, 1);
                                                    break;
                                                case R.id.reject:
                                                    showQuantityDialog(position, 2);
                                                    break;

                                                // Patient-side cancel asks for a reason and then
                                                // calls reject.
                                                case R.id.cancel:
                                                    showQuantityDialogForPatient(position);
                                                    break;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        // Returns false after handling the item, so the click is
                                        // not marked as consumed.
                                        return false;
                                    }
                                });


                                // Doctors get the appointment menu plus "View Profile"; patients
                                // get only the cancel menu.
                                if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {

                                    popup.inflate(R.menu.appointment_menu);
                                    if (Status != -1) {
                                        // optInt defaults to 0, so this adds the entry unless the
                                        // server sends -1; order 100 sorts it after items with a
                                        // lower order.
                                        popup.getMenu().add(0, 121, 100, "View Profile"); //groupId, itemId, order, title
                                    }

                                    // An approved appointment cannot be approved again, so Approve
                                    // is removed and the first remaining item is retitled
                                    // "Cancel".
                                    if (Status == 1) {
                                        popup.getMenu().removeItem(R.id.approve);
                                        popup.getMenu().getItem(0).setTitle("Cancel");

                                    } else if (Status == 0) {
                                        //do nothing
                                    }else{
                                        // Any status other than 0 or 1 loses both Approve and
                                        // Reject.
                                        popup.getMenu().removeItem(R.id.approve);
                                        popup.getMenu().removeItem(R.id.reject);
                                    }
                                } else {
                                    popup.inflate(R.menu.cancel_appointment);
                                }


                                popup.show();
                            }
                        });

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);


            // FillList runs on every first page, so old listeners are removed to stop several of
            // them requesting pages at once.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Fires when the last row is visible: with 25 rows and last visible index 24,
                    // 25 equals 24 + 1 and the next page is requested.
                    if (allData.size() == layoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndData && isLoaded) {
                            // Closes the gate before the request so further scroll events wait for
                            // this page's reply.
                            isLoaded = false;
                            sideProgress.setVisibility(View.VISIBLE);
                            // The page number is bumped before CallAgain so the request asks for
                            // the next page. That request uses the status spinner mapping, as the
                            // first page does.
                            pageNo++;

                            CallAgain();
                        }

                    }

                }
            });
        }
    }

    /**
     * Asks a patient for a cancellation reason and sends it through reject for the row at
     * position; an empty reason is still sent.
     */
    public void showQuantityDialogForPatient(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final AppCompatEditText ed = new AppCompatEditText(getActivity());
        builder.setCancelable(true);
        ed.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ed.setHint("Reason of cancellation");
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    reject(position, ed.getText().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        builder.setView(ed).setTitle("Reason for cancellation");

        builder.show();
        // Margins of 20 raw pixels, not dp, are set after show so the edit text is inset from the
        // dialog edges.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT

        );

        lp.setMargins(20, 0, 20, 0);
        ed.setLayoutParams(lp);


    }

    /**
     * Asks the doctor for a comment and sends it through ApproveLambda; key 2 shows the
     * cancellation hint and any other key the advice hint.
     */
    public void showQuantityDialog(final int position, final int key) {
        String hint = "";
        if (key == 2) {
            hint = "Reason for cancellation";
        } else {
            hint = "Any pre counsel, comment|Advice";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        textInputLayout.setHint(hint);

        final AppCompatEditText ed = new AppCompatEditText(getActivity());
        ed.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        textInputLayout.addView(ed);
        // The title is blank spaces, so the prompt comes from the floating hint of the
        // TextInputLayout.
        builder.setView(textInputLayout)
                .setTitle("    ")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ApproveLambda(position, ed.getText().toString(), key);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .create().show();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT

        );
        // Same 20-pixel side margins as the patient dialog, applied after show; clearFocus keeps
        // the field from starting focused.
        lp.setMargins(20, 0, 20, 0);
        ed.setLayoutParams(lp);
        ed.clearFocus();

    }


    /**
     * Sends a patient cancellation for the row at position and, on success, removes that row from
     * the list.
     */
    public void reject(final int position, final String comments) {
        HashMap<String, Object> parameter = new HashMap<>();
        // The row is read when the request is built, so position must still index the same row of
        // allData.
        parameter.put("appointmentID", allData.get(position).optString("appointmentID"));
        parameter.put("patientComments", comments);
        parameter.put("isRad", "0");
        parameter.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        // Credentials go in with the appointment id and comment; isRad is sent here as the string
        // "0".
        new CallService(Services.mainUrl, "appointmentRejectedByPatient", true, 1, new JSONObject(parameter), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    if (obj.has("description") && obj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired =true;
                    }
                    else if(obj.has("Description") && obj.get("Description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired =true;

                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Success is only the exact text "sucess" under "Description"; a reply without
                    // that key throws and is caught below, leaving the list unchanged.
                    if (obj.get("Description").equals("sucess")) {
                        showToast("Appointment Cancelled");
                        // Removing by position shifts later rows up, and the notify rebinds them
                        // with their new positions.
                        allData.remove(position);
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Sends a doctor's approval (key 1) or rejection (any other key) with a comment, then updates
     * the row's status in place.
     */
    public void ApproveLambda(final int position, final String comments, final int key) {
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("appointmentID", allData.get(position).optString("appointmentID"));
        parameter.put("doctorComments", comments);
        parameter.put("isRad", 0);
        parameter.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        String url = "";
        if (key == 1) {
            url = "appointmentApprovedByDoctor";
        } else {
            url = "appointmentRejectedByDoctor";
        }
        new CallService(Services.mainUrl, url, true, 1, new JSONObject(parameter), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject obj = new JSONObject(response.toString());
                    if (obj.has("description") && obj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired =true;
                    }
                    else if(obj.has("Description") && obj.get("Description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired =true;

                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // On success the row's status becomes 1 or 2; after the notify it shows
                    // Approved or Cancelled by Doctor, and an approved row's menu then lacks
                    // Approve.
                    if (obj.get("Description").equals("sucess")) {
                        if (key == 1) {
                            showToast("Appointment Approved");
                            allData.get(position).put("status", 1);
                        } else if (key == 2) {
                            showToast("Appointment Rejected");
                            allData.get(position).put("status", 2);
                        }

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Shows a dialog with the appointment's photo, name, time, date, comments and the comment
     * sections that apply to its status.
     */
    public void showDetail(JSONObject jsonObject) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            builder1.setTitle("Appointment Information");
        View view = getActivity().getLayoutInflater().inflate(R.layout.detail_appointment_dialogue, null);
        AppCompatImageView ivProfile = view.findViewById(R.id.ivProfile);
        AppCompatTextView nameTv = view.findViewById(R.id.nameTv);
        AppCompatTextView patientComments = view.findViewById(R.id.patientComments);
        AppCompatTextView tvStartTime = view.findViewById(R.id.tvStartTime);
        AppCompatTextView tvSetAppointment = view.findViewById(R.id.tvSetAppointment);
        AppCompatTextView statusTv = view.findViewById(R.id.statusTv);
        AppCompatTextView rejectionLabel = view.findViewById(R.id.rejectionLabel);
        AppCompatTextView rejectionDescription = view.findViewById(R.id.rejectionDescription);
        AppCompatTextView approvalLabel = view.findViewById(R.id.approvalLabel);
        AppCompatTextView approvalDescription = view.findViewById(R.id.approvalDescription);
        AppCompatTextView patientRejectionLabel = view.findViewById(R.id.patientRejectionLabel);
        AppCompatTextView patientRejectionDescription = view.findViewById(R.id.patientRejectionDescription);
        // Same URL rule as the rows, but the image is loaded at full size and a stock patient
        // image is the fallback.
        if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 10) {
            Picasso.with(getActivity())
                    .load(jsonObject.optString("personMediaURL").replace(" ", "+"))
                    .into(ivProfile);
        } else {
            ivProfile.setImageResource(R.drawable.patient);

        }
        String title = "";

        // Builds the name with the same salutation and middle-name rules as the row binder.
        if (jsonObject.optString("personSalutatuion").length() > 0 && !jsonObject.optString("personSalutatuion").equals("null")) {
            title = capFirst(jsonObject.optString("personSalutatuion")) + " ";
        }

        if (jsonObject.optString("personMiddleName").length() > 0 && !jsonObject.optString("personMiddleName").equals("null") && !jsonObject.optString("personMiddleName").equals("undefined")) {
            title += capFirst(jsonObject.optString("personFirstName")) + " " + capFirst(jsonObject.optString("personMiddleName")) + " " + capFirst(jsonObject.optString("personLastName"));

        } else {
            title += capFirst(jsonObject.optString("personFirstName")) + " " + capFirst(jsonObject.optString("personLastName"));

        }
        nameTv.setText(title);
        String time = jsonObject.optString("startTime");
        time = convertTime(time, true);
        tvStartTime.setText(time);
        String date = jsonObject.optString("appointmentDate").split("T")[0];
        date = convertDate(date);
        tvSetAppointment.setText(date);
        patientComments.setText(jsonObject.optString("patientComments"));


        // Missing status counts as 0; each code from 0 to 4 sets the status line and chooses which
        // comment sections are shown.
        int Status = jsonObject.optInt("status", 0);
        // Pending: no doctor or patient comments exist yet, so every comment section is hidden.
        if (Status == 0) {
            statusTv.setText("Status: Pending");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.blueColor));
            approvalLabel.setVisibility(View.GONE);
            approvalDescription.setVisibility(View.GONE);
            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        } else if (Status == 1) {
            statusTv.setText("Status: Approved by Doctor");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(jsonObject.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        } else if (Status == 2) {
            statusTv.setText("Status: Cancelled by Doctor");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(jsonObject.optString("doctorCommentsApproval"));

            rejectionLabel.setVisibility(View.VISIBLE);
            rejectionDescription.setVisibility(View.VISIBLE);
            rejectionDescription.setText(jsonObject.optString("doctorCommentsRejection"));
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        } else if (Status == 3) {
            statusTv.setText("Status: Cancelled by Patient");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(jsonObject.optString("doctorCommentsApproval"));

            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.VISIBLE);
            patientRejectionDescription.setText(jsonObject.optString("patientCommentsRejection"));
        }else if (Status == 4) {
            statusTv.setText("Status: Successfully Prescribed");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(jsonObject.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        }


        builder1.setView(view);
        builder1.create().show();

    }
    /**
     * Fills spinnerAppointmentType; the order matters because position 0 and 1 choose endpoints
     * and cache types elsewhere.
     */
    public void AddAppointmentSpinnerFilterType() {
        filterAppointmentType = new ArrayList<>();

        filterAppointmentType.add("Upcoming Appointments");
        filterAppointmentType.add("Old Appointments");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, filterAppointmentType);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerAppointmentType.setAdapter(dataAdapter);
    }

    /**
     * Fills spinnerType; CallAgain depends on this order to map positions 0 to 4 onto status
     * codes.
     */
    public void AddSpinnerFilterType() {
        filterType = new ArrayList<>();

        filterType.add("All");
        filterType.add("Pending");
        filterType.add("Approved");
        filterType.add("Rejected");
        filterType.add("Cancelled");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, filterType);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerType.setAdapter(dataAdapter);
    }

    /**
     * Resets state for a new query and must run before CallAgain for it: pageNo returns to 0,
     * paging flags are cleared, allData becomes a new empty list and the list is hidden behind the
     * centre progress card.
     */
    public void hidOnFirstCall() {
        // Incrementing here makes any reply still in flight for the old query fail its request-id
        // check.
        requestId++;
        isLoaded = false;
        isEndData = false;
        recyclerView.setVisibility(View.INVISIBLE);
        centerProgressCard.setVisibility(View.VISIBLE);
        pageNo = 0;
        allData = new ArrayList<>();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Builds day-month-year without zero padding, adding 1 because monthOfYear is zero-based;
        // day 5 of month index 0 gives "5-1-" followed by the year.
        String selectedDate = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
        etDate.setText(selectedDate);

    }
}

/*
 * Shows the signed-in user's appointments in a paged list, filtered by upcoming or old, by status
 * and by an optional date, with the first page cached in SQLite. onCreateView wires two spinners
 * and the date field so that each change calls hidOnFirstCall to reset paging and invalidate
 * pending replies, and then CallAgain, which maps the status spinner to a status code for
 * CallLambda. CallLambda posts the request; its reply fills allData, which FillList binds to a
 * fresh adapter whose scroll listener asks for later pages. Row menus open dialogs that call
 * ApproveLambda or reject, and on success these edit or remove the matching row in allData. The
 * fields allData, pageNo, isLoaded, isEndData, isFirstTime and requestId are shared by all of
 * these paths and must stay in step.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Of the two picker callbacks, only onDateSet does work: it writes the chosen date into etDate,
 * and the text watcher turns that change into a reload.
 */
public class OldAppointmentFragment extends ParentFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    @view
    public RecyclerView recyclerView;

    @view
    public AppCompatImageView ivRemove;

    /**
     * The text of etDate is the date filter. Every change to it, whether from onDateSet, ivRemove
     * or typing, resets the list and reloads it.
     */
    @view
    public AppCompatEditText etDate;

    /**
     * Made visible by FillList once a non-empty list arrives; no code in this class hides it
     * again.
     */
    @view
    public LinearLayout tiMinDate;

    @view
    public AppCompatTextView tvAppointmentEmpty;

    /**
     * Shown by hidOnFirstCall while a first page loads and hidden when the list is shown or the
     * request fails.
     */
    @view
    public CardView centerProgressCard;

    /**
     * Shown only while a later page is being fetched from the scroll listener.
     */
    @view
    public ProgressBar sideProgress;

    /**
     * Status filter; CallAgain turns its index into a status code, so its order must match
     * AddSpinnerFilterType.
     */
    @view
    public AppCompatSpinner spinnerType;

    /**
     * Index 0 is upcoming and 1 is old; this picks the service name, the cache type (index + 3),
     * the empty-list text and whether row menus show.
     */
    @view
    public AppCompatSpinner spinnerAppointmentType;


    /**
     * Read in onCreateView from the host activity. doctorLoginID is sent as doctorID or patientID
     * depending on the activity's isDoctor flag, and email keys the SQLite cache.
     */
    public String doctorLoginID = "", email = "";

    /**
     * True until the first onCreateView finishes setup. Later calls reuse mFragView and its
     * listeners and only reset the toolbar title.
     */
    public boolean viewCreated = true;

    public String selectedDate = "";
    /**
     * Avatar size for Picasso, 50dp each, converted to pixels once in onCreateView.
     */
    int widthPic = 0, heightPic = 0;

    /**
     * Counts spinnerType callbacks so the listener can skip the first one; set back to 0 during
     * setup.
     */
    int count = 0;
    /**
     * When true, the next page-0 reply replaces allData (dropping cached rows) and rewrites the
     * SQLite cache. Only the appointment-type listener sets it to true, so status and date changes
     * never rewrite the cache.
     */
    boolean isFirstTime = true;

    public LinearLayoutManager layoutManager;

    /**
     * Zero-based page sent as "page". The scroll listener raises it, a failed later page lowers it
     * back, and hidOnFirstCall resets it to 0.
     */
    int  pageNo = 0;
    /**
     * Set when a reply holds fewer than 25 rows. While it is set the scroll listener requests
     * nothing more, until hidOnFirstCall clears it.
     */
    boolean isEndData = false;
    /**
     * Lets the scroll listener ask for the next page. It is cleared when a request starts and set
     * again by a reply or by a failed later page, so only one page request runs at a time.
     */
    boolean isLoaded = false;
    /**
     * Bumped by hidOnFirstCall; list responses from an earlier value are dropped.
     */
    int requestId = 0;

    private MySQLiteHelper mySQLiteHelper;


    public RecyclerAdapterWithInterface adapter;

    /**
     * Rows as JSONObjects in adapter order; row callbacks index into it by adapter position. It is
     * replaced by hidOnFirstCall, by the cache read and by the first reply after isFirstTime is
     * set.
     */
    public ArrayList<JSONObject> allData;

    ArrayList<String> filterType;
    ArrayList<String> filterAppointmentType;

    /**
     * Snapshots of the two spinners taken by their listeners. CallAgain and the row binding read
     * these copies, not the spinners directly.
     */
    int selectedPosition;
    int selectedPositionAppointment;

    /**
     * Runs full setup once per fragment instance: it inflates the layout, binds the views, opens
     * the cache, fills both spinners and attaches the three listeners that drive every reload. On
     * each call it also resets the toolbar title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.new_appointment_fragment, container, false);
            initAnnotation(OldAppointmentFragment.this);
            setHasOptionsMenu(true);

            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);
            mySQLiteHelper = new MySQLiteHelper(getContext());

            // Casts the host to PatientLoginMainActivity, so this fragment only works inside that
            // activity; the same cast recurs throughout the class.
            email = ((PatientLoginMainActivity) getActivity()).email;
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            count = 0;
            AddSpinnerFilterType();
            AddAppointmentSpinnerFilterType();


            // Android also calls this for the spinner's initial selection, so this listener
            // performs the first load when the screen opens.
            spinnerAppointmentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    selectedDate = etDate.getText().toString();
                    selectedPosition = spinnerType.getSelectedItemPosition();
                    selectedPositionAppointment = spinnerAppointmentType.getSelectedItemPosition();
                    // Must run before the cache read, because it replaces allData with an empty
                    // list and bumps requestId so replies from the previous filter are ignored.
                    hidOnFirstCall();
                    // show the cached list first (type 3 = upcoming, 4 = old), then refresh from the server
                    allData = mySQLiteHelper.getUpcomingAppointments(email, selectedPositionAppointment + 3);
                    if(allData.size() > 0){
                        FillList();
                    }
                    // Makes the coming page-0 reply replace the cached rows on screen and rewrite
                    // the cache for this appointment type.
                    isFirstTime = true;
                    CallAgain();

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // the first callback comes from the initial selection and is skipped
                    if (count > 0) {
                        selectedDate = etDate.getText().toString();
                        selectedPosition = spinnerType.getSelectedItemPosition();
                        selectedPositionAppointment = spinnerAppointmentType.getSelectedItemPosition();
                        // isFirstTime is left as it is, so this reload fills the empty list from
                        // hidOnFirstCall without touching the cache.
                        hidOnFirstCall();

                        CallAgain();
                    }

                    count++;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The watcher does not refresh selectedPosition, so a date change reuses the last
            // status snapshot; CallLambda rereads etDate itself.
            etDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // By the time onTextChanged runs, the field already holds the new text, so the
                    // request built here carries the new date.
                    hidOnFirstCall();
                    CallAgain();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Appointments");

        return mFragView;
    }

    /**
     * Maps the spinner index to a status code: All (0) sends 5, Pending (1) sends 0, Approved (2)
     * sends 1, Rejected (3) sends 2 and Cancelled (4) sends 3. Code 5 matches no branch in
     * CallLambda, so "All" sends no status key. Any index outside 0 to 4 makes no request.
     */
    public void CallAgain(){
        if(selectedPosition == 0){
            CallLambda(5);
        }else if(selectedPosition == 1){
            CallLambda(0);
        }else if(selectedPosition == 2){
            CallLambda(1);
        }else if(selectedPosition == 3){
            CallLambda(2);
        }else if(selectedPosition == 4){
            CallLambda(3);
        }
    }

    @onClick
    public void etDate() {

        ((ParentActivity) getActivity()).showDateDialogue(etDate,null,null);

    }

    /**
     * Clearing the text fires the watcher, which reloads the list without a date filter.
     */
    @onClick
    public void ivRemove() {
        etDate.setText("");
    }

    /**
     * Called for cached rows and for each page-0 reply; later pages only notify the existing
     * adapter. Each call builds a new adapter over allData and a new layout manager, and it swaps
     * in a fresh scroll listener.
     */
    void FillList() {

        sideProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        spinnerAppointmentType.setVisibility(View.VISIBLE);
        centerProgressCard.setVisibility(View.GONE);

        // The empty text follows the selected tab: index 0 shows the scheduled message and any
        // other index the old-appointments message.
        if (allData.size() < 1) {
            tvAppointmentEmpty.setVisibility(View.VISIBLE);

            if (selectedPositionAppointment == 0){
                tvAppointmentEmpty.setText("You don't have any scheduled appointments");
            }else{
                tvAppointmentEmpty.setText("You don't have any old appointments");
            }

        } else {
            tvAppointmentEmpty.setVisibility(View.GONE);
            tiMinDate.setVisibility(View.VISIBLE);
        }

        if (allData == null) {
            Toast.makeText(getActivity(), "Check your Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }


        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_appointment, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {

                final ViewHolder viewHolder = (ViewHolder) holder;
                try {

                    // Captured as final so the click and menu listeners below act on this row's
                    // JSON.
                    final JSONObject obj = allData.get(position);

                    String salutation = "";
                    // A JSON null comes back from optString as the text "null", which is why that
                    // string is tested along with emptiness.
                    if (obj.optString("personSalutatuion").length() > 0 && !obj.optString("personSalutatuion").equals("null")) {
                        salutation = capFirst(obj.optString("personSalutatuion")) + " ";
                    }
                    String patientName = "";
                    // The name is built as salutation, first, middle, last; the middle part is
                    // skipped when it is empty, "null" or "undefined". For example, an empty
                    // salutation with middle name "null" gives first + " " + last.
                    if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("null") && !obj.optString("personMiddleName").equals("undefined")) {
                        patientName = salutation + capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                    } else {
                        patientName = salutation + capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));
                    }

                    String startTime = obj.optString("startTime");
                    startTime = convertTime(startTime, true);

                    String appointmentDate = obj.optString("appointmentDate");
                    // Keeps the part before the first "T", so a value like YYYY-MM-DDThh:mm:ss
                    // becomes YYYY-MM-DD before convertDate. A value without "T" is passed through
                    // whole.
                    String[] split = appointmentDate.split("T");
                    appointmentDate = split[0];
                    appointmentDate = convertDate(appointmentDate);

                    // A missing status reads as 0 and so shows as Pending.
                    int Status = obj.optInt("status", 0);

                    // Views are looked up by the string value of a resource name. Here the
                    // address, city and contact-time slots hold the name, "time on date" and the
                    // patient's comment.
                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(patientName);
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(startTime + " on " + appointmentDate);
                    viewHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText(obj.optString("patientComments"));

                    // Status codes 0 to 4 map to Pending, Approved, Cancelled by Doctor, Cancelled
                    // by Patient and Successfully Prescribed, each with its colour.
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
                    } else if (Status == 4) {
                        viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setText("Successfully Prescribed");
                        viewHolder.vhTextViews.get(getString(R.string.tvPhoneNumber)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                    }

                    // A URL longer than 10 characters counts as present, and spaces in it become
                    // "+" before loading. Otherwise the avatar is a drawable made from the first
                    // name by getTextDrawable.
                    if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10) {
                        Picasso.with(getActivity()).load(obj.optString("personMediaURL").replace(" ", "+")).resize(widthPic, heightPic).placeholder(R.drawable.download).transform(new CircleTransformation()).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    } else {
                        viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));
                    }

                    // The menu icon shows only on the upcoming tab and only for status 0 or 1;
                    // every row on the old tab hides it.
                    if(selectedPositionAppointment == 0){
                        if (Status != 0 && Status != 1) {
                            viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.VISIBLE);
                        }
                    }else{
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.INVISIBLE);
                    }



                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDetail(obj);
                        }
                    });

                    // Copied into a final local so the menu listener built on click sees the
                    // status this row had when it was bound.
                    final int status = Status;
                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //creating a popup menu
                                    PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            try {
                                                // Approve opens the reason dialog with type 1 and
                                                // reject with type 2; cancel opens the patient
                                                // cancellation dialog. Id 121 opens PatientDetail
                                                // with the row's JSON and its patientID.
                                                switch (item.getItemId()) {
                                                    case R.id.approve:
                                                        showQuantityDialog(position, 1);
                                                        break;
                                                    case R.id.reject:
                                                        showQuantityDialog(position, 2);
                                                        break;
                                                    case R.id.cancel:
                                                        showQuantityDialogForPatient(position);
                                                        break;
                                                    // "View Profile" item added below
                                                    case 121:
                                                        PatientDetail detail = new PatientDetail();
                                                        Bundle b = new Bundle();
                                                        b.putString("data", obj.toString());
                                                        b.putString("patientID2", obj.optString("patientID"));
                                                        detail.setArguments(b);
                                                        ((PatientLoginMainActivity) getActivity()).startFragment(detail, "PatientDetail");
                                                        break;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return false;
                                        }
                                    });
                                    // Doctors get appointment_menu plus "View Profile"; everyone
                                    // else gets only cancel_appointment.
                                    if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                                        popup.inflate(R.menu.appointment_menu);
                                        if (status != -1) {
                                            popup.getMenu().add(0, 121, 100, "View Profile");
                                        }

                                        // For an approved row, approve is removed and whatever
                                        // item is now first is retitled "Cancel". For any status
                                        // other than 0 or 1, both approve and reject are removed.
                                        if (status == 1) {
                                            popup.getMenu().removeItem(R.id.approve);
                                            popup.getMenu().getItem(0).setTitle("Cancel");
                                        } else if (status != 0) {
                                            popup.getMenu().removeItem(R.id.approve);
                                            popup.getMenu().removeItem(R.id.reject);
                                        }
                                    } else {
                                        popup.inflate(R.menu.cancel_appointment);
                                    }

                                    popup.show();
                                }
                            }
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // This local manager, not the field of the same name, is captured by the scroll listener
        // below.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Because FillList can run several times, old listeners are cleared first; otherwise each
        // stale listener would request pages for the same scroll.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // load the next page once the last item becomes visible
                if (allData.size() == layoutManager.findLastVisibleItemPosition() + 1 && !isEndData && isLoaded) {

                    // Clearing isLoaded before the request stops further scroll events from asking
                    // for the same page again.
                    isLoaded = false;
                    sideProgress.setVisibility(View.VISIBLE);
                    pageNo++;
                    CallAgain();

                }

            }
        });

    }


    /**
     * Builds the request body from page, the activity's credential map, doctorID or patientID, an
     * optional date, a status string for codes 0 to 3, and isRad = 1. It then picks one of four
     * service names by role and tab.
     */
    public void CallLambda(final int status) {

        selectedDate = etDate.getText().toString();
        tvAppointmentEmpty.setVisibility(View.GONE);
        // Snapshot of requestId; both callbacks compare it with the current value and drop the
        // reply if a reset has happened since.
        final int request = requestId;

        Map<String, Object> map6 = new HashMap<>();
        map6.put("page", pageNo);

        // Credentials are merged after "page", so an entry with the same key in that map would
        // replace it.
        map6.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1 ) {
            map6.put("doctorID", doctorLoginID);
        } else {
            map6.put("patientID", PatientLoginMainActivity.doctorLoginID);
        }


        // The date is sent as typed; from onDateSet it is d-M-year without padding, for example
        // "7-1-" followed by the year.
        if (selectedDate.length() > 0) {
            map6.put("date", selectedDate);
        }

        if (selectedDate.length() > 0) {
            map6.put("date", selectedDate);
        }

        if (status == 0) {
            map6.put("status", "0");
        } else if (status == 1) {
            map6.put("status", "1");
        } else if (status == 2) {
            map6.put("status", "2");
        } else if (status == 3) {
            map6.put("status", "3");
        }

        map6.put("isRad", 1);

        JSONObject jsonObject = new JSONObject(map6);

        // Doctors with upcoming selected use the doctor "New" filter and otherwise the doctor
        // "Old" filter; non-doctors use the matching patient services.
        String serviceName = "";
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            if(selectedPositionAppointment == 0){
                serviceName = "getDoctorAppointmentNewFilter";
            }else{
                serviceName = "getDoctorAppointmentOldFilter";
            }
        } else {
            if(selectedPositionAppointment == 0){
                serviceName = "getPatientAppointmentsNewFilter";
            }else{
                serviceName = "getPatientAppointmentOldFilter";
            }
        }

        new CallService(Services.mainUrl, serviceName, false, 1, jsonObject, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                if (request != requestId) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result.toString());
                    // The server may spell the key "description" or "Description". Either one set
                    // to "Invalid token" sets the shared static flag, and the reply is then
                    // abandoned without touching the list.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Discards any cached rows already on screen so the server's first page
                    // replaces them instead of being appended to them.
                    if(isFirstTime){
                        allData = new ArrayList<>();
                    }
                    isLoaded = true;
                    // Each successful list reply cancels notification id 2 and empties the
                    // activity's static appointmentNotifications list.
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(2);
                    PatientLoginMainActivity.appointmentNotifications = new ArrayList<>();

                    // The "data" array is parsed into maps with Gson and each map is written back
                    // as a JSONObject. Gson reads untyped numbers as doubles, so a status of 1
                    // comes back as 1.0, and optInt still reads it as 1.
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    JSONArray jsonObject = object.getJSONArray("data");
                    ArrayList<HashMap<String, Object>> response = new Gson().fromJson(jsonObject.toString(), type);

                    // a page holds 25 items; fewer means there is nothing more to load
                    if(response.size()<25){
                        isEndData = true;
                    }

                    // Page 0 goes through FillList (a new adapter) and may be cached; later pages
                    // are appended and only notify the current adapter, which keeps the scroll
                    // position.
                    if (pageNo == 0) {
                        for(int i = 0; i < response.size(); i++){
                            allData.add(new JSONObject(new Gson().toJson(response.get(i), Map.class)));
                        }

                        centerProgressCard.setVisibility(View.GONE);

                        FillList();
                        if(isFirstTime){
                            // Cache type is the tab index plus 3, so the upcoming rows are stored
                            // as 3 and the old rows as 4, matching the read in the
                            // appointment-type listener.
                            insertUpcomingAppointments(allData, selectedPositionAppointment + 3);
                        }
                        isFirstTime = false;

                    } else {
                        sideProgress.setVisibility(View.GONE);
                        for(int i = 0; i < response.size(); i++){
                            allData.add(new JSONObject(new Gson().toJson(response.get(i), Map.class)));
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (request != requestId) {
                    return;
                }
                // A failed later page lowers pageNo and re-enables loading, so the next scroll
                // retries the same page. A failed page 0 leaves isLoaded false, which keeps paging
                // off until the next reset.
                centerProgressCard.setVisibility(View.GONE);
                sideProgress.setVisibility(View.GONE);
                if (pageNo > 0) {
                    pageNo--;
                    isLoaded = true;
                }
                if (getActivity() != null) showToast("Check your Internet Connection");
            }
        });


    }

    /**
     * Replaces the cached rows for this email and type: it deletes them first and then inserts one
     * record per row. An empty list just clears that type.
     */
    public void insertUpcomingAppointments(ArrayList<JSONObject> allData, int type){
        mySQLiteHelper.deleteUpcomingAppointments(email, type);
        for(int i = 0; i < allData.size(); i++){
            JSONObject jsonObject = allData.get(i);
            UpcomingAppointments upcomingAppointments = new UpcomingAppointments(jsonObject.optInt("appointmentID"), jsonObject.optInt("patientID"), jsonObject.optInt("status"), jsonObject.optString("patientComments").toString(), jsonObject.optString("patientCommentsRejection").toString(), jsonObject.optString("doctorCommentsApproval").toString(), jsonObject.optString("doctorCommentsRejection").toString(), jsonObject.optString("startTime").toString(), jsonObject.optString("appointmentDate").toString(), jsonObject.optString("personSalutatuion").toString(), jsonObject.optString("personMiddleName").toString(), jsonObject.optString("personFirstName").toString(), jsonObject.optString("personLastName").toString(), jsonObject.optString("personDOB").toString(), jsonObject.optString("personGender").toString(), jsonObject.optString("personMaritalStatus").toString(), jsonObject.optString("personMediaURL").toString(), type);
            mySQLiteHelper.insertUpcomingAppointments(upcomingAppointments, email);
        }
    }

    /**
     * Opens a free-text dialog for a cancellation reason; Submit passes the row position and the
     * text, which may be empty, to reject.
     */
    public void showQuantityDialogForPatient(final int position) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final AppCompatEditText ed = new AppCompatEditText(getActivity());
        alert.setCancelable(true);
        ed.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ed.setHint("Reason of cancellation");
        ed.setInputType(InputType.TYPE_CLASS_TEXT);

        alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    reject(position, ed.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alert.setView(ed).setTitle("Reason for cancellation").show();
        // The margins are raw pixels, not dp, and are set on the edit field after the dialog is
        // shown.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        ed.setLayoutParams(params);
    }

    /**
     * approveType 1 approves and 2 rejects; OK passes the typed reason to ApproveLambda for the
     * row at this position.
     */
    public void showQuantityDialog(final int position, final int approveType) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final AppCompatEditText ed = new AppCompatEditText(getActivity());
        ed.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ed.setHint("Enter Reason");
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = alert.setView(ed).setTitle("Describe The Reason")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ApproveLambda(position, ed.getText().toString(), approveType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).create();
        dialog.show();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        ed.setLayoutParams(params);
    }

    /**
     * Posts the patient's cancellation for the row's appointmentID. On success the row is removed
     * from allData and the list redrawn. Errors are ignored and show nothing.
     */
    public void reject(final int position, String comments) {

        Map<String, Object> map61 = new HashMap<>();
        map61.put("appointmentID", allData.get(position).optString("appointmentID"));
        map61.put("patientComments", comments);
        map61.put("isRad", "1");

        map61.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        JSONObject jsonObject = new JSONObject(map61);

        new CallService(Services.mainUrl, "appointmentRejectedByPatient", true, 1, jsonObject, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject object = new JSONObject(result.toString());

                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // A reply without "Description" makes get throw a JSONException, which the
                    // catch below swallows, leaving the list unchanged.
                    if (object.get("Description").equals("sucess")) {
                        showToast("Appointment Cancelled");
                        allData.remove(position);
                        recyclerView.getAdapter().notifyDataSetChanged();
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
     * Posts the doctor's approval or rejection with the typed comment, choosing the service by
     * approveType. Errors are ignored and show nothing.
     */
    public void ApproveLambda(final int position, String comments, final int approveType) {

        Map<String, Object> map6 = new HashMap<>();
        map6.put("appointmentID", allData.get(position).optString("appointmentID"));
        map6.put("doctorComments", comments);
        map6.put("isRad", 1);

        map6.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        String serviceName = "";
        if (approveType == 1) {
            serviceName = "appointmentApprovedByDoctor";
        } else {
            serviceName = "appointmentRejectedByDoctor";
        }

        new CallService(Services.mainUrl, serviceName, true, 1, new JSONObject(map6), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject object = new JSONObject(result.toString());
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    if (object.get("Description").equals("sucess")) {
                        // The row's status is changed in place, so the rebound row shows the new
                        // label; a rejected row (status 2) then loses its menu on the upcoming
                        // tab.
                        if (approveType == 1) {
                            showToast("Appointment Approved");
                            allData.get(position).put("status", 1);
                        } else if (approveType == 2) {
                            showToast("Appointment Rejected");
                            allData.get(position).put("status", 2);
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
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
     * Builds the detail dialog for one row: name, time and date are formatted as in the list, and
     * the status decides which comment sections show.
     */
    public void showDetail(JSONObject object) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        builder.setTitle("Appointment Information");

        View traceBack = getActivity().getLayoutInflater().inflate(R.layout.detail_appointment_dialogue, null);
        AppCompatImageView ivProfile = (AppCompatImageView) traceBack.findViewById(R.id.ivProfile);
        AppCompatTextView nameTv = (AppCompatTextView) traceBack.findViewById(R.id.nameTv);
        AppCompatTextView patientCommentsTv = (AppCompatTextView) traceBack.findViewById(R.id.patientComments);
        AppCompatTextView startTimeTv = (AppCompatTextView) traceBack.findViewById(R.id.tvStartTime);
        AppCompatTextView appointmentDateTv = (AppCompatTextView) traceBack.findViewById(R.id.tvSetAppointment);
        AppCompatTextView statusTv = (AppCompatTextView) traceBack.findViewById(R.id.statusTv);
        AppCompatTextView rejectionLabel = (AppCompatTextView) traceBack.findViewById(R.id.rejectionLabel);
        AppCompatTextView rejectionDescription = (AppCompatTextView) traceBack.findViewById(R.id.rejectionDescription);
        AppCompatTextView approvalLabel = (AppCompatTextView) traceBack.findViewById(R.id.approvalLabel);
        AppCompatTextView approvalDescription = (AppCompatTextView) traceBack.findViewById(R.id.approvalDescription);
        AppCompatTextView patientRejectionLabel = (AppCompatTextView) traceBack.findViewById(R.id.patientRejectionLabel);
        AppCompatTextView patientRejectionDescription = (AppCompatTextView) traceBack.findViewById(R.id.patientRejectionDescription);


        if (object.optString("personMediaURL") != null && object.optString("personMediaURL").length() > 10) {
            Picasso.with(getActivity()).load(object.optString("personMediaURL").replace(" ", "+")).into(ivProfile);
        } else {
            ivProfile.setImageResource(R.drawable.patient);
        }

        String salutation = "";
        if (object.optString("personSalutatuion").length() > 0 && !object.optString("personSalutatuion").equals("null")) {
            salutation = capFirst(object.optString("personSalutatuion")) + " ";
        }
        String patientName = "";
        if (object.optString("personMiddleName").length() > 0 && !object.optString("personMiddleName").equals("null") && !object.optString("personMiddleName").equals("undefined")) {
            patientName = salutation + capFirst(object.optString("personFirstName")) + " " + capFirst(object.optString("personMiddleName")) + " " + capFirst(object.optString("personLastName"));
        } else {
            patientName = salutation + capFirst(object.optString("personFirstName")) + " " + capFirst(object.optString("personLastName"));
        }
        nameTv.setText(patientName);

        String startTime = object.optString("startTime");
        startTime = convertTime(startTime, true);
        startTimeTv.setText(startTime);

        String appointmentDate = object.optString("appointmentDate");

        String[] split = appointmentDate.split("T");

        appointmentDate = split[0];

        appointmentDate = convertDate(appointmentDate);

        appointmentDateTv.setText(appointmentDate);
        patientCommentsTv.setText(object.optString("patientComments"));

        int Status = object.optInt("status", 0);
        // Pending hides every comment section. Approved and Successfully Prescribed show the
        // approval label. Cancelled by Doctor adds the doctor's rejection text, and Cancelled by
        // Patient adds the patient's rejection text.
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
            approvalDescription.setText(object.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        } else if (Status == 2) {
            statusTv.setText("Status: Cancelled by Doctor");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(object.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.VISIBLE);
            rejectionDescription.setVisibility(View.VISIBLE);
            rejectionDescription.setText(object.optString("doctorCommentsRejection"));
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        } else if (Status == 3) {
            statusTv.setText("Status: Cancelled by Patient");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(object.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.VISIBLE);
            patientRejectionDescription.setText(object.optString("patientCommentsRejection"));
        } else if (Status == 4) {
            statusTv.setText("Status: Successfully Prescribed");
            statusTv.setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalDescription.setText(object.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            rejectionDescription.setVisibility(View.GONE);
            patientRejectionLabel.setVisibility(View.GONE);
            patientRejectionDescription.setVisibility(View.GONE);
        }


        builder.setView(traceBack);
        AlertDialog dialog = builder.create();

        dialog.show();
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

    }


    /**
     * monthOfYear is zero-based, hence the +1. Day 7 of month index 0 gives "7-1-" followed by the
     * year, and setText then triggers a reload through the watcher.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
        etDate.setText(date);

    }


    /**
     * List order fixes selectedPositionAppointment: 0 is upcoming and 1 is old.
     */
    public void AddAppointmentSpinnerFilterType(){

        filterAppointmentType = new ArrayList<>();
        filterAppointmentType.add("Upcoming Appointments");
        filterAppointmentType.add("Old Appointments");

        ArrayAdapter areasAdapter = new ArrayAdapter(getContext(), R.layout.view_layout3, filterAppointmentType);
        areasAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerAppointmentType.setAdapter(areasAdapter);

    }

    /**
     * List order fixes the status codes chosen in CallAgain, so adding or reordering labels
     * changes what is requested.
     */
    public void AddSpinnerFilterType(){

        filterType = new ArrayList<>();
        filterType.add("All");
        filterType.add("Pending");
        filterType.add("Approved");
        filterType.add("Rejected");
        filterType.add("Cancelled");

        ArrayAdapter areasAdapter = new ArrayAdapter(getContext(), R.layout.view_layout3, filterType);
        areasAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerType.setAdapter(areasAdapter);

    }


    /**
     * Resets paging for a new query: loading is turned off, the end flag is cleared, pageNo goes
     * back to 0 and allData becomes empty. Bumping requestId makes replies to any earlier request
     * be dropped. The list is hidden behind the centre progress card until FillList runs.
     */
    public void hidOnFirstCall() {

        isLoaded = false;
        isEndData = false;
        recyclerView.setVisibility(View.INVISIBLE);
        centerProgressCard.setVisibility(View.VISIBLE);
        pageNo = 0;
        requestId++;

        allData = new ArrayList<>();

    }


}

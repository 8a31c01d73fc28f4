/*
 * Lets a patient book a clinic appointment with one doctor. The doctor's schedule dates are
 * fetched page by page into a horizontal list. Tapping a date loads that day's time slots into a
 * vertical list, and tapping a free slot asks for a reason and sends a booking request. Every
 * request goes through CallService with the activity's credential fields merged into its
 * parameters, and every success handler first checks the tokenExpired flag on
 * PatientLoginMainActivity and stops if it is set. The selected date, the doctor ID and the loaded
 * lists live in fields that the nested callbacks read and change, so slots can load only after a
 * date has been tapped.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetAppointment2Clinic extends ParentFragment {


    /**
     * Filled from the "patientLoginID" argument in onCreateView and sent as daID or doctorID in
     * every request; it stays empty until then.
     */
    String doctorLoginID = "";
    public android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Starts true so the first onCreateView inflates the layout and fires both requests; it is
     * then cleared, and later calls return the kept mFragView without fetching again.
     */
    public boolean viewCreated = true;
    /**
     * The date part, before the "T", of the tapped schedule entry. The slot request and the
     * booking both send it, and the slot filter compares it with today's date in yyyy-MM-dd form,
     * so it must be set before callDoctorAppointmentLambda runs.
     */
    String SelectedDate = "";
    HashMap<String, JSONArray> itemsData;
    ArrayList<String> headers;
    @view
    public AppCompatTextView tvAddress, tvDate;
    @view
    public RecyclerView recyclerViewArticles, recyclerView;
    @view
    public ProgressBar progressBar5, sideProgress5, progressBar;
    @view
    public CardView centerProgressCard;
    /**
     * Zero-based page index for the schedule dates; the scroll listener raises it before each
     * further request, and it is lowered again if that request fails.
     */
    int pageAllArticles = 0;
    /**
     * Set once a page comes back with fewer than 25 dates; after that the scroll listener stops
     * asking for more.
     */
    boolean isEndAllArticles = false;
    /**
     * Holds one object per schedule date, each with a single "date" key. Pages are appended, so
     * the adapter built for page 0 sees later pages after notifyDataSetChanged.
     */
    public ArrayList<JSONObject> allArticlesData = new ArrayList<>();
    public RecyclerAdapterWithInterface adapter;
    int positionOfList = 0;
    boolean isLoadData = false;
    /**
     * Guards against overlapping page requests: the scroll listener sets it, and both the success
     * and error handlers of GetAllArticlesLambda clear it.
     */
    boolean isLoadingArticles = false;
    @view
    public RelativeLayout layout1;

    /**
     * Slots shown for the selected date; replaced by a new list on each slot response and indexed
     * by adapter position when a booking succeeds.
     */
    public ArrayList<JSONObject> ListData;
    @view
    public RelativeLayout mainLayout;
    @view
    public AppCompatTextView tvOnlineDoctors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the first creation of the view does the setup; when the fragment is shown again it
        // keeps its view and its loaded data.
        if (viewCreated) {
            headers = new ArrayList<>();
            itemsData = new HashMap<>();


            mFragView = inflater.inflate(R.layout.set_appointment, container, false);
            initAnnotation(this);


            // Both requests below read this ID, so it has to be set before they are sent.
            doctorLoginID = getArguments().getString("patientLoginID");
            setHasOptionsMenu(true);

            // The address and schedule requests run side by side, and each result is handled in
            // its own callback.
            CallLambdaForData();
            GetAllArticlesLambda();
            viewCreated = false;
        }



        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;

    }



    /**
     * Fetches the doctor's clinic address and joins its parts into the text of tvAddress.
     */
    public void CallLambdaForData() {

            HashMap<String, Object> params = new HashMap<>();
            params.put("daID", doctorLoginID);
            params.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);

            new CallService(Services.mainUrl, "getDoctorClinicAddress", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
                @Override
                public void onResponse(Object response) {
                    JSONObject jSONObject = null;
                    try {
                        jSONObject = new JSONObject(response.toString());

                        // Either spelling of the key with the value "Invalid token" marks the
                        // session as expired on the activity. The check below reads the flag
                        // itself, so a flag already set by an earlier response also stops this
                        // handler.
                        if(jSONObject.has("description") && jSONObject.get("description").toString().equals("Invalid token")){
                            ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                        }
                        else if(jSONObject.has("Description") && jSONObject.get("Description").toString().equals("Invalid token")){
                            ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                        }
                        if(((PatientLoginMainActivity)getActivity()).tokenExpired){
                            ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                            return;
                        }

                        // Each address part is added only when it is longer than one character.
                        // For example, line1 "12 Main St", an empty line2, city "Springfield" and
                        // country "Utopia" give "12 Main St Springfield, Utopia".
                        JSONObject dataObject = jSONObject.optJSONObject("data");
                        String address = "";
                        if(dataObject.optString("doctorAddressLine1").length() > 1)
                            address = dataObject.optString("doctorAddressLine1")+" ";
                        if(dataObject.optString("doctorAddressLine2").length() > 1)
                            address += dataObject.optString("doctorAddressLine2")+" ";
                        if(dataObject.optString("doctorAddressCity").length() > 1)
                            address += dataObject.optString("doctorAddressCity");
                        if(dataObject.optString("doctorAddressCountry").length() > 1)
                            address += ", "+dataObject.optString("doctorAddressCountry");

                        tvAddress.setVisibility(View.VISIBLE);
                        tvAddress.setText("Clinic Address: "+address);
                        tvAddress.setVisibility(View.GONE);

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
     * Requests one page of the doctor's schedule dates, using pageAllArticles as the page number.
     * onCreateView calls it for page 0, and the scroll listener calls it for each later page.
     */
    public void GetAllArticlesLambda() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("page", pageAllArticles);
        params.put("doctorID", doctorLoginID);
        params.put("isRad", 1);
        params.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getDoctorSchedule2" ,false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jSONObject=null;
                // Cleared before parsing, so a malformed response does not block further paging.
                isLoadingArticles = false;
                try {
                    jSONObject=new JSONObject(response.toString());
                    if(jSONObject.has("description") && jSONObject.get("description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                    }
                    else if(jSONObject.has("Description") && jSONObject.get("Description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                    }
                    if(((PatientLoginMainActivity)getActivity()).tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // A successful page shows the date strip and hides the central progress card.
                    layout1.setVisibility(View.VISIBLE);
                    centerProgressCard.setVisibility(View.GONE);

                    // Each element of the data array is stored as its string form under "date",
                    // whatever JSON type it has.
                    JSONArray jsonArray=jSONObject.optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("date", jsonArray.get(i).toString());
                        allArticlesData.add(jsonObject);
                    }

                    // A page shorter than 25 entries is the last one
                    if (jsonArray.length() < 25) {
                        // A page of exactly 25 leaves paging open, so the next scroll to the end
                        // fetches one more page; if that page comes back empty, paging ends.
                        isEndAllArticles = true;
                    }

                    // Page 0 builds the adapter and scroll listener; later pages only refresh the
                    // existing adapter, which shares allArticlesData.
                    if (pageAllArticles == 0) {
                        progressBar5.setVisibility(View.GONE);
                        FillAllArticlesList();
                    } else {
                        sideProgress5.setVisibility(View.GONE);
                        recyclerViewArticles.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Stepping the page back lets the next scroll to the end request the same page
                // again; page 0 stays as it is.
                if (pageAllArticles > 0) {
                    pageAllArticles = pageAllArticles - 1;
                }
                isLoadingArticles = false;
            }
        });


    }


    /**
     * Binds allArticlesData to the horizontal date strip and attaches the listener that loads
     * further pages.
     */
    void FillAllArticlesList() {


        // An empty first page leaves the strip empty and shows this message in its place.
        if(allArticlesData.size()<1){
            tvOnlineDoctors.setText("Sorry! Clinical schedule for this doctor is not available currently.");
        }
        if (allArticlesData == null) {
            showToast("Check your Internet Connection");
            return;
        }

        RecyclerAdapterWithInterface adapter1 = new RecyclerAdapterWithInterface(getActivity(), allArticlesData, R.layout.custom_appointment_dates, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, final int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;

                try {

                    // Reads by adapter position; the entry's "date" is split at "T", and only the
                    // part before it is shown through convertDate.
                    final JSONObject obj = allArticlesData.get(holder.getAdapterPosition());
                    String[] arr = obj.optString("date").split("T");
                    final String date =arr[0];
                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(convertDate(date));

                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The date is read again from the bound object at click time, so it
                            // matches the row that was tapped.
                            String[] arr = obj.optString("date").split("T");
                            SelectedDate=arr[0];
                            tvDate.setVisibility(View.VISIBLE);
                            tvDate.setText("Appointments for: "+convertDate(SelectedDate));
                            // The slot list stays hidden while the new day loads; FillList makes
                            // it visible once the response is parsed.
                            centerProgressCard.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.INVISIBLE);
                            callDoctorAppointmentLambda();
                        }

                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewArticles.setLayoutManager(linearLayoutManager);
        recyclerViewArticles.setAdapter(adapter1);
        recyclerViewArticles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the last date is fully visible
                if (allArticlesData.size() == linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1) {
                    // Example: after page 0 with 25 dates, the last index 24 becoming fully
                    // visible gives 25 == 24 + 1, so page 1 is requested. The two flags stop this
                    // from firing again while that request is pending or after the last page.
                    if (!isEndAllArticles && !isLoadingArticles) {
                        isLoadingArticles = true;
                        sideProgress5.setVisibility(View.VISIBLE);
                        linearLayoutManager.scrollToPosition(allArticlesData.size() - 1);
                        pageAllArticles = pageAllArticles + 1;
                        GetAllArticlesLambda();
                    }

                }
            }
        });
    }


    /**
     * Fetches the time slots for SelectedDate, keeps only those still to come when the date is
     * today, and passes the result to FillList.
     */
    public void callDoctorAppointmentLambda() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("doctorID", doctorLoginID);
        params.put("date", SelectedDate);
        params.put("isRad", 1);
        params.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getDoctorAppointments", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jSONObject = null;
                try {
                    jSONObject = new JSONObject(response.toString());

                    if(jSONObject.has("description") && jSONObject.get("description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                    }
                    else if(jSONObject.has("Description") && jSONObject.get("Description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                    }
                    if(((PatientLoginMainActivity)getActivity()).tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    centerProgressCard.setVisibility(View.GONE);

                    // The data array goes through Gson into maps and then back into JSONObjects,
                    // giving one JSONObject per slot for the adapter.
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType();
                    ArrayList<HashMap<String, Object>> ListData2 = new Gson().fromJson(jSONObject.getJSONArray("data").toString(), type);
                    ListData = new ArrayList<>();
                    for (int x = 0; x < ListData2.size(); x++) {
                        JSONObject obj = new JSONObject(new Gson().toJson(ListData2.get(x)));
                        // The slot's "time" is split at "T", and the first eight characters after
                        // it are kept: a value ending in "T09:30:00.000Z" gives "09:30:00". An
                        // entry without a "T" throws, and the outer catch then skips FillList
                        // entirely.
                        String[] arr = obj.optString("time").split("T");
                        String myTime = arr[1];

                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                        // Today's date from the device clock, in the same yyyy-MM-dd form as
                        // SelectedDate, so the two can be compared as strings.
                        String startDate = sdf1.format(new Date());

                        myTime = myTime.substring(0, 8);
                        Log.i("MyTimeeee: ", myTime + " " + arr[0]);
                        myTime = convertT(myTime);
                        Log.i("MyTimeeee: ", myTime + " " + SelectedDate + " " + startDate);

                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        // The current time as 24-hour HH:mm:ss, the form the slot time is compared
                        // against.
                        String currentTime = sdf.format(cal.getTime());

                        // For today only slots that have not passed yet are listed
                        if (!startDate.equalsIgnoreCase(SelectedDate)) {
                            ListData.add(obj);
                        } else if (startDate.equalsIgnoreCase(SelectedDate)) {
                            // Strings compare character by character, which follows time order
                            // only when both sides use the same zero-padded 24-hour layout. A slot
                            // at "14:05:00" against a current time of "09:30:00" is kept;
                            // "09:30:00" against "14:05:00" is dropped.
                            if (myTime.compareTo(currentTime) >= 0) {
                                ListData.add(obj);
                            }
                        }
                    }

                    FillList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress card is hidden on failure too, and the toast shows only while the
                // fragment is still attached to an activity.
                centerProgressCard.setVisibility(View.GONE);
                if (getActivity() != null) showToast("Network Error");
            }
        });
    }

    /**
     * Builds a new adapter over ListData each time a day is loaded and shows it in the vertical
     * slot list.
     */
    void FillList() {


        if (ListData == null) {
            showToast("Network Error");
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_appointment_by_patient, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, final int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;

                try {

                    final JSONObject obj = ListData.get(position);
                    String[] arr = obj.optString("time").split("T");
                    String time = arr[1];
                    time = time.substring(0, 8);

                    final String finalTime = time;
                    // A missing "booked" key reads as 0 here, so that row is labelled Available.
                    final int booked = obj.optInt("booked");

                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(convertTime(time, true));
                    // Overwritten on every bind, so it holds the most recently bound row plus one,
                    // not the tapped row.
                    SetAppointment2Clinic.this.positionOfList = holder.getAdapterPosition() + 1;
                    // A URL longer than ten characters is loaded with spaces turned into "+" and
                    // drawn round, with a placeholder while it loads. A shorter or null URL goes
                    // to getTextDrawable.
                    if (getArguments().getString("doctorProfileURL") != null && getArguments().getString("doctorProfileURL").length() > 10) {

                        Picasso.with(SetAppointment2Clinic.this.getActivity()).load(SetAppointment2Clinic.this.getArguments().getString("doctorProfileURL").replace(" ", "+")).placeholder(R.drawable.download).transform(new CircleTransformation()).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    } else {
                        viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(SetAppointment2Clinic.this.getTextDrawable(SetAppointment2Clinic.this.getArguments().getString("doctorProfileURL")));
                    }
                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Unlike the label, this click check treats a missing "booked" key as
                            // 1, so such a slot cannot be requested.
                            if (obj.optInt("booked", 1) == 1) {
                                showToast("Already Booked.");
                                return;
                            }
                            // The trimmed HH:mm:ss time and the bind position go to the dialog and
                            // on to setAppointments, which marks that row booked on success.
                            showQuantityDialog(finalTime, position);
                        }

                    });
                    if (booked == 1) {
                        viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText("Booked");
                        viewHolder.vhTextViews.get(getString(R.string.tvCity)).setTextColor(getResources().getColor(R.color.redColor));
                    } else {
                        viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText("Available");
                        viewHolder.vhTextViews.get(getString(R.string.tvCity)).setTextColor(getResources().getColor(R.color.blackColor));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutManager = new android.support.v7.widget.LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Checked before setAdapter, so the divider is added only the first time a day is shown,
        // not again for each new day.
        if (recyclerView.getAdapter() == null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


    }


    /**
     * Sends a booking for the given slot time on SelectedDate. It includes the reason typed in the
     * dialog, the fee from the fragment arguments, and the patient's name and picture from the
     * activity.
     */
    public void setAppointments(String myTime, final int position, String reason) {


        HashMap<String, Object> params = new HashMap<>();
        params.put("doctorID", doctorLoginID);
        // The patient ID comes from the activity's static doctorLoginID field, while this
        // fragment's own doctorLoginID is sent as doctorID.
        params.put("patientID", PatientLoginMainActivity.doctorLoginID);
        params.put("startTime", myTime);
        params.put("date", SelectedDate);
        params.put("doctorFee", getArguments().getInt("doctorFee"));
        params.put("patientComments", reason);
        params.put("firstName", ((PatientLoginMainActivity) getActivity()).firstName);
        params.put("lastName", ((PatientLoginMainActivity) getActivity()).lastName);
        params.put("profilePictureURL", ((PatientLoginMainActivity) getActivity()).profilePicture);
        params.put("isRad", 1);
        params.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "setAppointments", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jSONObject = null;
                try {
                    jSONObject = new JSONObject(response.toString());

                    if(jSONObject.has("description") && jSONObject.get("description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                    }
                    else if(jSONObject.has("Description") && jSONObject.get("Description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).tokenExpired = true;
                    }
                    if(((PatientLoginMainActivity)getActivity()).tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // A busy value of 3 stops here with a dialog saying this doctor cannot be
                    // booked; other values fall through.
                    if (jSONObject.has("busy")) {
                        int busyResponse = Integer.parseInt(jSONObject.get("busy").toString());
                        if (busyResponse == 3) {
                            oldMessage();
                            return;
                        }
                    }
                    // Only a Description of exactly "sucess" is handled. If the key is missing,
                    // get throws, the catch takes the exception, and no message is shown.
                    if (jSONObject.get("Description").equals("sucess")) {
                        // last_id is parsed as a number: 0, -1 and -2 each map to a refusal
                        // message, and any other value, such as 57, counts as a new appointment.
                        if (Double.parseDouble(jSONObject.get("last_id").toString()) == 0.0) {
                            showToast("Sorry, appointment has already set");
                        } else if (Double.parseDouble(jSONObject.get("last_id").toString()) == -1.0) {
                            showToast("Sorry, you have already an appointment at this time");
                        } else if (Double.parseDouble(jSONObject.get("last_id").toString()) == -2.0) {
                            showToast("Sorry, you don't have enough balance for this appointment");
                        } else {
                            // The row at the captured position is marked booked with the string
                            // "1", which optInt reads back as 1 on the next bind. That turns the
                            // label to Booked and blocks further taps.
                            ListData.get(position).put("booked", "1");
                            recyclerView.getAdapter().notifyDataSetChanged();
                            // Sets statusUpdate on the fragment registered as
                            // "PatientTabAppointment", but only when that fragment is found.
                            if (getFragment("PatientTabAppointment") != null) {
                                ((DoctorTabAppointment) getFragment("PatientTabAppointment")).statusUpdate = true;
                            }
                            showToast("Request for appointment has been sent");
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
     * Asks for a free-text reason and books the slot when Ok is pressed; dismissing the dialog any
     * other way sends nothing.
     */
    public void showQuantityDialog(final String myTime, final int position) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final AppCompatEditText ed = new AppCompatEditText(getActivity());
        ed.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ed.setHint("Reason for consultation");
        ed.setInputType(InputType.TYPE_CLASS_TEXT);

        alert.setView(ed).setTitle("Reason").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // An empty field is still sent, as an empty patientComments value.
                    setAppointments(myTime, position, ed.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).create().show();

        // The layout params are applied after show(), giving the text field a margin of 20 pixels
        // on its left and right.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 0, 20, 0);
        ed.setLayoutParams(lp);
    }


    /**
     * Shows a notice that the back key or an outside tap cannot dismiss; only its Ok button closes
     * it.
     */
    public void oldMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                dialogInterface.cancel();


            }
        });
        alert.setMessage("You cannot schedule appointment of this doctor");
        alert.show();

    }

    /**
     * Shows the main layout and hides the progress card only when isLoadData is true; otherwise it
     * changes nothing.
     */
    public void setLayoutVisibility() {
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }

    }



}

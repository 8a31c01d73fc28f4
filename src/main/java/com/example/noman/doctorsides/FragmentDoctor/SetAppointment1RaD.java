/*
 * Lets a patient pick a free slot with a doctor and request an appointment in it. Dates come from
 * "getDoctorSchedule2" in pages, are shown in a horizontal list and load more when the user
 * scrolls to the end. Tapping a date stores it in SelectedDate and fetches that day's slots from
 * "getDoctorAppointments"; for today, slots earlier than the current time are dropped. Tapping a
 * free slot opens a reason dialog whose OK button posts "setAppointments" with SelectedDate, and a
 * successful answer marks the row booked. Every response first checks for an invalid token through
 * the activity's static tokenExpired flag.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

public class SetAppointment1RaD extends ParentFragment {
    public boolean viewCreated = true;
    @view
    public RecyclerView recyclerView;
    @view
    public RelativeLayout mainLayout;
    @view
    public RelativeLayout layout1;
    @view
    public CardView centerProgressCard;
    @view
    public AppCompatTextView tvDate, tvOnlineDoctors;
    /**
     * Filled from the "patientLoginID" argument and sent to every service call as doctorID.
     */
    String doctorLoginID = "";
    ArrayList<String> headers;
    HashMap<String, JSONArray> itemsData;
    /**
     * Holds the yyyy-MM-dd part of the tapped date. The slot request, the today filter and the
     * booking call all read it, so it must be set before any of them runs.
     */
    String SelectedDate = "";
    @view
    public ProgressBar progressBar;
    @view
    public ProgressBar sideProgress5;
    @view
    public ProgressBar progressBar5;
    @view
    public RecyclerView recyclerViewArticles;
    public LinearLayoutManager layoutManager;
    /**
     * This is the zero-based page of dates to request. onScrolled raises it and onErrorResponse
     * lowers it again.
     */
    int pageAllArticles = 0;
    /**
     * Set once a page returns fewer than 25 dates; after that, scrolling no longer asks for more.
     */
    boolean isEndAllArticles = false;
    public ArrayList<JSONObject> ListData;
    public ArrayList<JSONObject> allArticlesData = new ArrayList<>();
    public RecyclerAdapterWithInterface adapter;
    int positionOfList = 0;
    boolean isLoadData=false;
    /**
     * Blocks a second page request while one is still pending, because onScrolled fires many times
     * during a single fling.
     */
    private boolean isLoadingArticles = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // As in the parent tab screen, the data lists and the first page request are created only
        // on the first view creation, so returning to this fragment does not reload or duplicate
        // dates.
        if (viewCreated) {
            headers = new ArrayList<String>();
            itemsData = new HashMap<>();
            mFragView = inflater.inflate(R.layout.set_appointment, container, false);
            initAnnotation(this);
            doctorLoginID = getArguments().getString("patientLoginID");
            setHasOptionsMenu(true);
            GetAllArticlesLambda();
            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }


    //Articles Lambda
    public void GetAllArticlesLambda() {
        // Requests one page of dates. The first page builds the list and later pages are appended
        // to allArticlesData.
        final HashMap<String, Object> conDetail = new HashMap<>();

        conDetail.put("page", pageAllArticles);
        conDetail.put("doctorID", doctorLoginID);
        conDetail.put("isRad", 0);
        // putAll runs last, so a credentials key with the same name as one of the fields above
        // would overwrite that field.
        conDetail.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getDoctorSchedule2", false, 1, new JSONObject(conDetail), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                // The flag is cleared before parsing, so a failed parse still lets the next scroll
                // try again.
                isLoadingArticles = false;
                try {

                    JSONObject object = new JSONObject(response.toString());

                    //validate in case of invalid token.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        // The check accepts both "description" and "Description". Because
                        // tokenExpired is static and nothing here clears it, once it is set every
                        // later response in this class stops at the invalid-token message.
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    layout1.setVisibility(View.VISIBLE);
                    centerProgressCard.setVisibility(View.GONE);
                    JSONArray responseObject = object.optJSONArray("data");
                    for (int i = 0; i < responseObject.length(); i++) {
                        JSONObject jsonObject = new JSONObject();
                        // Each entry is wrapped as {"date": value} so the date list can share the
                        // JSONObject adapter type.
                        jsonObject.put("date", responseObject.get(i).toString());
                        allArticlesData.add(jsonObject);
                    }

                    // Example: a page of 25 dates leaves paging open, while a page of 24 marks the
                    // end.
                    if (responseObject.length() < 25)
                        isEndAllArticles = true;
                    // Only page 0 creates the adapter and scroll listener; later pages reuse them
                    // and just notify, which keeps one listener on the list.
                    if (pageAllArticles == 0) {
                        progressBar5.setVisibility(View.GONE);
                        FillAllArticlesList();
                    } else {
                        sideProgress5.setVisibility(View.GONE);
                        recyclerViewArticles.getAdapter().notifyDataSetChanged();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                isLoadingArticles = false;
                // Undoes the increment made in onScrolled, so the next scroll asks for the same
                // page again. For example, if page 2 fails it drops back to 1, and the next scroll
                // raises it to 2 again.
                if (pageAllArticles > 0)
                    pageAllArticles--;
                centerProgressCard.setVisibility(View.GONE);
                progressBar5.setVisibility(View.GONE);
                sideProgress5.setVisibility(View.GONE);
                if (getActivity() != null) showToast("Network Error");
            }
        });
    }

    void FillAllArticlesList() {
        // The empty-state text is chosen from the "isOnline" argument; the list and adapter are
        // still set up after it.
        if (allArticlesData.size() < 1) {
            if (getArguments()!=null && getArguments().getBoolean("isOnline")) {
                tvOnlineDoctors.setText("Appointments are not available for this doctor currently. This doctor is currently online. You may call the doctor by clicking the call button on profile.");
            } else {
                tvOnlineDoctors.setText("Appointments are not available for this doctor currently.");
            }
        }

        if (allArticlesData == null) {
            showToast("Check your Internet Connection");
            return;
        }

        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allArticlesData, R.layout.custom_appointment_dates, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, int position) {
                ViewHolder holder1 = (ViewHolder) holder;
                try {
                    JSONObject obj = allArticlesData.get(holder.getAdapterPosition());
                    // Keeps the part before "T", so a value shaped like yyyy-MM-ddThh:mm:ss shows
                    // only its date.
                    final String arr[] = obj.optString("date").split("T");
                    String name = arr[0];
                    holder1.vhTextViews.get(getString(R.string.tvName)).setText(convertDate(name));

                    ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final String arr[] = obj.optString("date").split("T");
                            SelectedDate = arr[0];
                            tvDate.setVisibility(View.VISIBLE);
                            tvDate.setText("Appointments for: " + convertDate(SelectedDate));
                            // A spinner stays up and the old slot list is hidden until the slot
                            // request answers or fails.
                            centerProgressCard.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.INVISIBLE);
                            callDoctorAppointmentLambda();


                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }


        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewArticles.setLayoutManager(linearLayoutManager);
        recyclerViewArticles.setAdapter(adapter);
        recyclerViewArticles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when the last item is fully visible. Example: with 25 dates,
                // seeing index 24 gives 24 + 1 == 25 and the next page is requested, unless paging
                // has ended or a request is already pending.
                if (allArticlesData.size() == linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1 && !isEndAllArticles && !isLoadingArticles) {
                    isLoadingArticles = true;
                    sideProgress5.setVisibility(View.VISIBLE);
                    linearLayoutManager.scrollToPosition(allArticlesData.size() - 1);
                    pageAllArticles++;
                    GetAllArticlesLambda();
                }
            }
        });
    }

    /**
     * Fetches the slots for SelectedDate and rebuilds the slot list from them.
     */
    public void callDoctorAppointmentLambda() {

        final HashMap<String, Object> conDetail = new HashMap<>();

        conDetail.put("doctorID", doctorLoginID);
        conDetail.put("date", SelectedDate);
        conDetail.put("isRad", 0);
        conDetail.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getDoctorAppointments", false, 1, new JSONObject(conDetail), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());

                    //validate in case of invalid token.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    centerProgressCard.setVisibility(View.GONE);
                    Gson gson = new Gson();

                    // getJSONArray throws when "data" is absent, so that case ends in the catch
                    // block with the spinner already hidden.
                    JSONArray field = object.getJSONArray("data");//field is an array

                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();

                    // The Gson round trip turns each entry into a map and back into a JSONObject.
                    // Gson reads untyped numbers as doubles, so a field such as booked comes back
                    // as 1.0, which optInt still reads as 1.
                    ArrayList<HashMap<String, Object>> list = new Gson().fromJson(field.toString(), type);
                    ListData = new ArrayList<JSONObject>();
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject object1 = new JSONObject(gson.toJson(list.get(i)));
                        final String arr[] = object1.optString("time").split("T");
                        // Takes the part after "T"; the substring below needs at least eight
                        // characters there, in HH:mm:ss form.
                        String myTime = arr[1];
                        Calendar calendar = Calendar.getInstance();
                        // This gives today's date as yyyy-MM-dd, the same form as SelectedDate, so
                        // the equality test below compares days.
                        SimpleDateFormat currentDate = new SimpleDateFormat("yyyy-MM-dd");
                        String currentTime = currentDate.format(new Date());
                        // HH:mm:ss part of the slot time
                        String timeOfDay = myTime.substring(0, 8);

                        Log.i("MyTimeeee: ", timeOfDay + " " + arr[0]);

                        // The later check is a plain string comparison, so it orders times
                        // correctly only if convertT returns zero-padded 24-hour HH:mm:ss, like
                        // currentTimeForNow.
                        myTime = convertT(timeOfDay);
                        Log.i("MyTimeeee: ", myTime + " " + SelectedDate + " " + currentTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        String currentTimeForNow = sdf.format(calendar.getTime());

                        // Slots on any day other than today are all kept. For today, a slot is
                        // kept only if it is at or after the current time. Example: at 14:00:00 a
                        // 13:30:00 slot is dropped and a 14:00:00 slot is kept.
                        if (!currentTime.equalsIgnoreCase(SelectedDate)) {
                            ListData.add(object1);
                        } else if (currentTime.equalsIgnoreCase(SelectedDate)) {
                            if (myTime.compareTo(currentTimeForNow) >= 0) {
                                ListData.add(object1);
                            }
                        }

                    }
                    FillList();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                centerProgressCard.setVisibility(View.GONE);
                if (getActivity() != null) showToast("Network Error");
            }
        });
    }

    /**
     * Builds a new adapter over ListData each time a date is tapped.
     */
    void FillList() {

        if (ListData == null) {
            showToast("Network Error");
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);


        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_appointment_by_patient, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                ViewHolder holder1 = (ViewHolder) holder;
                try {
                    final JSONObject obj = ListData.get(position);
                    final String arr[] = obj.optString("time").split("T");
                    // The HH:mm:ss start time is shown here and is also the startTime sent when
                    // booking.
                    final String startTime=arr[1].substring(0,8);
                    final int booked = obj.optInt("booked");

                    holder1.vhTextViews.get(getString(R.string.tvName)).setText(convertTime(startTime,true));

                    positionOfList = holder.getAdapterPosition() + 1;


                    // Only a URL longer than 10 characters is loaded as an image, with spaces
                    // replaced by "+"; anything shorter is passed to getTextDrawable instead.
                    if (getArguments().getString("doctorProfileURL") != null && getArguments().getString("doctorProfileURL").length() > 10) {
                        Picasso.with(getActivity()).load(getArguments().getString("doctorProfileURL").replace(" ", "+"))
                                .placeholder(R.drawable.download).transform(new CircleTransformation()).into(holder1.vhImageViews.get(getString(R.string.ivLabel)));
                    } else {
                        holder1.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(getArguments().getString("doctorProfileURL")));

                    }

                    if (booked == 1) {
                        holder1.vhTextViews.get(getString(R.string.tvCity)).setText("Booked");
                        holder1.vhTextViews.get(getString(R.string.tvCity)).setTextColor(getResources().getColor(R.color.redColor));
                    } else {
                        holder1.vhTextViews.get(getString(R.string.tvCity)).setText("Available");
                        holder1.vhTextViews.get(getString(R.string.tvCity)).setTextColor(getResources().getColor(R.color.blackColor));
                    }

                    holder1.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The default of 1 means a row whose booked field is missing is
                            // treated as booked and cannot be requested.
                            if (obj.optInt("booked", 1) == 1) {
                                showToast("Already Booked.");
                                return;
                            } else {
                                showQuantityDialog(startTime, position);

                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }


        });
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The divider is added only when the list has no adapter yet, so tapping more dates does
        // not stack extra dividers.
        if (recyclerView.getAdapter() == null)
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sends the booking for one slot. position is the ListData row that gets marked on success.
     */
    public void setAppointments(final String startTime, final int position, String comments) {
        final HashMap<String, Object> conDetail = new HashMap<>();
        conDetail.put("doctorID", doctorLoginID);
        // The patient ID comes from the activity's static doctorLoginID field.
        conDetail.put("patientID", PatientLoginMainActivity.doctorLoginID);
        conDetail.put("startTime", startTime);
        conDetail.put("date", SelectedDate);
        conDetail.put("doctorFee", getArguments().getInt("doctorFee"));
        conDetail.put("patientComments", comments);
        conDetail.put("firstName", ((PatientLoginMainActivity) getActivity()).firstName);
        conDetail.put("lastName", ((PatientLoginMainActivity) getActivity()).lastName);
        conDetail.put("profilePictureURL", ((PatientLoginMainActivity) getActivity()).profilePicture);
        conDetail.put("isRad", 0);
        conDetail.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "setAppointments", true, 1, new JSONObject(conDetail), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());

                    //validate in case of invalid token.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // msg status for status check
                    if (object.has("busy") && object.get("busy").toString().equals("3")) {
                        oldMessage();
                        return;
                    }
                    // Only an exact "sucess" Description is handled; any other value shows
                    // nothing, and a missing key throws into the catch block.
                    if (object.get("Description").equals("sucess")) {

                        // last_id is parsed as a double, so 5 and 5.0 are both read. 0, -1 and -2
                        // are refusal codes; any other value counts as success.
                        if (Double.parseDouble(object.get("last_id").toString()) == 0)
                            showToast("Sorry, appointment has already set");
                        else if (Double.parseDouble(object.get("last_id").toString()) == -1)
                            showToast("Sorry, you have already an appointment at this time");
                        else if (Double.parseDouble(object.get("last_id").toString()) == -2)
                            showToast("Sorry, you don't have enough balance for this appointment");
                        else {

                            // Storing "1" as a string still reads as 1 through optInt, so after
                            // the refresh the row shows "Booked" and refuses further clicks.
                            ListData.get(position).put("booked", "1");
                            recyclerView.getAdapter().notifyDataSetChanged();

                            // Sets statusUpdate on the fragment tagged "PatientTabAppointment", if
                            // there is one.
                            if(getFragment("PatientTabAppointment")!=null) {
                                ((DoctorTabAppointment)getFragment("PatientTabAppointment")).statusUpdate = true;
                            }

                            showToast("Request for appointment has been sent");
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                showToast("Network Error");
            }
        });
    }

    /**
     * Shows a dialog that can only be closed with its OK button.
     */
    public void oldMessage() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        alertDialog.setMessage("You cannot schedule appointment of this doctor");

        alertDialog.show();
    }

    /**
     * Asks for a free-text reason; OK books the slot at the given time and row. The dialog has no
     * cancel button.
     */
    public void showQuantityDialog(final String time, final int position) {

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final AppCompatEditText ed = new AppCompatEditText(getActivity());
        ed.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ed.setHint("Reason for consultation");
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialog.setView(ed).setTitle("Reason")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            setAppointments(time, position, ed.getText().toString());
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create().show();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels; the params are applied after show(), once the field is
        // already in the dialog.
        lp.setMargins(20, 0, 20, 0);
        ed.setLayoutParams(lp);
    }

/**
 * Shows the main layout and hides the spinner, but only once isLoadData is true.
 */
public void setLayoutVisibility(){
    if (isLoadData) {
        mainLayout.setVisibility(View.VISIBLE);
        centerProgressCard.setVisibility(View.GONE);
    }
}

}

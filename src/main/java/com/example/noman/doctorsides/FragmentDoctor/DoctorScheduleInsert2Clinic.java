/*
 * Lets a doctor add or edit a clinic schedule (day checkboxes, a start and end time and a validity
 * date range) and sends it as one request to a backend service. onCreateView inflates the layout
 * once. It prefills the fields from an optional "data" JSON argument (edit mode) or fixes a single
 * weekday from a "groupPosition" argument, then attaches watchers that reformat typed values and
 * limit the selectable weekdays to those inside the chosen date range. The raw date and time
 * strings live in MinDate, MaxDate, StartTime and EndTime, while the edit texts show converted
 * text. The menu's add item runs InsertData, which validates in a fixed order and then calls
 * InsertLambda; on success that updates or reloads the DoctorScheduleSet2Clinic list fragment and
 * pops this fragment off the back stack.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorScheduleInsert2Clinic extends ParentFragment {

    /**
     * chk1 to chk6 stand for Monday to Saturday and chk7 for Sunday, matching the codes from
     * dayNumber that setCheckBoxes reads (Sunday is 0 there); chk8 checks or clears all seven at
     * once.
     */
    @view
    public AppCompatCheckBox chk1;
    @view
    public AppCompatCheckBox chk2;
    @view
    public AppCompatCheckBox chk3;
    @view
    public AppCompatCheckBox chk4;
    @view
    public AppCompatCheckBox chk5;
    @view
    public AppCompatCheckBox chk6;
    @view
    public AppCompatCheckBox chk7;
    @view
    public AppCompatCheckBox chk8;
    @view
    public TextInputLayout tiStartTime;
    @view
    public AppCompatEditText etStartTime;
    @view
    public TextInputLayout tiEndTime;
    @view
    public AppCompatEditText etEndTime;
    @view
    public TextInputLayout tiMinDate;
    @view
    public AppCompatEditText etMinDate;
    @view
    public TextInputLayout tiMaxDate;
    @view
    public AppCompatEditText etMaxDate;
    String doctorLoginID = "";
    /**
     * Starts true and is cleared at the end of the first onCreateView, so a later call returns the
     * same mFragView without inflating again, re-prefilling or adding a second set of listeners.
     */
    public boolean viewCreated = true;
    /**
     * True only in edit mode; InsertLambda then switches to the update call, and the response
     * handler replaces the edited row instead of reloading the list.
     */
    boolean flagUpdate = false;
    /**
     * Set false in edit mode, so clicks on the date fields no longer open the date dialog and the
     * stored range cannot change.
     */
    boolean selectDateFlag = true;
    /**
     * Edit-mode record parsed from the "data" argument; InsertLambda and its response handler
     * later read sceduleID, groupPosition and childPosition from it.
     */
    public JSONObject scheduleData = null;
    /**
     * Weekday group the schedule is fixed to, or -1 when no group was given; any value of 0 or
     * more makes the date watchers skip their weekday narrowing.
     */
    int dayNumber = -1;

    /**
     * Raw values as sent to the server: a time as typed (5 characters, such as 14:30) or as
     * received in edit mode, and a date as the 10-character text before convertDate reformats it,
     * or the part of a received timestamp before "T".
     */
    String StartTime = "";
    String EndTime = "";
    String MinDate = "";
    String MaxDate = "";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Returning to this fragment reuses the already filled view instead of building a new one.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.doctor_schedule_insert, container, false);
            // initAnnotation(this) runs before any annotated view field is read below.
            initAnnotation(this);
            setHasOptionsMenu(true);

            doctorLoginID = PatientLoginMainActivity.doctorLoginID;

            // Edit mode: the "data" argument carries an existing schedule. The text watchers are
            // only attached further down, so the setText calls here are not parsed again by any
            // watcher.
            if (getArguments() != null && getArguments().getString("data") != null) {

                try {
                    scheduleData = new JSONObject(getArguments().getString("data"));
                    StartTime = scheduleData.optString("startTime");
                    EndTime = scheduleData.optString("endTime");
                    etStartTime.setText(convertTime(scheduleData.optString("startTime"), false));
                    etEndTime.setText(convertTime(scheduleData.optString("endTime"), false));

                    // Only the date portion before "T" is kept; it is stored unformatted in
                    // MinDate while the field shows convertDate's output.
                    String[] dateFrom = scheduleData.optString("dateFrom").split("T");
                    MinDate = dateFrom[0];
                    etMinDate.setText(convertDate(dateFrom[0]));

                    String[] dateTo = scheduleData.optString("dateTo").split("T");
                    MaxDate = dateTo[0];
                    etMaxDate.setText(convertDate(dateTo[0]));

                    // setData disables every weekday box and checks only the one for this group,
                    // so the day of an existing schedule cannot be changed.
                    dayNumber = scheduleData.optInt("groupPosition");
                    setData(dayNumber);

                    selectDateFlag = false;
                    flagUpdate = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (getArguments() != null && getArguments().getInt("groupPosition") != -1) {
                // Any position other than -1 fixes one weekday through setData, the same way as in
                // edit mode, and also makes the date watchers skip their narrowing.
                dayNumber = getArguments().getInt("groupPosition");
                setData(dayNumber);
            }

            // chk8 acts as select-all: checking it checks chk1 to chk7, and unchecking it clears
            // them. setChecked also works on disabled boxes, but setCheckBoxes and setData disable
            // chk8 whenever not every day is allowed.
            chk8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        chk1.setChecked(true);
                        chk2.setChecked(true);
                        chk3.setChecked(true);
                        chk4.setChecked(true);
                        chk5.setChecked(true);
                        chk6.setChecked(true);
                        chk7.setChecked(true);
                    } else{
                        chk1.setChecked(false);
                        chk2.setChecked(false);
                        chk3.setChecked(false);
                        chk4.setChecked(false);
                        chk5.setChecked(false);
                        chk6.setChecked(false);
                        chk7.setChecked(false);
                    }
                }
            });


            etMinDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    // A 10-character text is taken as a raw picked date: it is stored in MinDate
                    // and the field is replaced with convertDate's text, and that setText
                    // re-enters this watcher with the converted text.
                    if(etMinDate.getText().toString().length() == 10 ) {
                        MinDate = etMinDate.getText().toString();
                        etMinDate.setText(convertDate(MinDate));
                    }

                    // With a fixed weekday the boxes were already set by setData, so the range
                    // must not enable them again.
                    if (dayNumber >= 0 ){
                        return;
                    }

                    // The weekday limits are recomputed only once both ends of the range are
                    // known.
                    if (MinDate.length()>0 && MaxDate.length()>0){
                        long dayDiff = daysDifference(MinDate, MaxDate);
                        // A range of seven or more days covers every weekday, so all eight boxes
                        // are enabled and the seven day boxes are cleared for a fresh choice; chk8
                        // keeps its checked state.
                        if (dayDiff >= 7){
                            chk1.setEnabled(true);
                            chk2.setEnabled(true);
                            chk3.setEnabled(true);
                            chk4.setEnabled(true);
                            chk5.setEnabled(true);
                            chk6.setEnabled(true);
                            chk7.setEnabled(true);
                            chk8.setEnabled(true);

                            chk1.setChecked(false);
                            chk2.setChecked(false);
                            chk3.setChecked(false);
                            chk4.setChecked(false);
                            chk5.setChecked(false);
                            chk6.setChecked(false);
                            chk7.setChecked(false);
                        }
                        else{
                            // For a range under a week, only the weekdays inside it stay
                            // selectable. Codes count forward from the weekday of MinDate and wrap
                            // modulo 7.
                            ArrayList<Integer> con = new ArrayList<>();
                            String minDayName = dayName(MinDate);
                            con.add(dayNumber(minDayName));

                            // With MinDate on a Friday (code 5) and dayDiff 3, the list becomes 5,
                            // 6, 0, 1, enabling chk5, chk6, chk7 and chk1. If MaxDate is before
                            // MinDate, dayDiff is negative, the loop does not run and only
                            // MinDate's weekday stays enabled.
                            for (int x=1; x<=dayDiff; x++){
                                con.add((con.get(0)+x)%7);
                            }
                            setCheckBoxes(con);
                        }
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

            });

            // Same handling as the MinDate watcher, except that the 10-character text is stored in
            // MaxDate; a change to either field recomputes the allowed weekdays from the pair.
            etMaxDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    if(etMaxDate.getText().toString().length() == 10 ) {
                        MaxDate = etMaxDate.getText().toString();
                        etMaxDate.setText(convertDate(MaxDate));
                    }

                    if (dayNumber >= 0 ){
                        return;
                    }

                    if (MinDate.length()>0 && MaxDate.length()>0){
                        long dayDiff = daysDifference(MinDate, MaxDate);
                        if (dayDiff >= 7){
                            chk1.setEnabled(true);
                            chk2.setEnabled(true);
                            chk3.setEnabled(true);
                            chk4.setEnabled(true);
                            chk5.setEnabled(true);
                            chk6.setEnabled(true);
                            chk7.setEnabled(true);
                            chk8.setEnabled(true);

                            chk1.setChecked(false);
                            chk2.setChecked(false);
                            chk3.setChecked(false);
                            chk4.setChecked(false);
                            chk5.setChecked(false);
                            chk6.setChecked(false);
                            chk7.setChecked(false);
                        }
                        else{
                            ArrayList<Integer> con = new ArrayList<>();
                            String minDayName = dayName(MinDate);
                            con.add(dayNumber(minDayName));

                            for (int x=1; x<=dayDiff; x++){
                                con.add((con.get(0)+x)%7);
                            }
                            setCheckBoxes(con);
                        }
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

            });


            etStartTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Text containing AM or PM is already converted output, so the empty branch
                    // does nothing, which stops the re-entry caused by the setText below.
                    if(etStartTime.getText().toString().contains("AM") || etStartTime.getText().toString().contains("PM"));
                    else if (etStartTime.getText().toString().length() == 5 ) {
                        StartTime = etStartTime.getText().toString();
                        etStartTime.setText(convertTime(StartTime, false));
                    }
                }


                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

            });

            etEndTime.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Same as the start-time watcher, storing into EndTime instead.
                    if(etEndTime.getText().toString().contains("AM") || etEndTime.getText().toString().contains("PM"));
                    else if (etEndTime.getText().toString().length() == 5 ) {
                        EndTime = etEndTime.getText().toString();
                        etEndTime.setText(convertTime(EndTime, false));
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

            });

            viewCreated = false;
        }

        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Set Clinic Schedule");
        ((PatientLoginMainActivity)getActivity()).showEmergency = false;

        return mFragView;
    }


    /**
     * Enables the day boxes whose weekday code (Monday 1 to Saturday 6, Sunday 0) appears in con,
     * and disables and clears the rest; chk8 is disabled because not every day is available. Each
     * pass of the loop applies the same settings, so the outcome depends only on which codes con
     * contains, and an empty list changes nothing.
     */
    public void setCheckBoxes(ArrayList<Integer> con){

        for (int x=0; x<con.size(); x++) {

            chk8.setEnabled(false);

            if (con.contains(1)){
                chk1.setEnabled(true);
            }
            else {
                chk1.setEnabled(false);
                chk1.setChecked(false);
            }

            if (con.contains(2)){
                chk2.setEnabled(true);
            }
            else {
                chk2.setEnabled(false);
                chk2.setChecked(false);
            }

            if (con.contains(3)){
                chk3.setEnabled(true);
            }
            else {
                chk3.setEnabled(false);
                chk3.setChecked(false);
            }

            if (con.contains(4)){
                chk4.setEnabled(true);
            }
            else {
                chk4.setEnabled(false);
                chk4.setChecked(false);
            }

            if (con.contains(5)){
                chk5.setEnabled(true);
            }
            else {
                chk5.setEnabled(false);
                chk5.setChecked(false);
            }

            if (con.contains(6)){
                chk6.setEnabled(true);
            }
            else {
                chk6.setEnabled(false);
                chk6.setChecked(false);
            }

            if (con.contains(0)){
                chk7.setEnabled(true);
            }
            else {
                chk7.setEnabled(false);
                chk7.setChecked(false);
            }
        }
    }

    /**
     * Maps an English weekday name from dayName to the codes used by setCheckBoxes; Sunday, and
     * any string not listed, falls to 0.
     */
    public int dayNumber(String name){
        if (name.equals("Monday")){
            return 1;
        }
        else if (name.equals("Tuesday")){
            return 2;
        }
        else if (name.equals("Wednesday")){
            return 3;
        }
        else if (name.equals("Thursday")){
            return 4;
        }
        else if (name.equals("Friday")){
            return 5;
        }
        else if (name.equals("Saturday")){
            return 6;
        }
        else{
            return 0;
        }
    }


    /**
     * groupPosition 0 to 6 checks chk1 to chk7 via position = groupPosition + 1, so 4 checks chk5;
     * any other value checks nothing. Every box is disabled first and none is unchecked, so the
     * fixed day cannot be altered by the user.
     */
    public void setData(int groupPosition){

        int position = groupPosition + 1;

        chk1.setEnabled(false);
        chk2.setEnabled(false);
        chk3.setEnabled(false);
        chk4.setEnabled(false);
        chk5.setEnabled(false);
        chk6.setEnabled(false);
        chk7.setEnabled(false);
        chk8.setEnabled(false);


        if (position == 1){
            chk1.setChecked(true);
        }

        if (position == 2){
            chk2.setChecked(true);
        }
        if (position == 3){
            chk3.setChecked(true);
        }
        if (position == 4){
            chk4.setChecked(true);
        }
        if (position == 5){
            chk5.setChecked(true);
        }
        if (position == 6){
            chk6.setChecked(true);
        }
        if (position == 7){
            chk7.setChecked(true);
        }
    }

    /**
     * Opens the activity's time dialog on the start-time field; the watcher on etStartTime handles
     * whatever text ends up in it.
     */
    @onClick
    public void etStartTime(){
        ((ParentActivity)getActivity()).showTimeDialogue(etStartTime);
    }

    @onClick
    public void etEndTime(){
        ((ParentActivity)getActivity()).showTimeDialogue(etEndTime);
    }

    /**
     * Opens the date dialog for the start date, passing a Calendar set to the current moment, only
     * while selectDateFlag allows it; in edit mode the click does nothing.
     */
    @onClick
    public void etMinDate(){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        if (selectDateFlag) {
            ((ParentActivity) getActivity()).showDateDialogue(etMinDate, null, c);
        }
    }

    @onClick
    public void etMaxDate(){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        if (selectDateFlag) {
            ((ParentActivity) getActivity()).showDateDialogue(etMaxDate, null, c);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only add_menu's items show while this fragment is active.
        menu.clear();
        inflater.inflate(R.menu.add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add item submits the form; true is returned for every item, so any selection
        // counts as handled here.
        if (item.getItemId() == R.id.addMenuItem) {
            InsertData();
        }
        return true;
    }


    /**
     * Parses a date in yyyy-M-d form, which also accepts zero-padded months and days, and returns
     * its English weekday name; Locale.ENGLISH keeps the names matching the strings dayNumber
     * compares against, whatever the device language.
     */
    public String dayName(String dateString){
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-M-d").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DateFormat formatter = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Returns the whole days from start to end, negative when the end comes first; both strings
     * must split on "-" into three numeric parts, or parseInt throws.
     */
    public long daysDifference(String startDateString, String endDateString){

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        String dateStart = startDateString;
        String dateStop = endDateString;

        String[] minDate = dateStart.split("-");
        String[] maxDate = dateStop.split("-");

        // The month part is shifted to Calendar's zero-based month and the difference is whole
        // 24-hour blocks, so days 10 and 15 of the same month give 5.
        startDate.set(Integer.parseInt(minDate[0]),Integer.parseInt(minDate[1]) - 1,Integer.parseInt(minDate[2]));
        endDate.set(Integer.parseInt(maxDate[0]),Integer.parseInt(maxDate[1]) - 1,Integer.parseInt(maxDate[2]));

        long start = startDate.getTimeInMillis();
        long end = endDate.getTimeInMillis();

        // The 86,400,000 ms per day still fits in an int, and the long division truncates toward
        // zero.
        long dayCount = ((end - start)/(1000*60*60*24));

        return dayCount;
    }

    /**
     * Weekday codes filled by InsertData and sent by InsertLambda; here Sunday is 7, unlike the 0
     * used by setCheckBoxes.
     */
    ArrayList<Integer> days;

    /**
     * Collects the checked days, then checks the inputs in a fixed order and stops at the first
     * problem: start date, end date, date order, start time, end time, time order, and finally at
     * least one day. Each failing branch clears the errors of the fields checked before it, and
     * InsertLambda is called only when everything passes.
     */
    public void InsertData() {

        days = new ArrayList<>();

        if (chk1.isChecked()){
            days.add(1);
        }
        if (chk2.isChecked()){
            days.add(2);
        }
        if (chk3.isChecked()){
            days.add(3);
        }
        if (chk4.isChecked()){
            days.add(4);
        }
        if (chk5.isChecked()){
            days.add(5);
        }
        if (chk6.isChecked()){
            days.add(6);
        }
        if (chk7.isChecked()){
            days.add(7);
        }

        if (!isEntered(MinDate)) {
            tiMinDate.setError("Enter Start Date");
        }
        else if (!isEntered(MaxDate)) {
            removeError(tiMinDate);
            tiMaxDate.setError("Enter End Date");
        }
        else if (MinDate.compareTo(MaxDate) > 0){
            removeError(tiMinDate);
            tiMaxDate.setError("Invalid End Date");
        }
        else if (!isEntered(StartTime)) {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            tiStartTime.setError("Enter Start Time");
        }
        else if (!isEntered(EndTime)) {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            tiEndTime.setError("Enter End Time");
        }
        else if (StartTime.compareTo(EndTime) > 0 && !EndTime.equals("00:00:00") && !EndTime.equals("00:00")){
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            tiEndTime.setError("Invalid End Time");
        }
        else if (days.size() == 0){
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            removeError(tiEndTime);
            showToast("Please select at least a day");
        }
        else {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            removeError(tiEndTime);
            InsertLambda();
        }
    }

    /**
     * Builds the request map and sends it. The default call name creates a schedule; edit mode
     * switches to the update call and adds validTo and the schedule id.
     */
    public void InsertLambda() {

        final HashMap<String , Object> dataForLambda = new HashMap<>();
        String lambdaName = "setSceduleOfDoctor";

        dataForLambda.put("doctorID", doctorLoginID);
        dataForLambda.put("startTime", StartTime);
        dataForLambda.put("endTime", EndTime);
        dataForLambda.put("day", days);
        dataForLambda.put("validFrom", MinDate);
        // The device's short time zone name accompanies the times, which are sent as entered.
        dataForLambda.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        dataForLambda.put("validTill", MaxDate);

        dataForLambda.put("isRad", 1);
        // Credential entries are added last, so they replace any same-named key set above.
        dataForLambda.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        if (flagUpdate) {
            lambdaName = "updateScheduleOfDoctor";
            dataForLambda.put("validTo", MaxDate);
            dataForLambda.put("sceduleID",scheduleData.optInt("sceduleID"));
        }

        // JSONObject turns the days list into a JSON array inside the request body.
        JSONObject mainjson = new JSONObject(dataForLambda);

        new CallService(Services.mainUrl, lambdaName , true, 1, mainjson, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());

                    // Either capitalisation of the description key reporting an invalid token sets
                    // the activity's shared static tokenExpired flag; because the check below
                    // reads that static, a flag set earlier also leads to the invalid-token
                    // message.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if(jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }
                    else if (jsonObject.get("Description").equals("sucess")) {

                        // The list screen is looked up by its fragment tag; it must still be held
                        // by the fragment manager for the cast and the field updates below.
                        DoctorScheduleSet2Clinic DoctorScheduleSet2Clinic = (DoctorScheduleSet2Clinic)getActivity().getSupportFragmentManager().findFragmentByTag("DoctorScheduleSet2Clinic");

                        if (flagUpdate){

                            // dateFrom and dateTo are added so that the stored row has the keys
                            // the edit path reads when this row is opened again.
                            dataForLambda.put("dateFrom", MinDate);
                            dataForLambda.put("dateTo", MaxDate);

                            JSONObject newScheduleData = new JSONObject(dataForLambda);

                            JSONArray jsonArray = DoctorScheduleSet2Clinic.itemsData.get(DoctorScheduleSet2Clinic.headers.get(scheduleData.optInt("groupPosition")));

                            JSONArray newArray = new JSONArray();

                            // Copies the group's array, swapping in the new row at childPosition,
                            // then puts the copy back under the same header before the adapter is
                            // refreshed.
                            for (int x=0; x<jsonArray.length(); x++){

                                if (x == scheduleData.optInt("childPosition")){
                                    newArray.put(newScheduleData);
                                }
                                else{
                                    newArray.put(jsonArray.getJSONObject(x));
                                }
                            }

                            DoctorScheduleSet2Clinic.itemsData.put(DoctorScheduleSet2Clinic.headers.get(scheduleData.optInt("groupPosition")), newArray);
                            DoctorScheduleSet2Clinic.adapter.notifyDataSetChanged();

                            ((PatientLoginMainActivity)getActivity()).showSnackBar("Schedule Updated");
                        }

                        else{
                            // A new schedule may cover several days, so the list is emptied, the
                            // progress card shown, and the whole schedule fetched again.
                            DoctorScheduleSet2Clinic.headers = new ArrayList<>();
                            DoctorScheduleSet2Clinic.itemsData = new HashMap<>();
                            DoctorScheduleSet2Clinic.centerProgressCard.setVisibility(View.VISIBLE);
                            DoctorScheduleSet2Clinic.expandList.setVisibility(View.GONE);
                            DoctorScheduleSet2Clinic.CallScheduleLambda();
                            ((PatientLoginMainActivity)getActivity()).showSnackBar("Schedule Added");
                        }

                        // Returns to the list only on a success response; any other response
                        // leaves this form open.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    // A response without a Description key, or one that is not JSON, throws and
                    // ends here, so nothing on screen changes.
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

}

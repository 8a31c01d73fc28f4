/*
 * Shows a form for one doctor schedule entry (a time range, a date range and weekday checkboxes)
 * and sends it to the server as a new or an updated schedule. onCreateView builds the view once.
 * It fills the form from a JSON record for an update, or locks it to one weekday, and attaches
 * watchers that turn raw picker text into stored strings and display text. The date watchers use
 * dayName, dayNumber and daysDifference to allow only the weekdays that fall inside a span shorter
 * than a week. The menu's add item runs InsertData, which checks the stored strings and calls
 * InsertLambda; on success the DoctorScheduleSet1RaD fragment reloads and this fragment is popped
 * off the back stack.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorScheduleInsert1RaD extends ParentFragment
{
    /**
     * These view fields are read only after initAnnotation(this) has run in onCreateView.
     */
    @view
    public TextInputLayout tiStartTime, tiEndTime, tiMinDate, tiMaxDate;
    @view
    public AppCompatEditText etStartTime, etEndTime, etMinDate, etMaxDate;
    /**
     * chk1 to chk7 stand for Monday to Sunday, and chk8 is a select-all box.
     */
    @view
    public AppCompatCheckBox chk1, chk2, chk3, chk4, chk5, chk6, chk7, chk8;
    /**
     * Copied from the hosting activity in onCreateView and sent as doctorID.
     */
    String doctorLoginID = "";
    /**
     * Starts true and is set false after the first build, so later onCreateView calls return the
     * same mFragView with its listeners and typed values kept.
     */
    public boolean viewCreated = true;
    /**
     * Rebuilt on each InsertData call with the checked weekdays as 1 to 7, then sent as "day".
     */
    ArrayList<Integer> days;
    /**
     * True only when a record was passed in "data"; it picks the update method and the success
     * message.
     */
    boolean flagUpdate = false;
    /**
     * Set false in the update case so the date fields no longer open a picker.
     */
    boolean selectDateFlag = true;
    /**
     * Holds the record being edited; InsertLambda reads its sceduleID when flagUpdate is set.
     */
    public JSONObject scheduleData = null;
    //-1 means no previous record is clicked
    int dayNumber = -1;
    /**
     * Raw values that are sent to the server: times as "HH:mm" and dates as year-month-day. The
     * edit texts show converted display forms instead.
     */
    String StartTime = "", EndTime = "", MinDate = "", MaxDate = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated)
        {
            // Inflation, binding and listener setup happen only on the first call; see
            // viewCreated.
            mFragView = inflater.inflate(R.layout.doctor_schedule_insert, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // The cast assumes the host is a PatientLoginMainActivity, and it fails with a
            // ClassCastException otherwise.
            PatientLoginMainActivity ac = (PatientLoginMainActivity) getActivity();
            doctorLoginID = ac.doctorLoginID;

            //For update case
            if (getArguments() != null && getArguments().getString("data") != null)
            {
                try
                {
                    // Stored raw values come from convertT, while the display text comes from
                    // convertTime with true; the two forms are kept apart on purpose.
                    scheduleData = new JSONObject(getArguments().getString("data"));
                    StartTime = convertT(scheduleData.optString("startTime"));
                    EndTime = convertT(scheduleData.optString("endTime"));

                    etStartTime.setText(convertTime(scheduleData.optString("startTime"),true));
                    etEndTime.setText(convertTime(scheduleData.optString("endTime"),true));

                    // Only the part before "T" is kept, so "2020-03-05T00:00:00" gives
                    // "2020-03-05". A string without "T" is kept whole.
                    String[] _dateFrom = scheduleData.optString("dateFrom").split("T");
                    MinDate = _dateFrom[0];
                    etMinDate.setText(convertDate(_dateFrom[0]));

                    String[] _dateTo = scheduleData.optString("dateTo").split("T");
                    MaxDate = _dateTo[0];
                    etMaxDate.setText(convertDate(_dateTo[0]));

                    // The record's weekday is fixed: setData checks its box and disables all of
                    // them.
                    dayNumber = scheduleData.optInt("groupPosition");
                    setData(dayNumber);
                    selectDateFlag = false;
                    flagUpdate = true;

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            } else if (getArguments() != null && getArguments().getInt("groupPosition") != -1)
            {
                // Bundle.getInt returns 0 when the key is missing, so only an explicit -1 skips
                // this branch. Any other value locks the form to that weekday.
                dayNumber = getArguments().getInt("groupPosition");
                setData(dayNumber);
            }

            // Checking or unchecking the select-all box sets all seven day boxes the same way,
            // even disabled ones.
            chk8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        chk1.setChecked(true);
                        chk2.setChecked(true);
                        chk3.setChecked(true);
                        chk4.setChecked(true);
                        chk5.setChecked(true);
                        chk6.setChecked(true);
                        chk7.setChecked(true);
                    } else
                    {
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

            etMinDate.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // A picked date of exactly 10 characters, such as "2020-03-05", is stored raw
                    // in MinDate and replaced on screen by its display form. The setText call
                    // fires this watcher again with the new text.
                    if (etMinDate.getText().toString().length() == 10)
                    {
                        MinDate = etMinDate.getText().toString();
                        etMinDate.setText(convertDate(MinDate));
                    }

                    //The day is fixed when a day or an existing record was given
                    if (dayNumber >= 0) {
                        return;
                    }


                    // The weekday boxes are only recalculated once both ends of the range are
                    // known.
                    if(MinDate.length() > 0 && MaxDate.length() > 0)
                    {
                        long diff = daysDifference(MinDate, MaxDate);

                        // A span of seven days or more includes every weekday, so all boxes,
                        // including select-all, are enabled and cleared for a fresh choice.
                        if(diff >= 7)
                        {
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

                        else
                        {
                            // The list starts with the weekday number of MinDate (Sunday 0 to
                            // Saturday 6) and adds one number per extra day, wrapping with % 7.
                            ArrayList<Integer> al = new ArrayList<>();
                            String minDayName = dayName(MinDate);
                            int minDayNumber = dayNumber(minDayName);
                            al.add(minDayNumber);

                            // Example: a Friday start (5) with diff 3 gives 5, 6, 0, 1, so only
                            // Friday, Saturday, Sunday and Monday stay enabled.
                            for(int k = 1; k <= diff; ++k)
                            {
                                al.add((al.get(0) + k) % 7);
                            }

                            setCheckBoxes(al);
                        }
                    }

                }
            });

            // Same logic as the start-date watcher, but triggered by the end date, so the boxes
            // update whichever date is picked second.
            etMaxDate.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (etMaxDate.getText().toString().length() == 10)
                    {
                        MaxDate = etMaxDate.getText().toString();
                        etMaxDate.setText(convertDate(MaxDate));
                    }

                    //The day is fixed when a day or an existing record was given
                    if (dayNumber >= 0) {
                        return;
                    }


                    if(MinDate.length() > 0 && MaxDate.length() > 0)
                    {
                        long diff = daysDifference(MinDate, MaxDate);

                        if(diff >= 7)
                        {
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

                        else
                        {
                            ArrayList<Integer> al = new ArrayList<>();
                            String minDayName = dayName(MinDate);
                            int minDayNumber = dayNumber(minDayName);
                            al.add(minDayNumber);

                            for(int k = 1; k <= diff; ++k)
                            {
                                al.add((al.get(0) + k) % 7);
                            }

                            setCheckBoxes(al);
                        }
                    }

                }
            });

            etStartTime.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Only the raw 5-character picker text such as "14:30" is stored. If the
                    // converted display text contains AM or PM, the nested call caused by setText
                    // skips this branch and StartTime keeps the raw value.
                    if (!etStartTime.getText().toString().contains("AM") && !etStartTime.getText().toString().contains("PM") && etStartTime.getText().toString().length() == 5)
                    {
                        StartTime = etStartTime.getText().toString();
                        etStartTime.setText(convertTime(StartTime,false));
                    }
                }
            });

            etEndTime.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Same rule as the start time: raw "HH:mm" goes into EndTime and the field
                    // shows convertTime's form.
                    if (!etEndTime.getText().toString().contains("AM") && !etEndTime.getText().toString().contains("PM") && etEndTime.getText().toString().length() == 5)
                    {
                        EndTime = etEndTime.getText().toString();
                        etEndTime.setText(convertTime(EndTime,false));
                    }
                }
            });

            viewCreated = false;
        }
        // Runs on every call, including when the fragment returns from the back stack, so the
        // toolbar title and emergency flag are reset each time.
        PatientLoginMainActivity act = (PatientLoginMainActivity) getActivity();
        act.toolbarTitle.setText("Set RaD Schedule");
        act.showEmergency = false;
        return mFragView;
    }

    /**
     * Each day box is enabled if its weekday number is in the list; otherwise it is disabled and
     * unchecked, so a day outside the range can't stay selected. The select-all box is always
     * disabled here. With an empty list the loop body never runs and nothing changes.
     */
    public void setCheckBoxes(ArrayList<Integer> intDaysName)
    {
        for(int k = 0; k < intDaysName.size(); ++ k)
        {
            chk8.setEnabled(false);

            if(intDaysName.contains(1))
                chk1.setEnabled(true);
            else
            {
                chk1.setEnabled(false);
                chk1.setChecked(false);
            }

            if(intDaysName.contains(2))
                chk2.setEnabled(true);
            else
            {
                chk2.setEnabled(false);
                chk2.setChecked(false);
            }

            if(intDaysName.contains(3))
                chk3.setEnabled(true);
            else
            {
                chk3.setEnabled(false);
                chk3.setChecked(false);
            }

            if(intDaysName.contains(4))
                chk4.setEnabled(true);
            else
            {
                chk4.setEnabled(false);
                chk4.setChecked(false);
            }

            if(intDaysName.contains(5))
                chk5.setEnabled(true);
            else
            {
                chk5.setEnabled(false);
                chk5.setChecked(false);
            }

            if(intDaysName.contains(6))
                chk6.setEnabled(true);
            else
            {
                chk6.setEnabled(false);
                chk6.setChecked(false);
            }

            // Sunday is 0 in this numbering (see dayNumber), so 0 maps to chk7.
            if(intDaysName.contains(0))
                chk7.setEnabled(true);
            else
            {
                chk7.setEnabled(false);
                chk7.setChecked(false);
            }
        }
    }
    /**
     * Maps English weekday names to Monday 1 through Saturday 6. Every other string, "Sunday"
     * included, gives 0, which matches the % 7 arithmetic in the date watchers.
     */
    public int dayNumber(String dayName)
    {
        if (dayName.equals("Monday"))
            return 1;

        else if (dayName.equals("Tuesday"))
            return 2;

        else if (dayName.equals("Wednesday"))
            return 3;

        else if (dayName.equals("Thursday"))
            return 4;

        else if (dayName.equals("Friday"))
            return 5;

        else if (dayName.equals("Saturday"))
            return 6;

        else
            return 0;
    }



    /**
     * Converts a zero-based groupPosition to the one-based box index and checks only that box. All
     * eight boxes are disabled, so the day can't be changed. A value outside 0 to 6 checks
     * nothing, and boxes already checked stay checked.
     */
    public void setData(int dayNumber)
    {
        //groupPosition = 0  -  Monday
        //groupPosition = 1  -  Tuesday
        //groupPosition = 2  -  Wednesday
        //groupPosition = 3  -  Thursday
        //groupPosition = 4  -  Friday
        //groupPosition = 5  -  Satday
        //groupPosition = 6  -  Sunday

        int mDayName = dayNumber + 1;

        chk1.setEnabled(false);
        chk2.setEnabled(false);
        chk3.setEnabled(false);
        chk4.setEnabled(false);
        chk5.setEnabled(false);
        chk6.setEnabled(false);
        chk7.setEnabled(false);
        chk8.setEnabled(false);


        //for Monday
        if (mDayName == 1)
            chk1.setChecked(true);

        //for Tuesday
        if (mDayName == 2)
            chk2.setChecked(true);

        //for Wednesday
        if (mDayName == 3)
            chk3.setChecked(true);

        //for Thursday
        if (mDayName == 4)
            chk4.setChecked(true);

        //for Friday
        if (mDayName == 5)
            chk5.setChecked(true);

        //for Satday
        if (mDayName == 6)
            chk6.setChecked(true);

        //for Sunday
        if (mDayName == 7)
            chk7.setChecked(true);
    }

    /**
     * Opens the parent activity's time dialog for the start field; any text it writes there passes
     * through the start-time watcher.
     */
    @onClick
    public void etStartTime()
    {
        ((ParentActivity) getActivity()).showTimeDialogue(etStartTime);
    }

    @onClick
    public void etEndTime()
    {
        ((ParentActivity) getActivity()).showTimeDialogue(etEndTime);
    }

    /**
     * A Calendar set to the current moment is passed to the dialog. When selectDateFlag is false
     * (the update case), a click does nothing.
     */
    @onClick
    public void etMinDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (selectDateFlag)
            ((ParentActivity) getActivity()).showDateDialogue(etMinDate, null, cal);
    }

    @onClick
    public void etMaxDate()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (selectDateFlag)
            ((ParentActivity) getActivity()).showDateDialogue(etMaxDate, null, cal);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)

    {
        // Clearing first stops menu items added by the activity or earlier fragments from staying
        // next to this fragment's add item.
        menu.clear();
        inflater.inflate(R.menu.add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the add item starts the save, but true is returned for every item, so no other
        // handler receives the click.
        switch (item.getItemId())
        {
            case R.id.addMenuItem:
                InsertData();
                break;
        }

        return true;
    }

    /**
     * "yyyy-M-d" accepts both "2020-3-5" and "2020-03-05". Formatting with Locale.ENGLISH keeps
     * the names in line with the English strings checked by dayNumber, whatever the device
     * language.
     */
    public String dayName(String dateString)
    {
        String strDay = null;
        Date startDate = null;

        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
            startDate = dateFormat.parse(dateString);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH); // the day of the week
        strDay = simpleDateformat.format(startDate);

        return strDay;
    }

    /**
     * Both dates go through Calendar.set with the month number made zero-based, and the time of
     * day is the current time for both, so it mostly cancels out. The division truncates to whole
     * days. For example, "2020-3-5" to
     * "2020-3-12" gives 7.
     */
    public long daysDifference(String mi, String ma)
    {
        String min = mi, max = ma;

        Calendar miDate = Calendar.getInstance();
        Calendar maDate = Calendar.getInstance();

        String[] minArr = min.split("-");
        String[] maxArr = max.split("-");

        // Each part goes through Integer.parseInt, so a part that is not a number throws
        // NumberFormatException.
        miDate.set(Integer.parseInt(minArr[0]), Integer.parseInt(minArr[1]) - 1, Integer.parseInt(minArr[2]));
        maDate.set(Integer.parseInt(maxArr[0]), Integer.parseInt(maxArr[1]) - 1, Integer.parseInt(maxArr[2]));

        long miDateInMillis = miDate.getTimeInMillis();
        long maDateInMillis = maDate.getTimeInMillis();

        long diff = (maDateInMillis - miDateInMillis) / (1000 * 60 * 60 * 24);

        return diff;
    }

    /**
     * Collects the checked days, then checks the fields in a fixed order and shows only the first
     * problem it finds. Each branch clears the errors of the fields checked before it. Only when
     * every check passes is InsertLambda called.
     */
    public void InsertData()
    {
        //Cheks the Entered data
        //1 = Monday
        //2 = Tuesday
        //3 = Wednesday
        //4 = Thursday
        //5 = Friday
        //6 = Saturday
        //7 = Sunday
        days = new ArrayList<>();
        if (chk1.isChecked())
            days.add(1);
        if (chk2.isChecked())
            days.add(2);
        if (chk3.isChecked())
            days.add(3);
        if (chk4.isChecked())
            days.add(4);
        if (chk5.isChecked())
            days.add(5);
        if (chk6.isChecked())
            days.add(6);
        // Sunday is sent as 7 here, unlike the 0 used by dayNumber for the checkbox logic.
        if (chk7.isChecked())
            days.add(7);

        if (!isEntered(MinDate))
            tiMinDate.setError("Enter Start Date");

        else if (!isEntered(MaxDate))
        {
            removeError(tiMinDate);
            tiMaxDate.setError("Enter End Date");
        } else if (MinDate.compareTo(MaxDate) > 0)
        {
            removeError(tiMinDate);
            tiMaxDate.setError("Invalid End Date");
        } else if (!isEntered(StartTime))
        {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            tiStartTime.setError("Enter Start Time");
        } else if (!isEntered(EndTime))
        {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            tiEndTime.setError("Enter End Time");
        } else if (StartTime.compareTo(EndTime) > 0 && !EndTime.startsWith("00:00"))
        {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            tiEndTime.setError("Invalid End Time");

        } else if (days.size() == 0)
        {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            removeError(tiEndTime);
            showToast("Please select at least a day");
        } else
        {
            removeError(tiMinDate);
            removeError(tiMaxDate);
            removeError(tiStartTime);
            removeError(tiEndTime);

            InsertLambda();

        }

    }

    /**
     * Builds the request map from the stored raw strings, posts it as JSON and handles the reply.
     */
    public void InsertLambda()
    {
        String method = "setSceduleOfDoctor";
        Map<String, Object> jsonValues = new HashMap<>();
        jsonValues.put("doctorID", doctorLoginID);
        jsonValues.put("startTime", StartTime);
        jsonValues.put("endTime", EndTime);
        jsonValues.put("day", days);
        jsonValues.put("validFrom", MinDate);
        // Sends the short standard-time name of the device time zone; false asks for the name
        // without daylight saving.
        jsonValues.put("timeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        jsonValues.put("validTill", MaxDate);
        jsonValues.put("isRad", 0);


        PatientLoginMainActivity ac = (PatientLoginMainActivity) getActivity();
        // putAll runs after the schedule fields, so any key in dataForCredentialsApproval with the
        // same name replaces the value set above.
        jsonValues.putAll(ac.dataForCredentialsApproval);

        // An update also sends validTo and the record's sceduleID, and it calls a different server
        // method.
        if (flagUpdate)
        {
            jsonValues.put("validTo", MaxDate);
            jsonValues.put("sceduleID", scheduleData.optInt("sceduleID"));
            method = "updateScheduleOfDoctor";
        }
        CallService service = new CallService(Services.mainUrl, method, true, 1, new JSONObject(jsonValues), getActivity(), new VolleyMethods()
        {
            @Override
            public void onResponse(Object obj)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(obj.toString());
                    // The token message is checked under both "description" and "Description",
                    // because either spelling of the key may be present.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                    {
                        ac.tokenExpired = true;
                    }
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                    {
                        ac.tokenExpired = true;
                    }
                    // tokenExpired is read from the activity, so a flag set earlier also stops
                    // processing here, even when this reply carries no token message.
                    if (ac.tokenExpired)
                    {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // A missing "Description" throws a JSONException, which the catch below
                    // reports. Only the exact string "sucess" counts as success, and any other
                    // reply leaves the form open.
                    Object msg = jsonObject.get("Description");
                    if (msg.equals("sucess"))

                    {
                        // The list fragment must be registered under the tag
                        // "DoctorScheduleSet1RaD"; if it is not, mf is null and the
                        // NullPointerException ends in the catch below.
                        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                        DoctorScheduleSet1RaD mf = (DoctorScheduleSet1RaD) fm.findFragmentByTag("DoctorScheduleSet1RaD");
                        if (flagUpdate)
                        {
                            // The list's data is emptied and a progress view shown before
                            // CallScheduleLambda reloads it, so the old entries are not shown
                            // together with the new ones.
                            mf.headers = new ArrayList<>();
                            mf.itemsData = new HashMap<>();
                            mf.centerProgressCard.setVisibility(View.VISIBLE);
                            mf.expandList.setVisibility(View.GONE);
                            mf.CallScheduleLambda();
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Schedule Updated");
                        }
                        else
                        {
                            mf.headers = new ArrayList<>();
                            mf.itemsData = new HashMap<>();
                            mf.centerProgressCard.setVisibility(View.VISIBLE);
                            mf.expandList.setVisibility(View.GONE);
                            mf.CallScheduleLambda();
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Schedule Added");

                        }
                        // Removes this form from the back stack so the reloading list is shown
                        // again.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                } catch (Exception e)
                {
                    // Parse errors, cast errors and null errors in the reply handling are only
                    // printed, and the form stays on screen.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError err)
            {

            }

        });
    }

}

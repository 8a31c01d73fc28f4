package com.example.noman.doctorsides.ActivityDoctor;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Locale;

/** The superclass of both hosts: the helpers that the screens of either one call. */
public class ParentActivity extends AppCompatActivity {

    /** -1 once the sign-in screen has been shown. */
    public int isSignOut;

    /**
     * Opens the doctor's presence with the server. The backend keeps presence through goOnline,
     * which the caller sends next; this records that the connection is open and no longer opening.
     */
    public static void connect(String doctorLoginId) {
        Context context = PatientLoginMainActivity.getInstance();
        if (context == null || doctorLoginId.isEmpty()) return;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("isSocketConnected", true).putBoolean("isSocketAlreadyOpening", false).apply();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setBackIcon(boolean show) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(show);
        }
    }

    /** Lets the user pick a date between the bounds (null for none) and writes it as "yyyy-MM-dd". */
    public void showDateDialogue(final EditText target, Calendar maxDate, Calendar minDate) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        if (maxDate != null) dialog.setMaxDate(maxDate);
        if (minDate != null) dialog.setMinDate(minDate);
        dialog.show(getFragmentManager(), "DatePickerDialog");
    }

    /** Lets the user pick a time of day and writes it as 24-hour "HH:mm". */
    public void showTimeDialogue(final EditText target) {
        Calendar now = Calendar.getInstance();
        TimePickerDialog dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                target.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
        dialog.show(getFragmentManager(), "TimePickerDialog");
    }
}

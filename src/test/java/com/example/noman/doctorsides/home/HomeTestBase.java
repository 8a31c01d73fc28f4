package com.example.noman.doctorsides.home;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The steps the home tests share: the rows of a list, and a tap on one of them. */
abstract class HomeTestBase extends AppTestBase {

    static List<String> tabs(DoctorTab host) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < host.tabLayout.getTabCount(); i++) {
            labels.add(((TextView) host.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.textIcon)).getText().toString());
        }
        return labels;
    }

    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static void waitForRows(RecyclerView list, int count) {
        waitFor(count + " rows", () -> rows(list) == count);
    }

    /** The row at this position, once it is laid out. */
    static View row(RecyclerView list, int position) {
        waitFor("row " + position, () -> list.getLayoutManager() != null
                && list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The row's text, its clock times (shown in the device's zone) as "hh:mm". */
    static String rowText(RecyclerView list, int position) {
        return visibleText(row(list, position)).replaceAll("\\d\\d:\\d\\d [AP]M", "hh:mm");
    }

    static float stars(View row, String tag) {
        return ((RatingBar) row.findViewWithTag(tag)).getRating();
    }

    /** Types the text and picks it from the dropdown of suggestions. */
    static void pick(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
        field.showDropDown();
        settle();
        field.setListSelection(0);
        field.performCompletion();
        assertEquals(text, field.getText().toString());
    }

    /** A finger down and up on the row, as the lists' touch listeners expect. */
    static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}

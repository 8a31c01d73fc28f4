/*
 * Reuses the whole schedule list and swaps its three hooks: the clinic insert screen, times
 * converted with false instead of true, and removal from the clinic schedule owner.
 */
package com.example.noman.doctorsides.Adapter;

import android.support.v4.app.Fragment;

import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleInsert2Clinic;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleSet2Clinic;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/** The doctor's clinic schedule by weekday, as {@link ExpandableListAdapter}; its times are local. */
public class ExpandableListAdapter2 extends ExpandableListAdapter {

    /**
     * Accepts only DoctorScheduleSet2Clinic, which keeps the cast in removed() valid.
     */
    public ExpandableListAdapter2(DoctorScheduleSet2Clinic owner, ArrayList<String> headers, HashMap<String, JSONArray> itemsData) {
        super(owner, headers, itemsData);
    }

    @Override
    Fragment newInsert() {
        return new DoctorScheduleInsert2Clinic();
    }

    @Override
    String time(String time) {
        return owner.convertTime(time, false);
    }

    @Override
    void removed(String day, int child) {
        ((DoctorScheduleSet2Clinic) owner).setCallExpand(day, child);
    }
}

/*
 * Shows a schedule grouped by weekday in an expandable list: each group is a day string from
 * headers, and its children are the JSON slots stored in itemsData under that day. A group row has
 * an add button, and a child row has edit and delete buttons. Add and edit both go through open(),
 * which builds the screen from newInsert() and starts it through the owner's activity, passing
 * either the group position alone or a copy of the slot with its positions. Delete posts the
 * slot's id with the stored credentials and, on a "sucess" Description, calls removed() and then
 * shows a snackbar. newInsert, time and removed are the hooks a subclass overrides.
 */
package com.example.noman.doctorsides.Adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleInsert1RaD;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleSet1RaD;
import com.example.noman.doctorsides.FragmentDoctor.ParentFragment;
import com.example.noman.doctorsides.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The doctor's online schedule by weekday (groups, Monday first) and its times (children). A day's
 * "+" adds a time, a time's edit opens it in the insert screen and its delete removes it.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Supplies time and date conversion and the activity; removed() casts it back to its concrete
     * schedule type.
     */
    final ParentFragment owner;
    final ArrayList<String> headers;
    /**
     * Keyed by the day strings in headers; a day with no entry counts as zero children.
     */
    final HashMap<String, JSONArray> itemsData;

    /**
     * Accepts only DoctorScheduleSet1RaD, which keeps the cast in removed() valid; the
     * package-private constructor lets a subclass pass another owner.
     */
    public ExpandableListAdapter(DoctorScheduleSet1RaD owner, ArrayList<String> headers, HashMap<String, JSONArray> itemsData) {
        this((ParentFragment) owner, headers, itemsData);
    }

    ExpandableListAdapter(ParentFragment owner, ArrayList<String> headers, HashMap<String, JSONArray> itemsData) {
        this.owner = owner;
        this.headers = headers;
        this.itemsData = itemsData;
    }

    /** The insert screen of this schedule. */
    Fragment newInsert() {
        return new DoctorScheduleInsert1RaD();
    }

    /** The schedule's times are server (UTC) times. */
    String time(String time) {
        return owner.convertTime(time, true);
    }

    /** Takes a deleted time off the owner's list. */
    void removed(String day, int child) {
        ((DoctorScheduleSet1RaD) owner).setCallExpand(day, child);
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        JSONArray times = itemsData.get(headers.get(groupPosition));
        // A day with no array shows as an empty group instead of failing.
        return times == null ? 0 : times.length();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reached only for children counted by getChildrenCount, which is 0 for a day with no
        // array, so the map lookup finds an array here.
        return itemsData.get(headers.get(groupPosition)).optJSONObject(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A fresh view is inflated every time instead of reusing convertView, so each click
        // listener is bound to this call's group position.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_group, parent, false);
        ((TextView) view.findViewById(R.id.tvDay)).setText(headers.get(groupPosition));
        view.findViewById(R.id.ivAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // An add passes only "groupPosition", while an edit passes "data"; the insert
                // screen receives one or the other.
                args.putInt("groupPosition", groupPosition);
                open(args);
            }
        });
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONObject slot = (JSONObject) getChild(groupPosition, childPosition);
        // Times go through the time() hook, and each date keeps only the text before its "T", so a
        // value of the form yyyy-MM-ddTHH:mm:ss keeps just its date.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_child, parent, false);
        ((TextView) view.findViewById(R.id.tvTime)).setText(time(slot.optString("startTime")) + " - " + time(slot.optString("endTime")));
        ((TextView) view.findViewById(R.id.tvDates)).setText(owner.convertDate(slot.optString("dateFrom").split("T")[0])
                + " to " + owner.convertDate(slot.optString("dateTo").split("T")[0]));
        view.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Parsing a copy means the positions added below never change the slot held in
                    // itemsData.
                    JSONObject data = new JSONObject(slot.toString());
                    // The positions are captured when the row was bound and tell the insert screen
                    // which slot is being edited.
                    data.put("groupPosition", groupPosition);
                    data.put("childPosition", childPosition);
                    Bundle args = new Bundle();
                    args.putString("data", data.toString());
                    open(args);
                } catch (Exception e) {
                    // A JSON error is only logged, and no screen opens.
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day and child index locate the row for local removal, and the slot's id
                // names the server record.
                delete(headers.get(groupPosition), childPosition, slot.optInt("sceduleID"));
            }
        });
        return view;
    }

    /**
     * Shared by add and edit; the arguments are set before the fragment is started.
     */
    void open(Bundle args) {
        Fragment insert = newInsert();
        insert.setArguments(args);
        ((PatientLoginMainActivity) owner.getActivity()).startFragment(insert, insert.getClass().getSimpleName());
    }

    void delete(final String day, final int child, int scheduleID) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("sceduleID", scheduleID);
        // Added after the id, so a credential entry with the same key would replace it.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        // The 1 is Volley's POST method, and true shows a progress dialog while the request runs.
        new CallService(Services.mainUrl, "deleteScheduleOfDoctor", true, 1, new JSONObject(data), owner.getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    // Only this exact Description counts; any other reply leaves the list
                    // unchanged.
                    if (new JSONObject(response.toString()).optString("Description").equals("sucess")) {
                        // Runs before the snackbar and uses the day and index captured when the
                        // row was bound.
                        removed(day, child);
                        ((PatientLoginMainActivity) owner.getActivity()).showSnackBar("Schedule Deleted");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request does nothing, and the row stays.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}

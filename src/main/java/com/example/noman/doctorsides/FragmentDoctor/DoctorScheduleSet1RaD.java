/*
 * Loads the logged-in doctor's schedule from the getDoctorSchedule service and shows it as an
 * expandable list. On the first view creation, CallScheduleLambda posts the doctor ID, isRad 0 and
 * the activity's credential map. In a valid reply, each key of the data object becomes one group,
 * and its JSON array becomes that group's children; fillExpandable binds both to a new
 * ExpandableListAdapter. setCallExpand drops one child from a group and rebuilds the adapter.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.ExpandableListAdapter;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorScheduleSet1RaD extends ParentFragment {

    @view
    public CardView centerProgressCard;
    @view
    public FloatingActionButton fabInsert;
    @view
    public LinearLayout mainLayout;
    @view
    public ExpandableListView expandList;
    /**
     * Guards onCreateView so the fetch runs once per instance. Later view creations reuse
     * mFragView and the data already loaded.
     */
    public boolean viewCreated = true;
    public String doctorLoginID = "";
    ExpandableListAdapter adapter;
    /**
     * Group titles, in the order keys() returned them from the reply. Each title also keys its
     * child array in itemsData.
     */
    public ArrayList<String> headers;
    public HashMap<String, JSONArray> itemsData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            headers = new ArrayList<>();
            itemsData = new HashMap<>();
            mFragView = inflater.inflate(R.layout.doctor_schedule_set, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            CallScheduleLambda();
            viewCreated = false;


        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("My RaD Schedule");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void CallScheduleLambda() {

        final HashMap<String, Object> params = new HashMap<>();

        params.put("doctorID", doctorLoginID);
        params.put("isRad", 0);
        // Credential entries are merged last, so a credential key named doctorID or isRad would
        // override the values put above.
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getDoctorSchedule", false, Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                try {
                    JSONObject responseOBJ = new JSONObject(response.toString());
                    // Expiry is reported under either a lowercase or a capitalised description
                    // key. The test below reads the static flag rather than this response, so a
                    // flag left true by an earlier call also sends this response down the
                    // invalid-token path.
                    if (responseOBJ.has("description") && responseOBJ.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (responseOBJ.has("Description") && responseOBJ.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    }
                    else {


                        // The progress card is hidden on this path and on a network error. After a
                        // token failure or a parse exception it stays visible.
                        centerProgressCard.setVisibility(View.GONE);

                        // A reply without a data object throws into the catch below, and the list
                        // is never filled. A key whose value is not a JSON array is stored as null
                        // by optJSONArray.
                        JSONObject jsonObject = responseOBJ.getJSONObject("data");
                        Iterator<String> keys = jsonObject.keys();
                        Object key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            headers.add(key.toString());
                            itemsData.put(key.toString(), jsonObject.optJSONArray(key.toString()));
                        }
                        fillExpandable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the spinner on a network or server error. The toast is skipped when the
                // fragment is no longer attached to an activity.
                centerProgressCard.setVisibility(View.GONE);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Could not load the schedule. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void set() {
        for (int i = 0; i < itemsData.size(); i++) {
            JSONArray data = itemsData.get(i);
            for (int j = 0; j < data.length(); j++) {
                data.optString(j).length();
            }
        }
    }

    public void fillExpandable() {
        // Creates a new adapter over the shared headers and itemsData each time, so changes made
        // to those collections show up after this call.
        expandList.setVisibility(View.VISIBLE);
        adapter = new ExpandableListAdapter(DoctorScheduleSet1RaD.this, headers, itemsData);
        expandList.setAdapter(adapter);
    }

    /**
     * Removes child ind from group key by copying every other entry into a new array. For a group
     * of three and ind 1, entries 0 and 2 remain. An ind outside the range removes nothing, and
     * the key must already be in itemsData.
     */
    public void setCallExpand(String key, int ind) {
        JSONArray obj = new JSONArray();
        for (int i = 0; i < itemsData.get(key).length(); i++)
            if (i != ind)
                obj.put(itemsData.get(key).optJSONObject(i));

        itemsData.put(key, obj);

        fillExpandable();
    }

    @onClick
    public void fabInsert() {
        DoctorScheduleInsert1RaD insert = new DoctorScheduleInsert1RaD();
        ((PatientLoginMainActivity) getActivity()).startFragment(insert, "DoctorScheduleInsert1RaD");

    }

}

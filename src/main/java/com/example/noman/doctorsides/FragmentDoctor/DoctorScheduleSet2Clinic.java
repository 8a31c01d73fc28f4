/*
 * Fetches the doctor's clinic schedule from getDoctorSchedule with isRad 1 and shows it as an
 * expandable list, grouped by the keys of the reply's data object and bound through
 * ExpandableListAdapter2. The fetch runs only while viewCreated is true. A network error or a
 * parse failure goes through showLoadError, which sets viewCreated back so the next view creation
 * retries with empty collections. setCallExpand removes one child and rebuilds the adapter, and
 * the floating button opens the clinic insert screen through the activity.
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
import com.example.noman.doctorsides.Adapter.ExpandableListAdapter2;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorScheduleSet2Clinic extends ParentFragment {

    @view
    public CardView centerProgressCard;
    @view
    public FloatingActionButton fabInsert;
    @view
    public LinearLayout mainLayout;
    @view
    public ExpandableListView expandList;

    public boolean viewCreated = true;
    public String doctorLoginID = "";
    ExpandableListAdapter2 adapter;
    public ArrayList<String> headers;
    /**
     * Maps each header to its JSON array of schedule entries. It is recreated together with
     * headers whenever a fetch starts, so a retry never appends to the groups of an earlier
     * partial load.
     */
    public HashMap<String, JSONArray> itemsData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The data is fetched on the first view creation, and again after a failed load. Returning
        // to this fragment after a successful load reuses the stored headers and itemsData.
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
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("My Clinic Schedule");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }

    public void CallScheduleLambda() {

        final HashMap<String, Object> params = new HashMap<>();
        params.put("doctorID", doctorLoginID);
        params.put("isRad", 1);
        // Credentials are merged after doctorID and isRad, so a credential with either name would
        // replace them.
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getDoctorSchedule", false, Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                try {
                    JSONObject responseOBJ = new JSONObject(response.toString());

                    // Both spellings of the description key are checked. Because the test reads
                    // the static tokenExpired flag, a value left true by any earlier call also
                    // routes this reply to the invalid-token message, and viewCreated is not reset
                    // on that path.
                    if (responseOBJ.has("description") && responseOBJ.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (responseOBJ.has("Description") && responseOBJ.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    }
                    else {
                        // The progress card stays visible on a token failure.
                        centerProgressCard.setVisibility(View.GONE);

                        JSONObject jsonObject = responseOBJ.getJSONObject("data");
                        Iterator<String> keys = jsonObject.keys();
                        Object key;
                        while (keys.hasNext()) {
                            key = keys.next();
                            headers.add(key.toString());
                            // Values that are not arrays are stored as null by optJSONArray.
                            itemsData.put(key.toString(), jsonObject.optJSONArray(key.toString()));
                        }
                        fillExpandable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure, such as a reply with no data object, is handled like a
                    // network error, so the load can be retried.
                    showLoadError();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadError();
            }
        });
    }

    private void showLoadError() {
        // Serves both network errors and unreadable replies. The toast is shown only while the
        // fragment is attached to an activity.
        centerProgressCard.setVisibility(View.GONE);
        viewCreated = true;
        if (getActivity() != null)
            Toast.makeText(getActivity(), "Could not load the schedule. Please try again.", Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the adapter from the current headers and itemsData. It is called after a load and
     * after every removal.
     */
    public void fillExpandable() {
        expandList.setVisibility(View.VISIBLE);
        adapter = new ExpandableListAdapter2(DoctorScheduleSet2Clinic.this, headers, itemsData);
        expandList.setAdapter(adapter);
    }

    /**
     * Copies every entry except index ind into a new array and stores it under key. With entries 0
     * to 3 and ind 2, entries 0, 1 and 3 remain. An out-of-range ind leaves the group unchanged,
     * and key must be present in itemsData.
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
        DoctorScheduleInsert2Clinic insert = new DoctorScheduleInsert2Clinic();
        ((PatientLoginMainActivity) getActivity()).startFragment(insert, "DoctorScheduleInsert2Clinic");

    }

}

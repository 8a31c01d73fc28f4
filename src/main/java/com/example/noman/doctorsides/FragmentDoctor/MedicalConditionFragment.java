/*
 * Fetches and lists a patient's medical conditions. On the first view creation it reads
 * "patientLoginID" from the arguments and calls "getPatientConditions" with it plus the activity's
 * credential map. The "data" array of the reply is turned into ListData with Gson, the progress
 * card is swapped for the main layout, and FillList binds each entry's condition name and
 * description into RecyclerView rows. Invalid-token replies are passed to the activity; network
 * and parse failures hide the progress card and show a toast.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalConditionFragment extends ParentFragment {
    public String patientLoginID="";
    /**
     * True until the first onCreateView finishes setup; later calls reuse mFragView and send no
     * new request.
     */
    public boolean viewCreated =true;
    @view
    public LinearLayout mainLayout;
    @view
    public CardView centerProgressCard;
    @view
    public RecyclerView recyclerView;
    public RecyclerAdapterWithInterface adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Rows parsed from the "data" array; each map is read back through JSON when a row is bound.
     */
    public ArrayList<HashMap<String, Object>> ListData;
    /**
     * Set only after a parsed reply; setLayoutVisibility does nothing until then.
     */
    boolean isLoadData = false;
    public MedicalConditionFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        if(viewCreated){
            mFragView = inflater.inflate(R.layout.medical_condition_fragment, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Inside the guard so the divider decoration is added once, not again on each view
            // creation.
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            // Without this argument patientLoginID stays empty and the request is still sent with
            // it.
            if(getArguments().getString("patientLoginID")!=null){
                patientLoginID = getArguments().getString("patientLoginID");
            }
            CallLambda();
            viewCreated=false;
        }return mFragView;
    }

    /*
    * Get Patient Medical Condition(s)
    * Parameters Needed:
    * patientID(String)
    */
    public void CallLambda(){
        // The credential map is added after "patientID", so a same-named key in it would replace
        // the ID.
        HashMap<String,Object> resParams = new HashMap<>();
        resParams.put("patientID",patientLoginID);
        resParams.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl,"getPatientConditions",false, 1,new JSONObject(resParams),getActivity(),new VolleyMethods(){

            @Override
            public void onResponse(Object response) {
                try{
                    JSONObject temp = new JSONObject(response.toString());
                    if(temp.has("description")&&temp.get("description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired=true;
                    }else if(temp.has("Description")&&temp.get("Description").toString().equals("Invalid token")){
                        PatientLoginMainActivity.tokenExpired=true;
                    }
                    if(PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    } else {
                        // The anonymous TypeToken subclass keeps the generic list type that Gson
                        // needs; untyped numbers inside the maps come back as Double.
                        Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        // If "data" is missing, getJSONArray throws and the catch hides the
                        // progress card and shows a toast.
                        ListData = new Gson().fromJson(temp.getJSONArray("data").toString(), listType);
                        // Set before setLayoutVisibility, which checks this flag.
                        isLoadData = true;
                        setLayoutVisibility();
                        FillList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The fragment may be detached by the time the reply arrives; returning early
                    // keeps the views and toast from being used without an activity.
                    if (getActivity() == null) return;
                    centerProgressCard.setVisibility(View.GONE);
                    showToast("Network Error");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                centerProgressCard.setVisibility(View.GONE);
                showToast("Network Error");
            }
        });
    }

    /**
     * An unset ListData shows a toast and leaves the RecyclerView without an adapter.
     */
    void FillList() {
        if(ListData==null){
            showToast("Network Error");
            return;
        }
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_allergy, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder vh, final int i) {
                final ViewHolder h = (ViewHolder) vh;
                try {
                    // Converting the map to a JSONObject lets optString return an empty string for
                    // a missing key, so a row without "pcConditionDescription" shows blank text
                    // instead of failing.
                    JSONObject object = new JSONObject(new Gson().toJson(ListData.get(i), Map.class));
                    String ConditionName = object.optString("pcConditionName");
                    String ConditionDescription = object.optString("pcConditionDescription");
                    // ViewHolder maps are keyed by the text of these string resources, so the
                    // resources must match the keys the holder registers.
                    h.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(ConditionName);
                    h.vhTextViews.get(getString(R.string.tvCity)).setText(ConditionDescription);
                    h.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(ConditionName));
                    h.view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // A new layout manager and adapter replace the previous ones each time FillList runs.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }
    /**
     * Shows the list and hides the progress card only once data has loaded.
     */
    public void setLayoutVisibility(){
        if(isLoadData){
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }
}

/*
 * Fetches one patient's records from the service in a single POST and lists them. onCreateView
 * reads the patient id from the arguments and calls CallLambda. Its response fills ListData and
 * calls FillList, which builds the adapter over that list. Subclasses change only the method and
 * key fields and override FillList, so the same fetch serves other record lists. An expired token
 * stops the flow before any list is built.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a patient's medication, fetched once from the service: the generic name with the brand
 * under it.
 */
public class MedicationFragment extends ParentFragment {

    /**
     * Stays empty when the arguments carry no patientLoginID, and is then sent as it is.
     */
    public String patientLoginID = "";
    /** The method that lists the records, and the key it takes the patient under. */
    String method = "getPatientMedication", patientKey = "pmPatientID";
    @view
    public RecyclerView recyclerView;
    @view
    public CardView centerProgressCard;
    /**
     * Null until the response arrives; FillList and its row binder read it by position.
     */
    public ArrayList<HashMap<String, Object>> ListData;
    /**
     * mFragView is kept when the view is recreated, so inflating, binding and fetching happen once
     * per instance, and later calls return the same view.
     */
    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.allergies_fragment, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            if (getArguments() != null && getArguments().getString("patientLoginID") != null) {
                patientLoginID = getArguments().getString("patientLoginID");
            }
            CallLambda();
            viewCreated = false;
        }
        return mFragView;
    }

    public void CallLambda() {
        HashMap<String, Object> requestMap = new HashMap<>();
        // The patient goes in under patientKey before the shared credential fields are merged, so
        // a credential entry with the same key would replace it.
        requestMap.put(patientKey, patientLoginID);
        requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, method, false, Request.Method.POST,
                new JSONObject(requestMap), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resp) {
                try {
                    JSONObject respObj = new JSONObject(resp.toString());
                    // The service may name the field description or Description, so both spellings
                    // are checked.
                    if (respObj.has("description") && respObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (respObj.has("Description") && respObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // tokenExpired is static, so a flag set earlier by another screen also stops
                    // this screen before any list is built.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Gson reads each element of data as a map from field name to value.
                    ListData = new Gson().fromJson(respObj.getJSONArray("data").toString(),
                            new TypeToken<ArrayList<HashMap<String, Object>>>() {
                            }.getType());
                    centerProgressCard.setVisibility(View.GONE);
                    // Called only after ListData is set, because FillList passes that list to the
                    // adapter.
                    FillList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null activity means the fragment has gone, so the views are left alone.
                if (getActivity() == null) return;
                centerProgressCard.setVisibility(View.GONE);
                showToast("Network Error");
            }
        });
    }

    void FillList() {
        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_allergy, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder1, int pos) {
                ViewHolder holder = (ViewHolder) holder1;
                try {
                    // The Gson map goes back through JSON so that a missing pmGeneric or pmBrand
                    // reads as an empty string.
                    JSONObject object = new JSONObject(new Gson().toJson(ListData.get(pos), Map.class));
                    String generic = object.optString("pmGeneric");
                    holder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(generic);
                    holder.vhTextViews.get(getString(R.string.tvCity)).setText(object.optString("pmBrand"));
                    // The avatar shows the first letter of the generic name.
                    holder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(generic));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }
}

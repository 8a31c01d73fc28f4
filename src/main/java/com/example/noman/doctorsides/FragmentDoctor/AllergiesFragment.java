/*
 * Loads a patient's allergy list from the backend and shows it as a vertical list of cards.
 * onCreateView inflates the layout once, reads the patient ID from the arguments and calls
 * CallLambda, which posts the request. The response handler parses the "data" array into ListData,
 * hides the progress card through setLayoutVisibility and then builds the adapter in FillList. The
 * flags viewCreated and isLoadData carry state between these steps, so the request goes out only
 * on the first view creation and the progress card is hidden only after data has been parsed.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllergiesFragment extends ParentFragment {

    /**
     * Stays empty when the arguments carry no "patientLoginID", and the request is then sent with
     * an empty ID.
     */
    public String patientLoginID = "";
    @view
    public RecyclerView recyclerView;
    public RecyclerAdapterWithInterface adapter;
    public LinearLayoutManager layoutManager;
    public ArrayList<HashMap<String, Object>> ListData;
    /**
     * True until the first onCreateView finishes; later calls reuse the already inflated mFragView
     * and do not repeat the request.
     */
    public boolean viewCreated = true;
    @view
    public CardView centerProgressCard;
    boolean isLoadData = false;

    public AllergiesFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the fragment is shown again, for example from the back stack, this branch is
        // skipped, so the loaded list is kept and not fetched again.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.allergies_fragment, container, false);
            // Must run before recyclerView is touched on the next lines, since the @view fields
            // are read right after it.
            initAnnotation(this);
            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            if (getArguments().getString("patientLoginID") != null) {
                patientLoginID = getArguments().getString("patientLoginID");
            }

            CallLambda();
            viewCreated = false;
        }

        // Runs on every onCreateView, not only the first, so the up arrow is turned on again each
        // time the view is shown.
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity) getActivity();
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return mFragView;
    }

    public void CallLambda() {
        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("patientID", patientLoginID);

        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
        // Credential entries are merged after patientID, so a credential key with the same name
        // would replace it.
        requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        JSONObject dataObject = new JSONObject(requestMap);

        CallService newService = new CallService(Services.mainUrl, "getPatientAllergies", false, Request.Method.POST,
                dataObject, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resp) {

                try {
                    JSONObject respObj = new JSONObject(resp.toString());
                    // The token error is checked under both the "description" and "Description"
                    // keys.
                    if (respObj.has("description") && respObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (respObj.has("Description") && respObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // tokenExpired is static and nothing in this file clears it, so once it is set
                    // every later response here stops at showInvalidTokenMsg.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    // Each array element becomes one map in ListData. A response without a "data"
                    // array throws here and is caught below, which leaves the progress card
                    // visible.
                    ListData = new Gson().fromJson(respObj.getJSONArray("data").toString(), listType);
                    isLoadData = true;
                    setLayoutVisibility();
                    FillList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The response can arrive after the fragment is detached; without this check
                // centerProgressCard and showToast would run with no activity.
                if (getActivity() == null) return;
                centerProgressCard.setVisibility(View.GONE);
                showToast("Network Error");
            }
        });
    }

    void FillList() {

        // Reached when FillList runs before any successful parse.
        if (ListData == null) {
            showToast("Network Error");
            return;
        }
        // Passing Interface to provide method that is needed to perform event on view
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_allergy, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder1, final int pos) {
                ViewHolder holder = (ViewHolder) holder1;
                try {
                    Gson gson = new Gson();
                    // The row map is turned back into JSON so that optString can be used, and a
                    // missing key then yields "" rather than an exception. For a row
                    // {"paAllergyName":"Dust"}, the details text becomes empty.
                    JSONObject object = new JSONObject(gson.toJson(ListData.get(pos), Map.class));
                    String title = object.optString("paAllergyName");
                    String details = object.optString("paAllergyDescription");

                    // The holder finds its views by the text of string resources, so these keys
                    // must match the ones the row layout registers.
                    holder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(title);
                    holder.vhTextViews.get(getString(R.string.tvCity)).setText(details);
                    holder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(title));
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows the zero-based row position followed by a hyphen, for example
                            // "2-" for the third row.
                            showToast(String.format(Locale.getDefault(), "%1$d-", pos));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Set Layout Manager when creating RecyclerView on java code
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Only hides the card and never shows it again, so a call before data arrives does nothing.
     */
    public void setLayoutVisibility() {
        if (isLoadData)
            centerProgressCard.setVisibility(View.GONE);
    }
}

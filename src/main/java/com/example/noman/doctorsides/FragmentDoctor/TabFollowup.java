/*
 * Shows, adds, edits and deletes the follow-up entries of one prescription, keeping a local list
 * in step with a remote service. On first view creation the spinner is filled, CallLambda fetches
 * the saved rows asynchronously and FillList builds the list adapter over ListData. The Add button
 * runs InsertData, which validates the form and hands off to InsertLambda. InsertLambda inserts a
 * new row, or updates the existing one when updateFlag holds a row index that the row's Edit menu
 * set. Delete goes through DeleteLambda. ListData, updateFlag and adapter are shared by all these
 * callbacks. When the activity's isFreePrescription flag equals 1, every call switches to the free
 * URL and the "...Free" method name.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab fragment for prescription follow-ups; it relies on the host activity being a
 * PatientLoginMainActivity for credentials, the free flag, snackbars and the toolbar.
 */
public class TabFollowup extends ParentFragment {

    @view
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public RecyclerAdapterWithInterface adapter;
    /**
     * Local copy of the rows, each a map with follow, followDurationSpan, followDescription and
     * followID; updateFlag and adapter positions index into it.
     */
    public ArrayList<HashMap<String, Object>> ListData = new ArrayList<>();
    /**
     * True until the first onCreateView finishes, so a later onCreateView reuses mFragView and
     * skips inflating and reloading.
     */
    public boolean viewCreated = true;

    @view
    public AppCompatTextView tvAddMore, tvAdd, tvCancel;
    @view
    public LinearLayout addLayout;
    /**
     * -1 means the form inserts a new row. A value of 0 or more is the index in ListData of the
     * row being edited. It is set by the row's Edit menu and reset to -1 after a successful
     * update or when the form is cancelled.
     */
    public int updateFlag = -1;
    ArrayList<HashMap<String, String>> recyclerViewData;
    @view
    public AppCompatEditText etName, etDescription;
    @view
    public TextInputLayout tiName, tiDescription;
    @view
    public AppCompatSpinner spinnerDurationType;
    /**
     * Spinner labels; their indexes 1 to 3 are the positions that InsertData maps to codes and
     * that the Edit menu selects.
     */
    ArrayList<String> durationType;
    /**
     * Form values captured by InsertData and read by InsertLambda, so InsertData must run first.
     */
    String Name = "", DurationType = "", Description = "";
    /**
     * Set once the fetch answers, with success or error; setLayoutVisibility checks it before
     * swapping the progress card for the main layout.
     */
    boolean isLoadData = false;
    @view
    public CardView centerProgressCard;
    @view
    public LinearLayout mainLayout;

    /**
     * Binds views, loads data and sets up the list only on the first call; the toolbar title and
     * showEmergency are set on every call because the activity is shared with other tabs.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.tab_followup, container, false);

            initAnnotation(this);
            setHasOptionsMenu(true);

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            // Both the form and "add more" start hidden; FillList and the row binder then decide
            // which one is shown.
            addLayout.setVisibility(View.GONE);
            tvAddMore.setVisibility(View.GONE);

            if(getArguments().getString("prescriptionSubmitted").equals("1.0")){
                tvAddMore.setVisibility(View.GONE);
            }

            // Must run after mFragView is inflated, because it looks the spinner up there, and
            // before any InsertData call, which reads durationType.
            AddSpinnerDurationType();

            // CallLambda only starts a request, so FillList right after it builds the adapter over
            // the current, at first empty, ListData; the response later rebuilds it.
            CallLambda();
            FillList();

            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Followup");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;


        return mFragView;
    }

    /**
     * Puts the form in insert mode by clearing updateFlag and the text fields, then opens it.
     */
    @onClick
    public void tvAddMore() {
        updateFlag = -1;
        etName.setText("");
        etDescription.setText("");
        etName.requestFocus();
        addLayout.setVisibility(View.VISIBLE);
        tvAddMore.setVisibility(View.GONE);


    }

    /**
     * Closes the form and drops any pending edit; the text fields keep their contents until the
     * next add or edit.
     */
    @onClick
    public void tvCancel() {
        updateFlag = -1;
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }

    @onClick
    public void tvAdd() {
        InsertData();

    }

    /**
     * Reads the form and checks it in order: duration text, then duration type, then description;
     * only the first failing check is reported, and the service is called only when all three
     * pass.
     */
    public void InsertData() {
        Name = etName.getText().toString();
        Description = etDescription.getText().toString();
        // Turns the spinner label into the one-letter code the service stores, for example "Month"
        // to "m"; the placeholder at position 0 matches nothing and leaves DurationType unchanged,
        // which the next check rejects.
        String sTemp = durationType.get(spinnerDurationType.getSelectedItemPosition());

        if (sTemp.equals("Day")) {
            DurationType = "d";
        } else if (sTemp.equals("Month")) {
            DurationType = "m";
        } else if (sTemp.equals("Year")) {
            DurationType = "y";
        }


        if (!isEntered(Name)) {
            tiName.setError("Enter Duration");
            etName.requestFocus();
        } else if (spinnerDurationType.getSelectedItemPosition() < 1) {
            removeError(tiName);
            showToast("Select Duration Type");
        } else if (!isEntered(Description)) {
            removeError(tiName);
            tiDescription.setError("Enter Some Description");
            etDescription.requestFocus();
        } else {
            removeError(tiName);
            removeError(tiDescription);
            InsertLambda();
        }

    }

    /**
     * Builds two maps: data is the request body, and dataForList is the same entry without the
     * prescription ID and credentials, which is what gets stored in ListData on success.
     */
    public void InsertLambda() {
        final HashMap<String, Object> dataForList = new HashMap<>();
        HashMap<String, Object> data = new HashMap<String, Object>();

        dataForList.put("follow", Name);
        dataForList.put("followDurationSpan", DurationType);
        dataForList.put("followDescription", Description);

        data.put("follow", Name);
        data.put("followDurationSpan", DurationType);
        data.put("followDescription", Description);
        data.put("followPrescriptionID", getArguments().getString("prescriptionID"));

        // Adds the activity's credential fields to the request body.
        data.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);


        String UrlAppendhere = "";
        UrlAppendhere = Services.mainUrl;
        String methodName = "insertFollowUp";
        // Any index of 0 or more means edit mode; the existing row's followID is copied into both
        // maps so the server and the local row refer to the same record.
        if (updateFlag >= 0) {
            methodName = "updateFollowUp";
            try {
                // The row map is turned to JSON with Gson and read back as a JSONObject so
                // optString can fetch followID whatever type it was stored as.
                JSONObject jsonObject = new JSONObject(new Gson().toJson(ListData.get(updateFlag), java.util.Map.class));
                dataForList.put("followID", jsonObject.optString("followID"));
                data.put("followID", jsonObject.optString("followID"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
                UrlAppendhere = Services.mainUrlFree;
                methodName = "updateFollowUpFree";
            }
        } else {

            if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
                UrlAppendhere = Services.mainUrlFree;
                methodName = "insertFollowUpFree";
            }
        }

        new CallService(UrlAppendhere, methodName, true, 1, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject tempJsonObj = new JSONObject(response.toString());

                    // The token error can come under either "description" or "Description";
                    // tokenExpired is a static flag on the activity, so once it is set every
                    // response handler here stops after showing the message.
                    if (tempJsonObj.has("description") && tempJsonObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (tempJsonObj.has("Description") && tempJsonObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Any other Description value, or a missing key that makes get throw into the
                    // catch, leaves the list and form as they were.
                    if (tempJsonObj.get("Description").equals("sucess")) {
                        if (updateFlag >= 0) {
                            // Replaces the edited row in place and leaves edit mode, so the next
                            // Add inserts.
                            ListData.set(updateFlag, dataForList);
                            updateFlag = -1;
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Followup Updated");
                        } else {
                            // The server's last_id becomes the new row's followID, which later
                            // edits and deletes send back.
                            String objectID = tempJsonObj.get("last_id").toString();
                            dataForList.put("followID", objectID);
                            ListData.add(dataForList);
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Followup Added");
                        }
                        adapter.notifyDataSetChanged();

                        etName.setText("");
                        etDescription.setText("");
                        etName.requestFocus();
                        // Resets the spinner to the placeholder so the next entry has to pick a
                        // type again.
                        spinnerDurationType.setSelection(0);

                        addLayout.setVisibility(View.GONE);
                        tvAddMore.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Fetches all follow-ups for the prescription ID passed in the fragment arguments, using the
     * same free or regular switch as the other calls.
     */
    public void CallLambda() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("prescriptionID", getArguments().getString("prescriptionID"));
        data.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        String methodName = "getFollowUps";
        String UrlAppendhere = "";
        UrlAppendhere = Services.mainUrl;

        if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
            UrlAppendhere = Services.mainUrlFree;
            methodName = "getFollowUpsFree";
        }

        new CallService(UrlAppendhere, methodName, false, 1, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject tempJsonObj = new JSONObject(response.toString());

                    if (tempJsonObj.has("description") && tempJsonObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (tempJsonObj.has("Description") && tempJsonObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                  // Set before the data is parsed, so the progress card goes away even when the
                  // list is empty or parsing fails.
                  isLoadData = true;
                 setLayoutVisibility();

                    // A missing "data" array throws, and the catch below swallows it.
                    JSONArray jsonArray = tempJsonObj.getJSONArray("data");
                    Type typemapNew = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    ArrayList<HashMap<String, Object>> tempOriginalList = new Gson().fromJson(jsonArray.toString(), typemapNew);
                    // With no rows the method returns early and keeps the existing ListData and
                    // the adapter built in onCreateView.
                    if (tempOriginalList == null || tempOriginalList.size() == 0) {
                        return;
                    }

                    // Replaces the list object itself, so FillList must build a new adapter around
                    // it.
                    ListData = tempOriginalList;

                    FillList();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                isLoadData = true;
                setLayoutVisibility();
            }
        });
    }


    /**
     * Builds a new adapter over ListData and attaches it to the recycler; with no rows it opens
     * the entry form, unless prescriptionSubmitted is "1.0", in which case the form stays hidden.
     */
    void FillList() {
        if (ListData == null) {
            showToast("Check your Internet Connection");
        }
        if (ListData.size() < 1) {
            if(getArguments().getString("prescriptionSubmitted").equals("1.0")){
                addLayout.setVisibility(View.GONE);
            }else {
                addLayout.setVisibility(View.VISIBLE);
            }
            tvAddMore.setVisibility(View.GONE);
        }
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_referrals, new FillAdapter() {

            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;

                try {

                    // Each row that binds closes the form and shows "add more", or hides both "add
                    // more" and the row's menu icon when the prescription is submitted.
                    addLayout.setVisibility(View.GONE);
                    if(getArguments().getString("prescriptionSubmitted").equals("1.0")){
                        tvAddMore.setVisibility(View.GONE);
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    }else{
                        tvAddMore.setVisibility(View.VISIBLE);
                    }
                    // Same Gson round trip as in InsertLambda, so optString and optInt work on
                    // values that Gson may hold as numbers or strings.
                    final JSONObject jsonObject = new JSONObject(new Gson().toJson(ListData.get(position), java.util.Map.class));

                    String sTemp1 = "";

                    String foll = jsonObject.optString("followDescription");
                    String durationType = jsonObject.optString("followDurationSpan");

                    // Chooses singular or plural unit text; for follow 3 with span "m" the first
                    // line reads "Follow for 3 Months", and for follow 1 with span "d" it reads
                    // "Follow for 1 Day". A non-numeric follow reads as 0.
                    if (jsonObject.optInt("follow") == 1) {
                        if (durationType.equals("d")) {
                            durationType = "Day";
                        } else if (durationType.equals("m")) {
                            durationType = "Month";
                        } else if (durationType.equals("y")) {
                            durationType = "Year";
                        }
                    } else {
                        if (durationType.equals("d")) {
                            durationType = "Days";
                        } else if (durationType.equals("m")) {
                            durationType = "Months";
                        } else if (durationType.equals("y")) {
                            durationType = "Years";
                        }
                    }

                    sTemp1 = "Follow for " + jsonObject.optInt("follow") + " " + durationType;

                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(sTemp1);
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(foll);

                    // The round label image is drawn from the follow value as text.
                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(jsonObject.optString("follow")));

                    viewHolder.view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                        }
                    });

                    // The menu icon opens an Edit/Delete popup for this row.
                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //creating a popup menu
                            PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        switch (item.getItemId()) {
                                            case R.id.edit:
                                                addLayout.setVisibility(View.VISIBLE);
                                                tvAddMore.setVisibility(View.GONE);
                                                // getAdapterPosition gives the row's current index
                                                // when the menu is clicked, not the index it had
                                                // when it was bound, so it still points at the right
                                                // ListData entry after other rows change.
                                                updateFlag = holder.getAdapterPosition();
                                                etName.setText(jsonObject.optString("follow"));
                                                etDescription.setText(jsonObject.optString("followDescription"));
                                                // Spinner positions 1, 2 and 3 match "Day", "Month"
                                                // and "Year" in durationType; other span values
                                                // leave the spinner where it was.
                                                if (jsonObject.optString("followDurationSpan").equals("d")) {
                                                    spinnerDurationType.setSelection(1);
                                                } else if (jsonObject.optString("followDurationSpan").equals("m")) {
                                                    spinnerDurationType.setSelection(2);
                                                } else if (jsonObject.optString("followDurationSpan").equals("y")) {
                                                    spinnerDurationType.setSelection(3);
                                                }

                                                break;
                                            case R.id.delete:
                                                // The empty string is passed for followId;
                                                // DeleteLambda reads the ID from ListData at the
                                                // given position.
                                                DeleteLambda(holder.getAdapterPosition(), "");
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false tells the popup the click was not consumed.
                                    return false;
                                }
                            });
                            popup.inflate(R.menu.itemclick);
                            popup.show();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Deletes the row at position on the server, then removes it locally and shifts updateFlag so
     * any pending edit still targets the same row.
     */
    public void DeleteLambda(final int position, String followId) {

        HashMap<String, Object> data = new HashMap<String, Object>();
        try{
            JSONObject jsonObject = new JSONObject(new Gson().toJson(ListData.get(position), java.util.Map.class));
                        // optInt turns a stored number such as 12.0, or a numeric string from
                        // last_id, into the integer ID.
                        data.put("followID", jsonObject.optInt("followID"));

        data.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);


        } catch(
        JSONException e)

        {
            e.printStackTrace();
        }

        String UrlAppendhere = "";
        UrlAppendhere = Services.mainUrl;
        String methodName = "deleteFollowUp";
        // Free prescriptions use the free URL and delete method, as in the other calls.
        if(((PatientLoginMainActivity) getActivity()).isFreePrescription ==1)

        {
            UrlAppendhere = Services.mainUrlFree;
            methodName = "deleteFollowUpFree";
        }

        new CallService(UrlAppendhere, methodName, true,1, new JSONObject(data),getActivity(),new VolleyMethods()

        {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject tempJsonObj = new JSONObject(response.toString());

                    if (tempJsonObj.has("description") && tempJsonObj.get("description").toString().equals("Invalid token")) {
                            PatientLoginMainActivity.tokenExpired = true;
                        } else if (tempJsonObj.has("Description") && tempJsonObj.get("Description").toString().equals("Invalid token")) {
                            PatientLoginMainActivity.tokenExpired = true;
                        }
                        if (PatientLoginMainActivity.tokenExpired) {
                            ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                            return;
                        }


                        // Local removal happens only after the server confirms; a failed or
                        // unconfirmed delete leaves the list as it was.
                        if (tempJsonObj.get("Description").equals("sucess")) {
                            ListData.remove(position);
                            // Example: editing index 2 and deleting index 0 moves updateFlag to 1,
                            // still the same row; deleting the edited row itself drops edit mode.
                            if (updateFlag == position) {
                                updateFlag = -1;
                            } else if (updateFlag > position) {
                                updateFlag--;
                            }
                            adapter.notifyDataSetChanged();
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Followup Deleted");
                            etName.setText("");
                            etDescription.setText("");
                            spinnerDurationType.setSelection(0);

                            // Deleting the last row reopens the entry form and hides "add more".
                            if (ListData.size() < 1) {
                                addLayout.setVisibility(View.VISIBLE);
                                tvAddMore.setVisibility(View.GONE);
                            }
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Binds the spinner from mFragView and fills it with the placeholder followed by the three
     * units.
     */
    public void AddSpinnerDurationType() {
        spinnerDurationType = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerDurationType);

        durationType = new ArrayList<>();
        // Placeholder at index 0; InsertData rejects any selection below 1.
        durationType.add("Duration Type");
        durationType.add("Day");
        durationType.add("Month");
        durationType.add("Year");


        // view_layout3 lays out the closed spinner and view_layout4 its drop-down rows.
        ArrayAdapter<String> adapterQuantity = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, durationType);
        adapterQuantity.setDropDownViewResource(R.layout.view_layout4);
        spinnerDurationType.setAdapter(adapterQuantity);
    }
    /**
     * Does nothing until isLoadData is true, so the progress card stays up until the first fetch
     * answers.
     */
    public void setLayoutVisibility() {
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }

}

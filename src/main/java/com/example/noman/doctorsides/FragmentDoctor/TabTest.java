/*
 * Shows and edits the tests attached to one prescription, inside a fragment hosted by
 * PatientLoginMainActivity. The first time the view is created, it fills the test-type spinner,
 * requests the prescription's tests from the server and binds the current list to the
 * RecyclerView. When the response arrives, it replaces ListData and rebinds. Add, edit and delete
 * each send a CallService request, and the success callback updates ListData in place and
 * refreshes the adapter. updateFlag is the shared mode switch: -1 means the form adds a test, and
 * any other value is the list index being edited.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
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
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TabTest extends ParentFragment {
    @view
    public AppCompatEditText etName;
    @view
    public AppCompatTextView tvAdd;
    @view
    public AppCompatTextView tvCancel;
    @view
    public AppCompatTextView tvAddMore;
    @view
    public TextInputLayout tiName;
    @view
    public LinearLayout mainLayout;
    @view
    public CardView centerProgressCard;
    @view
    public LinearLayout addLayout;
    @view
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    @view
    public AppCompatSpinner spinnerTestType;
    /**
     * Rows shown by the adapter, each a map with testName, testCategory and, once saved, testID.
     * The adapter holds this list reference, so assigning a new list needs FillList again, as
     * CallLambda does.
     */
    public ArrayList<HashMap<String, Object>> ListData = new ArrayList<>();
    public RecyclerAdapterWithInterface adapter;
    /**
     * Stays true only until the first onCreateView finishes; later calls return the same
     * mFragView, so the loaded rows and form state survive coming back to the tab.
     */
    public boolean viewCreated = true;
    /**
     * -1 puts the form in add mode; a value of 0 or more is the ListData index that InsertLambda
     * overwrites on success.
     */
    public int updateFlag = -1;
    ArrayList<HashMap<String, String>> recyclerViewData;
    ArrayList<String> testType;
    /**
     * Filled from the form by InsertData and read by InsertLambda when it builds the request.
     */
    String Name = "", Type = "";
    /**
     * Set once a load response or error has arrived, so setLayoutVisibility can swap the progress
     * card for the content.
     */
    boolean isLoadData = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The whole setup runs once per fragment instance; every call still updates the activity's
        // toolbar title and emergency flag below.
        if (viewCreated == true) {
            mFragView = inflater.inflate(R.layout.tab_tests, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            // Requires the arguments to hold a prescriptionSubmitted string; the value "1.0" marks
            // a prescription whose add controls stay hidden.
            if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                tvAddMore.setVisibility(View.GONE);
            }
            // Both add controls start hidden; FillList and the row binding decide what to show
            // once the list contents are known.
            addLayout.setVisibility(View.GONE);
            tvAddMore.setVisibility(View.GONE);
            // The spinner is filled before any row can be edited, because the edit menu looks up
            // categories in testType. CallLambda is asynchronous, so FillList first binds the
            // empty list and the response rebinds it later.
            AddSpinnerDurationType();
            CallLambda();
            FillList();
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Tests");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }

    @onClick
    public void tvAddMore() {
        // Resets to add mode so that tvAdd inserts a new test rather than overwriting the row last
        // chosen for editing.
        updateFlag = -1;
        etName.setText("");
        spinnerTestType.setSelection(0);
        etName.requestFocus();
        addLayout.setVisibility(View.VISIBLE);
        tvAddMore.setVisibility(View.GONE);
    }

    @onClick
    public void tvCancel() {
        // Leaving the form also leaves edit mode, so a later Add more starts clean.
        updateFlag = -1;
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }

    @onClick
    public void tvAdd() {
        InsertData();
    }

    public void InsertData() {
        Name = etName.getText().toString();
        // Position 0 is the "Select Type" placeholder, so any position below 1 means no real type
        // was picked; for example, "Pathology" at position 1 passes this check.
        Type = testType.get(spinnerTestType.getSelectedItemPosition());
        if (spinnerTestType.getSelectedItemPosition() < 1) {
            showToast("Select Test Type");

        } else if (isEntered(Name) == false) {
            tiName.setError("Enter Test Name");
            etName.requestFocus();
        } else {
            // The error is cleared before the request, so a form that was rejected earlier does
            // not keep showing the message after a valid submit.
            removeError(tiName);
            InsertLambda();
        }
    }

    /**
     * Builds two maps from the same form values. dataForList becomes the local row on success.
     * requestMap also carries prescriptionID and the shared credential entries for the server.
     */
    public void InsertLambda() {
        final HashMap<String, Object> dataForList = new HashMap<>();
        final HashMap<String, Object> requestMap = new HashMap<>();
        dataForList.put("testName", Name);
        dataForList.put("testCategory", Type);
        requestMap.put("testName", Name);
        requestMap.put("testCategory", Type);
        requestMap.put("prescriptionID", getArguments().getString("prescriptionID"));
        requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String url = Services.mainUrl;
        String methodName = "";
        // The edit path reads the existing testID from the row at updateFlag and puts it in both
        // maps, so the replaced row can still be edited or deleted later.
        if (updateFlag >= 0) {
            try {
                // The row is converted through Gson into a JSONObject, so optString returns the id
                // as text whether the server sent it as a number or a string.
                JSONObject dataObj = new JSONObject(new Gson().toJson(ListData.get(updateFlag), Map.class));
                requestMap.put("testID", dataObj.optString("testID"));
                dataForList.put("testID", dataObj.optString("testID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A free prescription uses the other base URL and the "Free" variant of each method
            // name; the same choice is repeated in CallLambda and DeleteLambda.
            if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
                url = Services.mainUrlFree;
                methodName = "updateTestFree";
            } else {
                methodName = "updateTest";
            }

        } else {
            if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
                url = Services.mainUrlFree;
                methodName = "insertTestFree";
            } else {
                methodName = "insertTest";
            }
        }
        new CallService(url, methodName, true, 1, new JSONObject(requestMap), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The server may send the key as description or Description. Either one
                    // holding "Invalid token" sets the activity's static flag, and while that flag
                    // is true the response is dropped after the message is shown.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // The list is changed only when Description equals "sucess". Any other reply
                    // leaves the list and the open form untouched.
                    if (jsonObject.get("Description").equals("sucess")) {
                        if (updateFlag >= 0) {
                            // In edit mode the row at the edited index is replaced with the new
                            // values, and the form returns to add mode.
                            ListData.set(updateFlag, dataForList);
                            updateFlag = -1;
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Test Updated");

                        } else {
                            // A new row takes its id from last_id in the reply, so a delete or
                            // edit on it can send the right testID.
                            String latestID = jsonObject.get("last_id").toString();
                            dataForList.put("testID", latestID);
                            ListData.add(dataForList);
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Test Added");
                        }
                        // On success the form is cleared and closed, and Add more is shown again.
                        adapter.notifyDataSetChanged();
                        etName.setText("");
                        spinnerTestType.setSelection(0);
                        etName.requestFocus();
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
     * Loads every test for the prescription given in the fragment arguments, using the same
     * credential entries and free/paid endpoint choice as the write calls.
     */
    public void CallLambda() {
        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("prescriptionID", getArguments().getString("prescriptionID"));
        requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String url = Services.mainUrl;
        String methodName = "";
        if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
            url = Services.mainUrlFree;
            methodName = "getTestsFree";
        } else {
            methodName = "getTests";
        }

        new CallService(url, methodName, false, 1, new JSONObject(requestMap), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // A reply of any content ends the loading state, so the progress card is
                    // hidden before the data is parsed.
                    isLoadData = true;
                    setLayoutVisibility();
                    // The TypeToken keeps the generic element type, so Gson builds a list of maps
                    // matching ListData.
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    ArrayList<HashMap<String, Object>> listdata = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), listType);
                    // A null or empty data array keeps the list bound in onCreateView, which
                    // leaves an empty prescription showing the add form.
                    if (listdata != null && listdata.size() != 0) {
                        ListData = listdata;
                        FillList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error also ends the loading state; the toast is skipped when the
                // fragment is no longer attached to an activity.
                isLoadData = true;
                setLayoutVisibility();
                if (getActivity() != null) showToast("Check your Internet Connection");
            }
        });

    }

    /**
     * Builds a new adapter over ListData and attaches it with a vertical LinearLayoutManager, so
     * it must run again whenever ListData is reassigned.
     */
    void FillList() {
        if (ListData == null) {
            showToast("Check your Internet Connection");
        }

        // With no rows, the form opens directly for an unsubmitted prescription, and Add more is
        // hidden because the form is already visible.
        if (ListData.size() < 1) {
            if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                addLayout.setVisibility(View.GONE);
            } else {
                addLayout.setVisibility(View.VISIBLE);
            }
            tvAddMore.setVisibility(View.GONE);

        }
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_referrals, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder1, int position) {
                final ViewHolder holder = (ViewHolder) holder1;
                try {
                    // Binding any row hides the form and shows Add more (unless submitted), so the
                    // form opens by itself only when the list has no rows.
                    addLayout.setVisibility(View.GONE);
                    if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                        tvAddMore.setVisibility(View.GONE);
                        // For a submitted prescription the per-row menu icon is hidden, so edit
                        // and delete are reachable only while it is still unsubmitted.
                        holder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    } else {
                        tvAddMore.setVisibility(View.VISIBLE);
                    }
                    // Each row is read through a JSONObject. If testCategory or testName is
                    // missing, getString throws, the exception is caught below and the row stays
                    // partly bound.
                    final JSONObject dataObj = new JSONObject(new Gson().toJson(ListData.get(position), Map.class));
                    holder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(dataObj.getString("testCategory"));
                    holder.vhTextViews.get(getString(R.string.tvCity)).setText(dataObj.getString("testName"));
                    holder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(dataObj.optString("testName")));
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    holder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(getActivity(), holder.vhImageViews.get(getString(R.string.ivMore)));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {

                                    try {
                                        switch (item.getItemId()) {
                                            case R.id.delete:
                                                // The row position is read when the menu item is
                                                // chosen, not when the row was bound, so it matches
                                                // the list at the moment of the click.
                                                DeleteLambda(holder.getAdapterPosition(), "");
                                                break;
                                            case R.id.edit:
                                                // Edit mode records the row index, opens the form
                                                // and fills it. The spinner is set by the category's
                                                // index in testType, so "Radiology" selects position
                                                // 2.
                                                updateFlag = holder.getAdapterPosition();
                                                addLayout.setVisibility(View.VISIBLE);
                                                tvAddMore.setVisibility(View.GONE);
                                                etName.setText(dataObj.optString("testName"));
                                                spinnerTestType.setSelection(testType.indexOf(dataObj.optString("testCategory")));
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Returning false reports the menu click as not handled; both
                                    // actions have already run by then.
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
     * Shows one test in a dialog with its category, name, date and an image loaded from testURL.
     */
    public void showDetail(JSONObject dataObj) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Test Detail");
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialogue_test_detail, null);
        final AppCompatImageView ivProfile = (AppCompatImageView) view.findViewById(R.id.ivProfile);
        final AppCompatTextView nameTv = (AppCompatTextView) view.findViewById(R.id.nameTv);
        final AppCompatTextView testName = (AppCompatTextView) view.findViewById(R.id.testName);
        final AppCompatTextView testDate = (AppCompatTextView) view.findViewById(R.id.testDate);


        // optString returns an empty string for a missing key, so only a URL longer than 10
        // characters is loaded; spaces become '+' before Picasso fetches it, and anything shorter
        // gets the document placeholder.
        if (dataObj.optString("testURL") != null && dataObj.optString("testURL").length() > 10) {
            Picasso.with(getActivity()).load(dataObj.optString("testURL").replace(" ", "+")).into(ivProfile);
        } else {
            ivProfile.setImageResource(R.drawable.document);
        }
        nameTv.setText("Test Category: " + dataObj.optString("testCategory"));
        testName.setText("Test Name: " + dataObj.optString("testName"));
        testDate.setText("Date: " + dataObj.optString("testDate"));
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Deletes the row at pos on the server and removes it locally only when the server reports
     * success.
     */
    public void DeleteLambda(final int pos, String id) {
        HashMap<String, Object> requestMap = new HashMap<>();
        try {
            JSONObject dataObj = new JSONObject(new Gson().toJson(ListData.get(pos), Map.class));
            // The id is sent as an int: optInt turns "42" into 42 and gives 0 for a missing or
            // non-numeric value.
            requestMap.put("testID", dataObj.optInt("testID"));
            requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If reading the row fails, the credential entries are never added and the request is sent
        // with an empty or partial map.
        String url = Services.mainUrl;
        String methodName = "";
        if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
            url = Services.mainUrlFree;
            methodName = "deleteTestFree";
        } else {
            methodName = "deleteTest";
        }
        new CallService(url, methodName, true, 1, new JSONObject(requestMap), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    if (jsonObject.get("Description").equals("sucess")) {
                        // Removes by the position captured when the request was sent. Edit mode is
                        // also reset so that a pending edit index cannot point past the shortened
                        // list.
                        ListData.remove(pos);
                        updateFlag = -1;
                        adapter.notifyDataSetChanged();
                        ((PatientLoginMainActivity) getActivity()).showSnackBar("Deleted");
                        etName.setText("");
                        spinnerTestType.setSelection(0);
                        // When the last row is deleted, the form opens as it does for an empty
                        // load. Delete is only offered for unsubmitted prescriptions, so the
                        // submitted check is not repeated.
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
     * Has an effect only after isLoadData is set by a load reply or error; before that the
     * progress card stays visible.
     */
    public void setLayoutVisibility() {
        if (isLoadData == true) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 holds the "Select Type" placeholder and positions 1 to 3 hold the real
     * categories. InsertData rejects 0, and the edit menu maps a saved category back to its
     * position.
     */
    public void AddSpinnerDurationType() {
        testType = new ArrayList<String>();
        testType.add("Select Type");
        testType.add("Pathology");
        testType.add("Radiology");
        testType.add("Others");
        // This local spinner adapter is separate from the RecyclerView adapter field of the same
        // name.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.view_layout3, testType);
        adapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerTestType.setAdapter(adapter);
    }
}

/*
 * Shows, adds, edits and deletes the provisional diagnoses of one prescription, reading the
 * prescription id and its submitted state from the fragment arguments. On first creation it
 * fetches the list from the server (CallLambda) and binds it to a RecyclerView (FillList). The
 * inline form then sends an insert or an update (InsertData, InsertLambda), and each row's popup
 * menu either loads the row into that form or deletes it (DeleteLambda). All of these share
 * ListData, the adapter over it, and updateFlag, which marks the row being edited. Every request
 * picks the free or regular URL and method name from the activity's isFreePrescription.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public class TabDiagnosis extends ParentFragment {
    @view
    public AppCompatEditText etDiagnosis;
    @view
    public LinearLayout mainLayout, addLayout;
    @view
    public CardView centerProgressCard;
    @view
    public TextInputLayout tiDiagnosis;
    @view
    public AppCompatTextView tvAdd, tvCancel, tvAddMore;
    @view
    public RecyclerView recyclerView, listDiagnosis;
    public RecyclerAdapterWithInterface adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Index into ListData of the row the form is editing, or -1 when the next submit should
     * insert. For example, choosing Edit on the third row sets it to 2, and a successful update
     * resets it to -1.
     */
    public int updateFlag = -1;
    /**
     * Rows as parsed from the server, keyed by "diagnosisDescription" and "diagnosisID".
     * CallLambda swaps in a new list, so FillList must build a new adapter after that.
     */
    public ArrayList<HashMap<String, Object>> ListData = new ArrayList<>();
    /**
     * Cleared after the first inflation, so later onCreateView calls return the same mFragView
     * with its list and form state intact.
     */
    public boolean viewCreated = true;
    String Diagnosis = "";
    boolean isLoadData = true;
    String doctorID;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, final ViewGroup paramViewGroup, Bundle paramBundle) {
        super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
        // Everything inside runs once per fragment instance. A later call skips this block and
        // only resets the toolbar below.
        if (viewCreated) {
            mFragView = paramLayoutInflater.inflate(R.layout.tab_diagnosis, paramViewGroup, false);
            // The @view fields are first read after this call, so it must stay ahead of the
            // recyclerView line.
            initAnnotation(this);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            // The arguments must carry "prescriptionSubmitted" and "prescriptionID". A submitted
            // prescription is marked by the string "1.0", and it hides every add control.
            if (getArguments().getString("prescriptionSubmitted").equals("1.0"))
                tvAddMore.setVisibility(View.GONE);
            // CallLambda only starts an asynchronous request. FillList runs right away over the
            // still-empty ListData, so the empty-state form and an adapter exist before any
            // response arrives.
            CallLambda();
            FillList();
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Provisional Diagnosis");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;

    }

    @onClick
    public void tvAddMore() {
        // Resets any abandoned edit so that this submit inserts a new row instead of overwriting
        // one.
        updateFlag = -1;
        etDiagnosis.setText("");
        etDiagnosis.requestFocus();
        addLayout.setVisibility(View.VISIBLE);
        tvAddMore.setVisibility(View.GONE);
    }

    @onClick
    public void tvCancel() {
        // updateFlag is left as is. It is only reset by tvAddMore or by a successful update.
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }

    @onClick
    public void tvAdd() {
        InsertData();
    }

    public void InsertData() {
        // Kept in the Diagnosis field because InsertLambda builds its request from it rather than
        // from the text box.
        Diagnosis = etDiagnosis.getText().toString();
        // If isEntered rejects the text, the error is shown and no request is sent.
        if (!isEntered(Diagnosis)) {
            tiDiagnosis.setError("Enter Diagnosis");
            etDiagnosis.requestFocus();
            return;
        }
        removeError(tiDiagnosis);
        InsertLambda();
    }

    public void InsertLambda() {
        // data is the request body, and dataForList becomes the local row once the server reports
        // success. Both carry the same description.
        final HashMap<String, Object> dataForList = new HashMap<>();
        HashMap<String, Object> data = new HashMap<>();
        dataForList.put("diagnosisDescription", Diagnosis);
        data.put("diagnosisDescription", Diagnosis);
        data.put("diagnosisPrescriptionID", getArguments().getString("prescriptionID"));
        // The shared credential fields are merged into every request body.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String mainUrl = Services.mainUrl;
        String methodName = "";
        // A non-negative updateFlag selects an update of that row. Otherwise a new diagnosis is
        // inserted.
        if (updateFlag >= 0) {
            try {
                // The row is round-tripped through Gson into a JSONObject so optInt can read the
                // id. optInt handles both the Double that Gson gives for loaded rows and the
                // String stored for rows added here, and yields 0 when the key is missing.
                data.put("diagnosisID", new JSONObject(new Gson().toJson(ListData.get(updateFlag), Map.class)).optInt("diagnosisID"));
                dataForList.put("diagnosisID", data.get("diagnosisID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (((PatientLoginMainActivity)getActivity()).isFreePrescription == 1) {
                mainUrl = Services.mainUrlFree;
                methodName = "updateDiagnosisfree";
            } else
                methodName = "updateDiagnosis";
        } else {
            if (((PatientLoginMainActivity)getActivity()).isFreePrescription == 1) {
                mainUrl = Services.mainUrlFree;
                methodName = "insertDiagnosisfree";
            } else
                methodName = "insertDiagnosis";
        }
        new CallService(mainUrl, methodName, true, 1, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json2 = new JSONObject(response.toString());
                    // The token error may come under either key casing. Once the static flag is
                    // set it is not cleared in this class, so every later response here stops at
                    // the message.
                    if (json2.has("description") && json2.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json2.has("Description") && json2.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Success means Description equals "sucess" exactly. If Description is
                    // missing, get throws and the catch below leaves the form open.
                    if (json2.get("Description").equals("sucess")) {
                        if (updateFlag >= 0) {
                            // The edited row is replaced by a map holding its description and
                            // diagnosisID.
                            ListData.set(updateFlag, dataForList);
                            updateFlag = -1;
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Diagnosis Updated");
                        } else {
                            // The new row's server id is stored under the "diagnosisID" key.
                            String lastId = json2.get("last_id").toString();
                            dataForList.put("diagnosisID", lastId);
                            ListData.add(dataForList);
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Diagnosis Added");
                        }
                        // Rebinds every row. Binding also hides the form and sets tvAddMore, and
                        // the three lines after this repeat that for the case of an empty list.
                        adapter.notifyDataSetChanged();
                        etDiagnosis.setText("");
                        addLayout.setVisibility(View.GONE);
                        tvAddMore.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Swaps the progress card for the main layout. It is called on both success and network error
     * so the spinner never stays up.
     */
    public void setLayoutVisibility() {
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the prescription's diagnoses. The body holds only strings: the prescription id plus
     * the credential fields.
     */
    public void CallLambda() {
        HashMap<String, String> Data = new HashMap<>();
        Data.put("prescriptionID", getArguments().getString("prescriptionID"));
        Data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String mainUrl = Services.mainUrl;
        String methodName = "";
        if (((PatientLoginMainActivity)getActivity()).isFreePrescription==1) {
            mainUrl= Services.mainUrlFree;
            methodName="getDiagnosisFree";
        }
        else
            methodName="getDiagnosis";
        new CallService(mainUrl, methodName, false, 1, new JSONObject(Data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // The layout is revealed before parsing, so an empty or malformed "data" array
                    // still leaves the screen usable.
                    isLoadData = true;
                    setLayoutVisibility();
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    // Gson parses the array into generic maps, where numeric ids become Double
                    // values.
                    ArrayList<HashMap<String, Object>> list = new Gson().fromJson(json.getJSONArray("data").toString(), listType);
                    // An empty or null result keeps the existing list and adapter, so the
                    // empty-state form from the first FillList stays visible.
                    if (list == null || list.size() == 0)
                        return;
                    // Replaces the list reference, and FillList then builds a new adapter over it.
                    ListData = list;
                    FillList();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                setLayoutVisibility();
            }
        });
    }

    void FillList() {
        // This branch only shows a toast, and the size check below still reads ListData.
        if (ListData == null) {
            showToast("Check your Internet Connection");
        }
        // With no rows, the entry form opens directly (unless the prescription is submitted) and
        // the "add more" link is hidden.
        if (ListData.size() < 1) {
            if (getArguments().getString("prescriptionSubmitted").equals("1.0"))
                addLayout.setVisibility(View.GONE);
            else
                addLayout.setVisibility(View.VISIBLE);
            tvAddMore.setVisibility(View.GONE);
        }
        // A new adapter and layout manager are created on each call. Rows are rendered through the
        // callback below, using the custom_diagnosis layout.
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_diagnosis, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                final String Description;
                JSONObject json = null;
                try {
                    // Any bound row means the list is not empty, so binding closes the form. This
                    // is why a successful add or edit leaves only the "add more" link showing.
                    addLayout.setVisibility(View.GONE);
                    if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                        tvAddMore.setVisibility(View.GONE);
                        // On a submitted prescription the per-row menu is hidden, so rows cannot
                        // be edited or deleted.
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    } else
                        tvAddMore.setVisibility(View.VISIBLE);
                    json = new JSONObject(new Gson().toJson(ListData.get(position), Map.class));
                    // optString yields an empty string when the row has no description.
                    Description = json.optString("diagnosisDescription");
                    {
                        viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(Description + "");
                        // The label image is built from the description text.
                        viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(Description + ""));
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                PopupMenu popup = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        try {
                                            switch (item.getItemId()) {
                                                case R.id.edit: {
                                                    addLayout.setVisibility(View.VISIBLE);
                                                    tvAddMore.setVisibility(View.GONE);
                                                    // The position is read at click time, not at bind
                                                    // time, so it stays correct after earlier rows are
                                                    // removed. If it is RecyclerView.NO_POSITION (-1),
                                                    // the next submit is treated as an insert.
                                                    updateFlag = holder.getAdapterPosition();
                                                    // Fills the form with the description captured when
                                                    // this row was bound.
                                                    etDiagnosis.setText(Description);
                                                    break;
                                                }
                                                case R.id.delete: {
                                                    // If the adapter position is -1, ListData.get throws
                                                    // and the catch below swallows it, so nothing is
                                                    // sent.
                                                    DeleteLambda(holder.getAdapterPosition(), "");
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        return false;
                                    }
                                });
                                popup.inflate(R.menu.itemclick);
                                popup.show();
                            }
                        });
                    }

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
     * Captures the row object itself so the success handler can find it again after other deletes
     * or reloads have shifted indices.
     */
    public void DeleteLambda(final int position, String tag) {
        final HashMap<String, Object> row = ListData.get(position);
        HashMap<String, Object> Data = new HashMap<>();
        JSONObject json;
        try {
            json = new JSONObject(new Gson().toJson(ListData.get(position), Map.class));
            // optInt sends 0 when the row has no id.
            Data.put("diagnosisID", json.optInt("diagnosisID"));
            Data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String mainUrl = Services.mainUrl;
        String methodName = "";
        if (((PatientLoginMainActivity)getActivity()).isFreePrescription==1) {
            mainUrl= Services.mainUrlFree;
            methodName="deleteDiagnosisFree";
        }
        else
            methodName="deleteDiagnosis";
        // Sent with only the id and the credentials. The local row is removed only after the
        // server confirms.
        new CallService(mainUrl, methodName, true, 1, new JSONObject(Data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity)  getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    if (json.get("Description").equals("sucess")) {
                        // The row is looked up again, since earlier deletes may have shifted it.
                        int index = ListData.indexOf(row);
                        if (index >= 0) {
                            ListData.remove(index);
                            // Keeps updateFlag on the same row. For example, while editing index
                            // 3, deleting index 1 moves it to 2, and deleting index 3 itself
                            // cancels the edit.
                            if (index < updateFlag)
                                updateFlag--;
                            else if (index == updateFlag)
                                updateFlag = -1;
                        }
                        adapter.notifyDataSetChanged();
                        ((PatientLoginMainActivity) getActivity()).showSnackBar("Diagnosis Deleted");
                        etDiagnosis.setText("");
                        // The list is now empty, so the entry form reopens. Deletion is only
                        // offered when the prescription is not submitted.
                        if (ListData.size() < 1) {
                            addLayout.setVisibility(View.VISIBLE);
                            tvAddMore.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    @Override
    public void onStop() {
        // Lifecycle hooks below only log. They keep no state and release nothing.
        super.onStop();
        Log.i("Diagnosis ", "Stop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Diagnosis ", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("Diagnosis ", "onDetach");
    }

}

/*
 * Shows the referrals of one prescription in a list and lets the user add, edit and delete them
 * through an inline form, syncing each change with a remote service. onCreateView inflates once,
 * binds the annotated views, starts the fetch in CallLambda and binds the still-empty list with
 * FillList. When the fetch returns, ListData is replaced and FillList runs again. InsertData
 * validates the form and hands off to InsertLambda, which adds or updates depending on updateFlag.
 * DeleteLambda removes a row and keeps updateFlag aligned. Every request chooses a Free endpoint
 * on mainUrlFree when the activity's isFreePrescription is 1, and a prescriptionSubmitted argument
 * of "1.0" hides the editing controls.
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

public class TabReferrals extends ParentFragment {

    /*views start*/
    @view
    public RecyclerView recyclerView;
    @view
    public TextInputLayout tiName;
    @view
    public AppCompatEditText etName;
    @view
    public AppCompatEditText etDescription;
    @view
    public AppCompatTextView tvAddMore;
    @view
    public AppCompatTextView tvAdd;
    @view
    public AppCompatTextView tvCancel;
    @view
    public LinearLayout addLayout;
    @view
    public LinearLayout mainLayout;
    @view
    public CardView centerProgressCard;
    @view
    public TextInputLayout tiDescription;
    /*views end*/


    public RecyclerAdapterWithInterface adapter;
    ArrayList<HashMap<String, String>> recyclerViewData;
    public LinearLayoutManager layoutManager;
    /**
     * Rows shown by the adapter, each a map with the keys refferellName, refferellDescription and
     * refferellID. Indexes into this list are what updateFlag and DeleteLambda use. CallLambda
     * swaps in a new list object, which is why FillList must then build a new adapter.
     */
    public ArrayList<HashMap<String, Object>> ListData = new ArrayList<>();


    /**
     * Starts true and is cleared after the first inflate, so coming back to this fragment reuses
     * mFragView without fetching again; only the toolbar title and showEmergency are set on every
     * call.
     */
    boolean viewCreated = true;


    /**
     * -1 means the form adds a new referral; a value of 0 or more is the ListData index of the row
     * being edited. A successful update, add more, or deleting the edited row resets it to -1.
     */
    public int updateFlag = -1;

    /**
     * The last form values read by InsertData; InsertLambda builds both the request and the local
     * row from them, so InsertData has to run first.
     */
    String Name = "";
    String Description = "";


    /**
     * Set once the fetch has answered, whether with data or with a network error;
     * setLayoutVisibility waits for it before hiding the progress card.
     */
    boolean isLoadData = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.tab_referrals, container, false);
            // initAnnotation binds the @view fields from mFragView, so it must follow the inflate
            // and come before any view access below.
            initAnnotation(this);

            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

            // A submitted prescription is read-only, marked by the string "1.0"; the argument must
            // be present, since equals is called on it directly.
            if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                tvAddMore.setVisibility(View.GONE);
            }


            // Both controls start hidden whatever the flag says; FillList and the row binder
            // choose what to show once the row count is known.
            addLayout.setVisibility(View.GONE);
            tvAddMore.setVisibility(View.GONE);

            // The fetch answers later, so FillList right after it binds the current, initially
            // empty, list and shows the empty-state form; the fetch callback calls FillList again
            // with the loaded rows.
            CallLambda();
            FillList();

            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Referrals");
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }

    @onClick
    public void tvAddMore() {

        // Resetting updateFlag puts the shared form back into add mode, so the next tvAdd inserts
        // a row instead of overwriting the one last edited.
        updateFlag = -1;
        etName.setText("");
        etDescription.setText("");

        addLayout.setVisibility(View.VISIBLE);
        tvAddMore.setVisibility(View.GONE);

    }


    @onClick
    public void tvCancel() {

        // Only hides the form; updateFlag and the typed text are left as they are, and the edit
        // and add more actions set them again.
        addLayout.setVisibility(View.GONE);
        tvAddMore.setVisibility(View.VISIBLE);
    }


    @onClick
    public void tvAdd() {
        InsertData();
    }


    public void InsertData() {
        Name = etName.getText().toString();
        Description = etDescription.getText().toString();

        // Only the name is checked, and an empty description is sent as it is; when isEntered
        // rejects the name, no request is sent and focus moves to the name field.
        if (!isEntered(Name)) {
            tiName.setError("Enter Referral");
            etName.requestFocus();
        } else {
            removeError(tiName);
            removeError(tiDescription);
            InsertLambda();
        }
    }


    public void InsertLambda() {

        // dataForList becomes the local row on success, while hashMap is the request body and also
        // carries the prescription id and the shared credential fields.
        HashMap<String, Object> dataForList = new HashMap<>();
        HashMap<String, Object> hashMap = new HashMap<>();
        dataForList.put("refferellName", Name);
        dataForList.put("refferellDescription", Description);
        hashMap.put("refferellName", Name);
        hashMap.put("refferellDescription", Description);
        hashMap.put("refferellPrescriptionID", getArguments().getString("prescriptionID"));
        hashMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        String lambda = "insertRefferells";
        String baseUrl = Services.mainUrl;

        // In edit mode the body gets the refferells-spelled keys plus the row's id, read back by
        // turning the ListData row into a JSONObject through Gson; the insert keys stay in the
        // body as well.
        if (updateFlag >= 0) {
            try {
                JSONObject object = new JSONObject(new Gson().toJson(ListData.get(updateFlag), Map.class));
                hashMap.put("refferellsName", Name);
                hashMap.put("refferellsDescription", Description);
                hashMap.put("refferellsID", object.optString("refferellID"));
                // keep the id so the updated row can still be edited or deleted
                dataForList.put("refferellID", object.optString("refferellID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // There are four endpoints: insert or update, each with a Free variant on mainUrlFree.
            // For example, editing row 2 of a free prescription sends updateRefferellsFree to
            // mainUrlFree.
            lambda = "updateRefferells";

            if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
                baseUrl = Services.mainUrlFree;
                lambda = "updateRefferellsFree";
            }
        } else {
            if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
                baseUrl = Services.mainUrlFree;
                lambda = "insertRefferellsFree";
            }
        }


        // The list and form change only when Description equals "sucess"; any other reply, or an
        // exception while parsing, leaves them as they were.
        VolleyMethods callback = new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonObject = null;
                try {
                    // The invalid token reply is recognised under both the description and
                    // Description keys.
                    jsonObject = new JSONObject(response.toString());
                    /*if token expire*/
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    // tokenExpired is a static field of the activity shared across screens; while
                    // it is true this handler shows the invalid token message and applies nothing.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    /*if token expire ends*/

                    if (jsonObject.get("Description").equals("sucess")) {
                        if (updateFlag >= 0) {
                            // updateFlag is read when the reply arrives, not when the request was
                            // sent, and DeleteLambda shifts it so it keeps pointing at the same
                            // row.
                            ListData.set(updateFlag, dataForList);
                            updateFlag = -1;
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Referral Updated");
                        } else {
                            // New rows take their id from the reply's last_id, which later edits
                            // and deletes read back as refferellID.
                            dataForList.put("refferellID", jsonObject.get("last_id").toString());
                            ListData.add(dataForList);
                            ((PatientLoginMainActivity) getActivity()).showSnackBar("Referral Added");
                        }//if else insert update


                        // The adapter holds this same ListData object, so a notify is enough here
                        // and no rebuild is needed.
                        adapter.notifyDataSetChanged();
                        etName.setText("");
                        etDescription.setText("");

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
        };
        new CallService(baseUrl, lambda, true, 1, new JSONObject(hashMap), getActivity(), callback);

    }


    /**
     * Loads the referrals for the prescriptionID argument, calling getRefferellsFree on
     * mainUrlFree when isFreePrescription is 1, and getRefferells on mainUrl otherwise.
     */
    public void CallLambda() {

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("prescriptionID", getArguments().getString("prescriptionID"));
        hashMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        String lambda = "getRefferells";
        String baseUrl = Services.mainUrl;


        if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
            baseUrl = Services.mainUrlFree;
            lambda = "getRefferellsFree";
        }

        VolleyMethods callback = new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    /*if token expire*/
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    /*if token expire ends*/

                    isLoadData = true;
                    // Runs before the rows are parsed, so the progress card goes away even when
                    // the data array turns out empty.
                    setLayoutVisibility();


                    // The anonymous TypeToken subclass keeps the generic type, so Gson returns a
                    // list of maps rather than untyped objects.
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    ArrayList<HashMap<String, Object>> list = (new Gson()).fromJson(jsonObject.getJSONArray("data").toString(), type);
                    // An empty result keeps the current list and the adapter already bound, so the
                    // empty-state form stays on screen.
                    if (list == null || list.size() == 0) return;
                    ListData = list;
                    // ListData now refers to a new list that the old adapter does not hold, so the
                    // adapter is built again.
                    FillList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error still reveals the main layout, showing whatever list was bound
                // before.
                isLoadData = true;
                setLayoutVisibility();
            }
        };
        new CallService(baseUrl, lambda, false, 1, new JSONObject(hashMap), getActivity(), callback);

    }


    /**
     * With no rows, shows the add form directly unless the prescription is submitted, then
     * attaches a new adapter over ListData with a vertical layout manager.
     */
    void FillList() {
        if (ListData == null) {
            showToast("Check your Internet Connection");
        }

        if (ListData.size() < 1) {
            if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                addLayout.setVisibility(View.GONE);
            } else {
                addLayout.setVisibility(View.VISIBLE);
            }
            tvAddMore.setVisibility(View.GONE);
        }
        // Every row bind hides the form and sets the add more link, which overrides the
        // empty-state layout chosen above as soon as any row is drawn.
        adapter = new RecyclerAdapterWithInterface(getActivity(), ListData, R.layout.custom_referrals, new FillAdapter() {
            @Override

            public void setonBindRecyclerView(final RecyclerView.ViewHolder holder, final int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    addLayout.setVisibility(View.GONE);
                    if (getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                        tvAddMore.setVisibility(View.GONE);
                        // Hiding the more icon removes the row's only way to reach edit and
                        // delete.
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);
                    } else {
                        tvAddMore.setVisibility(View.VISIBLE);
                    }


                    // Converting the row map to a JSONObject lets optString return an empty string
                    // for a missing key instead of throwing.
                    final JSONObject dataItem = new JSONObject(new Gson().toJson(ListData.get(position), Map.class));
                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(dataItem.optString("refferellName"));
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(dataItem.optString("refferellDescription"));

                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).
                            setImageDrawable(getTextDrawable(dataItem.optString("refferellName")));

                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });


                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popupMenu = new PopupMenu(getActivity(),
                                    viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(final MenuItem item) {
                                    try {
                                        switch (item.getItemId()) {
                                            case R.id.edit:
                                                addLayout.setVisibility(View.VISIBLE);
                                                tvAddMore.setVisibility(View.GONE);

                                                // getAdapterPosition is read at click time, so the
                                                // index follows the row even after earlier rows were
                                                // removed; the form is filled from dataItem,
                                                // captured at bind time.
                                                updateFlag = holder.getAdapterPosition();
                                                etName.setText(dataItem.optString("refferellName"));
                                                etDescription.setText(dataItem.optString("refferellDescription"));

                                                break;
                                            case R.id.delete:
                                                DeleteLambda(holder.getAdapterPosition(), "");
                                                break;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                            popupMenu.inflate(R.menu.itemclick);
                            popupMenu.show();
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // A new layout manager is set each time along with the new adapter.
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Deletes the row at position on the service, then removes it locally on a "sucess" reply. The
     * id is read with optInt, so a row without refferellID sends 0.
     */
    public void DeleteLambda(final int position, String num) {
        HashMap<String, Object> hashMap = new HashMap<>();
        try {
            hashMap.put("refferellID", new JSONObject(new Gson().toJson(ListData.get(position), Map.class)).optInt("refferellID"));
            hashMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String lambda = "deleteRefferells";
        String baseUrl = Services.mainUrl;


        // Same Free endpoint switch as in the fetch and insert requests.
        if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
            baseUrl = Services.mainUrlFree;
            lambda = "deleteRefferellsFree";
        }

        VolleyMethods callback = new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    /*if token expire*/
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    /*if token expire ends*/

                    if (jsonObject.get("Description").equals("sucess")) {
                        // position is the index captured when the menu item was clicked; removing
                        // it moves every later row down by one.
                        ListData.remove(position);
                        // Keeps updateFlag on the same row. For example, if index 3 is being
                        // edited and index 1 is deleted, it becomes 2; deleting the edited row
                        // itself returns the form to add mode.
                        if (updateFlag == position) {
                            updateFlag = -1;
                        } else if (updateFlag > position) {
                            updateFlag--;
                        }
                        adapter.notifyDataSetChanged();
                        ((PatientLoginMainActivity) getActivity()).showSnackBar("Referral Deleted");
                        // The form text is cleared after every successful delete.
                        etName.setText("");
                        etDescription.setText("");
                        // Deleting the last row brings back the empty-state form, as FillList
                        // shows for an empty list.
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
        };
        new CallService(baseUrl, lambda, true, 1, new JSONObject(hashMap), getActivity(), callback);
    }


    /**
     * Does nothing until the fetch has answered; until then the progress card stays in front of
     * the main layout.
     */
    public void setLayoutVisibility() {
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }
}

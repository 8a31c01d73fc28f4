/*
 * Lists the logged-in patient's credit transactions in pages of up to 25 rows, filtered by payment
 * method from a spinner and by an optional date. A spinner pick or a date edit first calls
 * hidOnFirstCall to reset paging and replace allData, then CallLambda posts a request for the
 * current page. The response is appended to allData and either builds the adapter through FillList
 * on page 0 or refreshes the existing one on later pages. FillList also installs a scroll listener
 * that asks for the next page once the last row is fully visible. pageNo, isEndData, isloading and
 * the identity of allData are the shared state that keeps these calls in step.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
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

import org.json.JSONObject;

public class BillingTransactions2CreditByPatient extends ParentFragment {

    @view
    public AppCompatSpinner spinnerType;
    @view
    public RecyclerView recyclerView;
    @view
    public ProgressBar progressBar;
    @view
    public AppCompatTextView tvEmpty;
    @view
    public AppCompatEditText etDate;
    @view
    public ProgressBar sideProgress;
    @view
    public AppCompatImageView ivRemove;
    public RecyclerAdapterWithInterface adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Holds every row loaded so far for the current query. Swapping in a new list marks older
     * in-flight requests as stale, because each callback compares its captured list with this
     * field.
     */
    public ArrayList<JSONObject> allData;
    /**
     * Set to false after the first build, so returning to this fragment reuses mFragView and its
     * listeners instead of inflating again.
     */
    public boolean viewCreated = true;
    public String selectedDate = "";
    /**
     * Zero-based page sent to the server; it is reset to 0 by hidOnFirstCall and raised by the
     * scroll listener.
     */
    int pageNo = 0;
    /**
     * Becomes true once a page returns fewer than 25 rows, which stops further scroll-triggered
     * requests.
     */
    boolean isEndData = false;
    boolean isloading = true;

    /*for spinner type filters*/
    ArrayList<String> filterType;
    /**
     * Last spinner index; CallAgain reuses it when only the date changes.
     */
    int selectedPosition;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation, binding and listener setup happen only once; later calls skip straight to
        // setting the toolbar title.
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_transactions2_credit_by_patient, container, false);

            initAnnotation(this);
            setHasOptionsMenu(true);


            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));


            AddSpinnerFilterType();
            // Android also reports the spinner's initial selection here, so this listener starts
            // the first load as well as later filter changes.
            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedPosition = spinnerType.getSelectedItemPosition();
                    hidOnFirstCall();
                    selectedDate = etDate.getText().toString();
                    // Position 0 is the "Search by Method" hint, which maps to type 6 and sends no
                    // method. Positions 1 to 5 map to the same type number, for example position 3
                    // gives type 3, "Wire Transfer".
                    if (selectedPosition == 0)
                        CallLambda(6);
                    else if (selectedPosition == 1)
                        CallLambda(1);
                    else if (selectedPosition == 2)
                        CallLambda(2);
                    else if (selectedPosition == 3)
                        CallLambda(3);
                    else if (selectedPosition == 4)
                        CallLambda(4);
                    else if (selectedPosition == 5)
                        CallLambda(5);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Any change to the date text, including clearing it through ivRemove, restarts the
            // list from page 0 with the current method filter.
            etDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    hidOnFirstCall();
                    CallAgain();

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });


            viewCreated = false;
        }


        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Credit");


        return mFragView;
    }

    /**
     * Re-issues the request for the current spinner filter and date, using the same
     * position-to-type mapping as the spinner listener. It does not reset paging, so the scroll
     * listener uses it to fetch the next pageNo.
     */
    public void CallAgain() {
        selectedDate = etDate.getText().toString();
        if (selectedPosition == 0)
            CallLambda(6);
        else if (selectedPosition == 1)
            CallLambda(1);
        else if (selectedPosition == 2)
            CallLambda(2);
        else if (selectedPosition == 3)
            CallLambda(3);
        else if (selectedPosition == 4)
            CallLambda(4);
        else if (selectedPosition == 5)
            CallLambda(5);
    }

    /**
     * Builds the request body and posts it to getInputBalanceDetail. type picks the payment method
     * filter, and pageNo and selectedDate are read from the fields at call time.
     */
    public void CallLambda(int type) {
        // This acts as the paging gate: it stays false until a successful response or an error
        // arrives, so scrolling cannot start a second request meanwhile. If the token has expired,
        // it stays false and paging stops.
        isloading = false;
        HashMap<String, Object> map = new HashMap<>();
        map.put("page", pageNo);
        map.put("patientID", PatientLoginMainActivity.doctorLoginID);
        PatientLoginMainActivity loginMainActivity = (PatientLoginMainActivity) getActivity();

        // Adds the activity's credential entries, so any key they share with the map is replaced
        // by the credential value.
        map.putAll(loginMainActivity.dataForCredentialsApproval);

        // An empty date string means no date filter, and the key is left out entirely.
        if (selectedDate.length() > 0)
            map.put("date", selectedDate);

        // any other type (6) sends no method filter
        if (type == 1) {
            map.put("method", "Credit Card");
        } else if (type == 2) {
            map.put("method", "Easy Paisa");
        } else if (type == 3) {
            map.put("method", "Wire Transfer");
        } else if (type == 4) {
            map.put("method", "Cash");
        } else if (type == 5) {
            map.put("method", "Prepaid Card");
        }
        // Captures the list this request belongs to. Because hidOnFirstCall installs a new list
        // for every new query, a changed reference means this response is stale.
        final ArrayList<JSONObject> requestData = allData;
        new CallService(Services.mainUrl, "getInputBalanceDetail", false, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object) {

                // A response to a query that was replaced by a newer one is ignored.
                if (requestData != allData)
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(object.toString());
                    // The server may report an expired token under either a lowercase or a
                    // capitalised key, so both are checked before the static flag is set.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    isloading = true;

                    // Clears notification id 4 and empties the shared transactionNotifications
                    // list each time a page loads successfully.
                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(4);
                    PatientLoginMainActivity.transactionNotifications = new ArrayList<>();

                    sideProgress.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    ArrayList<HashMap<String, Object>> list = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);
                    // A short page marks the end of the data. For example, 25 rows leave paging
                    // open, while 24 rows set isEndData.
                    if (list.size() < 25)
                        isEndData = true;
                    // Normally already set by hidOnFirstCall. This covers a call made before any
                    // reset.
                    if (allData == null)
                        allData = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jo = new JSONObject(new Gson().toJson(list.get(i), Map.class));
                        allData.add(jo);
                    }
                    // Page 0 needs a fresh adapter and scroll listener. Later pages only append to
                    // the same allData list, so a change notification is enough.
                    if (pageNo == 0)
                        FillList();
                    else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the fragment is already detached, the views can't be updated and no toast
                    // is shown. isloading is not restored on this path, so scrolling starts no
                    // further page until a new query resets state.
                    if (getActivity() == null)
                        return;
                    sideProgress.setVisibility(View.GONE);
                    if (pageNo == 0)
                        FillList();
                    Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Drops responses for a replaced query or a detached fragment, in the same way as
                // the success path.
                if (requestData != allData || getActivity() == null)
                    return;
                isloading = true;
                sideProgress.setVisibility(View.GONE);
                // A failed later page lowers pageNo again, so the next scroll retries that same
                // page. A failed first page still builds the list so the progress bar is hidden.
                if (pageNo > 0)
                    pageNo--;
                else
                    FillList();
                Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the adapter over allData and shows either the list or the empty text. It then
     * installs the paging scroll listener.
     */
    void FillList() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (allData == null) {
            Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
            return;
        }
        if (allData.size() == 0)
            tvEmpty.setVisibility(View.VISIBLE);
        else
            tvEmpty.setVisibility(View.GONE);

        RecyclerAdapterWithInterface rv = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_billing, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder vh = (ViewHolder) holder;

                try {
                    JSONObject jo = allData.get(position);
                    String tempHour = "";
                    String tempDate = "";
                    // dateCreated is expected to look like yyyy-MM-ddTHH:mm:ss or longer. The
                    // first 10 characters become the date and characters 11 to 18 the time. A
                    // shorter value leaves both empty, and any exception leaves the row partly
                    // bound.
                    if (jo.optString("dateCreated").length() > 10) {
                        tempHour = jo.optString("dateCreated").substring(11, 19);
                        tempDate = jo.optString("dateCreated").substring(0, 10);
                    }
                    String tempTime = convertTime(tempHour, true) + " on " + convertDate(tempDate);

                    vh.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(jo.optString("method"));
                    vh.vhTextViews.get(getString(R.string.tvCity)).setText(tempTime);


                    // topUP may arrive as the literal text "null" or as zero. In either case only
                    // the payment amount is shown, otherwise the top-up is appended.
                    if (jo.optString("topUP").equals("null") || jo.optInt("topUP") <= 0) {
                        vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Amount: " + jo.optInt("paymentAmount") + " PKR");
                    } else {
                        vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Amount: " + jo.optInt("paymentAmount") + " PKR, TopUp: " + jo.optInt("topUP") + " PKR");
                    }

                    // Wire transfers appear under two spellings. For them the amount line shows
                    // the requested amount, falling back to paymentAmount when requestedAmount is
                    // missing or 0, and the reason line shows what was transferred.
                    if (jo.optString("method").equalsIgnoreCase("Wire Transfer") || jo.optString("method").equalsIgnoreCase("wireTransfer")) {

                        if (jo.optString("requestedAmount").length() > 0 && jo.optInt("requestedAmount") != 0)
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Amount Requested: " + jo.optInt("requestedAmount") + " PKR");
                        else
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Amount Requested: " + jo.optInt("paymentAmount") + " PKR");

                        vh.vhTextViews.get(getString(R.string.tvReason)).setVisibility(View.VISIBLE);
                        if (jo.optString("topUP").equals("null") || jo.optInt("topUP") <= 0) {
                            vh.vhTextViews.get(getString(R.string.tvReason)).setText("Amount Transferred: " + jo.optInt("paymentAmount") + " PKR");
                        } else {
                            vh.vhTextViews.get(getString(R.string.tvReason)).setText("Amount Transferred: " + jo.optInt("paymentAmount") + " PKR, TopUp: " + jo.optInt("topUP") + " PKR");
                        }
                    } else {
                        vh.vhTextViews.get(getString(R.string.tvReason)).setVisibility(View.GONE);
                    }


                    // The row icon is derived from the method text alone.
                    vh.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(jo.optString("method")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        recyclerView.setVisibility(View.VISIBLE);
        // This local layoutManager shadows the field and is the one the scroll listener reads.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(rv);

        // Removes listeners from earlier FillList calls, so a rebuilt list never triggers paging
        // twice.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Fires when the last fully visible row is the last loaded row, more data may
                // exist, and no request is pending. For example, with 25 rows, a last visible
                // index of 24 gives 24 + 1 = 25 and requests page 1.
                if (allData.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1 &&
                        !isEndData &&
                        isloading
                ) {

                    sideProgress.setVisibility(View.VISIBLE);
                    pageNo++;
                    CallAgain();
                }

            }
        });
    }

    /**
     * Entry order must match the position mapping used in the spinner listener and CallAgain, with
     * the hint at index 0.
     */
    public void AddSpinnerFilterType() {
        filterType = new ArrayList<>();
        filterType.add("Search by Method");
        filterType.add("Credit Card");
        filterType.add("Easy Paisa");
        filterType.add("Wire Transfer");
        filterType.add("Cash");
        filterType.add("Prepaid Card");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, filterType);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerType.setAdapter(dataAdapter);
    }


    /**
     * Opens the activity's date picker on etDate. Any change to the field's text then reloads
     * through the text watcher.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate, null, null);
    }

    @onClick
    public void ivRemove() {
        // Clearing the field fires the text watcher, which reloads without a date filter.
        etDate.setText("");
    }

    /**
     * Resets paging to page 0, hides the list behind the main progress bar, and starts a new
     * result list for the next request.
     */
    public void hidOnFirstCall() {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        isEndData = false;
        pageNo = 0;
        // A new list instance, not a cleared one, so callbacks from earlier requests see a
        // different reference and return early.
        allData = new ArrayList<>();
    }

}

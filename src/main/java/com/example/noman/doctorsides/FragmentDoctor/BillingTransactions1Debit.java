/*
 * Shows a doctor's payment history as a paged list that loads more rows as the user scrolls.
 * CallLambda posts the page number, the doctor ID, the credential map and an optional date to
 * getDoctorPaymentHistory, and each response's rows are appended to allData. Page 0 builds the
 * adapter through FillList; later pages only notify it. A change to the date field calls
 * hidOnFirstCall, which resets paging and bumps requestGeneration so that replies to older
 * requests are dropped. A failed load either rolls pageNo back or, on page 0, lets FillList show
 * an empty list or an error toast.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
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

public class BillingTransactions1Debit extends ParentFragment {
    /**
     * Once false, onCreateView skips setup and returns the existing view, so the divider and text
     * watcher are added only once.
     */
    public boolean viewCreated = true;
    @view
    public RecyclerView recyclerView;
    @view
    public ProgressBar progressBar;

    @view
    public AppCompatEditText etDate;
    @view
    public AppCompatImageView ivRemove;

    public RecyclerAdapterWithInterface adapter;
    public LinearLayoutManager layoutManager;
    /**
     * An empty string means no date filter, and the "date" key is then left out of the request.
     */
    public String selectedDate = "";

    /**
     * Zero-based page index sent as "page". A value of 0 also tells the response handler to build
     * the list rather than just refresh it.
     */
    int pageNo = 0;
    /**
     * Null until the first response or the first reset; holds every loaded row from all pages, in
     * order.
     */
    public ArrayList<JSONObject> allData;
    int selectedPosition;
    @view
    public ProgressBar sideProgress;
    boolean isEndData = false;
    /**
     * Set during binding to the bound position plus one and cleared on reset.
     */
    int positionOfList = 0;
    /**
     * Each request captures this value, and a reset increments it. Example: a request for page 2
     * is sent while the value is 3, then the user picks a date and the value becomes 4; the late
     * reply sees 3 != 4 and is ignored.
     */
    int requestGeneration = 0;
    /**
     * Set when scrolling triggers a page request and cleared when a reply or failure is handled;
     * it stops repeated scroll events from sending duplicate requests.
     */
    boolean isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_transactions1_debit, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            // First load: page 0 with no date filter.
            CallLambda();
            etDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Fires on every edit, including the clear from ivRemove, so clearing the
                    // field reloads the list unfiltered. hidOnFirstCall must run before CallLambda
                    // so the request carries page 0 and the new generation.
                    selectedDate = etDate.getText().toString();
                    hidOnFirstCall();
                    CallLambda();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Debit");
        return mFragView;
    }

    public void CallLambda() {
        final int generation = requestGeneration;
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", pageNo);
        params.put("doctorID", PatientLoginMainActivity.doctorLoginID);
        // The credential entries are added after the page and ID, so any shared key takes the
        // credential value.
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        if (selectedDate.length() > 0) {
            params.put("date", selectedDate);
        }

        new CallService(Services.mainUrl, "getDoctorPaymentHistory", false,
                Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                if (generation != requestGeneration) {
                    return;
                }
                // Cleared before parsing so that the next scroll can request again whichever way
                // this reply ends.
                isLoading = false;
                try {
                    JSONObject object = new JSONObject(response.toString());
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // tokenExpired is static, so a flag set by another screen also stops this
                    // reply.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;

                    }
                    sideProgress.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    // Gson parses the data array into a list of maps, and each map is then
                    // re-serialized into a JSONObject for the adapter. A missing "data" key
                    // throws, and the catch routes that to endFailedLoad.
                    ArrayList<HashMap<String, Object>> data = new Gson().fromJson(object.getJSONArray("data").toString(), listType);

                    // A page shorter than 25 entries means there is nothing more to load
                    if (data.size() < 25) {
                        // For example, 25 rows leave paging open, while 12 rows stop it. If the
                        // last real page has exactly 25 rows, one more request returns fewer rows,
                        // possibly none, and that reply sets the flag.
                        isEndData = true;
                    }
                    if (allData == null) {
                        allData = new ArrayList<>();

                    }
                    for (int i = 0; i < data.size(); i++) {
                        allData.add(new JSONObject((new Gson()).toJson(data.get(i), Map.class)));
                    }
                    // The page number is read here, after appending, so page 0 builds a new
                    // adapter and later pages only refresh the existing one.
                    if (pageNo == 0) {

                        FillList();
                    } else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    endFailedLoad();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A detached fragment has no activity to toast on, so the reply is dropped.
                if (generation != requestGeneration || getActivity() == null) {
                    return;
                }
                // A toast is shown only when allData exists. On the very first load allData is
                // null, and FillList shows its own "Network Error", so the message is not doubled.
                if (allData != null) {
                    Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                }
                endFailedLoad();
            }
        });
    }

    /**
     * On page 0 it builds the list, which is either empty or an error toast when allData is null.
     * On later pages it steps pageNo back, so the next scroll to the end asks for the same page
     * again.
     */
    private void endFailedLoad() {
        isLoading = false;
        sideProgress.setVisibility(View.GONE);
        if (pageNo == 0) {
            FillList();
        } else {
            pageNo = pageNo - 1;
        }
    }

    /**
     * Builds a new adapter over allData and attaches it. If allData is still null, it only shows
     * "Network Error" and leaves the list without an adapter.
     */
    void FillList() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        if (allData == null) {
            Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
            return;
        }
        RecyclerAdapterWithInterface rawi = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_billing, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    JSONObject item = allData.get(position);
                    String time = "";
                    String date = "";
                    // For a value shaped like "YYYY-MM-DDTHH:MM:SS", the date is the first 10
                    // characters and the time is characters 11 to 18. A value of 11 to 18
                    // characters makes substring throw, and the catch below leaves that row's
                    // views as they were.
                    if (item.optString("dateCreated").length() > 10) {
                        time = item.optString("dateCreated").substring(11, 19);
                        date = item.optString("dateCreated").substring(0, 10);
                    }
                    String msg = convertTime(time, true) + " on " + convertDate(date);

                    // optInt yields 0 when paymentAmount is missing or not numeric.
                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText("Amount: " + item.optInt("paymentAmount") + " PKR");
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(msg);
                    viewHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText(item.optString("Remarks"));
                    // The badge number is one-based: the row at position 0 shows "1".
                    positionOfList = position + 1;
                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).
                            setImageDrawable(getTextDrawable("" + positionOfList));
                    viewHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    PopupMenu popup = new PopupMenu(getActivity(),
                                            viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            try {
                                                switch (item.getItemId()) {

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return false;
                                        }
                                    });
                                    popup.inflate(R.menu.delete_menu);
                                    popup.show();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        recyclerView.setVisibility(View.VISIBLE);
        // This local manager shadows the field, and the scroll listener below reads this local
        // one.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(rawi);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the last item is fully visible
                if (allData.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1
                        && isEndData == false && !isLoading) {
                    // Set before the request so that scroll events arriving while it runs do not
                    // start another one.
                    isLoading = true;
                    sideProgress.setVisibility(View.VISIBLE);
                    pageNo = pageNo + 1;
                    CallLambda();

                }
            }
        });

    }

    /**
     * Opens the activity's date dialog on etDate; any text it puts there triggers the watcher
     * above.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate, null, null);
    }

    @onClick
    public void ivRemove() {
        // Clearing the text fires the watcher, which resets paging and reloads without a date
        // filter.
        etDate.setText("");
    }

    /**
     * Resets paging for a fresh first page. The list is hidden behind the progress bar until
     * FillList shows it again. Because allData becomes an empty list rather than null, a failed
     * first load shows an empty list plus the error toast from onErrorResponse.
     */
    public void hidOnFirstCall() {
        positionOfList = 0;
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        isEndData = false;
        isLoading = false;
        requestGeneration++;
        pageNo = 0;
        allData = new ArrayList<>();
    }
}

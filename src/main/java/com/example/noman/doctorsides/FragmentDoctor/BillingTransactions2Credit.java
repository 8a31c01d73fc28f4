/*
 * Shows a paged, filterable list of the logged-in doctor's credit entries, fetched from the
 * "getOutputDoctorDetail" service. CallLambda posts the current page number and filters. Its
 * callback appends each page to allData. The first page builds the adapter through FillList, and
 * later pages only refresh it. Changing the name or date filter calls hidOnFirstCall to reset
 * paging before a new request. The scroll listener built in FillList asks for the next page when
 * the last row is fully visible.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BillingTransactions2Credit extends ParentFragment {

    /**
     * The layout is inflated and wired only on the first onCreateView. Later calls reuse
     * mFragView, so the list, filters and paging state survive returning to the fragment.
     */
    public boolean viewCreated = true;
    public LinearLayoutManager layoutManager;
    public RecyclerAdapterWithInterface adapter;
    @view
    public AppCompatEditText etDate;
    @view
    public AppCompatEditText etName;
    @view
    public AppCompatImageView ivRemove;
    /**
     * Starts as null until the first response arrives. hidOnFirstCall replaces it with a new list,
     * and CallLambda uses that reference to tell current responses from stale ones.
     */
    public ArrayList<JSONObject> allData;
    @view
    public ProgressBar progressBar;
    @view
    public ProgressBar sideProgress;
    public String selectedDate = "";
    public String searchName = "";
    @view
    public RecyclerView recyclerView;
    /**
     * Set to 50dp in pixels in onCreateView and used as the target size for avatar images.
     */
    int widthPic = 0;
    int heightPic = 0;
    /**
     * Zero-based page index sent to the service; a value of 0 means the list must be rebuilt
     * rather than appended to.
     */
    int pageNo = 0;
    /**
     * Set when a page returns fewer than 25 rows, which stops the scroll listener from asking for
     * more.
     */
    boolean isEndData = false;
    /**
     * True while a request is in flight, so repeated onScrolled callbacks do not fire duplicate
     * page requests.
     */
    boolean isLoading = false;
    int positionOfList = 0 ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_transactions2_credit, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));


            // Initial load with no filters; allData is still null here, so the response is
            // accepted and creates the list.
            CallLambda();
            etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Go action runs a search. The listener returns true for every
                    // action, so it consumes them all.
                    if (actionId == EditorInfo.IME_ACTION_GO) {

                        try {

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // toggleSoftInput flips the keyboard's current state, which here
                            // dismisses it after the search is submitted.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            searchName = etName.getText().toString();
                            hidOnFirstCall();
                            CallLambda();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });
            etDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The name field is read too, so a date change keeps any typed name filter;
                    // this also fires when ivRemove clears the date, reloading without a date.
                    searchName = etName.getText().toString();
                    selectedDate = etDate.getText().toString();
                    hidOnFirstCall();
                    CallLambda();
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
     * Builds the request map from page, doctor ID, shared credential entries and optional filters.
     * An empty date or a blank name is left out of the request entirely.
     */
    public void CallLambda() {
        HashMap<String, Object> hashMap = new HashMap<>();
        // Captures the list this request belongs to; if a filter change swaps allData before the
        // reply arrives, both callbacks return early and drop the reply.
        final ArrayList<JSONObject> requestList = allData;
        isLoading = true;
        hashMap.put("page", pageNo);
        hashMap.put("doctorID", PatientLoginMainActivity.doctorLoginID);

        PatientLoginMainActivity patientLoginMainActivity = (PatientLoginMainActivity) getActivity();
        hashMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        if (selectedDate.length() > 0)
            hashMap.put("date", selectedDate);
        if (searchName.trim().length() > 0)
            hashMap.put("name", searchName);

        new CallService(Services.mainUrl,
                "getOutputDoctorDetail",
                false
                , Request.Method.POST,
                new JSONObject(hashMap), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                if (requestList != allData)
                    return;
                isLoading = false;
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // The invalid-token reply is recognised under either key spelling. The expired
                    // flag is static, so once set, every later response stops here and shows the
                    // message.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    sideProgress.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    // The "data" array is parsed into a list of maps, and each map is serialised
                    // back to JSON so rows can be read as JSONObject.
                    ArrayList all = gson.fromJson(jsonObject.getJSONArray("data").toString(), type);
                    // The page size is 25, so a page of, say, 12 rows marks the end, and scrolling
                    // stops requesting.
                    if (all.size() < 25)
                        isEndData = true;
                    if (allData == null)
                        allData = new ArrayList<>();
                    for (int a = 0; a < all.size(); a++) {

                        allData.add(new JSONObject(gson.toJson(all.get(a), Map.class)));
                    }

                    // Page 0 needs a fresh adapter over the new allData list; later pages appended
                    // to the same list, so a data-changed notice is enough.
                    if (pageNo == 0)
                        FillList();
                    else
                        recyclerView.getAdapter().notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoadFailed();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                if (requestList != allData)
                    return;
                onLoadFailed();


            }
        });
    }

    /**
     * Clears loading state and progress bars. A failed later page steps pageNo back so the next
     * scroll retries it; for example, a failure on page 3 leaves pageNo at 2. A failed first page
     * removes the adapter, leaving an empty list.
     */
    private void onLoadFailed() {
        isLoading = false;
        sideProgress.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (pageNo > 0) {
            pageNo--;
        } else {
            recyclerView.setAdapter(null);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds allData to a new adapter and layout manager and installs the paging scroll listener.
     * allData is null only if no response has created it.
     */
    void FillList() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (allData == null) {
            Log.i("NetworkError", "Network Error 1");
            return;
        }

        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_billing2, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder vh = ((ViewHolder) holder);
                try {

                    JSONObject obj = allData.get(position);
                    String name = "";
                    // A salutation is prefixed unless it is empty or the literal text "null".
                    if (obj.optString("personSalutatuion").length() > 0 && !obj.optString("personSalutatuion").equals("null"))
                        name +=
                                capFirst(obj.optString("personSalutatuion")) + " ";
                    // The middle name is inserted only when it is present and not "null" or
                    // "undefined"; otherwise the name is first plus last.
                    if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("null") && !obj.optString("personMiddleName").equals("undefined")) {
                        name += capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                    } else {
                        name += capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));

                    }
                    String time = "";
                    String date = "";
                    // For a timestamp shaped like YYYY-MM-DDTHH:MM:SS, characters 0–9 give the
                    // date and 11–18 give the time. Shorter values leave both empty before
                    // formatting.
                    if (obj.optString("prescriptionDateCreated").length() > 10) {
                        time = obj.optString("prescriptionDateCreated").substring(11, 19);
                        date = obj.optString("prescriptionDateCreated").substring(0, 10);
                    }
                    time = convertTime(time, true);
                    date = convertDate(date);
                    String color;
                    color = time + " on " + date;

                    vh.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(name);
                    vh.vhTextViews.get(getString(R.string.tvCity)).setText(color);
                    // optInt yields 0 when "price" is missing or not numeric, so such rows show
                    // "Fee: 0 PKR".
                    vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Fee: " + obj.optInt("price") + " PKR");

                    if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 0) {

                        // Spaces in the URL become "+" before loading. The image is resized to the
                        // 50dp square and cropped to a circle; rows without a URL get a drawable
                        // built from the first name instead.
                        Picasso.with(getActivity()).load(obj.optString("personMediaURL").replace(" ", "+")).resize(widthPic, heightPic).
                                transform(new CircleTransformation()).into(vh.vhImageViews.get(getString(R.string.ivLabel)));
                    } else
                        vh.vhImageViews.get(getString(R.string.ivLabel)).
                                setImageDrawable(getTextDrawable(obj.optString("personFirstName")));


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });
        recyclerView.setVisibility(View.VISIBLE);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Removing old listeners first keeps a single paging listener when FillList runs again
        // after a filter change.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True when the final row is fully on screen; with 25 rows loaded, position 24
                // visible gives 25 == 25.
                if (allData.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1) {
                    if (!isEndData && !isLoading) {
                        sideProgress.setVisibility(View.VISIBLE);
                        // pageNo is raised before the request; onLoadFailed lowers it again if the
                        // request fails.
                        pageNo++;
                        CallLambda();
                    }
                }
            }
        });

    }

    /**
     * Opens the host activity's date picker for etDate; the chosen text then triggers the date
     * watcher's reload.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate, null, null);
    }

    /**
     * Clearing the text fires the date watcher, which reloads the list without a date filter.
     */
    @onClick
    public void ivRemove() {
        etDate.setText("");
    }

    /**
     * Resets paging and hides the list behind the main progress bar before a fresh first-page
     * load. Assigning a new allData makes any reply still in flight stale.
     */
    public void hidOnFirstCall() {
        positionOfList = 0;
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        isEndData = false;
        pageNo = 0;
        allData=new ArrayList<>();
    }
}

/*
 * Shows a paged list of a clinic's billing entries that can be filtered by doctor name, patient
 * name, start date and end date. Each filter change calls hidOnFirstCall, which resets paging and
 * replaces allData. It then calls CallAgain or CallLambda, which post the page number and filters
 * to getClinicBillingDetail. Replies are appended to allData: page 0 builds a new adapter and
 * scroll listener in FillList, and later pages only notify the existing adapter. The scroll
 * listener requests the next page when the last row is fully visible, guarded by isloading and
 * isEndData. Replies that belong to a list since replaced are dropped.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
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

public class PPPBillings extends ParentFragment {
    @view
    public AppCompatEditText etNameDoctor;
    @view
    public AppCompatEditText etNamePatient;
    @view
    public AppCompatEditText etDate;
    @view
    public AppCompatEditText etDateStart;
    @view
    public AppCompatImageView ivRemove;
    @view
    public AppCompatImageView ivRemoveStart;
    public RecyclerAdapterWithInterface adapter;

    @view
    public RecyclerView recyclerView;
    @view
    public AppCompatSpinner spinnerType;
    @view
    public AppCompatTextView tvEmpty;

    ArrayList<String> filterType;

    int selectedPosition;

    public LinearLayoutManager layoutManager;
    /**
     * True only for the first onCreateView; after setup it becomes false, so later calls reuse
     * mFragView and the loaded list and only reset the toolbar title.
     */
    public boolean viewCreated = true;

    /**
     * Both dates are copied from their fields in CallAgain; an empty string means the filter is
     * left out of the request.
     */
    public String selectedDateStart = "";
    public String selectedDate = "";
    /**
     * The name filters change only when GO is pressed on the keyboard, not while typing.
     */
    public String searchNamePatient = "";
    public String searchNameDoctor = "";
    /**
     * Zero-based page number: the scroll listener raises it, hidOnFirstCall resets it and a failed
     * request lowers it again.
     */
    int pageNo = 0;

    /**
     * Set when a page returns fewer than 25 rows; it stops the scroll listener from asking for
     * more.
     */
    boolean isEndData = false;
    /**
     * This is false while a request is pending and set back to true when the current list's reply
     * or error arrives, unless the token expired. The scroll listener checks it, so one scroll
     * burst requests the next page only once.
     */
    boolean isloading = true;

    @view
    public ProgressBar progressBar;
    @view
    public ProgressBar sideProgress;
    /**
     * Null until the first reply or hidOnFirstCall. CallLambda also compares its identity to tell
     * whether a reply is stale.
     */
    public ArrayList<JSONObject> allData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.ppp_billings, container, false);

            initAnnotation(this);
            setHasOptionsMenu(true);

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

            // GO toggles the soft keyboard, stores the doctor name, resets the list and calls
            // CallLambda directly. The date filters keep the values CallAgain last read, which the
            // date watchers keep current. The listener returns true for every action, so no action
            // falls through to default handling.
            etNameDoctor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_GO:
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                searchNameDoctor = etNameDoctor.getText().toString();
                                hidOnFirstCall();
                                CallLambda();
                            } catch (Exception er) {
                                er.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            }
            );

            // Same flow as the doctor field, for the patient name filter.
            etNamePatient.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                       @Override
                                                       public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                                                           switch (actionId) {
                                                               case EditorInfo.IME_ACTION_GO:
                                                                   try {
                                                                       InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                       imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                                                                       searchNamePatient = etNamePatient.getText().toString();
                                                                       hidOnFirstCall();
                                                                       CallLambda();
                                                                   } catch (Exception er) {
                                                                       er.printStackTrace();
                                                                   }
                                                                   break;
                                                               default:
                                                                   break;
                                                           }
                                                           return true;
                                                       }
                                                   }
            );

            // Every change to the end date, including clearing it with ivRemove, resets the list
            // and reloads from page 0.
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

            // Same reset and reload for the start date field.
            etDateStart.addTextChangedListener(new TextWatcher() {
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

            // The first load runs with empty filters and without hidOnFirstCall, so allData is
            // still null; the reply's null check creates the list.
            CallAgain();

            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Billings");
        return mFragView;
    }

    /**
     * Opens the activity's date dialog for etDate; any resulting text change reloads through the
     * watcher set in onCreateView.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate, null, null);
    }

    @onClick
    public void etDateStart() {
        ((ParentActivity) getActivity()).showDateDialogue(etDateStart, null, null);
    }

    @onClick
    public void ivRemoveStart() {
        // Clearing the text fires the start-date watcher, which reloads without the sdate filter.
        etDateStart.setText("");
    }

    @onClick
    public void ivRemove() {
        etDate.setText("");
    }


    /**
     * Rereads both date fields on every call, including scroll-triggered pages, so each page of
     * one list uses the same date range.
     */
    public void CallAgain() {
        tvEmpty.setVisibility(View.GONE);

        selectedDate = etDate.getText().toString();
        selectedDateStart = etDateStart.getText().toString();

        CallLambda();
    }

    public void CallLambda() {
        // Blocks the scroll listener from starting another request until this one's reply or error
        // sets the flag back to true.
        isloading = false;
        Map<String, Object> data = new HashMap<>();
        data.put("page", pageNo);
        data.put("clinicId",PatientLoginMainActivity.doctorLoginID);

        PatientLoginMainActivity patientLoginMainActivity = (PatientLoginMainActivity) getActivity();
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        // Empty filters are left out rather than sent blank. The name checks trim the text, but
        // the untrimmed text is what gets sent.
        if (selectedDateStart.length() > 0) {
            data.put("sdate", selectedDateStart);
        }

        if (selectedDate.length() > 0) {
            data.put("edate", selectedDate);
        }

        if (searchNameDoctor.trim().length() > 0) {
            data.put("dname", searchNameDoctor);
        }

        if (searchNamePatient.trim().length() > 0) {
            data.put("pname", searchNamePatient);
        }


        // Captures which list this request belongs to. hidOnFirstCall replaces allData, so if a
        // new search starts while this request is pending, the reply no longer matches and is
        // discarded. On the first load both values are null and so still match.
        final ArrayList<JSONObject> requestList = allData;
        new CallService(Services.mainUrlNew, "getClinicBillingDetail", false, 1, new JSONObject(data), getActivity(), new VolleyMethods() {


            @Override
            public void onResponse(Object response) {
                if (requestList != allData)
                    return;
                try {
                    JSONObject result = new JSONObject(response.toString());


                    if (result.has("description") && result.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (result.has("Description") && result.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    // When the token has expired, isloading stays false, so scrolling asks for no
                    // further pages.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {
                        isloading = true;
                        NotificationManager notificationManager =
                                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.cancel(4);
                        PatientLoginMainActivity.transactionNotifications = new ArrayList<>();

                        sideProgress.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        // Rows are parsed by Gson into maps, then each map is serialized again and
                        // turned into a JSONObject for the adapter.
                        ArrayList<HashMap<String, Object>> data = new Gson().fromJson(result.getJSONArray("data").toString(), listType);

                        // A page with fewer than 25 entries is the last one
                        if (data.size() < 25) {
                            isEndData = true;
                        }

                        // allData is null here only for replies to the initial load from
                        // onCreateView.
                        if (allData == null) {
                            allData = new ArrayList<>();
                        }

                        for (int i = 0; i < data.size(); i++) {
                            allData.add(new JSONObject(new Gson().toJson(data.get(i), Map.class)));
                        }

                        // Page 0 needs a new adapter because hidOnFirstCall swapped in a new
                        // allData list. Later pages append to the list the current adapter already
                        // wraps, so a notify is enough.
                        if (pageNo == 0) {
                            FillList();
                        } else {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A stale error is ignored. Otherwise pageNo is rolled back so the next scroll
                // retries the same page: if page 3 fails, pageNo returns to 2 and the next trigger
                // asks for 3 again.
                if (requestList != allData)
                    return;
                isloading = true;
                sideProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (pageNo > 0)
                    pageNo--;
            }
        });
    }

    void FillList() {

        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (allData == null) {
            Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
            return;
        }

        if (allData.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }

        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_billing, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, final int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    JSONObject object = allData.get(position);

                    String date = "";
                    String time = "";
                    // timeDate is split by fixed positions: the first ten characters are the date
                    // and characters 11 to 18 are the time. A value of length 11 to 18 makes
                    // substring throw; the catch then leaves the row unfilled. A value of ten
                    // characters or fewer passes empty strings to convertTime and convertDate.
                    if (object.optString("timeDate").length() > 10){
                        time = object.optString("timeDate").substring(11 , 19);
                        date = object.optString("timeDate").substring(0 , 10);

                    }

                    date = convertTime(time,true) +" on " + convertDate(date);

                    String title = "Dr. ";

                    // Uses "Dr. " unless the salutation is longer than one character.
                    if (object.optString("personSalutatuion").length() > 1){
                        title = capFirst(object.optString("personSalutatuion")) + " ";
                    }

                    String name;
                    // The middle name is skipped when it is empty or is the literal text
                    // "undefined".
                    if (object.optString("personMiddleName").length() > 0 && !object.optString("personMiddleName").equals("undefined"))
                        name = title+capFirst(object.optString("personFirstName")) + " "+ capFirst(object.optString("personMiddleName")) + " "+ capFirst(object.optString("personLastName"));
                    else
                        name = title+capFirst(object.optString("personFirstName")) + " "+ capFirst(object.optString("personLastName"));


                    viewHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(name + " with "+ object.optString("patientName"));
                    viewHolder.vhTextViews.get(getString(R.string.tvCity)).setText(date);
                    // optInt gives 0 when amount is missing or not a number.
                    viewHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Amount: " + object.optInt("amount") +" PKR");

                    viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(object.optString("personFirstName")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        recyclerView.setVisibility(View.VISIBLE);
        // A new local layout manager is made for each rebuilt list; the listener below reads this
        // one, not the layoutManager field.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Rebuilding the list clears old scroll listeners first, so each rebuild leaves only one
        // listener and a scroll sends at most one page request.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the last item is fully visible
                if (allData.size() == (layoutManager.findLastCompletelyVisibleItemPosition() + 1) && !isEndData && isloading) {
                    sideProgress.setVisibility(View.VISIBLE);
                    pageNo++;
                    // Goes through CallAgain so the next page is fetched with the current date
                    // filters.
                    CallAgain();
                }
            }
        });
    }

    /**
     * Position 0 is a prompt, and positions 1 to 12 are the months in order, so a selected
     * position equals its month number.
     */
    public void AddSpinnerFilterType() {
        filterType = new ArrayList<>();
        filterType.add("Search by Month");
        filterType.add("January");
        filterType.add("February");
        filterType.add("March");
        filterType.add("April");
        filterType.add("May");
        filterType.add("June");
        filterType.add("July");
        filterType.add("August");
        filterType.add("September");
        filterType.add("October");
        filterType.add("November");
        filterType.add("December");


        ArrayAdapter dataAdapter = new ArrayAdapter<>(getContext(), R.layout.view_layout3, filterType);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerType.setAdapter(dataAdapter);

    }

    /**
     * Resets paging and replaces allData with a new list, which makes any pending reply stale. It
     * hides the list behind the progress bar; it must run before a page-0 request so results are
     * not appended to the old list.
     */
    public void hidOnFirstCall(){
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        isEndData = false;
        pageNo = 0;
        allData = new ArrayList<>();
    }


}

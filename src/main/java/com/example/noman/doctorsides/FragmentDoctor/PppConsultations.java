/*
 * Shows a paged, filterable list of clinic consultations. Rows cached in SQLite for the logged-in
 * email appear first. CallLambda then posts getClinicConsultationDetails with the current page and
 * filters, and either rebuilds the list through FillList (page 0) or appends to allData and
 * notifies the adapter. Each new search goes through hidOnFirstCall to reset paging first,
 * scrolling to the last row requests the next page until a short page marks the end, and a date
 * change made while a request loads is held in pendingSearch until it returns. A separate dialog
 * flow collects an address, a picked country and city and a contact, and posts them as an
 * addMedicineDelivery request.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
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
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its inflated view, list rows, filters and paging state in fields, so they live across
 * repeated onCreateView calls for the same instance.
 */
public class PppConsultations extends ParentFragment{
    @view
    public AppCompatTextView tvConsultationsEmpty;
    @view
    public AppCompatImageView ivRemove;
    @view
    public LinearLayout tiMinDate;
    @view
    public RecyclerView recyclerView;
    @view
    public AppCompatEditText etDate;
    @view
    public AppCompatEditText etNameDoctor;
    @view
    public AppCompatEditText etNamePatient;
    @view
    public AppCompatEditText etCNIC;
    @view
    public ProgressBar sideProgress;
    @view
    public CardView centerProgressCard;
    /**
     * Source of the cached consultations shown before the first network response.
     */
    private MySQLiteHelper mySQLiteHelper;
    /**
     * Raw country and city arrays from the lookup responses, kept so a picked country name can be
     * mapped back to its countryID.
     */
    public JSONArray countryListData, cityListData;
    /**
     * Rebuilt on every lookup response; the item-click listeners read the picked name back from
     * them by position.
     */
    ArrayAdapter<String> adapterSpinnerCity, adapterSpinnerCountry;
    /**
     * doctorLoginID is sent as clinicId in searches and as PatientID in the delivery request;
     * email selects the cached rows.
     */
    String doctorLoginID = "", email = "";
    /**
     * True only until the first onCreateView finishes building the view, so later calls skip
     * straight to the toolbar update.
     */
    public boolean viewCreated = true;
    /**
     * Last submitted filter values; each stays in effect for later requests until its own field is
     * submitted again.
     */
    public String selectedDate = "", searchNameDoctor = "", searchNamePatient = "", searchCNIC = "";
    public RecyclerAdapterWithInterface adapter;
    public LinearLayoutManager layoutManager;
    /**
     * widthPic and heightPic are the avatar size in pixels; pageNo is the zero-based page sent
     * with each request.
     */
    int widthPic = 0, heightPic = 0, pageNo = 0;
    /**
     * Set when a page returns fewer than 25 rows; the scroll listener stops paging while it is
     * true.
     */
    boolean isEndData = false;
    /**
     * Rows backing the list. Searches replace it, and later pages append to it.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();
    /**
     * False while a consultations request is in flight; the scroll listener and the date watcher
     * only send a new request when it is true.
     */
    public boolean isLoaded = true;
    /**
     * Set when the date changes during a load; the next response or error then sends the newer
     * search and drops its own result.
     */
    boolean pendingSearch = false;
    /**
     * Stays -1 until a country is picked from the dropdown.
     */
    int countrySelectedID = -1;
    /**
     * Filled only by picking from a dropdown and cleared by any later edit, so the form's checks
     * pass only for a picked value.
     */
    String selectedCountry = "", selectedCity = "";
    /**
     * These dialog widgets and the dialog are assigned in showDialogue and stay null until it has
     * run.
     */
    AppCompatEditText etAddress, etContact;
    AppCompatAutoCompleteTextView spinnerCountry, spinnerCity;
    ProgressBar progressBar2;
    AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Building the view again would drop the list and filters, so after the first pass the
        // stored mFragView is returned as is.
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.ppp_consultations, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Computed once here and used by every bound row to resize its avatar.
            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);
            mySQLiteHelper = new MySQLiteHelper(getContext());
            email = ((PatientLoginMainActivity) getActivity()).email;
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            // Cached rows are shown at once. The request below then replaces them, because
            // isFirstTime resets allData when the first page arrives.
            allData = mySQLiteHelper.getConsultations(email);
            if (allData.size() > 0) {
                FillList();
            }
            // pageNo is still 0 here, so the response goes through FillList and builds the
            // adapter.
            CallLambda(true);

            // Only the Go action runs a search, but returning true consumes every editor action on
            // this field. The patient-name and CNIC fields below follow the same pattern.
            etNameDoctor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            // toggleSoftInput switches the keyboard state, which here closes the
                            // keyboard the user just typed in.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            searchNameDoctor = etNameDoctor.getText().toString();
                            // Resetting paging first means the request goes with page 0 and its
                            // response rebuilds the list through FillList. This path does not
                            // check isLoaded, unlike the date watcher.
                            hidOnFirstCall();
                            CallLambda(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });

            etNamePatient.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            searchNamePatient = etNamePatient.getText().toString();
                            hidOnFirstCall();
                            CallLambda(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
            });

            etCNIC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            searchCNIC = etCNIC.getText().toString();
                            hidOnFirstCall();
                            CallLambda(false);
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
                    // This also fires when ivRemove clears the date, so clearing it reruns the
                    // search with no date. While another request is still loading, this one is
                    // sent once that one returns. The list is cleared either way.
                    hidOnFirstCall();
                    // Picks up the doctor-name field even if it was never submitted with Go; the
                    // patient-name and CNIC filters keep their last submitted values.
                    searchNameDoctor = etNameDoctor.getText().toString();
                    selectedDate = etDate.getText().toString();
                    // When no request is loading the search is sent now; otherwise the callbacks
                    // in CallLambda resend it with the filters current at that time.
                    if (isLoaded) {
                        CallLambda(false);
                    } else {
                        pendingSearch = true;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Runs after all listeners are attached, so they are attached exactly once per
            // fragment instance.
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Consultations");
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        return mFragView;
    }

    /**
     * Hands etDate to the activity's date dialog; the date watcher above then runs the search.
     */
    @onClick
    public void etDate() {
        ((ParentActivity) getActivity()).showDateDialogue(etDate, null, null);
    }

    @onClick
    public void ivRemove() {
        // Setting empty text fires the date watcher, which clears selectedDate and reruns the
        // search without a date.
        etDate.setText("");
    }

    /**
     * Builds the request body from pageNo and the non-blank filters, then posts it. isFirstTime
     * decides whether the response replaces allData or is appended to it. Both callbacks release
     * isLoaded and, if a date change is pending, resend instead of showing their own result.
     */
    public void CallLambda(final boolean isFirstTime) {
        // The empty label is hidden while loading; FillList shows it again if the result is empty.
        tvConsultationsEmpty.setVisibility(View.GONE);
        isLoaded = false;
        Map mapData = new HashMap();
        mapData.put("page", pageNo);
        mapData.put("clinicId", doctorLoginID);
        // putAll runs after the page and clinicId puts, so a credential entry with the same key
        // would overwrite them.
        mapData.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        // The same date is sent as both start and end, which asks for a single day.
        if (selectedDate.length() > 0) {
            mapData.put("sdate", selectedDate);
            mapData.put("edate", selectedDate);
        }
        // Blank or whitespace-only values are left out of the body, while non-blank values are
        // sent untrimmed.
        if (searchNameDoctor.trim().length() > 0) {
            mapData.put("dname", searchNameDoctor);
        }
        if (searchNamePatient.trim().length() > 0) {
            mapData.put("pname", searchNamePatient);
        }
        if (searchCNIC.trim().length() > 0) {
            mapData.put("cnic", searchCNIC);
        }
        new CallService(Services.mainUrlNew, "getClinicConsultationDetails", false, Request.Method.POST, new JSONObject(mapData), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());
                    // Both "description" and "Description" keys are checked for the token message.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }

                    // Returning here skips the isLoaded reset below, so isLoaded stays false after
                    // an expired token.
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    isLoaded = true;
                    // Drops this response and sends the newer search. CallLambda sets isLoaded
                    // back to false, so the progress card stays up until that search returns.
                    if (pendingSearch) {
                        pendingSearch = false;
                        CallLambda(false);
                        return;
                    }
                    centerProgressCard.setVisibility(View.GONE);
                    sideProgress.setVisibility(View.GONE);
                    // Gson reads the data array into a list of maps and each map is turned back
                    // into a JSONObject. Gson reads JSON numbers in such maps as Double, so a flag
                    // sent as 1 comes back as "1.0" from optString.
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    ArrayList<HashMap<String, Object>> tasks = (new Gson()).fromJson(object.getJSONArray("data").toString(), listType);
                    // Only the first-time call replaces the list; searches already get a fresh
                    // list from hidOnFirstCall.
                    if (isFirstTime) {
                        allData = new ArrayList<>();
                    }
                    // 25 rows is treated as a full page. For example, a page of 25 rows leaves
                    // paging open, while a page of 12 rows sets isEndData and stops further page
                    // requests.
                    if (tasks.size() < 25) {
                        isEndData = true;
                    }
                    if (allData == null) {
                        allData = new ArrayList<>();
                    }
                    for (int i = 0; i < tasks.size(); i++) {
                        allData.add(new JSONObject(new Gson().toJson(tasks.get(i), Map.class)));
                    }
                    // Page 0 rebuilds the adapter and the scroll listener through FillList; later
                    // pages only notify the current adapter of the appended rows.
                    if (pageNo == 0)
                        FillList();
                    else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the pending date search is still sent, so a newer filter is not lost.
                isLoaded = true;
                if (pendingSearch) {
                    pendingSearch = false;
                    CallLambda(false);
                    return;
                }
                centerProgressCard.setVisibility(View.GONE);
                sideProgress.setVisibility(View.GONE);
                // Steps back the page the scroll listener advanced, so the next scroll to the
                // bottom asks for the same page again. For example, a failed page 2 leaves pageNo
                // at 1.
                if (pageNo > 0) {
                    pageNo--;
                }
            }
        });
    }

    /**
     * Hides both progress views, shows the list or the empty label, and binds allData to a new
     * adapter with a row binder and a paging scroll listener. It runs for cached rows and for
     * every page-0 response.
     */
    void FillList() {
        centerProgressCard.setVisibility(View.GONE);
        sideProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // tiMinDate is shown once rows exist and is not hidden again here when a later result is
        // empty.
        if (allData.size() < 1) {
            tvConsultationsEmpty.setVisibility(View.VISIBLE);
        } else {
            tvConsultationsEmpty.setVisibility(View.GONE);
            tiMinDate.setVisibility(View.VISIBLE);
        }
        if (allData == null) {
            Log.i("NetworkError", "Network Error 1");
            return;
        }
        // Each row is bound from allData by position, and its views are looked up in the holder's
        // maps by string-resource keys from custom_ppp_patients.
        adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_ppp_patients, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder itemHolder = (ViewHolder) holder;
                try {
                    final JSONObject obj = allData.get(position);
                    String date = "";
                    String time = "";
                    String name = "";
                    String name4Pic = "";
                    // A salutation of one character or less is left out; a longer one goes through
                    // capFirst and is followed by a space.
                    if (obj.optString("personSalutatuion").length() > 1) {
                        name4Pic = capFirst(obj.optString("personSalutatuion")) + " ";
                    }
                    // The middle name is skipped when it is empty or the literal text "undefined";
                    // otherwise the name is salutation, first, middle, last, each through
                    // capFirst.
                    if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("undefined")) {
                        name = name4Pic + capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                    } else {
                        name = name4Pic + capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));
                    }
                    // Splits a start time shaped like yyyy-MM-ddTHH:mm:ss: characters 0 to 9 are
                    // the date and 11 to 18 the time. A value of 10 characters or fewer leaves
                    // both parts empty before they are formatted.
                    if (obj.optString("prescriptionStartTime").length() > 10) {
                        time = obj.optString("prescriptionStartTime").substring(11, 19);
                        date = obj.optString("prescriptionStartTime").substring(0, 10);
                    }
                    Log.i("Timeee: ", time);
                    itemHolder.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(name + " with " + obj.optString("patientName"));
                    itemHolder.vhTextViews.get(getString(R.string.tvCity)).setText(convertTime(time, true) + " on " + convertDate(date));
                    itemHolder.vhTextViews.get(getString(R.string.viewTag)).setVisibility(View.GONE);

                    // Flags are compared with "1.0" because of the Double conversion in
                    // CallLambda. A row with no prescription is blue; a submitted one is green and
                    // reads "Submitted" for doctors (isDoctor == 1) or invites others to view it;
                    // anything else is red "Pending".
                    if(obj.optString("noPrescription").equals("1.0")){
                        itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText("No Prescription");
                        itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext(), R.color.blueColor));
                    }else {
                        if(obj.optString("prescriptionSubmitted").equals("1.0")){
                            if(((PatientLoginMainActivity)getActivity()).isDoctor == 1) {
                                itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Submitted");
                            }else {
                                itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Click to View Prescription");
                            }
                            itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                        }else {
                            itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setText("Pending");
                            itemHolder.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
                        }
                    }

                    // Only URLs longer than 10 characters are loaded, with spaces replaced by "+",
                    // resized to the 50dp size and cropped to a circle. Other rows get a text
                    // drawable from the first name.
                    if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10) {
                        Picasso.with(getActivity()).load(obj.optString("personMediaURL").replace(" ", "+")).resize(widthPic, heightPic).placeholder(R.drawable.download).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.download)
                                .into(itemHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    } else {
                        itemHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));
                    }

                    itemHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.GONE);

                    // Rows marked no-prescription do nothing on tap. Submitted rows open the print
                    // view, and pending rows open a Tab fragment only for doctors, so pending rows
                    // do nothing for other users.
                    itemHolder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(!obj.optString("noPrescription").equals("1.0")) {
                                if (obj.optString("prescriptionSubmitted").equals("1.0")) {
                                    callPrescriptionView(obj);
                                } else {
                                    if (((PatientLoginMainActivity)getActivity()).isDoctor == 1) {
                                        // The bundle carries the prescription ids, start time,
                                        // submitted flag and list position for the opened
                                        // fragment.
                                        Tab tab = new Tab();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("prescriptionID", obj.optString("prescriptionID"));
                                        bundle.putString("prescriptionStartTime", obj.optString("prescriptionStartTime"));
                                        bundle.putInt("prescriptionDoctorID", obj.optInt("prescriptionDoctorID"));
                                        bundle.putInt("prescriptionPatientID", obj.optInt("prescriptionPatientID"));
                                        bundle.putString("prescriptionSubmitted", obj.optString("prescriptionSubmitted"));
                                        bundle.putInt("position", position);
                                        tab.setArguments(bundle);
                                        ((PatientLoginMainActivity) getActivity()).startFragment(tab, "Tab");
                                    }
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The scroll listener needs this same manager instance to find the last visible row.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), OrientationHelper.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // FillList runs once per search, so clearing first stops paging listeners from piling up
        // on the reused RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the last item is visible
                if (allData.size() == layoutManager.findLastVisibleItemPosition() + 1 && !isEndData && isLoaded) {
                    // isLoaded goes false before the request so later scroll events in the same
                    // gesture do not ask again. For example, with 25 rows and the last visible
                    // index at 24, 25 == 24 + 1, so page 1 is requested once.
                    isLoaded = false;
                    sideProgress.setVisibility(View.VISIBLE);
                    // Keeps the last loaded row in view while the side progress bar shows below
                    // it.
                    layoutManager.scrollToPosition(allData.size() - 1);
                    pageNo++;
                    CallLambda(false);
                }
            }
        });
    }

    /**
     * Opens the printable prescription for a submitted row, using its prescription, doctor and
     * patient ids.
     */
    private void callPrescriptionView(JSONObject obj){
        int prescriptionID = obj.optInt("prescriptionID");
        int doctorID = obj.optInt("prescriptionDoctorID");
        int patientID = obj.optInt("prescriptionPatientID");
        String date = "";
        String time = "";
        // The split date and time are only logged; the URL below carries the full raw start time.
        if (obj.optString("prescriptionStartTime").length() > 20) {
            time = obj.optString("prescriptionStartTime").substring(11, 19);
            date = obj.optString("prescriptionStartTime").substring(0, 10);
        }
        Log.i("prescriptionID=", prescriptionID+"&doctorID="+doctorID+"&patientID="+patientID+"&date="+date+"T"+time);
        String url = "https://www.clinic-portal.example/Archive/doctorsFiles/printPrescription.html?prescid=" + prescriptionID + "&dccid=" + doctorID + "&pptid=" + patientID + "&date=" + obj.optString("prescriptionStartTime");
        // ACTION_VIEW hands the URL to whichever app on the device handles web links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Puts the list back to page 0 with a fresh empty allData and clears isEndData. The list is
     * hidden with INVISIBLE, which keeps its layout space, and the center progress card stays up
     * until FillList or a callback hides it.
     */
    public void hidOnFirstCall() {
        isEndData = false;
        recyclerView.setVisibility(View.INVISIBLE);
        centerProgressCard.setVisibility(View.VISIBLE);
        pageNo = 0;
        allData = new ArrayList<>();
    }


    /**
     * Loads the country names into the dialog's country dropdown. It must run after showDialogue
     * has assigned spinnerCountry, because the response fills that view.
     */
    public void CallLambdaForCountries() {
        Map mapData = new HashMap();
        mapData.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getCountries", false, Request.Method.POST, new JSONObject(mapData), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }

                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Kept so the country click listener can look up a countryID by name.
                    countryListData = object.optJSONArray("data");

                    adapterSpinnerCountry = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCountry.setDropDownViewResource(R.layout.view_layout4);
                    for (int i = 0; i < countryListData.length(); i++) {
                        adapterSpinnerCountry.add(countryListData.optJSONObject(i).optString("countryName"));
                    }
                    spinnerCountry.setAdapter(adapterSpinnerCountry);
                    // Listeners are attached only after the adapter exists, because the click
                    // listener reads names from adapterSpinnerCountry.
                    checkAutoCompleteForCountries();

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
     * A threshold of 0 makes the dropdown offer suggestions from the first keystroke.
     */
    public void checkAutoCompleteForCountries() {

        spinnerCountry.setThreshold(0);
        spinnerCountry.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        // A new country makes any typed or picked city meaningless, so the city
                        // text is cleared before the cities reload.
                        spinnerCity.setText("");
                        selectedCountry = adapterSpinnerCountry.getItem(
                                position);

                        // Caps the field at the picked name's length so extra characters cannot be
                        // typed after it; the watcher below resets the cap to 30 after any edit.
                        spinnerCountry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCountry.length())});

                        // Takes the first country whose name matches exactly. If none matches,
                        // countrySelectedID keeps its earlier value.
                        for (int i = 0; i < countryListData.length(); i++) {
                            if (countryListData.optJSONObject(i).optString("countryName").equals(selectedCountry)) {
                                countrySelectedID = countryListData.optJSONObject(i).optInt("countryID");
                                break;
                            }
                        }

                        // The city field stays disabled with progress shown until the cities
                        // request returns.
                        progressBar2.setVisibility(View.VISIBLE);
                        spinnerCity.setEnabled(false);
                        CallLambdaForCities();
                    }
                });

        spinnerCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the picked country, so the form's checks fail until a country is
                // picked again.
                selectedCountry = "";
            }

            @Override
            public void afterTextChanged(Editable editable) {
                spinnerCountry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
            }
        });

    }

    /**
     * Posts countrySelectedID and fills the city dropdown from the response.
     */
    public void CallLambdaForCities() {
        Map mapData = new HashMap();
        mapData.put("id", countrySelectedID);
        new CallService(Services.mainUrl, "getCities", false, Request.Method.POST, new JSONObject(mapData), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject object = new JSONObject(response.toString());
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }

                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // The city field is re-enabled before the data check, so an empty result still
                    // unlocks it and keeps any earlier city adapter.
                    spinnerCity.setEnabled(true);
                    progressBar2.setVisibility(View.INVISIBLE);
                    if (response == null || object.optJSONArray("data") == null || object.optJSONArray("data").length() == 0) {
                        return;
                    }
                    cityListData = object.optJSONArray("data");

                    adapterSpinnerCity = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCity.setDropDownViewResource(R.layout.view_layout4);
                    for (int i = 0; i < cityListData.length(); i++) {
                        adapterSpinnerCity.add(cityListData.optJSONObject(i).optString("cityName"));
                    }
                    spinnerCity.setAdapter(adapterSpinnerCity);

                    checkAutoCompleteForCities();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                spinnerCity.setEnabled(true);
                progressBar2.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Sets up the city dropdown the same way as the country one, without any id lookup.
     */
    public void checkAutoCompleteForCities() {

        spinnerCity.setThreshold(0);
        spinnerCity.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        selectedCity = adapterSpinnerCity.getItem(
                                position);
                        // Caps the field at the picked city's length; the watcher below raises it
                        // to 50 again on the next change.
                        spinnerCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(selectedCity.length())});

                    }
                });


        spinnerCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typed change clears the picked city, so only a dropdown pick satisfies the
                // form's city check.
                selectedCity = "";
                spinnerCity.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Builds the delivery form, starts the country lookup at once, and wires the send button to
     * validate the form before asking for confirmation. prescriptionID is carried through
     * confirmSend to the request.
     */
    public void showDialogue(final int prescriptionID) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogue_prescription, null);
        etAddress = (AppCompatEditText) dialogView.findViewById(R.id.etAddress);
        etContact = (AppCompatEditText) dialogView.findViewById(R.id.etContact);
        spinnerCountry = (AppCompatAutoCompleteTextView) dialogView.findViewById(R.id.spinnerCountry);
        spinnerCity = (AppCompatAutoCompleteTextView) dialogView.findViewById(R.id.spinnerCity);
        progressBar2 = (ProgressBar) dialogView.findViewById(R.id.progressBar2);
        // Runs after the dialog widgets are found, because its response fills spinnerCountry and
        // attaches its listeners.
        CallLambdaForCountries();
        AppCompatTextView btnRate = (AppCompatTextView) dialogView.findViewById(R.id.btnRate);
        dialogBuilder.setView(dialogView);
        // Kept in a field so a success response in deleteChatThread can close this form.
        dialog = dialogBuilder.create();
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Checks run in order and only the first failing field's message is shown;
                    // country and city count only when picked from their dropdowns.
                    if (!isEntered(etAddress.getText().toString())) {
                        showToast("Enter Address");
                    } else if (!isEntered(selectedCountry)) {
                        showToast("Select Country");
                    } else if (!isEntered(selectedCity)) {
                        showToast("Select City");
                    } else if (!isEntered(etContact.getText().toString())) {
                        showToast("Enter Contact");
                    } else {
                        confirmSend(prescriptionID);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
        dialog.show();
    }

    /**
     * Asks for a yes/no confirmation in a dialog that cannot be cancelled by tapping outside; only
     * Yes sends the request.
     */
    public void confirmSend(final int prescriptionID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // This dialog parameter is the confirmation dialog, not the form, so the form
                // stays open until the send succeeds.
                dialog.dismiss();
                dialog.cancel();
                deleteChatThread(prescriptionID);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        builder.setTitle("Request");
        builder.setMessage("Are you sure you want to send request?");
        builder.show();
    }

    /**
     * Posts addMedicineDelivery with the prescription id, the form's address and contact, and the
     * picked country and city names, plus the credential entries.
     */
    public void deleteChatThread(int prescriptionID) {
        Map mapData = new HashMap();
        // doctorLoginID is sent under the PatientID key.
        mapData.put("PatientID", doctorLoginID);
        mapData.put("prescriptionID", prescriptionID);
        mapData.put("address", etAddress.getText().toString());
        mapData.put("country", selectedCountry);
        mapData.put("city", selectedCity);
        mapData.put("contact", etContact.getText().toString());
        mapData.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "addMedicineDelivery", true, Request.Method.POST, new JSONObject(mapData), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }

                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Only the "Description" key is read here. If it is missing, get throws and
                    // the catch below swallows it, so the form stays open with no message; only
                    // the exact text "sucess" closes it.
                    if (object.get("Description").equals("sucess")) {
                        showToast("Request Send Successfully");
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                            dialog.dismiss();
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

}

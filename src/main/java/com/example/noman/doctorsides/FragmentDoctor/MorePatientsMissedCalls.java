/*
 * Lists the doctor's requested calls from the "getRequestedCalls" service in a two-column paged
 * grid. It pages the same way as the patient grid. onCreateView fetches page 0 once, and
 * GetPatientsMissCalls posts the page, doctor ID and the activity's credentials. The first
 * response builds the adapter, scroll listener and click handler in FillMyPatientList, and later
 * pages are appended. Each cell shows the caller's name and the request time and date, and a tap
 * opens PatientDetail. The request carries no name or date filter.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Files.clickRecyclerView;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MorePatientsMissedCalls extends ParentFragment {

    @view
    public RecyclerView recyclerViewMyPatients;

    @view
    public CardView centerProgressCard;
    @view
    public RelativeLayout mainLayout;
    @view
    public ProgressBar sideProgressDoc;

    String doctorLoginID = "";


    /**
     * Page 0 replaces this list, later pages are appended to it and the adapter is then notified.
     */
    public ArrayList<HashMap<String, Object>> myPatientData;

    /**
     * Cleared after the first inflate, so returning to this fragment reuses the view and the
     * loaded list without fetching again.
     */
    public boolean viewCreated = true;
    public MorePatientsMissedCalls() {
        // Required empty public constructor
    }
    String selectedName = "";
    String selectedDate = "";

    /**
     * Cleared before each scroll-triggered fetch and set after a handled response, so scrolling
     * starts only one page request at a time.
     */
    boolean isLoaded = false;

    int pageMyPatients = 0;
    /**
     * Set when a later page returns fewer than 25 rows, which stops further paging.
     */
    boolean isEndMyPatients = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.more_patients_grid, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            centerProgressCard.setVisibility(View.VISIBLE);
             // The first fetch starts without reading any arguments.
             GetPatientsMissCalls();
            viewCreated = false;
        }

        ( (PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Requested Calls");
        return mFragView;
    }

    public void hidOnFirstCall(){
        isLoaded = false;
        isEndMyPatients = false;
        recyclerViewMyPatients.setVisibility(View.INVISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        pageMyPatients = 0;
        centerProgressCard.setVisibility(View.VISIBLE);
    }

    public void GetPatientsMissCalls() {
        // Page 0 resets the flags, hides the grid and shows the centre card until the response
        // arrives.
        if (pageMyPatients == 0) {
            hidOnFirstCall();
        }
        HashMap<String, Object> request = new HashMap<>();
        request.put("page", pageMyPatients);
        request.put("doctorID", doctorLoginID);
        // The credential entries are merged last, so any key they share with page or doctorID
        // overwrites it.
        request.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getRequestedCalls", false, 1, new JSONObject(request), getActivity(),
                new VolleyMethods() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.toString());

                            // Either spelling of the key triggers the shared token flag, and
                            // nothing in this method clears it again.
                            if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            }
                            if (PatientLoginMainActivity.tokenExpired) {
                                ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                            } else {
                                Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType();
                                ArrayList<HashMap<String, Object>> myList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);


                                // First page: the list is replaced and the adapter, layout and
                                // listeners are built.
                                if (pageMyPatients == 0) {
                                    myPatientData = myList;
                                    centerProgressCard.setVisibility(View.GONE);

                                    FillMyPatientList();
                                } else {
                                    // Assumes pages of 25. A later page with 10 rows ends paging,
                                    // while a full page of 25 keeps it going.
                                    if (myList.size() < 25) {
                                        isEndMyPatients = true;
                                    }
                                    sideProgressDoc.setVisibility(View.GONE);
                                    for (int i = 0; i < myList.size(); i++) {
                                        myPatientData.add(myList.get(i));
                                    }
                                    recyclerViewMyPatients.getAdapter().notifyDataSetChanged();
                                }
                                // Re-enables scroll paging only after a response was handled
                                // without error.
                                isLoaded = true;
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoadError();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadError();
                    }
                });


    }
    /**
     * Hides both progress views but leaves the grid's visibility unchanged. After a failed first
     * page, the grid therefore stays invisible from hidOnFirstCall.
     */
    private void showLoadError() {
        if (getActivity() == null) return;
        centerProgressCard.setVisibility(View.GONE);
        sideProgressDoc.setVisibility(View.GONE);
        showToast("Check your internet connection");
    }

    void FillMyPatientList() {
        // Stops before building an adapter when no list was parsed.
        if (myPatientData == null) {
            showToast("Check your internet connection");
            return;
        }
        RecyclerAdapterWithInterface rawi = new RecyclerAdapterWithInterface(getActivity(), myPatientData, R.layout.custom_patient2, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    JSONObject item = new JSONObject(new Gson().toJson(myPatientData.get(position), Map.class));


                     // The salutation and its trailing space are added only when present, so names
                     // without one do not start with a space.
                     String personSalutationPrefix = "";
                     if(item.optString("personSalutatuion").length()> 0)
                     personSalutationPrefix = capFirst(item.optString("personSalutatuion")) + " ";

                    // Each part goes through capFirst before being joined with single spaces.
                    String itemName = personSalutationPrefix + capFirst(item.optString("personFirstName")) + " "  + capFirst(item.optString("personLastName"));
                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(itemName);

                    String gender = item.optString("personMediaURL").equals("F") ? "Female" : "Male";
                    String maritalStatus = item.optString("personMaritalStatus").equals("M") ? "Married" : "Single";


                    // Expects "date T time" with at least eight characters of time. For example,
                    // "2020-01-02T13:45:10.123" gives the date "2020-01-02" and the time
                    // "13:45:10".
                    String dateCreated = item.optString("dateCreated");
                    String[] parts = dateCreated.split("T");
                    String date = parts[0]; // date
                    String timeInit =  parts[1]; // time
                    String time = timeInit.substring(0,8) ;

                    // The request time goes into the tvReceived slot and the date into the tvPrice
                    // slot of the shared cell layout.
                    viewHolder.vhTextViews.get(getString(R.string.tvReceived)).setText(convertTime(time,true));
                    viewHolder.vhTextViews.get(getString(R.string.tvPrice)).setText(convertDate(date) );

                    // Values of ten characters or fewer count as no image, and the patient
                    // drawable is loaded instead. Spaces in the URL become "+".
                    if (item.optString("personMediaURL") != null && item.optString("personMediaURL").length() > 10) {
                        String urlImage = item.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(urlImage).transform(new CircleTransformation()).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));

                    } else {
                        Picasso.with(getActivity()).load(R.drawable.patient).transform(new CircleTransformation()).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // The column count is fixed at two here and is not taken from the activity.
        int size = 2;
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), size);
        recyclerViewMyPatients.setVisibility(View.VISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        recyclerViewMyPatients.setLayoutManager(layoutManager);
        recyclerViewMyPatients.setAdapter(rawi);


        recyclerViewMyPatients.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // The last fully visible index plus one equals the row count at the bottom. For
                // example, with 25 rows the last visible index is 24.
                if (myPatientData.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1) { //Bottom
                    if (isEndMyPatients == false && isLoaded) { //Load more
                        isLoaded = false;

                        sideProgressDoc.setVisibility(View.VISIBLE);
                        // Keeps the last row in view while the side progress bar shows.
                        layoutManager.scrollToPosition(myPatientData.size() - 1);
                        pageMyPatients++;
                        GetPatientsMissCalls();
                    }
                }
            }
        });


        ((PatientLoginMainActivity) (MorePatientsMissedCalls.this.getActivity())).setClickRecycler(recyclerViewMyPatients, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int position) {
                try {

                    // The row map goes to PatientDetail as a JSON string under "data".
                    JSONObject item = new JSONObject(new Gson().toJson(myPatientData.get(position), Map.class));

                    PatientDetail patientDetail = new PatientDetail();

                    Bundle bundle = new Bundle();
                    bundle.putString("data", item.toString());
                    // patientID is also passed separately as "patientID2".
                    bundle.putString("patientID2", item.optString("patientID"));
                    patientDetail.setArguments(bundle);
                    (( PatientLoginMainActivity) (MorePatientsMissedCalls.this.getActivity())).startFragment(patientDetail,"PatientDetail");

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });


    }




}

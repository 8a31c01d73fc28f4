/*
 * Shows the doctor's patients in a paged grid loaded from the "getPatientDoctor" service,
 * optionally narrowed by a name and date that MorePatientsGridFilter writes into this fragment.
 * onCreateView builds the view once and, when arguments are present, starts the first fetch.
 * GetMyPatientsLambda posts the page, doctor ID, the activity's credentials and any filters. Its
 * callback either replaces myPatientData and builds the adapter through FillMyPatientList (page 0)
 * or appends the rows and refreshes. The scroll listener set up there bumps pageMyPatients and
 * fetches again at the bottom of the list, gated by isLoaded and isEndMyPatients, and a tapped
 * cell opens PatientDetail.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class MorePatientsGrid extends ParentFragment {





    @view
    public RecyclerView recyclerViewMyPatients;

    @view
    public CardView centerProgressCard;
    @view
    public RelativeLayout mainLayout;
    @view
    public ProgressBar sideProgressDoc;

    /**
     * Copied from the activity's static field when the view is first created and sent as
     * "doctorID".
     */
    String doctorLoginID = "";


    /**
     * Rows of the current list. A page-0 response replaces it, later pages are appended to it and
     * the adapter is then notified.
     */
    public ArrayList<HashMap<String, Object>> myPatientData;

    /**
     * Starts true and is cleared after the first inflate, so later onCreateView calls return the
     * same mFragView without inflating or fetching again.
     */
    public boolean viewCreated = true;
    public MorePatientsGrid() {
        // Required empty public constructor
    }
    /**
     * Written by MorePatientsGridFilter.tvAdd. An empty string leaves the matching key out of the
     * request.
     */
    String selectedName = "";
    String selectedDate = "";

    /**
     * Set after a response is handled and cleared before a scroll-triggered fetch, so scrolling
     * starts at most one page request at a time.
     */
    boolean isLoaded = false;

    /**
     * Zero-based page index sent as "page". Zero means a fresh list that replaces the old one.
     */
    int pageMyPatients = 0;
    /**
     * Set only when a later page returns fewer than 25 rows, after which scrolling stops
     * requesting pages.
     */
    boolean isEndMyPatients = false;
    /**
     * Read from the "GridType" argument and handed on to the filter screen. A value of 2 sets the
     * "My Patients" title.
     */
    int GridType;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.more_patients_grid, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            centerProgressCard.setVisibility(View.VISIBLE);
            // Without arguments no fetch is started and the centre progress card stays visible.
            if(getArguments() != null) {
                GridType = getArguments().getInt("GridType");
                GetMyPatientsLambda();

            }
            viewCreated = false;
        }
        // Runs on every onCreateView, so the title and showEmergency are set again each time the
        // fragment is shown, not only on first creation.
        if(GridType ==  2)
          ( (PatientLoginMainActivity)getActivity()).toolbarTitle.setText("My Patients");
        ( (PatientLoginMainActivity)getActivity()).showEmergency = false;


        return mFragView;
    }

    /**
     * Puts paging back to a fresh first page: clears both flags, zeroes the page, hides the grid
     * and shows the centre card until the response arrives.
     */
    public void hidOnFirstCall(){
        isLoaded = false;
        isEndMyPatients = false;
        recyclerViewMyPatients.setVisibility(View.INVISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        pageMyPatients = 0;
        centerProgressCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments so that only the filter menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.filter_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.filterMenuItem) {
            // The filter screen later finds this fragment by the tag "MorePatientsGrid", so this
            // fragment must have been started under that tag.
            MorePatientsGridFilter morePatientsGridFilter = new MorePatientsGridFilter();
            Bundle args = new Bundle();
            args.putInt("GridType",GridType);
            morePatientsGridFilter.setArguments(args);
            (( PatientLoginMainActivity) (MorePatientsGrid.this.getActivity())).startFragment(morePatientsGridFilter,"MorePatientsGridFilter");
        }


        // Returns true for every item, so all menu selections are reported as handled here.
        return true;
    }
    public void GetMyPatientsLambda() {
        // The filter screen zeroes pageMyPatients before calling this, so a new filter also goes
        // through this reset.
        if (pageMyPatients == 0) {
            hidOnFirstCall();
        }

         HashMap<String , Object> data = new HashMap<>();
         data.put("page",pageMyPatients);
         data.put("doctorID",doctorLoginID);
        // The credential entries are merged after page and doctorID, so any key they share would
        // overwrite those values.
        data.putAll(((PatientLoginMainActivity)getActivity()).dataForCredentialsApproval);
        if(selectedName.length() > 0) {
                data.put("searchNameDoctor", selectedName);
            }
            if(selectedDate.length() > 0) {
                data.put("date", selectedDate);
            }
          new CallService(Services.mainUrl, "getPatientDoctor", false, 1, new JSONObject(data), getActivity(), new VolleyMethods() {
              @Override
              public void onResponse(Object response) {
                  try {
                      JSONObject jsonObject = new JSONObject(response.toString());
                      // Both "description" and "Description" are checked. The static flag is
                      // shared with the activity and is never cleared in this method, so once set,
                      // every later response here goes to showInvalidTokenMsg.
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
                          // A response without a "data" array throws and ends in the catch block.
                          ArrayList<HashMap<String, Object>> myList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                          // First page: the list is replaced and the whole adapter, layout and
                          // listeners are rebuilt.
                          if (pageMyPatients == 0) {
                              myPatientData = myList;
                              centerProgressCard.setVisibility(View.GONE);

                              FillMyPatientList();
                          } else {
                              // Assumes pages of 25. For example, 10 rows on a later page ends
                              // paging, while exactly 25 keeps it on until a short or empty page
                              // arrives.
                              if (myList.size() < 25) {
                                  isEndMyPatients = true;
                              }

                              sideProgressDoc.setVisibility(View.GONE);
                              for (int i = 0; i < myList.size(); i++) {
                                  myPatientData.add(myList.get(i));
                              }

                              recyclerViewMyPatients.getAdapter().notifyDataSetChanged();

                          }
                          // Reached only on success. After a failure isLoaded stays false, so
                          // scrolling requests nothing more until a later fetch succeeds.
                          isLoaded = true;

                      }

                  } catch (Exception e) {
                      // Any parse failure, including a missing "data" array, is logged and the
                      // progress views are hidden.
                      e.printStackTrace();
                      hideProgressOnFailure();
                  }

              }

              @Override
              public void onErrorResponse(VolleyError error) {
                  hideProgressOnFailure();
              }
          });
    }

    /**
     * Returns early once the fragment is detached. Showing the grid again keeps rows that were
     * already loaded visible after a failed request.
     */
    private void hideProgressOnFailure() {
        if (getActivity() == null) return;
        centerProgressCard.setVisibility(View.GONE);
        sideProgressDoc.setVisibility(View.GONE);
        recyclerViewMyPatients.setVisibility(View.VISIBLE);
        showToast("Check your internet connection");
    }

    void FillMyPatientList() {
        if (myPatientData == null) {
            showToast("Check your internet connection");
            return;
        }
        RecyclerAdapterWithInterface rawi = new RecyclerAdapterWithInterface(getActivity(), myPatientData, R.layout.custom_patient2, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    // Converts the row map to a JSONObject so that optString returns an empty
                    // string for missing keys instead of throwing.
                    JSONObject item = new JSONObject(new Gson().toJson(myPatientData.get(position), Map.class));


                    // The three parts are joined with single spaces, so a missing part leaves an
                    // extra space in the name.
                    String itemName = item.optString("personSalutatuion") + " " + item.optString("personFirstName") + " " + item.optString("personLastName");
                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(itemName);

                    // Any value other than "F", including a missing one, shows "Male". Likewise,
                    // anything but "M" shows "Single".
                    String gender = item.optString("personGender").equals("F") ? "Female" : "Male";
                    String maritalStatus = item.optString("personMaritalStatus").equals("M") ? "Married" : "Single";


                    String dateTime = item.optString("personDOB");
                    // Keeps the text before "T". For example, "1990-05-12T00:00:00" becomes
                    // "1990-05-12". A value without "T" is passed through whole.
                    String date = dateTime.split("T")[0];
                    viewHolder.vhTextViews.get(getString(R.string.tvReceived)).setText("DOB: " +  convertDate(date));
                    viewHolder.vhTextViews.get(getString(R.string.tvPrice)).setText(gender + ", " + maritalStatus);


                    // Values of ten characters or fewer count as no image, and the download
                    // drawable is loaded instead. Spaces in the URL are replaced by "+" before
                    // loading.
                    if (item.optString("personMediaURL") != null && item.optString("personMediaURL").length() > 10) {
                        String urlImage = item.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(urlImage).transform(new CircleTransformation()).placeholder(R.drawable.download).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));

                    } else {
                        Picasso.with(getActivity()).load(R.drawable.download).transform(new CircleTransformation()).placeholder(R.drawable.download).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Column count comes from the activity's gridSize.
        int size = ((PatientLoginMainActivity)getActivity()).gridSize;
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), size);
        recyclerViewMyPatients.setVisibility(View.VISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        recyclerViewMyPatients.setLayoutManager(layoutManager);
        recyclerViewMyPatients.setAdapter(rawi);


        // FillMyPatientList runs on every page-0 response, for example after a filter. Without
        // clearing, older listeners would each trigger their own page fetches.
        recyclerViewMyPatients.clearOnScrollListeners();
        recyclerViewMyPatients.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // The list is at the bottom when the last fully visible index plus one equals the
                // row count. For example, with 25 rows the last visible index is 24.
                if (myPatientData.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1) { //Bottom
                    if (isEndMyPatients == false && isLoaded) { //Load more
                        isLoaded = false;

                        sideProgressDoc.setVisibility(View.VISIBLE);
                        // Keeps the last row in view while the side progress bar shows.
                        layoutManager.scrollToPosition(myPatientData.size() - 1);
                        pageMyPatients++;
                        GetMyPatientsLambda();
                    }
                }
            }
        });


        (( PatientLoginMainActivity) (MorePatientsGrid.this.getActivity())).setClickRecycler(recyclerViewMyPatients, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int position) {
                try {

                    // The whole row goes to PatientDetail as a JSON string under "data", and its
                    // patientID also goes under "patientID2".
                    JSONObject item = new JSONObject(new Gson().toJson(myPatientData.get(position), Map.class));

                    PatientDetail patientDetail = new PatientDetail();

                    Bundle bundle = new Bundle();
                    bundle.putString("data", item.toString());
                    bundle.putString("patientID2", item.optString("patientID"));
                    patientDetail.setArguments(bundle);
                    (( PatientLoginMainActivity) (MorePatientsGrid.this.getActivity())).startFragment(patientDetail,"PatientDetail");

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });


    }



}

/*
 * Builds the patient home screen of horizontal doctor carousels for online, all, my and home-care
 * doctors, each first filled from a local SQLite cache and then from a paged JSON service. For
 * each list, a Get…Lambda method posts the current page with the patient ID and the activity's
 * credential map. A page-0 reply replaces the list, rebinds its RecyclerView through the matching
 * Fill… method and rewrites that cache category, while later pages are appended in place. Each
 * Fill… method installs a scroll listener that asks for the next page when the last row is
 * visible, guarded by a per-list busy flag and end flag. setDoctorLayout renders one row,
 * setClickRecycler opens a doctor profile on tap, and a blocking dialog covers the first load when
 * nothing is cached.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Models.Doctors;
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request callbacks, scroll listeners and row-bind callbacks all share this fragment's list state.
 * Each list's data, page index, end flag and busy flag must therefore change together, or paging
 * will skip, repeat or stall.
 */
public class PatientTabHome extends ParentFragment {
    /**
     * Stays true until the first onCreateView has inflated and loaded. Later calls, for example
     * when the fragment's view is recreated from the back stack, reuse mFragView and keep the
     * lists, pages and adapters as they are.
     */
    public boolean viewCreated = true;
    /**
     * Rows of the online list, as Gson parses them into maps. JSON numbers therefore arrive as
     * Double values, and setDoctorLayout must allow for that.
     */
    public ArrayList<HashMap<String, Object>> onlineDoctorData1;
    @view
    public RecyclerView recyclerViewOnlineDoctors;
    @view
    public ProgressBar progressBar1;
    @view
    public ProgressBar sideProgress1;
    /**
     * True when no online-list request is outstanding. GetOnlineDoctorsLambda clears it before
     * posting, and the scroll listener sends another page only while it is true, so one scroll
     * burst cannot fire duplicate requests.
     */
    public boolean onlineDoc1 = false;

    public ArrayList<HashMap<String, Object>> allDoctorData2;
    @view
    public RecyclerView recyclerViewAllDoctors;
    @view
    public ProgressBar progressBar2;
    @view
    public ProgressBar sideProgress2;
    public boolean allDoc2 = false;

    public ArrayList<HashMap<String, Object>> myDoctorData3;
    @view
    public RecyclerView recyclerViewMyDoctors;
    @view
    public ProgressBar progressBar3;
    @view
    public ProgressBar sideProgress3;
    public boolean myDoc3 = false;

    /**
     * Busy flag for the home-care list, used like onlineDoc1 by GetHomeCareDoctorsLambda and the
     * home-care scroll listener.
     */
    public boolean myDoc4 = false;
    public boolean allPackage = false;

    @view
    public RecyclerView recyclerViewHomeCareDoctors;
    @view
    public ProgressBar progressBar8;
    @view
    public ProgressBar sideProgress8;

    /**
     * Zero-based page numbers sent to the service. A list's end flag is set once a reply brings
     * fewer than 25 rows or cannot be parsed, and after that no further page of that list is
     * requested.
     */
    int pageAllDoctor2 = 0;
    boolean isEndAllDoctor2 = false;
    int pageOnlineDoc1 = 0;
    boolean isEndOnlineDoc1 = false;
    int pageMyDoctor3 = 0;
    boolean isEndMyDoctor3 = false;
    int pageHomeCareDoc = 0;
    boolean isEndHomeCareDoc = false;
    @view
    public RecyclerView recyclerViewPackages;
    @view
    public ProgressBar progressBar4;
    @view
    public ProgressBar progressBar5;
    @view
    public ProgressBar sideProgress4;
    @view
    public ProgressBar sideProgress5;
    @view
    public AppCompatImageView tvOnlineDoctorsRefresh;
    @view
    public AppCompatImageView tvAllDoctorsRefresh;
    @view
    public AppCompatImageView tvMyDoctorsRefresh;
    @view
    public AppCompatImageView tvHomeCareDoctorsRefresh;
    @view
    public AppCompatImageView tvArticlesRefresh;
    @view
    public AppCompatImageView tvPackagesRefresh;
    /**
     * Non-cancelable dialog shown by initializeData. setLayoutVisibility dismisses it and sets the
     * field back to null.
     */
    Dialog dialogueFirstTime;
    /**
     * Key under which the cached doctor rows of this user are read, deleted and inserted. It is
     * copied from the host activity in onCreateView.
     */
    String email = "";
    /**
     * Avatar size in pixels, which onCreateView sets to 100dp converted to pixels. Picasso uses it
     * to resize each doctor picture.
     */
    int widthPic = 0, heightPic = 0;
    private MySQLiteHelper mySQLiteHelper;
    /**
     * Recyclers that already carry the tap listener. setClickRecycler checks it so that repeated
     * Fill… calls don't stack listeners, which would open one profile per listener on a single
     * tap.
     */
    private final ArrayList<RecyclerView> clickRecyclers = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> homeCareDocData;
    /**
     * Each flag is set when the first reply of its list arrives, whether success or error. Only
     * the first three flags decide when the first-time dialog is dismissed.
     */
    boolean isLoaded1 = false;
    boolean isLoaded2 = false;
    boolean isLoaded3 = false;
    boolean isLoaded4 = false;
    @view
    public AppCompatTextView tvOnlineDoctorsEmpty;
    @view
    public AppCompatTextView tvMyDoctorsEmpty;
    @view
    public AppCompatTextView tvOnlineDoctorsMore;
    @view
    public AppCompatTextView tvAllDoctorsMore;
    @view
    public AppCompatTextView tvMyDoctorsMore;
    @view
    public AppCompatTextView tvHomeCareDoctorsMore;
    @view
    public AppCompatTextView tvArticlesMore;
    @view
    public AppCompatTextView tvPackagesMore;

    /**
     * Inflates and loads only on the first call. Every call, including those that reuse the view,
     * resets the toolbar title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Guards the one-time setup. Without it, each view recreation would reinflate, show cached
        // data again and resend all three page-0 requests.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.patient_tab_home, container, false);
            initAnnotation(this);

            setHasOptionsMenu(true);

            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);
            // The host must be a PatientLoginMainActivity. This cast, like the many others below,
            // throws ClassCastException if it isn't.
            email = ((PatientLoginMainActivity) getActivity()).email;
            Log.i("response3", "adasdfas");
            mySQLiteHelper = new MySQLiteHelper(getContext());
            // The lists start out empty so that, in either mode, later size checks and the network
            // callbacks always have a list object to work on.
            onlineDoctorData1 = new ArrayList<>();
            allDoctorData2 = new ArrayList<>();
            myDoctorData3 = new ArrayList<>();
            homeCareDocData = new ArrayList<>();

            // Cache categories are 4 online, 1 all, 2 my doctors and 3 home care, matching the
            // numbers passed to insertAllDoctors. The blocking first-time dialog appears only when
            // all four caches are empty for this email and the initial requests are sent.
            if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
                onlineDoctorData1 = mySQLiteHelper.getDoctors(4, email);
                allDoctorData2 = mySQLiteHelper.getDoctors(1, email);
                myDoctorData3 = mySQLiteHelper.getDoctors(2, email);
                homeCareDocData = mySQLiteHelper.getDoctors(3, email);
                if (onlineDoctorData1.size() < 1 && allDoctorData2.size() < 1 && myDoctorData3.size() < 1 && homeCareDocData.size() < 1
                        && (getArguments() == null || !getArguments().containsKey("isIncomingCall"))) {
                    initializeData();
                }

                // Cached rows are shown at once, and the page-0 replies replace them when they
                // arrive. The home-care list is neither filled nor requested here; it is only
                // loaded through its refresh handler.
                FillOnlineDoctorList();
                FillAllDoctorList();
                FillMyDoctorList();
            } else if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
                ((PatientLoginMainActivity) getActivity()).ivSetEmergencyCall.setVisibility(View.VISIBLE);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().clear();
                ((PatientLoginMainActivity) getActivity()).navigationView.inflateMenu(
                        R.menu.activity_main_drawer_patient);
                ((PatientLoginMainActivity) getActivity()).setupDrawerContentPPPSelectedPatient(((PatientLoginMainActivity) getActivity()).navigationView);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().findItem(R.id.navPackages).setVisible(false);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().findItem(R.id.navBilling).setVisible(false);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().findItem(R.id.navAboutUs).setVisible(false);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().findItem(R.id.navSettings).setVisible(false);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().findItem(R.id.navContact).setVisible(false);
                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().findItem(R.id.navMore).setVisible(false);
            }
            // When the arguments hold the "isIncomingCall" key, no list is requested. The screen
            // then shows only cached rows in mode 1, or empty carousels in mode 2.
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall")) {
                GetOnlineDoctorsLambda(true);
            }
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall")) {
                GetAllDoctorsLambda(true);
            }
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall")) {
                GetMyDoctorsLambda(true);
            }

            // From here on, onCreateView returns the existing view without requesting again.
            viewCreated = false;
        }
        // Mode 1 titles the screen "Home". Any other mode shows the selected patient's name from
        // the activity's static field.
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Home");
        } else {
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(PatientLoginMainActivity.patientNamePPP);
        }
        return mFragView;
    }

    /**
     * In mode 2, once the back stack is empty, this restores the activity's patient-list state: it
     * hides the emergency button, sets the "Patients" title, calls registerGCM(3) and
     * getBalanceDetail, and swaps the drawer back to the other menu.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
            // With entries still on the back stack, another fragment is showing, so the drawer and
            // toolbar are left unchanged.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ((PatientLoginMainActivity) getActivity()).ivSetEmergencyCall.setVisibility(View.GONE);
                ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Patients");
                ((PatientLoginMainActivity) getActivity()).registerGCM(3);
                ((PatientLoginMainActivity) getActivity()).getBalanceDetail();

                ((PatientLoginMainActivity) getActivity()).navigationView.getMenu().clear();
                ((PatientLoginMainActivity) getActivity()).navigationView.inflateMenu(R.menu.activity_main_drawer_patient_ppp1);
                ((PatientLoginMainActivity) getActivity()).setupDrawerContent(((PatientLoginMainActivity) getActivity()).navigationView);
            }
        }
    }

    /**
     * Each list's first reply calls this. The dialog closes only after the online, all and
     * my-doctor replies have all arrived, whichever order they come in.
     */
    public void setLayoutVisibility() {
        if (isLoaded1 && isLoaded2 && isLoaded3) {

            // The null and isShowing checks make later calls harmless. Clearing the field makes
            // the dialog unreachable once it has been dismissed.
            if (dialogueFirstTime != null && dialogueFirstTime.isShowing()) {
                dialogueFirstTime.dismiss();
                dialogueFirstTime.cancel();
                dialogueFirstTime.hide();
                dialogueFirstTime = null;
            }
        }

    }

    /**
     * Shows a blocking first-load dialog built from the dialoge_first_time layout. onCreateView
     * calls it only when all four cache categories are empty for this email.
     */
    public void initializeData() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialoge_first_time, null);
        builder.setView(dialogView);

        dialogueFirstTime = builder.create();
        // Because the dialog can't be cancelled by the user, setLayoutVisibility is the only code
        // here that removes it, so at least the three network callbacks must run.
        dialogueFirstTime.setCancelable(false);
        dialogueFirstTime.show();
    }

    /**
     * Opens the grid screen for this list with GridType 2. The all, my and home-care buttons below
     * pass 1, 3 and 4.
     */
    @onClick
    public void tvOnlineDoctorsMore() {
        MoreDoctorsGrid moreDoctorsGrid = new MoreDoctorsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 2);
        moreDoctorsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGrid, "MoreDoctorsGrid");
    }

    /**
     * Opens the grid screen with GridType 1, the value paired here with the all-doctors list.
     */
    @onClick
    public void tvAllDoctorsMore() {
        MoreDoctorsGrid moreDoctorsGrid = new MoreDoctorsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 1);
        moreDoctorsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGrid, "MoreDoctorsGrid");
    }

    /**
     * Opens the grid screen with GridType 3, the value paired here with the my-doctors list.
     */
    @onClick
    public void tvMyDoctorsMore() {
        MoreDoctorsGrid moreDoctorsGrid = new MoreDoctorsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 3);
        moreDoctorsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGrid, "MoreDoctorsGrid");
    }

    /**
     * Opens the grid screen with GridType 4, the value paired here with the home-care list.
     */
    @onClick
    public void tvHomeCareDoctorsMore() {
        MoreDoctorsGrid moreDoctorsGrid = new MoreDoctorsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 4);
        moreDoctorsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGrid, "MoreDoctorsGrid");
    }

    @onClick
    public void tvOnlineDoctorsRefresh() {
        refreshOnlineDoctors();
    }

    /**
     * Restarts the online list from page 0. It shows the main spinner, clears the end flag and the
     * data, blanks the carousel and requests the first page again.
     */
    public void refreshOnlineDoctors() {
        progressBar1.setVisibility(View.VISIBLE);
        sideProgress1.setVisibility(View.GONE);
        // Paging must restart together with the list, or the next reply would be appended at a
        // later page and the end flag could block loading.
        pageOnlineDoc1 = 0;
        isEndOnlineDoc1 = false;
        onlineDoctorData1 = new ArrayList<>();
        // An adapter with zero items empties the carousel while the new page loads. Because its
        // count is 0, its null-returning onCreateViewHolder is never called.
        recyclerViewOnlineDoctors.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // The page-0 reply will call FillOnlineDoctorList, which installs the real adapter and
        // scroll listener.
        GetOnlineDoctorsLambda(true);
    }

    @onClick
    public void tvAllDoctorsRefresh() {
        refreshAllDoctors();
    }

    /**
     * Restarts the all-doctors list the same way as refreshOnlineDoctors, using that list's page,
     * end flag, spinners and request.
     */
    public void refreshAllDoctors() {
        progressBar2.setVisibility(View.VISIBLE);
        sideProgress2.setVisibility(View.GONE);
        pageAllDoctor2 = 0;
        isEndAllDoctor2 = false;
        allDoctorData2 = new ArrayList<>();
        recyclerViewAllDoctors.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        GetAllDoctorsLambda(true);
    }

    @onClick
    public void tvMyDoctorsRefresh() {
        refreshMyDoctors();
    }

    /**
     * Restarts the my-doctors list the same way as refreshOnlineDoctors, using that list's page,
     * end flag, spinners and request.
     */
    public void refreshMyDoctors() {
        progressBar3.setVisibility(View.VISIBLE);
        sideProgress3.setVisibility(View.GONE);
        pageMyDoctor3 = 0;
        isEndMyDoctor3 = false;
        myDoctorData3 = new ArrayList<>();
        recyclerViewMyDoctors.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        GetMyDoctorsLambda(true);
    }

    /**
     * Restarts the home-care list with the same steps as the other refreshes. Nothing else in this
     * class sends its first page.
     */
    @onClick
    public void tvHomeCareDoctorsRefresh() {
        progressBar8.setVisibility(View.VISIBLE);
        sideProgress8.setVisibility(View.GONE);
        pageHomeCareDoc = 0;
        isEndHomeCareDoc = false;
        homeCareDocData = new ArrayList<>();
        recyclerViewHomeCareDoctors.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        GetHomeCareDoctorsLambda(true);
    }

    /**
     * Posts one page request for the online list. On success a page-0 reply replaces the list,
     * rebinds and recaches, and a later page is appended. On an error response the page number is
     * stepped back so that the next scroll retries it.
     */
    public void GetOnlineDoctorsLambda(boolean isFirstTime) {
        // Marks a request as in flight; onResponse and onErrorResponse set the flag back to true.
        onlineDoc1 = false;

        Map<String, Object> jsonParams = new HashMap<>();
        // The page number is read now, so the callbacks below compare against the field as it
        // stands when the reply arrives; a refresh in the meantime would reset it to 0.
        jsonParams.put("page", pageOnlineDoc1);
        // The patient ID source depends on the activity mode. If the mode is neither 1 nor 2, no
        // patientID key is sent at all.
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginID);
        } else if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginIDPPP);
        }
        // The credential entries are added last, so one of them would overwrite "page" or
        // "patientID" if it shared that key.
        jsonParams.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl,
                "getOnlineDoctorsListFilteredPatient", false, -1, new JSONObject(jsonParams),
                getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object obj) {
                try {
                    // The reply is parsed from its string form. Malformed JSON goes to the catch,
                    // which ends paging for this list.
                    JSONObject responseObj = new JSONObject(obj.toString());

                    // Both "description" and "Description" spellings are checked. Either one equal
                    // to "Invalid token" sets the activity-wide expiry flag.
                    if (responseObj.has("description") && responseObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (responseObj.has("Description") && responseObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // The static flag may also have been set by another request earlier. Once it
                    // is set, every reply returns here without loading, and the busy flag stays
                    // false, so this list's scroll listener sends no more pages.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Marks the first reply as received before the data is parsed, so the
                    // first-time dialog can close even if parsing then fails.
                    isLoaded1 = true;
                    setLayoutVisibility();
                    // Resets the list for a first-page request. A page-0 reply then assigns the
                    // parsed list anyway, so the reset matters only if parsing throws.
                    if (isFirstTime) {
                        onlineDoctorData1 = new ArrayList<>();
                    }
                    onlineDoc1 = true;

                    Gson g = new Gson();

                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                    // list of HashMaps instead of raw objects.
                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {

                    }.getType();

                    // A reply without a "data" array throws a JSONException here, which also ends
                    // paging.
                    ArrayList<HashMap<String, Object>> tempList1 = g.fromJson(responseObj.getJSONArray("data").toString(), listType);
                    // The service pages in groups of 25. For example, page 0 with 25 rows leaves
                    // paging open, and page 1 with 10 rows ends it, for 35 rows in all.
                    if (tempList1.size() < 25) {
                        isEndOnlineDoc1 = true;
                    }
                    // Page 0 swaps in a new list object. The adapter is then rebuilt through
                    // FillOnlineDoctorList instead of notified, since the old adapter was built on
                    // the previous list.
                    if (pageOnlineDoc1 == 0) {
                        onlineDoctorData1 = tempList1;
                        progressBar1.setVisibility(View.GONE);
                        FillOnlineDoctorList();
                        // Only page 0 is written to the cache, replacing category 4 for this
                        // email. Appended pages are kept in memory only.
                        insertAllDoctors(tempList1, 4);
                    } else {
                        sideProgress1.setVisibility(View.GONE);
                        // Later pages are appended in order to the same list object that the
                        // current adapter was built with, and notifyDataSetChanged then redraws
                        // it.
                        for (int i = 0; i < tempList1.size(); i++) {
                            onlineDoctorData1.add(tempList1.get(i));
                        }
                        recyclerViewOnlineDoctors.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // Any failure while parsing or binding sets the end flag, so scrolling does
                    // not keep resending a request that failed to parse.
                    e.printStackTrace();
                    isEndOnlineDoc1 = true;
                }
            }

            // A transport error still counts as this list's first reply for the dialog. It hides
            // both spinners and frees the busy flag.
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoaded1 = true;
                setLayoutVisibility();
                progressBar1.setVisibility(View.GONE);
                sideProgress1.setVisibility(View.GONE);
                // Steps back the page that onScrolled advanced before this request, so the next
                // scroll to the end asks for the same page again. Page 0 stays at 0.
                if (pageOnlineDoc1 > 0) {
                    pageOnlineDoc1--;
                }
                onlineDoc1 = true;
            }
        });

    }

    /**
     * Binds the online carousel to the current onlineDoctorData1. It toggles the empty text and
     * the More link, installs a fresh adapter and layout manager, and replaces the paging scroll
     * listener.
     */
    void FillOnlineDoctorList() {
        progressBar1.setVisibility(View.GONE);
        // With no rows, the empty text is shown and the More link is hidden.
        if (onlineDoctorData1.size() < 1) {
            tvOnlineDoctorsEmpty.setVisibility(View.VISIBLE);
            tvOnlineDoctorsMore.setVisibility(View.GONE);
        } else {
            tvOnlineDoctorsEmpty.setVisibility(View.GONE);
            tvOnlineDoctorsMore.setVisibility(View.VISIBLE);
        }
        if (onlineDoctorData1 == null) {
            showToast("Check your Internet Connection");
            return;
        }
        // Each bind converts the map for that position back to JSON through Gson before handing it
        // to setDoctorLayout.
        final com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface adapter =
                new com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface(getActivity(), onlineDoctorData1
                        , R.layout.custom_doctor, new FillAdapter() {
                    @Override
                    public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                        try {
                            // The callback reads the field at bind time, so it sees rows that
                            // later pages append to the same list object.
                            if(onlineDoctorData1.size()>0) {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(onlineDoctorData1.
                                        get(position), Map.class));
                                setDoctorLayout(holder, jsonObject, position, 2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // A new horizontal layout manager is created on every call, and the scroll listener below
        // holds this same instance for its position checks.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewOnlineDoctors.setLayoutManager(layoutManager);
        recyclerViewOnlineDoctors.setAdapter(adapter);
        // Clearing first keeps exactly one paging listener; repeated Fill calls would otherwise
        // each request the next page.
        recyclerViewOnlineDoctors.clearOnScrollListeners();
        recyclerViewOnlineDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires when the last row is on screen. For example, with 25 rows the last visible
                // position 24 gives 24 + 1 = 25, so page 1 is requested unless the list has ended
                // or a request is in flight.
                if (onlineDoctorData1.size() == layoutManager.findLastVisibleItemPosition() + 1) {
                    if (!isEndOnlineDoc1) {
                        if (onlineDoc1) {
                            sideProgress1.setVisibility(View.VISIBLE);
                            pageOnlineDoc1++;
                            GetOnlineDoctorsLambda(false);
                        }
                    }
                }
            }
        });
        // Adds the tap listener once per RecyclerView, however many times the list is refilled.
        setClickRecycler(recyclerViewOnlineDoctors);
    }

    /**
     * Same request and reply flow as GetOnlineDoctorsLambda, but for the all-doctors list, with
     * cache category 1 and isLoaded2.
     */
    public void GetAllDoctorsLambda(boolean isFirstTime) {
        allDoc2 = false;

        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("page", pageAllDoctor2);
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginID);
        } else if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginIDPPP);
        }
        jsonParams.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new com.example.noman.doctorsides.Files.CallService(Services.mainUrl,
                "getAllDoctorListFilteredPatient", false, 1, new JSONObject(jsonParams),
                getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());

                    if (responseObj.has("description") && responseObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (responseObj.has("Description") && responseObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // The second of the three flags that setLayoutVisibility waits for.
                    isLoaded2 = true;
                    setLayoutVisibility();
                    if (isFirstTime) {
                        allDoctorData2 = new ArrayList<>();
                    }
                    allDoc2 = true;
                    Gson g = new Gson();

                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {

                    }.getType();

                    ArrayList<HashMap<String, Object>> tempList1 = g.fromJson(responseObj.getJSONArray("data").toString(), listType);
                    if (tempList1.size() < 25) {
                        isEndAllDoctor2 = true;
                    }
                    if (pageAllDoctor2 == 0) {
                        allDoctorData2 = tempList1;
                        progressBar2.setVisibility(View.GONE);
                        FillAllDoctorList();
                        // Replaces cache category 1 for this email with the first page.
                        insertAllDoctors(tempList1, 1);
                    } else {
                        sideProgress2.setVisibility(View.GONE);
                        for (int i = 0; i < tempList1.size(); i++) {
                            allDoctorData2.add(tempList1.get(i));
                        }
                        recyclerViewAllDoctors.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isEndAllDoctor2 = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                isLoaded2 = true;
                setLayoutVisibility();
                progressBar2.setVisibility(View.GONE);
                sideProgress2.setVisibility(View.GONE);
                if (pageAllDoctor2 > 0) {
                    pageAllDoctor2--;
                }
                allDoc2 = true;
            }
        });


    }

    /**
     * Same binding as FillOnlineDoctorList. This list has no empty-text view, so an empty list
     * only hides the More link.
     */
    void FillAllDoctorList() {

        progressBar2.setVisibility(View.GONE);
        if (allDoctorData2.size() < 1) {
            tvAllDoctorsMore.setVisibility(View.GONE);
        } else {
            tvAllDoctorsMore.setVisibility(View.VISIBLE);
        }
        if (allDoctorData2 == null) {
            showToast("Check your Internet Connection");
            return;
        }
        final com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface adapter =
                new com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface(getActivity(), allDoctorData2
                        , R.layout.custom_doctor, new FillAdapter() {
                    @Override
                    public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                        try {
                            if(allDoctorData2.size()>0) {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(allDoctorData2.
                                        get(position), Map.class));
                                setDoctorLayout(holder, jsonObject, position, 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewAllDoctors.setLayoutManager(layoutManager);
        recyclerViewAllDoctors.setAdapter(adapter);
        recyclerViewAllDoctors.clearOnScrollListeners();
        recyclerViewAllDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (allDoctorData2.size() == layoutManager.findLastVisibleItemPosition() + 1) {
                    if (!isEndAllDoctor2) {
                        if (allDoc2) {
                            sideProgress2.setVisibility(View.VISIBLE);
                            pageAllDoctor2++;
                            GetAllDoctorsLambda(false);
                        }
                    }
                }
            }
        });
        setClickRecycler(recyclerViewAllDoctors);
    }

    /**
     * Same flow as GetOnlineDoctorsLambda, but for my doctors, with cache category 2 and
     * isLoaded3.
     */
    public void GetMyDoctorsLambda(boolean isFirstTime) {
        // The empty message is hidden while a request runs. FillMyDoctorList shows it again if
        // page 0 comes back empty; a failed request leaves it hidden.
        tvMyDoctorsEmpty.setVisibility(View.GONE);
        myDoc3 = false;

        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("page", pageMyDoctor3);
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginID);
        } else if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginIDPPP);
        }
        jsonParams.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new com.example.noman.doctorsides.Files.CallService(Services.mainUrl,
                "getDoctorPatient", false, 1, new JSONObject(jsonParams),
                getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());

                    if (responseObj.has("description") && responseObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (responseObj.has("Description") && responseObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    isLoaded3 = true;
                    setLayoutVisibility();
                    if (isFirstTime) {
                        myDoctorData3 = new ArrayList<>();
                    }
                    myDoc3 = true;
                    Gson g = new Gson();

                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {

                    }.getType();

                    ArrayList<HashMap<String, Object>> tempList1 = g.fromJson(responseObj.getJSONArray("data").toString(), listType);
                    if (tempList1.size() < 25) {
                        isEndMyDoctor3 = true;
                    }
                    if (pageMyDoctor3 == 0) {
                        myDoctorData3 = tempList1;
                        progressBar3.setVisibility(View.GONE);
                        FillMyDoctorList();
                        // Replaces cache category 2 for this email with the first page.
                        insertAllDoctors(tempList1, 2);
                    } else {
                        sideProgress3.setVisibility(View.GONE);
                        for (int i = 0; i < tempList1.size(); i++) {
                            myDoctorData3.add(tempList1.get(i));
                        }
                        recyclerViewMyDoctors.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isEndMyDoctor3 = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                isLoaded3 = true;
                setLayoutVisibility();
                progressBar3.setVisibility(View.GONE);
                sideProgress3.setVisibility(View.GONE);
                if (pageMyDoctor3 > 0) {
                    pageMyDoctor3--;
                }
                myDoc3 = true;
            }
        });

    }

    /**
     * Same binding as FillOnlineDoctorList, with the my-doctors empty text and More link.
     */
    void FillMyDoctorList() {

        progressBar3.setVisibility(View.GONE);
        if (myDoctorData3.size() < 1) {
            tvMyDoctorsEmpty.setVisibility(View.VISIBLE);
            tvMyDoctorsMore.setVisibility(View.GONE);
        } else {
            tvMyDoctorsEmpty.setVisibility(View.GONE);
            tvMyDoctorsMore.setVisibility(View.VISIBLE);
        }
        if (myDoctorData3 == null) {
            showToast("Check your Internet Connection");
            return;
        }
        final com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface adapter =
                new com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface(getActivity(), myDoctorData3
                        , R.layout.custom_doctor, new FillAdapter() {
                    @Override
                    public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                        try {
                            if(myDoctorData3.size()>0) {
                                JSONObject jsonObject = new JSONObject(new Gson().toJson(myDoctorData3.
                                        get(position), Map.class));
                                setDoctorLayout(holder, jsonObject, position, 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewMyDoctors.setLayoutManager(layoutManager);
        recyclerViewMyDoctors.setAdapter(adapter);
        recyclerViewMyDoctors.clearOnScrollListeners();
        recyclerViewMyDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (myDoctorData3.size() == layoutManager.findLastVisibleItemPosition() + 1) {
                    if (!isEndMyDoctor3) {
                        if (myDoc3) {
                            sideProgress3.setVisibility(View.VISIBLE);
                            pageMyDoctor3++;
                            GetMyDoctorsLambda(false);
                        }
                    }
                }
            }
        });
        setClickRecycler(recyclerViewMyDoctors);
    }

    /**
     * Same flow as GetOnlineDoctorsLambda, but for home care, with cache category 3 and the myDoc4
     * busy flag.
     */
    public void GetHomeCareDoctorsLambda(boolean isFirstTime) {
        myDoc4 = false;

        Map<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("page", pageHomeCareDoc);
        // Unlike the other requests, any mode other than 2 sends doctorLoginID, so patientID is
        // always present here.
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginIDPPP);
        } else {
            jsonParams.put("patientID", PatientLoginMainActivity.doctorLoginID);
        }
        jsonParams.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl,
                "getHomeCareDoctorsListPatient", false, 1, new JSONObject(jsonParams),
                getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object obj) {
                try {
                    JSONObject responseObj = new JSONObject(obj.toString());

                    if (responseObj.has("description") && responseObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (responseObj.has("Description") && responseObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // isLoaded4 is set but not checked by setLayoutVisibility, so the home-care
                    // reply never decides when the dialog closes.
                    isLoaded4 = true;
                    setLayoutVisibility();
                    if (isFirstTime) {
                        homeCareDocData = new ArrayList<>();
                    }
                    myDoc4 = true;
                    Gson g = new Gson();

                    Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {

                    }.getType();

                    ArrayList<HashMap<String, Object>> tempList1 = g.fromJson(responseObj.getJSONArray("data").toString(), listType);
                    if (tempList1.size() < 25) {
                        isEndHomeCareDoc = true;
                    }
                    if (pageHomeCareDoc == 0) {
                        homeCareDocData = tempList1;
                        progressBar8.setVisibility(View.GONE);
                        FillHomeCareDoctorList();
                        // Replaces cache category 3 for this email with the first page.
                        insertAllDoctors(tempList1, 3);
                    } else {
                        sideProgress8.setVisibility(View.GONE);
                        for (int i = 0; i < tempList1.size(); i++) {
                            homeCareDocData.add(tempList1.get(i));
                        }
                        recyclerViewHomeCareDoctors.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isEndHomeCareDoc = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                isLoaded4 = true;
                setLayoutVisibility();
                progressBar8.setVisibility(View.GONE);
                sideProgress8.setVisibility(View.GONE);
                if (pageHomeCareDoc > 0) {
                    pageHomeCareDoc--;
                }
                myDoc4 = true;
            }
        });

    }

    /**
     * Same binding and paging as the other Fill methods, but without any empty-text or More-link
     * handling. The whole setup sits inside the null check.
     */
    void FillHomeCareDoctorList() {
        progressBar8.setVisibility(View.GONE);
        if (homeCareDocData == null) {
            showToast("Check your Internet Connection");
        } else {
            final com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface adapter =
                    new com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface(getActivity(), homeCareDocData
                            , R.layout.custom_doctor, new FillAdapter() {
                        @Override
                        public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                            try {
                                if(homeCareDocData.size()>0) {
                                    JSONObject jsonObject = new JSONObject(new Gson().toJson(homeCareDocData.
                                            get(position), Map.class));
                                    setDoctorLayout(holder, jsonObject, position, 1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerViewHomeCareDoctors.setLayoutManager(layoutManager);
            recyclerViewHomeCareDoctors.setAdapter(adapter);
            recyclerViewHomeCareDoctors.clearOnScrollListeners();
            recyclerViewHomeCareDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (homeCareDocData.size() == layoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndHomeCareDoc) {
                            if (myDoc4) {
                                sideProgress8.setVisibility(View.VISIBLE);
                                pageHomeCareDoc++;
                                GetHomeCareDoctorsLambda(false);
                            }
                        }
                    }
                }
            });
            setClickRecycler(recyclerViewHomeCareDoctors);
        }
    }

    /**
     * Replaces one cache category for the current email with tempList. Old rows in that category
     * are deleted first, then one Doctors row is inserted per map, in list order.
     */
    public void insertAllDoctors(ArrayList<HashMap<String, Object>> tempList, int i) {
        // Deleting first keeps the category equal to the latest page 0. Without it, each load
        // would add duplicate rows.
        mySQLiteHelper.deleteAllDoctors(email, i);
        for (int j = 0; j < tempList.size(); j++) {
            JSONObject json = new JSONObject();
            try {
                // If the conversion fails, the empty JSONObject stays in place and the row is
                // stored with opt defaults, 0 for numbers and "" for strings.
                json = new JSONObject(new Gson().toJson(tempList.get(j), Map.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // optInt truncates the Double values that Gson produced, so 4.0 is stored as 4. The
            // category number i is passed as the second-to-last argument, which is what
            // getDoctors(i, email) reads back in onCreateView.
            Doctors newDoctors = new Doctors(json.optInt("personID"),
                    json.optInt("personLoginID"),
                    json.optString("personNationalRegistration").toString(),
                    json.optString("personFirstName").toString(),
                    json.optString("personLastName").toString(),
                    json.optString("personMiddleName").toString(),
                    json.optString("personDOB").toString(),
                    json.optString("personGender").toString(),
                    json.optString("personMaritalStatus").toString(),
                    json.optString("personProfilePicUrl").toString(),
                    json.optString("personAlternativeEmail").toString(),
                    json.optString("personSalutatuion").toString(),
                    json.optInt("personIsDoctor"),
                    json.optInt("personIsAdmin"),
                    json.optInt("personIsPatient"),
                    json.optString("personDateCreated"),
                    json.optString("personDateModified"),
                    json.optString("personMediaURL"),
                    json.optInt("isApproved"),
                    json.optInt("balance"),
                    json.optInt("deleted"),
                    json.optInt("emergencyFee"),
                    json.optInt("isCorporate"),
                    json.optInt("doctorLoginID"),
                    json.optString("doctorPenSketch").toString(),
                    json.optInt("doctorPecentage"),
                    json.optString("doctorHomeVisit"),
                    json.optInt("doctorHomeVisitFee"),
                    json.optInt("doctorVisitCorporateClients"),
                    json.optInt("doctorConsultingFee"),
                    json.optString("doctorDateCreated").toString(),
                    json.optString("doctorDateModified").toString(),
                    json.optInt("isOnline"),
                    json.optString("doctorFeeCurrency").toString(),
                    json.optInt("numberOfPrescriptions"),
                    json.optString("ratingAverage").toString(),
                    json.optString("specialityMain").toString(),
                    json.optString("degreeMain").toString(),
                    json.optInt("isCompleted"),
                    json.optString("degreeList").toString(),
                    json.optString("specialityList").toString(),
                    json.optString("languageList").toString(),
                    json.optInt("category"),
                    json.optInt("discountText"),
                    json.optInt("discountVideo"),
                    json.optInt("degreeCountryList"),
                    json.optInt("doctorID"),
                    json.optInt("ratCount"),
                    i,
                    json.optInt("totalExp")
            );
            mySQLiteHelper.insertAllDoctors(newDoctors, email);
        }
    }

    /**
     * Opens the doctor profile for one tapped row. The row map is serialised to a JSON string in
     * the "data" argument, and any conversion error is only logged.
     */
    public void callDetailFragment(Object doctorObj) {
        try {
            JSONObject jsonObject = new JSONObject(new Gson().toJson(doctorObj, Map.class));
            DoctorProfileByPatient doctorProfileByPatient = new DoctorProfileByPatient();
            Bundle args = new Bundle();
            // optString returns "" when the row has no patientLoginID key, so the argument is
            // always present.
            args.putString("patientLoginID", jsonObject.optString("patientLoginID"));
            args.putString("data", jsonObject.toString());
            doctorProfileByPatient.setArguments(args);
            ((PatientLoginMainActivity) getActivity()).startFragment(doctorProfileByPatient, "DoctorProfileByPatient");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one recycled custom_doctor row from a doctor's JSON. Every view it touches is set in
     * both branches, so no value from a previously bound doctor remains visible.
     */
    public void setDoctorLayout(RecyclerView.ViewHolder holder, JSONObject jsonObject, final int position, int type) {
        try {
            // The holder must be the project's ViewHolder. Its views are looked up by
            // string-resource keys, and a missing key ends up in the catch below.
            com.example.noman.doctorsides.Files.ViewHolder vh = (com.example.noman.doctorsides.Files.ViewHolder) holder;
            Log.i("check", jsonObject.toString());
            String doctorName = "";
            // A non-empty salutation is put in front of first and last name, each passed through
            // capFirst and joined with spaces.
            if (jsonObject.optString("personSalutatuion").length() > 0) {
                doctorName += capFirst(jsonObject.optString("personSalutatuion")) + " ";
                doctorName += capFirst(jsonObject.optString("personFirstName")) + " ";
                doctorName += capFirst(jsonObject.optString("personLastName"));
            } else {
                doctorName += capFirst(jsonObject.optString("personFirstName")) + " ";
                doctorName += capFirst(jsonObject.optString("personLastName"));
            }
            String specialize = jsonObject.optString("specialityList");
            String degreeList = jsonObject.optString("degreeList");
            String languageList = jsonObject.optString("languageList");
            vh.vhTextViews.get(getString(R.string.tvName)).setText(doctorName);
            // Blank lists fall back to fixed "No … added" texts rather than leaving the recycled
            // view's old value.
            if (!specialize.equals("")) {
                vh.vhTextViews.get(getString(R.string.tvReceived)).setText(specialize);

            } else {
                vh.vhTextViews.get(getString(R.string.tvReceived)).setText("No speciality added");

            }
            if (!degreeList.equals("")) {
                vh.vhTextViews.get(getString(R.string.tvPrice)).setText(degreeList);

            } else {
                vh.vhTextViews.get(getString(R.string.tvPrice)).setText("No degree added");

            }
            if (!languageList.equals("")) {
                vh.vhTextViews.get(getString(R.string.tvLanguages)).setText(languageList);

            } else {
                vh.vhTextViews.get(getString(R.string.tvLanguages)).setText("No language added");

            }
            // Zero or missing experience shows "Less than 1 Year". Any other value shows, for
            // example, 5 as "5+ Years".
            if (jsonObject.optInt("totalExp") == 0) {
                vh.vhTextViews.get(getString(R.string.tvExperience)).setText("Less than 1 Year");

            } else {
                vh.vhTextViews.get(getString(R.string.tvExperience)).setText(jsonObject.optInt("totalExp") + "+ Years");

            }
            // ratingAverage is read as a number; a missing or non-numeric value shows as 0.
            vh.vhRatingBar.get(getString(R.string.tvRating1)).setRating((float) jsonObject.optDouble("ratingAverage", 0));
            // The prescription count is written and then hidden.
            vh.vhTextViews.get(getString(R.string.tvRating2)).setText("/ " + jsonObject.optInt("numberOfPrescriptions"));
            vh.vhTextViews.get(getString(R.string.tvRating2)).setVisibility(View.GONE);

            // optInt truncates the Gson Double, so a fee of 1500.0 is shown as 1500.
            int videoFee = jsonObject.optInt("doctorConsultingFee");
            int homeVisitFee = jsonObject.optInt("doctorHomeVisitFee");
            String currency = "";
            // The currency label is "PKR" if the text contains "Rupees" or "PKR", "US $" for any
            // other non-empty text, and "" when the field is missing.
            if (jsonObject.optString("doctorFeeCurrency").contains("Rupees") || jsonObject.optString("doctorFeeCurrency").contains("PKR")) {
                currency = "PKR";
            } else if (jsonObject.optString("doctorFeeCurrency").length() >= 1) {
                currency = "US $";
            }
            // A missing fee key gives an empty string, so the row shows "Not set" and hides the
            // second fee view.
            if (jsonObject.optString("doctorConsultingFee").length() > 0) {
                // The fee is shown unless a free consultation applies; a discount strikes the original fee through
                if ((((jsonObject.optInt("category") != 1) && (jsonObject.optInt("category") != 2)) || PatientLoginMainActivity.noConsultation <= 0)
                        && (((PatientLoginMainActivity) getActivity()).isCorporate == 0 || ((PatientLoginMainActivity) getActivity()).remainedConsultation <= 0 || jsonObject.optInt("category") == 3)
                        && jsonObject.optInt("discountVideo") != -1) {
                    // A discount is shown only when it is positive and differs from the fee. For
                    // example, fee 1000 with discountVideo 800 in PKR shows a struck-through "1000
                    // " and then "800 PKR".
                    if (jsonObject.optInt("discountVideo") > 0 && jsonObject.optInt("doctorConsultingFee") != jsonObject.optInt("discountVideo")) {
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setText(videoFee + " ");
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setText(jsonObject.optInt("discountVideo") + " " + currency);
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(vh.vhTextViews.
                                get(getString(R.string.tvRating4)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.VISIBLE);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blackColor));
                    } else {
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setText(videoFee + " " + currency);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.GONE);
                        // The strike flag must be cleared explicitly, because a recycled row may
                        // still carry it from a discounted or free doctor.
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(vh.vhTextViews.
                                get(getString(R.string.tvRating4)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blackColor));
                    }
                } else {
                    // In the free case the fee is struck through and "Free" is shown beside it.
                    vh.vhTextViews.get(getString(R.string.tvRating4)).setText(videoFee + " ");
                    vh.vhTextViews.get(getString(R.string.tvRating9)).setText("Free");
                    vh.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(vh.vhTextViews.
                            get(getString(R.string.tvRating4)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.VISIBLE);
                    vh.vhTextViews.get(getString(R.string.tvRating9)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blackColor));
                }
            } else {
                vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.GONE);
                vh.vhTextViews.get(getString(R.string.tvRating4)).setText("Not set");
            }

            // Gson turns a numeric 1 into the Double 1.0, so its string form is "1.0". Any other
            // value hides the home-visit label and fee but keeps their space in the layout.
            if (jsonObject.optString("doctorHomeVisit").equals("1.0")) {
                vh.vhTextViews.get(getString(R.string.tvRating7)).setVisibility(View.VISIBLE);
                vh.vhTextViews.get(getString(R.string.tvRating8)).setVisibility(View.VISIBLE);
                vh.vhTextViews.get(getString(R.string.tvRating8)).setText(homeVisitFee + " " + currency);
            } else {
                vh.vhTextViews.get(getString(R.string.tvRating7)).setVisibility(View.INVISIBLE);
                vh.vhTextViews.get(getString(R.string.tvRating8)).setVisibility(View.INVISIBLE);
            }
            // The status icon shows online only for isOnline equal to 1. Missing or other values
            // show the offline drawable.
            if (jsonObject.optInt("isOnline") == 1) {
                vh.vhImageViews.get(getString(R.string.ivHead)).setImageResource(android.R.drawable.presence_online);
            } else {
                vh.vhImageViews.get(getString(R.string.ivHead)).setImageResource(R.drawable.presence_offline);
            }
            // URLs of 10 characters or fewer are treated as absent, and the bundled default
            // picture is loaded instead.
            if ((jsonObject.optString("personMediaURL") != null) && jsonObject.optString("personMediaURL").length() > 10) {
                // Spaces in the URL are replaced by "+" before loading.
                String personMediaURL = (jsonObject.optString("personMediaURL")).replace(" ", "+");
                Picasso.with(getActivity()).load(personMediaURL).transform(new CircleTransformation())
                        .resize(widthPic, heightPic).placeholder(R.drawable.download).into(vh.vhImageViews.get(getString(R.string.ivLabel)));
            } else {
                Picasso.with(getActivity()).load(R.drawable.download).transform(new CircleTransformation()).
                        resize(widthPic, heightPic).placeholder(R.drawable.download).into(vh.vhImageViews.get(getString(R.string.ivLabel)));
            }
        } catch (Exception e) {
            // Any lookup or binding failure is only logged, which can leave the row partly filled.
            e.printStackTrace();
        }
    }

    /**
     * Adds one touch listener per RecyclerView that turns a single tap on a row into
     * callDetailFragment for that row's data. Calling it again for the same view does nothing.
     */
    public void setClickRecycler(final RecyclerView recycle) {
        if (clickRecyclers.contains(recycle)) {
            return;
        }
        clickRecyclers.add(recycle);
        // The detector reports true only for a single tap-up, so scrolls and long presses are not
        // taken as clicks.
        final GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });
        recycle.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView rv, MotionEvent e) {

                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // Every intercepted event is fed to the detector. Only the event that completes a
                // tap over a child row opens the profile.
                if (child != null && mGestureDetector.onTouchEvent(e)) {
                    // The item is read from the adapter currently set, by the child's adapter
                    // position, so it matches the list that was last bound.
                    Object doctorObj = ((com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface) recycle.
                            getAdapter()).getDataItem(rv.getChildAdapterPosition(child));
                    callDetailFragment(doctorObj);
                    // Returning true consumes the tap, so the RecyclerView does not also handle
                    // it.
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Concatenates the bytes of each existing file, in the given order, into outputFile. Files
     * that don't exist are skipped, and I/O errors are only logged.
     */
    private void mergeSongs(File outputFile, File... files) {
        FileOutputStream fos = null;
        FileInputStream fis2 = null;

        try {
            // Opening the FileOutputStream truncates outputFile, so any earlier content is
            // replaced.
            fos = new FileOutputStream(outputFile);
            fis2 = new FileInputStream(outputFile);

            // Files are appended in argument order, so the first file's bytes come first in the
            // output.
            for (File f : files) {
                if (f.exists()) {
                    FileInputStream fis1 = new FileInputStream(f);
                    SequenceInputStream sis = new SequenceInputStream(fis2, fis1);

                    int temp;
                    byte[] buffer = new byte[1024];

                    try {
                        // Bytes are copied straight from fis1 to fos, up to 1024 at a time, until
                        // read returns -1.
                        while ((temp = fis1.read(buffer)) != -1)
                            fos.write(buffer, 0, temp);
                    } finally {
                        fis1.close();
                        sis.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on error alike, so both long-lived streams are closed; the
            // output is flushed before it is closed.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (fis2 != null)
                    fis2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Shows a doctor's home screen made of six horizontal lists: requested calls, appointments, the
 * doctor's patients, online doctors, all doctors and home-care doctors. Each list is filled first
 * from rows cached in MySQLiteHelper under the user's email and then from paged server responses.
 * Each list has a Get...Lambda loader that posts a page number and the activity's
 * dataForCredentialsApproval map to a named service, and a Fill... method that builds the list's
 * adapter and a scroll listener that asks for the next page once the last row shows. A page-0
 * response replaces the list, rebuilds it and rewrites that list's cache, while later pages are
 * appended and the adapter is notified. The loaders, scroll listeners and refresh handlers share
 * the page counters, end-of-data flags and in-flight flags, and a row menu lets the doctor approve
 * or reject an appointment, which updates that row in place.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Files.clickRecyclerView;
import com.example.noman.doctorsides.Models.Doctors;
import com.example.noman.doctorsides.Models.MissedCalls;
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.Models.UpcomingAppointments;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mFragView, initAnnotation, showToast, showToastHide, capFirst, convertTime and convertDate are
 * not declared in this class, so they come from ParentFragment or one of its ancestors.
 */
public class DoctorTabHome extends ParentFragment {

    /**
     * Both values are copied from PatientLoginMainActivity in onCreateView. email is the key for
     * every cache read and write below, and doctorLoginID goes into the request bodies for
     * appointments, requested calls and patients.
     */
    String doctorLoginID = "", email = "";
    /**
     * viewCreated starts true and is set false after the first build, so a later onCreateView
     * returns the same mFragView without reloading anything. The per-list isLoaded flags are true
     * only after a response has arrived and before the next request for that list starts.
     */
    public boolean viewCreated = true, isLoadedMyPatients = false, isLoadedOnlineDoctors = false,
            isLoadedAllDoctors = false, isLoadedArticles = false,isLoadedHomeCareDoctors = false;

    /**
     * The spinners pair up by suffix: 0 is requested calls, 1 online doctors, 2 all doctors, 3 my
     * patients, 7 appointments and 8 home care. The progressBar is the full-list spinner shown on
     * refresh, and the sideProgress is the small one shown while a further page loads.
     */
    @view
    public ProgressBar progressBar0, progressBar1, progressBar2, progressBar3, progressBar5, progressBar7, progressBar8;
    @view
    public ProgressBar sideProgress0, sideProgress1, sideProgress2, sideProgress3, sideProgress5, sideProgress7, sideProgress8;
    /**
     * Each of these lists gets a horizontal LinearLayoutManager and its adapter in the matching
     * Fill method. Until then, and after a refresh, it holds a zero-item adapter.
     */
    @view
    public RecyclerView recyclerViewRequestedCalls, recyclerViewAppointments, recyclerViewMyPatients, recyclerViewOnlineDoctors,
            recyclerViewAllDoctors,recyclerViewHomeCareDoctors;
    @view
    public AppCompatImageView tvRequestedCallsRefresh, tvAppointmentsRefresh,  tvArticlesRefresh,  tvMyPatientsRefresh, tvAllDoctorsRefresh, tvOnlineDoctorsRefresh,tvHomeCareDoctorsRefresh;

    /**
     * The More and Empty labels are switched by the Fill methods according to whether the backing
     * list has any rows. The appointments More label switches tabs instead of opening a grid.
     */
    @view
    public AppCompatTextView tvRequestedCallsMore, tvAppointmentsMore, tvArticlesMore, tvAllDoctorsMore, tvOnlineDoctorsMore,tvHomeCareDoctorsMore,
    tvMyPatientsMore, tvRequestedCallsEmpty, tvAppointmentsEmpty, tvMyPatients, tvMyPatientsEmpty, tvOnlineDoctorsEmpty,
    tvAllDoctors, tvArticles, tvOnlineDoctors;
    @view
    public SwitchCompat switchButton;


    /**
     * Both are set to 100dp in pixels in onCreateView. The list rows pass them to Picasso's
     * resize, so row avatars are decoded at that size whatever the source image is.
     */
    int widthPic = 0, heightPic = 0;
    /**
     * One flag per list: 1 requested calls, 2 appointments, 3 my patients, 4 online doctors, 5 all
     * doctors, 6 home care. Each is set on that list's first token-valid response and is never
     * cleared in this class, so once all six are true every later response calls
     * setLayoutVisibility again without effect.
     */
    boolean isLoaded1 = false, isLoaded2 = false, isLoaded3 = false, isLoaded4 = false, isLoaded5 = false,
            isLoaded6 = false;
    /**
     * The zero-based appointments page. The scroll listener increments it before requesting, the
     * refresh handler resets it to 0, and a failed later page steps it back.
     */
    int pageNo = 0;
    /**
     * Appointments are kept as JSONObjects, not maps as the other lists are. The row binder reads
     * them directly, and ApproveLambda writes a new status into the stored object so that the next
     * rebind shows it.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();
    /**
     * These lists hold Gson-parsed maps, either from the cache or from the server's data array.
     * Their binders and click handlers turn a map back into a JSONObject each time they need one.
     */
    public ArrayList<HashMap<String, Object>>allDocData,homeCareDocData,myPatientData,requestedCallsData,onlineDoctorData;
    /**
     * Non-cancelable first-run dialog created by initializeData. It is set back to null once
     * closed, so the isShowing checks below skip it afterwards.
     */
    Dialog dialogueFirstTime;

    /**
     * Created in onCreateView. It serves both the initial cache reads and the delete-then-insert
     * rewrites done after each page-0 response.
     */
    private MySQLiteHelper mySQLiteHelper;

    /**
     * Builds the screen only on the first call. Later calls, for example when the fragment is
     * shown again from the back stack, return the saved view and only reset the toolbar title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {

            // Views must be inflated and bound before any Fill method runs, because those methods
            // touch the progress bars, labels and recycler views straight away.
            mFragView = inflater.inflate(R.layout.doctor_tab_home, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // getActivity() is cast to PatientLoginMainActivity here and throughout the class, so
            // hosting this fragment in any other activity throws a ClassCastException.
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            email = ((PatientLoginMainActivity)getActivity()).email;

            // dpToPx converts 100dp for the current screen density. On a density of 2.0, for
            // example, both sizes become 200 pixels.
            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);

            mySQLiteHelper = new MySQLiteHelper(getContext());
            // These fresh lists are replaced at once by the cache results below. The Fill methods
            // call size() on whatever the cache getters return, before doing anything else.
            requestedCallsData = new ArrayList<>();
            allData = new ArrayList<>();
            myPatientData = new ArrayList<>();
            onlineDoctorData = new ArrayList<>();
            allDocData = new ArrayList<>();
            homeCareDocData = new ArrayList<>();

            // The numeric arguments match the category numbers the loaders later write with:
            // appointments 1, online doctors 4, all doctors 1 and home-care doctors 3. Requested
            // calls and patients are read by email alone.
            requestedCallsData = mySQLiteHelper.getMissedCalls(email);
            allData = mySQLiteHelper.getUpcomingAppointments(email,1);
            myPatientData =mySQLiteHelper.getMyPatients(((PatientLoginMainActivity)getActivity()).email);
            onlineDoctorData = mySQLiteHelper.getDoctors(4,email);
            allDocData = mySQLiteHelper.getDoctors(1,email);
            homeCareDocData = mySQLiteHelper.getDoctors(3,email);

            // The blocking first-run dialog opens only when all six caches are empty and the
            // arguments do not carry isIncomingCall. If any cache has rows, the screen shows them
            // while the requests run and no dialog appears.
            if (requestedCallsData.size()<1 && allData.size()<1 && myPatientData.size()<1 && onlineDoctorData.size()<1 && allDocData.size()<1 && homeCareDocData.size()<1
                    && (getArguments() == null || !getArguments().containsKey("isIncomingCall")))
                initializeData();

            // Each section is drawn from its cache first so it has content immediately, and then
            // its page-0 request is sent with isFirstTime true. When the arguments carry
            // isIncomingCall no request is sent, so only cached rows show and the in-flight flags
            // stay false, which also stops scroll paging.
            FillRequestedCallsList();
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall"))
                GetRequestedCallsLambda(true);

            FillList();
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall"))
                GetNewAppointmentsLambda(true);

            FillMyPatientList();
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall"))
                GetMyPatientsLambda(true);

            FillOnlineDoctorList();
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall"))
                GetOnlineDoctorsLambda(true);

            FillAllDoctorList();
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall"))
                GetAllDoctorsLambda(true);

            FillHomeCareDoctorList();
            if (getArguments() == null || !getArguments().containsKey("isIncomingCall"))
            GetHomeCareDoctorsLambda(true);

            ((PatientLoginMainActivity) getActivity()).checkPermissions();

            // Set only after the whole first build, so the loaders started above see the views
            // already bound.
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Home");

        return mFragView;
    }

    public void setLayoutVisibility() {
        // The first-run dialog stays up until all six lists have had one successful response, unless
        // the appointments request fails first. Each loader sets its own isLoadedN flag before
        // calling this.
        if (isLoaded1 && isLoaded2 && isLoaded3 && isLoaded4 && isLoaded5 &&isLoaded6) {
            // dismiss, cancel and hide are all called before the field is cleared. Clearing it
            // makes the isShowing check fail on the later calls to this method that further
            // responses make.
            if (dialogueFirstTime != null && dialogueFirstTime.isShowing()) {
                dialogueFirstTime.dismiss();
                dialogueFirstTime.cancel();
                dialogueFirstTime.hide();
                dialogueFirstTime = null;
            }
        }

    }

    /**
     * setCancelable(false) stops the back key and outside touches from closing the dialog. Only
     * setLayoutVisibility and the appointments error handler close it.
     */
    public void initializeData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // The custom view is inflated with a null parent because the dialog supplies its own
        // container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialoge_first_time, null);
        builder.setView(view);
        dialogueFirstTime = builder.create();
        dialogueFirstTime.setCancelable(false);
        dialogueFirstTime.show();
    }



    /**
     * Clears the requested-calls section and reloads its first page. Resetting the page to 0 and
     * the end flag to false lets scroll paging start over, and installing a zero-item adapter
     * removes the old rows at once while progressBar0 spins.
     */
    @onClick
    public void tvRequestedCallsRefresh() {
        progressBar0.setVisibility(View.VISIBLE);
        sideProgress0.setVisibility(View.GONE);
        tvRequestedCallsEmpty.setVisibility(View.GONE);
        pageRequestedCalls = 0;
        isEndRequestedCalls = false;
        requestedCallsData = new ArrayList<>();
        // The placeholder reports zero items, so onCreateViewHolder, which returns null, is never
        // called. FillRequestedCallsList installs the real adapter once page 0 arrives.
        recyclerViewRequestedCalls.setAdapter(new RecyclerView.Adapter() {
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
        // isFirstTime true makes the response start from a new list. With the page already at 0,
        // the response takes the path that rebuilds the adapter and rewrites the cache.
        GetRequestedCallsLambda(true);
    }

    /**
     * Same reset as the other refresh handlers, for appointments. pageNo and isEndData belong to
     * this list only; the in-flight flag isLoaded is cleared by GetNewAppointmentsLambda itself.
     */
    @onClick
    public void tvAppointmentsRefresh() {
        progressBar7.setVisibility(View.VISIBLE);
        sideProgress7.setVisibility(View.GONE);
        tvAppointmentsEmpty.setVisibility(View.GONE);
        pageNo = 0;
        isEndData = false;
        allData = new ArrayList<>();
        recyclerViewAppointments.setAdapter(new RecyclerView.Adapter() {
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
        GetNewAppointmentsLambda(true);
    }

    /**
     * Home care has no Empty label, so this handler hides only the side spinner. It reuses the
     * same zero-item adapter approach before requesting page 0.
     */
    @onClick
    public void tvHomeCareDoctorsRefresh(){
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
     * Resets the my-patients paging state and data, shows the full spinner, and asks for page 0
     * with isFirstTime true so the response replaces the list.
     */
    @onClick
    public void tvMyPatientsRefresh() {
        progressBar3.setVisibility(View.VISIBLE);
        sideProgress3.setVisibility(View.GONE);
        tvMyPatientsEmpty.setVisibility(View.GONE);
        pageMyPatients = 0;
        isEndMyPatients = false;
        myPatientData = new ArrayList<>();
        recyclerViewMyPatients.setAdapter(new RecyclerView.Adapter() {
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
        GetMyPatientsLambda(true);
    }

    /**
     * Resets online-doctor paging. The page-0 response also pushes isDoctorConnecting to the
     * activity again, as every successful online-doctors response does.
     */
    @onClick
    public void tvOnlineDoctorsRefresh() {
        progressBar1.setVisibility(View.VISIBLE);
        sideProgress1.setVisibility(View.GONE);
        tvOnlineDoctorsEmpty.setVisibility(View.GONE);
        pageOnlineDoctor = 0;
        isEndOnlineDoctor = false;
        onlineDoctorData = new ArrayList<>();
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
        GetOnlineDoctorsLambda(true);
    }

    /**
     * Resets all-doctor paging. This section has no Empty label to hide, and the response rebuilds
     * the adapter and the category-1 doctor cache.
     */
    @onClick
    public void tvAllDoctorsRefresh() {
        progressBar2.setVisibility(View.VISIBLE);
        sideProgress2.setVisibility(View.GONE);
        pageAllDoc = 0;
        isEndAllDoc = false;
        allDocData = new ArrayList<>();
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

    /**
     * Opens the patients grid through the activity's startFragment under the tag
     * "MorePatientsGrid", passing GridType 1 in its arguments.
     */
    @onClick
    public void tvMyPatientsMore() {
        MorePatientsGrid morePatientsGrid = new MorePatientsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 1);
        morePatientsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(morePatientsGrid, "MorePatientsGrid");
    }

    /**
     * Switches to the tab at index 2 of the DoctorTab fragment instead of opening a new screen.
     * The fragment must be attached under the tag "DoctorTab", or doctorTab is null and this
     * throws.
     */
    @onClick
    public void tvAppointmentsMore() {
        DoctorTab doctorTab = (DoctorTab) getActivity().getSupportFragmentManager().findFragmentByTag("DoctorTab");
        TabLayout.Tab tab = doctorTab.tabLayout.getTabAt(2);
        tab.select();
    }

    /**
     * Has no body, so tapping the articles More label does nothing.
     */
    @onClick
    public void tvArticlesMore() {
    }

    /**
     * The three doctor More handlers open the same MoreDoctorsGrid under the same tag and differ
     * only in GridType: 2 here, 1 for all doctors and 4 for home care.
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
     * Opens the missed-calls screen with no arguments, so it has nothing from this list to start
     * from.
     */
    @onClick
    public void tvRequestedCallsMore() {
        MorePatientsMissedCalls morePatientsMissedCalls = new MorePatientsMissedCalls();
        ((PatientLoginMainActivity) getActivity()).startFragment(morePatientsMissedCalls, "MorePatientsMissedCalls");
    }

    @onClick
    public void tvAllDoctorsMore() {
        MoreDoctorsGrid moreDoctorsGrid = new MoreDoctorsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 1);
        moreDoctorsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGrid, "MoreDoctorsGrid");
    }

    @onClick
    public void tvHomeCareDoctorsMore() {
        MoreDoctorsGrid moreDoctorsGrid = new MoreDoctorsGrid();
        Bundle bundle = new Bundle();
        bundle.putInt("GridType", 4);
        moreDoctorsGrid.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGrid, "MoreDoctorsGrid");
    }

    /**
     * Becomes true when a page returns fewer than 25 rows or a response fails to parse. After
     * that, scrolling to the end requests nothing until the refresh handler resets it.
     */
    boolean isEndData = false;
    /**
     * Starts false, so scrolling cannot page before the first appointments response. If no request
     * is ever sent, as when the fragment is opened for an incoming call, it stays false.
     */
    boolean isLoaded = false;

    /**
     * Requests one appointments page, page number pageNo, for doctorLoginID. On a token-valid
     * response it marks the list loaded, parses the data array and either rebuilds the list (page
     * 0) or appends to it.
     */
    public void GetNewAppointmentsLambda(final boolean isFirstTime) {

        isLoaded=false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageNo);
        data.put("doctorID", doctorLoginID);
        // putAll runs after the page and doctorID entries, so a credential entry with one of those
        // keys would replace them.
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getDoctorAppointmentNewFilter", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    JSONObject jsonObject = new JSONObject(object1.toString());
                    // The server may report a bad token under "description" or "Description", so
                    // both are checked. tokenExpired is a static flag that this class never
                    // resets, so once it is set, every later response handled here shows the
                    // invalid-token message instead of data.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }else{
                        // Set before the data array is parsed, so the first-run dialog can close
                        // even if parsing then throws.
                        isLoaded2 = true;
                        setLayoutVisibility();

                        // On page 0 the rows are appended to allData rather than assigned to it.
                        // This reset is therefore what stops the cached rows loaded in
                        // onCreateView from staying in front of the fresh ones.
                        if (isFirstTime)
                            allData = new ArrayList<>();

                        isLoaded = true;

                        // With a TypeToken for a list of maps, Gson parses every JSON number in
                        // the maps as a Double. A JSON 1 therefore becomes 1.0, which is why some
                        // string checks further down compare against forms like "1.0".
                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> mList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                        // The page size is 25. A page of 25 rows keeps paging open and a page of
                        // 24 ends it. When the total is an exact multiple of 25, one more request
                        // is made and returns a short or empty page before paging stops.
                        if (mList.size() < 25)
                            isEndData = true;

                        // Page 0 turns each map back into a JSONObject, rebuilds the adapter
                        // through FillList and rewrites the category-1 cache. That cache therefore
                        // only ever holds the first page.
                        if (pageNo == 0) {
                            for (int i = 0; i < mList.size(); i++) {
                                JSONObject jsonObject2 = new JSONObject(new Gson().toJson(mList.get(i), Map.class));
                                allData.add(jsonObject2);
                            }
                            progressBar7.setVisibility(View.GONE);
                            FillList();
                            insertUpcomingAppointments(mList,1);
                        } else {
                            // Later pages go into the list the current adapter is bound to, and
                            // notifyDataSetChanged rebinds every row so the new ones appear.
                            sideProgress7.setVisibility(View.GONE);

                            for (int i = 0; i < mList.size(); i++) {
                                JSONObject jsonObject2 = new JSONObject(new Gson().toJson(mList.get(i), Map.class));
                                allData.add(jsonObject2);
                            }
                            recyclerViewAppointments.getAdapter().notifyDataSetChanged();

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure, including a missing data array, ends paging for this list
                    // until it is refreshed.
                    isEndData = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Both spinners are hidden because the failed request may have been either a first
                // load or a further page.
                progressBar7.setVisibility(View.GONE);
                sideProgress7.setVisibility(View.GONE);
                if (!isFirstTime && pageNo > 0)
                    pageNo = pageNo - 1;
                isLoaded = true;
                // Closes the first-run dialog on a network error, so a failed load cannot leave
                // the screen behind a dialog the user cannot close.
                if (dialogueFirstTime != null && dialogueFirstTime.isShowing()) {
                    dialogueFirstTime.dismiss();
                    dialogueFirstTime = null;
                }
                // The getActivity() check avoids a toast after the fragment has detached while the
                // request was still running.
                if (getActivity() != null) showToast("Check your Internet Connection");
            }
        });
    }

    /**
     * Rebuilds the appointments section from allData. It sets the Empty and More labels, creates
     * the adapter with its row binder and popup menu, and attaches a paging scroll listener after
     * removing any earlier ones.
     */
    void FillList() {
        if (allData.size() < 1){
            tvAppointmentsEmpty.setVisibility(View.VISIBLE);
            tvAppointmentsMore.setVisibility(View.GONE);
        }else{
            tvAppointmentsEmpty.setVisibility(View.GONE);
            tvAppointmentsMore.setVisibility(View.VISIBLE);
        }
        recyclerViewAppointments.setVisibility(View.VISIBLE);

        progressBar7.setVisibility(View.GONE);
 if (allData == null) {
            Toast.makeText(getActivity(), "Check your Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each row is bound from the field allData at the given position. Status changes stored in
        // allData by ApproveLambda therefore show on the next rebind.
        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_appointments_home, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;

                try {

                    final JSONObject jsonObject = allData.get(position);
                    String startTime, appointmentDate, newName;
                    int Status;
                    // A salutation equal to the literal "null" is dropped, and a middle name is
                    // dropped when it is empty, "null" or "undefined". For example, a middle name
                    // of "undefined" gives salutation, first name and last name only.
                    String salutation = "";
                    if (jsonObject.optString("personSalutatuion").length()>0 && !jsonObject.optString("personSalutatuion").equals("null"))
                        salutation = capFirst(jsonObject.optString("personSalutatuion")) + " ";
                    if (jsonObject.optString("personMiddleName").length() > 0 && !jsonObject.optString("personMiddleName").equals("null") && !jsonObject.optString("personMiddleName").equals("undefined"))
                        newName = salutation + capFirst(jsonObject.optString("personFirstName")) + " " + capFirst(jsonObject.optString("personMiddleName")) + " " + capFirst(jsonObject.optString("personLastName"));
                    else
                        newName = salutation + capFirst(jsonObject.optString("personFirstName")) + " " + capFirst(jsonObject.optString("personLastName"));

                    // convertTime and convertDate format the raw values. The date keeps only the
                    // part before the first 'T', and a value without 'T' passes through whole.
                    startTime = jsonObject.optString("startTime");
                    startTime = convertTime(startTime,true);
                    appointmentDate = jsonObject.optString("appointmentDate");
                    appointmentDate = appointmentDate.split("T")[0];
                    appointmentDate = convertDate(appointmentDate);
                    // A missing status defaults to 0, which is shown as Pending. Statuses 0 to 4
                    // each have their own label and colour.
                    Status = jsonObject.optInt("status", 0);
                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(newName);

                    viewHolder.vhTextViews.get(getString(R.string.tvReceived)).setText("At " + startTime);
                    viewHolder.vhTextViews.get(getString(R.string.tvPrice)).setText(appointmentDate);

                    if (Status == 0) {
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setText("Pending");
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setTextColor(ContextCompat.getColor(getContext(), R.color.blueColor));
                    } else if (Status == 1) {
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setText("Approved");
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                    } else if (Status == 2) {
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setText("Cancelled by Doctor");
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
                    } else if (Status == 3) {

                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setText("Cancelled by Patient");
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
                    } else if (Status == 4) {

                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setText("Successfully Prescribed");
                        viewHolder.vhTextViews.get(getString(R.string.tvExperience)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                    }

                    // A URL is used only when it is longer than 10 characters, and spaces are
                    // replaced with '+'. Otherwise the patient drawable is loaded through Picasso,
                    // so the same circle transform applies.
                    if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 10) {
                        String imageURl = jsonObject.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(imageURl).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    } else
                        Picasso.with(getActivity()).load(R.drawable.patient).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));

                    // For status 3 the menu icon is made INVISIBLE, which keeps its space in the
                    // row but gives no way to open the menu.
                    if (Status == 3)
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.INVISIBLE);
                    else
                        viewHolder.vhImageViews.get(getString(R.string.ivMore)).setVisibility(View.VISIBLE);

                    // The status is copied into a final local so the click listener can read the
                    // value this row was bound with.
                    final int finalStatus = Status;
                    ((ViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showDetail(jsonObject);
                        }
                    });

                    viewHolder.vhImageViews.get(getString(R.string.ivMore)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The menu is built fresh on each tap, from appointment_menu plus a
                            // "View Profile" item with id 121 and order 100. That id is what the
                            // case 121 branch above matches.
                            PopupMenu menu = new PopupMenu(getActivity(), viewHolder.vhImageViews.get(getString(R.string.ivMore)));
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    try {
                                        switch (item.getItemId()) {
                                            // Both actions open the comment dialog with the
                                            // captured row position. Status 1 posts an approval
                                            // and status 2 a rejection.
                                            case R.id.approve:
                                                showQuantityDialog(position, 1);
                                                break;
                                            case R.id.reject:
                                                showQuantityDialog(position, 2);
                                                break;
                                            // "View Profile" item added below
                                            case 121:
                                                // Opens the patient profile with the whole
                                                // appointment JSON and the row's patientID as
                                                // patientID2.
                                                PatientDetail patientDetail = new PatientDetail();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("data", jsonObject.toString());
                                                bundle.putString("patientID2", jsonObject.optString("patientID"));
                                                patientDetail.setArguments(bundle);
                                                ((PatientLoginMainActivity) getActivity()).startFragment(patientDetail, "PatientDetail");
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                            menu.inflate(R.menu.appointment_menu);
                            if (finalStatus != -1)
                                menu.getMenu().add(0, 121, 100, "View Profile");

                            // For an approved appointment, approve is removed and the first
                            // remaining item is renamed "Cancel". That is the first item left from
                            // appointment_menu, because View Profile's order 100 sorts it after
                            // items with the default order. Any status other than 0 or 1 keeps
                            // only View Profile, and status 0 keeps all three items.
                            if (finalStatus == 1) {
                                menu.getMenu().removeItem(R.id.approve);
                                menu.getMenu().getItem(0).setTitle("Cancel");
                            } else if (finalStatus != 0) {
                                menu.getMenu().removeItem(R.id.approve);
                                menu.getMenu().removeItem(R.id.reject);
                            }
                            menu.show();
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
        // The list scrolls sideways, so the paging check below looks at the last visible column.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewAppointments.setLayoutManager(linearLayoutManager);
        recyclerViewAppointments.setAdapter(recyclerAdapter);
        // Removes the listener left by an earlier FillList call, so one scroll can trigger at most
        // one page request.
        recyclerViewAppointments.clearOnScrollListeners();
        recyclerViewAppointments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (allData != null) {
                    // Paging fires when the last visible position plus one equals the row count.
                    // With 25 rows and position 24 visible, 25 equals 25, so page 1 is requested.
                    if (allData.size() == linearLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndData) {
                            // isLoaded is false while a request is in flight, which stops repeated
                            // scroll callbacks from asking for the same page twice.
                            // onErrorResponse sets it back to true and steps pageNo back, so a
                            // later scroll asks for the failed page again.
                            if (isLoaded) {
                                // The side spinner is shown before the request and is hidden when
                                // a later page arrives or the request fails.
                                sideProgress7.setVisibility(View.VISIBLE);
                                pageNo = pageNo + 1;
                                GetNewAppointmentsLambda(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Paging state for online doctors, following the same rules as the appointments fields: 25
     * rows per page, with the end flag set on a short page or a parse failure.
     */
    boolean isEndOnlineDoctor = false;
    int pageOnlineDoctor = 0;

    /**
     * Requests one page of online doctors. The body carries no doctorID, only the page and the
     * credential map.
     */
    public void GetOnlineDoctorsLambda(final boolean isFirstTime) {

        isLoadedOnlineDoctors = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageOnlineDoctor);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getOnlineDoctorsListFiltered", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    JSONObject jsonObject = new JSONObject(object1.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }else{

                        ((PatientLoginMainActivity)getActivity()).isDoctorConnecting = jsonObject.optInt("isDoctorConnecting",0);
                        ((PatientLoginMainActivity)getActivity()).resetBroadCast();

                        isLoaded4 = true;
                        setLayoutVisibility();

                        if (isFirstTime)
                            onlineDoctorData = new ArrayList<>();

                        isLoadedOnlineDoctors = true;


                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> mList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                        if (mList.size() < 25)
                            isEndOnlineDoctor = true;

                        // Page 0 takes the parsed list itself as the new data, rebuilds the
                        // section and rewrites the category-4 doctor cache, which is the category
                        // onCreateView reads back.
                        if (pageOnlineDoctor == 0) {
                            onlineDoctorData = mList;
                            progressBar1.setVisibility(View.GONE);
                            FillOnlineDoctorList();
                            insertAllDoctors(mList,4);
                        } else {
                            sideProgress1.setVisibility(View.GONE);
                            // Later pages are added to the list the adapter was built on, then the
                            // adapter is notified.
                            for (int i = 0; i < mList.size(); i++) {
                                onlineDoctorData.add(mList.get(i));
                            }
                            recyclerViewOnlineDoctors.getAdapter().notifyDataSetChanged();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isEndOnlineDoctor = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Paging state for the all-doctors and home-care lists, in pairs: each page counter starts at
     * 0 and each end flag at false until a short page or a parse failure.
     */
    boolean isEndAllDoc = false, isEndHomeCareDoc = false;
    int pageAllDoc = 0,pageHomeCareDoc = 0;


    boolean isEndMyPatients = false;
    int pageMyPatients = 0;

    /**
     * Replaces the cached requested calls for this email. All earlier rows for the email are
     * deleted whatever catType they had, then one MissedCalls row is inserted per map.
     */
    public void insertMissedCalls(ArrayList<HashMap<String, Object>> mList, int catType) {
        mySQLiteHelper.deleteMissedCalls(email);

        for (int i = 0; i < mList.size(); i++) {

            // If a map cannot be turned into a JSONObject, job stays empty and the row is still
            // inserted, with 0 for the numeric field and "" for the text fields.
            JSONObject job = new JSONObject();
            try {
                job = new JSONObject(new Gson().toJson(mList.get(i), Map.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MissedCalls missedCalls = new MissedCalls(job.optInt("patientID"),
                    job.optString("dateCreated").toString(), job.optString("personFirstName").toString(),
                    job.optString("personLastName").toString(), job.optString("personDOB").toString(), job.optString("personGender").toString(),
                    job.optString("personMaritalStatus").toString(), job.optString("personMediaURL").toString(), catType);
            mySQLiteHelper.insertMissedCalls(missedCalls,email);
            Log.i("Good: ", "Good");
        }
    }

    /**
     * Stores the patients list using the MissedCalls model. It also deletes by email alone, then
     * inserts each row under the catType given (2 from the loader).
     */
    public void insertMyPatients(ArrayList<HashMap<String, Object>> mList, int catType) {
        mySQLiteHelper.deleteMyPatients(email);

        for (int i = 0; i < mList.size(); i++) {

            JSONObject job = new JSONObject();
            try {
                job = new JSONObject(new Gson().toJson(mList.get(i), Map.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MissedCalls missedCalls = new MissedCalls(job.optInt("patientID"),
                    job.optString("dateCreated").toString(), job.optString("personFirstName").toString(),
                    job.optString("personLastName").toString(), job.optString("personDOB").toString(), job.optString("personGender").toString(),
                    job.optString("personMaritalStatus").toString(), job.optString("personMediaURL").toString(), catType);
            mySQLiteHelper.insertMyPatients(missedCalls,email);
        }
    }

    /**
     * Unlike the two methods above, this deletes only the rows with the given catType for the
     * email, so other categories stay in the cache.
     */
    public void insertUpcomingAppointments(ArrayList<HashMap<String, Object>> mList, int catType) {
        mySQLiteHelper.deleteUpcomingAppointments(email,catType);

        for (int i = 0; i < mList.size(); i++) {

            JSONObject job = new JSONObject();
            try {
                job = new JSONObject(new Gson().toJson(mList.get(i), Map.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UpcomingAppointments appointments = new UpcomingAppointments(job.optInt("appointmentID"),
                    job.optInt("patientID"), job.optInt("status"),job.optString("patientComments").toString(),
                    job.optString("patientCommentsRejection").toString(), job.optString("doctorCommentsApproval").toString(),
                    job.optString("doctorCommentsRejection").toString(), job.optString("startTime").toString(), job.optString("appointmentDate").toString(),
                    job.optString("personSalutatuion").toString(), job.optString("personMiddleName").toString(), job.optString("personFirstName").toString(),
                    job.optString("personLastName").toString(), job.optString("personDOB").toString(), job.optString("personGender").toString(),
                    job.optString("personMaritalStatus").toString(), job.optString("personMediaURL").toString(), catType);
            mySQLiteHelper.insertUpcomingAppointments(appointments,email);
        }
    }

    /**
     * Deletes the email's doctor rows of one catType and then reinserts them. Online, all and
     * home-care doctors (4, 1 and 3) therefore share one table without overwriting each other.
     */
    public void insertAllDoctors(ArrayList<HashMap<String, Object>> mList, int catType) {
        mySQLiteHelper.deleteAllDoctors(email,catType);

        for (int i = 0; i < mList.size(); i++) {

            JSONObject job = new JSONObject();
            try {
                job = new JSONObject(new Gson().toJson(mList.get(i), Map.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The arguments must keep the Doctors constructor's order exactly. Many neighbouring
            // parameters share a type, so a swap would still compile and store values in the wrong
            // columns. Missing keys become 0 or "".
            Doctors doctors = new Doctors(job.optInt("personID"), job.optInt("personLoginID"),
                    job.optString("personNationalRegistration").toString(), job.optString("personFirstName").toString(),
                    job.optString("personLastName").toString(), job.optString("personMiddleName").toString(),
                    job.optString("personDOB").toString(), job.optString("personGender").toString(),
                    job.optString("personMaritalStatus").toString(), job.optString("personProfilePicUrl").toString(),
                    job.optString("personAlternativeEmail").toString(), job.optString("personSalutatuion").toString(),
                    job.optInt("personIsDoctor"), job.optInt("personIsAdmin"), job.optInt("personIsPatient"),
                    job.optString("personDateCreated"), job.optString("personDateModified"),
                    job.optString("personMediaURL"), job.optInt("isApproved"), job.optInt("balance"), job.optInt("deleted"),
                    job.optInt("emergencyFee"), job.optInt("isCorporate"), job.optInt("doctorLoginID"),
                    job.optString("doctorPenSketch").toString(), job.optInt("doctorPecentage"), job.optString("doctorHomeVisit"),
                    job.optInt("doctorHomeVisitFee"), job.optInt("doctorVisitCorporateClients"), job.optInt("doctorConsultingFee"),
                    job.optString("doctorDateCreated").toString(), job.optString("doctorDateModified").toString(),
                    job.optInt("isOnline"), job.optString("doctorFeeCurrency").toString(), job.optInt("numberOfPrescriptions"),
                    job.optString("ratingAverage").toString(), job.optString("specialityMain").toString(),
                    job.optString("degreeMain").toString(), job.optInt("isCompleted"), job.optString("degreeList").toString(),
                    job.optString("specialityList").toString(), job.optString("languageList").toString(), job.optInt("category"),
                    job.optInt("discountText"), job.optInt("discountVideo"), job.optInt("degreeCountryList"),
                    job.optInt("doctorID"), job.optInt("ratCount"),catType,job.optInt("totalExp"));
            mySQLiteHelper.insertAllDoctors(doctors,email);
        }
    }

    /**
     * Rebuilds the online-doctors section. It sets the Empty and More labels, binds each row
     * through setDoctorLayout, attaches a paging listener and adds the tap-to-profile handler.
     */
    void FillOnlineDoctorList() {
        progressBar1.setVisibility(View.GONE);
        if (onlineDoctorData.size() < 1){
            tvOnlineDoctorsEmpty.setVisibility(View.VISIBLE);
            tvOnlineDoctorsMore.setVisibility(View.GONE);
        }else{
            tvOnlineDoctorsEmpty.setVisibility(View.GONE);
            tvOnlineDoctorsMore.setVisibility(View.VISIBLE);
        }

        if (onlineDoctorData == null) {
            showToast("Check your Internet Connection");
            return;
        }


        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), onlineDoctorData, R.layout.custom_doctor, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {


                try {
                    // A map is turned into a JSONObject only when the list has rows. Any exception
                    // from binding is caught, so a bad row leaves its views as they were.
                    if (onlineDoctorData.size() > 0) {
                        JSONObject jsonObject1 = new JSONObject(new Gson().toJson(onlineDoctorData.get(position), Map.class));

                        setDoctorLayout(holder, jsonObject1, position, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewOnlineDoctors.setLayoutManager(linearLayoutManager);
        recyclerViewOnlineDoctors.setAdapter(recyclerAdapter);
        recyclerViewOnlineDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (onlineDoctorData != null) {
                    // Same last-row check as the appointments list. The in-flight flag
                    // isLoadedOnlineDoctors blocks a second request while one is pending.
                    if (onlineDoctorData.size() == linearLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndOnlineDoctor) {
                            if (isLoadedOnlineDoctors) {
                                sideProgress1.setVisibility(View.VISIBLE);
                                pageOnlineDoctor = pageOnlineDoctor + 1;
                                GetOnlineDoctorsLambda(false);
                            }
                        }
                    }
                }
            }
        });

        // Uses this fragment's setClickRecycler, which opens DoctorProfileVisit, not the
        // activity's version that the patient lists use.
        setClickRecycler(recyclerViewOnlineDoctors);
    }

    /**
     * Requests one page of all doctors. A token-valid response marks list 5 loaded, and page 0
     * rewrites the category-1 doctor cache.
     */
    public void GetAllDoctorsLambda(final boolean isFirstTime) {

        isLoadedAllDoctors = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageAllDoc);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getAllDoctorListFiltered", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    JSONObject jsonObject = new JSONObject(object1.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }else{
                        isLoaded5 = true;
                        setLayoutVisibility();

                        if (isFirstTime)
                            allDocData = new ArrayList<>();

                        isLoadedAllDoctors = true;

                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> mList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                        if (mList.size() < 25)
                            isEndAllDoc = true;

                        if (pageAllDoc == 0) {
                            allDocData = mList;
                            progressBar2.setVisibility(View.GONE);
                            FillAllDoctorList();
                            insertAllDoctors(mList,1);
                        } else {
                            sideProgress2.setVisibility(View.GONE);
                            for (int i = 0; i < mList.size(); i++) {
                                allDocData.add(mList.get(i));
                            }
                            recyclerViewAllDoctors.getAdapter().notifyDataSetChanged();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isEndAllDoc = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Rebuilds the all-doctors section. It hides the spinner but leaves the More label as it is,
     * since this section toggles no Empty or More label.
     */
    void FillAllDoctorList() {

        progressBar2.setVisibility(View.GONE);

        if (allDocData == null) {
            showToast("Check your Internet Connection");
            return;
        }

        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), allDocData, R.layout.custom_doctor, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {

                try {
                    // Rows are drawn by the shared setDoctorLayout, so the name, fee, discount and
                    // online icon rules match the other doctor lists.
                    if (allDocData.size() > 0) {
                        JSONObject jsonObject1 = new JSONObject(new Gson().toJson(allDocData.get(position), Map.class));
                        setDoctorLayout(holder, jsonObject1, position, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewAllDoctors.setLayoutManager(linearLayoutManager);
        recyclerViewAllDoctors.setAdapter(recyclerAdapter);
        recyclerViewAllDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (allDocData != null) {
                    // Requests the next page when the last loaded doctor becomes visible. The log
                    // line records the page number before it is incremented.
                    if (allDocData.size() == linearLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndAllDoc) {
                            if (isLoadedAllDoctors) {
                                sideProgress2.setVisibility(View.VISIBLE);
                                Log.i("pageAllDoc ", pageAllDoc + "");
                                pageAllDoc = pageAllDoc + 1;
                                GetAllDoctorsLambda(false);
                            }
                        }
                    }
                }
            }
        });

        setClickRecycler(recyclerViewAllDoctors);
    }

    /**
     * Requests one page of home-care doctors from getHomeCareDoctorsList. Page 0 is cached under
     * category 3.
     */
    public void GetHomeCareDoctorsLambda(final boolean isFirstTime) {

        isLoadedHomeCareDoctors = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageHomeCareDoc);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getHomeCareDoctorsList", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    JSONObject jsonObject = new JSONObject(object1.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }else{
                        isLoaded6 = true;
                        setLayoutVisibility();

                        if (isFirstTime)
                            homeCareDocData = new ArrayList<>();

                        isLoadedHomeCareDoctors = true;

                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> mList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                        if (mList.size() < 25)
                            isEndHomeCareDoc = true;

                        if (pageHomeCareDoc == 0) {
                            homeCareDocData = mList;
                            progressBar8.setVisibility(View.GONE);
                            FillHomeCareDoctorList();
                            insertAllDoctors(mList,3);
                        } else {
                            sideProgress8.setVisibility(View.GONE);
                            for (int i = 0; i < mList.size(); i++) {
                                homeCareDocData.add(mList.get(i));
                            }
                            recyclerViewHomeCareDoctors.getAdapter().notifyDataSetChanged();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isEndHomeCareDoc = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Rebuilds the home-care section. Only the More label is toggled on emptiness, because this
     * section has no Empty label.
     */
    void FillHomeCareDoctorList() {

        progressBar8.setVisibility(View.GONE);
        if (homeCareDocData.size() < 1){
            tvHomeCareDoctorsMore.setVisibility(View.GONE);
        }else{
            tvHomeCareDoctorsMore.setVisibility(View.VISIBLE);
        }
        if (homeCareDocData == null) {
            showToast("Check your Internet Connection");
            return;
        }

        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), homeCareDocData, R.layout.custom_doctor, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {

                try {
                    if (homeCareDocData.size() > 0) {
                        JSONObject jsonObject1 = new JSONObject(new Gson().toJson(homeCareDocData.get(position), Map.class));
                        setDoctorLayout(holder, jsonObject1, position, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewHomeCareDoctors.setLayoutManager(linearLayoutManager);
        recyclerViewHomeCareDoctors.setAdapter(recyclerAdapter);
        recyclerViewHomeCareDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (homeCareDocData != null) {
                    if (homeCareDocData.size() == linearLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndHomeCareDoc) {
                            // The log line uses the same tag as the all-doctors listener but
                            // prints pageHomeCareDoc.
                            if (isLoadedHomeCareDoctors) {
                                sideProgress8.setVisibility(View.VISIBLE);
                                Log.i("pageAllDoc ", pageHomeCareDoc + "");
                                pageHomeCareDoc = pageHomeCareDoc + 1;
                                GetHomeCareDoctorsLambda(false);
                            }
                        }
                    }
                }
            }
        });

        setClickRecycler(recyclerViewHomeCareDoctors);
    }

    /**
     * Paging state for requested calls. isLoadedRequestedCalls starts false, so no scroll paging
     * happens before a first response.
     */
    boolean isEndRequestedCalls = false, isLoadedRequestedCalls = false;
    int pageRequestedCalls = 0;

    /**
     * Requests one page of requested calls for doctorLoginID. Page 0 replaces the list and
     * rewrites the requested-calls cache, and later pages are appended.
     */
    public void GetRequestedCallsLambda(final boolean isFirstTime) {

        // While this request is pending, scrolling to the end of the requested-calls list fetches
        // no other page.
        isLoadedRequestedCalls = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageRequestedCalls);
        data.put("doctorID", doctorLoginID);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getRequestedCalls", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    JSONObject jsonObject = new JSONObject(object1.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }else{
                        // Set before parsing, as with the other loaders, so the first-run dialog
                        // does not depend on the data array parsing.
                        isLoaded1 = true;
                        setLayoutVisibility();

                        if (isFirstTime)
                            requestedCallsData = new ArrayList<>();

                        isLoadedRequestedCalls = true;

                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> mList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                        if (mList.size() < 25)
                            isEndRequestedCalls = true;

                        if (pageRequestedCalls == 0) {
                            requestedCallsData = mList;
                            progressBar0.setVisibility(View.GONE);
                            FillRequestedCallsList();
                            insertMissedCalls(mList,1);
                        } else {
                            sideProgress0.setVisibility(View.GONE);
                            for (int i = 0; i < mList.size(); i++) {
                                requestedCallsData.add(mList.get(i));
                            }
                            recyclerViewRequestedCalls.getAdapter().notifyDataSetChanged();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isEndRequestedCalls = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Rebuilds the requested-calls section with the custom_patient row layout. Tapping a row goes
     * through the activity's setClickRecycler and opens PatientDetail.
     */
    void FillRequestedCallsList() {
        progressBar0.setVisibility(View.GONE);
        if (requestedCallsData.size() < 1){
            tvRequestedCallsEmpty.setVisibility(View.VISIBLE);
            tvRequestedCallsMore.setVisibility(View.GONE);
        }else{
            tvRequestedCallsEmpty.setVisibility(View.GONE);
            tvRequestedCallsMore.setVisibility(View.VISIBLE);
        }

        if (requestedCallsData == null) {
            showToast("Check your Internet Connection");
            return;
        }

        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), requestedCallsData, R.layout.custom_patient, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    JSONObject jsonObject = new JSONObject(new Gson().toJson(requestedCallsData.get(position), Map.class));
                    String name;
                    String salutation = "";
                    if (jsonObject.optString("personSalutatuion").length()>0)
                        salutation = capFirst(jsonObject.optString("personSalutatuion")) + " ";
                     // Unlike the appointments rows, the salutation here is dropped only when
                     // empty, and no middle name is shown.
                     name = salutation + capFirst(jsonObject.optString("personFirstName")) +" "+ capFirst(jsonObject.optString("personLastName"));
                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(name);

                    String gender = "", maritalStatus = "", field1 = "", field2 = "";

                    if (!jsonObject.optString("personMediaURL").equals("F")) {
                        gender = "Male, ";
                    } else {
                        gender = "Female, ";
                    }


                    if (jsonObject.optString("personMaritalStatus").equals("M")) {
                        maritalStatus = "Married";
                    } else {
                        maritalStatus = "Single";
                    }

                    // dateCreated holds date and time separated by 'T'
                    field1 = jsonObject.optString("dateCreated");
                    // Only when a 'T' is present are the first eight characters of the time part,
                    // the hh:mm:ss form, passed to convertTime and the date part to convertDate.
                    // The time part must have at least eight characters.
                    String splitter[] = field1.split("T");
                    if (splitter.length>1){
                        field1 = splitter[0];
                        field2 = splitter[1].substring(0,8);
                        viewHolder.vhTextViews.get(getString(R.string.tvReceived)).setText(convertTime(field2,true));
                        viewHolder.vhTextViews.get(getString(R.string.tvPrice)).setText(convertDate(field1));
                    }

                    // Same URL rule as the other rows, but the fallback sets the drawable directly
                    // without Picasso, so it is neither circle-cropped nor resized.
                    if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 10) {
                        String imageURl = jsonObject.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(imageURl).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    }
                    else
                        viewHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageResource(R.drawable.patient);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewRequestedCalls.setLayoutManager(linearLayoutManager);
        recyclerViewRequestedCalls.setAdapter(recyclerAdapter);
        recyclerViewRequestedCalls.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (requestedCallsData != null) {
                    if (requestedCallsData.size() == linearLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndRequestedCalls) {
                            if (isLoadedRequestedCalls) {
                                sideProgress0.setVisibility(View.VISIBLE);
                                pageRequestedCalls = pageRequestedCalls + 1;
                                GetRequestedCallsLambda(false);
                            }
                        }
                    }
                }
            }
        });


        ((PatientLoginMainActivity) getActivity()).setClickRecycler(recyclerViewRequestedCalls, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int pos) {


                try {
                    // The list is checked for rows before reading the tapped position. The
                    // patient's ID is passed as patientID2, taken from the row's patientID field.
                    if (requestedCallsData != null && requestedCallsData.size() > 0) {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(requestedCallsData.get(pos), Map.class));
                        PatientDetail patientDetail = new PatientDetail();
                        Bundle bundle = new Bundle();
                        bundle.putString("data", jsonObject.toString());
                        bundle.putString("patientID2", jsonObject.optString("patientID"));
                        patientDetail.setArguments(bundle);
                        ((PatientLoginMainActivity) getActivity()).startFragment(patientDetail, "PatientDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Requests one page of the doctor's patients. isFirstType plays the same role as isFirstTime
     * in the other loaders, and page 0 is cached with category 2.
     */
    public void GetMyPatientsLambda(final boolean isFirstType) {
        isLoadedMyPatients = false;
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", pageMyPatients);
        data.put("doctorID", doctorLoginID);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getPatientDoctor", false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    JSONObject jsonObject = new JSONObject(object1.toString());
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                    }else{
                        isLoaded3 = true;
                        setLayoutVisibility();

                        if (isFirstType)
                            myPatientData = new ArrayList<>();

                        isLoadedMyPatients = true;

                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> mList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

                        // A page of fewer than 25 patients ends paging for this list.
                        if (mList.size() < 25)
                            isEndMyPatients = true;

                        if (pageMyPatients == 0) {
                            myPatientData = mList;
                            progressBar3.setVisibility(View.GONE);
                            FillMyPatientList();
                            insertMyPatients(mList,2);
                        } else {
                            sideProgress3.setVisibility(View.GONE);
                            for (int i = 0; i < mList.size(); i++) {
                                myPatientData.add(mList.get(i));
                            }
                            recyclerViewMyPatients.getAdapter().notifyDataSetChanged();

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isEndMyPatients = true;
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Rebuilds the my-patients section. Each row shows the name, a date-of-birth line and a gender
     * and marital-status line, and a tap opens PatientDetail.
     */
    void FillMyPatientList() {
        progressBar3.setVisibility(View.GONE);
        if (myPatientData.size() < 1){
            tvMyPatientsEmpty.setVisibility(View.VISIBLE);
            tvMyPatientsMore.setVisibility(View.GONE);
        }else{
            tvMyPatientsEmpty.setVisibility(View.GONE);
            tvMyPatientsMore.setVisibility(View.VISIBLE);
        }
        if (myPatientData == null) {
            showToast("Check your Internet Connection");
            return;
        }
        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), myPatientData, R.layout.custom_patient, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                try {
                    JSONObject jsonObject = new JSONObject(new Gson().toJson(myPatientData.get(position), Map.class));

                    String salutation = "";
                    if (jsonObject.optString("personSalutatuion").length()>0)
                        salutation = capFirst(jsonObject.optString("personSalutatuion")) + " ";
                    String newName = salutation + capFirst(jsonObject.optString("personFirstName")) + " " + capFirst(jsonObject.optString("personLastName"));

                    viewHolder.vhTextViews.get(getString(R.string.tvName)).setText(newName);

                    String gender = "", maritalStatus = "", field1 = "";

                    // A blank gender adds nothing. "F" or "f" gives Female and any other non-blank
                    // value gives Male. The marital status follows the same rule with "M" or "m",
                    // so a gender of "f" with a blank marital status shows "Female, ".
                    if (jsonObject.optString("personGender").trim().length() > 0) {
                        if (jsonObject.optString("personGender").equals("F")
                                || jsonObject.optString("personGender").equals("f"))
                            gender = "Female, ";
                        else
                            gender = "Male, ";
                    }


                    if (jsonObject.optString("personMaritalStatus").trim().length() > 0) {

                        if (jsonObject.optString("personMaritalStatus").equals("M")
                                || jsonObject.optString("personMaritalStatus").equals("m"))
                            maritalStatus = "Married";
                        else
                            maritalStatus = "Single";
                    }


                    // The date of birth keeps only the part before 'T'. An empty value, or one
                    // containing "0000", shows "DOB not set" instead.
                    field1 = jsonObject.optString("personDOB").split("T")[0];

                    if (field1.length() > 0 && !field1.contains("0000")) {
                        viewHolder.vhTextViews.get(getString(R.string.tvReceived)).setText(convertDate(field1));
                    }else {
                        viewHolder.vhTextViews.get(getString(R.string.tvReceived)).setText("DOB not set");
                    }
                    viewHolder.vhTextViews.get(getString(R.string.tvPrice)).setText(gender + maritalStatus);

                    if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 10) {
                        String imageURl = jsonObject.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(imageURl).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    }
                    else {
                        Picasso.with(getActivity()).load(R.drawable.patient).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.patient).into(viewHolder.vhImageViews.get(getString(R.string.ivLabel))); }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerViewMyPatients.setLayoutManager(linearLayoutManager);
        recyclerViewMyPatients.setAdapter(recyclerAdapter);
        recyclerViewMyPatients.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                if (myPatientData != null) {
                    if (myPatientData.size() == linearLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndMyPatients) {
                            if (isLoadedMyPatients) {
                                sideProgress3.setVisibility(View.VISIBLE);
                                pageMyPatients = pageMyPatients + 1;
                                GetMyPatientsLambda(false);
                            }
                        }
                    }
                }
            }
        });

        ((PatientLoginMainActivity) getActivity()).setClickRecycler(recyclerViewMyPatients, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int pos) {
                try {
                    if (myPatientData != null && myPatientData.size() > 0) {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(myPatientData.get(pos), Map.class));
                        PatientDetail patientDetail = new PatientDetail();
                        Bundle bundle = new Bundle();
                        bundle.putString("data", jsonObject.toString());
                        // Unlike requested calls and appointments, the patient ID passed here
                        // comes from prescriptionPatientID.
                        bundle.putString("patientID2", jsonObject.optString("prescriptionPatientID"));
                        patientDetail.setArguments(bundle);
                        ((PatientLoginMainActivity) getActivity()).startFragment(patientDetail, "PatientDetail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Asks for the doctor's comment before approving (status 1) or rejecting (status 2). The hint
     * changes with the status, and ApproveLambda is called only when the text is not empty.
     */
    public void showQuantityDialog(final int position, final int status) {

        String txt = "Any pre counsel, comment|Advice";
        if (status == 2)
            txt = "Reason for cancellation";

        AlertDialog.Builder InfoDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        TextInputLayout tilayout = new TextInputLayout(getActivity());
        tilayout.setHint(txt);

        final AppCompatEditText editText = new AppCompatEditText(getActivity());
        editText.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDark));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        tilayout.addView(editText);
        AlertDialog.Builder alert = InfoDialogBuilder.setView(tilayout).setTitle("   ").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    // An AlertDialog button closes the dialog after its listener runs, so empty
                    // input closes it with a toast and no request is sent.
                    if (editText.getText().length() == 0) {
                        showToastHide("Enter reason");
                        return;
                    }

                    ApproveLambda(position, editText.getText().toString(), status);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();


        // The margins are set after show() and are raw pixels: 20 on the left and right sides.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 0, 20, 0);
        editText.setLayoutParams(params);
    }

    /**
     * Posts the comment for the appointment at the given row position. It calls
     * appointmentApprovedByDoctor for status 1 and appointmentRejectedByDoctor for any other
     * status.
     */
    public void ApproveLambda(final int position, final String comments, final int status) {

        HashMap<String, Object> data = new HashMap<>();

        // The appointment is found by its position in allData when OK is pressed, so allData must
        // still hold the same rows as when the menu opened.
        data.put("appointmentID", allData.get(position).optString("appointmentID"));
        data.put("doctorComments", comments);
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        String service = "appointmentApprovedByDoctor";

        if (status == 1) {

        } else {
            service = "appointmentRejectedByDoctor";
        }

        CallService callService = new CallService(Services.mainUrl, service, false, Request.Method.POST, new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object1) {
                try {
                    // Unlike the list loaders, which parse object1.toString() as JSON, this casts
                    // the response to a HashMap. Any exception, including a failed cast, is caught
                    // and only logged.
                    HashMap<String, Object> responseMap = (HashMap<String, Object>) object1;
                    if (responseMap.containsKey("description") && responseMap.get("description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    if (responseMap.containsKey("Description") && responseMap.get("Description").toString().equals("Invalid token")){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // Success is recognised only when Description equals "sucess", spelled exactly
                    // that way. Any other value only logs.
                    if (responseMap.get("Description").equals("sucess")) {
                        if (status == 1) {
                            showToast("Appointment Approved");
                            // The new status is written into the stored JSONObject and every row
                            // is rebound, so the label and menu options change at once. The cached
                            // appointment rows are not rewritten here.
                            allData.get(position).put("status", 1);

                        } else if (status == 2) {
                            showToast("Appointment Rejected");
                            allData.get(position).put("status", 2);

                        }
                        recyclerViewAppointments.getAdapter().notifyDataSetChanged();
                    } else {
                        Log.i("NetworkError", "Network Error 2");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });

    }

    /**
     * Shows a read-only dialog for one appointment with its avatar, name, time, date, patient
     * comment and the comment sections that fit its status.
     */
    public void showDetail(JSONObject job) {

        AlertDialog.Builder InfoDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        InfoDialogBuilder.setTitle("Appointment Information");
        View view = getActivity().getLayoutInflater().inflate(R.layout.detail_appointment_dialogue, null);
        AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.ivProfile);
        AppCompatTextView nameTV = (AppCompatTextView) view.findViewById(R.id.nameTv);
        AppCompatTextView commentsTV = (AppCompatTextView) view.findViewById(R.id.patientComments);
        AppCompatTextView startTimeTV = (AppCompatTextView) view.findViewById(R.id.tvStartTime);
        AppCompatTextView appointmentTV = (AppCompatTextView) view.findViewById(R.id.tvSetAppointment);
        AppCompatTextView statusTV = (AppCompatTextView) view.findViewById(R.id.statusTv);

        AppCompatTextView rejectionLabel = (AppCompatTextView) view.findViewById(R.id.rejectionLabel);
        AppCompatTextView rejectionCommentsDoctor = (AppCompatTextView) view.findViewById(R.id.rejectionDescription);

        AppCompatTextView approvalLabel = (AppCompatTextView) view.findViewById(R.id.approvalLabel);
        AppCompatTextView approvalCommentsDoctor = (AppCompatTextView) view.findViewById(R.id.approvalDescription);

        AppCompatTextView rejectionLabelPatient = (AppCompatTextView) view.findViewById(R.id.patientRejectionLabel);
        AppCompatTextView rejectionCommentsPatient = (AppCompatTextView) view.findViewById(R.id.patientRejectionDescription);

        int Status;

        // The dialog avatar is loaded without a circle transform or resize, unlike the row
        // avatars.
        if (job.optString("personMediaURL") != null && job.optString("personMediaURL").length() > 10) {
            String imageURl = job.optString("personMediaURL").replace(" ", "+");
            Picasso.with(getActivity()).load(imageURl).into(imageView);
        }
        else
            imageView.setImageResource(R.drawable.patient);

        String salutation = "";
        if (job.optString("personSalutatuion").length()>0)
            salutation = capFirst(job.optString("personSalutatuion")) + " ";

        // Here the middle name is included whenever it is not empty.
        if (job.optString("personMiddleName").length() > 0)
            nameTV.setText(salutation + capFirst(job.optString("personFirstName")) + " " + capFirst(job.optString("personMiddleName"))  + " " + capFirst(job.optString("personLastName")));
        else
            nameTV.setText(salutation + capFirst(job.optString("personFirstName")) + " " + capFirst(job.optString("personLastName")));
        startTimeTV.setText(convertTime(job.optString("startTime"),true));

        String data = job.optString("appointmentDate");
        String[] arr = data.split("T");
        data = arr[0];
        appointmentTV.setText(convertDate(data));

        commentsTV.setText(job.optString("patientComments"));

        // The status chooses the visible sections: 0 hides all comment labels, 1 to 4 show the
        // doctor's approval label, 2 adds the doctor's rejection comment and 3 adds the patient's
        // rejection comment.
        Status = job.optInt("status", 0);
        if (Status == 0) {
            statusTV.setText("Status: Pending");
            statusTV.setTextColor(ContextCompat.getColor(getContext(), R.color.blueColor));
            approvalLabel.setVisibility(View.GONE);
            approvalCommentsDoctor.setVisibility(View.GONE);
            rejectionLabel.setVisibility(View.GONE);
            rejectionCommentsDoctor.setVisibility(View.GONE);
            rejectionLabelPatient.setVisibility(View.GONE);
            rejectionCommentsPatient.setVisibility(View.GONE);
        } else if (Status == 1) {
            statusTV.setText("Status: Approved by Doctor");
            statusTV.setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalCommentsDoctor.setText(job.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionCommentsDoctor.setVisibility(View.GONE);
            rejectionLabelPatient.setVisibility(View.GONE);
            rejectionCommentsPatient.setVisibility(View.GONE);

        } else if (Status == 2) {
            statusTV.setText("Status: Cancelled by Doctor");
            statusTV.setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalCommentsDoctor.setText(job.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.VISIBLE);
            rejectionCommentsDoctor.setVisibility(View.VISIBLE);
            rejectionCommentsDoctor.setText(job.optString("doctorCommentsRejection"));
            rejectionLabelPatient.setVisibility(View.GONE);
            rejectionCommentsPatient.setVisibility(View.GONE);

        } else if (Status == 3) {
            statusTV.setText("Status: Cancelled by Patient");
            statusTV.setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalCommentsDoctor.setText(job.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionCommentsDoctor.setVisibility(View.GONE);
            rejectionCommentsDoctor.setVisibility(View.GONE);
            rejectionLabelPatient.setVisibility(View.VISIBLE);
            rejectionCommentsPatient.setText(job.optString("patientCommentsRejection"));

        } else if (Status == 4) {
            statusTV.setText("Status: Successfully Prescribed");
            statusTV.setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
            approvalLabel.setVisibility(View.VISIBLE);
            approvalCommentsDoctor.setText(job.optString("doctorCommentsApproval"));
            rejectionLabel.setVisibility(View.GONE);
            rejectionCommentsDoctor.setVisibility(View.GONE);
            rejectionCommentsDoctor.setVisibility(View.GONE);
            rejectionLabelPatient.setVisibility(View.GONE);
            rejectionCommentsPatient.setVisibility(View.GONE);

        }

        InfoDialogBuilder.setView(view);
        AlertDialog alertDialog = InfoDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Fills one doctor row from a JSONObject: name, specialties, degrees, languages, experience,
     * rating, fees with any discount, home-visit fee, online icon and avatar. Each text field
     * falls back to a fixed message when its value is empty.
     */
    public void setDoctorLayout(RecyclerView.ViewHolder holderx, JSONObject jsonObject, int position, int catID) {

        try {
            final ViewHolder holder = (ViewHolder) holderx;
            Log.i("check", jsonObject.toString());
            String name;
            String salutation = "";
            if (jsonObject.optString("personSalutatuion").length()>0)
                salutation = capFirst(jsonObject.optString("personSalutatuion")) + " ";
             name = salutation + capFirst(jsonObject.optString("personFirstName")) +" "+ capFirst(jsonObject.optString("personLastName"));

            final String specialty = jsonObject.optString("specialityList");
            final String degree = jsonObject.optString("degreeList");
            final String languages = jsonObject.optString("languageList");

            holder.vhTextViews.get(getString(R.string.tvName)).setText(name);

            if (!specialty.equals("")){
                holder.vhTextViews.get(getString(R.string.tvReceived)).setText(specialty);
            }else{
                holder.vhTextViews.get(getString(R.string.tvReceived)).setText("No speciality added");
            }
            if (!degree.equals("")){
                holder.vhTextViews.get(getString(R.string.tvPrice)).setText(degree);
            }else{
                holder.vhTextViews.get(getString(R.string.tvPrice)).setText("No degree added");
            }
            if (!languages.equals("")){
                holder.vhTextViews.get(getString(R.string.tvLanguages)).setText(languages);
            }else{
                holder.vhTextViews.get(getString(R.string.tvLanguages)).setText("No language added");
            }

            // A totalExp of 0 or a missing totalExp shows "Less than 1 Year"; 5 shows "5+ Years".
            if (jsonObject.optInt("totalExp")==0){
                holder.vhTextViews.get(getString(R.string.tvExperience)).setText("Less than 1 Year");
            }else{
                holder.vhTextViews.get(getString(R.string.tvExperience)).setText(jsonObject.optInt("totalExp")+"+ Years");
            }

            // ratingAverage is read as a number; a missing or non-numeric value shows as 0.
            holder.vhRatingBar.get(getString(R.string.tvRating1)).setRating((float) jsonObject.optDouble("ratingAverage", 0));
            // The prescription count is written and then hidden in the same pass.
            holder.vhTextViews.get(getString(R.string.tvRating2)).setText("/ " + jsonObject.optInt("numberOfPrescriptions"));
            holder.vhTextViews.get(getString(R.string.tvRating2)).setVisibility(View.GONE);

            int consultingFee = jsonObject.optInt("doctorConsultingFee");
            int homeFee = jsonObject.optInt("doctorHomeVisitFee");
            String currency = "";

            // The currency label is PKR when the text contains "Rupees" or "PKR", "US $" for any
            // other non-empty text, and empty when the text is empty.
            if (jsonObject.optString("doctorFeeCurrency").contains("Rupees")
                    || jsonObject.optString("doctorFeeCurrency").contains("PKR")) {
                currency = "PKR";
            }
            else if (jsonObject.optString("doctorFeeCurrency").length() >= 1) {
                currency = "US $";
            }
            if (jsonObject.optString("doctorConsultingFee").length() > 0) {

                // With a video discount, the fee is struck through and the discount is shown
                // beside it. For example, a fee of 1000 with discountVideo 800 and PKR shows "1000
                // " struck and "800 PKR".
                if (jsonObject.optInt("discountVideo")>0){
                    holder.vhTextViews.get(getString(R.string.tvRating4)).setText(consultingFee + " ");
                    holder.vhTextViews.get(getString(R.string.tvRating9)).setText(jsonObject.optInt("discountVideo") + " " + currency);
                    holder.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(holder.vhTextViews.get(getString(R.string.tvRating4)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.VISIBLE);
                }else{
                    holder.vhTextViews.get(getString(R.string.tvRating4)).setText(consultingFee + " " + currency);
                    holder.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.GONE);
                    // The strike flag is cleared explicitly because rows are recycled. Without
                    // this, a row reused from a discounted doctor would keep the line through its
                    // fee.
                    holder.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(holder.vhTextViews.get(getString(R.string.tvRating4)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else
                holder.vhTextViews.get(getString(R.string.tvRating4)).setText("Not set");

            // Home visit is compared as the string "1.0" because rows parsed by Gson hold numbers
            // as Doubles. INVISIBLE keeps the row height steady when there is no home visit.
            if (jsonObject.optString("doctorHomeVisit").equals("1.0")) {
                holder.vhTextViews.get(getString(R.string.tvRating7)).setVisibility(View.VISIBLE);
                holder.vhTextViews.get(getString(R.string.tvRating8)).setVisibility(View.VISIBLE);
                holder.vhTextViews.get(getString(R.string.tvRating8)).setText(homeFee + " " + currency);
            } else {
                holder.vhTextViews.get(getString(R.string.tvRating7)).setVisibility(View.INVISIBLE);
                holder.vhTextViews.get(getString(R.string.tvRating8)).setVisibility(View.INVISIBLE);
            }

            if (jsonObject.optInt("isOnline") == 1)
                holder.vhImageViews.get(getString(R.string.ivHead)).setImageResource(android.R.drawable.presence_online);
            else
                holder.vhImageViews.get(getString(R.string.ivHead)).setImageResource(R.drawable.presence_offline);

            // A URL longer than 10 characters is loaded with the download placeholder. Otherwise
            // the profile drawable is set directly.
            if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 10) {
                String imageURl = jsonObject.optString("personMediaURL").replace(" ", "+");
                Log.i("personImage", name + ": " + imageURl);


                Picasso.with(getActivity()).load(imageURl).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.download).into(holder.vhImageViews.get(getString(R.string.ivLabel)));
            } else
                holder.vhImageViews.get(getString(R.string.ivLabel)).setImageResource(R.drawable.profile);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Adds a touch listener that opens a doctor's profile when a row is tapped. The gesture
     * detector reports true only when a tap is released, so drags and flings pass through to
     * scrolling.
     */
    public void setClickRecycler(final RecyclerView recycle) {
        final GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        recycle.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                // A tap on empty space finds no child and is not intercepted. A tap on a row is
                // consumed after navigation starts.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mGestureDetector.onTouchEvent(e)) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // The row's data comes from the adapter through getDataItem, not from this
                    // fragment's lists, so the same handler works for all three doctor lists.
                    Object dataItem = ((RecyclerAdapterWithInterface) recycle.getAdapter()).getDataItem(position);
                    callDetailFragment(dataItem);
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });
    }

    /**
     * Turns the tapped row into JSON with Gson and opens DoctorProfileVisit with the whole row as
     * "data". patientLoginID is "" when the row has no such key, and any failure is logged without
     * navigating.
     */
    public void callDetailFragment(Object obj) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(new Gson().toJson(obj, Map.class));
            DoctorProfileVisit doctorProfileVisit = new DoctorProfileVisit();
            Bundle args = new Bundle();
            args.putString("patientLoginID", jsonObject.optString("patientLoginID"));
            args.putString("data", jsonObject.toString());
            doctorProfileVisit.setArguments(args);
            ((PatientLoginMainActivity) getActivity()).startFragment(doctorProfileVisit, "DoctorProfileVisit");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

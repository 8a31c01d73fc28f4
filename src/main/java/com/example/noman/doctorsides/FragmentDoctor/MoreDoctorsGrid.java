/*
 * Shows a paged grid of doctor cards loaded from a remote service, where the "GridType" argument
 * (1 to 5) picks the kind of list and the non-empty filter fields narrow it. onCreateView inflates
 * the layout once and starts the first load through CallAgain, which resets the paging state and
 * then calls GetAllDoctorsLambda. Its response handler drops rows whose isBlocked is nonzero and
 * appends the rest to allDoctorData; on page 0 it builds the adapter and scroll listener in
 * FillAllDoctorList. That listener asks for the next page when the last loaded card comes into
 * view, gated by isLoaded and isEndOnlineDoc. Tapping a card opens a profile fragment built from
 * that doctor's JSON.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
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
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.example.noman.doctorsides.View.ViewHelper;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreDoctorsGrid extends ParentFragment {
    @view
    public RecyclerView recyclerViewAllDoctors;
    @view
    public ProgressBar sideProgressDoc;
    @view
    public AppCompatTextView tvNoDoctor;
    @view
    public RelativeLayout mainLayout;
    @view
    public CardView centerProgressCard;
    /**
     * True only until the first onCreateView; later calls, such as returning from the back stack,
     * reuse mFragView and keep the loaded list instead of reloading.
     */
    public boolean viewCreated = true;

    /**
     * List kind: 1 all, 2 online, 3 my doctors, 4 home care, 5 hospital; GetAllDoctorsLambda
     * treats any value outside 1 to 4 as the hospital list.
     */
    int GridType;
    /**
     * Backing list shared with the adapter: hidOnFirstCall swaps in a new instance and responses
     * append to it, so page 0 must rebuild the adapter around the new list.
     */
    public ArrayList<HashMap<String, Object>> allDoctorData;

    /**
     * Filter values; an empty string means the matching request parameter is left out.
     */
    String selectedName = "", selectedSpeciality2 = "", selectedLanguage = "", selectedCountry = "",
            selectedCity = "", selectedMinRange = "", selectedMaxRange = "";
    /**
     * Photo size in pixels, set to 100dp each in onCreateView and passed to Picasso's resize.
     */
    int widthPic = 0, heightPic = 0;
    boolean isLoaded = false; // blocks loading the next page until the current request has completed
    /**
     * Zero-based page index sent as "page"; 0 rebuilds the grid, higher values append to it.
     */
    int pageOnlineDoc = 0;
    /**
     * Set when a page after the first returns fewer than 25 rows; the scroll listener then stops
     * requesting pages.
     */
    boolean isEndOnlineDoc = false;


    /**
     * Card slide-in lasts 500 ms at constant speed.
     */
    private int mDuration = 500;
    private Interpolator mInterpolator = new LinearInterpolator();

    /**
     * Highest adapter position animated so far; starting at -1 lets position 0 animate.
     */
    private int mLastPosition = -1;
    /**
     * Set by the first valid response; setLayoutVisibility reveals mainLayout only after that.
     */
    boolean isLoadData2 =false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating, binding and loading run only once per fragment instance.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.more_doctors_grid, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Both sides are converted from 100dp so photos keep the same size across screen
            // densities.
            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);
            // The center spinner stays visible until the first page arrives or loading fails.
            centerProgressCard.setVisibility(View.VISIBLE);
            // Without arguments no load starts and GridType stays 0, so no title below matches.
            if (getArguments() != null) {
                GridType = getArguments().getInt("GridType");
                CallAgain(GridType);
            }
            viewCreated = false;

        }

        // Outside the once-only block, so the title is set again each time the view is returned,
        // e.g. after coming back from a profile.
        if (GridType == 1)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("All Doctors");
        else if (GridType == 2)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Online Doctors");
        else if (GridType == 3)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("My Doctors");
        else if (GridType == 4)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Home Care Doctors");
        else if (GridType == 5) {
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(getArguments().getString("HospitalName"));
        }
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }

    /**
     * Puts the fragment back into first-page state. Clearing isLoaded keeps the scroll listener
     * from paging while page 0 is in flight.
     */
    public void hidOnFirstCall()
    {
        isLoaded = false;
        isEndOnlineDoc = false;
        recyclerViewAllDoctors.setVisibility(View.INVISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        pageOnlineDoc = 0;
        mainLayout.setVisibility(View.GONE);
        centerProgressCard.setVisibility(View.VISIBLE);
        // A new instance, so the old adapter keeps the old list until FillAllDoctorList installs a
        // new adapter.
        allDoctorData=new ArrayList<>();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears menu items left by other screens before adding the filter item.
        menu.clear();
        inflater.inflate(R.menu.filter_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filterMenuItem:
                // The filter screen receives GridType so it applies to the same kind of list.
                MoreDoctorsGridFilter moreDoctorsGridFilter = new MoreDoctorsGridFilter();
                Bundle bundle=new Bundle();
                bundle.putInt("GridType",GridType);
                moreDoctorsGridFilter.setArguments(bundle);
                ((PatientLoginMainActivity) getActivity()).startFragment(moreDoctorsGridFilter, "MoreDoctorsGridFilter");
                break;
        }
        // Returns true for every item, so no other handler sees a selection.
        return true;
    }

    /**
     * Resets the paging state, then requests page 0 for the given list kind; onCreateView starts
     * the first load through it.
     */
    public void CallAgain(int FragmentId) {
        hidOnFirstCall();
        GetAllDoctorsLambda(FragmentId);
    }

    /**
     * Builds the request body from the page index, the activity's credential map, the non-empty
     * filters and, for non-doctor users, a patient id. It then picks the endpoint from InputType
     * and isDoctor and sends the request; results come back through the callbacks.
     */
    public void GetAllDoctorsLambda(int InputType) {
        // Stays false until a valid response arrives, so a scroll cannot start a second request
        // meanwhile.
        isLoaded = false;
        HashMap<String, Object> maps = new HashMap<>();
        maps.put("page", pageOnlineDoc);
        maps.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        if (selectedName.length() > 0)
            maps.put("name", selectedName);

        if (selectedSpeciality2.length() > 0)
            maps.put("speciality", selectedSpeciality2);

        if (selectedLanguage.length() > 0)
            maps.put("language", selectedLanguage);

        if (selectedCountry.length() > 0)
            maps.put("country", selectedCountry);

        if (selectedCity.length() > 0)
            maps.put("city", selectedCity);

        if (selectedMinRange.length() > 0)
            maps.put("feeStart", selectedMinRange);

        if (selectedMaxRange.length() > 0)
            maps.put("feeEnd", selectedMaxRange);


        // Non-doctor users send patientID: doctorLoginID when isRaDApp is 1, otherwise
        // doctorLoginIDPPP.
        if (((PatientLoginMainActivity) getActivity()).isDoctor != 1) {
            if(((PatientLoginMainActivity) getActivity()).isRaDApp ==1)
                maps.put("patientID", PatientLoginMainActivity.doctorLoginID);
            else
                maps.put("patientID", PatientLoginMainActivity.doctorLoginIDPPP);
        }

        String urlEndPoint = "";

        // Doctors use the plain endpoints and other users the "...Patient" ones; type 3 uses the
        // same endpoint for both.
        if (InputType == 1) {
            urlEndPoint = ((PatientLoginMainActivity) getActivity()).isDoctor == 1 ? "getAllDoctorListFiltered" : "getAllDoctorListFilteredPatient";

        } else if (InputType == 2) {
            urlEndPoint = ((PatientLoginMainActivity) getActivity()).isDoctor == 1 ? "getOnlineDoctorsListFiltered" : "getOnlineDoctorsListFilteredPatient";
        } else if (InputType == 3) {
            urlEndPoint = "getDoctorPatient";
        } else if (InputType == 4) {
            urlEndPoint = ((PatientLoginMainActivity) getActivity()).isDoctor == 1 ? "getHomeCareDoctorsList" : "getHomeCareDoctorsListPatient";
        } else {
            // Hospital lists also send the hospital's id; this reads the fragment arguments, which
            // are set whenever the load starts from onCreateView.
            maps.put("doctorLoginID", getArguments().getString("doctorLoginID"));
            urlEndPoint = "getHospitalDoctors";
        }
        // The map is sent as a JSON body through CallService, and the result arrives in onResponse
        // or onErrorResponse below.
        new CallService(Services.mainUrl, urlEndPoint, false, 1, new JSONObject(maps), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resp) {
                try {
                    JSONObject response = new JSONObject(resp.toString());
                    // The server can report an expired token under either "description" or
                    // "Description"; both set the shared static flag.
                    if (response.has("description") && response.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (response.has("Description") && response.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // The flag is static, so it can also hold a value set by another response, and
                    // in that case this one is not shown.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        // Re-enables scroll paging now that this request has finished.
                        isLoaded = true;
                        isLoadData2=true;
                        setLayoutVisibility();
                        ArrayList<HashMap<String, Object>> localList;
                        // The TypeToken gives Gson the full generic type, so each row becomes a
                        // HashMap of field to value.
                        Type typeMapsDoc = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        Gson gSon = new Gson();
                        JSONArray array = response.getJSONArray("data");
                        localList = gSon.fromJson((array.toString()), typeMapsDoc);
                        // Page 0 fills the empty list and builds the grid; e.g. 25 rows with 2
                        // blocked leave 23 cards.
                        if (pageOnlineDoc == 0) {
                            for (int i = 0; i < localList.size(); i++) {
                                String jsonInString = new Gson().toJson(localList.get(i), Map.class);
                                JSONObject obj1 = new JSONObject(jsonInString);
                                // optInt returns 0 for a missing key, so rows without isBlocked
                                // are kept.
                                if (obj1.optInt("isBlocked") == 0) {
                                    allDoctorData.add(localList.get(i));
                                }
                            }

                            centerProgressCard.setVisibility(View.GONE);
                            FillAllDoctorList(InputType);
                        } else {
                            // A short page ends paging; e.g. page 3 returning 12 rows sets
                            // isEndOnlineDoc, so no page 4 is requested.
                            if (localList.size() < 25) {
                                isEndOnlineDoc = true;
                            }
                            sideProgressDoc.setVisibility(View.GONE);
                            for (int i = 0; i < localList.size(); i++) {
                                String jsonInString = new Gson().toJson(localList.get(i), Map.class);
                                JSONObject obj1 = new JSONObject(jsonInString);
                                if (obj1.optInt("isBlocked") == 0)
                                    allDoctorData.add(localList.get(i));
                            }
                            // The adapter built on page 0 holds this same list, so a change notice
                            // is enough to show the new rows.
                            recyclerViewAllDoctors.getAdapter().notifyDataSetChanged();
                        }
                    }
                } catch (Exception ex) {
                    // Any parse failure, such as a missing "data" array, ends here and shows the
                    // error state.
                    ex.printStackTrace();
                    showLoadError();
                }
            }

            @Override
            public void onErrorResponse(VolleyError err) {
                // isLoaded stays false after a network error, so scrolling does not retry; loading
                // again goes through CallAgain.
                showLoadError();
            }
        });
    }

    /**
     * Returns at once when the fragment is not attached to an activity. Otherwise it hides both
     * spinners and shows mainLayout, so the screen does not stay on a spinner.
     */
    private void showLoadError() {
        if (getActivity() == null) return;
        centerProgressCard.setVisibility(View.GONE);
        sideProgressDoc.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
        showToast("Unable to load doctors");
    }

    /**
     * Each card slides up from one card height below its place to its resting position.
     */
    protected Animator[] getAnimators(View view) {
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "translationY", new float[]{(float) view.getMeasuredHeight(), 0.0F})

        };
    }

    /**
     * Builds the grid adapter, layout manager, scroll pager and tap handler around allDoctorData;
     * the page 0 response calls it.
     */
    void FillAllDoctorList(final int InputType) {
        // Guards against a list that was never created by hidOnFirstCall.
        if(allDoctorData==null)
        {
            showToast("Check your internet connection");
            return;
        }
        // An empty first page shows the "no doctor" label over the empty grid.
        if (allDoctorData.size() < 1) {
            tvNoDoctor.setVisibility(View.VISIBLE);
        } else {
            tvNoDoctor.setVisibility(View.GONE);
        }
        // The adapter fills each card through setDoctorLayout with the row at that position.
        RecyclerAdapterWithInterface recyclerAdapter = new RecyclerAdapterWithInterface(getActivity(), allDoctorData, R.layout.custom_doctor3, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                final ViewHolder vh = (ViewHolder) holder;
                JSONObject JObj;
                try {

                    if (allDoctorData != null) {
                        // Each row goes from map to JSON text to JSONObject so setDoctorLayout can
                        // read it with optString and optInt.
                        String jsonInString = new Gson().toJson(allDoctorData.get(position), Map.class);
                        JObj = new JSONObject(jsonInString);
                        setDoctorLayout(holder, JObj, position, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // animate only items appearing for the first time
                if(position >mLastPosition ) {
                    // E.g. scrolling down binds positions 0 to 5 and each animates once; scrolling
                    // back to 2 calls ViewHelper.clear on the recycled view instead. mLastPosition
                    // is not reset on reload, so cards up to the earlier maximum do not animate
                    // again.
                    for (Animator anim : getAnimators(holder.itemView)) {
                        anim.setDuration(mDuration).start();
                        anim.setInterpolator(mInterpolator);
                    }
                    mLastPosition = position;
                }else{
                    ViewHelper.clear(holder.itemView);
                }
            }
        });
        // The number of columns comes from the activity's gridSize.
        final GridLayoutManager layoutManager=new GridLayoutManager(getActivity(), ((PatientLoginMainActivity) getActivity()).gridSize);
        recyclerViewAllDoctors.setVisibility(View.VISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        recyclerViewAllDoctors.setLayoutManager(layoutManager);
        recyclerViewAllDoctors.setAdapter(recyclerAdapter);
        // Removes the listener from an earlier FillAllDoctorList call so only one pager is active.
        recyclerViewAllDoctors.clearOnScrollListeners();
        recyclerViewAllDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (allDoctorData != null) {
                    // Fires when the last loaded card is visible; e.g. with 25 cards, when the
                    // last visible position is 24.
                    if (allDoctorData.size() == (layoutManager.findLastVisibleItemPosition()) + 1 && !(isEndOnlineDoc)) {
                        if (isLoaded) {
                            // Clearing the flag first makes further onScrolled calls do nothing
                            // until this page's response arrives.
                            isLoaded = false;
                            sideProgressDoc.setVisibility(View.VISIBLE);
                            pageOnlineDoc += 1;
                            GetAllDoctorsLambda(InputType);
                        }
                    }
                }
            }
        });
        ((PatientLoginMainActivity) getActivity()).setClickRecycler(recyclerViewAllDoctors, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int position) {
                try {
                    // Opens the profile for the tapped position; an empty list is ignored.
                    if (allDoctorData.size() > 0) {
                        String jsonInString = new Gson().toJson(allDoctorData.get(position), Map.class);
                        JSONObject obj1 = new JSONObject(jsonInString);
                        callDetailFragment(obj1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Fills one card's views, looked up by string-resource keys, from a doctor's JSON.
     */
    public void setDoctorLayout(RecyclerView.ViewHolder holder, JSONObject JObj, int position, int Layout)
    {
        try
        {

            ViewHolder vh = (ViewHolder) holder;
            if (allDoctorData.size() < 1) {
                return;
            }

            String name = "", speciality = "", degree = "", language = "", personSalutatuion = "";
            // optString gives "null" for a JSON null, so that text is treated as no value.
            if (JObj.optString("personSalutatuion").length() > 0 && !JObj.optString("personSalutatuion").equals("null"))
                personSalutatuion = capFirst(JObj.optString("personSalutatuion")) + " ";
            // The middle name is used only when it is not empty, "null" or "undefined".
            if (JObj.optString("personMiddleName").length() > 0 && !JObj.optString("personMiddleName").equals("null") && !JObj.optString("personMiddleName").equals("undefined")) {
                name = personSalutatuion + capFirst(JObj.optString("personFirstName")) + " " + capFirst(JObj.optString("personMiddleName")) + " "
                        + capFirst(JObj.optString("personLastName"));
            } else {
                name = personSalutatuion + capFirst(JObj.optString("personFirstName")) + " "
                        + capFirst(JObj.optString("personLastName"));
            }
            speciality = JObj.optString("specialityList");
            degree = JObj.optString("degreeList");
            language = JObj.optString("languageList");
            vh.vhTextViews.get(getString(R.string.tvName)).setText(name);
            if (!speciality.equals("")) {
                vh.vhTextViews.get(getString(R.string.tvReceived)).setText(speciality);
            } else {
                vh.vhTextViews.get(getString(R.string.tvReceived)).setText("No speciality added");
            }

            if (!degree.equals("")) {
                vh.vhTextViews.get(getString(R.string.tvPrice)).setText(degree);
            } else {
                vh.vhTextViews.get(getString(R.string.tvPrice)).setText("No degree added");
            }
            if (!language.equals("")) {
                vh.vhTextViews.get(getString(R.string.tvLanguages)).setText(language);
            } else {
                vh.vhTextViews.get(getString(R.string.tvLanguages)).setText("No language added");
            }
            // A missing or zero totalExp shows "Less than 1 Year"; e.g. 5 shows "5+ Years".
            if (JObj.optInt("totalExp") == 0) {
                vh.vhTextViews.get(getString(R.string.tvExperience)).setText("Less than 1 Year");
            } else {
                vh.vhTextViews.get(getString(R.string.tvExperience)).setText(JObj.optInt("totalExp") + "+ Years");
            }


            vh.vhRatingBar.get(getString(R.string.tvRating1)).setRating((float) JObj.optDouble("ratingAverage", 0));
            vh.vhTextViews.get(getString(R.string.tvRating2)).setText("/ " + JObj.optInt("numberOfPrescriptions"));
            // The prescription count is written but the view is then hidden.
            vh.vhTextViews.get(getString(R.string.tvRating2)).setVisibility(View.GONE);
            int regularPrice = JObj.optInt("doctorConsultingFee");
            int regularPriceHomeVisit = JObj.optInt("doctorHomeVisitFee");

            String currency = "";
            // A currency containing "Rupees" or "PKR" shows as PKR, any other non-empty value as
            // "US $", and an empty one adds no suffix.
            if (JObj.optString("doctorFeeCurrency").contains("Rupees") || JObj.optString("doctorFeeCurrency").contains("PKR")) {
                currency = "PKR";
            } else if (JObj.optString("doctorFeeCurrency").length() >= 1) {
                currency = "US $";
            }


            // A missing fee gives an empty string, which shows "Not set" with no second price.
            if (JObj.optString("doctorConsultingFee").length() > 0) {
                // The consultation is free when the doctor is category 1 or 2 and noConsultation
                // is positive, or the user is corporate with consultations left and the doctor is
                // not category 3, or discountVideo is -1. The regular fee is then struck through
                // next to "Free".
                if (((JObj.optInt("category") == 1 || JObj.optInt("category") == 2) && PatientLoginMainActivity.noConsultation > 0)
                        || (((PatientLoginMainActivity) getActivity()).isCorporate != 0 && ((PatientLoginMainActivity) getActivity()).remainedConsultation > 0 && JObj.optInt("category") != 3)
                        || JObj.optInt("discountVideo") == -1) {
                    vh.vhTextViews.get(getString(R.string.tvRating4)).setText(regularPrice + " ");
                    vh.vhTextViews.get(getString(R.string.tvRating9)).setText("Free");
                    vh.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(vh.vhTextViews.get(getString(R.string.tvRating4)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.VISIBLE);
                    vh.vhTextViews.get(getString(R.string.tvRating9)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blackColor));

                } else {
                    // A positive discount that differs from the fee shows both; e.g. fee 2000 with
                    // discount 1500 shows a struck "2000 " and "1500 PKR".
                    if (JObj.optInt("discountVideo") > 0 && !(JObj.optInt("doctorConsultingFee") == JObj.optInt("discountVideo"))) {
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setText(regularPrice + " ");
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setText(JObj.optInt("discountVideo") + " " + currency);

                        vh.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(vh.vhTextViews.get(getString(R.string.tvRating4)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.VISIBLE);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blackColor));
                    } else {
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setText(regularPrice + " " + currency);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.GONE);
                        // The strike flag is cleared on purpose because recycled views can still
                        // carry it from a discounted card.
                        vh.vhTextViews.get(getString(R.string.tvRating4)).setPaintFlags(vh.vhTextViews.get(getString(R.string.tvRating4)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        vh.vhTextViews.get(getString(R.string.tvRating9)).setTextColor(ContextCompat.getColor(getActivity(), R.color.blackColor));
                    }
                }
            } else {
                vh.vhTextViews.get(getString(R.string.tvRating9)).setVisibility(View.GONE);
                vh.vhTextViews.get(getString(R.string.tvRating4)).setText("Not set");
            }
            // Gson parsed numbers into Double, so after the JSON round trip a flag of 1 reads as
            // "1.0".
            if (JObj.optString("doctorHomeVisit").equals("1.0")) {
                vh.vhTextViews.get(getString(R.string.tvRating7)).setVisibility(View.VISIBLE);
                vh.vhTextViews.get(getString(R.string.tvRating8)).setVisibility(View.VISIBLE);
                vh.vhTextViews.get(getString(R.string.tvRating8)).setText(regularPriceHomeVisit + " " + currency);
            } else {
                vh.vhTextViews.get(getString(R.string.tvRating7)).setVisibility(View.INVISIBLE);
                vh.vhTextViews.get(getString(R.string.tvRating8)).setVisibility(View.INVISIBLE);
            }

            // isOnline picks the presence icon; optInt reads a Double 1.0 as 1.
            if (JObj.optInt("isOnline") == 1)
                vh.vhImageViews.get(getString(R.string.ivHead)).setImageResource(android.R.drawable.presence_online);
            else {
                vh.vhImageViews.get(getString(R.string.ivHead)).setImageResource(R.drawable.presence_offline);
            }


            // A URL longer than 10 characters is loaded with spaces replaced by '+', then cropped
            // round and resized; otherwise the default image is used.
            if (JObj.optString("personMediaURL") != null && JObj.optString("personMediaURL").length() > 10) {
                Picasso.with(getActivity()).load(JObj.optString("personMediaURL").replace(" ", "+")).transform(new CircleTransformation()).resize(widthPic, heightPic)
                        .placeholder(R.drawable.download).into(vh.vhImageViews.get(getString(R.string.ivLabel)));
            } else {
                Picasso.with(getActivity())
                        .load(R.drawable.download).transform(new CircleTransformation()).placeholder(R.drawable.download).into(vh.vhImageViews.get(getString(R.string.ivLabel)));
            }
        }
        catch (Exception ex)
        {
            // An error part way through leaves the remaining views of this card as they were.
            ex.printStackTrace();
        }
    }



    /**
     * Doctors get DoctorProfileVisit and other users DoctorProfileByPatient. Both receive personID
     * as "doctorLoginID" and the full row as "data"; when isRaDApp is 2 the patient profile opens
     * through startFragment2.
     */
    public void callDetailFragment(JSONObject JData) {
        try {
            if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                DoctorProfileVisit doctorProfileVisit = new DoctorProfileVisit();
                Bundle bundle = new Bundle();
                bundle.putString("doctorLoginID", JData.optString("personID"));
                bundle.putString("data", JData.toString());
                doctorProfileVisit.setArguments(bundle);
                ((PatientLoginMainActivity) getActivity()).startFragment(doctorProfileVisit, "DoctorProfileVisit");
            } else {
                DoctorProfileByPatient doctorProfileByPatient = new DoctorProfileByPatient();
                Bundle bundle = new Bundle();
                bundle.putString("doctorLoginID", JData.optString("personID"));
                bundle.putString("data", JData.toString());
                doctorProfileByPatient.setArguments(bundle);
                if(((PatientLoginMainActivity) getActivity()).isRaDApp ==2)
                {
                    ((PatientLoginMainActivity) getActivity()).startFragment2(doctorProfileByPatient, "DoctorProfileByPatient");
                }else {
                    ((PatientLoginMainActivity) getActivity()).startFragment(doctorProfileByPatient, "DoctorProfileByPatient");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the main layout and hides the center spinner, but only once a valid response has set
     * isLoadData2.
     */
    public void setLayoutVisibility()
    {
        if(isLoadData2)
        {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }
}

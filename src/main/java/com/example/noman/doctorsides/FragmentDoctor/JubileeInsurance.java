/*
 * A fragment that downloads a set of insurance categories in one request and shows the plan types
 * of one category at a time in a grid. onCreateView builds the view once and starts the load
 * through CallAgain, which resets the list and loading state before GetAllDoctorsLambda calls the
 * service. A good response is kept in jsonObjectFull, and changeTab builds a new adapter and fills
 * it from the category picked by selectedIndex. The four tab handlers change that index and call
 * changeTab again. Tapping a row opens a form fragment, and each row's link opens an outside
 * viewer.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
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
import com.example.noman.doctorsides.View.ViewHelper;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JubileeInsurance extends ParentFragment {

    /**
     * Guards the one-time setup in onCreateView, so the layout is inflated, bound and loaded only
     * on the first call; later calls return the same mFragView.
     */
    public boolean viewCreated = true;
    @view
    public LinearLayout layout1, layout2, layout3, layout4;
    @view
    public AppCompatTextView tvText1, tvText2, tvText3, tvText4;
    //recycler adapter
    @view
    public RecyclerView recyclerViewAllDoctors;

    int GridType;

    String selectedName = "";
    String selectedSpeciality2 = "";
    String selectedLanguage = "";
    String selectedCountry = "";
    String selectedCity = "";
    String selectedMinRange = "";
    String selectedMaxRange = "";
    /**
     * Target size in pixels for row images, set to 100dp in onCreateView before any row is bound.
     */
    int widthPic = 0;
    int heightPic = 0;
    /**
     * True once the category response has been handled; cleared at the start of each load and by
     * the scroll listener.
     */
    boolean isLoaded = false;
    /**
     * Entries are added to the grid only while this is 0, and hidOnFirstCall resets it to 0.
     */
    int pageOnlineDoc = 0;

    /**
     * The whole category response; changeTab reads data[selectedIndex].types from it, so it must
     * be set before changeTab runs.
     */
    public JSONObject jsonObjectFull;
    boolean isEndOnlineDoc = false;
    /**
     * Rows shown by the grid; each entry is one plan type parsed from the response as a map of
     * field names to values.
     */
    public ArrayList<HashMap<String, Object>> allDoctorData;
    @view
    public RelativeLayout mainLayout;
    /**
     * Index into the response's data array. It starts at 1, so the first load shows the second
     * category until a tab is tapped.
     */
    public int selectedIndex = 1;
    @view
    public AppCompatTextView tvNoDoctor;
    /**
     * Length of each row's slide-in animation, in milliseconds.
     */
    private int mDuration = 500;
    private Interpolator mInterpolator = new LinearInterpolator();
    /**
     * Highest row position that has already been animated, so only rows reached for the first time
     * slide in.
     */
    private int mLastPosition = -1;
    @view
    public ProgressBar sideProgressDoc;
    @view
    public CardView centerProgressCard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    {
        super.onCreateView(inflater, container, savedInstanceState);
        // initAnnotation must run after inflation because it binds the @view fields against
        // mFragView; the progress card and CallAgain below depend on those fields.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.jubilee_insurance, container, false); //inflate your XML file here
            initAnnotation(this);
            setHasOptionsMenu(true);
            // dpToPx turns 100dp into pixels for the current screen density, giving the image
            // resize target.
            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);
            centerProgressCard.setVisibility(View.VISIBLE);
            CallAgain(1);
            // Cleared only after the request starts, so coming back to this fragment reuses the
            // inflated view and does not load again.
            viewCreated = false;
        }

        //title
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Jubilee Insurance");
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        return mFragView;
    }


    /**
     * Resets paging and loading flags, hides the list and main layout behind the centre progress
     * card, and replaces allDoctorData with an empty list.
     */
    public void hidOnFirstCall() {
        isLoaded = false;
        isEndOnlineDoc = false;

        recyclerViewAllDoctors.setVisibility(View.INVISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        pageOnlineDoc = 0;
        mainLayout.setVisibility(View.GONE);
        centerProgressCard.setVisibility(View.VISIBLE);
        allDoctorData = new ArrayList<>();


    }

    public void CallAgain(int pagen) {
        // reset the list state and load all categories again
        hidOnFirstCall();
        GetAllDoctorsLambda(pagen);

    }

    /**
     * Sends an empty JSON body to the categories service. The pageNo argument is not used in
     * building the request.
     */
    public void GetAllDoctorsLambda(int pageNo) {
        isLoaded = false;
        HashMap<String, String> params = new HashMap<String, String>();

        new CallService(Services.mainUrlNew, "getallcategories-ji", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject rootobj = new JSONObject(result.toString());

                    // The expired-token text may come under "description" or "Description", so
                    // both keys are checked. Either one sets the shared static tokenExpired flag.
                    if (rootobj.has("description") && rootobj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    } else if (rootobj.has("Description") && rootobj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    }
                    // Reads the static flag, so a token marked as expired earlier also shows the
                    // message here instead of the data.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {
                        // isLoadData2 must be true before setLayoutVisibility, or the main layout
                        // would stay hidden.
                        isLoaded = true;
                        isLoadData2 = true;
                        setLayoutVisibility();
                        jsonObjectFull = rootobj;
                        changeTab();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError result) {
                // Returns early when the fragment is no longer attached, before any view or toast
                // is touched.
                if (getActivity() == null) return;
                centerProgressCard.setVisibility(View.GONE);
                showToast("Check your internet connection");
            }
        });


    }

    /**
     * The four tab handlers differ only in the index they pick (0 to 3) and in which tab gets the
     * highlighted background and white text. The other tabs get the plain background and blue
     * text.
     */
    @onClick
    public void layout1() {
        selectedIndex = 0;
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        changeTab();
    }

    @onClick
    public void layout2() {
        selectedIndex = 1;
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        changeTab();
    }


    @onClick
    public void layout3() {
        selectedIndex = 2;
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        changeTab();
    }

    @onClick
    public void layout4() {
        selectedIndex = 3;
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        changeTab();
    }

    /**
     * Rebuilds the grid for the current tab. A new list is made, and FillAllDoctorList builds an
     * adapter over it. Only then is the list filled from the cached response, and
     * notifyDataSetChanged asks the grid to redraw.
     */
    public void changeTab() {
        allDoctorData = new ArrayList<HashMap<String, Object>>();
        FillAllDoctorList(1);
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            // Picks the category at selectedIndex in the response's data array and takes its types
            // array as JSON text. Gson then turns it into a list of maps. A missing key or an
            // index past the array's end throws JSONException, which the catch below prints.
            String mean = jsonObjectFull.getJSONArray("data").getJSONObject(selectedIndex).getJSONArray("types").toString();
            ArrayList<HashMap<String, Object>> list = gson.fromJson(mean, type);
            if (pageOnlineDoc == 0) {
                for (int i = 0; i < list.size(); i = i + 1) {
                    allDoctorData.add(list.get(i));
                }
                centerProgressCard.setVisibility(View.GONE);
                // Without this call the grid would still show the empty list it had when the
                // adapter was built.
                recyclerViewAllDoctors.getAdapter().notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Builds one slide-up animator per row. It moves the row from its own measured height back to
     * 0, so a row 300 px tall starts 300 px lower and glides into place.
     */
    protected Animator[] getAnimators(View view) {
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0)
        };
    }

    /**
     * Builds a new adapter, grid layout, scroll listener and row click handler each time it runs.
     * If allDoctorData is null it shows the connection toast and returns without touching the
     * grid.
     */
    void FillAllDoctorList(int pageno) {
        if (allDoctorData == null) {
            showToast("Check your internet connection");
            return;
        }
        if (allDoctorData.size() < 1) {
            tvNoDoctor.setVisibility(View.GONE);
        } else {
            tvNoDoctor.setVisibility(View.GONE);
        }
        // Each bind turns the row's map back into a JSONObject through Gson and fills it with
        // setDoctorLayout, then plays the slide-in animation for rows not seen before.
        final RecyclerAdapterWithInterface mAdapter = new RecyclerAdapterWithInterface(getActivity(), allDoctorData, R.layout.custom_jubilee, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holderr, int position) {
                final ViewHolder holder = (ViewHolder) holderr;
                try {

                    if (allDoctorData != null) {
                        JSONObject youJsonObject = new JSONObject(new Gson().toJson(allDoctorData.get(position), Map.class));
                        setDoctorLayout(holderr, youJsonObject, position, 1);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Here you apply the animation when the view is bound


                if (position > mLastPosition) {
                    // Every animator from getAnimators gets the 500 ms duration before it starts,
                    // and the linear interpolator is set after that.
                    for (android.animation.Animator anim : getAnimators(holderr.itemView)) {
                        anim.setDuration(mDuration).start();
                        anim.setInterpolator(mInterpolator);
                    }
                    // Keeps the highest animated position. Scrolling back to an earlier row takes
                    // the else branch and hands the row to ViewHelper.clear instead of animating
                    // it.
                    mLastPosition = position;
                } else {
                    ViewHelper.clear(holderr.itemView);
                }


            }
        });
        // The number of grid columns comes from the activity's gridSize field.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), ((PatientLoginMainActivity) getActivity()).gridSize);
        recyclerViewAllDoctors.setVisibility(View.VISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        recyclerViewAllDoctors.setLayoutManager(layoutManager);
        recyclerViewAllDoctors.setAdapter(mAdapter);
        recyclerViewAllDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Fires when the last visible row is the last entry in the list, more pages are
                // allowed and a load has finished. Here it only clears isLoaded.
                if (allDoctorData != null && allDoctorData.size() == layoutManager.findLastVisibleItemPosition() + 1 && !isEndOnlineDoc && isLoaded) {
                    isLoaded = false;

                }
            }
        });


        ((PatientLoginMainActivity) getActivity()).setClickRecycler(recyclerViewAllDoctors, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int position) {
                try {
                    // Tapping a row passes its entry, as a JSONObject, and its position to
                    // callDetailFragment. Taps are ignored while the list is empty.
                    if (allDoctorData.size() > 0) {
                        JSONObject youJsonObject = new JSONObject(new Gson().toJson(allDoctorData.get(position), Map.class));
                        callDetailFragment(youJsonObject, position);


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }




    /**
     * Fills one row from its JSON entry: name text, an age-range label for some ids, a click
     * handler for the info link, and the image. Any exception is printed and leaves the row partly
     * filled.
     */
    public void setDoctorLayout(final RecyclerView.ViewHolder holderr, final JSONObject obj, final int pos, int layoutType) {
        try {
            final ViewHolder holder = (ViewHolder) holderr;

            // Returns early when there are no entries, leaving the row untouched.
            if (allDoctorData.size() < 1) {
                return;
            }
            holder.vhTextViews.get(getString(R.string.tvRating1)).setText(obj.optString("name"));
            // Only ids 7 to 11 get an age-range label; for example id 9 shows 41yrs-65yrs. Any
            // other id leaves the second text view as it is.
            if (obj.optInt("id")==7){
                holder.vhTextViews.get(getString(R.string.tvRating2)).setText("18yrs-49yrs");
            }else if (obj.optInt("id")==8){
                holder.vhTextViews.get(getString(R.string.tvRating2)).setText("18yrs-49yrs");
            }else if (obj.optInt("id")==9){
                holder.vhTextViews.get(getString(R.string.tvRating2)).setText("41yrs-65yrs");
            }else if (obj.optInt("id")==10){
                holder.vhTextViews.get(getString(R.string.tvRating2)).setText("18yrs-50yrs");
            }else if (obj.optInt("id")==11){
                holder.vhTextViews.get(getString(R.string.tvRating2)).setText("18yrs-50yrs");
            }


            holder.vhTextViews.get(getString(R.string.tvRating3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The "info" value is opened with ACTION_VIEW. If no installed app can handle
                    // it, ActivityNotFoundException is caught and printed, so the tap does
                    // nothing.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.optString("info")));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });


            // Only image values longer than 10 characters are loaded. Spaces in them are replaced
            // with '+', and the image is resized to widthPic by heightPic, with the download
            // drawable shown while it loads.
            if (obj.optString("img") != null && obj.optString("img").length() > 10) {
                Picasso.with(getActivity()).load(obj.optString("img").replace(" ","+")).
                        resize(widthPic, heightPic).placeholder(R.drawable.download).into(holder.vhImageViews.get(getString(R.string.ivLabel)));
            } else {
                // With no usable image value, the row shows the download drawable itself.
                Picasso.with(getActivity()).load(R.drawable.download).placeholder
                        (R.drawable.download).into(holder.vhImageViews.get(getString(R.string.ivLabel)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the form fragment for the tapped row through the activity's startFragment, under the
     * tag JubileeInsuranceInitialForm.
     */
    public void callDetailFragment(final JSONObject obj, int index) {
        try {
            Bundle args = new Bundle();
            // The position is stored 1-based, so the first row (index 0) is sent as 1.
            args.putInt("position", index + 1);
            // The entry goes in as its JSON text; a String is Serializable, so putSerializable
            // accepts it.
            args.putSerializable("data", obj.toString());
            JubileeInsuranceInitialForm initialForm = new JubileeInsuranceInitialForm();
            initialForm.setArguments(args);

            ((PatientLoginMainActivity) getActivity()).startFragment(initialForm, "JubileeInsuranceInitialForm");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Set once the category response has been handled; setLayoutVisibility shows the main layout
     * only when it is true.
     */
    boolean isLoadData2 = false;

    /**
     * Shows the main content and hides the centre progress card, but only once isLoadData2 has
     * been set.
     */
    public void setLayoutVisibility() {
        if (isLoadData2) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }
}

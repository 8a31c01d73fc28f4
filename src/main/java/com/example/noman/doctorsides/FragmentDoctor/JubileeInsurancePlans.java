/*
 * Shows insurance plans as a list under a row of up to ten tab labels, using a response object
 * taken from an earlier form fragment. On first creation the view is inflated and the arguments
 * are parsed into JSON fields. CallAgain then resets the list state and calls changeTab(1), which
 * labels the tabs from the top-level "products" array and fills the list from the first tab. Each
 * tab click restyles the ten tabs, sets selectedIndex and calls changeTab(0), which rebuilds the
 * adapter and flattens that tab's nested "products" arrays into allDoctorData. Tapping a row packs
 * the row, the tab's formData and the arguments into a Bundle and opens the detail fragment chosen
 * by selectedPosition.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.clickRecyclerView;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.View.ViewHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JubileeInsurancePlans extends ParentFragment {

    /**
     * Flat list of plan rows for the selected tab; each map is one Gson-parsed JSON object from a
     * tab's nested products arrays. A new list is assigned in hidOnFirstCall and at the start of
     * each changeTab, and the adapter built in FillAllDoctorList receives that list before any
     * rows are added to it.
     */
    public ArrayList<HashMap<String,Object>> allDoctorData;
    /**
     * Read only by setLayoutVisibility; CallAgain sets it to true just before calling that method,
     * so the main layout becomes visible.
     */
    boolean isLoadData2;
    @view
    public AppCompatTextView tvText1,tvText2,tvText3,tvText4,tvText5,tvText6,tvText7,tvText8,tvText9,tvText10;
    @view
    public ProgressBar sideProgressDoc;
    @view
    public LinearLayout layout1,layout2,layout3,layout4,layout5,layout6,layout7,layout8,layout9,layout10,layout;
    @view
    public RecyclerView recyclerViewAllDoctors;
    @view
    public CardView centerProgressCard;
    @view
    public RelativeLayout mainLayout;
    @view
    public AppCompatTextView tvNoDoctor;
    /**
     * Parsed from the "initialFormData" argument and passed on as text to the detail fragment;
     * stays null if the argument is absent or fails to parse.
     */
    public JSONObject initialFormData;
    /**
     * Whole response taken from the form fragment in CallAgain; changeTab reads data.products from
     * it, where each element is one tab carrying a name, a formData object and its own products
     * array of groups.
     */
    public JSONObject jsonObjectFull;
    /**
     * True until the first onCreateView finishes its setup, so inflating, binding and loading run
     * once per fragment instance and later calls reuse mFragView.
     */
    public boolean viewCreated = true;
    String selectedName = "", selectedSpeciality2 = "", selectedLanguage = "", selectedCountry = "", selectedCity = "",selectedMinRange = "",selectedMaxRange = "";
    int widthPic = 0, heightPic = 0;
    /**
     * Parsed from the "data" argument; its "name" value becomes the toolbar title and is passed to
     * the detail fragment.
     */
    public JSONObject paramsData;
    /**
     * Taken from the "position" argument; callDetailFragment opens a detail fragment only for 1,
     * 2, 3, 4 or 5, so with the default -1 a row tap opens nothing.
     */
    int selectedPosition = -1;
    String type="";
    String dob="";
    /**
     * Reset to false by hidOnFirstCall, set to true by CallAgain, and cleared again by the scroll
     * listener once the last row is visible.
     */
    boolean isLoaded = false;
    /**
     * Page counter reset to 0 by hidOnFirstCall; changeTab copies rows into the list only while it
     * is 0.
     */
    int pageOnlineDoc = 0;
    /**
     * Set false by hidOnFirstCall; the scroll listener clears isLoaded only while this is false.
     */
    boolean isEndOnlineDoc = false;
    /**
     * Index of the chosen tab into data.products. layoutN sets it to N - 1, so layout1 reads
     * element 0 and layout10 reads element 9; it stays at 0 for the first load.
     */
    public int selectedIndex = 0;
    /**
     * formData object of the tab at selectedIndex, refreshed on every changeTab that finds at
     * least one tab and forwarded to the detail fragment.
     */
    JSONObject formData;
    /**
     * This variable is the duration of the entering animation
     */
    private int mDuration = 500;

    /**
     * This variable is the type of interpolator to use for animation
     */
    private Interpolator mInterpolator = new LinearInterpolator();

    /**
     * Highest adapter position that has already run the entry animation; rows at or below it are
     * cleared with ViewHelper.clear instead. It is not reset when changeTab builds a new adapter,
     * so after a tab switch only rows beyond the earlier maximum slide in.
     */
    private int mLastPosition = -1;
    int GridType;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this block to the first call; without the guard, returning to the fragment would
        // re-inflate the layout and rebuild the list.
        if (viewCreated) {
            // Inflated without attaching to the container, since the view returned from
            // onCreateView is attached by the fragment manager.
            mFragView = inflater.inflate(R.layout.jubilee_insurance2, container, false);
            // The lines below use centerProgressCard and other @view fields without assigning
            // them, so this call must fill them before anything else runs.
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Converts 100 dp to pixels for the screen density; both values come from the same
            // call, giving a square size.
            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);
            try {
                // Each JSON argument is parsed in its own try block, so a malformed "data" string
                // is logged and does not stop "initialFormData" from being read; a failed parse
                // leaves that field null.
                if (getArguments() != null) {
                    if (getArguments().containsKey("data")) {
                        paramsData = new JSONObject(getArguments().getString("data"));

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same pattern for the form data argument, parsed independently of "data".
            try {
                if (getArguments() != null) {
                    if (getArguments().containsKey("initialFormData")) {
                        initialFormData = new JSONObject(getArguments().getString("initialFormData"));

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // dob and type keep their empty-string defaults when their keys are absent.
            if (getArguments() != null) {
                if (getArguments().containsKey("dob")) {
                    dob = getArguments().getString("dob");
                }
            }
            if (getArguments() != null) {
                if (getArguments().containsKey("type")) {
                    type = getArguments().getString("type");
                }
            }
            // getInt is called only when the key exists, so selectedPosition otherwise stays -1.
            if (getArguments() != null) {
                if (getArguments().containsKey("position")) {
                    selectedPosition = getArguments().getInt("position");
                }
            }
            // Shows the centre progress card while the list is built; CallAgain then calls
            // setLayoutVisibility, which hides it again in the same pass.
            centerProgressCard.setVisibility(View.VISIBLE);
            // CallAgain does not read its argument; the load works from the response already held
            // by the form fragment.
            CallAgain(1);
            // Cleared only after the load, so the whole block runs at most once per instance.
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(paramsData.optString("name"));
        ((PatientLoginMainActivity) getActivity()).showEmergency = true;
        // On later calls this is the same view object built the first time.
        return mFragView;
    }
    /**
     * Returns the screen to its loading state: the paging flags and page counter go back to their
     * start values, the list and main layout are hidden, the progress card is shown, and
     * allDoctorData gets a new empty list.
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
    /**
     * Full reload that resets state, shows the main layout, takes the response from the form
     * fragment, then labels and fills the tabs. The order matters: hidOnFirstCall hides
     * mainLayout, and setLayoutVisibility shows it again only because isLoadData2 is set between
     * them.
     */
    public void CallAgain(int pos) {
        hidOnFirstCall();
        isLoaded=true;
        isLoadData2 = true;
        setLayoutVisibility();
        // Looks up the form fragment by tag in the activity's fragment manager. If none is found,
        // jsonObjectFull keeps its earlier value, which is null on the first load; changeTab then
        // throws inside its try block, only logs, and leaves the list empty.
        JubileeInsuranceInitialForm initialForm=  (JubileeInsuranceInitialForm)getActivity().getSupportFragmentManager().findFragmentByTag("JubileeInsuranceInitialForm");
        if(initialForm!=null){
            jsonObjectFull = initialForm.jsonObjectFull;
        }
        // Passing 1 makes changeTab also label the tab row from the top-level products array
        // before filling the list.
        changeTab(1);
    }
    /**
     * Tab handlers layout1 to layout10 share one pattern: the tapped tab gets the
     * border_button_follow3 background and white text, the other nine get border_button_follow4
     * and blue text, selectedIndex is set to the tab number minus one, and changeTab(0) refills
     * the list without relabeling the tabs.
     */
    @onClick
    public void layout1(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Element 0 of data.products belongs to the first tab.
        selectedIndex = 0;
        // 0 skips setInitialData, since the labels stay the same between tabs.
        changeTab(0);
    }
    @onClick
    public void layout2(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Second tab reads element 1 of data.products.
        selectedIndex = 1;
        changeTab(0);
    }
    @onClick
    public void layout3(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Third tab reads element 2.
        selectedIndex = 2;
        changeTab(0);
    }
    @onClick
    public void layout4(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Fourth tab reads element 3.
        selectedIndex = 3;
        changeTab(0);
    }
    @onClick
    public void layout5(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Fifth tab reads element 4.
        selectedIndex = 4;
        changeTab(0);
    }
    @onClick
    public void layout6(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Sixth tab reads element 5.
        selectedIndex = 5;
        changeTab(0);
    }
    @onClick
    public void layout7(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Seventh tab reads element 6.
        selectedIndex = 6;
        changeTab(0);
    }
    @onClick
    public void layout8(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Eighth tab reads element 7.
        selectedIndex = 7;
        changeTab(0);
    }
    @onClick
    public void layout9(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        // Ninth tab reads element 8.
        selectedIndex = 8;
        changeTab(0);
    }
    @onClick
    public void layout10(){
        layout1.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout2.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout3.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout4.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout5.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout6.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout7.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout8.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout9.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow4));
        layout10.setBackground(getActivity().getResources().getDrawable(R.drawable.border_button_follow3));

        tvText1.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText2.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText3.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText4.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText5.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText6.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText7.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText8.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText9.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        tvText10.setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
        // Tenth tab reads element 9; if data.products has fewer than ten entries, getJSONObject in
        // changeTab throws, the exception is logged and the list stays empty.
        selectedIndex = 9;
        changeTab(0);
    }
    /**
     * Labels the tabs from the top-level products list. For a size n from 1 to 10, the first n
     * labels get the "name" values in list order and the remaining labels are hidden. The index
     * size-k in each branch is the plain position, e.g. for 3 items size-3 = 0, size-2 = 1 and
     * size-1 = 2. For 0 or more than 10 items, only the weight sum is set and the labels keep
     * their layout text.
     */
    public void setInitialData(ArrayList<HashMap<String,Object>> allDoctorData){
        // One weight unit per tab, so the visible tabs share the row width; with 4 items the
        // weight sum is 4.
        layout.setWeightSum(allDoctorData.size());
        // Only the tvText views are set to GONE here; layout1 to layout10 are left unchanged.
        if(allDoctorData.size()==1){
            tvText2.setVisibility(View.GONE);
            tvText3.setVisibility(View.GONE);
            tvText4.setVisibility(View.GONE);
            tvText5.setVisibility(View.GONE);
            tvText6.setVisibility(View.GONE);
            tvText7.setVisibility(View.GONE);
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            // A map without a "name" key makes toString throw. This method has no try block, but
            // changeTab calls it inside one, so the exception is logged there and the list is left
            // empty.
            tvText1.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==2){
            tvText3.setVisibility(View.GONE);
            tvText4.setVisibility(View.GONE);
            tvText5.setVisibility(View.GONE);
            tvText6.setVisibility(View.GONE);
            tvText7.setVisibility(View.GONE);
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            // With two items, size-2 = 0 and size-1 = 1, so the labels follow list order.
            tvText1.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==3){
            tvText4.setVisibility(View.GONE);
            tvText5.setVisibility(View.GONE);
            tvText6.setVisibility(View.GONE);
            tvText7.setVisibility(View.GONE);
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==4){
            tvText5.setVisibility(View.GONE);
            tvText6.setVisibility(View.GONE);
            tvText7.setVisibility(View.GONE);
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==5){
            tvText6.setVisibility(View.GONE);
            tvText7.setVisibility(View.GONE);
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-5).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText5.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==6){
            tvText7.setVisibility(View.GONE);
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-6).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-5).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText5.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText6.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==7){
            tvText8.setVisibility(View.GONE);
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-7).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-6).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-5).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText5.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText6.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText7.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==8){
            tvText9.setVisibility(View.GONE);
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-8).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-7).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-6).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-5).get("name").toString());
            tvText5.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText6.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText7.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText8.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==9){
            tvText10.setVisibility(View.GONE);
            tvText1.setText(allDoctorData.get(allDoctorData.size()-9).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-8).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-7).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-6).get("name").toString());
            tvText5.setText(allDoctorData.get(allDoctorData.size()-5).get("name").toString());
            tvText6.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText7.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText8.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText9.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }
        else if(allDoctorData.size()==10){
            // With ten items, size-10 = 0, so tvText1 shows the first item and tvText10 the last.
            tvText1.setText(allDoctorData.get(allDoctorData.size()-10).get("name").toString());
            tvText2.setText(allDoctorData.get(allDoctorData.size()-9).get("name").toString());
            tvText3.setText(allDoctorData.get(allDoctorData.size()-8).get("name").toString());
            tvText4.setText(allDoctorData.get(allDoctorData.size()-7).get("name").toString());
            tvText5.setText(allDoctorData.get(allDoctorData.size()-6).get("name").toString());
            tvText6.setText(allDoctorData.get(allDoctorData.size()-5).get("name").toString());
            tvText7.setText(allDoctorData.get(allDoctorData.size()-4).get("name").toString());
            tvText8.setText(allDoctorData.get(allDoctorData.size()-3).get("name").toString());
            tvText9.setText(allDoctorData.get(allDoctorData.size()-2).get("name").toString());
            tvText10.setText(allDoctorData.get(allDoctorData.size()-1).get("name").toString());
        }

    }
    /**
     * Rebuilds the list for the tab at selectedIndex. A new empty list is created,
     * FillAllDoctorList builds a new adapter and listeners around it, the tab's nested rows are
     * appended, and notifyDataSetChanged is called. checkFirstTime == 1 also relabels the tabs
     * first. Any exception, such as a null jsonObjectFull or a selectedIndex past the end of
     * data.products, is caught and printed, leaving the list empty.
     */
    public void changeTab(int checkFirstTime){
        // Must be a new list before FillAllDoctorList runs, so the new adapter and its callbacks
        // start from an empty list.
        allDoctorData = new ArrayList<>();
        FillAllDoctorList(1);

        try {
            // Gson needs the full generic type to produce ArrayList<HashMap<String,Object>>; this
            // local named type hides the String field of the same name inside this method.
            Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType();
            if (checkFirstTime == 1) {
                // The top-level products array holds one entry per tab, and each entry's "name"
                // becomes a tab label.
                ArrayList<HashMap<String, Object>> initialData = new Gson().fromJson(jsonObjectFull.optJSONObject("data").optJSONArray("products").toString(), type);
                if (checkFirstTime == 1) {
                    setInitialData(initialData);
                }
            }
            // An empty top-level products array means there is no tab, so the else branch shows
            // the no-plan message instead of reading an index.
            if (jsonObjectFull.optJSONObject("data").optJSONArray("products").length() > 0) {
                // Read before the rows, so that the detail fragment later receives the formData of
                // the same tab as the tapped row.
                formData = jsonObjectFull.optJSONObject("data").optJSONArray("products").getJSONObject(selectedIndex).optJSONObject("formData");
                // Parsed here only for its size, the number of groups in the tab; the rows come
                // from each group's own products array below.
                ArrayList<HashMap<String, Object>> hasMapArrayList = new Gson().fromJson(jsonObjectFull.optJSONObject("data").optJSONArray("products").getJSONObject(selectedIndex).optJSONArray("products").toString(), type);
                // Within this class pageOnlineDoc is only ever set to 0, so this branch runs on
                // each load made here.
                if (pageOnlineDoc == 0) {
                    // flatten the nested product lists of the selected tab into one list
                    for (int i = 0; i < hasMapArrayList.size(); i++) {
                        // Example: if the tab holds two groups with 3 and 2 plans, allDoctorData
                        // ends with 5 rows, the first group's 3 followed by the second group's 2.
                        ArrayList<HashMap<String, Object>> hasMapArrayList2 = new Gson().fromJson(jsonObjectFull.optJSONObject("data").optJSONArray("products").getJSONObject(selectedIndex).optJSONArray("products").getJSONObject(i).optJSONArray("products").toString(), type);
                        for (int ii = 0; ii < hasMapArrayList2.size(); ii++) {
                            allDoctorData.add(hasMapArrayList2.get(ii));
                        }

                    }
                    // Hides the progress card and tells the adapter built in FillAllDoctorList
                    // that rows were added to the list it was given.
                    centerProgressCard.setVisibility(View.GONE);
                    recyclerViewAllDoctors.getAdapter().notifyDataSetChanged();
                }

            } else {
                // Shown only when the response has no tabs at all; a tab with zero rows instead
                // leaves an empty list and keeps tvNoDoctor hidden.
                tvNoDoctor.setText("No Plan Found for Selected DOB");
                tvNoDoctor.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex){
            // Logged only; the screen keeps whatever the steps before the failure set up.
            ex.printStackTrace();
        }
    }
    /**
     * Returns one animator that slides the row up from one measured height below its place to its
     * resting position. For a 120 px row, translationY runs from 120 to 0 over mDuration, which is
     * 500 ms. An unmeasured view has height 0 and does not move.
     */
    protected Animator[] getAnimators(View view) {
        return new Animator[]{ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0)};
    }
    /**
     * This function will fill recyclerview in the middle of layout
     */
    void FillAllDoctorList(int pageNo) {
        // A null list stops here with a toast and no adapter. From changeTab the list was just
        // created, so this path is not taken there, and both other branches hide tvNoDoctor.
        if (allDoctorData == null) {
            showToast("Check your internet connection");
            return;
        } else if (allDoctorData.size() < 1) {
            tvNoDoctor.setVisibility(View.GONE);
        } else tvNoDoctor.setVisibility(View.GONE);
        // The adapter is built over the current allDoctorData object with the row layout passed
        // here; the bind callback reads the field allDoctorData when each row binds, not a copy
        // taken now.
        final RecyclerAdapterWithInterface adapterPlayerClip = new RecyclerAdapterWithInterface(getActivity(), allDoctorData, R.layout.custom_jubilee2, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder viewHolder, int position) {
                ViewHolder vh = (ViewHolder) viewHolder;
                JSONObject jsonObject = null;
                try {
                    if (allDoctorData != null) {
                        // Each row map goes back to a JSONObject through a Gson round trip, so
                        // setDoctorLayout can use optString with empty defaults for missing keys.
                        jsonObject = new JSONObject(new Gson().toJson(allDoctorData.get(position), Map.class));
                        setDoctorLayout(viewHolder, jsonObject, position, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Animates only rows past mLastPosition, so scrolling down slides each new row in
                // once and scrolling back up shows rows at rest; the other rows get
                // ViewHelper.clear on their item view.
                if (position > mLastPosition) {
                    for (Animator anim : getAnimators(viewHolder.itemView)) {
                        anim.setDuration(mDuration).start();
                        anim.setInterpolator(mInterpolator);
                    }
                    // Raised to the newest animated position, e.g. after rows 0 to 4 have bound it
                    // is 4, and row 3 binding again is not animated.
                    mLastPosition = position;
                } else {
                    ViewHelper.clear(viewHolder.itemView);
                }
            }
        });
        // A single column, so rows are laid out as a vertical list; the local name hides the class
        // name inside this method.
        GridLayoutManager GridLayoutManager = new GridLayoutManager(getActivity(), 1);
        // The list is shown and the side progress hidden as soon as the adapter is set up, before
        // changeTab adds rows.
        recyclerViewAllDoctors.setVisibility(View.VISIBLE);
        sideProgressDoc.setVisibility(View.GONE);
        recyclerViewAllDoctors.setLayoutManager(GridLayoutManager);
        recyclerViewAllDoctors.setAdapter(adapterPlayerClip);

        // A new scroll listener is added each time this method runs, so each changeTab adds
        // another listener to the same RecyclerView.
        recyclerViewAllDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (allDoctorData != null) {
                    // True when the last visible position is the final row, e.g. 5 rows with last
                    // visible position 4; isLoaded is then cleared while isEndOnlineDoc is false.
                    if ((allDoctorData.size()) == GridLayoutManager.findLastVisibleItemPosition() + 1) {
                        if (!isEndOnlineDoc) {
                            if (isLoaded) {
                                isLoaded = false;
                            }
                        }
                    }
                }
            }
        });
        ((PatientLoginMainActivity) getActivity()).setClickRecycler(recyclerViewAllDoctors, new clickRecyclerView() {
            @Override
            public void clickOnRecycerView(int myPosition) {
                try {
                    // An empty list ignores the tap; otherwise the tapped row is converted the
                    // same way as in binding and handed to callDetailFragment.
                    if (allDoctorData.size() > 0) {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(allDoctorData.get(myPosition), Map.class));
                        callDetailFragment(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Fills one row's text views from a plan object. The views are found by the string values of
     * the tvRating resources, and four lines get fixed prefixes, e.g. a duration of "18-40" shows
     * as "Age Band: 18-40". optString returns an empty string for a missing key, so a row without
     * sum_insured reads "Sum Insured: ".
     */
    public void setDoctorLayout(RecyclerView.ViewHolder viewHolderParentVideo, final JSONObject childHftWrapper, int position, int for_is) {
        try {
            ViewHolder vh = (ViewHolder) viewHolderParentVideo;
            // An empty backing list returns before any view is touched.
            if (allDoctorData.size() < 1) return;
            vh.vhTextViews.get(getString(R.string.tvRating1)).setText(childHftWrapper.optString("selection_sku"));
            vh.vhTextViews.get(getString(R.string.tvRating2)).setText("Age Band: "+childHftWrapper.optString("duration"));
            vh.vhTextViews.get(getString(R.string.tvRating3)).setText("Sum Insured: "+childHftWrapper.optString("sum_insured"));
            vh.vhTextViews.get(getString(R.string.tvRating4)).setText("Selection Price: "+childHftWrapper.optString("selection_price"));
            vh.vhTextViews.get(getString(R.string.tvRating10)).setText(childHftWrapper.optString("option_title"));
            // tvRating0 is hidden on every row.
            vh.vhTextViews.get(getString(R.string.tvRating0)).setVisibility(View.GONE);
            vh.vhTextViews.get(getString(R.string.tvRating0)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        } catch (Exception e) {
            // A failed view lookup or other exception is logged; any texts set before the failure
            // stay on the row.
            e.printStackTrace();
        }
    }
    /**
     * Opens the detail fragment matching the selected insurance position
     */
    public void callDetailFragment(JSONObject childHftWrapper) {
        try {
            // selectedPosition comes from the fragment arguments, not from the tab or the row. 1
            // and 2 each have their own detail fragment, 3, 4 and 5 share one, and any other
            // value, including -1, opens nothing.
            if(selectedPosition==1) {
                // Every branch passes the same five entries: the toolbar name, the tapped row as
                // JSON text, the current tab's formData, the initial form data and the position.
                Bundle bundle = new Bundle();
                bundle.putString("name", paramsData.optString("name"));
                bundle.putSerializable("data", childHftWrapper.toString());
                bundle.putSerializable("formData", formData.toString());
                // A null formData or initialFormData makes toString throw; the catch below logs it
                // and no fragment is started.
                bundle.putSerializable("initialFormData", initialFormData.toString());
                bundle.putInt("position", selectedPosition);
                JubileeInsuranceDetail1 newFragment = new JubileeInsuranceDetail1();
                newFragment.setArguments(bundle);
                ((PatientLoginMainActivity) getActivity()).startFragment(newFragment, "JubileeInsuranceDetail1");
            }
            else if(selectedPosition==2) {
                Bundle bundle = new Bundle();
                bundle.putString("name", paramsData.optString("name"));
                bundle.putSerializable("data", childHftWrapper.toString());
                bundle.putSerializable("formData", formData.toString());
                bundle.putSerializable("initialFormData", initialFormData.toString());
                bundle.putInt("position", selectedPosition);
                JubileeInsuranceDetail2 newFragment = new JubileeInsuranceDetail2();
                newFragment.setArguments(bundle);
                ((PatientLoginMainActivity) getActivity()).startFragment(newFragment, "JubileeInsuranceDetail2");
            }
            else if(selectedPosition==3||selectedPosition==4||selectedPosition==5) {
                // Positions 3, 4 and 5 go to one shared fragment, which still receives the exact
                // position in the bundle.
                Bundle bundle = new Bundle();
                bundle.putString("name", paramsData.optString("name"));
                bundle.putSerializable("data", childHftWrapper.toString());
                bundle.putSerializable("formData", formData.toString());
                bundle.putSerializable("initialFormData", initialFormData.toString());
                bundle.putInt("position", selectedPosition);
                JubileeInsuranceDetail3and5 newFragment = new JubileeInsuranceDetail3and5();
                newFragment.setArguments(bundle);
                ((PatientLoginMainActivity) getActivity()).startFragment(newFragment, "JubileeInsuranceDetail3and5");
            }
        } catch (Exception e) {
            // Failures while building the bundle or starting the fragment are only logged, so the
            // tap has no visible effect.
            e.printStackTrace();
        }

    }
    /**
     * Called from CallAgain right after hidOnFirstCall, so the main layout hidden there is shown
     * again and the progress card hidden within the same call.
     */
    public void setLayoutVisibility() {
        if (isLoadData2) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }
}

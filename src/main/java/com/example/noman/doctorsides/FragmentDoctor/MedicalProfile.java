/*
 * Shows a patient's medical profile: on first creation it inflates the layout, hides the content
 * behind a progress card, requests the profile from the server and builds four tabbed pages. The
 * response handler checks for an invalid-token reply, reveals the content, keeps the first data
 * record in userData and passes it to setViews, which fills the blood group and history texts.
 * History texts wider than their view get click handlers that show the full text in a bottom
 * sheet, and collapsing the sheet clears it. The edit image hands userData, as a JSON string, to
 * an insert fragment.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.TabsPagerAdapter;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONObject;

public class MedicalProfile extends ParentFragment
{
    @view public TabLayout tlUserProfileTabs;
    @view public ViewPager containerPersonalInfo2;
    @view public CoordinatorLayout mainLayout;
    @view public CardView centerProgressCard;
    @view public AppCompatImageView editImg;
    @view public AppCompatTextView tvBloodGroup2;
    @view public AppCompatTextView tvMedicalHistory2;
    @view public AppCompatTextView tvSurgicalHistory2;

    @view public BottomSheetBehavior bottomSheetBehavior;
    @view public AppCompatTextView bottomSheetTv;
    @view public AppCompatTextView hideView;


    /**
     * True until the first onCreateView finishes setup; later calls skip the block and return the
     * same mFragView, so the layout is not inflated again and the request is not repeated.
     */
    public boolean viewCreated = true;
    /**
     * Set only by a response that is not an invalid-token reply; setLayoutVisibility shows the
     * content only when it is true.
     */
    boolean isLoadData = false;
    /**
     * Starts as an empty object, so setViews and editImg still work when no record arrives;
     * editImg then sends an empty object.
     */
    JSONObject userData;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.medical_profile, container, false);
            // The @view fields are read right after this call, so it must come before any use of
            // them.
            initAnnotation(this);
            setHasOptionsMenu(true);
            // INVISIBLE rather than GONE keeps the content in layout while the request is pending.
            mainLayout.setVisibility(View.INVISIBLE);
            centerProgressCard.setVisibility(View.VISIBLE);
            userData = new JSONObject();
            // The request is asynchronous, so the tabs are set up while it runs.
            CallLambda();
            setupTabs();
            tlUserProfileTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the tab widths are measured once, after the
                    // first layout pass.
                    tlUserProfileTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Use fixed, filling tabs when all of them fit on the screen, otherwise scrollable ones
                    int totalTabWidth = 0;

                    for (int i = 0; i < tlUserProfileTabs.getTabCount(); i++) {
                        // Expects the TabLayout's first child to hold one LinearLayout per tab;
                        // e.g. four tabs of 200px with no padding sum to 800, which is fixed on a
                        // 1080px device but scrollable on a 720px one.
                        LinearLayout tabView = (LinearLayout) ((LinearLayout) tlUserProfileTabs.getChildAt(0)).getChildAt(i);
                        totalTabWidth += tabView.getMeasuredWidth() + tabView.getPaddingLeft() + tabView.getPaddingRight();
                    }
                    if (totalTabWidth < ((PatientLoginMainActivity) getActivity()).deviceWidth) {
                        tlUserProfileTabs.setTabMode(TabLayout.MODE_FIXED);
                        tlUserProfileTabs.setTabGravity(TabLayout.GRAVITY_FILL);
                    } else {
                        tlUserProfileTabs.setTabMode(TabLayout.MODE_SCROLLABLE);

                    }
                }
            });
            viewCreated = false;

            // The sheet starts hidden; tapping it moves it to collapsed.
            bottomSheetBehavior = BottomSheetBehavior.from(mFragView.findViewById(R.id.design_bottom_sheet));
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mFragView.findViewById(R.id.design_bottom_sheet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });


        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Medical Profile");
        return mFragView;
    }

    /**
     * Chooses patientLoginID by isRaDApp, then adds the activity's credential map; putAll
     * overwrites patientLoginID if that map has the same key.
     */
    public void CallLambda() {

        HashMap params = new HashMap();
        if( ((PatientLoginMainActivity) getActivity()).isRaDApp==1) {
            params.put("patientLoginID", PatientLoginMainActivity.doctorLoginID);
        } else {
            params.put("patientLoginID", PatientLoginMainActivity.doctorLoginIDPPP);
        }

        PatientLoginMainActivity patientLoginMainActivity = (PatientLoginMainActivity) getActivity();
        params.putAll(patientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getPatientMedicalProfile", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resp) {
                try {
                    JSONObject jsonObject = new JSONObject(resp.toString());


                    // The reply may spell the key with either case; either match sets the static
                    // flag, and this method only ever sets it, so once true every later reply
                    // leads to the invalid-token message and the content stays hidden.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;

                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        // Content is shown before the data is parsed, so it stays visible even if
                        // parsing below throws.
                        isLoadData = true;
                        setLayoutVisibility();


                        // A reply without a "data" array makes optJSONArray return null and
                        // throws; the catch prints it and setViews is skipped. An empty array
                        // leaves userData as the empty object.
                        if (jsonObject.optJSONArray("data").length() > 0) {
                            userData = jsonObject.optJSONArray("data").optJSONObject(0);
                        }
                        setViews();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The reply can arrive after the fragment is detached, when getActivity is null;
                // on error the spinner is hidden but mainLayout stays invisible.
                if (getActivity() == null) return;
                centerProgressCard.setVisibility(View.GONE);
                showToast("Unable to load medical profile");
            }
        });
    }

    public void setViews() {
      // The texts are set only when the record has a blood group key; otherwise the layout's texts
      // stay.
      if(userData.has("patientBloodGroup"))
      {
          tvBloodGroup2.setText(userData.optString("patientBloodGroup"));
          tvMedicalHistory2.setText(userData.optString("patientMedicalHistory"));
          tvSurgicalHistory2.setText(userData.optString("patientSurgicalHistory"));

      }

        // Measures the text as one line at the view's text size; e.g. 900px of text in a 600px
        // view counts as cut off, so tapping it shows the full history in the expanded sheet.
        Paint paintForMedicalHistory = new Paint();
        paintForMedicalHistory.setTextSize(tvMedicalHistory2.getTextSize());
        int mPixelWidth = (int) paintForMedicalHistory.measureText(tvMedicalHistory2.getText().toString());
        if(mPixelWidth>tvMedicalHistory2.getWidth())
        {
            tvMedicalHistory2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetTv.setText(userData.optString("patientMedicalHistory"));
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        Paint paintForSurgicalHistory = new Paint();
        paintForSurgicalHistory.setTextSize(tvSurgicalHistory2.getTextSize());
        int mPixelWidthHis = (int) paintForSurgicalHistory.measureText(tvSurgicalHistory2.getText().toString());
        // Same check for the surgical history text.
        if(mPixelWidthHis>tvSurgicalHistory2.getWidth())
        {
            tvSurgicalHistory2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetTv.setText(userData.optString("patientSurgicalHistory"));
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        // Collapsing the sheet, by tapping it or through hideView, clears its text.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                    bottomSheetTv.setText("");
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    public void setLayoutVisibility() {
        // Guarded so it does nothing before a successful response.
        if (isLoadData) {
            centerProgressCard.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupTabs() {
        // Titles follow the order of the cases in getItem, 0 to 3.
        String titles[] = new String[]{
                "Allergies",
                "Medications",
                "Medical Conditions",
                "Medical Reports"

        };


        // The adapter gets this fragment, whose getItem builds each page.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), this, "", titles);
        containerPersonalInfo2.setAdapter(adapter);
        tlUserProfileTabs.setupWithViewPager(containerPersonalInfo2);

    }

    @Override
    public Fragment getItem(int i) {
        // Each page lists the records of the patient whose profile this is.
        Bundle patient = new Bundle();
        // Uses the same isRaDApp choice of ID as CallLambda, so the pages and the profile request
        // refer to the same patient.
        patient.putString("patientLoginID", ((PatientLoginMainActivity) getActivity()).isRaDApp == 1
                ? PatientLoginMainActivity.doctorLoginID : PatientLoginMainActivity.doctorLoginIDPPP);
        switch (i) {
            case 0:
                AllergiesFragment allergies = new AllergiesFragment();
                allergies.setArguments(patient);
                return allergies;
            case 1:
                MedicationFragment medication = new MedicationFragment();
                medication.setArguments(patient);
                return medication;
            case 2:
                MedicalConditionFragment conditions = new MedicalConditionFragment();
                conditions.setArguments(patient);
                return conditions;
            case 3:
                MedicalProfileReports reports = new MedicalProfileReports();
                reports.setArguments(patient);
                return reports;
        }
        // Any index outside 0 to 3 gets no page.
        return null;
    }

    public void changeTab(AppCompatDialogFragment dialogFragment, String title) {

    }

    @onClick
    public void editImg()
    {
        MyHealthBasicInfoInsert myHealthBasicInfoInsert=new MyHealthBasicInfoInsert();
        Bundle bundle=new Bundle();
        // Before the response arrives this passes the empty object.
        bundle.putString("data",userData.toString());
        myHealthBasicInfoInsert.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(myHealthBasicInfoInsert,"MyHealthBasicInfoInsert");
    }

    @onClick public void hideView()
    {
        // Collapsing fires the sheet callback set in setViews, which clears the sheet text.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

}

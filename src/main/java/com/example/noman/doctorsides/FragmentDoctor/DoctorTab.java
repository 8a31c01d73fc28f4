/*
 * Builds the main tab bar and swaps the matching content fragment into containerDoctorHome1
 * through the child fragment manager. The tab set depends on the activity's isRaDApp and isDoctor
 * values. Mode 1 gives four tabs whose second and fourth labels differ for doctors and patients,
 * mode 2 gives three and mode 3 gives two. Tab selection and reselection go through setTab, a
 * one-time layout pass chooses fixed or scrollable tabs from their measured widths, and the
 * toolbar title is refreshed from the selected position on every view creation.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

public class DoctorTab extends ParentFragment {

    @view
    public TabLayout tabLayout;
    @view
    public AppCompatTextView liveSupport;
    @view
    public LinearLayout mainLayout;

    /**
     * Cached home fragments that setTab reuses for position 0. They are created after the tab bar
     * is set up.
     */
    DoctorTabHome doctorTabHome;
    PatientTabHome patientTabHome;

    /**
     * Keeps the tabs, listeners and first child from being added again when the view is recreated;
     * mFragView is reused.
     */
    boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.doctor_tab, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            mainLayout.setVisibility(View.INVISIBLE);

            if (((PatientLoginMainActivity)getActivity()).isRaDApp == 1) {
                if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                    // This local instance is distinct from the cached field and receives the
                    // isIncomingCall flag. The cached instance created later carries no arguments,
                    // so the flag reaches only this first home screen.
                    DoctorTabHome doctorTabHome = new DoctorTabHome();

                    // Only the presence of the key is checked; the flag passed on is always true.
                    if (getArguments() != null && getArguments().containsKey("isIncomingCall")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isIncomingCall", true);
                        doctorTabHome.setArguments(bundle);
                    }
                    changeTab(doctorTabHome, "DoctorTabHome");

                } else {
                    PatientTabHome patientTabHome = new PatientTabHome();

                    if (getArguments() != null && getArguments().containsKey("isIncomingCall")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isIncomingCall", true);
                        patientTabHome.setArguments(bundle);
                    }
                    changeTab(patientTabHome, "PatientTabHome");

                }

                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Home")));

                if (((PatientLoginMainActivity) getActivity()).isDoctor == 1)
                    tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Consultations")));
                else
                    tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Prescriptions")));

                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Appointments")));

                if (((PatientLoginMainActivity) getActivity()).isDoctor == 1)
                    tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Chats")));
                else
                    tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Jubilee Insurance")));
            } else if (((PatientLoginMainActivity)getActivity()).isRaDApp == 2) {
                // Modes 2 and 3 hide the live-support button and open on the patient list.
                liveSupport.setVisibility(View.GONE);
                changeTab(new PppPatients(), "PppPatients");
                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Patients")));
                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Consultations")));
                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Billings")));
            } else if (((PatientLoginMainActivity)getActivity()).isRaDApp == 3) {
                liveSupport.setVisibility(View.GONE);
                changeTab(new PppPatients(), "PppPatients");
                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Patients")));
                tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Consultations")));
            }

            // Attached after the tabs are added, so the first tab's automatic selection is not
            // reported. The first child is shown by the changeTab calls above.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    setTab(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting calls setTab again, which builds a new fragment for every
                    // position except the cached home screens.
                    setTab(tab.getPosition());
                }
            });

            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the width check runs on the first layout only.
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int tabLayoutWidth = 0;
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        // The code treats the TabLayout's first child as a row holding one view
                        // per tab, in tab order, and sums each view's measured width plus its side
                        // paddings.
                        LinearLayout tabView = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                        tabLayoutWidth += tabView.getMeasuredWidth() + tabView.getPaddingLeft() + tabView.getPaddingRight();
                    }

                    Log.i("tabLayoutWidth", ((PatientLoginMainActivity) getActivity()).deviceWidth + "");
                    Log.i("tabLayoutWidth", tabLayoutWidth + "");
                    // Example: three tabs of 300 px with 20 px padding on both sides sum to 1020,
                    // which fits a 1080 px device, so the tabs are fixed and stretched to fill.
                    // Four such tabs sum to 1360 and become scrollable.
                    if (tabLayoutWidth < ((PatientLoginMainActivity) getActivity()).deviceWidth) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    }
                    else {
                        // if more than device width then let them scroll
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }

                }
            });

            // An ind argument shows that position's content at once. The tab bar's own selection
            // is not changed here.
            if (getArguments() != null && getArguments().containsKey("ind"))
                setTab(getArguments().getInt("ind"));

            doctorTabHome = new DoctorTabHome();
            patientTabHome = new PatientTabHome();
            viewCreated = false;
        }

        // Runs on every view creation, including returns to a kept view, so the title follows the
        // selected tab. The title for position 3 is chosen by isDoctor.
        if (tabLayout.getSelectedTabPosition() == 0)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Home");
        else if (tabLayout.getSelectedTabPosition() == 1)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Consultations");
        else if (tabLayout.getSelectedTabPosition() == 2)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("New Appointments");
        else if (tabLayout.getSelectedTabPosition() == 3) {
            if (((PatientLoginMainActivity) getActivity()).isDoctor == 1)
                ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Chats");
            else
                ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Jubilee Insurance");
        }

        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public View getTabView(String title) {
        View v2 = getActivity().getLayoutInflater().inflate(R.layout.view_layout, null);
        AppCompatTextView tv = (AppCompatTextView) v2.findViewById(R.id.textIcon);
        tv.setText(title);

        // The Jubilee Insurance label is coloured with redColor, and every other label with
        // blueColor.
        if (tv.getText().equals("Jubilee Insurance")) {
            tv.setTextColor(getActivity().getResources().getColor(R.color.redColor));
        } else {
            tv.setTextColor(getActivity().getResources().getColor(R.color.blueColor));
        }
        return v2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setTab(int pos) {
        // Positions are read by mode. In mode 1, positions 0 and 3 both depend on isDoctor. Modes
        // 2 and 3 share one mapping for positions 0 to 2. Any other position or mode changes
        // nothing.
        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
            switch (pos) {
                case 0:
                    if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                        if (doctorTabHome == null)
                            doctorTabHome = new DoctorTabHome();
                        changeTab(doctorTabHome, "DoctorTabHome");
                    } else {
                        if (patientTabHome == null)
                            patientTabHome = new PatientTabHome();

                        changeTab(patientTabHome, "PatientTabHome");
                    }
                    break;
                case 1:
                    changeTab(new DoctorTabPatient(), "DoctorTabPatient");
                    break;
                case 2:
                    changeTab(new DoctorTabAppointment(), "DoctorTabAppointment");
                    break;
                case 3:
                    if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                        Bundle bundle = new Bundle();

                        // The chat screen always receives a bundle; tabId is copied into it only
                        // when this fragment's arguments hold one.
                        if (getArguments() != null && getArguments().containsKey("tabId")) {
                            bundle.putInt("tabId", getArguments().getInt("tabId"));
                        }

                        DoctorTabChat doctorTabChat = new DoctorTabChat();
                        doctorTabChat.setArguments(bundle);
                        changeTab(doctorTabChat, "DoctorTabChat");
                    } else {
                        changeTab(new JubileeInsurance(), "JubileeInsurance");
                    }

                    break;
            }
        } else if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2 || ((PatientLoginMainActivity) getActivity()).isRaDApp == 3) {
            switch (pos) {
                case 0:
                    changeTab(new PppPatients(), "PppPatients");
                    break;
                case 1:
                    changeTab(new PppConsultations(), "PppConsultations");
                    break;
                case 2:
                    changeTab(new PPPBillings(), "PPPBillings");
                    break;
            }
        }
    }

    public void changeTab(AppCompatDialogFragment fragment, String tag) {

        // Skipped when the fragment is detached. The child manager keeps the tab content nested
        // inside this fragment, and replace drops whichever child was showing.
        if (getActivity() != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.containerDoctorHome1, fragment, tag).commit();
        }
    }

    @onClick
    public void liveSupport() {
        DoctorTabChatMore doctorTabChatMore = new DoctorTabChatMore();

        Bundle extras = new Bundle();

        // Opens the chat screen addressed to support, passing the flags as strings, an empty URL
        // and -1 as doctorLoginID. It is started through the activity rather than in the child
        // container.
        extras.putString("messageToAdmin", "1");

        extras.putString("newMessage", "1");
        extras.putString("URL", "");
        extras.putInt("doctorLoginID", -1);
        extras.putString("name", "Support");
        doctorTabChatMore.setArguments(extras);
        ((PatientLoginMainActivity) getActivity()).startFragment(doctorTabChatMore, "DoctorTabChatMore");
    }
}

/*
 * Hosts a two-tab schedule screen for the doctor, with RaD at position 0 and Clinic at position 1.
 * The view is built once, guarded by viewCreated. Each tab selection or reselection passes its
 * position to setTab, which creates a fresh schedule fragment and places it in
 * containerAppointment through the activity's fragment manager. onResume sets the toolbar title
 * from the selected tab, and swaps in a NewAppointmentFragment when statusUpdate is set.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

public class DoctorScheduleSet extends ParentFragment {

    @view
    public TabLayout tabLayout;
    public boolean viewCreated = true;
    public boolean statusUpdate = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.doctor_tab_appointment, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);



            // The listener is attached only after the tabs are added, so the first tab's automatic
            // selection never reaches setTab. The RaD list has to be shown here directly.
            changeTab(new DoctorScheduleSet1RaD(),"DoctorScheduleSet1RaD");

            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("RaD")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Clinic")));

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
                    // Reselecting builds a new fragment instance, and that instance starts with
                    // viewCreated true, so tapping the current tab reloads that schedule from the
                    // server.
                    setTab(tab.getPosition());

                }
            });

            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;

        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusUpdate
                ) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerAppointment, new NewAppointmentFragment()).commit();
        }
        if (tabLayout.getSelectedTabPosition() == 0)
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("My RaD Schedule");
        else
            ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("My Clinic Schedule");

    }

    public View getTabView(String title) {
        View v2 = getActivity().getLayoutInflater().inflate(R.layout.view_layout2, null);
        AppCompatTextView tv = (AppCompatTextView) v2.findViewById(R.id.textIcon);
        tv.setText(title);
        return v2;
    }

    public void setTab(int pos) {
        switch (pos) {

            case 0:
                changeTab(new DoctorScheduleSet1RaD(), "DoctorScheduleSet1RaD");
                break;
            case 1:
                changeTab(new DoctorScheduleSet2Clinic(), "DoctorScheduleSet2Clinic");
                break;
        }
    }

    public void changeTab(AppCompatDialogFragment fragment, String tag) {
        // Uses the activity's fragment manager, not a child manager, so the tab content sits in
        // the activity alongside this fragment. The tag names the fragment for a later
        // findFragmentByTag lookup.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerAppointment, fragment, tag).commit();
    }
}

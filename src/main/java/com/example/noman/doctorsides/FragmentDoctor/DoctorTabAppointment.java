/*
 * Hosts a two-tab appointments screen. The "RaD" tab shows NewAppointmentFragment and the
 * "Clinical" tab shows OldAppointmentFragment, each swapped into the containerAppointment child
 * container. The layout, tabs and listener are built only on the first onCreateView, guarded by
 * viewCreated, and the first tab's fragment is loaded at that time. onResume reloads the
 * new-appointments list when statusUpdate is set.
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

public class DoctorTabAppointment extends ParentFragment{


    @view
    public TabLayout tabLayout;

    /**
     * Stays true until the first view is built, so later onCreateView calls reuse mFragView and do
     * not add the two tabs again.
     */
    public boolean viewCreated = true;
    /**
     * When true, each onResume replaces the container with a fresh NewAppointmentFragment,
     * whichever tab is selected.
     */
    public boolean statusUpdate = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(viewCreated) {
            mFragView = inflater.inflate(R.layout.doctor_tab_appointment, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            changeTab(new NewAppointmentFragment(),"NewAppointmentFragment");

            // Tab order matters, because setTab maps position 0 to this tab and position 1 to the
            // next one.
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("RaD")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Clinical")));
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
                    // Reselecting also calls setTab, so tapping the current tab rebuilds its
                    // fragment.
                    setTab(tab.getPosition());
                }
            });


            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).showEmergency = true;



        return mFragView;
    }

    @Override
    public void onResume(){
        super.onResume();

        if(statusUpdate) {
            getChildFragmentManager().beginTransaction().replace(R.id.containerAppointment, new NewAppointmentFragment()).commit();

        }


    }

    public View getTabView(String tabName){
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_layout2,null);
        ((AppCompatTextView)v.findViewById(R.id.textIcon)).setText(tabName);

        return v;
    }

    public void setTab(int pos){

        switch (pos){
            case 0:
                changeTab(new NewAppointmentFragment(),"NewAppointmentFragment");

                break;

            case 1:
                changeTab(new OldAppointmentFragment(),"OldAppointmentFragment");

                break;

        }

    }

    /**
     * Uses replace, so containerAppointment holds one child fragment at a time; the tag is the
     * fragment's class name.
     */
    public void changeTab(AppCompatDialogFragment frag,String name){
        getChildFragmentManager().beginTransaction().replace(R.id.containerAppointment, frag, name).commit();
    }


}

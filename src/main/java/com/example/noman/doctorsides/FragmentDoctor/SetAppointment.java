/*
 * Shows a doctor's appointment screen with two tabs, "RaD" and "Clinic", and swaps a child
 * fragment for the chosen tab into the containerAppointment container. On the first onCreateView
 * it copies the patient, hospital, fee, profile URL and online values from its own arguments into
 * one shared bundle, which every tab fragment later receives. Each tab selection or reselection
 * builds a new child fragment and replaces the old one. Every onCreateView sets the host
 * activity's toolbar title to the hospital name and clears its showEmergency flag. onResume
 * replaces the tab content with a NewAppointmentFragment while statusUpdate is true.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

public class SetAppointment extends ParentFragment {
    @view
    public TabLayout tabLayout;
     public boolean statusUpdate = false;
    public boolean viewCreated = true;
    Bundle bundle;
    public SetAppointment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view, tabs and listener are built only once per instance; later calls skip this
        // block and return the view stored on the first pass.
        if (viewCreated) {

            mFragView = inflater.inflate(R.layout.doctor_tab_appointment, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            SetAppointment1RaD setAppointment1RaD = new SetAppointment1RaD();
            bundle = new Bundle();
            // Concatenating with "" turns whatever type is stored under this key into a String, so
            // a missing value is passed on as the text "null".
            bundle.putString("patientLoginID",getArguments().get("patientLoginID")+"");
            bundle.putString("hospitalName",getArguments().getString("hospitalName"));
            bundle.putInt("doctorFee",getArguments().getInt("doctorFee"));
            bundle.putString("doctorProfileURL",getArguments().getString("doctorProfileURL"));
            bundle.putBoolean("isOnline",getArguments().getBoolean("isOnline"));

            setAppointment1RaD.setArguments(bundle);
            // The tab listener is attached only after the tabs are added, so the first tab's
            // fragment is placed here directly rather than through setTab.
            changeTab(setAppointment1RaD, "SetAppointment1RaD");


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
                    // Reselecting the current tab also rebuilds its fragment, so tapping it again
                    // reloads that tab's content.
                    setTab(tab.getPosition());

                }
            });

            viewCreated = false;
        }

        if(getArguments()!=null)
            if(getArguments().getString("hospitalName")!=null) {
                ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(getArguments().getString("hospitalName"));
            }
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Nothing in this class sets statusUpdate, so this replacement happens only after other
        // code flags the fragment.
        if(statusUpdate){
            Fragment fragment=new NewAppointmentFragment();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.containerAppointment, fragment);
            fragmentTransaction.commit();
        }
    }
    /**
     * Inflates the tab layout with no parent and puts the service name into its textIcon text
     * view.
     */
    public View getTabView(String service) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.view_layout2, null);
        AppCompatTextView txttab = (AppCompatTextView) view.findViewById(R.id.textIcon);

        txttab.setText(service);

        return view;
    }

    /**
     * Position 0 maps to the RaD fragment and 1 to the Clinic fragment; any other position does
     * nothing. Both receive the same bundle object.
     */
    public void setTab(int pos) {
        switch (pos) {
            case 0:
                SetAppointment1RaD setAppointment1RaD = new SetAppointment1RaD();
                setAppointment1RaD.setArguments(bundle);
                changeTab(setAppointment1RaD, "SetAppointment1RaD");
                break;
            case 1:
                SetAppointment2Clinic setAppointment2Clinic = new SetAppointment2Clinic();
                setAppointment2Clinic.setArguments(bundle);
                changeTab(setAppointment2Clinic, "SetAppointment2Clinic");
                break;

        }
    }

    /**
     * Replaces whatever sits in the container and tags the new fragment with the given name;
     * commit() applies the change asynchronously.
     */
    public void changeTab(AppCompatDialogFragment parentFragment, String tab) {
        getChildFragmentManager().beginTransaction().replace(R.id.containerAppointment, parentFragment, tab).commit();


    }
}

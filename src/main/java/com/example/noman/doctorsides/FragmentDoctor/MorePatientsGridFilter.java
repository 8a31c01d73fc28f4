/*
 * Collects a patient name and a date and applies them to the patient grid. tvAdd writes both into
 * the MorePatientsGrid found by tag, restarts that grid from page 0, and pops this screen off the
 * back stack. tvCancel pops it without changes, and tapping the date field opens the activity's
 * date dialogue.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

public class MorePatientsGridFilter extends ParentFragment {


    /**
     * Cleared after the first inflate, so a recreated view keeps the same mFragView and the text
     * already typed.
     */
    public boolean viewCreated = true;
    @view
    public AppCompatEditText etSearchName;
    @view
    public AppCompatEditText etDate;

    @view
    public AppCompatTextView tvCancel;

    @view
    public AppCompatTextView tvAdd;



    public MorePatientsGridFilter() {
        // Required empty public constructor
    }
    String selectedName = "";
    String selectedDate = "";
    /**
     * Holds the "GridType" argument passed from MorePatientsGrid. A value of 1 sets the "My
     * Patients" title.
     */
    int InputType;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.more_patients_grid_filter, container, false);
            initAnnotation(this);

            if(getArguments() != null) {
                InputType = getArguments().getInt("GridType");
            }
            viewCreated = false;

        }
        if(InputType == 1)
            ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("My Patients");


        return mFragView;
    }
    @onClick
    public void etDate() {
        ((ParentActivity) (MorePatientsGridFilter.this.getActivity())).showDateDialogue(etDate, null, null);
    }
    @onClick
    public void tvCancel() {
        // Goes back to the grid with its filters and list left as they were.
        getActivity().getSupportFragmentManager().popBackStack();

    }

    @onClick
    public void tvAdd() {
        selectedName = etSearchName.getText().toString();
        selectedDate = etDate.getText().toString();
        // Looks up the grid by the tag "MorePatientsGrid", so the grid must have been started
        // under that tag.
        MorePatientsGrid morePatientsGrid = (MorePatientsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MorePatientsGrid");
        morePatientsGrid.selectedName = selectedName;
        morePatientsGrid.selectedDate = selectedDate;

        ((PatientLoginMainActivity) getActivity()).logSearchedEvent(
                "Doctor applied filter on patient's list",
                "",((PatientLoginMainActivity) getActivity()).firstName +  " " + ((PatientLoginMainActivity) getActivity()).lastName
                ,selectedName,true);

        // Zeroing the page makes the fetch reset the grid and replace its list rather than append
        // to it. Fields left empty send no filter, which clears any earlier one.
        morePatientsGrid.pageMyPatients = 0;
        morePatientsGrid.GetMyPatientsLambda();
        // Popping happens right after the request starts, and the response updates the grid once
        // it arrives.
        getActivity().getSupportFragmentManager().popBackStack();

    }







}

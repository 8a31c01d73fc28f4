/*
 * First sign-up step: collects first, middle and last name, plus a salutation for doctors only,
 * and checks the required parts. Whether the salutation and middle-name rows show is chosen from
 * MainActivity.isDoctor, which the sign-in screen sets before pushing this fragment. Accepted
 * values are written to fields on MainActivity and SignUp3 is pushed, so the later steps read them
 * from there.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.R;

import java.util.ArrayList;

public class SignUp2 extends ParentFragment{

    @view
    public AppCompatButton btn1;

    @view
    public AppCompatEditText etFirstName,etMiddleName,etLastName;

    @view
    public TextInputLayout tiFirstName,tiLastName;

    @view
    public LinearLayout salutationLayout, middleNameLayout;

    @view
    public AppCompatSpinner spinnerSalutation;

    ArrayList<String> salutation;

    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_2, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // Only doctors see the salutation spinner, and only doctors get an adapter for it, so
            // for patients the spinner never has a salutation to select.
            if(((MainActivity)getActivity()).isDoctor) {
                salutationLayout.setVisibility(View.VISIBLE);
                middleNameLayout.setVisibility(View.VISIBLE);
                AddSpinnerSalutation();
            }
            else {
                salutationLayout.setVisibility(View.GONE);
                middleNameLayout.setVisibility(View.GONE);
            }
            viewCreated = false;
        }

        return mFragView;
    }


    @onClick
    public void btn1(){

        String FirstName = etFirstName.getText().toString();
        String MiddleName = etMiddleName.getText().toString();
        String LastName = etLastName.getText().toString();

        String SalutationName = "";

        {
            // Positions follow the list built in AddSpinnerSalutation; position 0 is the
            // placeholder and leaves the salutation empty.
            if (spinnerSalutation.getSelectedItemPosition() == 1) SalutationName = "Dr.";
            else if (spinnerSalutation.getSelectedItemPosition() == 2) SalutationName = "Mr.";
            else if (spinnerSalutation.getSelectedItemPosition() == 3) SalutationName = "Ms.";
        }

        // The salutation is required only when isDoctor is true, so a patient passes this check
        // with an empty salutation.
        if(spinnerSalutation.getSelectedItemPosition() < 1 && ((MainActivity)getActivity()).isDoctor) {
            showToast("Select Salutation");
        } else
        if(!isEntered(FirstName)) {
            showToast("Enter First Name");
            etFirstName.requestFocus();
        } else
        if(!isEntered(LastName)) {
            // Clears any earlier error on the first-name layout once the first name is present.
            removeError(tiFirstName);
            showToast("Enter Last Name");
            etLastName.requestFocus();
        } else
        {
            ((MainActivity)getActivity()).Salutation = SalutationName;
            ((MainActivity)getActivity()).FirstName = FirstName;
            ((MainActivity)getActivity()).MiddleName = MiddleName;
            ((MainActivity)getActivity()).LastName = LastName;

            ((MainActivity)getActivity()).startFragment(new SignUp3(),"SignUp3");
        }
    
   }

    public void AddSpinnerSalutation(){
        // Looks the spinner up again from mFragView and replaces the injected reference with it.
        spinnerSalutation = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerSalutation);
        salutation = new ArrayList<>();
        // The order matters: btn1 maps positions 1, 2 and 3 to these three titles, and position 0
        // counts as no choice.
        salutation.add("Salutation");
        salutation.add("Dr.");
        salutation.add("Mr.");
        salutation.add("Ms.");

        ArrayAdapter<String> adapterSpiner = new ArrayAdapter<>(getContext(), R.layout.view_layout3, salutation);
        adapterSpiner.setDropDownViewResource(R.layout.view_layout4);
        spinnerSalutation.setAdapter(adapterSpiner);
    }

}

/*
 * Hosts Credit and Debit tabs and swaps one child fragment into containerBillingTransactions. The
 * child class depends on the activity's isDoctor flag: 1 picks the doctor variants, and any other
 * value picks the by-patient variants. The first onCreateView shows the credit child, adds the two
 * tabs and routes selection and reselection to setTab. After the first layout pass it chooses
 * fixed or scrollable tab mode from the measured tab widths. An "ind" argument lets a caller open
 * a given position directly; later calls reuse the built view and only reset the toolbar title.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

public class BillingTransactions extends ParentFragment {
    @view
    public TabLayout tabLayout;
    /**
     * Guards the one-time setup so tabs and listeners are not added again when the view is
     * re-attached.
     */
    boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_transactions, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // TabLayout marks the first added tab as selected, but the listener is attached only
            // afterwards, so the credit child has to be placed here directly.
            if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                changeTab(new BillingTransactions2Credit(), BillingTransactions2Credit.class.getSimpleName());
            } else {
                changeTab(new BillingTransactions2CreditByPatient(), BillingTransactions2CreditByPatient.class.getSimpleName());

            }
            // The order of these two tabs fixes the positions setTab relies on: Credit is 0 and
            // Debit is 1.
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Credit")));

            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Debit")));

            tabLayout.addOnTabSelectedListener(
                    new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            setTab(tab.getPosition());
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                            // Reselecting the current tab replaces the child with a fresh
                            // instance, which reloads its data from scratch.
                            setTab(tab.getPosition());

                        }
                    }

            );
            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the measuring runs once rather than on
                    // every later layout pass.
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The first child is cast to the LinearLayout that holds one view per tab,
                    // whose sizes are read below.
                    LinearLayout ll = ((LinearLayout) tabLayout.getChildAt(0));

                    // Sum the widths of all tabs to decide between fixed and scrollable mode
                    int tot = 0;
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        LinearLayout linearLayout = (LinearLayout) ll.getChildAt(i);
                        // Each tab adds its measured width plus left and right padding. For
                        // example, two tabs 150 wide with 12 padding on each side total 348; below
                        // deviceWidth, that gives fixed mode filling the width.
                        tot = tot + linearLayout.getMeasuredWidth() + linearLayout.getPaddingLeft() +
                                linearLayout.
                                        getPaddingRight();
                    }

                    if (tot < ((PatientLoginMainActivity) getActivity()).deviceWidth) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    } else {
                        // When the tabs reach or exceed the device width, scrollable mode keeps
                        // the labels from being squeezed.
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                }

            });
            if (getArguments() != null) {
                // "ind" picks the child to show: 0 is credit and 1 is debit. Any other value hits
                // setTab's default and leaves the credit child in place.
                if (getArguments().containsKey("ind")) {
                    int selectedIndex = getArguments().getInt("ind");
                    setTab(selectedIndex);
                }
            }
            viewCreated = false;

        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Home");
        return mFragView;

    }

    /**
     * Inflates view_layout with no parent and puts the label text into its textIcon view, which
     * becomes the tab's custom view.
     */
    public View getTabView(String p) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.view_layout, null);
        AppCompatTextView tv = (AppCompatTextView) v.findViewById(R.id.textIcon);
        tv.setText(p);
        return v;
    }

    /**
     * Maps a tab position to a new child instance, chosen by isDoctor; positions other than 0 and
     * 1 do nothing.
     */
    public void setTab(int position) {
        switch (position) {
            case 0:
                if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                    changeTab(new BillingTransactions2Credit(), BillingTransactions2Credit.class.getSimpleName());
                } else {
                    changeTab(new BillingTransactions2CreditByPatient(), BillingTransactions2CreditByPatient.class.getSimpleName());

                }
                break;
            case 1:
                if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
                    changeTab(new BillingTransactions1Debit(), BillingTransactions1Debit.class.getSimpleName());
                } else {
                    changeTab(new BillingTransactions2DebitByPatient(), BillingTransactions2DebitByPatient.class.getSimpleName());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Uses the child fragment manager, so the children belong to this fragment. replace removes
     * whatever child was shown before. commit runs asynchronously, and the tag is the child's
     * simple class name.
     */
    public void changeTab(AppCompatDialogFragment appCompatDialogFragment, String tag) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.containerBillingTransactions, appCompatDialogFragment, tag);
        ft.commit();
    }


}

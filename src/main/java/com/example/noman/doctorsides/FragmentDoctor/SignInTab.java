/*
 * Hosts the sign-in screen under a two-tab bar, "Log In" and "Sign Up", with SignInFragment placed
 * in a child container. Selecting "Log In" swaps in a new SignInFragment, while "Sign Up" looks up
 * the current one by its tag and opens its registration-type dialog. Any arguments at all make the
 * screen open on the "Sign Up" tab.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.R;

public class SignInTab extends ParentFragment {

    @view
    public TabLayout tabLayout;

    boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView runs only on the first call; later calls reuse mFragView and skip
        // straight to the argument check.
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.sign_in_tab, container, false);
            initAnnotation(this);

            ((MainActivity) getActivity()).toolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blueColor));
            // The tag given here is the one setTab looks up, so both must stay "SignInFragment".
            SignInFragment frag = new SignInFragment();
            changeTab(frag, "SignInFragment");
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Log In")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Sign Up")));
            // Registered after both tabs are added, so the automatic selection of the first added
            // tab does not call setTab.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab p1) {
                    setTab(p1.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab p1) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab p1) {
                    setTab(p1.getPosition());
                }
            });

        }
        // Runs on every call, cached view or not; selecting tab 1 fires the listener and so opens
        // the registration dialog.
        if (getArguments() != null) {
            tabLayout.getTabAt(1).select();

        }
        return mFragView;
    }

    public void setTab(int pos) {
        if (pos == 0) {
            changeTab(new SignInFragment(), "SignInFragment");
        } else {
            // The replace in changeTab is committed asynchronously, so pending transactions are
            // flushed first or findFragmentByTag could return null.
            getChildFragmentManager().executePendingTransactions();
            ((SignInFragment) getChildFragmentManager().findFragmentByTag("SignInFragment")).selectTypeOfRegistration();
        }

    }

    public void changeTab(AppCompatDialogFragment signinfrag, String tag) {
        // replace removes whatever fragment the container held, so each "Log In" selection leaves
        // only the new SignInFragment.
        getChildFragmentManager().beginTransaction().replace(R.id.containerPatientSignIn, signinfrag, tag).commit();
    }

    public View getTabView(String tab) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.view_layout, null);
        AppCompatTextView tv = (AppCompatTextView) view.findViewById(R.id.textIcon);

        tv.setText(tab);
        return view;
    }





}

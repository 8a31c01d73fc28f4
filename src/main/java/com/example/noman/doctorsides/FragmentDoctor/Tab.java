/*
 * Runs the prescription editor for one patient: it reads the prescription's ID, start time, doctor
 * and patient IDs and submitted flag from its arguments, then shows five tabs whose selection
 * swaps a matching child fragment into a container, passing each child the prescription ID and
 * submitted flag. The finalize menu item opens a confirmation dialog; confirming posts the
 * prescription ID plus the activity's credentials to one of two service endpoints. On success it
 * marks the matching row in the DoctorTabPatient list as submitted and pops back, or clears the
 * back stack when that list is absent. The view and tabs are built once per instance and reused on
 * later view creations.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragment holding the tab strip and the container the child tab fragments are swapped into.
 */
public class Tab extends ParentFragment {

    @view
    public TabLayout tabLayout;

    @view
    public FloatingActionButton view;

    /**
     * True until the first onCreateView finishes; the constructor sets it, so each new instance
     * builds its view and tabs once.
     */
    boolean viewCreated;

    /**
     * Filled from the arguments in onCreateView and used for the finalize request and the "View"
     * link; the empty strings stand until then.
     */
    public String prescriptionID = "", prescriptionStartTime = "";

    /**
     * Stay -1 until onCreateView reads them; Bundle.getInt returns 0 for a missing key, so an
     * absent argument becomes 0, not -1.
     */
    public int doctorID = -1, patientID = -1;


    /**
     * Set when the arguments say the prescription was already submitted; it then blocks the
     * finalize dialog in onOptionsItemSelected.
     */
    boolean isSubmitted = false;

    public MenuItem menuItem = null;


    /**
     * The no-argument constructor is the one Android uses to recreate fragments, so it must stay
     * public and empty of required arguments.
     */
    public Tab() {
        viewCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On a repeat call, such as returning from the back stack, the view already held in
        // mFragView is returned as is, so tabs and listeners are not added twice.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.tab, container, false);
            // tabLayout is used below with no assignment anywhere in this file, so this call has
            // to stay before the first tabLayout access.
            initAnnotation(Tab.this);
            setHasOptionsMenu(true);
            TabDiagnosis tabDiagnosis = new TabDiagnosis();
            Bundle bundle = new Bundle();
            // The arguments must be set before this fragment is shown; getArguments() is
            // dereferenced here without a check.
            prescriptionID = getArguments().getString("prescriptionID");
            prescriptionStartTime = getArguments().getString("prescriptionStartTime");
            doctorID = getArguments().getInt("prescriptionDoctorID");
            patientID = getArguments().getInt("prescriptionPatientID");

            bundle.putString("prescriptionID", prescriptionID);
            bundle.putString("prescriptionSubmitted", getArguments().getString("prescriptionSubmitted"));

            tabDiagnosis.setArguments(bundle);

            // Shows the Diagnosis tab's content at once, since adding tabs alone does not fire
            // onTabSelected for the first tab.
            changeTab(tabDiagnosis, "TabDiagnosis");


            // The flag is compared as the string "1.0", the same form FinalizePrescription writes
            // into the patient list, so a value such as "1" does not count as submitted.
            if ((getArguments() != null) && getArguments().getString("prescriptionSubmitted").equals("1.0")) {
                if (menuItem != null) {
                    menuItem.setEnabled(false);
                }
                isSubmitted = true;
            }


            // Tab order sets the positions setTab switches on: Diagnosis 0, Drugs 1, Tests 2,
            // Referrals 3, Followup 4.
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Diagnosis")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Drugs")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Tests")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Referrals")));
            tabLayout.addTab(tabLayout.newTab().setCustomView(getTabView("Followup")));


            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    setTab(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                // Reselecting a tab rebuilds its child fragment, which reloads that tab's content.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    setTab(tab.getPosition());
                }
            });

            viewCreated = false;
        }

        ((PatientLoginMainActivity) getActivity()).showEmergency = false;

        return mFragView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        inflater.inflate(R.menu.finalize_prescription, menu);

        // Holds the finalize item so onCreateView can disable it once the prescription is known to
        // be submitted.
        menuItem = menu.findItem(R.id.finalizeMenuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Fetched again each time the menu is prepared, so the field points at the item of the
        // menu currently shown.
        menuItem = menu.findItem(R.id.finalizeMenuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.finalizeMenuItem) {
            if (!isSubmitted) {
                finalizePrescriptionDialog();
            } else {
                showToast("Sorry, Prescription Already Submitted");
            }
        }
        // Returns true for every item, so this fragment consumes all option selections, not just
        // finalize.
        return true;
    }

    /**
     * Posts the finalize request. The reply decides between the expired-token message, a prompt to
     * add records, or marking the prescription as sent.
     */
    public void FinalizePrescription() {

        HashMap myData = new HashMap<>();
        myData.put("prescriptionID", prescriptionID);
        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();

        // Credentials are added after the prescription ID, so a key of the same name in that map
        // would replace it.
        myData.putAll((PatientLoginMainActivity.dataForCredentialsApproval));


        String mainUrl = Services.mainUrl;
        String subUrl = "prescriptionSubmitted";


        // A free prescription goes to Services.mainUrlFree with sub-URL
        // "prescriptionSubmittedFree"; any other value of isFreePrescription keeps the standard
        // pair.
        if (((PatientLoginMainActivity) getActivity()).isFreePrescription == 1) {
            mainUrl = Services.mainUrlFree;
            subUrl = "prescriptionSubmittedFree";
        }


        new CallService(mainUrl, subUrl, true, 1, new JSONObject(myData), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());

                    // The server may send the key as "description" or "Description"; either one
                    // equal to "Invalid token" marks the token as expired.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }


                    // tokenExpired is static on the activity, so a flag already set by an earlier
                    // request also stops here.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // If "sent" is missing, get throws JSONException, which the catch below only
                    // prints, so the user sees nothing.
                    if (jsonObject.get("sent").toString().equals("false")) {
                        showToast("Please insert at least one record.");
                        return;
                    }


                    if (jsonObject.get("Description").equals("sucess")) {

                        // "position" is this prescription's index in DoctorTabPatient.allData,
                        // passed in by whoever opened this fragment.
                        int position = getArguments().getInt("position");

                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DoctorTabPatient");
                        if (fragment != null) {
                            DoctorTabPatient doctorTabPatient = (DoctorTabPatient) fragment;
                            // Writes "1.0" and "0.0" as strings to match the format the submitted
                            // check in onCreateView reads.
                            doctorTabPatient.allData.get(position).put("prescriptionSubmitted", "1.0");
                            doctorTabPatient.allData.get(position).put("noPrescription", "0.0");
                            doctorTabPatient.adapter.notifyDataSetChanged();


                            // Returns to the patient list, which now shows the updated row.
                            getActivity().getSupportFragmentManager().popBackStack();

                            showToast("This prescription has been sent to patient.");

                        } else {
                            ((PatientLoginMainActivity) getActivity()).clearBackStack();
                            ((PatientLoginMainActivity) getActivity()).resetBroadCast();

                            showToast("This prescription has been sent to patient.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @onClick
    public void view() {


    }

    /**
     * Inflates a custom tab view with no parent and sets its text label to name.
     */
    public View getTabView(String name) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.view_layout2, null);
        AppCompatTextView tab = (AppCompatTextView) v.findViewById(R.id.textIcon);
        tab.setText(name);

        return v;
    }

    /**
     * Each child gets a fresh Bundle holding only the prescription ID and submitted flag; for
     * example, position 2 creates a TabTest tagged "TabTest". Positions outside 0 to 4 change
     * nothing.
     */
    public void setTab(int position) {

        Bundle bundle = new Bundle();
        bundle.putString("prescriptionID", getArguments().getString("prescriptionID"));
        bundle.putString("prescriptionSubmitted", getArguments().getString("prescriptionSubmitted"));


        switch (position) {
            case 0: {
                TabDiagnosis tabDiagnosis = new TabDiagnosis();
                tabDiagnosis.setArguments(bundle);
                changeTab(tabDiagnosis, "TabDiagnosis");
                break;
            }
            case 1: {
                TabDrugs tabDrugs = new TabDrugs();
                tabDrugs.setArguments(bundle);
                changeTab(tabDrugs, "TabDrugs");
                break;
            }
            case 2: {
                TabTest tabTest = new TabTest();
                tabTest.setArguments(bundle);
                changeTab(tabTest, "TabTest");
                break;
            }
            case 3: {
                TabReferrals tabReferrals = new TabReferrals();
                tabReferrals.setArguments(bundle);
                changeTab(tabReferrals, "TabReferrals");
                break;
            }
            case 4: {
                TabFollowup tabFollowup = new TabFollowup();
                tabFollowup.setArguments(bundle);
                changeTab(tabFollowup, "TabFollowup");
                break;
            }

        }

    }

    /**
     * replace removes whichever tab fragment was in the container, so only one tab's content
     * exists at a time.
     */
    public void changeTab(AppCompatDialogFragment fragment, String TAG) {

        // The child fragment manager is used, so the container id is looked up in this fragment's
        // view. commit() runs asynchronously.
        getChildFragmentManager().beginTransaction().replace(R.id.containerPrescriptionTabs, fragment, TAG).commit();
    }

    /**
     * Same confirmation as finalizePrescriptionDialog, but with only Ok and Cancel and an icon,
     * built through create() and setButton.
     */
    public void finalizePrescriptionDialog2() {

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Prescription");
        alertDialog.setMessage("Do you really want to send this prescription. Please note once the prescription is sent, it cannot be modified afterwards.");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Confirming sends the prescription with no further check of isSubmitted.
                FinalizePrescription();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        alertDialog.setIcon(R.drawable.ic_launcher33);
        alertDialog.show();
    }

    public void finalizePrescriptionDialog() {

        // Not cancelable, so back presses and outside taps do nothing; only the three buttons
        // close it.
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialog.setCancelable(false);

        // The neutral button opens the prescription in a browser instead of submitting it; nothing
        // is sent to the server.
        alertDialog.setNeutralButton("View", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();

                // Opens the printable prescription page in the browser
                String url = "https://www.medportal.example/Archive/doctorsFiles/printPrescription.html?prescid=" + prescriptionID + "&dccid=" + doctorID + "&pptid=" + patientID + "&date=" + prescriptionStartTime;
                Log.i("Link: ", url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();

                // Only this button calls FinalizePrescription; the dialog is closed first.
                FinalizePrescription();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        alertDialog.setTitle("Prescription");
        alertDialog.setMessage("Do you really want to send this prescription. Please note once the prescription is sent, it cannot be modified afterwards.");
        alertDialog.show();
    }

    /**
     * Calls resetBroadCast on the activity whenever this fragment is destroyed, whether or not the
     * prescription was sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ((PatientLoginMainActivity) getActivity()).resetBroadCast();
    }
}

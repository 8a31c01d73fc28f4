/*
 * Hosts a tabbed payment screen and, in insurance mode, sends the insurance purchase request.
 * onCreateView reads the "isJubilee", "data" and "formData" arguments, picks a title array from
 * the activity's isEasyPaisaDown flag, and hands it together with this fragment to
 * TabsPagerAdapter, which gets its tab pages from getItem. getItem must map positions in the same
 * way as the chosen title array. Child pages look this fragment up by tag to read isJubilee and
 * paramsData. insuranceRequest posts paramsData and formData, and on success finalMessage closes
 * the screen.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.TabsPagerAdapter;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPayment extends ParentFragment {
    @view
    public AppCompatTextView btnSignIn;
    @view
    public TabLayout tabLayout;
    @view
    public ViewPager containerBillingPayments;
    /**
     * Limits inflation, argument parsing and tab setup to the first onCreateView; later calls
     * return the cached view.
     */
    boolean viewCreated = true;

    /**
     * Stays -1 when no "isJubilee" argument is given; only the value 1 turns on insurance
     * behaviour.
     */
    public int isJubilee = -1;
    /**
     * Each stays null when its argument is missing or is not valid JSON, since parse errors are
     * only printed.
     */
    public JSONObject paramsData,formData;

    public BillingPayment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_payment_methods, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            if(getArguments() != null && getArguments().containsKey("isJubilee")) {
                isJubilee = getArguments().getInt("isJubilee");
            }
            if(getArguments() != null && getArguments().containsKey("data")) {
                try {
                        paramsData = new JSONObject(getArguments().getString("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            if(getArguments() != null && getArguments().containsKey("formData")) {
                try {
                    formData = new JSONObject(getArguments().getString("formData"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String Title[] = {"Credit Card", "Easypaisa", "RaD Voucher", "Wire Transfer", "Cash"};
            String SecondTitle[] = {"Credit Card", "RaD Voucher", "Wire Transfer", "Cash"};

            // With the flag at 0, five tabs are shown; any other value drops the second title and
            // leaves four.
            if (((PatientLoginMainActivity) getActivity()).isEasyPaisaDown == 0) {
                TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), BillingPayment.this, "", Title);
                containerBillingPayments.setAdapter(adapter);
            }else{
                TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), BillingPayment.this, "", SecondTitle);
                containerBillingPayments.setAdapter(adapter);
            }
            // Called after the adapter is set, so the tabs take their titles from it.
            tabLayout.setupWithViewPager(containerBillingPayments);
            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself first, so the width check runs once, on the first layout
                    // pass, when the tabs have been measured.
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // make tabs fixed if they cant acquire full screen width
                    int tabLayoutWidth = 0;
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        // Each tab view is a child of the LinearLayout that is the TabLayout's
                        // first child.
                        LinearLayout tab = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                        int leftPadding = tab.getPaddingLeft();
                        int rightPadding = tab.getPaddingRight();
                        // Sums each tab's measured width and both of its paddings. Example: five
                        // tabs of 150 px with 12 px of padding on each side give 5 × 174 = 870.
                        tabLayoutWidth += tab.getMeasuredWidth() + leftPadding + rightPadding;
                    }
                    // The layout pass can come after the fragment is detached, and the cast below
                    // would then fail.
                    if (getActivity() == null) {
                        return;
                    }
                    // With 870 against a device width of 1080, the tabs are fixed and stretched to
                    // fill the bar; at 1080 or more they scroll.
                    if (tabLayoutWidth < ((PatientLoginMainActivity) getActivity()).deviceWidth) {
                        tabLayout.setTabMode(TabLayout.MODE_FIXED);
                        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    } else {
                        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }

                }
            });

            viewCreated = false;
        }
        // Runs on every onCreateView, so the activity's labels are set again each time the screen
        // is shown in insurance mode.
        if(isJubilee == 1) {
            if(getActivity() == null) {return mFragView;}
            ((PatientLoginMainActivity) getActivity()).showEmergency = true;
            ((PatientLoginMainActivity) getActivity()).tvBalance2.setText("Finalize");
            ((PatientLoginMainActivity) getActivity()).tvBalanceText2.setText("Purchase");
        }
        return mFragView;
    }

    /**
     * Lets the activity restore its emergency button when this screen goes away, which undoes the
     * insurance labels set in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((PatientLoginMainActivity) getActivity()).setEmergencyButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("getSelectedTabPosition", "" + tabLayout.getSelectedTabPosition());
    }

    /**
     * Supplies the page for a tab position to the pager adapter created in onCreateView.
     */
    @Override
    public Fragment getItem(int position) {

        // The same flag as in onCreateView decides the mapping, so positions line up with the
        // chosen titles: with the flag at 0 the cash page is at position 4, otherwise it is at 3.
        if (((PatientLoginMainActivity) getActivity()).isEasyPaisaDown==0) {
            switch (position) {

                case 0:
                    return new BillingPayment2EasyPaisaCreditCard();
                case 1:
                    return new BillingPayment2EasyPaisa();
                case 2:
                    return new BillingPayment5RadCard();
                case 3:
                    return new BillingPayment1WireTransfer();
                case 4:
                    // In insurance mode, the cash position shows the insurance form instead of the
                    // plain cash page.
                    if (isJubilee == 1) return insuranceCashForm();
                    return new BillingPayment3Cash();
                case 5:
                    return new BillingPayment6HBL();
            }
            return null;
        }
        else {
            switch (position) {
                case 0:
                    return new BillingPayment2EasyPaisaCreditCard();
                case 1:
                    return new BillingPayment5RadCard();

                case 2:
                    return new BillingPayment1WireTransfer();
                case 3:
                    if (isJubilee == 1) return insuranceCashForm();
                    return new BillingPayment3Cash();
                case 4:
                    return new BillingPayment6HBL();
            }
            return null;
        }
    }

    /** In insurance mode the Cash tab is the insurance's cash-collection form, for the plan being bought. */
    public Fragment insuranceCashForm() {
        // Requires paramsData, parsed from the "data" argument; its JSON text is passed on
        // unchanged as the form's "data" argument.
        JubileeInsuranceFormComplete form = new JubileeInsuranceFormComplete();
        Bundle args = new Bundle();
        args.putString("data", paramsData.toString());
        form.setArguments(args);
        return form;
    }

    public void changeTab(AppCompatDialogFragment fragment, String tag) {
        // Uses the activity's fragment manager, not this fragment's child manager. commit
        // schedules the replacement rather than running it at once.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerBillingPayments, fragment, tag).commit();
    }

    public void insuranceRequest() {
        HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("warmer",false);
        // optInt yields 0 when "selection_price" is missing, and the request then carries a zero
        // total.
        requestMap.put("totalpayment",paramsData.optInt("selection_price"));
        // formData goes in as a nested JSON object, or as null when its argument was missing.
        requestMap.put("formData",formData);

        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
        requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        JSONObject dataObject = new JSONObject(requestMap);

        CallService newService = new CallService(Services.mainUrlNew, "requestinsurance-ji", true, Request.Method.POST,
                dataObject, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resp) {
                try {
                    JSONObject respObj = new JSONObject(resp.toString());
                    if (respObj.has("description") && respObj.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (respObj.has("Description") && respObj.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // Outcomes are matched on the exact "Description" text, in this order. Any
                    // other description is shown as it is, and a response without one shows
                    // nothing.
                    if (respObj.has("Description") && respObj.get("Description").toString().equals("Policy limit reached for this cnic")) {
                        showToast("Policy limit reached for this cnic");
                    } else if(respObj.has("Description") && respObj.get("Description").toString().equals("sucess")) {
                        finalMessage();
                        ((PatientLoginMainActivity)getActivity()).getBalanceDetail();
                    } else if(respObj.has("Description") && respObj.get("Description").toString().equals("failed")) {
                        showToast("You don't have enough balance");
                    } else if(respObj.has("Description")) {
                        showToast(respObj.get("Description").toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A network failure leaves the screen as it is and shows no message.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    public void finalMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        // Back and outside touches can't dismiss the dialog, so the OK button is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialog.cancel();
                        // Pops the top entry off the activity's back stack, which leaves the
                        // billing screen after a completed purchase.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
        String message = "Your purchase has been successfully made. Jubilee Insurance will contact you soon with details of your policy.";
        builder.setMessage(message);
        builder.show();
    }
}

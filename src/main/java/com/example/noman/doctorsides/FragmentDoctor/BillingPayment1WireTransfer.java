/*
 * Lets a patient submit a wire-transfer payment request for an entered amount. onCreateView
 * inflates the form once and adds a text watcher. When the BillingPayment fragment found by tag is
 * in insurance mode, it also fills in the plan price and locks the amount. Tapping tvAdd copies
 * the field into amount and calls insertWireTransferRequest. On success, its response handler
 * clears the field and logs checkout and payment events.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONObject;

public class BillingPayment1WireTransfer extends ParentFragment {

    public BillingPayment1WireTransfer() {
        // Required empty public constructor
    }

    @view
    public AppCompatEditText etCardNo;
    @view
    public AppCompatTextView tvAdd, tvTax;
    /**
     * Limits inflation and listener setup to the first onCreateView.
     */
    boolean viewCreated = true;
    /**
     * Captured at click time and read again in the response handler, so clearing the field
     * afterwards does not change the logged value.
     */
    String amount = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_payment3_wire_transfer, container, false);
            initAnnotation(BillingPayment1WireTransfer.this);
            setHasOptionsMenu(true);
            etCardNo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clears the tax text whenever isEntered rejects the current field text.
                    if (!isEntered(etCardNo.getText().toString())) {
                        tvTax.setText("");
                    }
                }
            });
            // Hidden from the start; the watcher above only ever clears its text.
            tvTax.setVisibility(View.GONE);

            // Looks up the parent billing screen by the "BillingPayment" tag in the activity's
            // fragment manager. When none is found, the field stays editable and empty.
            BillingPayment billingPayment = (BillingPayment) getActivity().getSupportFragmentManager().findFragmentByTag("BillingPayment");

            if(billingPayment!=null) {
                if (billingPayment.isJubilee == 1) {
                    // A "selection_price" of 2500 shows as "2500", and a missing key shows "0".
                    // Focus and clicks are turned off, so the price can't be edited.
                    etCardNo.setText("" + billingPayment.paramsData.optInt("selection_price"));
                    etCardNo.setFocusable(false);
                    etCardNo.setClickable(false);
                }
            }
            viewCreated = false;
        }
        return mFragView;
    }

    /**
     * Runs each time the menu is prepared, which happens because setHasOptionsMenu(true) was
     * called in onCreateView.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        PatientLoginMainActivity mainActivity = (PatientLoginMainActivity) getActivity();
        mainActivity.toolbarTitle.setText("Wire Transfer");
    }

    @onClick
    public void tvAdd() {
        amount = etCardNo.getText().toString();

        // Only an empty field is refused here; any non-empty text is sent as it is.
        if (amount.length() < 1) {
            showToast("Enter Amount");
        } else {
            insertWireTransferRequest();

        }
    }

    public void insertWireTransferRequest() {
        HashMap<String, Object> requestMap = new HashMap<>();
        // The ID comes from the activity's static doctorLoginID field, not from the arguments.
        requestMap.put("patientId", PatientLoginMainActivity.doctorLoginID);
        requestMap.put("amount", amount);

        PatientLoginMainActivity activity = (PatientLoginMainActivity) getActivity();
        // Credentials are merged after the two fields, so a credential key with the same name
        // would replace them.
        requestMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        JSONObject dataObject = new JSONObject(requestMap);

        new CallService(Services.mainUrl, "insertWireTransferRequest", true, Request.Method.POST,
                dataObject, getActivity(),
                new VolleyMethods() {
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
                            // get throws when "Description" is missing; the catch below absorbs
                            // that and nothing is shown. Only an exact "success" counts.
                            if (respObj.get("Description").equals("success")) {
                                showToast("Request has been sent successfully");
                                // The logged value is parsed from amount, so "1500" gives 1500.0.
                                // Text that does not parse throws after the toast and the field
                                // reset, which skips both events.
                                etCardNo.setText("");
                                ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("Wire Transfer", ((PatientLoginMainActivity) getActivity()).firstName + " " + ((PatientLoginMainActivity) getActivity()).lastName, "Wire Transfer", 1, true, "PKR", Double.parseDouble(amount));
                                ((PatientLoginMainActivity) getActivity()).logAddedPaymentInfoEvent(true);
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

    /**
     * Shows the inflated layout in a non-cancelable dialog titled "Wire Transfer", whose Ok button
     * only closes it.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.billing_payment1_rad_card, null, false));
        builder.setTitle("Wire Transfer");
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }
}

/*
 * Lets the user redeem a ten-character RaD Voucher and, on success, pushes the new balance into
 * the host activity. The view is inflated only on the first onCreateView and reused after that. A
 * tap on tvAdd checks the length and then calls checkRADCardStatus, which posts the card number,
 * the login ID and the activity's credential map to the checkRADCardStatus service. A successful
 * reply updates the activity's balance field, balance label and updateBalance, then logs two
 * events. An invalid-token reply goes to the activity's showInvalidTokenMsg instead.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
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

public class BillingPayment5RadCard extends ParentFragment {
    /**
     * Stays true until the first onCreateView; later calls skip inflation and return the same
     * mFragView, so typed text survives the view being re-attached.
     */
    boolean viewCreated = true;
    @view
    public AppCompatEditText etCardNo;
    @view
    public AppCompatTextView tvAdd;
    String cardNumber = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_payment5_rad_card, container, false);
            initAnnotation(this);
            // Without this, the framework never calls onPrepareOptionsMenu below, and the toolbar
            // title would not be set.
            setHasOptionsMenu(true);
            viewCreated = false;
        }
        return mFragView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("RaD Voucher");
    }

    @onClick
    public void tvAdd() {
        cardNumber = etCardNo.getText().toString();
        // Only the length is checked: a 9- or 11-character entry shows the toast and sends no
        // request.
        if (cardNumber.length() == 10) {
            checkRADCardStatus();
        } else {
            showToast("Enter 10 digit RaD Voucher number");

        }
    }

    public void checkRADCardStatus() {
        HashMap<String, Object> params = new HashMap<>();
        // The patient ID sent is the activity's static doctorLoginID.
        params.put("patientID", PatientLoginMainActivity.doctorLoginID);
        params.put("cardNumber", cardNumber);
        // The credential entries are added last, so any key they share with the two entries above
        // replaces that entry's value.
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "checkRADCardStatus", true,
                Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());
                    // The token check accepts either key spelling. tokenExpired is a static flag
                    // on the activity, shared with every screen that reads it.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // Because the flag is static, a value set by an earlier response also stops
                    // handling here.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;

                    }
                    if (object.get("Description").equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else if (object.get("Description").equals("sucess")) {
                        // A cardStatus of "-1" marks an invalid voucher; any other value is
                        // treated as a recharge.
                        if (object.get("cardStatus").toString().equals("-1")) {
                            showToast("RaD Voucher number is invalid");
                        } else {
                            showToast("RaD Voucher has been successfully recharged");
                            etCardNo.setText("");
                            // Worked case: a balance of "1250.6" rounds to 1251. The label shows
                            // "Balance: 1251 PKR" and updateBalance receives the int 1251. A
                            // rounded value above the int range makes parseInt throw, and the
                            // catch below handles it.
                            double balance = Double.parseDouble(object.get("balance").toString());
                            ((PatientLoginMainActivity) getActivity()).balance = balance;
                            ((PatientLoginMainActivity) getActivity()).tvBalance.
                                    setText("Balance: " + Math.round(balance) + " PKR");

                            ((PatientLoginMainActivity) getActivity()).updateBalance(Integer.parseInt
                                    (Math.round(balance) + ""));
                            ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("RaD Voucher",
                                    ((PatientLoginMainActivity) getActivity()).firstName + " " +
                                            ((PatientLoginMainActivity) getActivity()).lastName,
                                    "RaD Voucher", 1, true,
                                    "PKR", 0.0);
                            ((PatientLoginMainActivity) getActivity()).logAddedPaymentInfoEvent(true);

                        }
                    }

                } catch (Exception e) {
                    // A missing key or a parse failure is only printed; the user gets no toast.
                    e.printStackTrace();

                }
            }

            // A failed request leaves the field and the balance unchanged, and this fragment shows
            // nothing.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }


}

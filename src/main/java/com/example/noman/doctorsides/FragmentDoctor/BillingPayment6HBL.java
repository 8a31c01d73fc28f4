/*
 * Collects a payment amount and billing details and shows a card-payment web page in a WebView. On
 * first build the fragment loads that page with query data carrying the activity's token and login
 * ID, or only the amount from the "BillingPayment" fragment when its isJubilee flag is 1. When the
 * amount field loses focus, submit sends a putEasyPesaRequest call whose lastId becomes orderID,
 * which postData2 later puts into the signed-field parameter string that tvSubmit builds from the
 * billing fields. Country and city pickers are filled from getCountries and getCities responses,
 * and their listeners keep selectedCountry, countrySelectedID and selectedCity in step with the
 * user's picks. Many steps cast getActivity() to PatientLoginMainActivity, so the fragment must be
 * hosted by that activity.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members used here but not declared, such as mFragView, initAnnotation, isEntered and showToast,
 * come from ParentFragment or its ancestors.
 */
public class BillingPayment6HBL extends ParentFragment {

    /**
     * Guards onCreateView so that inflation, listener setup and the first page load happen once;
     * later calls hand back the same mFragView with its state intact.
     */
    boolean viewCreated = true;


    @view
    public AppCompatTextView tvCancel;

    @view
    public AppCompatTextView tvSubmit;

    @view
    public AppCompatTextView tvConfirm;

    @view
    public AppCompatTextView tvTax;

    @view
    public LinearLayout middleLayout;


    /**
     * Set to "HBL" in submit and sent to the server as the "type" parameter.
     */
    String payMethod="";


    @view
    public AppCompatEditText etAmount;

    @view
    public AppCompatSpinner spinnerType;

    @view
    public LinearLayout topLayout;

    @view
    public AppCompatEditText etPhone, etAddress, etPostal, etState, etFirstName, etLastName, etEmail;

    ArrayList<String> type;


    ArrayAdapter<String> adapterSpinnerCountry, adapterSpinnerCity;

    @view
    public AppCompatAutoCompleteTextView spinnerCountry, spinnerCity;
    /**
     * Raw "data" arrays from the getCountries and getCities responses; item-click handlers search
     * them by name, so they stay null until the matching response arrives.
     */
    public JSONArray countryListData,cityListData;

    /**
     * Starting every value at "" keeps the isEntered checks and the string building in postData2
     * free of null; after a country pick, selectedCountry holds the countryNameCode rather than
     * the displayed name.
     */
    String amount="", orderID = "", selectedCountry = "", selectedCity = "", phone = "", address = "", postal = "", state = "", firstName = "", lastName = "", email = "";
    /**
     * Sent as "id" to getCities, so it must match the country chosen in spinnerCountry before
     * CallLambdaForCities runs.
     */
    int countrySelectedID = 0;

    @view
    public WebView webView;

    @view
    public ProgressBar progressBar2;

    /**
     * Holds the last parameter string built by postData2.
     */
    String inputStream = "";
    Double price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // True only on the first call; every later call skips setup and returns the view already
        // built.
        if (viewCreated) {

            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_payment6_hbl, container, false);
            // Binding must happen here, before the first use of any @view field such as
            // middleLayout on the next lines.
            initAnnotation(this);
            setHasOptionsMenu(true);
            // The middle layout starts hidden; tvCancel and tvSubmit also hide it.
            middleLayout.setVisibility(View.GONE);


            // Lifts every thread-policy check for the current thread, so work done from UI
            // callbacks here, such as the interface enumeration in getLocalIpAddress, does not
            // trip StrictMode.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {


                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Blanks the tax text whenever isEntered rejects the amount, for example after
                    // the user deletes every digit.
                    if (!isEntered(etAmount.getText().toString())) {
                        tvTax.setText("");
                    }
                }
            });


            tvTax.setVisibility(View.GONE);

            etAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus on the amount field is what triggers submit, which posts the
                    // amount and fills orderID for the later postData2 call.
                    if (!hasFocus) {

                        submit();
                    }
                }
            });


            // Opening the dropdown on focus lets the user pick from the whole list without typing
            // first.
            spinnerCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        spinnerCountry.showDropDown();
                    }
                }
            });

            spinnerCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        spinnerCity.showDropDown();
                    }
                }
            });

            // Default page query: the activity's token and the login ID, joined as key=value
            // pairs.
            String s="tokenios="+((PatientLoginMainActivity) getActivity()).token+"&idios="+ PatientLoginMainActivity.doctorLoginID;

            BillingPayment fragment=(BillingPayment) getActivity().getSupportFragmentManager().findFragmentByTag("BillingPayment");
            // For isJubilee 1 the price is fixed: selection_price (0 if missing, per optInt) fills
            // and locks the amount field, and the query is replaced, not extended, so a price of
            // 1500 gives s "&amount=1500".
            if(fragment!=null && fragment.isJubilee==1){
                etAmount.setText(fragment.paramsData.optInt("selection_price")+"");
                etAmount.setFocusable(false);
                etAmount.setClickable(false);
                s="&amount="+fragment.paramsData.optInt("selection_price");
            }

            postWebview(s);


            // Cleared so the setup block above never runs again for this fragment instance.
            viewCreated = false;
        }

        return mFragView;
    }




    /**
     * Sets up zoom, JavaScript, a client that asks about certificate errors, and loads the fixed
     * page URL with postData after the "?". Because that "?" follows "#/", the data sits in the
     * URL fragment and reaches the page's own script, not the server as an HTTP query.
     */
    public void postWebview(String postData){
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is switched on only when the app's FLAG_DEBUGGABLE
            // bit is set; the SDK check is needed because that call exists only from KitKat on.
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) { WebView.setWebContentsDebuggingEnabled(true); }
        }


        webView.setWebViewClient(new WebViewClient());

        webView.setWebViewClient(new WebViewClient() {
            // Let the user decide whether to continue past a certificate error.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.d("CHECK","onReceivedSslError");
                String errorMsg = "";
                // The dialog is created from the builder at once and then set up through the
                // AlertDialog's own setters.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog alertDialog = builder.create();
                // Maps the primary error code to a message; any code not listed falls to the
                // generic text.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED:
                        errorMsg = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorMsg = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errorMsg = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errorMsg = "The certificate authority is not trusted.";
                        break;
                    default:
                        errorMsg = "Certificate error.";
                        break;
                }
                errorMsg += " Do you want to continue anyway?";
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(errorMsg);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CHECK","Button ok pressed");
                        // The paused load continues only when the user presses OK here.
                        handler.proceed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CHECK","Button cancel pressed");
                        handler.cancel();
                    }
                });
                alertDialog.show();
            }
        });


        // The query follows "#/ioscredcard?", so the page's routing reads postData.
        String uri="https://www.telehealth.example/Archive/patientsFiles/#/ioscredcard?"+postData;
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(uri);
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Called because setHasOptionsMenu(true) was set in onCreateView; each preparation resets
        // the host toolbar title.
        super.onPrepareOptionsMenu(menu);
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Credit Card");

    }

    /**
     * Restores the top form and hides the middle layout; nothing else about the entered data
     * changes.
     */
    @onClick
    public void tvCancel() {

        topLayout.setVisibility(View.VISIBLE);
        middleLayout.setVisibility(View.GONE);
    }

    /**
     * Copies the amount into the field used by tvSubmit and postData2, and sends the request only
     * when it has at least one non-space character, so "  " is skipped.
     */
    public void submit() {
        payMethod = "HBL";
        amount = etAmount.getText().toString();
        if (amount.trim().length() >= 1) {

            putEasyPesaRequest();

        }
    }

    /**
     * Builds the order request from fixed store values, the amount and type set in submit, and the
     * activity's IP lookup. dataForCredentialsApproval is added last, so any key it shares with
     * the values above replaces them.
     */
    public void putEasyPesaRequest() {
        Map<String, Object> params = new HashMap<>();
        params.put("storeId", "1234");
        params.put("autoRedirect", "0");
        params.put("postBackURL", "https://www.telehealth.example/Archive/patientsFiles/easyconfirm.html");
        params.put("patientID", PatientLoginMainActivity.doctorLoginID);
        params.put("amount", amount);
        params.put("type", payMethod);
        params.put("ipAddress", ((PatientLoginMainActivity) getActivity()).getLocalIpAddress());
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);


        new CallService(Services.mainUrl, "putEasyPesaRequest", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    // The server may use either "description" or "Description"; both are checked
                    // so an invalid token is caught either way.
                    if (mainObject.has("description") && mainObject.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (mainObject.has("Description") && mainObject.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }
                    // The flag lives on the activity, so once set by any request it also stops
                    // this handler before the order data is read.
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // get("Description") throws when the key is absent, which the catch below
                    // absorbs. On "success", lastId is rounded to a whole number, so "42.0"
                    // becomes "42".
                    if (mainObject.get("Description").equals("success")) {
                        orderID = mainObject.get("lastId").toString();
                        orderID = Math.round(Double.parseDouble(orderID)) + "";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Errors are ignored, so orderID keeps its earlier value, "" before the first success.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Copies each billing field into its member string first, because postData2 reads those
     * members, not the views.
     */
    @onClick
    public void tvSubmit() {


         phone=etPhone.getText().toString();
         address=etAddress.getText().toString();
         postal=etPostal.getText().toString();
         state=etState.getText().toString();
         firstName=etFirstName.getText().toString();
         lastName=etLastName.getText().toString();
         email=etEmail.getText().toString();

        String EMAIL_PATTERN = "^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);

        postData2();
        tvSubmit.setVisibility(View.GONE);
        middleLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        // Checks run in a fixed order; the first failure shows a toast, moves focus to that field
        // and stops. The amount tested is the member set by submit, so it stays "" until the
        // amount field has lost focus once.
        if (amount.trim().length() < 1) {
            showToast("Please enter amount");
            etAmount.requestFocus();
        }
        else if (!isEntered(phone)) {
            showToast("Please enter phone number");
            etPhone.requestFocus();
        }
        else if (!isEntered(selectedCountry)) {
            showToast("Please selected country");
            spinnerCountry.requestFocus();
        }
        else if (!isEntered(selectedCity)) {
            showToast("Please select city");
            spinnerCity.requestFocus();
        }
        else if (!isEntered(address)) {
            showToast("Please enter address");
            etAddress.requestFocus();
        }


        else if (!isEntered(postal)) {
            showToast("Please enter postal code");
            etPostal.requestFocus();
        }
        else if (!isEntered(state)) {
            showToast("Please enter state");
            etState.requestFocus();
        }
        else if (!isEntered(firstName)) {
            showToast("Please enter first name");
            etFirstName.requestFocus();
        }


        else if (!isEntered(lastName)) {
            showToast("Please enter last name");
            etLastName.requestFocus();
        }
        else if (!isEntered(email)) {
            showToast("Please enter email");
            etEmail.requestFocus();
        }
        else if (!matcher.matches()) {
            showToast("Please enter proper email");
            etEmail.requestFocus();
        } else {

            // Reached only when every check passed; the parameter string is rebuilt and the page
            // reloaded before the analytics events are logged.
            postData2();
            tvSubmit.setVisibility(View.GONE);
            middleLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("Credit Card", ((PatientLoginMainActivity) getActivity()).firstName + " " + ((PatientLoginMainActivity) getActivity()).lastName, "Credit Card", 1, true, "PKR", Double.parseDouble(amount));
            ((PatientLoginMainActivity) getActivity()).logAddedPaymentInfoEvent(true);
        }
    }


    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are listed, or null when none exists or enumeration throws. postData2 uses this method,
     * while putEasyPesaRequest asks the activity's method of the same name.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("", ex.toString());
        }
        return null;
    }

    /**
     * Builds the signed-field parameter string from orderID, the billing members, a UTC timestamp
     * and this device's IPv4 address, keeps it in inputStream, sets the session cookies and
     * reloads the page in the WebView.
     */
    public void postData2() {


        String getTime = getGMT();
        // Turns getGMT's text into an ISO-style stamp: a "yyyy-MM-dd HH:mm:ss" value becomes
        // "yyyy-MM-ddTHH:mm:ssZ". The text must be at least 11 characters long, or substring
        // throws.
        getTime = getTime.substring(0, 10) + "T" + getTime.substring(11) +"Z";

        String access_key = "YOUR_ACCESS_KEY";

        String profile_id = "YOUR_PROFILE_ID";
        // orderID doubles as transaction_uuid and reference_number, so both carry the lastId from
        // the last successful putEasyPesaRequest.
        String transaction_uuid = orderID;
        // Lists all 23 parameter names in the same order as the string built below; adding or
        // dropping a parameter means changing both.
        String signed_field_names = "access_key,profile_id,transaction_uuid,signed_field_names,unsigned_field_names,signed_date_time,locale,transaction_type,reference_number,amount,currency,bill_to_phone,bill_to_address_city,bill_to_address_country,bill_to_address_line1,bill_to_address_postal_code,bill_to_address_state,bill_to_forename,bill_to_surname,bill_to_email,consumer_id,customer_ip_address,merchant_defined_data1";

        String transaction_type = "sale";
        String reference_number = orderID;
        String currency = "PKR";
        String bill_to_phone = phone;
        String bill_to_address_city = selectedCity;
        String bill_to_address_country = selectedCountry;
        String bill_to_address_line1 = address;
        String bill_to_address_postal_code = postal;
        String bill_to_address_state = state;
        String bill_to_forename = firstName;
        String bill_to_surname = lastName;
        String bill_to_email = email;
        String consumer_id = PatientLoginMainActivity.doctorLoginID;
        String customer_ip_address = getLocalIpAddress();
        String merchant_defined_data1= "WC";
        String locale = "en";
        // Values go in as plain text between "&" separators, and unsigned_field_names is sent
        // empty.
        String parameters = "access_key=" + access_key + "&profile_id=" + profile_id + "&transaction_uuid=" + transaction_uuid + "&signed_field_names=" + signed_field_names + "&unsigned_field_names=&signed_date_time=" + getTime + "&locale=" + locale + "&transaction_type=" + transaction_type + "&reference_number=" + reference_number + "&amount=" + price + "&currency=" + currency
                + "&bill_to_phone=" + bill_to_phone + "&bill_to_address_city=" + bill_to_address_city + "&bill_to_address_country=" + bill_to_address_country + "&bill_to_address_line1=" + bill_to_address_line1 + "&bill_to_address_postal_code=" + bill_to_address_postal_code + "&bill_to_address_state=" + bill_to_address_state
                + "&bill_to_forename=" + bill_to_forename + "&bill_to_surname=" + bill_to_surname
                + "&bill_to_email=" + bill_to_email + "&consumer_id=" + consumer_id + "&customer_ip_address=" + customer_ip_address +"&merchant_defined_data1="+merchant_defined_data1;


        inputStream = parameters;

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) { WebView.setWebContentsDebuggingEnabled(true); }
        }

        // The sync manager instance must exist before CookieSyncManager.getInstance().sync() is
        // called below.
        CookieSyncManager.createInstance(webView.getContext());

        CookieManager cookieManager = CookieManager.getInstance();
        // Clears earlier session cookies so the next load sees only the token and ID cookies set
        // below.
        cookieManager.removeSessionCookie();
        // Scoped to the billing path; the values are the activity's token and the login ID under
        // the names tokenhbl and pidhbl.
        cookieManager.setCookie("https://www.telehealth.example/Archive/patientsFiles/billing","tokenhbl="+((PatientLoginMainActivity) getActivity()).token+"; pidhbl="+ PatientLoginMainActivity.doctorLoginID);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieSyncManager.getInstance().sync();


        // setAcceptThirdPartyCookies exists only from API 21, so older releases get the general
        // cookie switch instead.
        if (Build.VERSION.SDK_INT >= 21)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        else
            CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient());


        webView.setWebViewClient(new WebViewClient() {
            // Let the user decide whether to continue past a certificate error.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.d("CHECK","onReceivedSslError");
                String errorMsg = "";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog alertDialog = builder.create();
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED:
                        errorMsg = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errorMsg = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        errorMsg = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errorMsg = "The certificate authority is not trusted.";
                        break;
                    default:
                        errorMsg = "Certificate error.";
                        break;
                }
                errorMsg += " Do you want to continue anyway?";
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(errorMsg);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CHECK","Button ok pressed");
                        handler.proceed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CHECK","Button cancel pressed");
                        handler.cancel();
                    }
                });
                alertDialog.show();
            }
        });


        // Same query rule as onCreateView: token and ID by default, or only the fixed amount when
        // isJubilee is 1.
        String s="tokenios="+((PatientLoginMainActivity) getActivity()).token+"&idios="+ PatientLoginMainActivity.doctorLoginID;


        BillingPayment fragment=(BillingPayment) getActivity().getSupportFragmentManager().findFragmentByTag("BillingPayment");
        if(fragment!=null && fragment.isJubilee==1){
            s="&amount="+fragment.paramsData.optInt("selection_price");
        }

      String  uri = "https://www.telehealth.example/Archive/patientsFiles/#/ioscredcard?"+s;

        EncodingUtils.getBytes(inputStream, "BASE64");

        webView.loadData(uri, "text/html", "UTF-8");

    }


    /**
     * Fetches the country list with the activity's credential map, fills the country adapter with
     * countryName values, and loads cities at once if a name in the list equals selectedCountry.
     */
    public void CallLambdaForCountries() {

        Map<String, Object> params = new HashMap<>();

        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getCountries", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    if (mainObject.has("description") && mainObject.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (mainObject.has("Description") && mainObject.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }


                    // optJSONArray returns null when "data" is absent; the loop below then throws
                    // and the catch absorbs it, leaving the adapter unset.
                    countryListData = mainObject.optJSONArray("data");
                    adapterSpinnerCountry = new ArrayAdapter<String>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCountry.setDropDownViewResource(R.layout.view_layout4);
                    // Allows at most one CallLambdaForCities call per response even if the list
                    // holds the same name twice.
                    boolean can = true;
                    for (int i = 0; i < countryListData.length(); i++) {
                        adapterSpinnerCountry.add(countryListData.optJSONObject(i).optString("countryName"));
                        if (selectedCountry.equals(countryListData.optJSONObject(i).optString("countryName")) && can) {
                            can = false;
                            countrySelectedID = (countryListData.optJSONObject(i).optInt("countryID"));
                            progressBar2.setVisibility(View.VISIBLE);
                            spinnerCity.setEnabled(false);
                            CallLambdaForCities();
                        }
                    }
                    // The adapter is attached only after every name is added, and the pick and
                    // text listeners are installed after that.
                    spinnerCountry.setAdapter(adapterSpinnerCountry);
                    checkAutoCompleteForCountries();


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
     * Fetches the cities for countrySelectedID, re-enables the city field, hides the progress bar,
     * fills the city adapter with cityName values and installs the city listeners.
     */
    public void CallLambdaForCities(){

        Map<String, Object> params = new HashMap<>();
        params.put("id",countrySelectedID);
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getCities", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                try {
                    JSONObject mainObject = new JSONObject(response.toString());
                    if (mainObject.has("description") && mainObject.get("description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    } else if (mainObject.has("Description") && mainObject.get("Description").toString().equals("Invalid token")) {
                        ((PatientLoginMainActivity) getActivity()).tokenExpired = true;
                    }
                    if (((PatientLoginMainActivity) getActivity()).tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    spinnerCity.setEnabled(true);
                    progressBar2.setVisibility(View.INVISIBLE);
                    // Moving focus here fires the focus listener from onCreateView, which opens
                    // the new city list.
                    spinnerCity.requestFocus();
                    cityListData = mainObject.optJSONArray("data");
                    adapterSpinnerCity = new ArrayAdapter<String>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCity.setDropDownViewResource(R.layout.view_layout4);
                    for (int i = 0; i < cityListData.length(); i++) {
                        adapterSpinnerCity.add(cityListData.optJSONObject(i).optString("cityName"));
                    }
                    spinnerCity.setAdapter(adapterSpinnerCity);
                    checkAutoCompleteForCities();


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
     * Sets the country threshold to 0, installs the pick handler that turns a name into an ID and
     * code and loads that country's cities, and clears selectedCountry on any edit.
     */
    public void checkAutoCompleteForCountries()
    {
        spinnerCountry.setThreshold(0);
        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A new country invalidates the old city; clearing the text also clears
                // selectedCity through the city TextWatcher.
                spinnerCity.setText("");
                // getItem gives the displayed name; the first row with that name supplies the ID
                // and code, so {"countryName":"Name","countryNameCode":"NC","countryID":7} leaves
                // selectedCountry "NC" and countrySelectedID 7.
                selectedCountry=adapterSpinnerCountry.getItem(i);
                for(int j=0;j<countryListData.length();j++) {
                    if (countryListData.optJSONObject(j).optString("countryName").equals(selectedCountry)) {
                        countrySelectedID = countryListData.optJSONObject(j).optInt("countryID");
                        selectedCountry = countryListData.optJSONObject(j).optString("countryNameCode");


                        break;
                    }
                }

                // The city field stays disabled with the progress bar shown until getCities
                // answers.
                progressBar2.setVisibility(View.VISIBLE);
                spinnerCity.setEnabled(false);
                CallLambdaForCities();
            }
        });

        spinnerCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Any edit clears the choice, so a valid value comes only from onItemClick.
                selectedCountry="";
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }


    /**
     * Sets the city threshold to 0, stores the picked city name in selectedCity, and clears it on
     * any edit. Unlike the country, the value kept is the displayed cityName itself.
     */
    public void checkAutoCompleteForCities()
    {
        spinnerCity.setThreshold(0);
        spinnerCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCity=adapterSpinnerCity.getItem(i);
            }
        });

        spinnerCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Editing the city text drops the last pick, so tvSubmit asks for a city until one
                // is picked again.
                selectedCity="";
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }



}

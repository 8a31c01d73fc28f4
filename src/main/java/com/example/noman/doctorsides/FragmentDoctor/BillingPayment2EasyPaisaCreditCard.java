/*
 * Lets a patient pay a bill by card through an external payment gateway in three steps. Submitting
 * the amount (tvSubmit) first posts a request to the app's backend through CallService. On a
 * "success" reply, the returned lastId and key are stored in orderID and merchant. postData then
 * posts a form to the gateway's Index.jsf page on a background thread and pulls auth_token out of
 * the response text; when it finishes, the confirm panel (middleLayout) is shown. tvConfirm calls
 * postData2, which posts auth_token and a fixed post-back URL to Confirm.jsf inside the WebView,
 * and the fields amount, orderID, merchant and auth_token carry state between these steps, so they
 * must run in that order.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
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
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.DoBackground;
import com.example.noman.doctorsides.Files.Mydelegate;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BillingPayment2EasyPaisaCreditCard extends ParentFragment {

    @view
    public AppCompatEditText etAmount;
    @view
    public LinearLayout topLayout;
    @view
    public LinearLayout middleLayout;

    @view
    public AppCompatTextView tvEasyPaisaDown;

    @view
    public AppCompatTextView tvTax;
    @view
    public AppCompatSpinner spinnerType;

    /**
     * Both gateway endpoints are built from Services.gateway: URL_STRING receives the form post in
     * postData, and URL_String2 receives the WebView post in postData2.
     */
    private final String URL_STRING = Services.gateway + "easypay/Index.jsf";
    private final String URL_String2 = Services.gateway + "easypay/Confirm.jsf";

    @view
    public WebView webView;

    /**
     * Holds the last reply from the gateway form post; it is assigned on the background thread
     * inside postData.
     */
    HttpResponse response;

    @view
    public AppCompatTextView tvCancel;

    /**
     * Starts true and is cleared at the end of the first onCreateView, so later calls return the
     * same mFragView with its entered text and panel state instead of inflating again.
     */
    boolean viewCreated=true;
    /**
     * Sent as "type" to the backend and as "paymentMethod" to the gateway; nothing in this class
     * changes it.
     */
    String payMethod = "CC_PAYMENT_METHOD";
    String amount = "";
    /**
     * orderID and merchant come from the backend reply, auth_token and postBackURL from the
     * gateway reply, and inputStream is the POST body built in postData2.
     */
    String orderID = "",merchant="",auth_token="",postBackURL = "",inputStream= "";


    @view
    public AppCompatTextView tvSubmit,tvConfirm;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.billing_payment3_easy_paisa_credit_card, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            spinnerType.setVisibility(View.GONE);
            // Only a value of 0 shows the amount entry panel; any other value hides both panels
            // and shows only the service-down notice.
            if(((PatientLoginMainActivity)getActivity()).isEasyPaisaCreditCardDown==0){
                topLayout.setVisibility(View.VISIBLE);
                middleLayout.setVisibility(View.GONE);
                // Replaces the main thread's StrictMode policy with one that permits all
                // operations, and only on the path where the entry panel is shown.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // The spinner is filled here but stays hidden, because it was set to GONE just
                // above.
                AddSpinnerPhoneType();
                tvEasyPaisaDown.setVisibility(View.GONE);
            }else{
                topLayout.setVisibility(View.GONE);
                middleLayout.setVisibility(View.GONE);
                tvEasyPaisaDown.setVisibility(View.VISIBLE);
                tvEasyPaisaDown.setText("Currently Credit Card service is down due to some technical issues. Please check back later. Thank you!");
            }






            etAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Clears the tax text whenever isEntered reports the amount as not entered;
                    // tvTax itself is hidden a few lines below.
                    if (!isEntered(etAmount.getText().toString())) {
                        tvTax.setText("");
                    }
                }
            });
            tvTax.setVisibility(View.GONE);

            //amount is fixed when the selection is paid through Jubilee
            BillingPayment billingPayment=(BillingPayment)getActivity().getSupportFragmentManager().findFragmentByTag("BillingPayment");
            // The lookup uses the "BillingPayment" tag and may return null, in which case the
            // amount stays editable. optInt yields 0 when "selection_price" is missing, so the
            // field would then show "0". A price of 5000 shows "5000".
            if(billingPayment!=null && billingPayment.isJubilee==1){
                etAmount.setText(""+billingPayment.paramsData.optInt("selection_price"));
                etAmount.setFocusable(false);
                etAmount.setClickable(false);
            }

            viewCreated=false;

        }
        return mFragView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Credit Card");
    }

    @onClick()
    public void tvCancel() {
        topLayout.setVisibility(View.VISIBLE);
        middleLayout.setVisibility(View.GONE);
    }

    /**
     * Registers the payment with the app backend before the gateway is contacted. The activity's
     * dataForCredentialsApproval is merged last, so any of its keys that share a name with the
     * entries above replace them.
     */
    public void putEasyPesaRequest(){

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("storeId", "EASYPAY_STORE_ID");
        params.put("autoRedirect", "0");
        params.put("postBackURL", "https://www.clinic-portal.example/Archive/patientsFiles/easyconfirm.html");
        params.put("patientID",((PatientLoginMainActivity) getActivity()).doctorLoginID);
        params.put("amount",amount);
        params.put("type",payMethod);
        params.put("ipAddress",((PatientLoginMainActivity) getActivity()).getLocalIpAddress());
        params.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        CallService callService=new CallService(Services.mainUrl, "putEasyPesaRequest", true, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // Either casing of the key, "description" or "Description", with the value
                    // "Invalid token" marks the token expired. Once the activity's tokenExpired
                    // flag is true, only the invalid-token message is shown.
                    if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token"))
                        ((PatientLoginMainActivity) getActivity()).tokenExpired=true;
                    else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token"))
                        ((PatientLoginMainActivity) getActivity()).tokenExpired=true;

                    if(((PatientLoginMainActivity) getActivity()).tokenExpired==true){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // jsonObject.get throws when "Description" is absent; the catch below prints
                    // the error and the flow stops there.
                    if (jsonObject.get("Description").equals("success")) {
                        orderID = jsonObject.get("lastId").toString();
                         merchant = jsonObject.get("key").toString();
                        // lastId is parsed as a double and rounded, so "123.0" becomes "123"
                        // before it is sent as orderRefNum.
                        orderID=""+Math.round(Double.parseDouble(orderID));




                        // postData only starts background work, so the two analytics events below
                        // are logged before the gateway has replied. If amount is not numeric,
                        // parseDouble throws into the catch after postData has already started.
                        postData();

                        ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("Easy Paisa", ((PatientLoginMainActivity) getActivity()).firstName + " " + ((PatientLoginMainActivity) getActivity()).lastName, "Easy Paisa",
                                1, true, "PKR", Double.parseDouble(amount));

                        ((PatientLoginMainActivity) getActivity()).logAddedPaymentInfoEvent(true);



                    }
                } catch(Exception c){
                    c.printStackTrace();
                }
            }

            // A network error leaves the screen as it is and shows no message.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    @onClick()
    public void tvSubmit() {
        // Only an empty or whitespace-only amount is rejected, by moving focus back to the field;
        // any other text is sent unchanged, without a numeric check.
        amount = etAmount.getText().toString();

        if (amount.trim().length() < 1) {
            etAmount.requestFocus();
        } else {
            putEasyPesaRequest();
        }
    }

    /**
     * Builds an HTTP/1.1 client with UTF-8 content, mapping http to port 80 and https to port 443
     * through the library's default SSL socket factory and a thread-safe pooled connection
     * manager. If any step throws, it falls back to a plain DefaultHttpClient.
     */
    public HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }


    /**
     * Must run after putEasyPesaRequest has filled orderID and merchant, because both are sent
     * here as orderRefNum and merchantHashedReq. The post runs in DoBackground's inBackground, and
     * onFinish runs afterwards.
     */
    public void postData() throws IOException, ClientProtocolException {


        DoBackground doBackground = new DoBackground(new Mydelegate() {
            @Override
            public Object inBackground() {
                try {

                // The capacity of 2 only sizes the list at first; it grows to hold the seven pairs
                // added below.
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("storeId", "EASYPAY_STORE_ID"));
                nameValuePairs.add(new BasicNameValuePair("amount", amount));
                nameValuePairs.add(new BasicNameValuePair("postBackURL", "https://www.clinic-portal.example/Archive/patientsFiles/easyconfirm.html"));
                nameValuePairs.add(new BasicNameValuePair("orderRefNum", orderID));
                nameValuePairs.add(new BasicNameValuePair("merchantHashedReq", merchant));
                nameValuePairs.add(new BasicNameValuePair("autoRedirect", "0"));
                nameValuePairs.add(new BasicNameValuePair("paymentMethod", payMethod));
                Log.i("nameValuePairs", nameValuePairs.toString());
                HttpClient mHttpClient = getNewHttpClient();
                HttpPost mHttpPost = new HttpPost(URL_STRING);
                mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = mHttpClient.execute(mHttpPost);
                // The token is searched for in the text of response.toString(), not in a
                // separately read body.
                String singleString = response.toString();

                    // the auth token and post back URL are read from the response text
                    if (singleString.contains("auth_token")) {
                        String[] data = singleString.split("auth_token=")[1].split("&postBackURL=");
                        auth_token = data[0];
                        data = data[1].split(",");
                        postBackURL = data[0];

                    }
                    return response;
                }
                catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onFinish(Object response) {
                try {
                    topLayout.setVisibility(View.GONE);
                    middleLayout.setVisibility(View.VISIBLE);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        },getActivity(),true);
        doBackground.execute();





    }

    /**
     * Starts the WebView post, then hides the confirm panel and shows the WebView in its place.
     */
    @onClick()
    public void tvConfirm() {
        {


            postData2();
            middleLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);


        }

    }

    public void postData2(){

        // Overwrites the postBackURL parsed in postData with a fixed confirmation page, so
        // auth_token is the only value taken from the gateway reply that is used here.
        postBackURL="https://www.clinic-portal.example/Archive/patientFiles/Confirmation.html";
        inputStream = "auth_token=" + auth_token + "&" + "postBackURL=" + postBackURL;
        webView.getSettings().setJavaScriptEnabled(true);
        // From API 21, third-party cookies must be allowed for each WebView; older versions only
        // offer the global setAcceptCookie switch.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        // The next call replaces this client, so only the client with the SSL error handler stays
        // attached.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.d("CHECK", "onReceivedSslError");

                String message = "Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CHECK", "Button ok pressed");
                        handler.proceed();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CHECK", "Button cancel pressed");
                        handler.cancel();
                    }
                });
                alertDialog.show();
            }
        });
        // Converts the form body to bytes with the charset name given and sends them as the POST
        // body to URL_String2.
        byte[] postData = EncodingUtils.getBytes(inputStream, "BASE64");
        webView.postUrl(URL_String2, postData);


    }

    /**
     * Looks the spinner up again by id and fills it with a prompt at position 0 followed by two
     * choices. view_layout3 draws the closed item and view_layout4 draws the drop-down rows.
     */
    public void AddSpinnerPhoneType(){
        spinnerType = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerType);
        type = new ArrayList<String>();
        type.add("Select payment Method");
        type.add("Mobile Account");
        type.add("Easypaisa Shop");


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),R.layout.view_layout3,type);
        dataAdapter.setDropDownViewResource(R.layout.view_layout4);
        spinnerType.setAdapter(dataAdapter);

    }
    /**
     * Backing list for the spinner adapter; each call to AddSpinnerPhoneType replaces it with a
     * new list.
     */
    ArrayList<String> type;
}

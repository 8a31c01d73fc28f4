/*
 * Runs a two-step payment through an external gateway. tvSubmit checks the amount and method and
 * calls putEasyPesaRequest, which registers the payment with the app's backend through
 * CallService. On success it calls postData, which posts the order to the gateway's first endpoint
 * on a background task and parses an auth token out of the reply. tvConfirm then calls postData2,
 * which loads the gateway's confirm endpoint in the WebView, posting that token. The steps pass
 * data through the fragment's fields (amount, payMethod, orderID, merchant, auth_token,
 * postBackURL), so they only work in that order, and when the host activity marks the gateway as
 * down only a notice is shown.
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
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BillingPayment2EasyPaisa extends ParentFragment {
    @view
    public AppCompatSpinner spinnerType;
    @view
    public AppCompatEditText etAmount;
    @view
    public AppCompatTextView tvTax,tvSubmit,tvCancel,tvConfirm,tvEasyPaisaDown;
    @view
    public LinearLayout topLayout;
    @view
    public LinearLayout middleLayout;
    @view
    public WebView webView;
    /**
     * One-time setup guard: after the first onCreateView it is false, so later calls return the
     * same mFragView without inflating again or re-running setup, and the views keep their
     * contents.
     */
    boolean viewCreated = true;
    ArrayList<String> type;
    String payMethod = "";
    /**
     * Shared state between steps: amount comes from tvSubmit, orderID and merchant from the
     * backend reply, and auth_token and postBackURL from the gateway reply; each stays empty until
     * its step succeeds.
     */
    String amount = "", orderID = "", merchant = "", auth_token = "", postBackURL = "", inputStream = "";
    /**
     * Form endpoint for the first gateway step; URL_String2 below is the confirm page that the
     * WebView loads in the second step.
     */
    private final String URL_STRING = Services.gateway + "easypay/Index.jsf";
    private final String URL_String2 = Services.gateway + "easypay/Confirm.jsf";
    /**
     * Last gateway reply, assigned on the background thread in postData.
     */
    HttpResponse response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            // Inflate the layout for this fragment
            mFragView = inflater.inflate(R.layout.billing_payment3_easy_paisa, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // A flag of 0 shows the entry form and fills the spinner; any other value hides both
            // panels and shows only the down notice, so the spinner is never given an adapter.
            if (((PatientLoginMainActivity) getActivity()).isEasyPaisaDown == 0) {
                topLayout.setVisibility(View.VISIBLE);
                middleLayout.setVisibility(View.GONE);

                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                AddSpinnerPhoneType();
                tvEasyPaisaDown.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.GONE);
                middleLayout.setVisibility(View.GONE);
                tvEasyPaisaDown.setVisibility(View.VISIBLE);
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
                    // When isEntered rejects the current text, for example after the field is
                    // cleared, the tax label is blanked.
                    if (!isEntered(etAmount.getText().toString())) {
                        tvTax.setText("");
                    }
                }
            });
            // The tax label is hidden in both branches, whatever text it holds.
            tvTax.setVisibility(View.GONE);

            // If the BillingPayment fragment is present under that tag and flags a jubilee
            // selection, the amount is taken from its selection_price and locked against editing.
            // optInt gives 0 when the key is absent, so the field would then read "0".
            BillingPayment billingPayment = (BillingPayment) getActivity().getSupportFragmentManager().findFragmentByTag("BillingPayment");
            if (billingPayment != null && billingPayment.isJubilee == 1) {
                etAmount.setText("" + billingPayment.paramsData.optInt("selection_price"));
                etAmount.setFocusable(false);
                etAmount.setClickable(false);
            }


            viewCreated = false;
        }
        return mFragView;

    }

    /**
     * Sets the toolbar title each time the options menu is prepared, so it shows again after other
     * screens change it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("EasyPaisa");
    }


    /**
     * Goes back from the confirm panel to the entry form. orderID and auth_token are not cleared,
     * and the next submit overwrites them.
     */
    @onClick
    public void tvCancel() {
        topLayout.setVisibility(View.VISIBLE);
        middleLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the request from fixed store values plus amount and payMethod, which tvSubmit must
     * set first. The activity's credential map is added last with putAll, so any key it shares
     * with the entries above replaces them.
     */
    public void putEasyPesaRequest() {
        HashMap<String, String> map = new HashMap<>();
        map.put("storeId", "YOUR_STORE_ID");
        map.put("autoRedirect", "0");
        map.put("postBackURL", "https://www.clinic-portal.example/Archive/patientsFiles/easyconfirm.html");
        map.put("patientID", PatientLoginMainActivity.doctorLoginID);
        map.put("amount", amount);
        map.put("type", payMethod);

        map.put("ipAddress", ((PatientLoginMainActivity) getActivity()).getLocalIpAddress());
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "putEasyPesaRequest", true, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject result = new JSONObject(response.toString());
                    // The token error may come under either "description" or "Description". The
                    // check at 174 reads the static flag, so an expiry set by any earlier call
                    // also stops this one.
                    if (result.has("description") && result.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (result.has("Description") && result.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // get throws when "Description" is missing; the catch at 188 then only prints
                    // the trace and nothing else happens.
                    if (result.get("Description").equals("success")) {
                        orderID = result.get("lastId").toString();
                        merchant = result.get("key").toString();
                        // lastId may arrive in decimal form: "1234.0" becomes 1234 and is stored
                        // as "1234", and "1234.6" would round to 1235.
                        long roundOff = Math.round(Double.parseDouble(orderID));
                        orderID = "" + roundOff;
                        // postData only starts its background task, so the analytics calls below
                        // run at once without waiting for the gateway reply. A non-numeric amount
                        // makes parseDouble throw after the task has already started.
                        postData();
                        ((PatientLoginMainActivity) getActivity()).logInitiatedCheckoutEvent("Easy Paisa", ((PatientLoginMainActivity) getActivity()).firstName + " " + ((PatientLoginMainActivity) getActivity()).lastName, "Easy Paisa", 1, true, "PKR", Double.parseDouble(amount));
                        ((PatientLoginMainActivity) getActivity()).logAddedPaymentInfoEvent(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network errors have no handler here, so the form stays as it is with no message.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


    }

    /**
     * Spinner position 1 is the only method in AddSpinnerPhoneType. Position 0 leaves payMethod
     * unchanged, so it keeps any value set by an earlier submit.
     */
    @onClick
    public void tvSubmit() {
        if (spinnerType.getSelectedItemPosition() == 1) {
            payMethod = "OTC_PAYMENT_METHOD";
        }
        amount = etAmount.getText().toString();
        // An empty or whitespace-only amount just focuses the field; the method is checked only
        // once an amount is present.
        if (amount.trim().length() < 1) {
            etAmount.requestFocus();
        } else if (payMethod.trim().length() < 1) {
            showToast("Select payment Method");
        } else {
            putEasyPesaRequest();
        }

    }

    /**
     * Builds an HTTP 1.1 client with UTF-8 content charset and a scheme registry for http on port
     * 80 and https on port 443. If any step throws, it falls back to a DefaultHttpClient with
     * default settings.
     */
    public HttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * The form post runs inside DoBackground's inBackground, and onFinish then switches to the
     * confirm panel. onFinish runs even when inBackground returned null, so the panel appears
     * whether or not a token was found.
     */
    public void postData() throws IOException, ClientProtocolException {
        new DoBackground(new Mydelegate() {
            @Override
            public Object inBackground() {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("storeId", "YOUR_STORE_ID"));
                    nameValuePairs.add(new BasicNameValuePair("amount", amount));
                    nameValuePairs.add(new BasicNameValuePair("postBackURL", "https://www.clinic-portal.example/Archive/patientsFiles/easyconfirm.html"));
                    nameValuePairs.add(new BasicNameValuePair("orderRefNum", orderID));
                    nameValuePairs.add(new BasicNameValuePair("merchantHashedReq", merchant));
                    nameValuePairs.add(new BasicNameValuePair("autoRedirect", "0"));
                    nameValuePairs.add(new BasicNameValuePair("paymentMethod", payMethod));
                    Log.i("nameValuePairs", nameValuePairs.toString());

                    HttpClient httpClient = getNewHttpClient();
                    HttpPost httpPost = new HttpPost(URL_STRING);

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = httpClient.execute(httpPost);
                    String html = response.toString();
                    Log.i("nameValuePairs", String.valueOf(response.getStatusLine()));
                    String[] firstSplit;
                    // The response headers carry the auth token and post-back URL for the confirm step
                    if (html.contains("auth_token")) {
                        firstSplit = html.split("auth_token=");
                        firstSplit = firstSplit[1].split("&postBackURL=");
                        auth_token = firstSplit[0];
                        firstSplit = firstSplit[1].split(",");
                        postBackURL = firstSplit[0];
                    }
                    return response;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only after an exception; auth_token then keeps whatever value it had
                // before.
                return null;
            }

            @Override
            public void onFinish(Object result) {
                try {
                    // Hides the entry form and shows the confirm panel holding tvConfirm and
                    // tvCancel.
                    topLayout.setVisibility(View.GONE);
                    middleLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, getActivity(), true).execute();
    }


    /**
     * postUrl loads in the background, so the panels switch at once and the WebView shows the
     * gateway page when it arrives.
     */
    @onClick
    public void tvConfirm() {
        postData2();
        middleLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public void postData2() {
        // Replaces the postBackURL parsed in postData with a fixed confirmation page, so only
        // auth_token is carried over from the gateway reply. The body becomes
        // "auth_token=abc&postBackURL=" followed by that page.
        postBackURL = "https://www.clinic-portal.example/Archive/patientFiles/Confirmation.html";
        inputStream = "auth_token=" + auth_token + "&postBackURL=" + postBackURL;
        Log.i("inputStream", "postBackURL=" + postBackURL);

        // The gateway page needs JavaScript and cookies. From API 21 on, the WebView's own cookie
        // setting must also allow third-party cookies.
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                Log.d("CHECK", "onReceivedSslError");
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog alertDialog = builder.create();
                int errorCode = error.getPrimaryError();
                String message = "";
                switch (errorCode) {
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    default:
                        message = "Certificate error.";
                        break;
                }
                message += " Do you want to continue anyway?";
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("CHECK", "Button ok pressed");
                                handler.proceed();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("CHECK", "Button cancel pressed");
                                handler.cancel();
                            }
                        });
                alertDialog.show();

            }
        });

        byte[] post = EncodingUtils.getBytes(inputStream, "BASE64");
        // Sends the encoded bytes as the POST body to the confirm endpoint, and the WebView shows
        // the resulting page.
        webView.postUrl(URL_String2,
                post);
    }


    /**
     * Looks the spinner up again from mFragView and fills it. Index 0 is a prompt and index 1 the
     * single method, which matches the position check in tvSubmit.
     */
    public void AddSpinnerPhoneType() {
        spinnerType = (AppCompatSpinner) mFragView.findViewById(R.id.spinnerType);
        type = new ArrayList<String>();
        type.add("Select payment Method");
        type.add("Easypaisa Shop");
        ArrayAdapter<String> adapterPhoneType = new ArrayAdapter<String>(getContext(), R.layout.view_layout3, type);
        adapterPhoneType.setDropDownViewResource(R.layout.view_layout4);
        spinnerType.setAdapter(adapterPhoneType);
    }
}

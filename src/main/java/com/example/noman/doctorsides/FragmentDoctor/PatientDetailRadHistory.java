/*
 * Fetches a patient's prescription records page by page from the "getPrescriptionPatient" service
 * and shows them as rows in a RecyclerView. onCreateView does its setup once and sends the request
 * for page 0. The response handler either reports an invalid token through the hosting
 * PatientLoginMainActivity or parses the "data" array. Page 0 builds the adapter through FillList,
 * and later pages are appended to the same list. A scroll listener installed by FillList asks for
 * the next page when the last row comes into view, and it shares pageNo, isLoading and isEndData
 * with the network callbacks. Tapping a row opens a submitted prescription in a browser or, for a
 * doctor, a Tab fragment for a pending one.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.DividerItemDecoration;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its inflated view in mFragView, so showing the fragment again returns the same view and
 * list without sending another request.
 */
public class PatientDetailRadHistory extends ParentFragment {


    @view
    public RecyclerView recyclerView;
    /**
     * progressBar covers the first load and is hidden when page 0 arrives or fails, while
     * sideProgress is shown only while a later page is loading.
     */
    @view
    public ProgressBar progressBar, sideProgress;
    /**
     * Stays empty unless the arguments carry "patientLoginID", and is sent to the service as
     * "patientID".
     */
    public String patientLoginID = "";
    /**
     * Null until the first page is parsed; page 0 assigns it and later pages append to it, and the
     * scroll listener compares its size with the last visible row.
     */
    public ArrayList<HashMap<String, Object>> allData;
    public RecyclerAdapterWithInterface adapter;
    /**
     * Cleared after the first onCreateView, so inflating, decorating the list and the first
     * request happen once per fragment instance.
     */
    public boolean viewCreated = true;
    LinearLayoutManager layoutManager;
    /**
     * Zero-based page index. It is raised before each scroll-triggered request and lowered again
     * if that request fails.
     */
    int pageNo = 0;
    /**
     * Set once a later page returns fewer than 25 rows, and from then on the scroll listener stops
     * requesting pages.
     */
    boolean isEndData = false;
    boolean isLoading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewCreated) {
            super.onCreateView(inflater, container, savedInstanceState);
            mFragView = inflater.inflate(R.layout.patient_detail_rad_history, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            // getArguments() must not be null here, otherwise the call throws before any request
            // is made.
            if (getArguments().getString("patientLoginID") != null) {
                patientLoginID = getArguments().getString("patientLoginID");
            }
            // pageNo is still 0 at this point, so this request fills the list through FillList.
            CallLambda();

            viewCreated = false;
        }
        return mFragView;
    }

    /**
     * isLoading is true when another page may be requested. It is cleared before the request and
     * set again after a response or an error is handled.
     */
    public void CallLambda() {
        isLoading = false;
        // Because putAll runs after the two puts, a credential entry keyed "page" or "patientID"
        // would replace those values.
        HashMap map = new HashMap<>();
        map.put("page", pageNo);
        map.put("patientID", patientLoginID);
        PatientLoginMainActivity patientLoginMainActivity = (PatientLoginMainActivity) getActivity();
        map.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getPrescriptionPatient",
                false, Request.Method.POST, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject object = new JSONObject(response.toString());

                    // The service may report the token error under either "description" or
                    // "Description". Either match sets the shared static flag.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // The flag is static, so it stays set for every later response. Returning here
                    // skips resetting isLoading, so scrolling sends no further requests.
                    if (PatientLoginMainActivity.tokenExpired) {

                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();

                        return;
                    }


                    // The TypeToken keeps the generic type, so Gson builds a list of maps. Gson
                    // reads JSON numbers into such maps as Double, so a server value of 1 later
                    // reads back as "1.0".
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
                    ArrayList<HashMap<String, Object>> temp = new Gson().fromJson(object.getJSONArray("data").toString(), type);
                    // Only page 0 replaces the list and creates the adapter. Later pages append to
                    // the existing rows and refresh them.
                    if (pageNo == 0) {
                        allData = temp;
                        progressBar.setVisibility(View.GONE);
                        FillList();
                    } else {
                        // Rows arrive in pages of 25. For example, a page with 10 rows marks the
                        // end, while a page with exactly 25 allows another request.
                        if (temp.size() < 25) {
                            isEndData = true;
                        }
                        sideProgress.setVisibility(View.GONE);
                        for (int i = 0; i < temp.size(); i++) {
                            allData.add(temp.get(i));
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    // allow the next page to be requested
                    isLoading = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError responseError) {
                // Both bars are hidden because the failed request may have been the first page or
                // a later one.
                progressBar.setVisibility(View.GONE);
                sideProgress.setVisibility(View.GONE);
                if (getActivity() != null) Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                // keep the same page so the next scroll requests it again
                if (pageNo > 0) {
                    pageNo = pageNo - 1;
                }
                isLoading = true;
            }
        });
    }


    /**
     * Called once the page 0 response has been parsed. It builds the adapter, layout manager and
     * scroll listener around allData.
     */
    void FillList() {
        if (allData == null) {
            Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
        } else {
            adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_patient_rad_history, new FillAdapter() {
                @Override
                public void setonBindRecyclerView(RecyclerView.ViewHolder holder, final int position) {
                    ViewHolder vh = (ViewHolder) holder;
                    try {
                        String salutation = "";
                        String fullName = "";
                        // Converting the map back to a JSONObject gives optString and optInt,
                        // which return "" or 0 for missing keys instead of throwing.
                        JSONObject obj = new JSONObject(new Gson().toJson(allData.get(position), Map.class));
                        if (obj.optString("personSalutatuion").length() > 0)
                            salutation = capFirst(obj.optString("personSalutatuion")) + " ";
                        // The middle name is used only when it is non-empty and is not the literal
                        // text "undefined".
                        if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("undefined")) {
                            fullName = salutation + capFirst(obj.optString("personFirstName")) + " " +
                                    capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                        } else {
                            fullName = salutation + capFirst(obj.optString("personFirstName")) + " " +
                                    capFirst(obj.optString("personLastName"));
                        }
                        String time = "";
                        String date = "";
                        // Expects a timestamp longer than 20 characters. Characters 0–9 are taken
                        // as the date and 11–18 as the time, skipping the separator at index 10.
                        // Shorter values leave both empty before they are formatted.
                        if (obj.optString("prescriptionStartTime").length() > 20) {
                            time = obj.optString("prescriptionStartTime").substring(11, 19);
                            date = obj.optString("prescriptionStartTime").substring(0, 10);
                        }
                        vh.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(fullName);
                        vh.vhTextViews.get(getString(R.string.tvCity)).setText(convertTime(time, true) + " on " + convertDate(date));
                        // noPrescription takes priority over prescriptionSubmitted, and a row with
                        // neither flag is shown as "Pending" in red.
                        if (obj.optString("noPrescription").equals("1.0")) {
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("No Prescription");
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext(), R.color.blueColor));
                        } else if (obj.optString("prescriptionSubmitted").equals("1.0")) {
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Prescription");
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext(), R.color.greenColor));
                        } else {
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setText("Pending");
                            vh.vhTextViews.get(getString(R.string.tvContactTime)).setTextColor(ContextCompat.getColor(getContext(), R.color.redColor));
                        }
                        // optString never returns null. URLs of 20 characters or fewer fall back
                        // to a drawable built from the first name, and spaces are replaced with
                        // "+" before loading.
                        if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 20) {
                            Picasso.with(getActivity()).load(obj.optString("personMediaURL").replace(" ", "+"))
                                    .placeholder(R.drawable.download)
                                    .transform(new CircleTransformation())
                                    .into(vh.vhImageViews.get(getString(R.string.ivLabel)));
                        } else {
                            vh.vhImageViews.get(getString(R.string.ivLabel)).
                                    setImageDrawable(getTextDrawable(obj.optString("personFirstName")));
                        }
                        // A click does nothing on "No Prescription" rows. It opens the print page
                        // for submitted prescriptions and opens a Tab fragment for pending ones,
                        // for doctors only.
                        vh.view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!obj.optString("noPrescription").equals("1.0")) {
                                    if (obj.optString("prescriptionSubmitted").equals("1.0")) {
                                        // optInt yields 0 for a missing ID, and that 0 is then
                                        // placed in the URL.
                                        int prescriptionID = obj.optInt("prescriptionID");
                                        int doctorID = obj.optInt("prescriptionDoctorID");
                                        int patientID = obj.optInt("prescriptionPatientID");
                                        String date = "";
                                        String time = "";
                                        if (obj.optString("prescriptionStartTime").length() > 20) {
                                            time = obj.optString("prescriptionStartTime").substring(11, 19);
                                            date = obj.optString("prescriptionStartTime").substring(0, 10);
                                        }
                                        Log.i("prescriptionID=", prescriptionID + "&doctorID=" + doctorID + "&patientID=" + patientID + "&date=" + date + "T" + time             );
                                        String url = "https://www.clinic-portal.example/Archive/doctorsFiles/printPrescription.html?prescid=" + prescriptionID +
                                                "&dccid=" + doctorID + "&pptid=" + patientID;
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(i);
                                    }else{
                                        // Non-doctor users get no action on pending rows.
                                        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1){
                                            //Tab Fragment
                                            Tab tab = new Tab();
                                            Bundle bundle = new Bundle();
                                            // Values are passed as strings, so an ID that Gson
                                            // read as a Double arrives as text such as "12.0".
                                            bundle.putString("prescriptionID", obj.optString("prescriptionID"));
                                            bundle.putString("prescriptionSubmitted", obj.optString("prescriptionSubmitted"));
                                            bundle.putInt("position", position);
                                            tab.setArguments(bundle);
                                            ((PatientLoginMainActivity)getActivity()).startFragment(tab, "Tab");

                                        }

                                    }

                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            );
            // Kept in a field so the scroll listener can ask for the last visible position.
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // Installed here, on the page 0 response, so paging starts only after the first page
            // is on screen.
            recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The +1 turns the index into a count. A page loads only when the last
                    // visible row is the last item. For example, with 25 rows a last visible
                    // index of 24 gives 25, which equals the size and requests page 1.
                    int position = layoutManager.findLastVisibleItemPosition() + 1;
                    if (allData.size() == position) {
                        // isLoading is false while a request is in flight, so repeated scroll
                        // events at the bottom send only one request.
                        if (!isEndData && isLoading) {
                            sideProgress.setVisibility(View.VISIBLE);
                            // Raised before the call so the request carries the new page. The
                            // error handler lowers it again so the same page is retried.
                            pageNo = pageNo + 1;
                            CallLambda();
                        }
                    }
                }
            });

        }


    }

}

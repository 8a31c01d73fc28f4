/*
 * Loads the patient's packages from the "getAllPackages" service and lists them in a RecyclerView,
 * with a button per row to pay, subscribe or share. onCreateView builds the view and calls
 * CallLambda. The response's "data" array is turned into JSONObjects in allData, and FillList
 * binds those rows through an adapter whose button label depends on "canSubscribe" and
 * "subscription". Pressing Subscribe runs confirmDelete, then deleteChatThread, which posts
 * "subscribeToPackage". It either opens the low-balance dialog in oldMessage or marks the chosen
 * row as subscribed and reloads the home tab's lists. State is shared through allData, adapter and
 * the static fields of PatientLoginMainActivity.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackagesFragment extends ParentFragment {


    @view
    public RecyclerView recyclerView;
    @view
    public ProgressBar sideProgress;
    @view
    public CardView centerProgressCard;
    @view
    public AppCompatTextView tvChatEmpty;
    @view
    public AppCompatTextView tvChatEmpty2;
    /**
     * Copied from the static PatientLoginMainActivity.doctorLoginID and sent as "patientID" in
     * both requests.
     */
    String doctorLoginID = "";
    /**
     * True only until the first onCreateView. Later calls reuse mFragView and skip the reload, so
     * returning to this fragment keeps the list already shown.
     */
    public boolean viewCreated = true;
    boolean isLoadingData = false;
    int widthPic = 0;
    int heightPic = 0;
    /**
     * A response rebuilds the adapter through FillList when pageNo is 0 and only notifies the
     * existing adapter otherwise.
     */
    int pageNo = 0;
    /**
     * Set once a response returns fewer than 25 items, meaning there is no further page.
     */
    boolean isEndData = false;
    public RecyclerAdapterWithInterface adapter;
    /**
     * The same list object is handed to the adapter in FillList, so changes to its rows show up
     * after notifyDataSetChanged.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();
    /**
     * Set while binding any row that shows Re-Subscribe. When true, confirmDelete warns that the
     * current package's benefits will be lost.
     */
    boolean isAlreadySubscribed =false;
    String email ;


    private MySQLiteHelper mySQLiteHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            // Everything inside this guard runs once per fragment instance, because viewCreated is
            // cleared at the end.
            mFragView = inflater.inflate(R.layout.doctor_tab_chat, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Sets widthPic and heightPic to 100dp converted to pixels for this screen's density.
            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);
            mySQLiteHelper = new MySQLiteHelper(getContext());
            allData = new ArrayList<>();
            // Casts the host activity, so this fragment works only inside PatientLoginMainActivity
            // and throws ClassCastException anywhere else.
            email = ((PatientLoginMainActivity) getActivity()).email;
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            // The first load passes true so allData starts empty before the response rows are
            // added.
            CallLambda(true);

            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Packages");
        ((PatientLoginMainActivity)getActivity()).showEmergency  = true;

        return mFragView;
    }

    /**
     * Sends patientID plus the shared credential map. With isFirstTime true, the rows already in
     * allData are dropped before the response rows are added.
     */
    public void CallLambda(boolean isFirstTime) {
        isLoadingData = true;
        HashMap<String, Object> values = new HashMap<>();
        values.put("patientID", doctorLoginID);
        // Put after patientID, so a "patientID" key in the credential map would replace the value
        // above.
        values.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrlNew, "getAllPackages", false, 1, new JSONObject(values), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // The service may return the key as "description" or "Description", so both
                    // spellings are checked for the token error.
                    if (jsonObject.has("description") &&jsonObject.get("description").toString().equals("Invalid token") ) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") &&jsonObject.get("Description").toString().equals("Invalid token") ){
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    // tokenExpired is static, so a flag set earlier by any caller also stops this
                    // response here before the list is touched.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    if (isFirstTime) allData = new ArrayList<>();

                    sideProgress.setVisibility(View.GONE);
                    centerProgressCard.setVisibility(View.GONE);
                    // getJSONArray throws if "data" is missing. The catch below then leaves the
                    // list unbuilt, though the spinners are already hidden.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType();
                    // Gson reads untyped JSON numbers as Double, so 1 becomes 1.0 in the map and
                    // is written back as 1.0. optInt still reads it as 1, which keeps the integer
                    // checks below working.
                    ArrayList<HashMap<String, Object>> myList = new Gson().fromJson(jsonArray.toString(), type);
                    // For example, a reply with 10 packages sets isEndData, and one with 25 leaves
                    // it false.
                    if (myList.size() < 25) {
                        isEndData = true;
                    }
                    if (allData == null) allData = new ArrayList<>();
                    for (int j = 0; j < myList.size(); j++) {
                        JSONObject subObject = new JSONObject(new Gson().toJson(myList.get(j), Map.class));
                        subObject.put("serverFlag", true);
                        // Rows with canSubscribe -1 are left out. A row without the key gives
                        // optInt 0, so it is kept and shows "Pay".
                        if(subObject.optInt("canSubscribe")!=-1){
                            allData.add(subObject);
                        }

                    }
                    if (pageNo == 0) {
                        FillList();
                    } else {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Resets the loading flag and hides both spinners. The toast is skipped when the
                // fragment is no longer attached to an activity.
                isLoadingData = false;
                sideProgress.setVisibility(View.GONE);
                centerProgressCard.setVisibility(View.GONE);
                if (getActivity() == null) return;
                showToast("Could not load packages. Please try again.");
            }
        });
    }


    void FillList() {
        sideProgress.setVisibility(View.GONE);
        centerProgressCard.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        centerProgressCard.setVisibility(View.GONE);
        // With no rows the empty text is shown, but the RecyclerView is still made visible and
        // given an adapter over the empty list.
        if (allData.size() < 1) {
            tvChatEmpty.setVisibility(View.VISIBLE);
            tvChatEmpty.setText("No packages found");
        }
        adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_packages, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                final JSONObject obj;
                try {
                    obj = allData.get(position);
                    // The holder's text views are keyed by the values of string resources, so each
                    // key must match the one used for custom_packages in ViewHolder.
                    viewHolder.vhTextViews.get(getString(R.string.tvRating0)).setText(obj.optString("packageName"));
                    viewHolder.vhTextViews.get(getString(R.string.tvRating2)).setText(obj.optString("heading"));
                    viewHolder.vhTextViews.get(getString(R.string.tvRating3)).setText(obj.optString("description"));
                    viewHolder.vhTextViews.get(getString(R.string.tvRating1)).setText("Rs. "+formatNumber(obj.optInt("packageMinPrice")));
                    viewHolder.vhTextViews.get(getString(R.string.tvRating6)).setText("Validity "+obj.optInt("validationPeriodInMonths") + " Month(s)");
                    // A row shows Re-Subscribe only when subscription is 1 and canSubscribe is not
                    // 0. For example, subscription 1 with canSubscribe 0 falls to the else branch
                    // and shows "Pay". Otherwise canSubscribe 1 shows "Subscribe", 2 shows "Share"
                    // and any other value hides the button.
                    if(obj.optInt("subscription")==1 && obj.optInt("canSubscribe")!=0){
                        isAlreadySubscribed = true;
                        viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setText("Re-Subscribe");
                        viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setTextColor(getActivity().getResources().getColor(R.color.whiteColor));
                        viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setBackgroundResource(R.drawable.border_button_follow1);
                    }else{

                        if(obj.optInt("canSubscribe")==0){
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setText("Pay");
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setVisibility(View.VISIBLE);
                        }else if(obj.optInt("canSubscribe")==1){
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setText("Subscribe");
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setVisibility(View.VISIBLE);
                        }else if(obj.optInt("canSubscribe")==2){
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setText("Share");
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setVisibility(View.VISIBLE);
                        }else{
                            viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setVisibility(View.GONE);
                        }



                        // Text colour and background are set on every bind in this branch because
                        // holders are recycled. A view that last showed Re-Subscribe would
                        // otherwise keep white text and its background.
                        viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setTextColor(getActivity().getResources().getColor(R.color.blackColor));
                        viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setBackgroundResource(R.drawable.border_button_follow2);
                    }
                    // The listener is replaced on every bind and captures this row's obj and
                    // position. It acts on canSubscribe alone, so a Re-Subscribe button with
                    // canSubscribe 1 also leads to confirmDelete.
                    viewHolder.vhTextViews.get(getString(R.string.tvRating10)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if(obj.optInt("canSubscribe")==0){
                                ((PatientLoginMainActivity)(getActivity())).startFragment(new BillingPayment(), "BillingPayment");
                            }
                            else if(obj.optInt("canSubscribe")==1){
                                // Passes the row's package ID and its adapter position, which
                                // deleteChatThread later uses to mark that row.
                                confirmDelete(obj.optInt("pacID"),position);
                            }else if(obj.optInt("canSubscribe")==2){
                                // Opens the system share chooser with a plain-text message that
                                // ends with PatientLoginMainActivity.promoCode.
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_SUBJECT, "Sharing RingADoctor URL");
                                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ozoqo.ringadoctor.providers&&"+PatientLoginMainActivity.promoCode );
                                startActivity(Intent.createChooser(share, "Share RingADoctor URL"));

                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The bottom is reached when the last fully visible position plus one equals the
                // row count. For example, with 25 rows that happens when position 24 is fully
                // shown.
                if (allData.size() == llm.findLastCompletelyVisibleItemPosition() + 1) {
                    // No further pages are requested
                    boolean isEndData = PackagesFragment.this.isEndData;
                }

            }
        });
    }



    /**
     * threadID carries the package ID. The dialog cannot be dismissed by back or outside taps, so
     * the user must press Yes or No, and only Yes sends the request.
     */
    public void confirmDelete(final int threadID, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setCancelable(false);
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                dialog.cancel();
                deleteChatThread(threadID, position);
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        alert.setTitle("Subscribe Package");
        // The message depends on isAlreadySubscribed as set by binding, so it reflects whether any
        // row bound so far showed Re-Subscribe.
        if(isAlreadySubscribed){
            alert.setMessage("Subscribing this package will lost benefits of already subscribed package. Are you sure to subscribe this package?");
        }
        else{
            alert.setMessage("Are you sure to subscribe this package?");
        }

        alert.show();

    }
    /**
     * Posts "subscribeToPackage" with the package ID, patientID and the shared credential map.
     */
    public void deleteChatThread(int threadID, final int position) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("packageID", threadID);
        values.put("patientID", doctorLoginID);
        values.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrlNew, "subscribeToPackage", true, 1, new JSONObject(values), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.has("description") &&jsonObject.get("description").toString().equals("Invalid token") ) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (jsonObject.has("Description") &&jsonObject.get("Description").toString().equals("Invalid token") ){
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // get throws JSONException when "Description" is absent, and the catch below
                    // swallows it. Only an exact match of the compared literal continues; any
                    // other value leaves the screen unchanged.
                    if (jsonObject.get("Description").equals("sucess")) {
                        // A success reply that includes "data" is treated as insufficient balance,
                        // and the deposit prompt is shown instead of marking the row.
                        if(jsonObject.has("data")){
                            oldMessage();

                        }else {
                            // Marks only the chosen row as subscribed and clears every other row.
                            // For example, with position 2 of 4 rows, row 2 gets subscription 1
                            // and rows 0, 1 and 3 get 0, so at most that row shows Re-Subscribe.
                            for (int i = 0; i < allData.size(); i++) {

                                if (i == position) {
                                    allData.get(i).put("subscription",1);
                                } else {
                                    allData.get(i).put("subscription",0);

                                }
                            }
                            adapter.notifyDataSetChanged();
                            showToast("Successfully Subscribed");
                            ((PatientLoginMainActivity) getActivity()).getBalanceDetail();
                            // Looks up the home tab by its fragment tag and, if it exists, reloads
                            // its three doctor lists with their first-load flag set.
                            PatientTabHome f = (PatientTabHome) getActivity().getSupportFragmentManager().findFragmentByTag("PatientTabHome");
                            if (f != null) {
                                f.GetOnlineDoctorsLambda(true);
                                f.GetAllDoctorsLambda(true);
                                f.GetMyDoctorsLambda(true);

                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }


            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * Cannot be dismissed without choosing a button. "Make a Deposit" opens BillingPayment through
     * the activity, the same screen the Pay button opens.
     */
    public void oldMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setCancelable(false);
        alert.setPositiveButton("Make a Deposit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                dialog.cancel();
                ((PatientLoginMainActivity) (getActivity())).startFragment(new BillingPayment(), "BillingPayment");
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        alert.setMessage("Sorry! Your account has insufficient balance for this package");
        alert.show();

    }
}

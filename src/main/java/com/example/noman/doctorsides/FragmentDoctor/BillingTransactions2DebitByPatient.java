/*
 * Shows the logged-in patient's debit transactions as a paged list, filtered by an optional name
 * and date. CallLambda posts the page number, the patient ID, the shared credentials and any
 * filters to "getOutputBalanceDetail", then appends each reply's rows to allData. A page-0 reply
 * rebuilds the adapter through FillList, and later pages only notify it. A filter change runs
 * hidOnFirstCall before CallLambda, which replaces allData, so a reply whose captured list no
 * longer matches is dropped. Scrolling to the last fully visible row asks for the next page,
 * guarded by isLoading and isEndData.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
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

import org.json.JSONObject;

public class BillingTransactions2DebitByPatient extends ParentFragment {

  /**
   * These views are first used after initAnnotation(this) runs in onCreateView.
   */
  @view public AppCompatTextView tvEmpty;
  @view public AppCompatImageView ivRemove;
  @view public AppCompatEditText etName, etDate;
  @view public ProgressBar progressBar,sideProgress;
  @view public RecyclerView recyclerView;
  public RecyclerAdapterWithInterface adapter;
  public LinearLayoutManager layoutManager;
  /**
   * Holds every row loaded for the current filter and is null until the first reply. Its identity
   * marks which request is current: hidOnFirstCall swaps in a new list, and replies captured
   * against the old one are ignored.
   */
  public ArrayList<JSONObject> allData;
  /**
   * True until the view is first built. Later onCreateView calls skip setup and return the same
   * mFragView, so the rows, filters and page state survive.
   */
  public boolean viewCreated = true;
  /**
   * An empty or blank filter is left out of the request.
   */
  public String selectedDate = "", searchName = "";
  /**
   * Avatar size in pixels, converted from 50dp before any row is bound.
   */
  int widthPic = 0,heightPic=0;
  /**
   * Zero-based page index. Page 0 rebuilds the adapter, and a failed later page is rolled back by
   * showLoadError.
   */
  int pageNo = 0;
  /**
   * Set when a page returns fewer than 25 rows. For example, a full page of 25 keeps paging, while
   * 24 rows stop it until the next filter reset.
   */
  boolean isEndData=false;
  /**
   * Raised by the scroll listener and cleared by a current reply or by showLoadError, so only one
   * next-page request runs at a time.
   */
  boolean isLoading=false;

  public BillingTransactions2DebitByPatient() {
  }

  /**
   * Hands etDate to the activity's date dialog. Any text change in etDate reloads from page 0
   * through the watcher below.
   */
  @onClick public void etDate()
  {
    ((ParentActivity)getActivity()).showDateDialogue(etDate,null,null);
  }
  @onClick public void ivRemove()
  {
    // Clearing the text fires onTextChanged, which reloads with selectedDate empty, so no date is
    // sent.
    etDate.setText("");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (viewCreated) {
      super.onCreateView(inflater, container, savedInstanceState);
      mFragView = inflater.inflate(R.layout.billing_transactions2_debit_by_patient, container, false);
      initAnnotation(this);
      setHasOptionsMenu(true);
      // Converts 50dp to pixels once here, so each row bind reuses the result.
      widthPic = ParentActivity.dpToPx(50);
      heightPic = ParentActivity.dpToPx(50);
      recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
      // The first load runs with empty filters and a null allData, so the reply is compared
      // against null.
      CallLambda();
      etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Only the GO action searches, but the listener returns true for every action, so none
          // reaches the default handling.
          if (actionId == EditorInfo.IME_ACTION_GO) {
            try {
              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
              searchName = etName.getText().toString();
              // The reset must come first: it sets page 0 and a new list, and CallLambda then
              // captures that list.
              hidOnFirstCall();
              CallLambda();
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          return true;
        }
      });

      etDate.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Both filters are read again on every date change, and each change sends a new request.
          searchName =etName.getText().toString();
          selectedDate = etDate.getText().toString();
          hidOnFirstCall();
          CallLambda();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
      });
      // Cleared only after all listeners are attached, so a view that is recreated reuses this
      // setup.
      viewCreated = false;
    }

    ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Debit");
    return mFragView;
  }

  /**
   * Builds the POST body from pageNo and the current filters, then handles the reply
   * asynchronously. It uses whatever pageNo and allData hold at call time.
   */
  public void CallLambda() {
    HashMap<String,Object> postData=new HashMap<>();
    postData.put("page",pageNo);
    postData.put("patientID", PatientLoginMainActivity.doctorLoginID);
    PatientLoginMainActivity patientLoginMainActivity=((PatientLoginMainActivity)getActivity());
    // Merged after page and patientID, so any key in the credentials map with the same name
    // replaces those values.
    postData.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
    if(selectedDate.length()>0)
    {
      postData.put("date",selectedDate);
    }
    // The blank test trims the name, but the untrimmed text is what gets sent.
    if(searchName.trim().length()>0)
    {
      postData.put("name",searchName);
    }


    // Captures the list this request belongs to. A later hidOnFirstCall replaces allData, making
    // this reply stale.
    final ArrayList<JSONObject> requestList = allData;
    CallService obj = new CallService(Services.mainUrl,"getOutputBalanceDetail", false, Request.Method.POST, new JSONObject(postData),getActivity(), new VolleyMethods() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (requestList == allData) {
          showLoadError();
        }
      }

      @Override
      public void onResponse(Object result) {
        try {
          JSONObject jsonObject = new JSONObject(result.toString());
          // The token error is checked under both "description" and "Description".
          if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
            PatientLoginMainActivity.tokenExpired = true;
          } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
            PatientLoginMainActivity.tokenExpired = true;
          }
          // tokenExpired is static, so once it is set, every later reply stops here.
          if (PatientLoginMainActivity.tokenExpired)
          {
            ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
            return;
          }
          // A reply for a list that a newer filter has replaced is dropped.
          if (requestList != allData) {
            return;
          }
          // Cleared only after the stale check, so an old reply cannot unlock paging for the
          // request still running.
          isLoading=false;
          ((NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
          PatientLoginMainActivity.transactionNotifications = new ArrayList<>();
          sideProgress.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
          }.getType();
          // Gson reads JSON numbers held as Object into Double, so a price of 500 becomes 500.0 in
          // the map. optInt later turns it back into 500.
          ArrayList<HashMap<String, Object>> tempData = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);
          // 25 is taken as the page size: a shorter page means no more data.
          if(tempData.size()<25){
            isEndData=true;
          }
          // allData is only null here on the first load, because a filtered load has already
          // created the list.
          if(allData==null)
            allData=new ArrayList<>();
          for(int i=0;i<tempData.size();i++){
            allData.add(new JSONObject(new Gson().toJson(tempData.get(i),Map.class)));
          }

        // Page 0 needs a new adapter and scroll listener, while later pages were appended to the
        // list the adapter already shows.
        if(pageNo==0){
          FillList();
        }else{
          recyclerView.getAdapter().notifyDataSetChanged();
        }

        } catch (Exception ex) {
          ex.printStackTrace();
          if (requestList == allData) {
            showLoadError();
          }
        }
      }
    });
  }

  /**
   * Binds allData to a new adapter and layout manager, shows the empty label when there are no
   * rows, and attaches the paging scroll listener.
   */
  void FillList()
  {
    recyclerView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    // Logs the error and leaves the list visible but unchanged.
    if(allData==null)
    {
      Log.i("NetworkError","Network Error 1");
      return;
    }
    if(allData.size()==0)
    {
      tvEmpty.setVisibility(View.VISIBLE);
    }
    else
    {
      tvEmpty.setVisibility(View.GONE);
    }
    RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allData, R.layout.custom_billing2, new FillAdapter() {
      @Override
      public void setonBindRecyclerView(RecyclerView.ViewHolder vh, int position) {
        ViewHolder hold=(ViewHolder)vh;
        try{
          JSONObject jsonObject=allData.get(position);
          String fullName = "";
          String timeRecieved="",dateTime="";
          String dateformated="";

          // The salutation is added only if it is non-empty and not the literal "null".
          if(jsonObject.optString("personSalutatuion").length()>0 && !jsonObject.optString("personSalutatuion").equals("null")){
            fullName+=capFirst(jsonObject.optString("personSalutatuion"))+" ";
          }
          // A capitalised salutation of "Package" marks a package subscription row, which shows
          // only the first name and a fixed label.
          if(fullName.equals("Package ")){
            fullName=jsonObject.optString("personFirstName");
            hold.vhTextViews.get(getString(R.string.tvCity2)).setText("Package Subscription");
          }else{
          hold.vhTextViews.get(getString(R.string.tvCity2)).setText("");
          // The middle name is skipped when it is empty or is the text "null" or "undefined".
          if(jsonObject.optString("personMiddleName").length()>0 && !jsonObject.optString("personMiddleName").equals("null")  && !jsonObject.optString("personMiddleName").equals("undefined")){
            fullName+=capFirst(jsonObject.optString("personFirstName"))+" "+
                capFirst(jsonObject.optString("personMiddleName"))+" "+
                capFirst(jsonObject.optString("personLastName"));
          }else{
            fullName+=capFirst(jsonObject.optString("personFirstName"))+" "+
                capFirst(jsonObject.optString("personLastName"));
          }}

          dateTime=jsonObject.optString("prescriptionDateCreated");
          // For timestamps longer than 20 characters, characters 0–9 give the date and 11–18 give
          // the time. Shorter values leave both empty before formatting.
          if (dateTime.length() > 20) {
            dateformated=dateTime.substring(0,10);
            timeRecieved=dateTime.substring(11, 19);
          }
          dateTime=convertTime(timeRecieved,true)+" on "+convertDate(dateformated);

          hold.vhTextViews.get(getString(R.string.tvAddressLine1)).setText(fullName);
          // The price is shown as a whole number with a fixed PKR suffix.
          hold.vhTextViews.get(getString(R.string.tvContactTime)).setText("Fee: "+jsonObject.optInt("price")+" PKR");
          hold.vhTextViews.get(getString(R.string.tvCity)).setText(dateTime);

          // optString returns "" for a missing key, so the length test decides whether to load an
          // image. Spaces in the URL become '+' before loading.
          if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 0) {
            Picasso.with(getActivity())
                .load(jsonObject.optString("personMediaURL").replace(" ", "+"))
                .resize(widthPic, heightPic).placeholder(R.drawable.download).transform(new CircleTransformation())
                .into(hold.vhImageViews.get(getString(R.string.ivLabel)));
          } else {
            // Without an image URL, a drawable built from the first name is shown instead.
            hold.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(jsonObject.optString("personFirstName")));
          }
        }catch ( Exception ex){ex.printStackTrace();
        }
      }});
    recyclerView.setVisibility(View.VISIBLE);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    // Clears old listeners first, so rebuilding on each page-0 reply does not stack them.
    recyclerView.clearOnScrollListeners();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Loads more when the last fully visible index is the last row. For example, with 25 rows
        // and index 24 visible, 24+1 equals 25, so page 1 is requested.
        if(allData.size()==layoutManager.findLastCompletelyVisibleItemPosition()+1 && !isEndData && !isLoading){
          isLoading=true;
          sideProgress.setVisibility(View.VISIBLE);
          // The page is advanced before the request and moved back by showLoadError if it fails.
          pageNo+=1;
          CallLambda();
        }
      }
    });
  }
  /**
   * Resets paging and shows the center spinner before a filtered reload from page 0.
   */
  public void hidOnFirstCall(){
    recyclerView.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    isEndData=false;
    isLoading=false;
    pageNo=0;
    // The new list marks replies to earlier requests as stale.
    allData=new ArrayList<>();
  }

  /**
   * Clears the loading state after a failed current request.
   */
  private void showLoadError() {
    isLoading=false;
    sideProgress.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    // A failed later page rolls back pageNo, so the next scroll retries the same page. A failed
    // first page removes the adapter, which was bound to the replaced list.
    if (pageNo > 0) pageNo--; else recyclerView.setAdapter(null);
    recyclerView.setVisibility(View.VISIBLE);
    // getActivity() can be null once the fragment has detached.
    if (getActivity() != null) {
      Toast.makeText(getActivity(), "Could not load transactions", Toast.LENGTH_SHORT).show();
    }
  }
}

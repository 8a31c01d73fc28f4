/*
 * Lists patient reviews with stars and comments for one doctor, taken from the "doctorLoginID"
 * argument or else the logged-in ID. GetAllDoctorsLambda posts the page number, the doctor ID and
 * the credentials to "getReviews". A page-0 reply replaces allDoctorData and calls
 * FillAllDoctorList to build the adapter and scroll listener, while later pages append and notify.
 * Scrolling to the last fully visible row requests the next page, guarded by isLoadingOnlineDoc
 * and isEndOnlineDoc, and a failed request rolls the page back.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class DoctorProfileReviews extends ParentFragment {

  /**
   * These views are first used after initAnnotation(this) runs in onCreateView.
   */
  @view public RecyclerView recyclerViewAllDoctors;
  @view public ProgressBar sideProgressDoc;
  @view public CardView centerProgressCard;
  @view public AppCompatTextView tvNoReview,  tvTitle;
  /**
   * The doctor whose reviews are loaded. It is fixed once in onCreateView, from the argument when
   * one is given and otherwise from the logged-in ID.
   */
  String doctorLoginID = "";

  /**
   * True until the view is first built. Later calls return the same mFragView and keep the loaded
   * reviews.
   */
  public boolean viewCreated = true;
  /**
   * The page-0 reply replaces this list, and later pages are appended to it. The adapter shows the
   * same list, so appends only need a notify.
   */
  public ArrayList<HashMap<String, Object>> allDoctorData;
  /**
   * Zero-based page index, advanced by the scroll listener and rolled back on a network error.
   */
  int pageOnlineDoc = 0;
  /**
   * Set only when a page after the first returns fewer than 25 reviews.
   */
  boolean isEndOnlineDoc = false;
  /**
   * Blocks a second next-page request until a reply or error clears it.
   */
  boolean isLoadingOnlineDoc = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    if (viewCreated) {
      mFragView = inflater.inflate(R.layout.doctor_profile_reviews, container, false);
      initAnnotation(this);
      setHasOptionsMenu(true);
      doctorLoginID = PatientLoginMainActivity.doctorLoginID;
      // A doctorLoginID argument shows that doctor's reviews under "Reviews". Without it, the
      // logged-in doctor's own reviews show under "My Reviews".
      if (getArguments() != null && getArguments().getString("doctorLoginID") != null) {
        doctorLoginID = getArguments().getString("doctorLoginID");
        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Reviews");

      } else {
        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("My Reviews");
      }
      recyclerViewAllDoctors.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

      // The center spinner stays up until the first reply, or until an error arrives.
      centerProgressCard.setVisibility(View.VISIBLE);
      GetAllDoctorsLambda();

      viewCreated = false;
    }
    return mFragView;
  }

  public void GetAllDoctorsLambda() {
    HashMap<String, Object> postData = new HashMap<>();
    postData.put("page", pageOnlineDoc);
    postData.put("doctorID", doctorLoginID);
    PatientLoginMainActivity mainActivity = ((PatientLoginMainActivity) getActivity());
    // Merged last, so any credential key with the same name replaces page or doctorID.
    postData.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

    CallService obj = new CallService(Services.mainUrl, "getReviews", false, Request.Method.POST, new JSONObject(postData), getActivity(), new VolleyMethods() {
      @Override
      public void onErrorResponse(VolleyError error) {
        isLoadingOnlineDoc = false;
        centerProgressCard.setVisibility(View.GONE);
        sideProgressDoc.setVisibility(View.GONE);
        // Moves the page counter back, so the next scroll asks for the same page again.
        if (pageOnlineDoc > 0) {
          pageOnlineDoc -= 1;
        }
        if (getActivity() != null) Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onResponse(Object result) {
        try {
          // Cleared before parsing, so paging stays unlocked even if the reply fails to parse.
          isLoadingOnlineDoc = false;
          JSONObject jsonObject = new JSONObject(result.toString());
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
          Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
          }.getType();
          // Gson reads JSON numbers held as Object into Double, so a star value of 4 becomes 4.0.
          ArrayList<HashMap<String, Object>> tempData = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), type);

          // Page 0 replaces the whole list and rebuilds the adapter. The end-of-data test is made
          // only on later pages.
          if (pageOnlineDoc == 0) {
            allDoctorData = tempData;
            centerProgressCard.setVisibility(View.GONE);
            FillAllDoctorList();
          } else {
            // 25 is taken as the page size, so a shorter later page stops further loads.
            if (tempData.size() < 25) {
              isEndOnlineDoc = true;
            }
            sideProgressDoc.setVisibility(View.GONE);
            for (int i = 0; i < tempData.size(); i++) {
              allDoctorData.add(tempData.get(i));
            }
            recyclerViewAllDoctors.getAdapter().notifyDataSetChanged();
          }

        } catch (Exception ex) {
          ex.printStackTrace();
          // A parse failure hides both spinners and shows a toast, but leaves the page counter as
          // it is.
          centerProgressCard.setVisibility(View.GONE);
          sideProgressDoc.setVisibility(View.GONE);
          if (getActivity() != null) Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
  /**
   * Builds the adapter over allDoctorData on a one-column grid and attaches the paging listener.
   * Each bind reads the current row from that list.
   */
  void FillAllDoctorList() {
    // An empty first page shows the no-review label, and nothing here hides it again.
    if(allDoctorData.size()==0)
    {
      tvNoReview.setVisibility(View.VISIBLE);

    }
    if (allDoctorData == null) {
      Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
      return;
    }
    RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), allDoctorData, R.layout.custom_doctor_reviews2, new FillAdapter() {
      @Override
      public void setonBindRecyclerView(RecyclerView.ViewHolder vh, int position) {

        ViewHolder hold = (ViewHolder) vh;

        try {
          // Each bind turns the map back into a JSONObject through Gson, so the opt* lookups below
          // can be used.
          JSONObject jsonObject = new JSONObject(new Gson().toJson(allDoctorData.get(position), Map.class));


          String fullName = "", date = "";

          String timeReceived = "";
          // The salutation needs more than one character and must not be the literal "null".
          if (jsonObject.optString("personSalutatuion").length() > 1 && !jsonObject.optString("personSalutatuion").equals("null")) {
            fullName += capFirst(jsonObject.optString("personSalutatuion")) + " ";
          }
          if (jsonObject.optString("personMiddleName").length() > 0 && !jsonObject.optString("personMiddleName").equals("null") && !jsonObject.optString("personMiddleName").equals("undefined")) {
            fullName += capFirst(jsonObject.optString("personFirstName")) + " " +
                capFirst(jsonObject.optString("personMiddleName")) + " " +
                capFirst(jsonObject.optString("personLastName"));
          } else {
            fullName += capFirst(jsonObject.optString("personFirstName")) + " " +
                capFirst(jsonObject.optString("personLastName"));
          }
          // An image is loaded only for URLs longer than 10 characters. Otherwise a drawable built
          // from the first name is used.
          if (jsonObject.optString("personMediaURL") != null && jsonObject.optString("personMediaURL").length() > 10) {
            Picasso.with(getActivity()).load(jsonObject.optString("personMediaURL").replace(" ", "+")).placeholder(R.drawable.download).transform(new CircleTransformation()).into(hold.vhImageViews.get(getString(R.string.ivLabel)));
          } else {

            hold.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(jsonObject.optString("personFirstName")));

          }
          // For values longer than 10 characters, characters 11–18 give the time and 0–9 give the
          // date.
          if (jsonObject.optString("prescriptionDateModified").length() > 10) {

            timeReceived = jsonObject.optString("prescriptionDateModified").substring(11, 19);
            date = jsonObject.optString("prescriptionDateModified").substring(0, 10);
          }

          timeReceived = convertTime(timeReceived, true) + " on " + convertDate(date);
          hold.vhTextViews.get(getString(R.string.tvReceived)).setText(timeReceived);

          hold.vhTextViews.get(getString(R.string.tvName)).setText(fullName);
          // Empty comments, or the text "undefined", show as "No Comment".
          if (jsonObject.optString("prescriptionCommentsByPatient").length() > 0 && !jsonObject.optString("prescriptionCommentsByPatient").trim().equalsIgnoreCase("undefined")) {
            hold.vhTextViews.get(getString(R.string.tvRating1)).setText(capFirst(jsonObject.optString("prescriptionCommentsByPatient")));
          } else {
            hold.vhTextViews.get(getString(R.string.tvRating1)).setText("No Comment");
          }
          if (jsonObject.optString("prescriptionStarsByPatient").length() > 0) {
            // The stars are parsed from their string form, so 4.0 read by Gson gives "4.0" and a
            // rating of 4.0. A missing value gives 0.
            hold.vhRatingBar.get(getString(R.string.tvRating2)).setRating(Float.parseFloat(jsonObject.optString("prescriptionStarsByPatient")));
          } else {
            hold.vhRatingBar.get(getString(R.string.tvRating2)).setRating(0f);
          }
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      }
    });
    // A one-column grid lays the reviews out as a single vertical list.
    final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
    recyclerViewAllDoctors.setLayoutManager(layoutManager);
    recyclerViewAllDoctors.setAdapter(adapter);
    recyclerViewAllDoctors.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Loads more when the last fully visible index is the last row. For example, 25 reviews
        // with index 24 visible gives 24+1 equal to 25.
        if (allDoctorData.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1 && !isEndOnlineDoc && !isLoadingOnlineDoc) {
          isLoadingOnlineDoc = true;
          sideProgressDoc.setVisibility(View.VISIBLE);
          // Keeps the last row in view while the next page loads.
          layoutManager.scrollToPosition(allDoctorData.size() - 1);
          // The page is advanced before the request and rolled back by onErrorResponse if it
          // fails.
          pageOnlineDoc += 1;
          GetAllDoctorsLambda();
        }
      }
    });
  }

}

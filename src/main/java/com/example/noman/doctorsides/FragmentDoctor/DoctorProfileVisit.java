/*
 * Shows a doctor's public profile to a patient. It first fills the name, photo and online dot from
 * the JSON passed in the "data" argument, then sends two POST requests through CallService: one
 * for personal information and one for reviews. The profile response reveals the main layout
 * through setLayoutVisibility and fills the fee, degrees, languages, experience, pen sketch,
 * rating and photo. The reviews response stores pages in myDoctorData, and FillDoctorReviewsList
 * inflates up to five review rows into reviewsLayout. Both handlers treat an "Invalid token"
 * description as an expired session on the hosting PatientLoginMainActivity, and the code casts
 * the host activity to that type throughout.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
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

public class DoctorProfileVisit extends ParentFragment {

    @view
    public ProgressBar sideProgress5;
    /**
     * Display name built from the arguments, kept so the toolbar title can be set again each time
     * the stored view is returned.
     */
    String Name="";
    boolean isLoadedArticles=false;
    String doctorName="";
    String doctorProfileURL = "";
    String penSketch = "";
    /**
     * Doctor record parsed from the "data" argument. The profile response handler still reads the
     * names, fee and currency from it, and it stays null when no arguments were given.
     */
    JSONObject dataDo;
    /**
     * Reviews page index sent to the server; page 0 replaces myDoctorData instead of appending to
     * it.
     */
    int pageMyDoctor=0;
    @view
    public ProgressBar progressBar5;
    @view
    public RecyclerView recyclerViewArticles;
    @view
    public AppCompatTextView tvArticles;
    @view
    public AppCompatTextView tvArticlesMore;
    @view
    public AppCompatImageView tvArticlesRefresh;
    @view
    public AppCompatTextView tvReview;
    @view
    public AppCompatTextView tvReviewMore;
    @view
    public AppCompatTextView tvExp;
    @view
    public AppCompatTextView tvLanguages;
    @view
    public AppCompatTextView tvDegree;
    @view
    public AppCompatTextView tvSpeciality;
    @view
    public AppCompatTextView tvPenSketch;
    @view
    public AppCompatTextView tvPenSketchMore;
    @view
    public AppCompatTextView tvFee;
    @view
    public AppCompatTextView tvFee2;
    @view
    public AppCompatTextView tvName;
    @view
    public AppCompatImageView ivOnline;
    @view
    public AppCompatImageView ivProfile;
    @view
    public AppCompatRatingBar ratingDoctor;
    @view
    public ProgressBar progressBarReviews;
    @view
    public LinearLayoutCompat reviewsLayout;
    @view
    public CardView centerProgressCard;
    @view
    public RelativeLayout mainLayout;

    /**
     * Sent as doctorLoginID to the profile call and as doctorID to the reviews call; it stays "-1"
     * unless the argument supplies one.
     */
    public String doctorLoginID = "-1";
    /**
     * Set once a later reviews page comes back with fewer than 25 entries.
     */
    boolean isEndMyDoctor = false;
    public ArrayList<HashMap<String, Object>> myDoctorData;

    /**
     * True only until the first onCreateView finishes, so inflation, view binding and both
     * requests run once per fragment instance.
     */
    boolean viewCreated = true;

    /**
     * Set by either outcome of the profile request, so the spinner card is hidden on failure as
     * well as on success.
     */
    boolean isLoadData=false;


    public DoctorProfileVisit() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // On later calls the view inflated the first time is returned unchanged, and only the
        // toolbar title and the emergency flag are refreshed.
        if (viewCreated) {

            mFragView = inflater.inflate(R.layout.doctor_profile_visit, container, false);

            // Must follow inflation, because the @view fields are used straight after it.
            initAnnotation(this);

            setHasOptionsMenu(true);
            // The main content stays hidden behind centerProgressCard until the profile request
            // completes.
            mainLayout.setVisibility(View.INVISIBLE);

            // The review headers appear only once FillDoctorReviewsList inflates at least one row.
            tvReview.setVisibility(View.GONE);
            tvReviewMore.setVisibility(View.GONE);

            tvArticles.setVisibility(View.GONE);
            tvArticlesRefresh.setVisibility(View.GONE);
            tvArticlesMore.setVisibility(View.GONE);
            recyclerViewArticles.setVisibility(View.GONE);
            progressBar5.setVisibility(View.GONE);
            sideProgress5.setVisibility(View.GONE);


            if(getArguments() != null) {
                try {
                    Bundle extra = getArguments();
                    // optString returns "" for a missing key and "null" for a JSON null, which is
                    // why the checks below compare against "null" as text. getString throws for a
                    // missing doctorLoginID, and that skips the rest of this block.
                    dataDo = new JSONObject(extra.getString("data"));
                    doctorLoginID = dataDo.getString("doctorLoginID");
                    String prefix ="";
                    if(dataDo.optString("personSalutatuion").length()>0 && ! dataDo.optString("personSalutatuion").equals("null")) prefix = capFirst(dataDo.optString("personSalutatuion")) +" ";
                    // A middle name of "null" or "undefined" is treated as absent, which gives a
                    // two-part name after the optional prefix.
                    if(dataDo.optString("personMiddleName").length()>0 && ! dataDo.optString("personMiddleName").equals("null") && ! dataDo.optString("personMiddleName").equals("undefined")) {
                        Name = prefix + capFirst(dataDo.optString("personFirstName")) + " " + capFirst(dataDo.optString("personMiddleName")) + " " + capFirst(dataDo.optString("personLastName"));
                    } else {
                        Name = prefix + capFirst(dataDo.optString("personFirstName")) + " " + capFirst(dataDo.optString("personLastName"));
                    }

                    tvName.setText(Name);
                    // URLs of ten characters or fewer fall back to the bundled image, and spaces
                    // become "+" before loading.
                    if (dataDo.optString("personMediaURL") != null && dataDo.optString("personMediaURL").length() > 10) {
                        String temp = dataDo.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(temp).into(ivProfile);
                    } else {
                        ivProfile.setImageResource(R.drawable.profile);
                    }
                    // isOnline defaults to 0, so a missing key shows the offline icon.
                    if(dataDo.optInt("isOnline",0)==1) {
                        ivOnline.setImageResource(android.R.drawable.presence_online);
                    }else{
                        ivOnline.setImageResource(R.drawable.presence_offline);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Both requests start together and their responses can arrive in either order. The
            // profile response later overwrites ivProfile and ivOnline, which were set from the
            // arguments above.
            this.CallLambda();
            this.GetDoctorReviewsLambda();
            ((PatientLoginMainActivity)getActivity()).showEmergency=false;
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(Name);
        ((PatientLoginMainActivity)getActivity()).showEmergency=false;
        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @onClick
    public void tvReviewMore(){
        // Hands only the login ID to the reviews screen, under the key doctorLoginID.
        DoctorProfileReviews doctorReviews = new DoctorProfileReviews();
        Bundle bundle = new Bundle();
        bundle.putString("doctorLoginID", "" + doctorLoginID);
        doctorReviews.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(doctorReviews, "MoreDoctorsGrid");
    }

    public void CallLambda(){
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("doctorLoginID", doctorLoginID);
        // The activity's credential fields are merged after doctorLoginID, so a key with the same
        // name there would replace it.
        parameters.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        JSONObject data = new JSONObject(parameters);
        new CallService(Services.mainUrl, "getDoctorPersonalInformation", false, Request.Method.POST, data, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jo = new JSONObject(result.toString());
                    // Either spelling of the description key marks the session as expired. The
                    // flag is static and this class only ever sets it to true, so once it is set,
                    // every later response here takes the message path.
                    if (jo.has("description") && jo.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired=true;
                    }else if (jo.has("Description") && jo.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired=true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {
                        // Set before parsing, so the layout shows even if a later step throws into
                        // the catch below.
                        isLoadData=true;
                        setLayoutVisibility();
                        JSONObject data = new JSONObject();
                        // Without a data object an empty one is used, so every optString below
                        // yields "" and the fallback text applies.
                        if(jo.has("data")){
                            data=jo.optJSONObject("data");
                        }
                        String middleName = "";
                        // The salutation comes from the response here and needs more than one
                        // character. The names themselves still come from the arguments object.
                        if (data.optString("personSalutatuion").length() > 1 && ! data.optString("personSalutatuion").equals("null")) {
                            middleName = capFirst(data.optString("personSalutatuion")) + " ";
                        }
                        if(dataDo.optString("personMiddleName").length()>0 && ! dataDo.optString("personMiddleName").equals("null") && ! dataDo.optString("personMiddleName").equals("undefined")) {
                            doctorName = middleName + capFirst(dataDo.optString("personFirstName")) + " " + capFirst(dataDo.optString("personMiddleName")) + " " + capFirst(dataDo.optString("personLastName"));
                        } else {
                            doctorName = middleName + capFirst(dataDo.optString("personFirstName")) + " " + capFirst(dataDo.optString("personLastName"));
                        }
                        tvName.setText(doctorName);

                        penSketch = data.optString("doctorPenSketch");

                        // Fee and currency are read from the arguments, not from the response.
                        // optInt gives 0 when the fee is missing or not numeric.
                        int tempInt = dataDo.optInt("doctorConsultingFee");
                        String currency="PKR";
                        // The currency text is "PKR" for values containing Rupees or PKR, empty
                        // when the field is empty, and "US $" for anything else.
                        if (dataDo.optString("doctorFeeCurrency").contains("Rupees") || dataDo.optString("doctorFeeCurrency").contains("PKR")) {
                            currency="PKR";
                        } else {
                            if(dataDo.optString("doctorFeeCurrency").length()<1)currency="";
                            else currency="US $";
                        }
                        if (dataDo.optString("doctorConsultingFee").length() > 0) {
                            // Example: a fee of 2000 with discountVideo 1500 in PKR shows "2000 "
                            // struck through and "1500 PKR" beside it. With no discount, the
                            // strike flag is masked off and the second fee view is hidden.
                            if(dataDo.optInt("discountVideo")>0) {
                                tvFee.setText(tempInt + " ");
                                tvFee2.setText(dataDo.optInt("discountVideo") + " " + currency);
                                tvFee.setPaintFlags(tvFee.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                tvFee2.setVisibility(View.VISIBLE);
                            }else {
                                tvFee.setText(tempInt + " " + currency);
                                tvFee2.setVisibility(View.GONE);
                                tvFee.setPaintFlags(tvFee.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            }
                        }else{
                            tvFee.setText("Not set");
                        }
                        // These four lists are read from the top level of the response rather than
                        // from data, and each has its own placeholder when blank.
                        if (jo.optString("specialities").trim().length() > 0) {
                            tvSpeciality.setText(jo.optString("specialities").toString());
                        } else {
                            tvSpeciality.setText("No speciality added");
                        }

                        if (jo.optString("degrees").trim().length() > 0) {
                            tvDegree.setText(jo.optString("degrees").toString());
                        } else {
                            tvDegree.setText("No degree added");
                        }

                        if (jo.optString("languageList").trim().length() > 0) {
                            tvLanguages.setText(jo.optString("languageList").toString());
                        } else {
                            tvLanguages.setText("No language added");
                        }


                        if (jo.optString("experience").trim().length() > 0) {
                            tvExp.setText(jo.optString("experience").toString());
                        } else {
                            tvExp.setText("No experience added");
                        }

                        // The pen sketch is hidden when it is blank, is the text "null", or still
                        // contains the default prompt sentence.
                        if(penSketch.contains("This information will be visible to the patients to provide") || penSketch.trim().length()<1||penSketch.trim().equals("null")) {
                            tvPenSketch.setVisibility(View.GONE);
                        }else {
                            tvPenSketch.setText(penSketch);
                        }
                        // getLayout returns null until the text view has been laid out, and in
                        // that case the more link stays visible. Otherwise the link shows only
                        // when the last line is ellipsized.
                        tvPenSketchMore.setVisibility(View.VISIBLE);
                        Layout l = tvPenSketch.getLayout();
                        if ( l != null){
                            int lines = l.getLineCount();
                            if ( lines > 0)
                                if ( l.getEllipsisCount(lines-1) > 0)
                                    tvPenSketchMore.setVisibility(View.VISIBLE);
                                else
                                    tvPenSketchMore.setVisibility(View.GONE);
                        }

                        // A non-numeric ratingAverage throws NumberFormatException. The catch
                        // below absorbs it, so the online status and photo that follow are not
                        // updated.
                        if(data.optString("ratingAverage").length()>0){
                            ratingDoctor.setRating(Float.parseFloat(data.optString("ratingAverage")));
                        }else {
                            ratingDoctor.setRating(0);
                        }

                        if(data.optInt("isOnline",0)==1) {
                            ivOnline.setImageResource(android.R.drawable.presence_online);
                        }else{
                            ivOnline.setImageResource(R.drawable.presence_offline);
                        }
                        // This photo replaces the one loaded from the arguments, with
                        // R.drawable.download as both the placeholder and the fallback.
                        if (data.optString("personMediaURL") != null && data.optString("personMediaURL").length() > 10) {
                            String temp = data.optString("personMediaURL").replace(" ", "+");
                            Picasso.with(getActivity()).load(temp).placeholder(R.drawable.download).into(ivProfile);
                        } else {
                            ivProfile.setImageResource(R.drawable.download);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Returns early when the fragment is no longer attached to an activity by the time
                // the error arrives.
                if (getActivity() == null) return;
                // Reveals the layout so the user is not left at the spinner after a failed
                // request.
                isLoadData=true;
                setLayoutVisibility();
                showToast("Check your Internet Connection");
            }
        });


    }

    @onClick
    public void tvPenSketchMore(){

        // Shows the full pen sketch that tvPenSketch may cut off. The dialog is not cancelable, so
        // only Ok closes it.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        dialog.setMessage(penSketch);
        dialog.show();
    }

    public void GetDoctorReviewsLambda(){
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // pageMyDoctor is 0 on the first call, so that response replaces the list.
        parameters.put("page", pageMyDoctor);
        parameters.put("doctorID", doctorLoginID);
        parameters.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);
        JSONObject data = new JSONObject(parameters);
        new CallService(Services.mainUrl, "getReviews", false, Request.Method.POST, data, getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jo = new JSONObject(result.toString());
                    if (jo.has("description") && jo.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired=true;
                    }else if (jo.has("Description") && jo.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired=true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {
                        // The review spinner is hidden only on a successful response; the error
                        // handler below leaves it showing.
                        progressBarReviews.setVisibility(View.GONE);
                        Type t = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        // Gson maps each review object to a HashMap, and in that form any number
                        // arrives as a Double.
                        ArrayList<HashMap<String, Object>> data = new Gson().fromJson(jo.getJSONArray("data").toString(), t);
                        if (pageMyDoctor == 0) {
                            myDoctorData = data;
                            FillDoctorReviewsList();
                        } else {
                            // A page with fewer than 25 entries is taken as the last one.
                            if(data.size()<25 )isEndMyDoctor = true;
                            for (int i = 0; i < data.size(); i++) {
                                myDoctorData.add(data.get(i));
                            }
                            FillDoctorReviewsList();
                        }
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


    void FillDoctorReviewsList() {
        // A null list means no page has been stored yet, which is reported as a connection
        // problem.
        if (myDoctorData == null) {
            showToast("Check your Internet Connection");
            return;
        }
        // Only the first five reviews are shown; with three stored, loop becomes 3.
        int loop =5;
        if(myDoctorData.size()<5)loop=myDoctorData.size();
        for (int i = 0; i < loop; i++) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_doctor_reviews2, null, false);
            try {
                tvReview.setVisibility(View.VISIBLE);
                tvReviewMore.setVisibility(View.VISIBLE);

                // Converts the map back through Gson into a JSONObject so the same optString
                // handling can be used. Stars stored as 4 come back as "4.0", which parseFloat
                // accepts.
                JSONObject obj = new JSONObject(new Gson().toJson(myDoctorData.get(i), Map.class));
                String prefix = "";
                if (obj.optString("personSalutatuion").length() > 1 && !obj.optString("personSalutatuion").equals("null")) {
                    prefix = capFirst(obj.optString("personSalutatuion")) + " ";
                }

                String fullname="";
                if(obj.optString("personMiddleName").length()>0 && ! obj.optString("personMiddleName").equals("null") && ! obj.optString("personMiddleName").equals("undefined")) {
                    fullname = prefix + capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                } else {
                    fullname = prefix + capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));
                }

                if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10) {
                    String url = obj.optString("personMediaURL").replace(" ", "+");
                    Picasso.with(getActivity()).load(url).placeholder(R.drawable.download).transform(new CircleTransformation()).into((AppCompatImageView) view.findViewById(R.id.vhImageView_0));
                } else {
                    ((AppCompatImageView) view.findViewById(R.id.vhImageView_0)).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));
                }

                // For Reviews
                String time = "";
                String date = "";
                // Characters 0 to 9 are taken as the date and 11 to 18 as the time, as in a value
                // shaped YYYY-MM-DDTHH:MM:SS. The time slice needs at least 19 characters.
                if (obj.optString("prescriptionDateModified").length() > 10) {
                    time = obj.optString("prescriptionDateModified").substring(11, 19);
                    date = obj.optString("prescriptionDateModified").substring(0, 10);
                }
                ((AppCompatTextView) view.findViewById(R.id.vhTextView_1)).setText(convertTime(time, true) + " on " + convertDate(date));
                ((AppCompatTextView) view.findViewById(R.id.vhTextView_0)).setText(fullname);
                // An empty comment or empty stars value leaves the row layout's default text or
                // rating.
                if(obj.optString("prescriptionCommentsByPatient").length()>0) ((AppCompatTextView) view.findViewById(R.id.vhTextView_3)).setText(obj.optString("prescriptionCommentsByPatient"));
                if(obj.optString("prescriptionStarsByPatient").length()>0) ((AppCompatRatingBar) view.findViewById(R.id.vhRatingBar_0)).setRating(Float.parseFloat(obj.optString("prescriptionStarsByPatient")));

                reviewsLayout.addView(view);

                // A one-pixel divider follows each row, including the last one.
                View lineView = new View(getActivity());
                lineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                lineView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.mdtp_line_dark));

                reviewsLayout.addView(lineView);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

    }


    public void setLayoutVisibility(){
        // Does nothing until isLoadData is true, so calling it before the profile request
        // completes has no effect.
        if(isLoadData){
            centerProgressCard.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }
}

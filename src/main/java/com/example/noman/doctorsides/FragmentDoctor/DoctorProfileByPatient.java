/*
 * Shows one doctor's profile to a patient and lets the patient chat with, book or call that
 * doctor. The doctor row passed in the "data" argument fills the header at once, then two service
 * requests run side by side: CallLambda loads the full profile and enables or disables the chat,
 * appointment and call actions, and GetDoctorReviewsLambda loads up to five reviews. A call goes
 * fabInsert → confirmEmergency → callDialogue → createSessionFinal → CallDialogue, which rings
 * with a 15-second timeout until dismissDialogue, cancelCall, the reject button or the timeout
 * closes it. dataDo, objData, doctorFee, callFee and sessionData are shared across these steps, so
 * callDialogue must set callFee and createSessionFinal must set sessionData before later steps
 * read them.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorProfileByPatient extends ParentFragment {

    /**
     * Spinner card shown while the profile loads; setLayoutVisibility hides it once a profile
     * response or error arrives.
     */
    @view
    public CardView centerProgressCard;
    @view
    public ProgressBar progressBar5;
    @view
    public ScrollView mainLayout;
    @view
    public ProgressBar progressBarReviews;
    @view
    public AppCompatTextView tvName;
    @view
    public AppCompatTextView tvDegree;
    @view
    public AppCompatTextView tvSpeciality;
    @view
    public AppCompatTextView tvLanguages;
    @view
    public AppCompatTextView tvFee;
    @view
    public AppCompatTextView tvFee2;
    @view
    public AppCompatTextView tvPenSketch;
    @view
    public AppCompatTextView tvPenSketchMore;
    @view
    public AppCompatRatingBar ratingDoctor;
    @view
    public AppCompatTextView tvExp;
    @view
    public AppCompatTextView tvChat;
    @view
    public AppCompatTextView tvCall;
    @view
    public AppCompatTextView tvAppointment;
    @view
    public AppCompatTextView tvReview;
    @view
    public AppCompatTextView tvReviewMore;
    @view
    public AppCompatTextView tvArticles;
    @view
    public AppCompatTextView tvArticlesMore;
    @view
    public AppCompatImageView tvArticlesRefresh;
    @view
    public AppCompatImageView ivOnline;
    @view
    public AppCompatImageView ivSetAppointment;
    @view
    public AppCompatImageView ivSetCall;
    @view
    public AppCompatImageView ivComposeMessage;
    @view
    public AppCompatImageView ivProfile;
    @view
    public RecyclerView recyclerViewArticles;
    @view
    public RecyclerView recyclerViewAllDoctors;
    @view
    public LinearLayoutCompat reviewsLayout;
    @view
    public LinearLayout fabInsert;
    @view
    public LinearLayout tvSetAppointment;
    @view
    public LinearLayout tvSendMsg;
    @view
    public ProgressBar sideProgress5;
    /**
     * Not bound by annotation: CallDialogue looks it up in the outgoing-call dialog, so it points
     * at the view of the last ringing dialog built.
     */
    public AppCompatTextView tvTop;

    /**
     * Message box built by showMessageBox; kept so a second call to that method can close the
     * previous box before showing a new one.
     */
    AlertDialog dialog4;

    /**
     * The no-answer timeout posted by CallDialogue; it is removed whenever the ringing dialog is
     * closed by other means, so it fires only if the dialog is still showing after 15 seconds.
     */
    public Runnable runnable;
    /**
     * Created fresh in each CallDialogue and set to null after removeCallbacks, so it is non-null
     * only while a ringing dialog may be showing.
     */
    public Handler handler;
    /**
     * Looping ring tone of the outgoing call; other paths only stop it, and CallDialogue releases
     * the old player before creating the next one.
     */
    public MediaPlayer player;
    /**
     * The ringing dialog of the current outgoing call; set to null when it closes, which is how
     * the timeout, dismissDialogue and cancelCall tell whether a call is still ringing.
     */
    public AlertDialog dialog;

    /**
     * Kept as a string: "-1" until the argument JSON is read, sent as is in requests, and turned
     * into an int with Integer.parseInt for the chat screen and the no-response report.
     */
    public String doctorLoginID = "-1";
    /**
     * Reviews kept from the first getReviews response, at most five maps; null until that response
     * arrives.
     */
    public ArrayList<HashMap<String, Object>> myDoctorData;
    /**
     * True only on the first onCreateView; afterwards the cached mFragView is returned without
     * inflating again or repeating the requests.
     */
    boolean viewCreated = true;
    boolean isLoadedArticles = false;

    String doctorName = "";
    String doctorProfileURL = "";
    /**
     * Fee passed to the appointment screen and charged for paid calls: discountVideo from the
     * arguments when it is above zero, else doctorConsultingFee; e.g. 1000 with discount 700 gives
     * 700, and with discount 0 gives 1000.
     */
    int doctorFee = 0;
    /** The fee of the call being placed: 0 for a free one, else doctorFee. */
    int callFee = 0;
    /**
     * Read from the "deleted" field of the argument JSON; a value of 1 makes the profile response
     * disable every action.
     */
    int isApproved = 0;
    /**
     * Pixel sizes for Picasso resizing: 170×150 dp for the profile picture and 500×500 dp for the
     * picture in the ringing dialog, converted once in onCreateView.
     */
    int widthPic = 0;
    int heightPic = 0;
    int widthPic2 = 0;
    int heightPic2 = 0;
    /**
     * Doctor category from the profile response; 1 or 2 can qualify for free consultations, 3
     * excludes corporate free calls, and it is sent with createSessionFinal.
     */
    int category = 0;
    /**
     * Read from the profile in updateBalance; -1 makes both the fee display and the call fee free.
     */
    int discountVideo = 0;
    int doctorConsultingFee = 0;
    String fee = "";
    String penSketch = "";
    String doctorFeeCurrency = "";
    /**
     * The "data" object of the profile response; it starts empty so the opt calls return defaults
     * if the response has no "data".
     */
    JSONObject objData = new JSONObject();
    /**
     * isOnline is true only when the profile says the doctor is online and the patient is logged
     * in; cancelFlag is set when the patient rejects a ringing call and cleared at the start of
     * each createSessionFinal.
     */
    public boolean isOnline = false, cancelFlag = false;

    /**
     * sessionData is the createSessionFinal response, which btnCancelCall and connectCall read, so
     * it exists only after a session was created; dataDo is the argument JSON, read later by
     * updateBalance, confirmEmergency and the session response.
     */
    JSONObject sessionData, dataDo;

    /**
     * Page index sent to getReviews; nothing here changes it, so only the first page is requested.
     */
    int pageMyDoctor = 0;
    boolean isEndMyDoctor = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.doctor_profile, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            // Divider lines between the review rows.
            recyclerViewAllDoctors.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            widthPic = ParentActivity.dpToPx(170);
            heightPic = ParentActivity.dpToPx(150);

            widthPic2 = ParentActivity.dpToPx(500);
            heightPic2 = ParentActivity.dpToPx(500);

            // The content stays invisible until setLayoutVisibility runs, and the review and
            // article headings stay hidden until there is content for them.
            mainLayout.setVisibility(View.INVISIBLE);
            tvReview.setVisibility(View.GONE);
            tvReviewMore.setVisibility(View.GONE);

            tvArticles.setVisibility(View.GONE);
            tvArticlesRefresh.setVisibility(View.GONE);
            tvArticlesMore.setVisibility(View.GONE);

            // The "data" argument is a JSON string of the doctor row; getString throws if
            // "doctorLoginID" is missing, which jumps to the catch, skips the rest of the header
            // and leaves doctorLoginID at "-1".
            if (getArguments() != null) {
                try {
                    Bundle args = getArguments();
                    dataDo = new JSONObject(args.getString("data"));
                    doctorLoginID = dataDo.getString("doctorLoginID");

                    isApproved = dataDo.optInt("deleted");
                    // optString returns "" for a missing key, so the length test is what decides;
                    // more than ten characters counts as a picture URL, and spaces are turned into
                    // plus signs before loading.
                    if (dataDo.optString("personMediaURL") != null && dataDo.optString("personMediaURL").length() > 10) {
                        doctorProfileURL = dataDo.optString("personMediaURL");
                        doctorProfileURL = doctorProfileURL.replace(" ", "+");
                        Picasso.with(getActivity()).load(doctorProfileURL).into(ivProfile);
                    }

                    // A salutation is used only when it is longer than one character and not the
                    // text "null", which optString gives for a JSON null; it then gets a trailing
                    // space.
                    String salutation = "";
                    if (dataDo.optString("personSalutatuion").length() > 1
                            && !dataDo.optString("personSalutatuion").equals("null")) {
                        salutation = capFirst(dataDo.optString("personSalutatuion")) + " ";
                    }

                    // The middle name is included only when it is non-empty and not "null" or
                    // "undefined"; otherwise the name is first and last name joined by one space.
                    if (dataDo.optString("personMiddleName").length() > 0
                            && !dataDo.optString("personMiddleName").equals("null")
                            && !dataDo.optString("personMiddleName").equals("undefined")) {
                        doctorName = salutation + capFirst(dataDo.optString("personFirstName"))
                                + " " + capFirst(dataDo.optString("personMiddleName"))
                                + " " + capFirst(dataDo.optString("personLastName"));
                    } else {
                        doctorName = salutation + capFirst(dataDo.optString("personFirstName")) + " " + capFirst(dataDo.optString("personLastName"));
                    }

                    tvName.setText(doctorName);

                    // doctorFee is set only when doctorConsultingFee is present; otherwise it
                    // stays 0.
                    if (dataDo.optString("doctorConsultingFee").length() > 0) {
                        if (dataDo.optInt("discountVideo") > 0) {
                            doctorFee = dataDo.optInt("discountVideo");
                        } else {
                            doctorFee = dataDo.optInt("doctorConsultingFee");
                        }
                    }

                    // A doctorPecentage of 0 disables chat and greys its icon and label; the
                    // profile response checks this again together with "myDoctor".
                    if (dataDo.optInt("doctorPecentage") == 0) {
                        tvSendMsg.setEnabled(false);
                        ivComposeMessage.setImageResource(R.mipmap.message5);
                        tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                        tvChat.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    } else {
                        tvSendMsg.setEnabled(true);
                        ivComposeMessage.setImageResource(R.mipmap.message6);
                        tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.blackColor));
                        tvChat.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Both requests run at once and their responses can arrive in either order; each uses
            // getActivity, so the fragment must still be attached when they are sent.
            CallLambda();
            GetDoctorReviewsLambda();

            // Opens a new chat with this doctor, passing the picture URL, the id as an int and the
            // name currently shown.
            tvSendMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DoctorTabChatMore fragment = new DoctorTabChatMore();
                    Bundle args = new Bundle();
                    args.putString("newMessage", "1");

                    args.putString("URL", doctorProfileURL);
                    args.putInt("doctorLoginID", Integer.parseInt(doctorLoginID));
                    args.putString("name", tvName.getText().toString());

                    // The "isOnline" key is added only when the doctor is offline, so the chat
                    // screen finds it missing when the doctor is online.
                    if (!isOnline) {
                        args.putBoolean("isOnline", isOnline);
                    }

                    fragment.setArguments(args);
                    ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "DoctorTabChatMore");
                }
            });
            // Cleared here so that later calls of onCreateView skip all setup above.
            viewCreated = false;
        }
        // Runs on every creation, so a logged-out patient never gets appointment, call or chat
        // enabled here; the profile response also enables these only when loginFlag is true.
        if (!PatientLoginMainActivity.loginFlag) {
            tvSetAppointment.setEnabled(false);
            fabInsert.setEnabled(false);
            tvSendMsg.setEnabled(false);
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(doctorName);
        ((PatientLoginMainActivity) getActivity()).showEmergency = false;
        return mFragView;
    }

    @onClick
    public void tvReviewMore() {
        DoctorProfileReviews fragment = new DoctorProfileReviews();
        Bundle args = new Bundle();
        args.putString("doctorLoginID", "" + doctorLoginID);
        fragment.setArguments(args);
        ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "DoctorProfileReviews");
    }

    /**
     * Loads the full profile. patientID comes from doctorLoginID when isRaDApp is 1 and from
     * doctorLoginIDPPP otherwise. The response shows the content, then fills name, fee, details,
     * rating, online state and picture, and sets which actions are enabled.
     */
    public void CallLambda() {
        Map<String, Object> params = new HashMap<>();
        params.put("doctorLoginID", doctorLoginID);
        params.put("patientID", ((PatientLoginMainActivity) getActivity()).isRaDApp == 1 ? PatientLoginMainActivity.doctorLoginID : PatientLoginMainActivity.doctorLoginIDPPP);

        PatientLoginMainActivity patientMain = (PatientLoginMainActivity) getActivity();
        // Added last, so any credential key with the same name replaces a value put above.
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getDoctorPersonalInformationPatient", false, 1,
                new JSONObject(params), getActivity(),
                new VolleyMethods() {

                    @Override
                    public void onResponse(Object result) {
                        try {
                            JSONObject obj = new JSONObject(result.toString());

                            // An "Invalid token" text under either "description" or "Description"
                            // marks the token as expired; the flag is static and only ever set to
                            // true in this class, so a true value left over from an earlier
                            // request also sends this response to the invalid-token message.
                            if (obj.has("description") && obj.get("description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            } else if (obj.has("Description") && obj.get("Description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            }

                            if (PatientLoginMainActivity.tokenExpired) {
                                ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();

                            } else {
                                // The content is shown before it is filled, so the screen appears
                                // even if a later step throws.
                                isLoadData = true;
                                setLayoutVisibility();

                                if (obj.has("data")) {
                                    objData = obj.optJSONObject("data");
                                }

                                // The name is rebuilt from the server data in the same way as in
                                // onCreateView, replacing the name built from the arguments.
                                String salutation = "";
                                if (objData.optString("personSalutatuion").length() > 1
                                        && !objData.optString("personSalutatuion").equals("null")) {
                                    salutation = capFirst(objData.optString("personSalutatuion")) + " ";
                                }

                                if (objData.optString("personMiddleName").length() > 0
                                        && !objData.optString("personMiddleName").equals("null")
                                        && !objData.optString("personMiddleName").equals("undefined")) {
                                    doctorName = salutation + capFirst(objData.optString("personFirstName"))
                                            + " " + capFirst(objData.optString("personMiddleName"))
                                            + " " + capFirst(objData.optString("personLastName"));
                                } else {
                                    doctorName = salutation + capFirst(objData.optString("personFirstName")) + " " + capFirst(objData.optString("personLastName"));
                                }

                                ((PatientLoginMainActivity) getActivity()).logViewedContentEvent("Patient has viewed Doctor's Profile", doctorName, ((PatientLoginMainActivity) getActivity()).firstName + " " + ((PatientLoginMainActivity) getActivity()).lastName, "PKR", 1.00);

                                tvName.setText(doctorName);
                                // Kept for the "more" dialog, which shows the full text.
                                penSketch = objData.optString("doctorPenSketch");
                                category = objData.optInt("category");
                                ((PatientLoginMainActivity) getActivity()).doctorConsultingFee = objData.optInt("doctorConsultingFee");
                                // Stored both on the activity and here; updateBalance reads the
                                // local copy.
                                doctorConsultingFee = objData.optInt("doctorConsultingFee");

                                // Currency text is normalised: anything containing "Rupees" or
                                // "PKR" becomes "PKR", an empty value stays empty, and any other
                                // value becomes "US $"; e.g. "USD" is shown as "US $".
                                if (objData.optString("doctorFeeCurrency").contains("Rupees")
                                        || objData.optString("doctorFeeCurrency").contains("PKR")) {
                                    doctorFeeCurrency = "PKR";
                                } else if (objData.optString("doctorFeeCurrency").length() < 1) {
                                    doctorFeeCurrency = "";
                                } else {
                                    doctorFeeCurrency = "US $";
                                }

                                // Must come after doctorConsultingFee and doctorFeeCurrency are
                                // set, because the fee text is built from both.
                                updateBalance();

                                // Specialities, degrees, languages and experience are read from
                                // the top level of the response, not from "data"; a blank value
                                // after trimming shows a placeholder text instead.
                                if (obj.optString("specialities").trim().length() > 0) {
                                    tvSpeciality.setText(obj.optString("specialities").toString());
                                } else {
                                    tvSpeciality.setText("No speciality added");
                                }

                                if (obj.optString("degrees").trim().length() > 0) {
                                    tvDegree.setText(obj.optString("degrees").toString());
                                } else {
                                    tvDegree.setText("No degree added");
                                }

                                if (obj.optString("languageList").trim().length() > 0) {
                                    tvLanguages.setText(obj.optString("languageList").toString());
                                } else {
                                    tvLanguages.setText("No language added");
                                }

                                // Chat is enabled only when doctorPecentage and myDoctor are both
                                // non-zero, and even then only for a logged-in patient.
                                if (objData.optInt("doctorPecentage") == 0 || obj.optInt("myDoctor") == 0) {
                                    tvSendMsg.setEnabled(false);
                                    ivComposeMessage.setImageResource(R.mipmap.message5);
                                    tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                                    tvChat.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                } else {
                                    tvSendMsg.setEnabled(PatientLoginMainActivity.loginFlag);
                                    ivComposeMessage.setImageResource(R.mipmap.message6);
                                    tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.blackColor));
                                    tvChat.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                }

                                // Booking is offered when either schedule count is above zero.
                                if (obj.optInt("radSchedule") > 0 || obj.optInt("clinicSchedule") > 0) {
                                    tvSetAppointment.setEnabled(PatientLoginMainActivity.loginFlag);
                                    ivSetAppointment.setImageResource(R.mipmap.appointment6);
                                    tvAppointment.setTextColor(ContextCompat.getColor(getContext(), R.color.blackColor));
                                    tvAppointment.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                } else {
                                    tvSetAppointment.setEnabled(false);
                                    ivSetAppointment.setImageResource(R.mipmap.appointment5);
                                    tvAppointment.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                                    tvAppointment.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                }

                                if (obj.optString("experience").trim().length() > 0) {
                                    tvExp.setText(obj.optString("experience").toString());
                                } else {
                                    tvExp.setText("No experience added");
                                }


                                // The pen sketch is hidden when it still holds the default prompt
                                // text, is blank, or is the text "null".
                                if (penSketch.contains("This information will be visible to the patients to provide")
                                        || penSketch.trim().length() < 1 || penSketch.trim().equals("null")) {
                                    tvPenSketch.setVisibility(View.GONE);
                                } else {
                                    tvPenSketch.setText(penSketch);
                                }

                                // getLayout returns null if the text view has not been laid out
                                // yet; the "more" link then keeps its current visibility.
                                Layout layout = tvPenSketch.getLayout();
                                if (layout != null) {
                                    int lines = layout.getLineCount();
                                    if (lines > 0) {
                                        // Check the last line and see if it is ellipsized
                                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                        if (ellipsisCount > 0) {
                                            tvPenSketchMore.setVisibility(View.VISIBLE);
                                        } else {
                                            tvPenSketchMore.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // A rating that is not a number throws NumberFormatException; the
                                // outer catch then skips the online state, picture and blocked
                                // checks below.
                                if (objData.optString("ratingAverage").length() > 0) {
                                    ratingDoctor.setRating(Float.parseFloat(objData.optString("ratingAverage")));
                                }

                                // The call button is enabled only when the doctor is online and
                                // the patient is logged in; this also undoes the disabling done in
                                // setLayoutVisibility.
                                if (objData.optInt("isOnline", 0) == 1 && PatientLoginMainActivity.loginFlag) {
                                    isOnline = true;
                                    ivOnline.setImageResource(android.R.drawable.presence_online);
                                    fabInsert.setEnabled(true);
                                    ivSetCall.setImageResource(R.mipmap.call6);
                                    tvCall.setTextColor(ContextCompat.getColor(getContext(), R.color.blackColor));
                                    tvCall.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                                } else {
                                    isOnline = false;
                                    ivOnline.setImageResource(R.drawable.presence_offline);
                                    fabInsert.setEnabled(false);
                                    ivSetCall.setImageResource(R.mipmap.call5);
                                    tvCall.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                                    tvCall.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                }

                                // Reloads the picture from the server data at the 170×150 dp size,
                                // with a placeholder while loading or when no URL is given.
                                if (objData.optString("personMediaURL") != null && objData.optString("personMediaURL").length() > 10) {
                                    String doctorImgURL = objData.optString("personMediaURL").replace(" ", "+");
                                    Picasso.with(getActivity()).load(doctorImgURL).resize(widthPic, heightPic).placeholder(R.drawable.download).into(ivProfile);
                                } else {
                                    ivProfile.setImageResource(R.drawable.download);
                                }

                                // deleted or blocked doctor
                                if (isApproved == 1 || objData.optInt("isBlocked", 0) == 1) {
                                    // This block runs after all the enabling steps above, so a
                                    // deleted or blocked doctor ends up with appointment, chat and
                                    // call all disabled whatever the earlier checks found.
                                    tvSetAppointment.setEnabled(false);
                                    ivSetAppointment.setImageResource(R.mipmap.appointment5);
                                    tvAppointment.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                                    tvAppointment.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                                    tvSendMsg.setEnabled(false);
                                    ivComposeMessage.setImageResource(R.mipmap.message5);
                                    tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                                    tvChat.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                                    isOnline = false;
                                    ivOnline.setImageResource(R.drawable.presence_offline);
                                    fabInsert.setEnabled(false);
                                    ivSetCall.setImageResource(R.mipmap.call5);
                                    tvCall.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                                    tvCall.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                                }
                                // Returns the scroll view to the top after its content has
                                // changed.
                                mainLayout.scrollTo(0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Returns early if the fragment is detached; otherwise the content is
                        // shown with only the argument data filled in.
                        if (getActivity() == null) return;
                        isLoadData = true;
                        setLayoutVisibility();
                        showToast("Check your Internet Connection");
                    }
                });
    }

    /**
     * Sets the fee display from objData. The condition groups as (category 1 or 2, not a doctor,
     * free consultations left) or (corporate, consultations left, category not 3) or discountVideo
     * is -1, because && binds tighter than ||. Example: category 1 with noConsultation 2 shows
     * "1000 " struck through and "Free".
     */
    public void updateBalance() {
        discountVideo = objData.optInt("discountVideo");

        if (objData.optString("doctorConsultingFee").length() > 0
                && !objData.optString("doctorConsultingFee").equals("null")) {
            if ((objData.optInt("category") == 1 || objData.optInt("category") == 2)
                    && ((PatientLoginMainActivity) getActivity()).isDoctor != 1
                    && PatientLoginMainActivity.noConsultation > 0 || (((PatientLoginMainActivity) getActivity()).isCorporate != 0
                    && ((PatientLoginMainActivity) getActivity()).remainedConsultation > 0 && objData.optInt("category") != 3)
                    || discountVideo == -1) {

                tvFee.setText(doctorConsultingFee + " ");
                fee = objData.optInt("doctorConsultingFee") + "" + " " + doctorFeeCurrency;
                tvFee2.setText("Free");
                tvFee.setPaintFlags(tvFee.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvFee2.setVisibility(View.VISIBLE);

            } else {
                // The discount test reads the argument JSON, but the discounted amount shown comes
                // from the profile; with fee 1000 and discount 700 the text is "1000 " struck
                // through, then "700 PKR".
                if (dataDo.optInt("discountVideo") > 0
                        && dataDo.optInt("doctorConsultingFee")
                        != dataDo.optInt("discountVideo")) {

                    tvFee.setText(doctorConsultingFee + " ");
                    fee = objData.optInt("doctorConsultingFee") + "";
                    tvFee2.setText(objData.optInt("discountVideo") + " " + doctorFeeCurrency);
                    tvFee.setPaintFlags(tvFee.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvFee2.setVisibility(View.VISIBLE);

                } else {
                    // No discount, or a discount equal to the fee: the plain fee is shown, e.g.
                    // "1000 PKR", and the strike-through flag is cleared with & ~ in case an
                    // earlier display set it.
                    fee = doctorConsultingFee + " " + doctorFeeCurrency;
                    tvFee.setText(doctorConsultingFee + " " + doctorFeeCurrency);
                    tvFee2.setVisibility(View.GONE);
                    tvFee.setPaintFlags(tvFee.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }
        } else {
            // A missing or "null" fee shows "Not set"; tvFee2 and the strike flag keep whatever
            // they had.
            tvFee.setText("Not set");
        }
    }


    @onClick
    public void tvPenSketchMore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id1) {

                dialog.dismiss();
                dialog.cancel();
            }
        });
        builder.setMessage(penSketch);
        builder.show();
    }

    @onClick
    public void tvSetAppointment() {
        SetAppointment fragment = new SetAppointment();
        Bundle args = new Bundle();

        args.putString("patientLoginID", "" + doctorLoginID);
        args.putString("doctorName", doctorName);
        args.putInt("doctorFee", doctorFee);
        args.putString("doctorProfileURL", doctorProfileURL);
        args.putBoolean("isOnline", isOnline);

        fragment.setArguments(args);

        ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "SetAppointment");
    }

    @onClick
    public void fabInsert() {
        if (((PatientLoginMainActivity) getActivity()).checkPermissions2(false, false, true, true,
                false)) {
            ((PatientLoginMainActivity) getActivity()).isWrite = false;
            ((PatientLoginMainActivity) getActivity()).isRead = false;

            ((PatientLoginMainActivity) getActivity()).isCamera = true;
            ((PatientLoginMainActivity) getActivity()).isAudioPermission = true;

            ((PatientLoginMainActivity) getActivity()).isPhoneCall = false;

            ((PatientLoginMainActivity) getActivity()).checkPermissions();
        } else {
            confirmEmergency();
        }
    }

    /**
     * For category 1 or 2, a non-doctor user with free consultations left first chooses between a
     * free and a paid consultation; any other case goes straight to the paid path with
     * callDialogue(1). The category here comes from the argument JSON.
     */
    public void confirmEmergency() {

        if ((dataDo.optInt("category") == 1 || dataDo.optInt("category") == 2)
                && ((PatientLoginMainActivity) getActivity()).isDoctor != 1
                && PatientLoginMainActivity.noConsultation > 0) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            LayoutInflater inflate = getLayoutInflater();
            View dialoglayout = inflate.inflate(R.layout.immediate_call2, null);

            final AppCompatTextView tvRating = (AppCompatTextView) dialoglayout.findViewById(R.id.tvRating);
            final AppCompatTextView btnVideo = (AppCompatTextView) dialoglayout.findViewById(R.id.btnVideo);
            final AppCompatTextView btnAudio = (AppCompatTextView) dialoglayout.findViewById(R.id.btnAudio);
            final AppCompatTextView btnNo = (AppCompatTextView) dialoglayout.findViewById(R.id.btnNo);

            builder.setView(dialoglayout);
            final android.support.v7.app.AlertDialog dialog21 = builder.create();


            // The layout's audio button serves as the "Free" choice here, passing 0 so the call is
            // not forced to be paid.
            btnAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog21.dismiss();
                    dialog21.cancel();
                    callDialogue(0);

                }
            });

            // The layout's video button serves as the "Paid" choice, passing 1, which
            // createSessionFinal sends as byForcePaid.
            btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog21.dismiss();
                    dialog21.cancel();
                    callDialogue(1);
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog21.dismiss();
                    dialog21.cancel();

                }
            });

            tvRating.setText("Choose your consultation");

            // The minute counts shown on the two choices come from the activity.
            btnAudio.setText("Free (" + ((PatientLoginMainActivity) getActivity()).freeTime + " minutes)");
            btnVideo.setText("Paid (" + ((PatientLoginMainActivity) getActivity()).paidTime + " minutes)");

            dialog21.show();
        } else {
            callDialogue(1);
        }
    }

    /**
     * Asks for audio or video, with whichCall 1 meaning a forced paid call. callFee is fixed
     * before the dialog shows, so createSessionFinal sends the fee chosen here; the audio button
     * passes 1 as onlyAudio and sets the activity's isAudio to 1, and the video button passes 0.
     */
    public void callDialogue(int whichCall) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflate = getLayoutInflater();
        View dialoglayout = inflate.inflate(R.layout.immediate_call2, null);

        final AppCompatTextView tvRating = (AppCompatTextView) dialoglayout.findViewById(R.id.tvRating);
        final AppCompatTextView btnVideo = (AppCompatTextView) dialoglayout.findViewById(R.id.btnVideo);
        final AppCompatTextView btnAudio = (AppCompatTextView) dialoglayout.findViewById(R.id.btnAudio);
        final AppCompatTextView btnNo = (AppCompatTextView) dialoglayout.findViewById(R.id.btnNo);

        builder.setView(dialoglayout);
        final android.support.v7.app.AlertDialog dialog21 = builder.create();

        btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog21.dismiss();
                dialog21.cancel();

                createSessionFinal(1, whichCall);
                ((PatientLoginMainActivity) getActivity()).isAudio = 1;
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog21.dismiss();
                dialog21.cancel();

                createSessionFinal(0, whichCall);
                ((PatientLoginMainActivity) getActivity()).isAudio = 0;
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog21.dismiss();
                dialog21.cancel();
            }
        });

        String rating = "";
        // Grouped as (category 1 or 2, free consultations left, whichCall 0) or (corporate,
        // consultations left, category not 3) or discountVideo -1, using the category from the
        // profile. Example: category 2, noConsultation 3, whichCall 1, not corporate, discount 0
        // gives a paid call with callFee equal to doctorFee.
        if ((category == 1 || category == 2) && PatientLoginMainActivity.noConsultation > 0
                && whichCall == 0 || (((PatientLoginMainActivity) getActivity()).isCorporate != 0
                && ((PatientLoginMainActivity) getActivity()).remainedConsultation > 0 && category != 3) || discountVideo == -1) {
            // The zero holds for this call only (callFee, sent by createSessionFinal); doctorFee
            // keeps the doctor's fee for later calls and the appointment arguments.
            callFee = 0;
            rating = "This consultation will be charged at PKR " + callFee;
        } else {
            callFee = doctorFee;
            rating = "This consultation will be charged at PKR " + doctorFee;
        }
        tvRating.setText(rating);

        btnAudio.setText("Audio Call");
        btnVideo.setText("Video Call");

        dialog21.show();
    }

    /**
     * Starts a call session. byForcePaid carries whichCall and isAudio carries onlyAudio; patient
     * id and name are added only for isRaDApp 1 or 2. A busy value of 2 leads to the balance
     * message, 3 to the refusal message, and any other value rings the doctor; request errors are
     * ignored.
     */
    public void createSessionFinal(int onlyAudio, int whichCall) {
        // Cleared so that a rejection from an earlier attempt does not carry over to this one.
        cancelFlag = false;

        Map<String, Object> params = new HashMap<>();
        params.put("byForcePaid", whichCall);
        params.put("doctorID", doctorLoginID);

        params.put("byPatient", "0");
        params.put("isAudio", onlyAudio);

        if (((PatientLoginMainActivity) getActivity()).isRaDApp == 1) {
            params.put("patientID", PatientLoginMainActivity.doctorLoginID);
            params.put("firstName", ((PatientLoginMainActivity) getActivity()).firstName);
            params.put("lastName", ((PatientLoginMainActivity) getActivity()).lastName);
        } else if (((PatientLoginMainActivity) getActivity()).isRaDApp == 2) {
            params.put("patientID", PatientLoginMainActivity.doctorLoginIDPPP);
            params.put("firstName", PatientLoginMainActivity.patientNamePPP);
            params.put("lastName", "");
        }

        params.put("profilePicture", ((PatientLoginMainActivity) getActivity()).profilePicture);
        // The fee is sent as a string, e.g. "0" for a free call or "700" for a paid one.
        params.put("fee", "" + callFee);

        PatientLoginMainActivity patientMain = (PatientLoginMainActivity) getActivity();
        // Added after the patient fields, so a credential key with the same name replaces them.
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        params.put("deviceDetail", ((PatientLoginMainActivity) getActivity()).getDeviceDetail());
        params.put("networkDetail", ((PatientLoginMainActivity) getActivity()).getNetworkType());
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            params.put("isPatient", 0);
        } else {
            params.put("isPatient", 1);
        }

        params.put("category", category);
        new CallService(Services.mainUrl, "createSessionFinal", true, 1,
                new JSONObject(params), getActivity(),
                new VolleyMethods() {

                    @Override
                    public void onResponse(Object result) {
                        try {
                            JSONObject obj = new JSONObject(result.toString());

                            if (obj.has("description") && obj.get("description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            } else if (obj.has("Description") && obj.get("Description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            }

                            if (PatientLoginMainActivity.tokenExpired) {
                                ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();

                            } else {
                                // The response object itself is kept and given the doctor's names
                                // from the argument JSON, for use by the call screen through
                                // connectCall.
                                sessionData = obj;
                                sessionData.put("salutation", capFirst(dataDo.optString("personSalutatuion")));
                                sessionData.put("firstName", capFirst(dataDo.optString("personFirstName")));
                                sessionData.put("lastName", capFirst(dataDo.optString("personLastName")));

                                if (sessionData.optInt("busy") == 2) {
                                    // Closes any ringing dialog that may still be showing before
                                    // the message appears.
                                    dismissDialogue();
                                    oldMessage(2);

                                } else if (sessionData.optInt("busy") == 3) {
                                    dismissDialogue();
                                    oldMessage(3);

                                } else {
                                    ((PatientLoginMainActivity) getActivity()).timeOfCall = sessionData.optInt("ctime");
                                    ((PatientLoginMainActivity) getActivity()).normalPrescriptionID = sessionData.optInt("last_id");

                                    // The ring tone and dialog start only after the server created
                                    // the session; the call time and last_id have already been
                                    // stored on the activity.
                                    CallDialogue(onlyAudio);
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

    /**
     * Type 2 explains a low balance and offers "Make a Deposit", which opens the payment screen,
     * plus Cancel; type 3 says this doctor cannot be called and has only OK. Any other type shows
     * an OK button with no message.
     */
    public void oldMessage(int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        builder.setCancelable(false);
        builder.setPositiveButton(type == 2 ? "Make a Deposit" : "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
                dialog.cancel();

                if (type == 2) {
                    ((PatientLoginMainActivity) getActivity()).startFragment(new BillingPayment(), "BillingPayment");
                }
            }
        });

        if (type == 2) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            });
        }

        if (type == 2) {
            builder.setMessage("Sorry! Your account has insufficient balance for this call");
        } else if (type == 3) {
            builder.setMessage("You cannot call this doctor");
        }

        builder.show();
    }

    /**
     * Low-balance message using a custom layout; the dialog can be closed only through its OK
     * text.
     */
    public void oldMessage2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialoge_app_old_verion, null);

        builder.setCancelable(false);

        final AppCompatTextView tvOK = (AppCompatTextView) dialogView.findViewById(R.id.tvOK);
        final AppCompatTextView tvMsg = (AppCompatTextView) dialogView.findViewById(R.id.tvMsg);
        tvMsg.setText("Sorry! You do not have enough balance to make this call." +
                " Please visit Payment Methods in the menu to top up your account.");

        builder.setView(dialogView);
        final Dialog dialogForMessage = builder.create();
        dialogForMessage.show();

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForMessage.dismiss();
                dialogForMessage.cancel();
            }
        });
    }

    /**
     * Shows the non-cancelable ringing dialog and starts the looping tone. The dialog stays up
     * until the timeout fires, the patient rejects, or dismissDialogue or cancelCall runs;
     * connectCall does not close it.
     */
    public void CallDialogue(int audio) {
        ((PatientLoginMainActivity) getActivity()).isPatientCancelledCall = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialogue_call_outgoing2, null);
        final AppCompatImageView ivProfile = (AppCompatImageView) dialogView.findViewById(R.id.ivProfile);
        final AppCompatImageView btnReject = (AppCompatImageView) dialogView.findViewById(R.id.btnReject);

        final AppCompatTextView tvName = (AppCompatTextView) dialogView.findViewById(R.id.tvName);
        final AppCompatTextView tvAudio = (AppCompatTextView) dialogView.findViewById(R.id.tvAudio);
        // Kept in a field so code outside this method can reach the top text of the ringing
        // dialog.
        tvTop = (AppCompatTextView) dialogView.findViewById(R.id.tvTop);

        tvName.setText(doctorName);

        if (audio == 1) {
            tvAudio.setText("Ring a Doctor Audio Call");
        } else {
            tvAudio.setText("Ring a Doctor Video Call");
        }

        // The previous player is released before a new one is created so two tones never overlap;
        // this is the only place a player is released.
        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(getActivity(), R.raw.call);
        player.setLooping(true);
        player.start();

        // The picture URL from the arguments is loaded at 500×500 dp, with a placeholder when it
        // is missing or too short.
        if (doctorProfileURL != null && doctorProfileURL.length() > 10) {
            Picasso.with(getActivity()).load(doctorProfileURL).resize(widthPic2, heightPic2).placeholder(R.drawable.download).into(ivProfile);
        } else {
            ivProfile.setImageResource(R.drawable.download);
        }

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing if the dialog was already closed and set to null. Otherwise it
                // treats the doctor as unreachable: it closes the dialog, stops the tone, marks
                // the doctor offline, shows the offline message and reports no response for this
                // doctor id.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                    dialog.hide();
                    dialog = null;

                    player.stop();

                    isOnline = false;
                    ivOnline.setImageResource(R.drawable.presence_offline);
                    fabInsert.setEnabled(false);
                    ivSetCall.setImageResource(R.mipmap.call5);
                    tvCall.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                    tvCall.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                    showMessageDialogue();

                    ((PatientLoginMainActivity) getActivity()).patientCallNoResponse(PatientLoginMainActivity.doctorLoginID, 0, 1, 1, Integer.parseInt(doctorLoginID));
                }
            }
        };
        // 15000 ms, so the doctor has 15 seconds to answer before the timeout runs.
        handler.postDelayed(runnable, 15000);

        // Rejecting sets both cancel flags, tells the server through btnCancelCall, closes the
        // dialog and tone, and removes the timeout so it cannot also report no response.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelFlag = true;
                ((PatientLoginMainActivity) getActivity()).isPatientCancelledCall = true;
                // Reads sessionData, which createSessionFinal set before this dialog was shown.
                btnCancelCall();

                dialog.dismiss();
                dialog.cancel();
                dialog.hide();
                dialog = null;

                player.stop();

                handler.removeCallbacks(runnable);
                handler = null;
            }
        });
    }

    /**
     * Closes the ringing dialog without any message; it does nothing when no dialog is showing. It
     * relies on handler being non-null whenever dialog is showing, which holds because
     * CallDialogue sets both and the closing paths clear both.
     */
    public void dismissDialogue() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog.hide();
            dialog = null;

            player.stop();

            handler.removeCallbacks(runnable);
            handler = null;
        }
    }

    /**
     * Opens the call screen with the session JSON and the doctor id under "patientLoginID";
     * sessionData must already be set.
     */
    public void connectCall() {
        Bundle args = new Bundle();
        args.putString("sessionData", sessionData.toString());
        args.putString("patientLoginID", doctorLoginID);

        TestOpenTok fragment = new TestOpenTok();
        fragment.setArguments(args);

        ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "TestOpenTok");
    }

    /**
     * Handles a rejection by the doctor: it closes any ringing dialog, shows the rejection message
     * with the contact number appended, and sends the same no-response report as the timeout.
     */
    public void cancelCall() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog.hide();
            dialog = null;

            player.stop();

            handler.removeCallbacks(runnable);
            handler = null;
        }

        showMessageBox("Sorry, Doctor has rejected the Call.");
        ((PatientLoginMainActivity) getActivity()).patientCallNoResponse(PatientLoginMainActivity.doctorLoginID, 0, 1, 1, Integer.parseInt(doctorLoginID));
    }

    /**
     * Tells the server the caller cancelled, using patientID and last_id from the session
     * response; the reply is checked only for an invalid token and errors are ignored.
     */
    public void btnCancelCall() {
        Map<String, Object> params = new HashMap<>();
        params.put("doctorID", doctorLoginID);
        params.put("patientID", sessionData.optInt("patientID"));
        params.put("prescriptionID", sessionData.optInt("last_id"));
        params.put("byPatient", "0");

        PatientLoginMainActivity patientMain = (PatientLoginMainActivity) getActivity();
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "callCancelledByCaller", true, 1,
                new JSONObject(params), getActivity(),
                new VolleyMethods() {

                    @Override
                    public void onResponse(Object result) {
                        try {
                            JSONObject obj = new JSONObject(result.toString());

                            if (obj.has("description") && obj.get("description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            } else if (obj.has("Description") && obj.get("Description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            }

                            if (PatientLoginMainActivity.tokenExpired) {
                                ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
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
     * Loads the first page of reviews. The response hides the spinner, turns the "data" array into
     * a list of maps with Gson, keeps at most five and fills the list. A missing array throws into
     * the catch after the spinner is hidden, and a network error leaves the spinner running.
     */
    public void GetDoctorReviewsLambda() {
        Map<String, Object> params = new HashMap<>();
        params.put("page", pageMyDoctor);
        params.put("doctorID", doctorLoginID);

        PatientLoginMainActivity patientMain = (PatientLoginMainActivity) getActivity();
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getReviews", false, 1,
                new JSONObject(params), getActivity(),
                new VolleyMethods() {

                    @Override
                    public void onResponse(Object result) {
                        try {
                            JSONObject obj = new JSONObject(result.toString());

                            if (obj.has("description") && obj.get("description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            } else if (obj.has("Description") && obj.get("Description").toString().equals("Invalid token")) {
                                PatientLoginMainActivity.tokenExpired = true;
                            }

                            if (PatientLoginMainActivity.tokenExpired) {
                                ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();

                            } else {
                                progressBarReviews.setVisibility(View.GONE);

                                myDoctorData = new ArrayList<HashMap<String, Object>>();
                                Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                                }.getType();
                                ArrayList<HashMap<String, Object>> videoList = new Gson().fromJson(obj.getJSONArray("data").toString(), listType);

                                // Keeps at most five reviews: eight returned gives five, three
                                // gives three, none gives an empty list that hides the view.
                                int size = 5;
                                if (videoList.size() < 5) {
                                    size = videoList.size();
                                }

                                for (int k = 0; k < size; k++) {
                                    myDoctorData.add(videoList.get(k));
                                }

                                FillAllDoctorList();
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
     * Binds the kept reviews to the recycler view, hiding it when there are none and showing the
     * "more" link when five were kept.
     */
    void FillAllDoctorList() {

        // Lets the list scroll together with the outer ScrollView instead of on its own.
        recyclerViewAllDoctors.setNestedScrollingEnabled(false);
        if (myDoctorData.size() == 0) {
            recyclerViewAllDoctors.setVisibility(View.GONE);
        } else {
            recyclerViewAllDoctors.setVisibility(View.VISIBLE);
        }

        if(myDoctorData.size() >= 5) {
            tvReviewMore.setVisibility(View.VISIBLE);
        }

        RecyclerAdapterWithInterface adapter = new RecyclerAdapterWithInterface(getActivity(), myDoctorData
                , R.layout.custom_doctor_reviews2, new FillAdapter() {
            @Override
            public void setonBindRecyclerView(RecyclerView.ViewHolder holder, final int position1) {
                ViewHolder mainHolder = (ViewHolder) holder;
                JSONObject j = null;

                try {
                    // The map is turned back into JSON. Gson reads JSON numbers into a map as
                    // doubles, so a star count of 4 becomes the text "4.0", which Float.parseFloat
                    // still reads as 4.
                    j = new JSONObject(new Gson().toJson(myDoctorData.get(position1), Map.class));

                    String salutatuion = "";
                    if (j.optString("personSalutatuion").length() > 1
                            && !j.optString("personSalutatuion").equals("null")) {
                        salutatuion = capFirst(j.optString("personSalutatuion")) + " ";
                    }

                    String fullName = "";
                    if (j.optString("personMiddleName").length() > 0
                            && !j.optString("personMiddleName").equals("null")
                            && !j.optString("personMiddleName").equals("undefined")) {
                        fullName = salutatuion + capFirst(j.optString("personFirstName")) + " "
                                + capFirst(j.optString("personMiddleName")) + " "
                                + capFirst(j.optString("personLastName"));
                    } else {
                        fullName = salutatuion + capFirst(j.optString("personFirstName")) + " " + capFirst(j.optString("personLastName"));
                    }

                    // Uses a circular picture when a URL of more than ten characters exists;
                    // otherwise a drawable made from the first name.
                    if (j.optString("personMediaURL") != null && j.optString("personMediaURL").length() > 10) {
                        String doctorImgURL = j.optString("personMediaURL").replace(" ", "+");
                        Picasso.with(getActivity()).load(doctorImgURL).placeholder(R.drawable.download).transform(new CircleTransformation()).into(mainHolder.vhImageViews.get(getString(R.string.ivLabel)));
                    } else {
                        mainHolder.vhImageViews.get(getString(R.string.ivLabel)).setImageDrawable(getTextDrawable(j.optString("personFirstName")));
                    }

                    String time = "";
                    String date = "";

                    // The timestamp is cut by position: characters 0–9 give the date and 11–18 the
                    // time, so once it is longer than ten characters it must have at least
                    // nineteen.
                    if (j.optString("prescriptionDateModified").length() > 10) {
                        time = j.optString("prescriptionDateModified").substring(11, 19);
                        date = j.optString("prescriptionDateModified").substring(0, 10);
                    }

                    mainHolder.vhTextViews.get(getString(R.string.tvReceived)).setText(convertTime(time, true) + " on " + convertDate(date));
                    mainHolder.vhTextViews.get(getString(R.string.tvName)).setText(fullName);

                    // The comment text is set only when it is non-empty and not "undefined".
                    if (j.optString("prescriptionCommentsByPatient").length() > 0
                            && !j.optString("prescriptionCommentsByPatient").trim().equalsIgnoreCase("undefined")) {
                        mainHolder.vhTextViews.get(getString(R.string.tvRating1)).setText(capFirst(j.optString("prescriptionCommentsByPatient")));
                    }

                    if (j.optString("prescriptionStarsByPatient").length() > 0) {
                        mainHolder.vhRatingBar.get(getString(R.string.tvRating2)).setRating(Float.parseFloat(j.optString("prescriptionStarsByPatient")));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A grid with one span, which lays the reviews out as a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerViewAllDoctors.setLayoutManager(layoutManager);
        recyclerViewAllDoctors.setAdapter(adapter);
    }

    /**
     * Builds the review rows by hand inside reviewsLayout, with a thin line after each row. It
     * shows a toast and returns when no reviews were loaded; it adds rows on each call without
     * removing earlier ones, and shows the "more" link when at least five reviews are held.
     */
    void FillDoctorReviewsList() {
        if (myDoctorData == null) {
            showToast("Check your Internet Connection");
            return;
        }

        int size = 5;
        if (myDoctorData.size() < 5) {
            size = myDoctorData.size();
        } else {
            tvReviewMore.setVisibility(View.VISIBLE);
        }

        for (int k = 0; k < size; k++) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.custom_doctor_reviews2, null, false);
            JSONObject j;
            try {
                // The "Reviews" heading is shown as soon as one row is being built.
                tvReview.setVisibility(View.VISIBLE);
                j = new JSONObject(new Gson().toJson(myDoctorData.get(k), Map.class));

                String salutatuion = "";
                if (j.optString("personSalutatuion").length() > 1
                        && !j.optString("personSalutatuion").equals("null")) {
                    salutatuion = capFirst(j.optString("personSalutatuion")) + " ";
                }

                String fullName = "";
                if (j.optString("personMiddleName").length() > 0
                        && !j.optString("personMiddleName").equals("null")
                        && !j.optString("personMiddleName").equals("undefined")) {
                    fullName = salutatuion + capFirst(j.optString("personFirstName")) + " "
                            + capFirst(j.optString("personMiddleName")) + " "
                            + capFirst(j.optString("personLastName"));
                } else {
                    fullName = salutatuion + capFirst(j.optString("personFirstName")) + " " + capFirst(j.optString("personLastName"));
                }

                if (j.optString("personMediaURL") != null && j.optString("personMediaURL").length() > 10) {
                    String doctorImgURL = j.optString("personMediaURL").replace(" ", "+");
                    Picasso.with(getActivity()).load(doctorImgURL).placeholder(R.drawable.download).transform(new CircleTransformation()).into(((AppCompatImageView) v.findViewById(R.id.vhImageView_0)));
                } else {
                    ((AppCompatImageView) v.findViewById(R.id.vhImageView_0)).setImageDrawable(getTextDrawable(j.optString("personFirstName")));
                }

                String time = "";
                String date = "";
                if (j.optString("prescriptionDateModified").length() > 10) {
                    time = j.optString("prescriptionDateModified").substring(11, 19);
                    date = j.optString("prescriptionDateModified").substring(0, 10);
                }

                ((AppCompatTextView) v.findViewById(R.id.vhTextView_1)).setText(convertTime(time, true) + " on " + convertDate(date));
                ((AppCompatTextView) v.findViewById(R.id.vhTextView_0)).setText(fullName);

                if (j.optString("prescriptionCommentsByPatient").length() > 0
                        && !j.optString("prescriptionCommentsByPatient").trim().equalsIgnoreCase("undefined")) {
                    ((AppCompatTextView) v.findViewById(R.id.vhTextView_3)).setText(j.optString("prescriptionCommentsByPatient"));
                }

                if (j.optString("prescriptionStarsByPatient").length() > 0) {
                    ((AppCompatRatingBar) v.findViewById(R.id.vhRatingBar_0)).setRating(Float.parseFloat(j.optString("prescriptionStarsByPatient")));
                }

                reviewsLayout.addView(v);

                View line = new View(getActivity());
                // The separator is one pixel high, not one dp, and spans the full width.
                line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.mdtp_line_dark));
                reviewsLayout.addView(line);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Set to true by both the success and the error handler of the profile request.
     */
    boolean isLoadData = false;
    /**
     * Reveals the content once the profile request has finished. For a logged-in patient it
     * disables the call button first; on success the online check later turns it back on if the
     * doctor is online, and on error it stays off.
     */
    public void setLayoutVisibility() {

        if (isLoadData) {
            if (PatientLoginMainActivity.loginFlag) {
                fabInsert.setEnabled(false);
            }

            centerProgressCard.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offline notice shown by the ringing timeout. The local dialog here hides the dialog field,
     * so closing it does not affect the ringing dialog.
     */
    public void showMessageDialogue() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        LayoutInflater inflate = getActivity().getLayoutInflater();
        View dialoglayout = inflate.inflate(R.layout.dialogue_emergency, null);

        final AppCompatTextView tvMessage = (AppCompatTextView) dialoglayout.findViewById(R.id.tvMessage);
        final AppCompatTextView btnRate = (AppCompatTextView) dialoglayout.findViewById(R.id.btnRate);

        builder.setView(dialoglayout);
        final android.support.v7.app.AlertDialog dialog = builder.create();

        tvMessage.setText("The doctor appears to be offline at the moment. Please call back later or leave a message.");

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * Rejection notice: it closes any previous notice, appends the contact number text, and shows
     * a dialog that cannot be cancelled; its button closes the notice and opens the booking screen
     * with the same arguments as tvSetAppointment. Nothing is shown if the fragment is detached.
     */
    public void showMessageBox(String message) {
        if (dialog4 != null && dialog4.isShowing()) {
            dialog4.cancel();
            dialog4.dismiss();
        }

        if (getActivity() != null) {
            message += " " + PatientLoginMainActivity.mobileNumberMsg;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            LayoutInflater inflate = getActivity().getLayoutInflater();
            View dialoglayout = inflate.inflate(R.layout.dialogue_emergency, null);

            final AppCompatTextView tvMessage = (AppCompatTextView) dialoglayout.findViewById(R.id.tvMessage);
            final AppCompatTextView btnRate = (AppCompatTextView) dialoglayout.findViewById(R.id.btnRate);

            builder.setView(dialoglayout);
            dialog4 = builder.create();
            dialog4.setCancelable(false);

            tvMessage.setText(message);
            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (dialog4 != null && dialog4.isShowing()) {
                            dialog4.cancel();
                            dialog4.dismiss();

                            SetAppointment fragment = new SetAppointment();
                            Bundle args = new Bundle();

                            args.putString("patientLoginID", "" + doctorLoginID);
                            args.putString("doctorName", doctorName);
                            args.putInt("doctorFee", doctorFee);
                            args.putString("doctorProfileURL", doctorProfileURL);
                            args.putBoolean("isOnline", isOnline);

                            fragment.setArguments(args);

                            ((PatientLoginMainActivity) getActivity()).startFragment(fragment, "SetAppointment");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog4.show();
        }
    }
}

/*
 * Shows a patient's profile to the logged-in doctor and lets the doctor message, call, block or
 * unblock that patient. onCreateView resolves the patient id from the arguments, loads two tab
 * fragments into a child container and requests the patient's personal information; setLayout then
 * fills the header and the name, photo URL and block flag that the rest of the class reads. A call
 * runs as a chain: confirmCall asks for video or audio, makeCall posts the session request and
 * stores the reply in sessionData, and CallDialogue shows a ringing dialog with a looping sound
 * and a timeout. The dialog, player, handler and runnable fields belong to that one ringing
 * session, and each teardown path (reject button, timeout, dismissDialogue, cancelCall) stops and
 * clears them together, while connectCall moves on to the call screen using sessionData.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class PatientDetail extends ParentFragment {

    @view
    View vUserProfileRoot;
    @view
    ImageView ivUserProfilePhoto;

    @view
    View vUserDetails;
    @view
    TabLayout tlUserProfileTabs;
    @view
    Button btnFollow;
    @view
    public AppCompatTextView tvFirst;
    @view
    public AppCompatTextView tvSecond;
    @view
    public AppCompatTextView tvName;
    @view
    public LinearLayout fabInsert;
    @view
    public LinearLayout tvSendMsg, tvSetAppointment,tvSetBlock;
    @view
    public AppCompatImageView ivProfile, ivComposeMessage, ivSetCall, ivBlock;
    @view
    public AppCompatTextView tvChat, tvCall, tvBlock;
    @view
    public ProgressBar progressBar;
    @view
    public RelativeLayout mainLayout;
    @view
    public ScrollView scrollView;
    @view
    public LinearLayout connectLayout;

    @view
    public AppCompatTextView tvDOB, tvGender, tvMaritalStatus;


    private int avatarSize;
    /**
     * patientLoginID comes from the arguments or from a positive id passed to makeCall and is kept
     * as text; tvSendMsg parses it as a number, and doctorLoginID is later passed through
     * Integer.parseInt when a call goes unanswered or is rejected.
     */
    public String patientLoginID = "", doctorLoginID = "";
    /**
     * Stays true only until the first onCreateView; after that, showing the fragment again returns
     * the cached mFragView without re-inflating, re-reading arguments or re-fetching the profile.
     */
    public boolean viewCreated = true;
    /**
     * isCallOngoing is set from the isCallVisible argument; callCancel is reset by makeCall and
     * set to true only by the reject button of the ringing dialog.
     */
    public boolean isCallOngoing = false, callCancel = false;
    /**
     * Holds the "data" object of the personal-information reply; it stays null until that reply
     * arrives, which is why makeCall checks it before reading names from it.
     */
    public JSONObject userData = null;
    /**
     * The createSessionFinal reply with names added; connectCall and btnCancelCall read it, so
     * they depend on a successful makeCall having run first.
     */
    JSONObject sessionData;
    /**
     * player, dialog, handler and runnable are created together in CallDialogue and are stopped,
     * released and cleared together by each path that ends the ringing.
     */
    public MediaPlayer player;
    public AlertDialog dialog;
    public Handler handler;
    public Runnable runnable;
    /**
     * Points at the top text of the most recent ringing dialog and is reassigned each time
     * CallDialogue inflates a new one.
     */
    public AppCompatTextView tvTop;
    /**
     * Both are filled by setLayout; until the profile loads they stay empty, so a ringing dialog
     * shown earlier has a blank name and the default picture.
     */
    String patientName = "", patientMediaURl = "";
    /**
     * Mirrors the server's isBlocked flag and chooses both the confirmation text and the endpoint
     * (block or unblock) in the blocking flow.
     */
    public boolean isBlocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Everything in this block runs once per fragment instance; later calls only reset the
        // back icon and return the cached view.
        if(viewCreated) {
            mFragView = inflater.inflate(R.layout.patient_detail2, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            doctorLoginID = PatientLoginMainActivity.doctorLoginID;

            avatarSize = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);

            isCallOngoing = false;

            // patientID2 takes priority over patientLoginID; only the patientLoginID route hides
            // the content and shows the progress bar until getPatientPersonalInformation responds.
            if(getArguments() != null && getArguments().getString("patientID2") != null){
                patientLoginID = getArguments().getString("patientID2");
            }
            else if(getArguments() != null && getArguments().getString("patientLoginID") != null){
                patientLoginID = getArguments().getString("patientLoginID");

                connectLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            // getInt returns 0 for a missing key, so only an explicit 1 hides the content here.
            if(getArguments() != null && getArguments().getInt("isCallVisible") == 1){
                isCallOngoing = true;

                connectLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Runs after patientLoginID is resolved because setupTabs copies that id into the
            // first tab's arguments.
            setupTabs();
            SetData();

            // Opens the video/audio prompt at once; -1 keeps the patientLoginID already resolved,
            // since makeCall only overrides the id when it is positive.
            if(getArguments() != null && getArguments().getInt("isCallAutomaticConnect") == 1){
                confirmCall(-1);
            }

            viewCreated = false;
        }

        ((ParentActivity)getActivity()).setBackIcon(true);

        return mFragView;
    }


    @onClick
    public void tvSendMsg(){

        DoctorTabChatMore moreTab = new DoctorTabChatMore();
        Bundle bundle = new Bundle();

        bundle.putString("newMessage","1");
        bundle.putString("URL",patientMediaURl);
        // The patient's numeric id is stored under the key doctorLoginID in the chat fragment's
        // arguments.
        bundle.putInt("doctorLoginID",Double.valueOf(Double.parseDouble(patientLoginID)).intValue());
        // Taken from the header, which is empty until setLayout has filled it.
        bundle.putString("name",tvName.getText().toString());

        moreTab.setArguments(bundle);
        ((PatientLoginMainActivity)getActivity()).startFragment(moreTab,"DoctorTabChatMore");
    }

    @onClick
    public void fabInsert() {
        confirmCall(-1);
    }


    /**
     * patientId of -1 means keep the current patientLoginID. byForcePaid is set to 1 on the
     * activity before the prompt, so it stays 1 even if the doctor picks No.
     */
    public void confirmCall(final int patientId) {

        ((PatientLoginMainActivity)getActivity()).byForcePaid = 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the prompt closes only through one of its three buttons.
        builder.setCancelable(false);

        builder.setPositiveButton("Video", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                dialog.cancel();

                // Video sends isAudio 0. The request is asynchronous, so the activity's isAudio is
                // already assigned when the response handler in makeCall runs.
                makeCall(patientId,0);
                ((PatientLoginMainActivity)getActivity()).isAudio = 0;
            }
        });

        builder.setNegativeButton("Audio", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                dialog.cancel();

                // Audio sends isAudio 1, the value CallDialogue also uses to label the ringing
                // dialog.
                makeCall(patientId,1);
                ((PatientLoginMainActivity)getActivity()).isAudio = 1;
            }
        });

        builder.setNeutralButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                dialog.cancel();
            }
        });

        builder.setMessage("Are you sure you wish to proceed?");
        builder.show();
    }


    /**
     * Builds the session-request body from this patient, the activity's caller details and the fee
     * rules below, then posts it; only a reply that passes the token check reaches CallDialogue or
     * the low-balance message.
     */
    public void makeCall(int patientId,final int isAudio){

        // Only a positive id replaces the field; for example makeCall(37, 1) sets patientLoginID
        // to "37", while makeCall(-1, 1) keeps the current value.
        if(patientId > 0){ this.patientLoginID = patientId + ""; }

        callCancel = false;

        // This method only ever sets the static flag to true, so once set it also affects later
        // calls until other code clears it.
        if(getArguments() != null && getArguments().getInt("isImmediate") == 1){
            PatientLoginMainActivity.isImmediateCallFromDoctor = true;
        }

        HashMap<String, Object> obj = new HashMap<>();
        obj.put("doctorID", PatientLoginMainActivity.doctorLoginID);
        obj.put("patientID", this.patientLoginID);
        obj.put("byPatient", "1");
        obj.put("isAudio", isAudio);
        obj.put("salutation",((PatientLoginMainActivity)getActivity()).salutationSend2);
        obj.put("firstName", ((PatientLoginMainActivity)getActivity()).firstName);
        obj.put("lastName", ((PatientLoginMainActivity)getActivity()).lastName);
        obj.put("profilePicture",((PatientLoginMainActivity)getActivity()).profilePicture);

        // Immediate calls send fee "0" when the static free flag is set and "500" otherwise; any
        // other call sends the activity's doctorConsultingFee in string form.
        if(PatientLoginMainActivity.isImmediateCallFromDoctor) {
            if (PatientLoginMainActivity.isImmediateCallFree) {
                obj.put("fee", "0");
            }
            else {
                obj.put("fee", "500");
            }
        }
        else{
            obj.put("fee", ((PatientLoginMainActivity)getActivity()).doctorConsultingFee+"");
        }

        // network, androidVersion and device are sent empty; the actual device and network details
        // go under deviceDetail and networkDetail below.
        obj.put("network","");
        obj.put("androidVersion","");
        obj.put("device","");

        // getInt returns 0 when isFree is missing, and 0 passes the >= 0 test, so isFreeCall is
        // sent as 0 in that case; only a negative value leaves it out.
        if(getArguments() != null && getArguments().getInt("isFree") >= 0){ obj.put("isFreeCall",getArguments().getInt("isFree")); }
        if(PatientLoginMainActivity.isImmediateCallFromDoctor) {
            obj.put("isImmediate",1);
        }

        // putAll overwrites any keys above with the same name, while the keys put after it
        // overwrite the credentials map in turn.
        obj.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        obj.put("deviceDetail",((PatientLoginMainActivity)getActivity()).getDeviceDetail());
        obj.put("networkDetail",((PatientLoginMainActivity)getActivity()).getNetworkType());
        // isPatient is the inverse of the activity's isDoctor flag: 1 gives 0, anything else gives
        // 1.
        if(((PatientLoginMainActivity)getActivity()).isDoctor == 1){ obj.put("isPatient",0); }
        else{ obj.put("isPatient",1); }
        obj.put("category",((PatientLoginMainActivity)getActivity()).category);

        new CallService(Services.mainUrl, "createSessionFinal", true, 1, new JSONObject(obj), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject rootObject = new JSONObject(response.toString());

                    // The token error may arrive under either key casing. tokenExpired is static,
                    // so once any request has set it, this check stops every later response at the
                    // invalid-token message.
                    if( rootObject.has("description") && rootObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if( rootObject.has("Description") && rootObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if(PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    sessionData = rootObject;

                    // The server's names are replaced with the loaded profile's first and last
                    // names, or empty strings when userData has not arrived yet.
                    sessionData.put("salutation","");
                    sessionData.put("firstName",userData != null ? capFirst(userData.optString("personFirstName")) : "");
                    sessionData.put("lastName",userData != null ? capFirst(userData.optString("personLastName")) : "");
                    // busy == 2: the patient's balance is too low for the call
                    if(sessionData.optInt("busy") == 2){

                        // dismissDialogue does nothing when no ringing dialog is showing, so this
                        // is harmless before the first call.
                        dismissDialogue();

                        oldMessage();
                    }
                    else{

                        ((PatientLoginMainActivity)getActivity()).timeOfCall = sessionData.optInt("ctime");
                        ((PatientLoginMainActivity)getActivity()).normalPrescriptionID = sessionData.optInt("last_id");

                        CallDialogue(isAudio);
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON is only logged, and neither dialog appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Shows a single-button message dialog telling the doctor the patient's balance is too low;
     * the reused layout's OK button closes it.
     */
    public void oldMessage(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialoge_app_old_verion, null);
        builder.setCancelable(false);

        final AppCompatTextView okBtn   = (AppCompatTextView) dialogView.findViewById(R.id.tvOK);
        final AppCompatTextView tvMsg   = (AppCompatTextView) dialogView.findViewById(R.id.tvMsg);

        tvMsg.setText("The patient does not have enough balance at this moment. Please try again later.");

        builder.setView(dialogView);
        final Dialog dialog = builder.create();
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                dialog.cancel();
            }
        });
    }



    /**
     * Opens the ringing dialog for an outgoing call: it clears the activity's
     * isDoctorCancelledCall, starts a looping ring sound and arms the timeout that ends the
     * attempt if it is still showing.
     */
    public void CallDialogue(int isAudio) {

        ((PatientLoginMainActivity)getActivity()).isDoctorCancelledCall = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);

        View dialogView      = getActivity().getLayoutInflater().inflate(R.layout.dialogue_call_outgoing2, null);

        // These locals shadow the fragment's fields of the same name and refer to views inside the
        // dialog, not to the profile screen.
        final AppCompatImageView ivProfile   = (AppCompatImageView) dialogView.findViewById(R.id.ivProfile);
        final AppCompatImageView btnReject   = (AppCompatImageView) dialogView.findViewById(R.id.btnReject);

        final AppCompatTextView tvName      = (AppCompatTextView) dialogView.findViewById(R.id.tvName);
        final AppCompatTextView tvAudio     = (AppCompatTextView) dialogView.findViewById(R.id.tvAudio);

        tvTop     = (AppCompatTextView) dialogView.findViewById(R.id.tvTop);

        tvName.setText(patientName);

        if(isAudio == 1){
            tvAudio.setText("Ring a Doctor Audio Call");
        }
        else{
            tvAudio.setText("Ring a Doctor Video Call");
        }

        // Loops until one teardown path calls stop and release; the player is not reused after
        // release, and the next call creates a new one.
        player = MediaPlayer.create(getActivity(), R.raw.call);
        player.setLooping(true);
        player.start();

        // URLs of ten characters or fewer, including the empty default, count as missing and fall
        // back to the bundled patient image.
        if(patientMediaURl != null && patientMediaURl.length() > 10){
            Picasso.with(getActivity()).load(patientMediaURl).into(ivProfile);
        }
        else{
            ivProfile.setImageResource(R.drawable.patient);
        }

        builder.setView(dialogView);
        // Kept in the field so dismissDialogue, cancelCall and the timeout can find and close the
        // same dialog.
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flags are set before the server request so other code sees the cancellation
                // at once; btnCancelCall relies on sessionData, which makeCall stored before
                // opening this dialog.
                callCancel = true;
                ((PatientLoginMainActivity)getActivity()).isDoctorCancelledCall = true;
                btnCancelCall();

                dialog.dismiss();
                dialog.cancel();
                dialog.hide();
                // Nulling the field makes the timeout runnable's null check skip its work if it
                // still runs.
                dialog = null;
                player.stop();
                player.release();
                // The pending timeout is removed before the handler reference is dropped,
                // otherwise it would still fire after a rejection.
                handler.removeCallbacks(runnable);
                handler = null;
            }
        });

        // Give up on the call if nobody answers within 15 seconds
        handler    = new Handler();
        // Does work only if the dialog is still showing, so a call already rejected, dismissed or
        // cancelled does nothing here; otherwise it closes the ringing state, shows a toast and
        // reports the missed call for this patient and doctor.
        runnable = new Runnable() {
             public void run() {
                if(dialog != null && dialog.isShowing()) {

                    dialog.dismiss();
                    dialog.cancel();
                    dialog.hide();
                    dialog = null;
                    player.stop();
                    player.release();
                    showToast("Patient is not available at the moment");
                    ((PatientLoginMainActivity) getActivity()).patientCallNoResponse(patientLoginID, 0, 0, 1, Integer.parseInt(doctorLoginID));
                }
              }
        };
        // Delay in milliseconds, so 15000 gives the patient fifteen seconds to answer.
        handler.postDelayed(runnable, 15000);
    }


    /**
     * Same teardown as the reject button, without the server request or flags; it does nothing
     * when no dialog is showing, so it can be called in any state.
     */
    public void dismissDialogue(){

        if(dialog != null && dialog.isShowing()) {

            dialog.dismiss();
            dialog.cancel();
            dialog.hide();
            player.stop();
            player.release();
            dialog = null;
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }


    /**
     * Passes the session reply as a JSON string plus the doctor id to the call screen; the back
     * stack is cleared first so going back from the call does not return to this profile.
     */
    public void connectCall(){

        Bundle bundle = new Bundle();
        bundle.putString("sessionData",sessionData.toString());
        bundle.putString("doctorLoginID",doctorLoginID);

        TestOpenTok openTok = new TestOpenTok();
        openTok.setArguments(bundle);

        ((PatientLoginMainActivity)getActivity()).clearBackStack();
        ((PatientLoginMainActivity) getActivity()).replaceFragment(openTok, "TestOpenTok");
    }



    /**
     * Ends the ringing state if it is still showing, but the toast and the missed-call report
     * always run, even when no dialog was open.
     */
    public void cancelCall() {

        if(dialog != null && dialog.isShowing()) {

            dialog.dismiss();
            dialog.cancel();
            dialog.hide();
            player.stop();
            player.release();
            dialog = null;
            handler.removeCallbacks(runnable);
            handler = null;
        }

        showToast("Sorry, Patient has rejected the Call");
        ((PatientLoginMainActivity) getActivity()).patientCallNoResponse(patientLoginID, 0, 0, 1,Integer.parseInt(doctorLoginID));
    }



    /**
     * Tells the server the caller hung up; optInt gives 0 for missing patientID or last_id, so
     * both are always sent as numbers.
     */
    public void btnCancelCall(){

        HashMap<String, Object> obj = new HashMap<>();
        obj.put("doctorID",doctorLoginID);
        obj.put("patientID",sessionData.optInt("patientID"));
        obj.put("prescriptionID",sessionData.optInt("last_id"));
        obj.put("byPatient","1");
        obj.putAll(PatientLoginMainActivity.dataForCredentialsApproval);


        new CallService(Services.mainUrl, "callCancelledByCaller", true, 1, new JSONObject(obj), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject rootObject = new JSONObject(response.toString());

                    if( rootObject.has("description") && rootObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if( rootObject.has("Description") && rootObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if(PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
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
     * The request body is built from the patientLoginID field and the static doctor id; a
     * successful reply reveals the content, stores userData and fills the screen through
     * setLayout.
     */
    public void getPatientPersonalInformation(String patientID){

        HashMap<String, Object> obj = new HashMap<>();
        obj.put("patientLoginID", patientLoginID);
        obj.put("doctorID",PatientLoginMainActivity.doctorLoginID);
        obj.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getPatientPersonalInformationDoctor", false, 1, new JSONObject(obj), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {

                    JSONObject rootObject = new JSONObject(response.toString());

                    if( rootObject.has("description") && rootObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if( rootObject.has("Description") && rootObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if(PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // The content is made visible before setLayout, so a failure inside setLayout
                    // still leaves the screen shown rather than stuck on the progress bar.
                    mainLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    // optJSONObject returns null when "data" is missing; setLayout then throws
                    // inside its own try block and the fields stay unfilled.
                    userData = rootObject.optJSONObject("data");

                    setLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the screen is shown anyway, with whatever the layout already
                // contains.
                mainLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void SetData(){

        try {

            // With no arguments getArguments() is null; the NullPointerException is caught and
            // logged and no request is sent.
            getPatientPersonalInformation(getArguments().getString("patientID"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the header from userData; every field falls back to a "not added" text when missing,
     * and any exception, such as a null userData, is logged and leaves the rest unfilled.
     */
    public void setLayout(){

        try {

            String sal = "";

            // optString returns a JSON null as the text "null", hence that check; a salutation
            // must be longer than one character and gets a trailing space before the first name.
            if(userData.optString("personSalutatuion").length() > 1 && !userData.optString("personSalutatuion").equals("null")){
                sal = capFirst(userData.optString("personSalutatuion")) + " ";
            }

            // The middle name is included only when non-empty and not "null" or "undefined";
            // otherwise the name is salutation + first + " " + last, each part passed through
            // capFirst.
            if(userData.optString("personMiddleName").length() > 0 && !userData.optString("personMiddleName").equals("null") && !userData.optString("personMiddleName").equals("undefined")) {
                patientName = sal + capFirst(userData.optString("personFirstName")) + " " + capFirst(userData.optString("personMiddleName")) + " " + capFirst(userData.optString("personLastName"));
            }
            else{
                patientName = sal + capFirst(userData.optString("personFirstName")) + " " + capFirst(userData.optString("personLastName"));
            }

            tvName.setText(patientName);

            ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText(patientName);

            // Keeps the part before "T" in a timestamp; empty values, "null" and any value
            // containing "0000" are treated as having no date of birth.
            String dob = userData.optString("personDOB").split("T")[0];
            if(dob.trim().length() > 0 && !dob.contains("0000") && !dob.equals("null")){
                tvDOB.setText("Born on " + convertDate(dob));
            }
            else{
                tvDOB.setText("DOB not added");
            }

            // The stored and loaded URLs both have spaces turned into "+"; the same ten-character
            // threshold as in CallDialogue decides whether an image is loaded.
            if(userData.optString("personMediaURL") != null && userData.optString("personMediaURL").length() > 10){
                patientMediaURl = userData.optString("personMediaURL").replace(" ","+");

                Picasso.with(getActivity()).load(userData.optString("personMediaURL").replace(" ","+")).transform(new CircleTransformation()).into(ivUserProfilePhoto);
            }
            else{
                ivUserProfilePhoto.setImageResource(R.drawable.patient);
            }

            if(userData.optString("personGender").trim().length() > 0 && !userData.optString("personGender").trim().equals("null")){
                // Only "F" or "f" shows Female; any other non-empty value shows Male.
                if(userData.optString("personGender").equals("F") || userData.optString("personGender").equals("f")){
                    tvGender.setText("Female");
                }
                else{
                    tvGender.setText("Male");
                }
            }
            else{
                tvGender.setText("Gender not added");
            }

            if(userData.optString("personMaritalStatus").trim().length() > 0 && !userData.optString("personMaritalStatus").trim().equals("null")){
                // Only "M" or "m" shows Married; any other non-empty value shows Single.
                if(userData.optString("personMaritalStatus").equals("M") || userData.optString("personMaritalStatus").equals("m")){
                    tvMaritalStatus.setText("Married");
                }
                else{
                    tvMaritalStatus.setText("Single");
                }
            }
            else{
                tvMaritalStatus.setText("Marital status not added");
            }

            // A missing isBlocked counts as 0; when blocked, the message and call actions are
            // disabled and greyed out and the block action is offered as Unblock.
            if(userData.optInt("isBlocked",0) == 1){

                tvSendMsg.setEnabled(false);

                ivComposeMessage.setImageResource(R.mipmap.message5);
                tvChat.setTextColor(ContextCompat.getColor(getContext(),R.color.grayColor));
                tvChat.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                fabInsert.setEnabled(false);
                ivSetCall.setImageResource(R.mipmap.call5);
                tvCall.setTextColor(ContextCompat.getColor(getContext(),R.color.grayColor));
                tvCall.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                isBlocked = true;
                ivBlock.setImageResource(R.mipmap.block2);
                tvBlock.setText("Unblock");
            }
            else{
                isBlocked = false;
                ivBlock.setImageResource(R.mipmap.block1);
                tvBlock.setText("Block");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first tab is loaded directly because adding the first tab to a TabLayout selects it
     * before the listener below is attached, so no selection callback fires for it.
     */
    private void setupTabs() {

        PatientDetailMedicalHealth medicalHealth    = new PatientDetailMedicalHealth();

        Bundle bundle = new Bundle();
        bundle.putString("patientLoginID",patientLoginID);
        medicalHealth.setArguments(bundle);

        changeTab(medicalHealth,"PatientDetailMedicalHealth");

        tlUserProfileTabs.addTab(tlUserProfileTabs.newTab().setText("Medical Profile"));
        tlUserProfileTabs.addTab(tlUserProfileTabs.newTab().setText("RAD History"));

        tlUserProfileTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting a tab reloads it with a new fragment instance, the same as selecting it.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setTab(tab.getPosition());
            }
        });
    }

    /**
     * Position 0 loads the medical profile tab and 1 the history tab; any other position changes
     * nothing. Each call builds a fresh bundle with the current patientLoginID.
     */
    public void setTab(int position){

        Bundle bundle = new Bundle();
        bundle.putString("patientLoginID",patientLoginID);

        switch (position){
            case 0:
                PatientDetailMedicalHealth medicalHealth    = new PatientDetailMedicalHealth();
                medicalHealth.setArguments(bundle);
                changeTab(medicalHealth,"PatientDetailMedicalHealth");
                break;
            case 1:
                PatientDetailRadHistory radHistory    = new PatientDetailRadHistory();
                radHistory.setArguments(bundle);
                changeTab(radHistory,"PatientDetailRadHistory");
                break;
        }
    }


    /**
     * Uses the activity's fragment manager with a container inside this fragment's layout; commit
     * is asynchronous, so the tab appears after the current frame.
     */
    public void changeTab(AppCompatDialogFragment fragment, String fragmentName) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerPatientProfile, fragment, fragmentName)
                .commit();
    }

    /**
     * Asks the doctor to confirm blocking or unblocking, with the question chosen from isBlocked;
     * only the "Yes" button sends the request.
     */
    @onClick()
    public void tvSetBlock() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        android.view.View dialogView = getLayoutInflater().inflate(R.layout.immediate_call2, null);

        final AppCompatTextView tvRating = (AppCompatTextView) dialogView.findViewById(R.id.tvRating);
        final AppCompatTextView btnVideo = (AppCompatTextView) dialogView.findViewById(R.id.btnVideo);
        final AppCompatTextView btnAudio = (AppCompatTextView) dialogView.findViewById(R.id.btnAudio);
        final AppCompatTextView btnNo = (AppCompatTextView) dialogView.findViewById(R.id.btnNo);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        // The call dialog layout is reused: "Audio" acts as Yes, "Video" as No
        btnAudio.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                dialog.cancel();
                callServiceForBlock();
            }
        });

        btnVideo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {

                dialog.dismiss();
                dialog.cancel();
            }
        });

        btnNo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                dialog.cancel();
            }
        });

        tvRating.setText((isBlocked == true) ? "Are you sure you want to unblock this patient?" : "Are you sure you want to block this patient?");
        btnAudio.setText("Yes");
        btnVideo.setText("No");
        // Hiding the third button leaves just the Yes and No choices.
        btnNo.setVisibility(android.view.View.GONE);

        dialog.show();
    }

    /**
     * The endpoint is chosen from isBlocked at send time: unblockPatient when currently blocked,
     * blockPatient otherwise.
     */
    public void callServiceForBlock(){

        HashMap<String, Object> obj = new HashMap<>();
        obj.put("patId",this.patientLoginID);
        obj.put("docId", PatientLoginMainActivity.doctorLoginID);
        obj.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        String callService = (isBlocked == true) ? "unblockPatient" : "blockPatient";

        new CallService(Services.mainUrl, callService, true, 1, new JSONObject(obj), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

                try {

                    JSONObject rootObject = new JSONObject(response.toString());

                    if( rootObject.has("description") && rootObject.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    else if( rootObject.has("Description") && rootObject.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if(PatientLoginMainActivity.tokenExpired){
                        ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                        return;
                    }

                    // get throws JSONException when "Description" is absent, which the catch logs;
                    // only the exact text "sucess" flips the state, and any other reply leaves the
                    // screen unchanged.
                    if(rootObject.get("Description").equals("sucess")) {

                        // The local flag is flipped only after the server accepted the change, so
                        // it keeps matching the server.
                        isBlocked = !isBlocked;

                        if (isBlocked) {

                            tvSendMsg.setEnabled(false);

                            ivComposeMessage.setImageResource(R.mipmap.message5);
                            tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                            tvChat.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                            fabInsert.setEnabled(false);
                            ivSetCall.setImageResource(R.mipmap.call5);
                            tvCall.setTextColor(ContextCompat.getColor(getContext(), R.color.grayColor));
                            tvCall.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                            ivBlock.setImageResource(R.mipmap.block2);
                            tvBlock.setText("Unblock");

                            showToast("Blocked successfully");
                        } else {

                            // Unblocking restores the enabled icons, black text and regular
                            // sans-serif typeface that blocking replaced.
                            tvSendMsg.setEnabled(true);

                            ivComposeMessage.setImageResource(R.mipmap.message6);
                            tvChat.setTextColor(ContextCompat.getColor(getContext(), R.color.blackColor));
                            tvChat.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                            fabInsert.setEnabled(true);
                            ivSetCall.setImageResource(R.mipmap.call6);
                            tvCall.setTextColor(ContextCompat.getColor(getContext(), R.color.blackColor));
                            tvCall.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                            ivBlock.setImageResource(R.mipmap.block1);
                            tvBlock.setText("Block");

                            showToast("Unblocked successfully");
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

}

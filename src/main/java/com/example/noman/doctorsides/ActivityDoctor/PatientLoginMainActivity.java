/*
 * Hosts the signed-in screens in one container. onCreate turns the record that sign-in hands on
 * into static session state: the login id and token that requests merge in. It then picks the
 * drawer menu from the user's role and shows DoctorTab first. Screens change through
 * startFragment, replaceFragment and clearBackStack, and static helpers such as
 * ParentActivity.connect reach the live activity through getInstance. Push payloads arrive as the
 * "notification2" extra, at creation or through onNewIntent, and openFromPush and onCallPush route
 * them to a chat, the incoming-call screen or the screen that is ringing. When the replies read by
 * getBalanceDetail or emergencyCall say "Invalid token", a dialog appears whose only way out is
 * signOut.
 */
package com.example.noman.doctorsides.ActivityDoctor;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.NotificationTagsNames;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Files.clickRecyclerView;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment;
import com.example.noman.doctorsides.FragmentDoctor.BillingTransactions;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileByPatient;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileReviews;
import com.example.noman.doctorsides.FragmentDoctor.DoctorScheduleSet;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabChatMore;
import com.example.noman.doctorsides.FragmentDoctor.IncomingCall;
import com.example.noman.doctorsides.FragmentDoctor.MedicalProfile;
import com.example.noman.doctorsides.FragmentDoctor.PackagesFragment;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetail;
import com.example.noman.doctorsides.FragmentDoctor.PatientProfileFragment;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.FragmentDoctor.SettingChangePassword;
import com.example.noman.doctorsides.FragmentDoctor.SettingDeactivateAccount;
import com.example.noman.doctorsides.FragmentDoctor.SettingRingTones;
import com.example.noman.doctorsides.FragmentDoctor.SignUpPayments;
import com.example.noman.doctorsides.FragmentDoctor.SignUpPersonalInformation;
import com.example.noman.doctorsides.GoogleFiles.MyFirebaseInstanceIDService;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/** The signed-in host for doctors, patients and clinics: toolbar, drawer and the screens. */
public class PatientLoginMainActivity extends ParentActivity {

    /** Raised by any reply that says "Invalid token". */
    public static boolean tokenExpired;

    /** The signed-in user's credentials, merged into every request. */
    public static HashMap dataForCredentialsApproval = new HashMap();

    /** The signed-in user's login id, doctor or patient. */
    public static String doctorLoginID = "";

    /** The patient a clinic acts for, and that patient's name. */
    public static String doctorLoginIDPPP = "", patientNamePPP = "";

    /** Somebody is signed in. */
    public static boolean loginFlag;

    /** The app is in the foreground. */
    public static boolean activityStatus;

    /**
     * The activity that onCreate last set up; onDestroy clears it only if it still points at that
     * same activity, so getInstance returns null once it is gone.
     */
    private static PatientLoginMainActivity instance;

    /** The lines of each group of notifications. */
    public static ArrayList<String> messageNotifications = new ArrayList<>(), appointmentNotifications = new ArrayList<>(),
            consultationNotifications = new ArrayList<>(), transactionNotifications = new ArrayList<>(),
            immediateRequestsNotifications = new ArrayList<>();

    /** Consultations left in the patient's package. */
    public static int noConsultation;

    public static boolean isImmediateCallFromDoctor, isImmediateCallFree;

    /**
     * promoCode comes from the sign-in record in setUser. mobileNumberMsg is read from preferences
     * there and shown by the Contact drawer item.
     */
    public static String promoCode = "", mobileNumberMsg = "";

    /**
     * These views are found once in onCreate; setUser and the balance and emergency helpers write
     * to them afterwards.
     */
    public Toolbar toolbar;
    public TextView toolbarTitle, tvBalance, tvBalance2, tvBalanceText2;
    public ImageView imageView;
    public View ivSetEmergencyCall;
    public NavigationView navigationView;
    public DrawerLayout drawerLayout;

    /** The signed-in user's record, as the server gave it at sign-in. */
    public JSONObject userData;

    /**
     * All of these are filled by setUser from the sign-in record; salutationSend2 starts as a copy
     * of salutationSend.
     */
    public String token = "", email = "", firstName = "", lastName = "", profilePicture = "",
            salutationSend = "", salutationSend2 = "";

    /** 1 for a doctor. */
    public int isDoctor;

    /** 1 for doctors and patients, 2 for a clinic that is billed, 3 for one that is not. */
    public int isRaDApp = 1;

    /** 1 when prescriptions go to the free service. */
    public int isFreePrescription;

    public boolean isApproved, showEmergency;
    /**
     * After updateBalance this holds the rounded whole amount, not the exact value the server
     * sent.
     */
    public double balance;
    /**
     * deviceWidth is the screen width in pixels, read once in onCreate.
     */
    public int deviceWidth, gridSize = 2;
    /**
     * isCorporate, remainedConsultation and the two payment-method flags are refreshed by each
     * getBalanceDetail reply.
     */
    public int isCorporate, remainedConsultation, isEasyPaisaDown, isEasyPaisaCreditCardDown;
    /**
     * freeTime and paidTime also come from the getBalanceDetail reply.
     */
    public int freeTime, paidTime;

    /** The call being made: the doctor's fee and category, audio or video, paid by force. */
    public int doctorConsultingFee, category, isAudio, byForcePaid;
    public boolean isDoctorCancelledCall, isPatientCancelledCall;
    /**
     * normalPrescriptionID has to match the "prescriptionID" of an answer or rejection push before
     * onCallPush passes it to the ringing screen.
     */
    public int timeOfCall, normalPrescriptionID, isDoctorConnecting;

    /** Which permissions checkPermissions asks for. */
    public boolean isWrite = true, isRead = true, isCamera = true, isAudioPermission = true, isPhoneCall = true;

    /**
     * Static helpers use this to reach the running host without a Context of their own; callers
     * must handle null before onCreate and after onDestroy.
     */
    public static PatientLoginMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before anything else so that code run during the rest of creation can
        // already reach the activity.
        instance = this;
        setContentView(R.layout.patient_login_main_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        tvBalance = (TextView) findViewById(R.id.tvBalance);
        tvBalance2 = (TextView) findViewById(R.id.tvBalance2);
        tvBalanceText2 = (TextView) findViewById(R.id.tvBalanceText2);
        ivSetEmergencyCall = findViewById(R.id.ivSetEmergencyCall);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // The avatar sits in the drawer header, not in the activity layout, so it is looked up
        // through header view 0.
        imageView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.imageView);
        setSupportActionBar(toolbar);
        // The title is hidden because setUser writes the user's name into toolbarTitle.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toggle ties the toolbar's hamburger button to the drawer; syncState draws the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        deviceWidth = getResources().getDisplayMetrics().widthPixels;

        // This must run before the emergency button and the menu are set up. Both read isDoctor
        // and isRaDApp, which stay at their defaults until setUser runs.
        setUser(getIntent().getStringExtra("data"));
        setEmergencyButton();
        View.OnClickListener emergency = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmergencyButton();
            }
        };
        // The icon and both text views on the toolbar share one listener, so a tap on any of them
        // behaves the same.
        ivSetEmergencyCall.setOnClickListener(emergency);
        tvBalance2.setOnClickListener(emergency);
        tvBalanceText2.setOnClickListener(emergency);

        // A doctor gets the doctor menu. Anyone else with isRaDApp 1 gets the patient menu, and
        // clinics (2 or 3) get the clinic menu.
        navigationView.inflateMenu(isDoctor == 1 ? R.menu.activity_main_drawer_doctor
                : isRaDApp == 1 ? R.menu.activity_main_drawer_patient : R.menu.activity_main_drawer_patient_ppp1);
        setupDrawerContent(navigationView);

        // After recreation the fragment manager restores the shown screens itself; adding
        // DoctorTab again would stack a second copy.
        if (savedInstanceState == null) {
            DoctorTab doctorTab = new DoctorTab();
            // Only the presence of the extra counts; its value is ignored, and DoctorTab receives
            // it as the boolean argument true.
            if (getIntent().hasExtra("isIncomingCall")) {
                Bundle args = new Bundle();
                args.putBoolean("isIncomingCall", true);
                doctorTab.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, doctorTab, "DoctorTab").commit();
        }
        getBalanceDetail();
        // Only a fresh sign-in (extra "isLogin" equal to 1) registers the push id again; a restart
        // from saved login data skips it.
        if (getIntent().getIntExtra("isLogin", 0) == 1) registerGCM(1);
        // Push payloads are replayed only on a fresh create, so rotating the screen does not open
        // the same chat or call twice.
        if (savedInstanceState == null) openFromPush(getIntent());
        if (savedInstanceState == null) onCallPush(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activityStatus is a static flag that is true only between onResume and onPause, so other
        // code can tell whether this host is in the foreground.
        activityStatus = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityStatus = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When an old activity is destroyed after a newer one has started, the check stops it from
        // wiping out the newer reference.
        if (instance == this) instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this push and not the one
        // the activity started with.
        setIntent(intent);
        openFromPush(intent);
        onCallPush(intent);
    }

    /**
     * Opens what a push message hands on (extra "notification2", its payload): a chat message opens
     * its conversation, or reloads it when it is the one shown.
     */
    public void openFromPush(Intent intent) {
        // Intents that do not come from a push carry no payload and are ignored.
        if (!intent.hasExtra("notification2")) return;
        try {
            JSONObject push = new JSONObject(intent.getStringExtra("notification2"));
            // A chat is recognised either by the intent's "chat" extra being 1 or by the payload's
            // tag 7. A payload that is not valid JSON is logged and dropped.
            if (intent.getIntExtra("chat", 0) == 1 || push.optInt("tag") == 7) openChat(push);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openChat(JSONObject push) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        // When the open conversation is the pushed thread, it is reloaded in place rather than
        // stacking a second copy of the same chat.
        if (shown instanceof DoctorTabChatMore && DoctorTabChatMore.threadID == push.optInt("threadID")) {
            ((DoctorTabChatMore) shown).resetFragment(push.optInt("threadID"));
            return;
        }
        String name = "";
        String salutation = push.optString("salutation");
        // Salutations that are empty or hold the literal strings "null" or "undefined" are left
        // out. For example, "Dr" with names "Ali" and "Khan" gives "Dr Ali Khan", while "null"
        // gives "Ali Khan".
        if (salutation.length() > 0 && !salutation.equals("null") && !salutation.equals("undefined")) name = salutation + " ";
        Bundle args = new Bundle();
        args.putString("newMessage", "0");
        args.putInt("threadID", push.optInt("threadID"));
        // The sender of the message becomes the other party of the conversation that opens.
        args.putInt("doctorLoginID", push.optInt("senderID"));
        args.putString("name", name + push.optString("firstName") + " " + push.optString("lastName"));
        // Spaces in the media URL become "+", the same rewrite setUser applies to the profile
        // picture.
        args.putString("URL", push.optString("personMediaURL").replace(" ", "+"));
        DoctorTabChatMore chat = new DoctorTabChatMore();
        chat.setArguments(args);
        startFragment(chat, "DoctorTabChatMore");
    }

    /** Takes the signed-in user from the record that sign-in or sign-up handed on. */
    public void setUser(String data) {
        try {
            // If the record does not parse, the method returns before anything changes, so every
            // field keeps its earlier value.
            userData = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        doctorLoginID = userData.optString("personLoginID");
        token = userData.optString("token");
        email = userData.optString("email");
        firstName = userData.optString("personFirstName");
        lastName = userData.optString("personLastName");
        profilePicture = userData.optString("personMediaURL");
        // The key is read with its spelling as it stands; that is the key under which this value
        // is looked up in the record.
        salutationSend = userData.optString("personSalutatuion");
        salutationSend2 = salutationSend;
        isDoctor = userData.optInt("personIsDoctor");
        // With a clinicId other than -1, the user is a doctor or patient (1). A missing clinicId
        // also reads as 0 and gives 1. With -1, "clinicBilling" decides: 1 or missing gives 2, and
        // any other value gives 3.
        isRaDApp = userData.optInt("clinicId") != -1 ? 1 : userData.optInt("clinicBilling", 1) == 1 ? 2 : 3;
        isApproved = userData.optInt("isApproved") == 1;
        isFreePrescription = userData.optInt("isFreePrescription");
        category = userData.optInt("category");
        doctorConsultingFee = userData.optInt("doctorConsultingFee");
        promoCode = userData.optString("promoCode");
        // The preference key is read with its spelling as it stands.
        mobileNumberMsg = PreferenceManager.getDefaultSharedPreferences(this).getString("mobileNumnberMsg", "");
        loginFlag = true;

        // These two entries are merged into every request body sent from here, such as those in
        // getBalanceDetail, emergencyCall and tell, so they must be set before the first request.
        dataForCredentialsApproval.put("token", token);
        dataForCredentialsApproval.put("loginId", doctorLoginID);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("doctorLoginID", doctorLoginID);
        editor.putString("token", token);
        editor.apply();

        // trim drops the trailing space when the last name is empty.
        toolbarTitle.setText((firstName + " " + lastName).trim());
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvName)).setText(
                ((isDoctor == 1 ? salutationSend + " " : "") + firstName + " " + lastName).trim());
        // Pictures whose URL is 10 characters or shorter are not loaded, and the header keeps its
        // layout image.
        if (profilePicture.length() > 10) {
            Picasso.with(this).load(profilePicture.replace(" ", "+")).placeholder(R.drawable.download)
                    .transform(new CircleTransformation()).into(imageView);
        }
    }

    /** The session is no longer valid: says so, then signs out. */
    public void showInvalidTokenMsg() {
        // The dialog cannot be cancelled, so Ok is the only way out and always ends the session.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setCancelable(false)
                .setMessage("Your session has expired. Please sign in again.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is lowered before signOut so a later host does not start with a
                        // stale expiry.
                        tokenExpired = false;
                        signOut();
                    }
                }).show();
    }

    /** Forgets the signed-in user and goes back to the sign-in screen. */
    public void signOut() {
        // MainActivity skips sign-in while the "data" preference is longer than two characters.
        // Removing it makes the next launch show the sign-in screen, and finish removes this host
        // from the task.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("data").remove("loginStatus").apply();
        loginFlag = false;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromLogin", true);
        startActivity(intent);
        finish();
    }

    /** Shows the screen over the current one; Back returns. */
    public void startFragment(Fragment fragment, String tag) {
        // The back-stack entry is named by the tag, which lets popBackStack("PatientTabHome", 0)
        // find the clinic patient's home later.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
    }

    /** Shows a screen of the patient a clinic acts for, over the current one. */
    public void startFragment2(Fragment fragment, String tag) {
        startFragment(fragment, tag);
    }

    /** Shows the screen in place of the current one, with nothing to go back to. */
    public void replaceFragment(Fragment fragment, String tag) {
        // Without addToBackStack, Back cannot bring back the screen that this one replaces.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    public void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping the oldest entry inclusively also pops every entry above it, leaving the
            // screen that onCreate added without a back-stack entry.
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void showSnackBar(String message) {
        Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_LONG).show();
    }

    /** Hands each tap on a row of the list to the callback, with the row's position. */
    public void setClickRecycler(RecyclerView recyclerView, final clickRecyclerView callback) {
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true only for a completed single tap means that scrolls and long
                // presses never count as clicks.
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // A touch counts only when it lands on a row and the detector sees a tap.
                // Returning true then keeps the list from also handling that gesture.
                if (child != null && detector.onTouchEvent(e)) {
                    callback.clickOnRecycerView(rv.getChildAdapterPosition(child));
                    return true;
                }
                return false;
            }
        });
    }

    /** True when any of the chosen permissions is not granted yet. */
    public boolean checkPermissions2(boolean write, boolean read, boolean camera, boolean audio, boolean phoneCall) {
        // The checks short-circuit, so the first permission that is wanted and missing decides the
        // result and the rest are not checked.
        return missing(write, Manifest.permission.WRITE_EXTERNAL_STORAGE) || missing(read, Manifest.permission.READ_EXTERNAL_STORAGE)
                || missing(camera, Manifest.permission.CAMERA) || missing(audio, Manifest.permission.RECORD_AUDIO)
                || missing(phoneCall, Manifest.permission.READ_PHONE_STATE);
    }

    private boolean missing(boolean wanted, String permission) {
        // A permission that is not wanted never counts as missing, whatever its state.
        return wanted && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions that the flags choose and that are not granted yet. */
    public void checkPermissions() {
        ArrayList<String> wanted = new ArrayList<>();
        if (missing(isWrite, Manifest.permission.WRITE_EXTERNAL_STORAGE)) wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (missing(isRead, Manifest.permission.READ_EXTERNAL_STORAGE)) wanted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (missing(isCamera, Manifest.permission.CAMERA)) wanted.add(Manifest.permission.CAMERA);
        if (missing(isAudioPermission, Manifest.permission.RECORD_AUDIO)) wanted.add(Manifest.permission.RECORD_AUDIO);
        if (missing(isPhoneCall, Manifest.permission.READ_PHONE_STATE)) wanted.add(Manifest.permission.READ_PHONE_STATE);
        // Request code 1 marks the result; with nothing missing, no dialog appears at all.
        if (!wanted.isEmpty()) ActivityCompat.requestPermissions(this, wanted.toArray(new String[0]), 1);
    }

    /** Loads the balance and what the user's package and payment methods allow. */
    public void getBalanceDetail() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("loginID", doctorLoginID);
        // Credentials are merged after the login id, so a "loginID" key among them would win. The
        // two keys differ only in the case of the "I".
        data.putAll(dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getBalanceDetail", false, 1, new JSONObject(data), this, new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    // An expired session is caught before the reply's data is read, and the dialog
                    // then signs the user out.
                    if (jsonObject.optString("Description").equals("Invalid token")) {
                        tokenExpired = true;
                        showInvalidTokenMsg();
                        return;
                    }
                    JSONObject detail = jsonObject.optJSONObject("data");
                    // A reply without a "data" object leaves the previous values in place.
                    if (detail == null) return;
                    noConsultation = detail.optInt("noConsultation");
                    isCorporate = detail.optInt("isCorporate");
                    remainedConsultation = detail.optInt("remainedConsultation");
                    freeTime = detail.optInt("freeTime");
                    paidTime = detail.optInt("paidTime");
                    isEasyPaisaDown = detail.optInt("isEasyPaisaDown");
                    isEasyPaisaCreditCardDown = detail.optInt("isEasyPaisaCreditCardDown");
                    // A missing or non-numeric balance reads as 0.
                    balance = detail.optDouble("balance", 0);
                    // The amount is rounded to whole rupees for display, for example 149.6 becomes
                    // 150, and updateBalance stores that rounded value back into balance.
                    updateBalance((int) Math.round(balance));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public void updateBalance(int rupees) {
        balance = rupees;
        tvBalance.setText("Balance: " + rupees + " PKR");
    }

    /** The toolbar's call button, as it is outside an insurance purchase. */
    public void setEmergencyButton() {
        tvBalance2.setText("Emergency");
        tvBalanceText2.setText("Call");
        // && binds tighter than ||. The button shows for a patient (not a doctor, isRaDApp 1) or
        // for a billed clinic (isRaDApp 2) that is acting for a patient. A doctor, or a clinic
        // with no chosen patient, hides it.
        boolean patientSide = isDoctor != 1 && isRaDApp == 1 || isRaDApp == 2 && doctorLoginIDPPP.length() > 0;
        ivSetEmergencyCall.setVisibility(patientSide ? View.VISIBLE : View.GONE);
    }

    /** The toolbar's button: finalizes an insurance purchase when one is shown. */
    public void onEmergencyButton() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // The same button finalizes an insurance purchase while a BillingPayment screen with
        // isJubilee equal to 1 is shown. On any other screen it places the emergency call.
        if (current instanceof BillingPayment && ((BillingPayment) current).isJubilee == 1) {
            ((BillingPayment) current).insuranceRequest();
        } else {
            emergencyCall();
        }
    }

    /**
     * The emergency call: the first online doctor whom the patient may call is called at once, the
     * same way as from that doctor's profile, which it opens.
     */
    public void emergencyCall() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("page", 0);
        // A clinic calls on behalf of the patient it acts for, so the patient id depends on the
        // role.
        data.put("patientID", isRaDApp == 1 ? doctorLoginID : doctorLoginIDPPP);
        data.putAll(dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getOnlineDoctorsListFilteredPatient", true, 1, new JSONObject(data), this, new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.optString("Description").equals("Invalid token")) {
                        tokenExpired = true;
                        showInvalidTokenMsg();
                        return;
                    }
                    // A reply without a "data" array throws here; the exception is logged and no
                    // dialog appears.
                    JSONArray doctors = jsonObject.getJSONArray("data");
                    for (int i = 0; i < doctors.length(); i++) {
                        // Doctors whose isBlocked is anything but 0 are skipped. The first doctor
                        // left in server order is called.
                        if (doctors.getJSONObject(i).optInt("isBlocked") != 0) continue;
                        DoctorProfileByPatient profile = new DoctorProfileByPatient();
                        Bundle args = new Bundle();
                        args.putString("data", doctors.getJSONObject(i).toString());
                        args.putString("patientLoginID", data.get("patientID").toString());
                        profile.setArguments(args);
                        startFragment(profile, "DoctorProfileByPatient");
                        // commit only schedules the transaction. Running it now attaches the
                        // profile, so fabInsert can start the call on a live screen.
                        getSupportFragmentManager().executePendingTransactions();
                        profile.fabInsert();
                        return;
                    }
                    // This message appears only when the list is empty or every doctor in it is
                    // blocked.
                    new AlertDialog.Builder(PatientLoginMainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setMessage("No doctor is available at the moment. Please try again later.")
                            .setPositiveButton("Ok", null).show();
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
     * Reacts to the push of a call that MyFCMListenerService hands on ("notification2"): an
     * incoming call opens the incoming-call screen; the callee's answer or rejection reaches the
     * screen that rings for that call; a call that ends before an answer closes its incoming-call
     * screen.
     */
    public void onCallPush(Intent intent) {
        JSONObject push;
        try {
            // Any failure to parse ends the method quietly. That includes an intent with no
            // "notification2" extra, for which getStringExtra gives null.
            push = new JSONObject(intent.getStringExtra("notification2"));
        } catch (Exception e) {
            return;
        }
        int tag = push.optInt("tag");
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // Tag 2 always opens a new incoming-call screen on top, and it gets the whole payload to
        // read the session from.
        if (tag == 2) {
            IncomingCall incomingCall = new IncomingCall();
            Bundle args = new Bundle();
            args.putString("notification2", push.toString());
            incomingCall.setArguments(args);
            startFragment(incomingCall, "IncomingCall");
        } else if ((tag == NotificationTagsNames.callAnswered || tag == NotificationTagsNames.callRejected)
                && push.optInt("prescriptionID") == normalPrescriptionID) {
            boolean answered = tag == NotificationTagsNames.callAnswered;
            // Only the two screens that can place a call react. On any other screen the answer or
            // rejection is dropped.
            if (current instanceof PatientDetail) {
                PatientDetail caller = (PatientDetail) current;
                if (answered) {
                    caller.dismissDialogue();
                    caller.connectCall();
                } else {
                    caller.cancelCall();
                }
            } else if (current instanceof DoctorProfileByPatient) {
                DoctorProfileByPatient caller = (DoctorProfileByPatient) current;
                if (answered) {
                    caller.dismissDialogue();
                    caller.connectCall();
                } else {
                    caller.cancelCall();
                }
            }
        } else if (tag == NotificationTagsNames.callEnded && current instanceof IncomingCall
                && ((IncomingCall) current).sessionData.optInt("prescriptionID") == push.optInt("prescriptionID")) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /** A doctor who has finished with a call or a prescription is available again. */
    public void resetBroadCast() {
        // Patients and clinics send nothing; only a doctor's presence goes back online.
        if (isDoctor != 1) return;
        HashMap<String, Object> data = new HashMap<>();
        data.put("doctorID", doctorLoginID);
        data.put("isSelfOnline", 1);
        tell("goOnline", data);
    }

    /**
     * Registers this device's push id again. Mode 2: a clinic has chosen a patient to act for, whose
     * home it then shows.
     */
    public void registerGCM(int mode) {
        startService(new Intent(this, MyFirebaseInstanceIDService.class));
        if (mode == 2) {
            // The clinic patient's home is pushed with its tag as the back-stack name, which is
            // the entry that the drawer's Home later pops back to.
            startFragment(new PatientTabHome(), "PatientTabHome");
        }
    }

    public void setupDrawerContent(NavigationView navigation) {
        listenToDrawer(navigation, false);
    }

    /** The drawer of the patient a clinic acts for: Home is that patient's home. */
    public void setupDrawerContentPPPSelectedPatient(NavigationView navigation) {
        listenToDrawer(navigation, true);
    }

    private void listenToDrawer(NavigationView navigation, final boolean actingForPatient) {
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Every item except Home opens through openDrawerItem; Home goes back down the
                // stack instead.
                if (item.getItemId() != R.id.navHome) openDrawerItem(item.getItemId());
                else if (actingForPatient) getSupportFragmentManager().popBackStack("PatientTabHome", 0);
                else clearBackStack();
                return true;
            }
        });
    }

    /**
     * Ids with no branch do nothing. Profile opens a different screen for doctors than for
     * everyone else.
     */
    private void openDrawerItem(int id) {
        if (id == R.id.navProfile) {
            if (isDoctor == 1) startFragment(new SignUpPersonalInformation(), "SignUpPersonalInformation");
            else startFragment(new PatientProfileFragment(), "PatientProfileFragment");
        } else if (id == R.id.navMyHealth) {
            startFragment(new MedicalProfile(), "MedicalProfile");
        } else if (id == R.id.navSchedule) {
            startFragment(new DoctorScheduleSet(), "DoctorScheduleSet");
        } else if (id == R.id.navReviews) {
            startFragment(new DoctorProfileReviews(), "DoctorProfileReviews");
        } else if (id == R.id.navPayments) {
            startFragment(new SignUpPayments(), "SignUpPayments");
        } else if (id == R.id.navPackages) {
            startFragment(new PackagesFragment(), "PackagesFragment");
        } else if (id == R.id.navPaymentMethods) {
            startFragment(new BillingPayment(), "BillingPayment");
        } else if (id == R.id.navTransactions) {
            startFragment(new BillingTransactions(), "BillingTransactions");
        } else if (id == R.id.navRingTones) {
            startFragment(new SettingRingTones(), "SettingRingTones");
        } else if (id == R.id.navChangePassword) {
            startFragment(new SettingChangePassword(), "SettingChangePassword");
        } else if (id == R.id.navDeactivate) {
            startFragment(new SettingDeactivateAccount(), "SettingDeactivateAccount");
        } else if (id == R.id.navAboutUs) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.medportal.example/about-us")));
        } else if (id == R.id.navMore) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.medportal.example/")));
        } else if (id == R.id.navContact) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle("Contact Us")
                    .setMessage(mobileNumberMsg).setPositiveButton("Ok", null).show();
        } else if (id == R.id.navSignOut) {
            signOut();
        }
    }

    /**
     * Tells the server that a call went unanswered, so that it shows among the doctor's requested
     * calls.
     */
    public void patientCallNoResponse(String patientID, int isAnswered, int byPatient, int isMissed, int doctorID) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("patientID", patientID);
        data.put("isAnswered", isAnswered);
        data.put("byPatient", byPatient);
        data.put("isMissed", isMissed);
        data.put("doctorID", doctorID);
        // The five values are sent as given, with the credentials merged in by tell.
        tell("patientCallNoResponse", data);
    }

    /** Sends the server something it only needs to know; its reply changes nothing here. */
    private void tell(String method, HashMap<String, Object> data) {
        // The caller's map is filled in place, so whatever it held is sent together with the token
        // and login id.
        data.putAll(dataForCredentialsApproval);
        new CallService(Services.mainUrl, method, false, 1, new JSONObject(data), this, new VolleyMethods() {
            @Override
            public void onResponse(Object response) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public String getDeviceDetail() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    public String getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network this gives "none"; otherwise it gives the platform's type name
        // for the connection, such as "WIFI" or "MOBILE".
        return info == null ? "none" : info.getTypeName();
    }

    /** The device's first address that is not the loopback one, or null. */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                for (Enumeration<InetAddress> addresses = en.nextElement().getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();
                    // Only IPv4 addresses are taken, and interfaces are scanned in the order the
                    // platform lists them. An IPv6-only device gets null.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void logInitiatedCheckoutEvent(String contentId, String userName, String contentType, int numItems,
                                          boolean paymentInfoAvailable, String currency, double totalPrice) {
        Bundle params = new Bundle();
        params.putString("contentId", contentId);
        params.putString("userName", userName);
        params.putString("contentType", contentType);
        params.putInt("numItems", numItems);
        params.putBoolean("paymentInfoAvailable", paymentInfoAvailable);
        params.putString("currency", currency);
        // totalPrice is passed as the event's value, separate from the parameters, so the
        // analytics library can sum it across events.
        AppEventsLogger.newLogger(this).logEvent("InitiatedCheckout", totalPrice, params);
    }

    public void logAddedPaymentInfoEvent(boolean success) {
        Bundle params = new Bundle();
        params.putBoolean("success", success);
        AppEventsLogger.newLogger(this).logEvent("AddedPaymentInfo", params);
    }

    public void logSearchedEvent(String contentType, String contentData, String userName, String searchString, boolean success) {
        Bundle params = new Bundle();
        params.putString("contentType", contentType);
        params.putString("contentData", contentData);
        params.putString("userName", userName);
        params.putString("searchString", searchString);
        params.putBoolean("success", success);
        AppEventsLogger.newLogger(this).logEvent("Searched", params);
    }

    public void logViewedContentEvent(String contentType, String contentName, String userName, String currency, double price) {
        Bundle params = new Bundle();
        params.putString("contentType", contentType);
        params.putString("contentName", contentName);
        params.putString("userName", userName);
        params.putString("currency", currency);
        AppEventsLogger.newLogger(this).logEvent("ViewedContent", price, params);
    }
}

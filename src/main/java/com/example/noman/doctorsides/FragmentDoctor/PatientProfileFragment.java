/*
 * Shows a patient's personal-information screen. On first creation it shows a progress card,
 * requests the patient's details from the server, then fills in name, date of birth, gender,
 * marital status and photo, and builds Address and Phones tabs over a ViewPager whose pages come
 * from getItem. The response is kept in userData, addressArray and phonesArray, and the tab pages
 * and click handlers pass these to child screens as JSON strings in their argument bundles.
 * Tapping the photo area either runs the host activity's permission check or offers gallery or
 * camera. A chosen image is Base64-encoded and uploaded, and the returned file name is saved as
 * the profile picture. Every request adds the shared credential parameters and checks for an
 * "Invalid token" reply before it uses any data.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.TabsPagerAdapter;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientProfileFragment extends ParentFragment  {

    @view
    ImageView ivUserProfilePhoto;
    @view
    Button btnFollow;
    @view
    public AppCompatImageView imAddress;
    @view
    public AppCompatImageView imPhones;
    /**
     * These three hold the last successful server response. Both arrays start empty in
     * onCreateView, so anything that serialises them before the reply arrives gets "[]". userData
     * stays null until a reply with a "data" object.
     */
    public JSONArray addressArray;
    public JSONArray phonesArray;
    public JSONObject userData;
    @view
    public AppCompatImageView ivProfile;
    @view
    public ViewPager containerPersonalInfo2;
    @view
    public CardView centerProgressCard;

    ArrayList<HashMap<String, String>> mediaArray;
    String[] pathArray;

    @view
    View vUserProfileRoot, vUserStats, vUserDetails;
    @view
    TabLayout tlUserProfileTabs;
    /**
     * True until the first successful load. The response handler then sets it false, so a later
     * onCreateView reuses the existing mFragView instead of inflating and fetching again.
     */
    boolean viewCreated = true;
    @view
    public LinearLayout ivUserProfilePhotoLayout;

    @view
    public CoordinatorLayout main;
    @view
    public AppCompatTextView tvGender,tvName, tvDOB, tvMaritalStatus, tvEditInfo;

    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    public final int SELECT_PHOTO = 41;
    public final int TAKE_PHOTO_CODE = 42;
    String filePath = "";
    /**
     * Base64 text of the most recently chosen image; tvUpload sends it as the "image" parameter.
     */
    String encodedImage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating, binding and fetching happen only on the first call. Afterwards the kept view
        // is returned as it is.
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.patient_profile_fragment, container, false);
            initAnnotation(this);
            // The content stays hidden behind the progress card until getPatientDetail's response
            // makes it visible.
            centerProgressCard.setVisibility(View.VISIBLE);
            main.setVisibility(View.INVISIBLE);
            // Empty defaults, so getItem and the click handlers never serialise a null array while
            // the request is pending.
            addressArray=new JSONArray();
            phonesArray=new JSONArray();

            // The request is asynchronous; all filling of views happens in its response callback.
            getPatientDetail();

            // Use fixed tabs when they all fit on screen, scrollable tabs otherwise
            tlUserProfileTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener unregisters itself on its first call, so the tab widths are
                    // measured once rather than on every layout pass.
                    tlUserProfileTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int tabLen = 0;

                    for (int i = 0; i < tlUserProfileTabs.getTabCount(); i++) {
                        // Assumes the TabLayout's first child is the tab strip and that each tab
                        // view inside it is a LinearLayout; a different structure would throw a
                        // ClassCastException here.
                        LinearLayout layout = (LinearLayout) ((LinearLayout) tlUserProfileTabs.getChildAt(0)).getChildAt(i);

                        // Each tab adds its measured width plus its left and right padding.
                        // Example: two tabs measuring 200 px with 24 px padding on each side give
                        // 248 + 248 = 496. Against a deviceWidth of 1080 this selects fixed,
                        // filled tabs.
                        int tabWidth = layout.getMeasuredWidth() + layout.getPaddingLeft() + layout.getPaddingRight();
                        tabLen = tabLen + tabWidth;
                    }

                    if (tabLen < ((PatientLoginMainActivity) getActivity()).deviceWidth) {
                        tlUserProfileTabs.setTabMode(TabLayout.MODE_FIXED);
                        tlUserProfileTabs.setTabGravity(TabLayout.GRAVITY_FILL);
                    } else {
                        tlUserProfileTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                }
            });
        }

        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Personal Info");
        // On later calls this is the view inflated the first time, with its data already filled
        // in.
        return mFragView;
    }

    /**
     * Builds the request from the patient ID and the credential parameters, then handles the
     * reply. The reply sets up the views, the arrays and the tab adapter.
     */
    public void getPatientDetail() {
        HashMap<String, String> params = new HashMap<>();

        // The ID comes from doctorLoginID when isRaDApp is 1, and from doctorLoginIDPPP otherwise.
        // uploadUserImage uses the same rule.
        if (((PatientLoginMainActivity) getActivity()).isRaDApp==1)
        params.put("patientLoginID", PatientLoginMainActivity.doctorLoginID);
        else
            params.put("patientLoginID", PatientLoginMainActivity.doctorLoginIDPPP);

        // The credential parameters are merged after patientLoginID, so a credential entry with
        // the same key would overwrite it.
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);


        new CallService(Services.mainUrl, "getPatientPersonalInformation", false, Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jResult = new JSONObject(result.toString());

                    // A reply reporting that the server process exited is treated as a connection
                    // failure, and this screen is popped. Processing of the reply still continues
                    // below.
                    if (jResult.has("errorMessage") && jResult.get("errorMessage").toString().contains("Process exited before completing request")) {
                        showToast("Check your Internet Connection");
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    // The token error can arrive under either "description" or "Description", so
                    // both keys are checked.
                    if (jResult.has("description") && jResult.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jResult.has("Description") && jResult.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    // tokenExpired is a static flag shared through PatientLoginMainActivity. This
                    // code only ever sets it to true, so once set, every later reply here shows
                    // the invalid-token message.
                    if(PatientLoginMainActivity.tokenExpired == true){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    }
                    else{
                        viewCreated = false;
                        main.setVisibility(View.VISIBLE);
                        centerProgressCard.setVisibility(View.GONE);
                        // optJSONObject returns null when "data" is absent. setUserInformation
                        // then throws inside its own try, leaving the text fields unfilled.
                        userData = jResult.optJSONObject("data");

                        addressArray = jResult.optJSONArray("addresses");
                        // "addresses" and "phones" are read with optJSONArray; a response without
                        // either keeps an empty array, so the tabs are still built.
                        if (addressArray == null)
                            addressArray = new JSONArray();
                        phonesArray = jResult.optJSONArray("phones");
                        if (phonesArray == null)
                            phonesArray = new JSONArray();
                        setUserInformation();
                        setUserAddress();

                        String[] tabTitles = {"Address", "Phones"};

                        // This fragment is passed to the adapter along with the titles. getItem
                        // below returns the page for position 0 (addresses) and 1 (phones), in the
                        // same order as these titles.
                        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), PatientProfileFragment.this, "", tabTitles);
                        containerPersonalInfo2.setAdapter(adapter);

                        // Ties the tabs to the pager, so the tabs and swipes stay in step with the
                        // adapter's pages.
                        tlUserProfileTabs.setupWithViewPager(containerPersonalInfo2);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure shows a toast only while an activity is still attached,
                    // since showToast needs one.
                    if (getActivity() != null) showToast("Could not load personal information");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may be detached by the time the error arrives. Returning early
                // avoids calling popBackStack on a null activity.
                if (!isAdded()) return;
                showToast("Check your Internet Connection");
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Copies fields from userData into the text views; any exception is logged and skips the
     * remaining fields.
     */
    public void setUserInformation() {
        try {
            // The last name is shown only when it is non-empty and is not the literal text "null"
            // or "undefined". Example: first "sara", last "null" gives capFirst("sara") alone.
            if(userData.optString("personLastName").length() > 0 && !userData.optString("personLastName").equals("null") && !userData.optString("personLastName").equals("undefined"))
                tvName.setText(capFirst(userData.optString("personFirstName")) + " " + capFirst(userData.optString("personLastName")));
            else
                tvName.setText(""+capFirst(userData.optString("personFirstName")));


            // Keeps the date part before "T". Example: "1990-05-12T00:00:00.000Z" becomes
            // "1990-05-12" for convertDate. An empty value gives [""], which falls through to "DOB
            // not added".
            String[] dob = userData.optString("personDOB").split("T");


            if (dob[0].length() > 0 && !dob[0].equals("0000-00-00") && !dob[0].equals("null")) {

                tvDOB.setText("Born on " + convertDate(dob[0]));
            } else
                tvDOB.setText("DOB not added");




            // "M" shows Male and "F" shows Female. Any other non-empty value that is not "null"
            // leaves the text view unchanged. The optString defaults never apply, because the
            // value was just checked to be non-empty.
            if(userData.optString("personGender").length()>0 && !userData.optString("personGender").equals("null"))
            {
                if (userData.optString("personGender", "M").equals("M"))
                {
                    tvGender.setText("Male");
                } else if (userData.optString("personGender", "F").equals("F"))
                {
                    tvGender.setText("Female");
                }

            }
            else
            {
                tvGender.setText("Gender not added");
            }


            // Same pattern as gender: "M" is Married and "S" is Single; any other value leaves the
            // view unchanged.
            if(userData.optString("personMaritalStatus").length()>0 && !userData.optString("personMaritalStatus").equals("null"))
            {
                if (userData.optString("personMaritalStatus", "M").equals("M")) {
                    tvMaritalStatus.setText("Married");
                } else if (userData.optString("personMaritalStatus", "S").equals("S")) {
                    tvMaritalStatus.setText("Single");
                }

            }
            else
            {
                tvMaritalStatus.setText("Marital status not added");
            }

            // URLs of eight characters or fewer fall back to the bundled patient drawable. Spaces
            // in the URL are replaced with "+" before Picasso loads it into a circular crop.
            if(userData.has("personMediaURL") && userData.optString("personMediaURL").length()>8) {
                Picasso.with(getActivity()).load(userData.optString("personMediaURL").replace(" ", "+")).transform(new CircleTransformation()).into(ivUserProfilePhoto);

            }
            else {
                ivUserProfilePhoto.setImageResource(R.drawable.patient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Shows the address page at once, adds "Address" and "Contact" tabs by hand, and swaps pages
     * through setTab whenever a tab is selected.
     */
    private void setupTabs() {
        PatientAddress patientAddress = new PatientAddress();
        Bundle bundle = new Bundle();
        bundle.putString("data", addressArray.toString());
        patientAddress.setArguments(bundle);
        changeTab(patientAddress, "PatientAddress");

        tlUserProfileTabs.addTab(tlUserProfileTabs.newTab().setText("Address"));
        tlUserProfileTabs.addTab(tlUserProfileTabs.newTab().setText("Contact"));


        // Reselecting a tab rebuilds its page as well, so the page is recreated from the current
        // arrays each time.
        tlUserProfileTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setTab(tab.getPosition());
            }
        });
    }

    /**
     * Position 0 shows the addresses and 1 the phones; any other position does nothing. Each call
     * creates a new fragment from the current array contents.
     */
    public void setTab(int position) {

        switch (position) {
            case 0:
                PatientAddress patientAddress = new PatientAddress();
                Bundle bundle = new Bundle();
                bundle.putString("data", addressArray.toString());
                patientAddress.setArguments(bundle);
                changeTab(patientAddress, "PatientAddress");
                break;
            case 1:
                PatientPhones patientPhones = new PatientPhones();
                Bundle bundle1 = new Bundle();
                bundle1.putString("data", phonesArray.toString());
                patientPhones.setArguments(bundle1);
                changeTab(patientPhones, "PatientPhones");
                break;

        }
    }

    public void changeTab(AppCompatDialogFragment fragment, String tag) {
        // Uses the activity's fragment manager to replace whatever is in containerPersonalInfo2.
        // commit() is asynchronous, so the swap happens on a later frame.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerPersonalInfo2, fragment, tag).commit();
    }

    /**
     * For each address entry, inflates an address_profile_item view and fills its four text fields
     * from the patientAddress* keys. A malformed entry is logged and skipped without stopping the
     * loop.
     */
    public void setUserAddress() {
        for (int i = 0; i < addressArray.length(); i++) {
            try {
                JSONObject address = addressArray.getJSONObject(i);

                View addressView = getActivity().getLayoutInflater().inflate(R.layout.address_profile_item, null);
                AppCompatTextView line1Tv = addressView.findViewById(R.id.line1);
                AppCompatTextView line2Tv = addressView.findViewById(R.id.line2);
                AppCompatTextView cityTv = addressView.findViewById(R.id.cityTv);
                AppCompatTextView countryTv = addressView.findViewById(R.id.countryTv);

                line1Tv.setText(address.optString("patientAddressLine1"));
                line2Tv.setText(address.optString("patientAddressLine2"));
                cityTv.setText(address.optString("patientAddressCity"));
                countryTv.setText(address.optString("patientAddressCountry"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reuses the address item layout for phones. Example entry
     * {"phoneCountryCode":"+1","phoneNumber":"5550100","phoneType":"M","phoneTiming":"D"} gives
     * "+1 5550100", "Mobile" and "Day". Codes outside H/M/O and D/N/O leave those fields as
     * inflated.
     */
    public void setUserPhones() {
        for (int i = 0; i < phonesArray.length(); i++) {
            try {
                JSONObject phone = phonesArray.getJSONObject(i);

                View phoneView = getActivity().getLayoutInflater().inflate(R.layout.address_profile_item, null);
                AppCompatTextView line1Tv = phoneView.findViewById(R.id.line1);
                AppCompatTextView line2Tv = phoneView.findViewById(R.id.line2);
                AppCompatTextView cityTv = phoneView.findViewById(R.id.cityTv);
                AppCompatTextView countryTv = phoneView.findViewById(R.id.countryTv);

                line1Tv.setText(phone.optString("phoneCountryCode") + " " + phone.optString("phoneNumber"));
                if (phone.optString("phoneType").equals("H"))
                    line2Tv.setText("Home");
                else if (phone.optString("phoneType").equals("M"))
                    line2Tv.setText("Mobile");
                else if (phone.optString("phoneType").equals("O"))
                    line2Tv.setText("Office");

                if (phone.optString("phoneTiming").equals("D"))
                    cityTv.setText("Day");
                else if (phone.optString("phoneTiming").equals("N"))
                    cityTv.setText("Night");
                else if (phone.optString("phoneTiming").equals("O"))
                    cityTv.setText("24 Hours");
                // The country field is hidden for phones, and the bottom padding is added to the
                // timing field.
                cityTv.setPadding(0, 0, 0, 10);
                countryTv.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Opens the address screen through the activity's startFragment with the addresses currently
     * held, which is "[]" before the load finishes.
     */
    @onClick
    public void imAddress() {

        PatientAddress patientAddress = new PatientAddress();
        Bundle bundle = new Bundle();
        bundle.putString("data", addressArray.toString());
        patientAddress.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(patientAddress, "PatientAddress");
    }

    /**
     * Same as imAddress, but for the phones list.
     */
    @onClick
    public void imPhones() {

        PatientPhones patientPhones = new PatientPhones();
        Bundle bundle1 = new Bundle();
        bundle1.putString("data", phonesArray.toString());
        patientPhones.setArguments(bundle1);
        ((PatientLoginMainActivity) getActivity()).startFragment(patientPhones, "PatientPhones");
    }

    @onClick
    public void ivUserProfilePhotoLayout() {

        // When checkPermissions2 returns true, the activity's flags are set to read and write
        // only, and checkPermissions runs instead of the picker. Otherwise the gallery/camera
        // dialog is shown.
        if(((PatientLoginMainActivity)getActivity()).checkPermissions2(true,true,false,false,false)) {

            ((PatientLoginMainActivity)getActivity()).isWrite = true;
            ((PatientLoginMainActivity)getActivity()).isRead = true;

            ((PatientLoginMainActivity)getActivity()).isCamera = false;
            ((PatientLoginMainActivity)getActivity()).isAudioPermission=false;
            ((PatientLoginMainActivity)getActivity()).isPhoneCall = false;

            ((PatientLoginMainActivity)getActivity()).checkPermissions();
        }
        else
            showDialogue();


    }

    /**
     * Handles only the two picker request codes; cancelled results and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The image is decoded once to a Bitmap for encoding. Picasso loads the
                        // same URI separately into this screen's photo and into the activity's
                        // imageView. The stream is closed before any of that work.
                        Uri imageUri = data.getData();
                        InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                        Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();

                        Picasso.with(getActivity()).load(imageUri).transform(new CircleTransformation()).into(ivUserProfilePhoto);
                        Picasso.with(getActivity()).load(imageUri).transform(new CircleTransformation()).into(((PatientLoginMainActivity)getActivity()).imageView);
                        encodedImage = getEncoded64ImageStringFromBitmap(selectedImage);
                        tvUpload();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TAKE_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The camera result here is the Bitmap in the "data" extra. It is inserted
                        // into MediaStore to get a URI Picasso can load. A failed insert throws
                        // and is caught below, so nothing is uploaded.
                        Bitmap extras = (Bitmap) data.getExtras().get("data");
                        Uri tempUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), extras, "Title", null));

                        Picasso.with(getActivity()).load(tempUri).transform(new CircleTransformation()).into(ivUserProfilePhoto);
                        Picasso.with(getActivity()).load(tempUri).transform(new CircleTransformation()).into(((PatientLoginMainActivity)getActivity()).imageView);
                        encodedImage = getEncoded64ImageStringFromBitmap(extras);
                        tvUpload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Sends encodedImage to uploadFile on mainUrlNew. A reply carrying a non-empty fileName then
     * triggers uploadUserImage to link that file to the profile.
     */
    public void tvUpload() {
        /* params:
         * image = base64 image string
         * */
        HashMap<String, String> params = new HashMap<>();
        params.put("image", encodedImage);
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrlNew, "uploadFile", true,  Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jResult = new JSONObject(result.toString());
                    if (jResult.has("description") && jResult.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jResult.has("Description") && jResult.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if(PatientLoginMainActivity.tokenExpired == true){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    }
                    else if (jResult.optString("fileName").length() > 0) {
                        uploadUserImage(jResult.optString("fileName"));
                        // "Successfully Uploaded" means the file was stored; the profile update
                        // started on the line above is still in flight.
                        showToast("Successfully Uploaded");
                    }
                    else {
                        showToast("Upload failed");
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
     * Gallery is the positive button and Camera the negative one. Both start activities from this
     * fragment, so their results come back to this fragment's onActivityResult with SELECT_PHOTO
     * or TAKE_PHOTO_CODE.
     */
    public void showDialogue() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setTitle("Select Image");
        alert.setMessage("Select your latest image as your Profile Picture");
        alert.setCancelable(true);
        alert.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });
        alert.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent TakePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(TakePhotoIntent, TAKE_PHOTO_CODE);
            }
        });
        alert.show();
    }


    /**
     * Saves the uploaded file name as personMediaURL for the same patient ID that getPatientDetail
     * uses.
     */
    public void uploadUserImage(final String url) {
        HashMap<String, String> params = new HashMap<>();

        if (((PatientLoginMainActivity)getActivity()).isRaDApp==1)
            params.put("personID", PatientLoginMainActivity.doctorLoginID);
        else
            params.put("personID", PatientLoginMainActivity.doctorLoginIDPPP);

        params.put("personMediaURL", url);
        params.putAll(PatientLoginMainActivity.dataForCredentialsApproval);

        new CallService(Services.mainUrl, "uploadProfilePicture", true, Request.Method.POST, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject jData = new JSONObject(result.toString());

                    if (jData.has("description") && jData.get("description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;
                    else if (jData.has("Description") && jData.get("Description").toString().equals("Invalid token"))
                        PatientLoginMainActivity.tokenExpired = true;

                    if(PatientLoginMainActivity.tokenExpired == true){
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    }
                    else {
                        ((PatientLoginMainActivity) getActivity()).userData.put("personMediaURL", url);

                        SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        spEdit.putString("data", ((PatientLoginMainActivity) getActivity()).userData.toString());
                        spEdit.apply();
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
     * Pages for the ViewPager: 0 is addresses and 1 is phones, each built from the current array.
     * Any other position returns null.
     */
    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                PatientAddress patientAddress = new PatientAddress();
                Bundle bundle = new Bundle();
                bundle.putString("data", addressArray.toString());
                patientAddress.setArguments(bundle);
                return patientAddress;
            case 1:
                PatientPhones patientPhones = new PatientPhones();
                Bundle bundle1 = new Bundle();
                bundle1.putString("data", phonesArray.toString());
                patientPhones.setArguments(bundle1);
                return patientPhones;
        }
        return null;
    }

    /**
     * Opens the edit screen with the whole userData object as a JSON string, as loaded by
     * getPatientDetail.
     */
    @onClick
    public void tvEditInfo() {
        UpdateSignUpPatient updateSignUpPatient = new UpdateSignUpPatient();
        Bundle data = new Bundle();
        data.putString("data", userData.toString());
        updateSignUpPatient.setArguments(data);
        ((PatientLoginMainActivity) getActivity()).startFragment(updateSignUpPatient, "UpdateSignUpPatient");
    }
}

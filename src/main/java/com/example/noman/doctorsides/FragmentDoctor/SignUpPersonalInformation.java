/*
 * Shows a doctor's personal details during sign-up: name, the alternative email, profile photo,
 * online status and professional profile text. It also hosts two tabs, Address and Language, in
 * containerPersonalInfo. The data comes either from a JSON string passed in the "data" argument or
 * from the getDoctorPersonalInformation2 service, and the tabs are built only on the service path.
 * Next and Back step between the two tabs, and Next on the Language tab moves on to the
 * qualification step. A gallery or camera photo is shown at once, Base64-encoded and uploaded. The
 * file name returned by that upload is then sent in a second request that sets it as the profile
 * picture.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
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

import org.json.JSONObject;

/**
 * Fragment whose view is inflated only once and reused when it is shown again; the toolbar title
 * is set each time.
 */
public class
SignUpPersonalInformation extends ParentFragment {
    @view
    Button btnFollow;
    @view
    public ScrollView mainScrollLayout;
    @view
    public CardView centerProgressCard;
    @view
    public RelativeLayout mainLayout;
    @view
    public AppCompatTextView tvName, tvGender, tvDOB, tvPhoneNumber, tvReview, tvReviewMore;
    @view
    public AppCompatTextView tvEditInfo, tvPenSketch, tvNext, tvBack;
    @view
    public LinearLayout ivUserProfilePhotoLayout;
    @view
    public AppCompatImageView ivOnline;
    @view
    public LinearLayout nextLayout;
    @view
    ImageView ivUserProfilePhoto;
    @view
    TabLayout tlUserProfileTabs;
    @view
    View vUserProfileRoot, vUserDetails, vUserStats;
    @view
    FrameLayout containerPersonalInfo;
    @view
    public RecyclerView recyclerViewReviews;
    /**
     * Copied from the activity's static doctorLoginID when the view is first created, and sent as
     * the key of the personal-information request.
     */
    String doctorLoginID = "";
    private int avatarSize;
    /**
     * True until the first onCreateView finishes; after that the stored mFragView is returned as
     * is and nothing is loaded again.
     */
    public boolean viewCreated = true;
    public ArrayList<HashMap<String, Object>> listData, myDoctorData;
    /**
     * Holds the record passed in through the "data" argument; obj below holds the record fetched
     * from the service instead.
     */
    public JSONObject userData = new JSONObject();
    int pageMyDoctor = 0;
    boolean isEndMyDoctor = false;
    public JSONObject obj = new JSONObject();
    /**
     * Request codes that route the gallery and camera results to the matching branch of
     * onActivityResult; the two must stay distinct.
     */
    public final int SELECT_PHOTO = 41;
    public final int TAKE_PHOTO_CODE = 42;
    /**
     * Base64 form of the most recently picked or captured photo, overwritten on each pick and sent
     * by tvUpload.
     */
    String encodedImage = "";
    /**
     * Gate for setLayoutVisibility; it must be set to true before that call, or the progress card
     * stays on screen.
     */
    boolean isLoadData = false;




    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        // Everything in this block runs only on the first creation, so the data request and the
        // layout listener are not repeated when the fragment comes back from the back stack.
        if (this.viewCreated) {
            this.mFragView = inflater.inflate(R.layout.signup_personal_information, container, false);
            // Runs before any of the @view fields is used below, starting with tvBack.
            initAnnotation(this);
            setHasOptionsMenu(true);
            this.listData = new ArrayList<>();
            this.doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            this.avatarSize = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
            // The Address tab is selected first, so there is no earlier tab to go back to.
            tvBack.setVisibility(View.GONE);

            // A "data" argument means the record is already at hand, so the content is shown at
            // once and no request is made. Tabs are not added on this path.
            if (getArguments() != null && getArguments().getString("data") != null) {

                try {
                    isLoadData = true;
                    setLayoutVisibility();
                    this.userData = new JSONObject(getArguments().getString("data"));
                    // false means the name, email and photo are filled as well as the profile
                    // text.
                    SetData(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                CallLambdaForData();
            }
            // Measures the tabs once, after the first layout pass, and removes itself so the tab
            // mode is not reset on later layouts.
            this.tlUserProfileTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tlUserProfileTabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Sums each tab view's measured width plus its left and right padding.
                    // Example: two tabs of 300 px with 16 px padding on each side give 664, which
                    // is less than a 1080 px deviceWidth, so the tabs are fixed and fill the row.
                    // If no tabs exist yet, the width stays 0 and fixed mode is chosen.
                    int width = 0;
                    for (int i = 0; i < tlUserProfileTabs.getTabCount(); i++) {
                        LinearLayout strip = (LinearLayout) ((LinearLayout) tlUserProfileTabs.getChildAt(0)).getChildAt(i);
                        width += strip.getMeasuredWidth() + strip.getPaddingLeft() + strip.getPaddingRight();
                    }
                    if (width < ((PatientLoginMainActivity) getActivity()).deviceWidth) {
                        tlUserProfileTabs.setTabMode(TabLayout.MODE_FIXED);
                        tlUserProfileTabs.setTabGravity(TabLayout.GRAVITY_FILL);
                    } else {
                        // Wider than the device, so the tabs scroll instead of being squeezed.
                        tlUserProfileTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                }
            });
            this.viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Personal Info");
        return this.mFragView;
    }


    @onClick
    public void tvBack() {
        // Back only acts on the Language tab, at position 1; on Address it does nothing.
        if (tlUserProfileTabs.getSelectedTabPosition() == 1)
            tlUserProfileTabs.getTabAt(0).select();
    }

    @onClick
    public void tvNext() {
        // On the Language tab, Next clears the back stack and replaces the screen with the
        // qualification step. On the Address tab it only selects Language, which in turn loads
        // that tab through the selection listener.
        if (tlUserProfileTabs.getSelectedTabPosition() == 1) {
            ((PatientLoginMainActivity) getActivity()).clearBackStack();
            SignUpQualification qualification = new SignUpQualification();
            ((PatientLoginMainActivity) getActivity()).replaceFragment(qualification, "SignUpQualification");
        } else {
            tlUserProfileTabs.getTabAt(1).select();
        }
    }

    /**
     * Fills the views from userData. When isDontLoadPersonal is true, only the professional
     * profile text and the Add/Edit label are refreshed, and the name, email and photo are left as
     * they are.
     */
    public void SetData(boolean isDontLoadPersonal) {
        if (userData == null) {
            showToast("Check your Internet Connection");
        }
        try {

            if (!isDontLoadPersonal) {
                String salutation = "";
                // The salutation is used only when it is longer than one character and is not the
                // literal text "null". Example: "dr" gives capFirst("dr") followed by a space,
                // placed in front of the name.
                if (userData.optString("personSalutatuion").length() > 1 && !userData.optString("personSalutatuion").equals("null")) {
                    salutation = capFirst(userData.optString("personSalutatuion")) + " ";
                }
                // The middle name is inserted only when it is non-empty and is neither "null" nor
                // "undefined". Otherwise the name is first plus last, separated by one space.
                if (userData.optString("personMiddleName").length() > 0 && !userData.optString("personMiddleName").equals("null") && !userData.optString("personMiddleName").equals("undefined"))
                    tvName.setText(salutation + capFirst(userData.optString("personFirstName")) + " " + capFirst(userData.optString("personMiddleName")) + " " + capFirst(userData.optString("personLastName")));
                else
                    tvName.setText(salutation + capFirst(userData.optString("personFirstName")) + " " + capFirst(userData.optString("personLastName")));
                String[] newDate = userData.optString("personDOB").split("T");
                // The phone-number view is filled from personAlternativeEmail. When that field is
                // empty or missing, a placeholder text is shown instead.
                if (userData.optString("personAlternativeEmail").length() > 0) {
                    tvPhoneNumber.setText(userData.optString("personAlternativeEmail"));
                } else {
                    tvPhoneNumber.setText("Phone number not added");
                }

                // Only URLs longer than 10 characters are loaded. Spaces are turned into "+", so
                // "a b.jpg" is requested as "a+b.jpg", and the image is cropped through
                // CircleTransformation.
                if (userData.optString("personMediaURL") != null && userData.optString("personMediaURL").length() > 10) {

                    Picasso.with(getActivity()).load(userData.optString("personMediaURL").replace(" ", "+")).transform(new CircleTransformation()).into(ivUserProfilePhoto);
                } else {
                    ivUserProfilePhoto.setImageResource(R.drawable.profile);
                }

            }


            // Text that is present and not "null" is shown with an Edit label; otherwise the label
            // reads Add and a prompt is shown.
            if (userData.optString("doctorPenSketch").length() > 0 && !userData.optString("doctorPenSketch").equals("null")) {
                tvPenSketch.setText(userData.optString("doctorPenSketch"));
                tvEditInfo.setText("Edit");
            } else {
                tvEditInfo.setText("Add");
                tvPenSketch.setText("Add your professional profile");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @onClick
    public void tvReviewMore() {
        DoctorProfileReviews reviews = new DoctorProfileReviews();
        ((PatientLoginMainActivity) getActivity()).startFragment(reviews, "MoreDoctorsGrid");
    }

    @onClick
    public void ivUserProfilePhotoLayout() {
        showDialogue();
    }

    @onClick
    public void tvEditInfo() {

        Bundle bundle = new Bundle();
        // Hands the edit screen whichever record filled this view: the argument record when one
        // was passed, otherwise the fetched obj. Before the fetch finishes, obj is the empty
        // object set at construction.
        if (getArguments() != null && getArguments().getString("data") != null) {
            bundle.putString("data", userData.toString());
        } else
            bundle.putString("data", obj.toString());

        SignUpDemographicsEdit edit = new SignUpDemographicsEdit();
        edit.setArguments(bundle);
        ((PatientLoginMainActivity) getActivity()).startFragment(edit, "SignUpDemographicsEdit");
    }

    public void CallLambdaForData() {
        // The request body is doctorLoginID plus the activity's credential map. putAll runs last,
        // so a credential key with the same name would replace the ID.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("doctorLoginID", doctorLoginID);
        hashMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "getDoctorPersonalInformation2", false, 1, new JSONObject(hashMap), this.getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject object = new JSONObject(result.toString());
                    // The server may report an expired token under either "description" or
                    // "Description", so both spellings are checked.
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    // The flag is static and is only ever set to true in this class. Once any
                    // response has reported an invalid token, this handler and the upload handlers
                    // stop at the message.
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    } else {

                        // The flag is set before setLayoutVisibility so that the progress card is
                        // hidden and the content is shown.
                        isLoadData = true;
                        nextLayout.setVisibility(View.VISIBLE);
                        setLayoutVisibility();
                        // Tabs are created only here, after a successful fetch, so the Address
                        // content appears together with the data.
                        setupTabs();
                        obj = object.optJSONObject("data");
                        String salutation = "";
                        if (obj.optString("personSalutatuion").length() > 1 && !obj.optString("personSalutatuion").equals("null")) {
                            salutation = capFirst(obj.optString("personSalutatuion")) + " ";
                        }
                        // Unlike SetData, the name parts here are used as received, without
                        // capFirst.
                        if (obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("null") && !obj.optString("personMiddleName").equals("undefined"))
                            tvName.setText(salutation + obj.optString("personFirstName") + " " + obj.optString("personMiddleName") + " " + obj.optString("personLastName"));
                        else
                            tvName.setText(salutation + obj.optString("personFirstName") + " " + obj.optString("personLastName"));


                        if (obj.optString("personAlternativeEmail").length() > 0) {
                            tvPhoneNumber.setText(obj.optString("personAlternativeEmail"));
                        } else {
                            tvPhoneNumber.setText("Phone number not added");
                        }
                        // Here the profile text counts as present when it is not exactly "" and
                        // not "null"; the prompt ends with a period.
                        if (!obj.optString("doctorPenSketch").equals("") && !obj.optString("doctorPenSketch").equals("null")) {
                            tvPenSketch.setText(obj.optString("doctorPenSketch"));
                            tvEditInfo.setText("Edit");
                        } else {
                            tvEditInfo.setText("Add");
                            tvPenSketch.setText("Add your professional profile.");
                        }

                        // Same length and space rule as in SetData. A placeholder drawable is also
                        // shown while the image loads.
                        if (obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10) {
                            Picasso.with(getActivity()).load(obj.optString("personMediaURL").replace(" ", "+")).placeholder(R.drawable.download).transform(new CircleTransformation()).into(ivUserProfilePhoto);
                        } else {
                            ivUserProfilePhoto.setImageResource(R.drawable.profile);
                        }


                        // The online dot is shown only for approved doctors. isOnline 1 means
                        // online; any other value, or a missing field (treated as 0), means
                        // offline.
                        if (((PatientLoginMainActivity) getActivity()).isApproved) {
                            if (obj.optInt("isOnline", 0) == 1) {
                                ivOnline.setImageResource(android.R.drawable.presence_online);
                            } else {
                                ivOnline.setImageResource(R.drawable.presence_offline);
                            }
                        } else {
                            ivOnline.setVisibility(View.GONE);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError onError) {
                // The check on getActivity avoids showing a toast after the fragment has left its
                // activity.
                if (getActivity() != null) showToast("Check your Internet Connection");
            }
        });
    }

    private void setupTabs() {
        // Address content is loaded directly because adding the first tab selects it before the
        // listener below is attached, so no selection event would load it.
        changeTab(new SignUpAddress(), "SignUpAddress");
        tlUserProfileTabs.addTab(tlUserProfileTabs.newTab().setText("Address"));
        tlUserProfileTabs.addTab(tlUserProfileTabs.newTab().setText("Language"));
        tlUserProfileTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting a tab reloads its content, replacing the fragment with a fresh instance.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setTab(tab.getPosition());
            }
        });
    }

    public void setTab(int pos) {
        // Each switch creates a new child fragment, so nothing typed in a tab is kept when moving
        // away from it. Positions other than 0 and 1 are ignored.
        switch (pos) {
            case 0:
                tvBack.setVisibility(View.GONE);
                changeTab(new SignUpAddress(), "SignUpAddress");
                break;
            case 1:
                tvBack.setVisibility(View.VISIBLE);
                changeTab(new SignUpLanguages(), "SignUpLanguages");
                break;
        }
    }

    public void changeTab(AppCompatDialogFragment fragment, String tag) {
        // Uses the activity's support fragment manager rather than a child manager; replace
        // removes whatever is in containerPersonalInfo. commit is asynchronous, so the new
        // fragment is attached on a later frame.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerPersonalInfo, fragment, tag).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                // A cancelled or failed pick is ignored.
                if (resultCode == Activity.RESULT_OK) {

                    try {
                        final Uri imageUri = imageReturnedIntent.getData();
                        // The stream is decoded into a Bitmap for encoding and closed in finally,
                        // even if decoding throws. The display itself reloads from the URI.
                        final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                        final Bitmap selectedImage;
                        try {
                            selectedImage = BitmapFactory.decodeStream(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        Picasso.with(getActivity()).load(imageUri).transform(new CircleTransformation()).into(ivUserProfilePhoto);
                        // The photo also updates the activity's imageView, so both places show the
                        // new picture before the upload answers.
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
                        Bundle extras = imageReturnedIntent.getExtras();
                        // The camera returns a small Bitmap under "data" in the extras. It is
                        // inserted into the MediaStore to get a content URI that Picasso can load.
                        Bitmap imageBitmap = (Bitmap) extras.get("data");
                        String path = android.provider.MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), imageBitmap, "Title", null);
                        String URI = String.valueOf(android.net.Uri.parse(path));
                        Uri imageUri = Uri.parse(URI);
                        Picasso.with(getActivity()).load(imageUri).transform(new CircleTransformation()).into(ivUserProfilePhoto);
                        Picasso.with(getActivity()).load(imageUri).transform(new CircleTransformation()).into(((PatientLoginMainActivity)getActivity()).imageView);
                        // Encoding and upload follow the same steps as the gallery branch.
                        encodedImage = getEncoded64ImageStringFromBitmap(imageBitmap);
                        tvUpload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }

    }

    public void tvUpload() {

        // Sends the Base64 image with the credentials to uploadFile on mainUrlNew. On success, the
        // file name it returns is passed to uploadUserImage.
        HashMap<String, String> map = new HashMap<>();
        map.put("image", encodedImage);
        map.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrlNew, "uploadFile", true, 1, new JSONObject(map), this.getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object result) {
                try {
                    JSONObject object = new JSONObject(result.toString());
                    if (object.has("description") && object.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (object.has("Description") && object.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }
                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    } else if (object.optString("fileName").length() > 0) {
                        uploadUserImage(object.optString("fileName"));
                        showToast("Successfully Uploaded");
                    } else {
                        showToast("Upload failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network errors during upload are not reported to the user.
            @Override
            public void onErrorResponse(VolleyError onError) {

            }
        });
    }

    public void showDialogue() {
        // Cancelable, so dismissing the dialog starts nothing. Each button starts an activity
        // whose result comes back to onActivityResult with the matching request code.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alert.setTitle("Select Image");
        alert.setMessage("Select your latest image as your Profile Picture");
        alert.setCancelable(true);

        alert.setPositiveButton(
                "Gallery",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, SELECT_PHOTO);

                    }
                });

        alert.setNegativeButton(
                "Camera",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // No output URI is given to the camera, so only the thumbnail in the
                        // result extras is available.
                        Intent photoPickerIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                        startActivityForResult(photoPickerIntent, TAKE_PHOTO_CODE);
                    }
                });

        alert.show();

    }

    /**
     * Second step of the photo upload: links the stored file name to the person ID taken from the
     * activity's static doctorLoginID. Only an invalid token is acted on in the response.
     */
    public void uploadUserImage(String str) {
        HashMap<String, String> map = new HashMap<>();
        map.put("personID", PatientLoginMainActivity.doctorLoginID);
        map.put("personMediaURL", str);
        map.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        CallService callService = new CallService(Services.mainUrl, "uploadProfilePicture", true, 1, new JSONObject(map), this.getActivity(), new VolleyMethods() {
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
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError onError) {

            }
        });
    }



    public void setLayoutVisibility() {
        // Does nothing unless isLoadData is true, so the progress card keeps showing until data is
        // ready.
        if (isLoadData) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }

    /**
     * Spins the image, then bounces it in, and sets the given drawable once the animation ends.
     */
    private void updateHeartButton(final ImageView btnChangeTextColor, final int defaultColor) {
        AnimatorSet animatorSet = new AnimatorSet();

        // The one-second full turn plays first. The X and Y scale-up from 0.2 to 1 run together
        // for 500 ms after it, so the whole animation takes 1.5 seconds.
        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(btnChangeTextColor, "rotation", 0f, 360f);
        rotationAnim.setDuration(1000);
        rotationAnim.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(btnChangeTextColor, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(500);

        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(btnChangeTextColor, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(500);
        bounceAnimY.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });

        animatorSet.play(rotationAnim);
        animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);

        animatorSet.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The animation can end after the fragment is detached; the resource is
                        // then left unset.
                        if (getActivity() == null) {
                            return;
                        }
                        // defaultColor is used as a drawable resource ID.
                        btnChangeTextColor.setImageResource(defaultColor);
                    }
                });
        animatorSet.start();
    }
}

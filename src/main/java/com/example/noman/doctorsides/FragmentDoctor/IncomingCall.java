package com.example.noman.doctorsides.FragmentDoctor;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Listners.ImageTouchSlider;
import com.example.noman.doctorsides.R;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The incoming-call screen, opened by the activity for the push of an incoming call
 * ("notification2"): who calls, audio or video, and the slider (drag right to answer, left to
 * reject). An answer opens the call screen with the push as its session.
 */
public class IncomingCall extends ParentFragment {

    @view
    public AppCompatTextView tvName, tvCallType;
    @view
    public ImageTouchSlider slider;

    public boolean viewCreated = true;

    /** Set once the call is answered or rejected, so that later slider moves do nothing. */
    public boolean isHandled;

    public JSONObject sessionData = new JSONObject();

    /** The chosen tone, looping while the call rings, and the phone's vibrator while it vibrates. */
    public MediaPlayer player;
    Vibrator vibrator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.incoming_call, container, false);
            initAnnotation(this);
            try {
                sessionData = new JSONObject(getArguments().getString("notification2"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvName.setText((capFirst(sessionData.optString("salutation")) + " " + capFirst(sessionData.optString("firstName"))
                    + " " + capFirst(sessionData.optString("lastName"))).trim());
            tvCallType.setText(sessionData.optInt("isAudio") == 1 ? "Incoming audio call" : "Incoming video call");
            slider.setOnImageSliderChangedListener(new ImageTouchSlider.OnImageSliderChangedListener() {
                @Override
                public void onChanged(boolean isCallAttended, boolean isCallRejected) {
                    if (isHandled || !(isCallAttended || isCallRejected)) return;
                    isHandled = true;
                    respond(isCallAttended);
                }
            });
            ring();
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Incoming Call");
        return mFragView;
    }

    /**
     * Rings as chosen in SettingRingTones: vibrationType 1 plays the tone, 2 plays it and vibrates,
     * 3 only vibrates. Without a stored tone the phone's default ringtone plays.
     */
    public void ring() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int vibrationType = preferences.getInt("vibrationType", 1);
        String tone = preferences.getString("ringToneUri", "");
        if (vibrationType != 3) {
            player = MediaPlayer.create(getActivity(), tone.length() > 0 ? Uri.parse(tone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        if (vibrationType != 1) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }
    }

    public void stopRinging() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /** The ringing stops when the screen goes away: answered, rejected or hung up by the caller. */
    @Override
    public void onDestroyView() {
        stopRinging();
        super.onDestroyView();
    }

    /** Tells the server; an answered call that is still ringing opens the call screen. */
    public void respond(final boolean isAccepted) {
        stopRinging();
        HashMap<String, Object> data = new HashMap<>();
        data.put("prescriptionID", sessionData.optInt("prescriptionID"));
        data.putAll(PatientLoginMainActivity.dataForCredentialsApproval);
        new CallService(Services.mainUrl, isAccepted ? "callAcceptedByCallee" : "callRejectedByCallee", isAccepted, 1,
                new JSONObject(data), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.optString("Description").equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    if (!isAccepted) return;
                    if (jsonObject.optString("Description").equals("sucess")) {
                        TestOpenTok openTok = new TestOpenTok();
                        Bundle bundle = new Bundle();
                        bundle.putString("sessionData", sessionData.toString());
                        openTok.setArguments(bundle);
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((PatientLoginMainActivity) getActivity()).startFragment(openTok, "TestOpenTok");
                    } else {
                        showToast("The call has ended");
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAccepted || !isAdded()) return;
                showToast("The call could not be connected");
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        if (!isAccepted) getActivity().getSupportFragmentManager().popBackStack();
    }
}

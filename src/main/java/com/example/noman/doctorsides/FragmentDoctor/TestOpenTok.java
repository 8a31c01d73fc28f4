package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.R;

import org.json.JSONObject;

/**
 * The call screen, in its plainest form: who is on the call, audio or video, and hang up. It is
 * opened with the session ("sessionData") of createSessionFinal or of the incoming-call push.
 */
public class TestOpenTok extends ParentFragment {

    @view
    public AppCompatTextView tvName, tvCallType, btnHangUp;

    public boolean viewCreated = true;

    public JSONObject sessionData = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.test_open_tok, container, false);
            initAnnotation(this);
            try {
                sessionData = new JSONObject(getArguments().getString("sessionData"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            tvName.setText((capFirst(sessionData.optString("salutation")) + " " + capFirst(sessionData.optString("firstName"))
                    + " " + capFirst(sessionData.optString("lastName"))).trim());
            tvCallType.setText(sessionData.optInt("isAudio") == 1 ? "Audio call" : "Video call");
            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Call");
        return mFragView;
    }

    /** Hangs up; the balance and the free consultations left are read again, as the call may have used them. */
    @onClick
    public void btnHangUp() {
        ((PatientLoginMainActivity) getActivity()).getBalanceDetail();
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ((PatientLoginMainActivity) getActivity()).replaceFragment(new DoctorTab(), "DoctorTab");
        }
    }
}

/*
 * Checks that an e-mail was entered and has the right form, then stores it on MainActivity as
 * Email and opens SignUp6. An invalid entry stays on the screen with an error.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.R;

import java.util.regex.Pattern;

/** The e-mail step of sign-up; SignUp6 checks that the address is free. */
public class SignUp5 extends ParentFragment {

    @view
    public AppCompatButton btn1;

    @view
    public AppCompatEditText etEmail;

    @view
    public TextInputLayout tiEmail;

    public boolean viewCreated = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.sign_up_5, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            viewCreated = false;
        }
        return mFragView;
    }

    @onClick
    public void btn1() {
        String Email = etEmail.getText().toString();
        Pattern VALID_EMAIL_ADDRESS_REGEX =
                Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");

        // isEntered trims the text, so spaces alone count as empty.
        if (!isEntered(Email)) {
            tiEmail.setError("Enter Email");
        } else if (!VALID_EMAIL_ADDRESS_REGEX.matcher(Email).matches()) {
            // Clears any earlier error before the format message is set.
            removeError(tiEmail);
            tiEmail.setError("Enter Proper Email");
        } else {
            // The address is kept on the activity, not passed to SignUp6 as an argument.
            removeError(tiEmail);
            ((MainActivity) getActivity()).Email = Email;
            ((MainActivity) getActivity()).startFragment(new SignUp6(), "SignUp6");
        }
    }
}

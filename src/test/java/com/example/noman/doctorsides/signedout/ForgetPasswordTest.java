/*
 * Checks the forgotten-password path from the sign-in screen. An empty address is refused with a
 * field error, and a known address gets the success toast and a row in the backend's mails table
 * addressed to it.
 */
package com.example.noman.doctorsides.signedout;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.ForgetPasswordFragment;
import com.example.noman.doctorsides.FragmentDoctor.SignInFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ForgetPasswordTest extends AppTestBase {

    @Test
    public void knownAddressIsSentAResetMail() {
        MainActivity main = startApp();
        ((SignInFragment) shown(main, "SignInFragment")).tvForgetPassword.performClick();
        ForgetPasswordFragment forget = shown(main, "ForgetPasswordFragment");

        // With the field empty, the error is set at once and the test does not wait.
        forget.tvSend.performClick();
        assertEquals("Enter Email", forget.tiEmail.getError().toString());

        type(forget.etEmail, "ali.raza@example.com");
        forget.tvSend.performClick();
        waitForToast("Please check your email to reset your password");
        assertEquals("ali.raza@example.com", backend.store.table("mails").get(0).get("to"));
    }
}

/*
 * Opens every drawer item for three kinds of account (doctor, patient and clinic) and checks where
 * each one leads. An item may start a view intent, show a contact dialog, or put a fragment in the
 * container. The clinic is checked twice: once as itself, and again while acting for one of its
 * patients, when its drawer offers other items. Each account then signs out back to the sign-in
 * screen.
 */
package com.example.noman.doctorsides.home;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.MainActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.*;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends HomeTestBase {

    /**
     * Reads alternating menu-ID and class arguments into a map. An odd count would throw an
     * index-out-of-bounds exception, and a wrong type would throw a cast exception.
     */
    private static Map<Integer, Class<?>> screens(Object... pairs) {
        Map<Integer, Class<?>> screens = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) screens.put((Integer) pairs[i], (Class<?>) pairs[i + 1]);
        return screens;
    }

    private static Fragment current(PatientLoginMainActivity host) {
        // Returns the fragment now held in the activity's container.
        return host.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Opens every visible item of the drawer but Sign Out, Home last, each checked for what it
     * should show.
     */
    private static void everyItemOpens(PatientLoginMainActivity host, Map<Integer, Class<?>> screens) {
        Menu menu = host.navigationView.getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem group = menu.getItem(i);
            // Items under a group are reached through its submenu, while a plain item counts as
            // its own single entry.
            for (int j = 0; j < (group.hasSubMenu() ? group.getSubMenu().size() : 1); j++) {
                MenuItem item = group.hasSubMenu() ? group.getSubMenu().getItem(j) : group;
                // Visibility is checked on the top-level entry, so a hidden group drops all its
                // items. Sign Out is left out because it would end the session, and Home is added
                // after the loop.
                if (group.isVisible() && item.getItemId() != R.id.navSignOut && item.getItemId() != R.id.navHome) items.add(item);
            }
        }
        // Home goes last, so each account's walk ends back on its home screen.
        items.add(menu.findItem(R.id.navHome));
        for (MenuItem item : items) {
            int id = item.getItemId();
            menu.performIdentifierAction(id, 0);
            if (id == R.id.navAboutUs || id == R.id.navMore) {
                // About Us and More start a view intent instead of a fragment. The item title
                // serves as the failure message.
                assertEquals(item.getTitle().toString(), Intent.ACTION_VIEW, shadowOf(host).getNextStartedActivity().getAction());
            } else if (id == R.id.navContact) {
                waitFor("contact", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                assertEquals("For help call +92 300 1234567.",
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
                // Dismissed so that a later contact check does not see this same dialog still
                // showing.
                ShadowDialog.getLatestDialog().dismiss();
            } else {
                Class<?> screen = screens.get(id);
                // Every other visible item must have an expected screen in the map.
                assertNotNull(item.getTitle().toString(), screen);
                waitFor(item.getTitle().toString(), () -> screen.isInstance(current(host)) && current(host).getView() != null);
                // Each screen must be attached and have a view before settle runs and the next
                // item is opened.
                settle(); // lets the screen's own loads come back, as a user would before moving on
            }
        }
        // The reverse check: every mapped ID must be among the visible items, so the map cannot
        // name screens that this drawer hides.
        for (int id : screens.keySet()) assertTrue(items.contains(menu.findItem(id)));
    }

    private void signsOut(PatientLoginMainActivity host) {
        host.navigationView.getMenu().performIdentifierAction(R.id.navSignOut, 0);
        // Sign Out finishes the activity at once, with no wait.
        assertTrue(host.isFinishing());
        shown(next(host, MainActivity.class), "SignInFragment");
    }

    @Test
    public void everyDrawerItemOpensItsScreenForEachKindOfAccount() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        everyItemOpens(doctor, screens(R.id.navHome, DoctorTab.class, R.id.navProfile, SignUpPersonalInformation.class, R.id.navSchedule, DoctorScheduleSet.class,
                R.id.navReviews, DoctorProfileReviews.class, R.id.navPayments, SignUpPayments.class,
                R.id.navTransactions, BillingTransactions.class, R.id.navRingTones, SettingRingTones.class,
                R.id.navChangePassword, SettingChangePassword.class, R.id.navDeactivate, SettingDeactivateAccount.class));
        signsOut(doctor);

        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        everyItemOpens(patient, screens(R.id.navHome, DoctorTab.class, R.id.navProfile, PatientProfileFragment.class,
                R.id.navMyHealth, MedicalProfile.class, R.id.navPackages, PackagesFragment.class,
                R.id.navPaymentMethods, BillingPayment.class, R.id.navTransactions, BillingTransactions.class,
                R.id.navRingTones, SettingRingTones.class, R.id.navChangePassword, SettingChangePassword.class,
                R.id.navDeactivate, SettingDeactivateAccount.class));
        signsOut(patient);

        PatientLoginMainActivity clinic = signIn("city.clinic@example.com", "clinic123");
        everyItemOpens(clinic, screens(R.id.navHome, DoctorTab.class, R.id.navPaymentMethods, BillingPayment.class,
                R.id.navTransactions, BillingTransactions.class, R.id.navRingTones, SettingRingTones.class,
                R.id.navChangePassword, SettingChangePassword.class, R.id.navDeactivate, SettingDeactivateAccount.class));
        PppPatients patients = shown(clinic, "PppPatients");
        // The row's more icon is found by its tag, "ivMore". Clicking it switches the clinic to
        // acting for that patient.
        row(patients.recyclerView, 0).findViewWithTag("ivMore").performClick();
        waitFor("acting for", () -> current(clinic) instanceof PatientTabHome);
        // While acting for a patient, the toolbar shows that patient's name.
        assertEquals("Kamran Ali", clinic.toolbarTitle.getText().toString());
        // Home now maps to PatientTabHome instead of DoctorTab, and the profile and health items
        // must open their patient screens.
        everyItemOpens(clinic, screens(R.id.navProfile, PatientProfileFragment.class, R.id.navMyHealth, MedicalProfile.class,
                R.id.navHome, PatientTabHome.class));
        signsOut(clinic);
    }
}

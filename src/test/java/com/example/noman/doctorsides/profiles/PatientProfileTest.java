/*
 * Robolectric tests of the patient profile screen and the three editors it opens: personal
 * details, addresses and phones. Each test signs in the same patient, opens the profile through
 * the profile helper, then drives the editor. Results are checked in three places: the editor's
 * views, the fake backend store (rows keyed by login ID 2), and the data the profile keeps, which
 * must change without a reopen. The limits the editors keep are tested at their edges: two
 * addresses and three phones.
 */
package com.example.noman.doctorsides.profiles;

import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.PatientAddress;
import com.example.noman.doctorsides.FragmentDoctor.PatientPhones;
import com.example.noman.doctorsides.FragmentDoctor.PatientProfileFragment;
import com.example.noman.doctorsides.FragmentDoctor.UpdateSignUpPatient;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PatientProfileTest extends ProfilesTestBase {

    private PatientLoginMainActivity home;

    /**
     * Each call opens the profile from the drawer and waits for userData, which is filled
     * asynchronously; callers call it again to prove a saved value is loaded anew.
     */
    private PatientProfileFragment profile() {
        PatientProfileFragment profile = open(home, R.id.navProfile, "PatientProfileFragment");
        waitFor("the profile", () -> profile.userData != null);
        return profile;
    }

    @Test
    public void profileShowsTheDetailsAndTakesANewPhoto() throws Exception {
        home = signIn("ali.raza@example.com", "patient123");
        PatientProfileFragment profile = profile();
        // Lets posted work finish so every detail view holds its text before the check.
        settle();
        assertShows(profile.getView(), "Ali Raza", "Born on 23 August, 1990", "Male", "Single",
                "45 Canal View Block C", "Lahore", "3001110002", "Phone Type:    Mobile");

        // The photo is fed to the profile's photo control; the upload is then confirmed by toast,
        // by the account's URL leaving empty, and by the served bytes.
        pickPhoto(home, profile.ivUserProfilePhotoLayout);
        waitForToast("Successfully Uploaded");
        Map<String, Object> account = backend.store.find("accounts", "personLoginID", 2);
        // The account map is live, so the URL field is polled until the upload writes it.
        waitFor("the photo set", () -> !"".equals(account.get("personMediaURL")));
        String url = (String) account.get("personMediaURL");
        List<Map<String, Object>> files = backend.store.table("files");
        // The last row of the files table is taken as the upload just made; its image column is
        // Base64 text, decoded before the byte comparison.
        assertArrayEquals(Base64.getDecoder().decode((String) files.get(files.size() - 1).get("image")), download(url));
        // The host activity keeps its own userData, which must also receive the new URL.
        waitFor("the host's user", () -> url.equals(home.userData.optString("personMediaURL")));

        assertEquals(url, profile().userData.optString("personMediaURL"));
    }

    @Test
    public void editedDetailsAreSavedAndShown() {
        home = signIn("ali.raza@example.com", "patient123");
        PatientProfileFragment profile = profile();
        profile.tvEditInfo.performClick();
        UpdateSignUpPatient edit = shown(home, "UpdateSignUpPatient");
        // The editor shows the birth date in ISO form, while the profile spells it out.
        assertEquals("1990-08-23", edit.etDOB.getText().toString());
        // A single space must count as empty: saving is refused with an error on the first-name
        // layout.
        type(edit.etFirstName, " ");
        edit.tvSave.performClick();
        assertEquals("Enter First Name", edit.tiFirstName.getError());

        type(edit.etFirstName, "Alia");
        type(edit.etLastName, "Rizvi");
        type(edit.etDOB, "1991-02-03");
        // Position 1 of the gender and marital status spinners must show as Female and Married on
        // the profile.
        edit.spinnerGender.setSelection(1);
        edit.spinnerMaritalStatus.setSelection(1);
        edit.tvSave.performClick();
        // Both are awaited together because the name is refreshed only once the editor has
        // returned to the profile.
        waitFor("the profile again", () -> profile.isResumed() && "Alia Rizvi".equals(profile.tvName.getText().toString()));
        waitForSnackbar(home, "Updated");

        PatientProfileFragment again = profile();
        settle();
        // The typed ISO date must come back spelled out as day, month name and year.
        assertShows(again.getView(), "Alia Rizvi", "Born on 03 February, 1991", "Female", "Married");
    }

    @Test
    public void addressesAreAddedEditedAndDeletedUpToTwo() {
        home = signIn("ali.raza@example.com", "patient123");
        PatientProfileFragment profile = profile();
        profile.imAddress.performClick();
        PatientAddress page = shown(home, "PatientAddress");
        waitFor("the form", () -> page.mainLayout.getVisibility() == View.VISIBLE);

        page.tvAddMore.performClick();
        // Adding with an empty first line must stop at the field error.
        page.tvAdd.performClick();
        assertEquals("Enter Address", page.tiAddressLine1.getError());
        type(page.etAddressLine1, "12 Gulberg");
        pick(page.spinnerCountry, "Pakistan");
        // The city dropdown is enabled only after the chosen country's cities load, so picking a
        // city earlier would find no entries.
        waitFor("the cities", () -> page.spinnerCity.isEnabled());
        pick(page.spinnerCity, "Islamabad");
        page.tvAdd.performClick();
        // The account starts with one address, so this add brings it to the limit of two.
        waitFor("the new address", () -> page.ListData.size() == 2);
        assertEquals(2, backend.store.all("addresses", "loginID", 2).size());
        assertEquals(2, profile.addressArray.length());

        page.tvAddMore.performClick();
        // At two addresses the add-more control only shows a toast and opens no form.
        assertEquals("You can not add more than 2 addresses", ShadowToast.getTextOfLatestToast());

        // Editing row 1 loads its values into the same form; only the line is retyped, but the
        // cities must reload before saving.
        rowMenu(rowMore(page.recyclerView, 1), R.id.edit);
        assertEquals("12 Gulberg", page.etAddressLine1.getText().toString());
        type(page.etAddressLine1, "14 Gulberg");
        waitFor("the cities", () -> page.spinnerCity.isEnabled());
        page.tvAdd.performClick();
        waitFor("the edited address", () -> "14 Gulberg".equals(page.ListData.get(1).optString("patientAddressLine1")));
        // Store order must match list order, so index 1 is the edited row.
        assertEquals("14 Gulberg", backend.store.all("addresses", "loginID", 2).get(1).get("patientAddressLine1"));
        assertEquals("Islamabad", backend.store.all("addresses", "loginID", 2).get(1).get("patientAddressCity"));

        // Deleting row 0 leaves the edited address alone, at index 0 of the profile's array.
        rowMenu(rowMore(page.recyclerView, 0), R.id.delete);
        waitForSnackbar(home, "Address Deleted");
        assertEquals(1, backend.store.all("addresses", "loginID", 2).size());
        waitFor("the profile's address", () -> "14 Gulberg".equals(profile.addressArray.optJSONObject(0).optString("patientAddressLine1")));
    }

    @Test
    public void phonesAreAddedEditedAndDeletedUpToThree() {
        home = signIn("ali.raza@example.com", "patient123");
        PatientProfileFragment profile = profile();
        profile.imPhones.performClick();
        PatientPhones page = shown(home, "PatientPhones");
        waitFor("the form", () -> page.mainLayout.getVisibility() == View.VISIBLE);

        page.tvAddMore.performClick();
        page.spinnerPhoneType.setSelection(2);
        page.spinnerContactTime.setSelection(3);
        pick(page.spinnerCountry, "Pakistan (+92)");
        type(page.etPhoneNumber, "3001110002");
        // This number is already on the account, so the add is refused with a toast.
        page.tvAdd.performClick();
        waitForToast("Already added.");
        pick(page.spinnerCountry, "United Arab Emirates (+971)");
        type(page.etPhoneNumber, "5012");
        page.tvAdd.performClick();
        // A number too short for the chosen country is rejected on the field.
        assertEquals("Insert Valid Phone Number", page.tiPhoneNumber.getError());
        type(page.etPhoneNumber, "501234567");
        page.tvAdd.performClick();
        waitForSnackbar(home, "Phone No Added");
        // added is a live row map, reused below to see the edit land on this same row.
        Map<String, Object> added = backend.store.find("phones", "phoneNumber", "501234567");
        // The spinners store letter codes rather than labels: type position 2 and timing position
        // 3 are both expected as O.
        assertEquals("O", added.get("phoneType"));
        assertEquals("O", added.get("phoneTiming"));
        assertEquals("United Arab Emirates (+971)", added.get("phoneCountryCode"));
        // Three phones after one add means the account started with two, which puts it at the
        // limit.
        assertEquals(3, profile.phonesArray.length());

        page.tvAddMore.performClick();
        assertEquals("You can not add more than 3 contact numbers", ShadowToast.getTextOfLatestToast());

        // Row 2 holds the phone just added, so its edit must change added in place.
        rowMenu(rowMore(page.recyclerView, 2), R.id.edit);
        assertEquals("501234567", page.etPhoneNumber.getText().toString());
        type(page.etPhoneNumber, "509999999");
        page.tvAdd.performClick();
        waitForSnackbar(home, "Phone No Updated");
        assertEquals("509999999", added.get("phoneNumber"));

        rowMenu(rowMore(page.recyclerView, 0), R.id.delete);
        waitForSnackbar(home, "Phone Number Deleted");
        // After the delete, two phones remain and the edited number must be among the profile's
        // phones.
        assertEquals(2, backend.store.all("phones", "loginID", 2).size());
        assertTrue(profile.phonesArray.toString().contains("509999999"));
    }
}

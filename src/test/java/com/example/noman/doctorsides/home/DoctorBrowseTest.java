/*
 * Follows a doctor browsing other doctors: from the home list into a colleague's profile and
 * reviews, then through the online-doctors grid narrowed by country and city. The second test
 * shows the signed-in doctor's own reviews, after seeding an extra rated consultation straight
 * into the backend store before sign-in. Screens fill asynchronously, so each step waits on
 * visibility, child counts or spinner adapters before it asserts anything.
 */
package com.example.noman.doctorsides.home;

import android.view.View;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileReviews;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileVisit;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabHome;
import com.example.noman.doctorsides.FragmentDoctor.MoreDoctorsGrid;
import com.example.noman.doctorsides.FragmentDoctor.MoreDoctorsGridFilter;
import com.example.noman.doctorsides.R;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DoctorBrowseTest extends HomeTestBase {

    private static DoctorProfileVisit visit(PatientLoginMainActivity doctor) {
        DoctorProfileVisit visit = shown(doctor, "DoctorProfileVisit");
        // Fields are read only after the main layout has become visible.
        waitFor("profile", () -> visit.mainLayout.getVisibility() == View.VISIBLE);
        return visit;
    }

    @Test
    public void doctorBrowsesColleaguesFromHomeAndFromTheFilteredGrid() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabHome home = shown(doctor, "DoctorTabHome");
        waitForRows(home.recyclerViewAllDoctors, 3);
        tap(home.recyclerViewAllDoctors, 1);
        DoctorProfileVisit usman = visit(doctor);
        assertEquals("Dr. Usman Tariq", doctor.toolbarTitle.getText().toString());
        // Joined with bars so that one assertion covers fee, speciality, degree, languages and
        // experience together.
        assertEquals("800 PKR|Dermatology|MBBS|English, Urdu, Punjabi|7 years", usman.tvFee.getText() + "|" + usman.tvSpeciality.getText()
                + "|" + usman.tvDegree.getText() + "|" + usman.tvLanguages.getText() + "|" + usman.tvExp.getText());
        assertEquals(4f, usman.ratingDoctor.getRating(), 0);
        waitFor("reviews", () -> usman.reviewsLayout.getChildCount() == 2);
        assertTrue(visibleText(usman.reviewsLayout).startsWith("Mr. Ali Raza\nGood advice.\n"));

        usman.tvReviewMore.performClick();
        // shown is given the name "MoreDoctorsGrid" here, yet the result is used as a
        // DoctorProfileReviews.
        DoctorProfileReviews reviews = shown(doctor, "MoreDoctorsGrid");
        waitForRows(reviews.recyclerViewAllDoctors, 1);
        assertEquals("Reviews", doctor.toolbarTitle.getText().toString());
        assertTrue(rowText(reviews.recyclerViewAllDoctors, 0).startsWith("Mr. Ali Raza\nGood advice.\n"));
        // Two back presses leave the reviews list and then the profile, returning home so that its
        // online-doctors link can be clicked.
        doctor.onBackPressed();
        doctor.onBackPressed();

        home.tvOnlineDoctorsMore.performClick();
        MoreDoctorsGrid grid = shown(doctor, "MoreDoctorsGrid");
        waitForRows(grid.recyclerViewAllDoctors, 2);
        assertEquals("Online Doctors", doctor.toolbarTitle.getText().toString());
        shadowOf(doctor).clickMenuItem(R.id.filterMenuItem);
        MoreDoctorsGridFilter filter = shown(doctor, "MoreDoctorsGridFilter");
        // The country spinner is used only once it has an adapter; before that, pick would find
        // nothing to select.
        waitFor("countries", () -> filter.spinnerCountry.getAdapter() != null);
        pick(filter.spinnerCountry, "Pakistan");
        // City choices follow the chosen country, so the city spinner is awaited until it has an
        // adapter and is enabled.
        waitFor("cities", () -> filter.spinnerCity.getAdapter() != null && filter.spinnerCity.isEnabled());
        pick(filter.spinnerCity, "Karachi");
        filter.tvAdd.performClick();
        waitForRows(grid.recyclerViewAllDoctors, 1);
        tap(grid.recyclerViewAllDoctors, 0);
        assertEquals("Pediatrics", visit(doctor).tvSpeciality.getText().toString());
        assertEquals("Dr. Ayesha Malik", doctor.toolbarTitle.getText().toString());
    }

    @Test
    public void myReviewsListWhatTheServerHoldsForMe() {
        // Copies the consultation of prescription 2 so the new row keeps its other fields. Only
        // the ID, modified date, stars and comment are replaced, giving a second rated
        // consultation.
        Map<String, Object> rated = new LinkedHashMap<>(backend.store.find("consultations", "prescriptionID", 2));
        rated.put("prescriptionID", 6L);
        rated.put("prescriptionDateModified", "2026-12-02T09:30:00.000Z");
        rated.put("prescriptionStarsByPatient", "3");
        rated.put("prescriptionCommentsByPatient", "Kept me waiting.");
        backend.store.table("consultations").add(rated);

        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        shown(doctor, "DoctorTabHome");
        doctor.navigationView.getMenu().performIdentifierAction(R.id.navReviews, 0);
        DoctorProfileReviews mine = shown(doctor, "DoctorProfileReviews");
        waitForRows(mine.recyclerViewAllDoctors, 2);
        assertEquals("My Reviews", doctor.toolbarTitle.getText().toString());
        // The added review is expected as row 0, with its time part showing the literal text
        // hh:mm.
        assertEquals("Ms. Zainab Hussain\nKept me waiting.\nhh:mm on 02 December, 2026\n", rowText(mine.recyclerViewAllDoctors, 0));
        // Stars are read from the row's tvRating2 view: three for the added review, five for the
        // other row.
        assertEquals(3f, stars(row(mine.recyclerViewAllDoctors, 0), "tvRating2"), 0);
        assertEquals(5f, stars(row(mine.recyclerViewAllDoctors, 1), "tvRating2"), 0);
    }
}

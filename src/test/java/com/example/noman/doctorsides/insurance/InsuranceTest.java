/*
 * Exercises the insurance tab of the patient screen: the product categories, plan quotes from the
 * applicant's form, buying a plan out of the patient's balance, and the cash collection form on
 * the payment screen. The static helpers at the bottom chain into each other, from insurer to form
 * to plans to detail to pay, each tapping through one screen and returning the next once it has
 * loaded. Validation is checked through toasts and dialogs, and outcomes through rows in the
 * backend store and the balance.
 */
package com.example.noman.doctorsides.insurance;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment2EasyPaisaCreditCard;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.JubileeInsurance;
import com.example.noman.doctorsides.FragmentDoctor.JubileeInsuranceDetail1;
import com.example.noman.doctorsides.FragmentDoctor.JubileeInsuranceFormComplete;
import com.example.noman.doctorsides.FragmentDoctor.JubileeInsuranceInitialForm;
import com.example.noman.doctorsides.FragmentDoctor.JubileeInsurancePlans;
import com.example.noman.doctorsides.wallet.WalletSteps;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InsuranceTest extends WalletSteps {

    @Test
    public void theInsurerTabListsTheCategoriesWithTheirAgeBands() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        JubileeInsurance insurer = insurer(activity);
        // The regex keeps the first six pipe-separated fields, which are the name, age band and
        // link text of the first two categories.
        assertEquals("Personal HealthCare|18yrs-49yrs|More info|Family HealthCare|18yrs-49yrs|More info",
                visibleText(insurer.recyclerViewAllDoctors).trim().replace("\n", "|").replaceAll("^(([^|]*\\|){5}[^|]*).*", "$1"));
        // The more-info link of the second category starts a view intent for that product's page.
        insurer.recyclerViewAllDoctors.getLayoutManager().findViewByPosition(1).findViewWithTag("tvRating3").performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.insurer.example/products/family-healthcare", info.getAction() + " " + info.getDataString());
    }

    @Test
    public void aQuoteListsThePlansForTheProductAgeAndFamily() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        JubileeInsuranceInitialForm form = form(activity, 0);
        // A ten-digit number is refused as a mobile number and an eleven-digit one passes; an
        // older birth date then falls outside the 18 to 49 band.
        type(form.etPhoneNumber, "0300111000");
        form.btnSignIn.performClick();
        waitForToast("Enter Valid Mobile Number");
        type(form.etPhoneNumber, "03001110002");
        type(form.etDOB, "1960-01-01");
        form.btnSignIn.performClick();
        waitForToast("For this policy age range is 18-49");

        type(form.etDOB, "1990-08-23");
        // With a valid birth date, the quote shows the Silver tab and its single plan; tapping the
        // second tab layout swaps the data to the Gold plan.
        JubileeInsurancePlans plans = plans(activity, form);
        assertEquals("Silver Gold", plans.tvText1.getText() + " " + plans.tvText2.getText());
        assertEquals("Personal HealthCare Silver|PHC-SILVER|Age Band: 18-49|Sum Insured: 300000|Selection Price: 1500",
                visibleText(plans.recyclerViewAllDoctors).trim().replace("\n", "|"));
        plans.layout2.performClick();
        assertEquals("PHC-GOLD", plans.allDoctorData.get(0).get("selection_sku"));

        // Two back presses leave the plans and the form, and form reselects the insurer tab in any
        // case.
        activity.onBackPressed();
        activity.onBackPressed();
        JubileeInsuranceInitialForm family = form(activity, 1);
        // The family product, with the cover choice at index 3, three kids and a birth date for
        // the spouse and each kid, quotes a single plan.
        select(family.spinnerLikeToCover, 3);
        select(family.spinnerNumberOfKids, 3);
        for (EditText date : new EditText[]{family.etSpouseDOB, family.etKid1DOB, family.etKid2DOB, family.etKid3DOB}) {
            type(date, "2015-05-05");
        }
        JubileeInsurancePlans familyPlans = plans(activity, family);
        assertEquals(1, familyPlans.allDoctorData.size());
        assertEquals("FHC-B", familyPlans.allDoctorData.get(0).get("selection_sku"));
    }

    @Test
    public void aPolicyIsBoughtFromTheBalanceOncePerIdCard() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        JubileeInsuranceDetail1 detail = detail(activity);
        // A twelve-digit CNIC is refused and thirteen digits pass; the terms box must also be
        // ticked.
        type(detail.etCNIC, "352011234567");
        detail.btnSignIn.performClick();
        waitForToast("Enter Proper CNIC");
        fill(detail, "3520112345671");
        detail.chkBox.setChecked(false);
        detail.btnSignIn.performClick();
        waitForToast("Please agree with the Terms and Conditions");

        detail.chkBox.setChecked(true);
        // The card tab comes prefilled with the plan price, 1500, and can't take focus, while the
        // activity's balance button is relabelled for the purchase.
        BillingPayment payment = pay(activity, detail);
        BillingPayment2EasyPaisaCreditCard card = tab(payment, 0);
        assertEquals("1500", card.etAmount.getText().toString());
        assertFalse(card.etAmount.isFocusable());
        assertEquals("Finalize Purchase", activity.tvBalance2.getText() + " " + activity.tvBalanceText2.getText());
        activity.tvBalance2.performClick();
        answer("Your purchase has been successfully made. Jubilee Insurance will contact you soon with details of your policy.",
                DialogInterface.BUTTON_POSITIVE);
        // Paying 1500 leaves 500, so the patient started with 2000, the balance the cash test
        // still reads after its request.
        waitFor("balance", () -> activity.tvBalance.getText().toString().equals("Balance: 500 PKR"));
        Map<String, Object> policy = backend.store.find("policies", "loginID", 2);
        assertEquals("3520112345671 PHC-SILVER 1500", policy.get("cnic") + " " + policy.get("sku") + " " + policy.get("amount"));

        // A second purchase under the same CNIC hits the policy limit; two back presses then
        // return past the detail form to the plans.
        shown(activity, "JubileeInsuranceDetail1");
        pay(activity, detail);
        activity.tvBalance2.performClick();
        waitForToast("Policy limit reached for this cnic");
        activity.onBackPressed();
        activity.onBackPressed();

        JubileeInsurancePlans plans = shown(activity, "JubileeInsurancePlans");
        // The Gold plan with a non-filer CNIC asks to add 4% tax, and 4680 is 4500 times 1.04.
        plans.layout2.performClick();
        tapRow(plans.recyclerViewAllDoctors, 0);
        JubileeInsuranceDetail1 gold = shown(activity, "JubileeInsuranceDetail1");
        fill(gold, "4210155555551");
        gold.btnSignIn.performClick();
        answer("Current CNIC status is non Filer. After 4% tax, the final amount will be 4680. Do you want to continue?",
                DialogInterface.BUTTON_POSITIVE);
        assertEquals("4680", ((BillingPayment2EasyPaisaCreditCard) tab(shown(activity, "BillingPayment"), 0)).etAmount.getText().toString());
        // Clearing the earlier toasts keeps an older toast from being taken for the one this tap
        // raises.
        ShadowToast.reset();
        activity.tvBalance2.performClick();
        waitForToast("You don't have enough balance");
        // The refused purchase leaves the 500 balance and the single stored policy as they were.
        assertEquals(500, balance(2));
        assertEquals(1, backend.store.all("policies", "loginID", 2).size());

        // Back on the form, a second submit is taxed from the plan's price again.
        activity.onBackPressed();
        shown(activity, "JubileeInsuranceDetail1");
        // Had the tax been applied to 4680 again, the dialog would ask for 4867.20; it still asks
        // for 4680, and the offer is declined here.
        gold.btnSignIn.performClick();
        answer("Current CNIC status is non Filer. After 4% tax, the final amount will be 4680. Do you want to continue?",
                DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void theInsurancePaymentsCashTabIsItsCashCollectionForm() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        JubileeInsuranceDetail1 detail = detail(activity);
        fill(detail, "3520112345671");
        // Tab index 4 of the payment screen holds the cash collection form.
        JubileeInsuranceFormComplete cash = tab(pay(activity, detail), 4);
        assertTrue(cash.etName.isShown() && cash.etTime.isShown());
        type(cash.etName, "Ali Raza");
        // 12000 is above the 10000 limit, and 99999999999, too large for a 32-bit int, gets the
        // same refusal; neither writes a request row.
        type(cash.etAmount, "12000");
        type(cash.etAddress, "5 Canal View, Lahore");
        type(cash.etPhoneNumber, "03001110002");
        type(cash.etTime, "16:00");
        type(cash.etDate, "2026-12-21");
        cash.btnSignIn.performClick();
        waitForToast("Amount should be greater than 3,000 PKR and less than 10,000 PKR");
        ShadowToast.reset();
        type(cash.etAmount, "99999999999");
        cash.btnSignIn.performClick();
        waitForToast("Amount should be greater than 3,000 PKR and less than 10,000 PKR");
        assertTrue(rows("cashCollectionRequests").isEmpty());

        // 4000 lies inside the band; the stored request holds date and time joined into one
        // dateTime value, and the balance reads 2000 afterwards.
        type(cash.etAmount, "4000");
        cash.btnSignIn.performClick();
        answer("Your request has been submitted and will be processed in due time.", DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> request = rows("cashCollectionRequests").get(0);
        assertEquals("2 4000 2026-12-21 16:00", request.get("patientID") + " " + request.get("amount") + " " + request.get("dateTime"));
        assertEquals(2000, balance(2));
    }

    /**
     * Selects the fourth tab, the insurer's, and returns the fragment once its list holds all five
     * categories and the view has settled.
     */
    static JubileeInsurance insurer(PatientLoginMainActivity activity) {
        ((DoctorTab) shown(activity, "DoctorTab")).tabLayout.getTabAt(3).select();
        JubileeInsurance insurer = shown(activity, "JubileeInsurance");
        waitFor("categories", () -> insurer.recyclerViewAllDoctors.getAdapter() != null
                && insurer.recyclerViewAllDoctors.getAdapter().getItemCount() == 5);
        settle();
        return insurer;
    }

    /** The quote form of the insurer tab's product at the row, with the applicant's details. */
    static JubileeInsuranceInitialForm form(PatientLoginMainActivity activity, int row) {
        // Fills every field with a valid value, so each test changes only the field it checks.
        tapRow(insurer(activity).recyclerViewAllDoctors, row);
        JubileeInsuranceInitialForm form = shown(activity, "JubileeInsuranceInitialForm");
        type(form.etFirstName, "Ali");
        type(form.etLastName, "Raza");
        type(form.etDOB, "1990-08-23");
        type(form.etPhoneNumber, "03001110002");
        type(form.etEmail, "ali.raza@example.com");
        return form;
    }

    /**
     * Submits the form and returns the plans screen once its plan data holds at least one plan.
     */
    static JubileeInsurancePlans plans(PatientLoginMainActivity activity, JubileeInsuranceInitialForm form) {
        form.btnSignIn.performClick();
        JubileeInsurancePlans plans = shown(activity, "JubileeInsurancePlans");
        waitFor("plans", () -> plans.allDoctorData != null && !plans.allDoctorData.isEmpty());
        settle();
        return plans;
    }

    /** The detail form of the Personal HealthCare quote's first plan (Silver). */
    static JubileeInsuranceDetail1 detail(PatientLoginMainActivity activity) {
        JubileeInsurancePlans plans = plans(activity, form(activity, 0));
        tapRow(plans.recyclerViewAllDoctors, 0);
        return shown(activity, "JubileeInsuranceDetail1");
    }

    /**
     * Fills the detail form with valid values for the given CNIC and ticks the terms box; the
     * terms test unticks it afterwards.
     */
    static void fill(JubileeInsuranceDetail1 detail, String cnic) {
        type(detail.etCNIC, cnic);
        type(detail.etCNICIssueDate, "2015-01-10");
        type(detail.etResidentialAddress, "5 Canal View, Lahore");
        select(detail.spinnerGender, 1);
        select(detail.spinnerReferredBy, 1);
        select(detail.spinnerOccupation, 2);
        detail.chkBox.setChecked(true);
    }

    /** Submits the filer's detail form: the payment screen in insurance mode. */
    static BillingPayment pay(PatientLoginMainActivity activity, JubileeInsuranceDetail1 detail) {
        // The wait needs the container to hold the payment fragment and no pending message; a
        // non-filer CNIC raises a tax dialog first, so that path answers the dialog itself and
        // does not call this.
        detail.btnSignIn.performClick();
        waitFor("payment", () -> activity.getSupportFragmentManager().findFragmentById(com.example.noman.doctorsides.R.id.container)
                instanceof BillingPayment && message() == null);
        return shown(activity, "BillingPayment");
    }
}

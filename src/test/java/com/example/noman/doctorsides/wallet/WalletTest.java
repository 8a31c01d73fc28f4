/*
 * Exercises a signed-in patient's wallet screens through WalletSteps. The payment tabs are opened
 * by position: 0 card, 1 mobile wallet, 2 voucher, 3 wire transfer and 4 cash collection. Other
 * tests cover transaction lists and their filters for a patient and a doctor, and the packages
 * screen. Each test fills the fragment's fields, presses its buttons, then checks the rows the
 * backend wrote and the balance of login 2, which starts at 2000 here. listed flattens a list's
 * visible text into one "|"-joined line without time stamps, and button finds a row's action
 * button by its view tag.
 */
package com.example.noman.doctorsides.wallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment1WireTransfer;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment2EasyPaisa;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment2EasyPaisaCreditCard;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment3Cash;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment5RadCard;
import com.example.noman.doctorsides.FragmentDoctor.BillingTransactions;
import com.example.noman.doctorsides.FragmentDoctor.BillingTransactions1Debit;
import com.example.noman.doctorsides.FragmentDoctor.BillingTransactions2Credit;
import com.example.noman.doctorsides.FragmentDoctor.BillingTransactions2CreditByPatient;
import com.example.noman.doctorsides.FragmentDoctor.BillingTransactions2DebitByPatient;
import com.example.noman.doctorsides.FragmentDoctor.PackagesFragment;
import com.example.noman.doctorsides.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends WalletSteps {

    @Test
    public void cardAndMobileWalletTopUpsReachOnlyTheGatewayStandInAndStayUnpaid() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        // The count is taken before any top-up so the end of the test can show that none added a
        // transaction.
        int transactions = backend.store.all("transactions", "loginID", 2).size();
        BillingPayment payment = paymentMethods(activity);
        BillingPayment2EasyPaisaCreditCard card = tab(payment, 0);
        // Submitting with no amount moves focus to the amount field and writes no order row.
        card.tvSubmit.performClick();
        settle();
        assertTrue(card.etAmount.isFocused());
        assertTrue(rows("easyPaisaRequests").isEmpty());

        type(card.etAmount, "1500");
        card.tvSubmit.performClick();
        // middleLayout becoming visible marks the step after the order was created and posted.
        waitFor("the gateway step", () -> card.middleLayout.getVisibility() == View.VISIBLE);
        Map<String, Object> order = rows("easyPaisaRequests").get(0);
        // The order row is created unpaid, with method "Credit Card" and the typed amount.
        assertEquals("Credit Card 1500 unpaid", order.get("method") + " " + order.get("amount") + " " + order.get("status"));
        Map<String, Object> post = rows("gatewayPosts").get(0);
        // The post goes to Index.jsf with orderRefNum 1 for this first order, the same amount and
        // the card payment method.
        assertEquals("Index.jsf 1 1500 CC_PAYMENT_METHOD", post.get("page") + " " + post.get("orderRefNum") + " "
                + post.get("amount") + " " + post.get("paymentMethod"));
        card.tvConfirm.performClick();
        // Confirming shows the web view; nothing in this test completes the payment.
        assertEquals(View.VISIBLE, card.webView.getVisibility());

        BillingPayment2EasyPaisa wallet = tab(payment, 1);
        type(wallet.etAmount, "800");
        wallet.tvSubmit.performClick();
        // An amount alone is refused until a payment type is chosen; select makes the spinner's
        // listener hear the choice once, as on a device.
        waitForToast("Select payment Method");
        select(wallet.spinnerType, 1);
        wallet.tvSubmit.performClick();
        waitFor("the gateway step", () -> wallet.middleLayout.getVisibility() == View.VISIBLE);
        assertEquals("Easy Paisa", rows("easyPaisaRequests").get(1).get("method"));
        assertEquals("OTC_PAYMENT_METHOD", rows("gatewayPosts").get(1).get("paymentMethod"));

        // Neither top-up changes the balance of 2000 or adds a transaction.
        assertEquals(2000, balance(2));
        assertEquals(transactions, backend.store.all("transactions", "loginID", 2).size());
    }

    @Test
    public void aVoucherRechargesTheBalanceOnce() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        registerDevice();
        BillingPayment5RadCard voucher = tab(paymentMethods(activity), 2);

        // Nine digits are refused locally; a voucher number needs ten.
        type(voucher.etCardNo, "482930175");
        voucher.tvAdd.performClick();
        waitForToast("Enter 10 digit RaD Voucher number");

        type(voucher.etCardNo, "4829301756");
        voucher.tvAdd.performClick();
        waitForToast("RaD Voucher has been successfully recharged");
        // A valid voucher adds 500, so 2000 becomes 2500 on screen and in the store, and a tag-35
        // push records the amount.
        assertEquals("Balance: 2500 PKR", activity.tvBalance.getText().toString());
        assertEquals(2500, balance(2));
        assertTrue(pushed("\"tag\":35,\"easyPesa\":0,\"amount\":\"500\""));

        // A voucher that was already used and an unknown number are both refused, and the balance
        // stays at 2500.
        for (String used : new String[]{"4829301756", "0000000000"}) {
            // Old toasts are cleared on each pass so that only this attempt's toast can match.
            ShadowToast.reset();
            type(voucher.etCardNo, used);
            voucher.tvAdd.performClick();
            waitForToast("RaD Voucher number is invalid");
        }
        assertEquals(2500, balance(2));
    }

    @Test
    public void aWireTransferIsRequested() {
        // Tab 3 is the wire transfer form; its amount field is named etCardNo.
        BillingPayment1WireTransfer wire = tab(paymentMethods(signIn("ali.raza@example.com", "patient123")), 3);
        wire.tvAdd.performClick();
        waitForToast("Enter Amount");
        assertTrue(rows("wireTransferRequests").isEmpty());

        type(wire.etCardNo, "3000");
        wire.tvAdd.performClick();
        waitForToast("Request has been sent successfully");
        Map<String, Object> request = rows("wireTransferRequests").get(0);
        // The request is stored as pending for patient 2 with the typed amount, and the balance
        // does not change.
        assertEquals("2 3000 pending", request.get("patientID") + " " + request.get("amount") + " " + request.get("status"));
        assertEquals(2000, balance(2));
    }

    @Test
    public void aCashCollectionIsRequestedWithinItsRange() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        BillingPayment3Cash cash = tab(paymentMethods(activity), 4);
        type(cash.etName, "Ali Raza");
        type(cash.etAmount, "2000");
        type(cash.etAddress, "5 Canal View, Lahore");
        type(cash.etPhoneNumber, "03001110002");
        type(cash.etTime, "10:30");
        type(cash.etDate, "2026-12-20");
        cash.btnSignIn.performClick();
        // 2000 is outside the allowed range, so the toast quotes the limits; 5000 is inside it.
        waitForToast("Amount should be greater than 3,000 PKR and less than 10,000 PKR");

        type(cash.etAmount, "5000");
        cash.btnSignIn.performClick();
        answer("Your request has been submitted and will be processed in due time.", DialogInterface.BUTTON_POSITIVE);
        Map<String, Object> request = rows("cashCollectionRequests").get(0);
        // dateTime joins the typed date and time with a space.
        assertEquals("Ali Raza 5000 2026-12-20 10:30", request.get("name") + " " + request.get("amount") + " " + request.get("dateTime"));
        // Only the accepted attempt created a row.
        assertEquals(1, rows("cashCollectionRequests").size());
    }

    @Test
    public void transactionPagesListWhatTheServerHoldsWithTheirFilters() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        patient.navigationView.getMenu().performIdentifierAction(R.id.navTransactions, 0);
        // The patient's transactions open on the credit list, which shows two rows with their time
        // stamps removed by listed.
        BillingTransactions2CreditByPatient credit = shown(patient, "BillingTransactions2CreditByPatient");
        assertEquals("Wire Transfer|Amount Requested: 3000 PKR|Amount Transferred: 2800 PKR|Prepaid Card|Amount: 1000 PKR",
                listed(credit.recyclerView, 2));
        // Spinner position 5 keeps only the prepaid card row; position 0 clears that filter before
        // the date filter is tried.
        select(credit.spinnerType, 5);
        assertEquals("Prepaid Card|Amount: 1000 PKR", listed(credit.recyclerView, 1));
        select(credit.spinnerType, 0);
        type(credit.etDate, "2026-10-02");
        // The date filter leaves one row, the wire transfer.
        assertEquals("Wire Transfer", listed(credit.recyclerView, 1).split("\\|")[0]);

        BillingTransactions tabs = shown(patient, "BillingTransactions");
        tabs.tabLayout.getTabAt(1).select();
        BillingTransactions2DebitByPatient debit = shown(patient, "BillingTransactions2DebitByPatient");
        assertEquals("Dr. Sara Khan|Fee: 1000 PKR|Dr. Usman Tariq|Fee: 800 PKR", listed(debit.recyclerView, 2));
        type(debit.etName, "usman");
        // The name filter runs on the keyboard's Go action, and a lowercase part of the name
        // matches.
        debit.etName.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Dr. Usman Tariq|Fee: 800 PKR", listed(debit.recyclerView, 1));
        patient.signOut();

        // A doctor's transactions open on earnings, which can also be filtered by date; the second
        // tab lists payouts.
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        doctor.navigationView.getMenu().performIdentifierAction(R.id.navTransactions, 0);
        BillingTransactions2Credit earnings = shown(doctor, "BillingTransactions2Credit");
        assertEquals("Ms. Zainab Hussain|Fee: 1000 PKR|Mr. Ali Raza|Fee: 1000 PKR", listed(earnings.recyclerView, 2));
        type(earnings.etDate, "2026-11-20");
        assertEquals("Mr. Ali Raza|Fee: 1000 PKR", listed(earnings.recyclerView, 1));
        ((BillingTransactions) shown(doctor, "BillingTransactions")).tabLayout.getTabAt(1).select();
        BillingTransactions1Debit payouts = shown(doctor, "BillingTransactions1Debit");
        assertEquals("Amount: 1500 PKR|Paid to your bank account", listed(payouts.recyclerView, 1));
    }

    @Test
    public void packagesAreSharedSubscribedOrAskForADeposit() {
        PatientLoginMainActivity activity = signIn("ali.raza@example.com", "patient123");
        registerDevice();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navPackages, 0);
        PackagesFragment packages = shown(activity, "PackagesFragment");
        // Four packages are expected once the adapter has loaded.
        waitFor("packages", () -> packages.recyclerView.getAdapter() != null && packages.recyclerView.getAdapter().getItemCount() == 4);

        // Row 3's action is Share. The chooser intent wraps the send intent, whose text must end
        // with the expected code.
        button(packages.recyclerView, 3, "Share").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.endsWith("ALI2000"));
        // Row 2's button reads "Pay" rather than "Subscribe".
        assertEquals("Pay", button(packages.recyclerView, 2, "Pay").getText().toString());

        // Subscribing to row 0 costs 1500, taking the balance from 2000 to 500; it sets
        // noConsultation to 3 (compared as a Long) and pushes tag 16 with the fee.
        button(packages.recyclerView, 0, "Subscribe").performClick();
        answer("Are you sure to subscribe this package?", DialogInterface.BUTTON_POSITIVE);
        waitForToast("Successfully Subscribed");
        waitFor("balance", () -> activity.tvBalance.getText().toString().equals("Balance: 500 PKR"));
        assertEquals(3L, backend.store.find("accounts", "personLoginID", 2).get("noConsultation"));
        assertTrue(pushed("\"tag\":16,\"fee\":1500"));

        // A second package first warns about losing the current one, then is refused because the
        // balance is 500. Answering that dialog opens BillingPayment, and the balance stays at
        // 500.
        button(packages.recyclerView, 1, "Subscribe").performClick();
        answer("Subscribing this package will lost benefits of already subscribed package. Are you sure to subscribe this package?",
                DialogInterface.BUTTON_POSITIVE);
        waitFor("insufficient balance", () -> "Sorry! Your account has insufficient balance for this package".equals(message()));
        answer("Sorry! Your account has insufficient balance for this package", DialogInterface.BUTTON_POSITIVE);
        shown(activity, "BillingPayment");
        assertEquals(500, balance(2));
    }

    /** The texts of the list's rows, once it holds that many, joined by "|". */
    static String listed(RecyclerView list, int count) {
        // Waits until the list is visible and its adapter reports exactly count items; settle then
        // lets the rows bind before their text is read.
        waitFor(count + " rows", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() == count);
        settle();
        // Line breaks between texts become "|", and each "|hh:mm AM on …" or PM segment is cut up
        // to the next "|". For example, "Prepaid Card\nAmount: 1000 PKR\n10:30 AM on X" becomes
        // "Prepaid Card|Amount: 1000 PKR".
        return visibleText(list).trim().replace("\n", "|").replaceAll("\\|\\d\\d:\\d\\d [AP]M on [^|]*", "");
    }

    /**
     * Scrolls the row into view so the layout manager has a view for it, finds the action text
     * view by the view tag "tvRating10", and checks its label before returning it.
     */
    static TextView button(RecyclerView list, int position, String label) {
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
        TextView button = list.getLayoutManager().findViewByPosition(position).findViewWithTag("tvRating10");
        assertEquals(label, button.getText().toString());
        return button;
    }
}

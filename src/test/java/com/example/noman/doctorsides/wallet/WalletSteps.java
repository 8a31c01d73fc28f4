package com.example.noman.doctorsides.wallet;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.FragmentDoctor.BillingPayment;
import com.example.noman.doctorsides.GoogleFiles.MyFirebaseInstanceIDService;
import com.example.noman.doctorsides.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** What the wallet and insurance tests share: the gateway's stand-in of this test's backend, and steps. */
public abstract class WalletSteps extends AppTestBase {

    @Before
    public void pointGatewayAtBackend() {
        Services.gateway = Services.mainUrl.replace("main/", "gateway/");
    }

    protected static BillingPayment paymentMethods(PatientLoginMainActivity activity) {
        activity.navigationView.getMenu().performIdentifierAction(R.id.navPaymentMethods, 0);
        return shown(activity, "BillingPayment");
    }

    /** The payment tab at the position, once shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(BillingPayment payment, int position) {
        payment.containerBillingPayments.setCurrentItem(position);
        String tag = "android:switcher:" + R.id.containerBillingPayments + ":" + position;
        waitFor("tab " + position, () -> payment.getChildFragmentManager().findFragmentByTag(tag) != null
                && payment.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return (T) payment.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** A tap on the row at the position, as a finger gives it. */
    protected static void tapRow(RecyclerView list, int position) {
        waitFor("row " + position, () -> list.getLayoutManager() != null && list.getLayoutManager().findViewByPosition(position) != null);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Chooses the spinner's item as the platform does: its listener hears it once, on the next
     * frame (Robolectric's own spinner otherwise tells the listener at once as well).
     */
    protected static void select(Spinner spinner, int position) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    /** This device's push id, registered with the server as the host does when it starts the service. */
    protected void registerDevice() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        waitFor("device registered", () -> !rows("registrations").isEmpty());
    }

    /** Whether a push whose message holds the text was recorded. */
    protected boolean pushed(String text) {
        return rows("pushes").stream().anyMatch(push -> push.get("data").toString().contains(text));
    }

    protected long balance(int loginID) {
        return ((Number) backend.store.find("accounts", "personLoginID", loginID).get("balance")).longValue();
    }

    protected List<Map<String, Object>> rows(String table) {
        return backend.store.table(table);
    }

    /** The message of the alert dialog on screen, or null. */
    protected static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for the alert dialog with the message and presses the button. */
    protected static void answer(String text, int button) {
        waitFor("dialog \"" + text + "\"", () -> text.equals(message()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
        assertFalse(text.equals(message()));
    }
}

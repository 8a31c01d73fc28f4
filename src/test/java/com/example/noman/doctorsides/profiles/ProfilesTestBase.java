package com.example.noman.doctorsides.profiles;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.R;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the profile tests share: the drawer, row menus, dropdown picks, picking a photo, snackbars. */
abstract class ProfilesTestBase extends AppTestBase {

    /** Opens a drawer item and returns the screen it shows once that screen has its view. */
    static <T extends Fragment> T open(PatientLoginMainActivity activity, int item, String tag) {
        activity.navigationView.getMenu().performIdentifierAction(item, 0);
        return shown(activity, tag);
    }

    /** Chooses an item of the popup menu that the row's "more" button opens, as a tap on it does. */
    static void rowMenu(View more, int item) {
        more.performClick();
        ListView list = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The "more" button of the list's row at this position, once the row is laid out. */
    static View rowMore(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return ((ViewHolder) list.findViewHolderForAdapterPosition(position)).vhImageViews.get(list.getContext().getString(R.string.ivMore));
    }

    /** Taps the list's row at this position (a touch down and up on it). */
    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks an entry of a dropdown field the way a tap on it does: the text, then the listener. */
    static void pick(AutoCompleteTextView field, String entry) {
        waitFor("entries of the dropdown", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        field.setText(entry);
        boolean[] filtered = {false};
        ((Filterable) field.getAdapter()).getFilter().filter(entry, count -> filtered[0] = true);
        waitFor("the dropdown filtered", () -> filtered[0]);
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entry.equals(adapter.getItem(i))) {
                field.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The bytes the server serves at the address. */
    static byte[] download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static void waitForSnackbar(Activity activity, String text) {
        waitFor("snackbar \"" + text + "\"", () -> {
            View shown = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return shown != null && text.equals(((TextView) shown).getText().toString());
        });
    }

    static void assertShows(View view, String... texts) {
        String shown = visibleText(view);
        for (String text : texts) assertTrue("\"" + text + "\" not in:\n" + shown, shown.contains(text));
    }
}

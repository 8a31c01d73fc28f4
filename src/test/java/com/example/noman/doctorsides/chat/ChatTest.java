/*
 * Drives the app's chat screens under Robolectric and checks both the views and the rows the test
 * backend stores. The scenarios are: a patient's first message reaching the doctor's inbox and
 * being answered, a blocked pair being refused, inbox and conversation deletion, the support
 * thread, and a picked picture reaching the doctor. Each test signs one account in, walks the
 * screens through the shared helpers at the bottom (messageSara, openInbox, send, texts, tap), and
 * waits for asynchronous results before asserting. When a test signs out and signs another account
 * in, the second account sees what the first left in the same backend store.
 */
package com.example.noman.doctorsides.chat;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.AppTestBase;
import com.example.noman.doctorsides.FragmentDoctor.DoctorProfileByPatient;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTab;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabChat;
import com.example.noman.doctorsides.FragmentDoctor.DoctorTabChatMore;
import com.example.noman.doctorsides.FragmentDoctor.PatientDetail;
import com.example.noman.doctorsides.FragmentDoctor.PatientTabHome;
import com.example.noman.doctorsides.GoogleFiles.MyFirebaseInstanceIDService;
import com.example.noman.doctorsides.MediaProvider;
import com.example.noman.doctorsides.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, screen lookup (shown), waiting (waitFor, settle, waitForToast), typing, photo picking
 * and the backend store all come from AppTestBase.
 */
public class ChatTest extends AppTestBase {

    @Test
    public void firstMessageMakesTheThreadThatTheDoctorFindsAndAnswers() throws Exception {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        // Robolectric only records the service that sign-in started, so this builds it from that
        // same intent and runs its start command inside the test.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, shadowOf(patient).getNextStartedService()).create().startCommand(0, 1);
        DoctorTabChatMore chat = messageSara(patient);
        // A message of spaces only must be dropped: the field is cleared and no row is added.
        send(chat, "   ");
        settle();
        assertEquals("", chat.etMsg.getText().toString());
        // 30 is the store's message count before this test sends anything, so this proves the
        // blank send stored nothing.
        assertEquals(30, backend.store.table("chatMessages").size());
        send(chat, "Is my ECG report normal?");
        waitFor("the message", () -> texts(chat).contains("Is my ECG report normal?"));
        // Signing out lets the doctor sign in against the same store and see the message just
        // sent.
        patient.signOut();

        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabChat inbox = openInbox(doctor);
        // The inbox row's lines are the sender's name, the last message and further lines; the
        // final line, 1, is the thread's unread count.
        assertTrue(rowText(inbox, 0).startsWith("Mr. Ali Raza\nIs my ECG report normal?\n"));
        assertTrue(rowText(inbox, 0).endsWith("\n1\n"));
        // from Zainab's thread, the second row, two messages: that row rises to the top and keeps both
        inbox.recyclerView.getChildAt(1).performClick();
        // The second row (Zainab's) opens her conversation; mainLayout becoming visible means the
        // thread has loaded.
        DoctorTabChatMore zainab = shown(doctor, "DoctorTabChatMore");
        waitFor("the thread", () -> zainab.mainLayout.getVisibility() == View.VISIBLE);
        send(zainab, "Please continue the iron tablets.");
        waitFor("the first", () -> texts(zainab).contains("Please continue the iron tablets."));
        send(zainab, "Repeat the blood test in March.");
        waitFor("the second", () -> texts(zainab).contains("Repeat the blood test in March."));
        // Back to the inbox: the thread with the newest message now sorts first, so Zainab's row
        // sits above Ali's.
        doctor.onBackPressed();
        settle();
        assertTrue(rowText(inbox, 0).startsWith("Ms. Zainab Hussain\nRepeat the blood test in March."));
        assertTrue(rowText(inbox, 1).startsWith("Mr. Ali Raza\nIs my ECG report normal?"));

        // F9: the doctor answers from the patient's page
        inbox.recyclerView.getChildAt(1).findViewWithTag(doctor.getString(R.string.ivLabel)).performClick();
        // The tagged image on Ali's row, now row 1, opens his patient page rather than the
        // conversation.
        PatientDetail detail = shown(doctor, "PatientDetail");
        detail.tvSendMsg.performClick();
        DoctorTabChatMore answer = shown(doctor, "DoctorTabChatMore");
        waitFor("Ali's message", () -> texts(answer).contains("Is my ECG report normal?"));
        send(answer, "Yes, it is normal.");
        waitFor("the answer", () -> texts(answer).contains("Yes, it is normal."));
        // Exactly one push row is stored for loginID 2. Its data.message is a JSON string, parsed
        // here, that carries tag 7, the text under the key "test", and the sender's first name.
        List<Map<String, Object>> pushes = backend.store.all("pushes", "loginID", 2);
        assertEquals(1, pushes.size());
        JSONObject push = new JSONObject((String) ((Map<?, ?>) pushes.get(0).get("data")).get("message"));
        assertEquals(7, push.getInt("tag"));
        assertEquals("Yes, it is normal.", push.getString("test"));
        assertEquals("Sara", push.getString("firstName"));
        // Two back presses leave the conversation and then the patient page, which returns to the
        // inbox.
        doctor.onBackPressed();
        doctor.onBackPressed();
        settle();
        // a conversation not opened from the inbox leaves the inbox's rows alone
        assertTrue(rowText(inbox, 0).startsWith("Ms. Zainab Hussain\nRepeat the blood test in March."));
    }

    @Test
    public void aBlockedPairCannotMessage() {
        // Zainab already has a thread with Sara, so its last seeded message is waited for before
        // the block is added.
        PatientLoginMainActivity patient = signIn("zainab.hussain@example.com", "patient123");
        DoctorTabChatMore chat = messageSara(patient);
        waitFor("the thread", () -> texts(chat).contains("Thank you, see you on Monday."));
        // The block row is put straight into the store after the thread has loaded, so only the
        // next send meets it; 1 and 8 are the pair's ids as the store holds them.
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("doctorID", 1L);
        block.put("patientID", 8L);
        backend.store.table("blocked").add(block);
        send(chat, "Are you there?");
        // The patient sees this refusal; the doctor's side, below, gets a different message for
        // the same block row.
        dialogSays("You cannot send message to this doctor");
        patient.signOut();

        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        openInbox(doctor).recyclerView.getChildAt(0).performClick();
        DoctorTabChatMore reply = shown(doctor, "DoctorTabChatMore");
        waitFor("the thread", () -> texts(reply).contains("Thank you, see you on Monday."));
        send(reply, "See you on Monday.");
        dialogSays("You have blocked this patient");
        // Neither refused send was stored or added to the conversation.
        assertEquals(30, backend.store.table("chatMessages").size());
        assertFalse(texts(reply).contains("See you on Monday."));
    }

    @Test
    public void inboxShowsTheLastMessageAndUnreadCountAndDeletesForItsUserOnly() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabChat inbox = openInbox(doctor);
        // Sara's seeded inbox holds one thread, Zainab's, and its unread count is 2.
        assertEquals(1, inbox.allData.size());
        assertTrue(rowText(inbox, 0).startsWith("Ms. Zainab Hussain\nThank you, see you on Monday.\n"));
        assertTrue(rowText(inbox, 0).endsWith(" on 11 December, 2026\n2\n"));

        // A long press on the row asks for confirmation; the positive button deletes the thread.
        inbox.recyclerView.getChildAt(0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to delete this chat?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Message has been deleted");
        assertEquals(0, inbox.allData.size());

        // Opening the inbox again refetches it and it stays empty, so the deletion was stored on
        // the backend, not only removed from the list.
        DoctorTabChat again = openInbox(doctor);
        waitFor("the empty inbox", () -> again.tvChatEmpty.getVisibility() == View.VISIBLE);
        assertEquals(0, again.allData.size());
        // The backend still returns one thread for loginID 8, the other side of the conversation,
        // so deleting hides the chat for the deleting user only.
        assertEquals(1, ((List<?>) backend.call("getChatThreads", "{\"loginID\":\"8\",\"page\":0}").get("data")).size());
    }

    @Test
    public void conversationPagesInMarksReadDeletesAndKeepsWhatIsSent() {
        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        DoctorTabChat inbox = openInbox(doctor);
        inbox.recyclerView.getChildAt(0).performClick();
        DoctorTabChatMore chat = shown(doctor, "DoctorTabChatMore");
        // Only the newest page loads at first, so the oldest seeded message is not in the list
        // yet.
        waitFor("the newest page", () -> texts(chat).contains("Thank you, see you on Monday."));
        assertEquals("Ms. Zainab Hussain", doctor.toolbarTitle.getText().toString());
        assertFalse(texts(chat).contains("Hello doctor, my blood test results are ready."));
        // Opening the conversation marks its messages read, leaving no stored row with read 0.
        waitFor("read marks", () -> backend.store.all("chatMessages", "read", 0).isEmpty());

        // allData is newest first, so scrolling to its last item reaches the oldest loaded message
        // and triggers the next page; the two pages together hold 32 items.
        chat.recyclerView.scrollToPosition(chat.allData.size() - 1);
        waitFor("the older page", () -> texts(chat).contains("Hello doctor, my blood test results are ready."));
        assertEquals(32, chat.allData.size());

        // Position 0 is the newest message, "Thank you, see you on Monday.", and that is the
        // message deleted here.
        chat.recyclerView.scrollToPosition(0);
        settle();
        chat.recyclerView.getLayoutManager().findViewByPosition(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Message has been deleted");
        assertFalse(texts(chat).contains("Thank you, see you on Monday."));

        send(chat, "Please take the tablets after food.");
        // indexOf 0 means the sent text is the first line, so it is shown at once as the newest
        // item.
        waitFor("the message at once", () -> texts(chat).indexOf("Please take the tablets after food.") == 0);
        doctor.onBackPressed();
        settle();
        assertTrue(rowText(inbox, 0).startsWith("Ms. Zainab Hussain\nPlease take the tablets after food.\n"));
        // The thread was read when it was opened, so the row no longer ends with the unread count
        // 2.
        assertFalse(rowText(inbox, 0).endsWith("\n2\n"));

        inbox.recyclerView.getChildAt(0).performClick();
        DoctorTabChatMore reopened = shown(doctor, "DoctorTabChatMore");
        waitFor("the thread again", () -> texts(reopened).contains("Please take the tablets after food."));
        // After reloading, the deleted message stays gone and the sent one remains.
        assertFalse(texts(reopened).contains("Thank you, see you on Monday."));
    }

    @Test
    public void supportChatKeepsItsMessages() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        DoctorTab tab = shown(patient, "DoctorTab");
        // The live support button opens a conversation titled "Support" rather than one with a
        // doctor.
        tab.liveSupport.performClick();
        DoctorTabChatMore chat = shown(patient, "DoctorTabChatMore");
        assertEquals("Support", patient.toolbarTitle.getText().toString());
        waitFor("the thread", () -> chat.mainLayout.getVisibility() == View.VISIBLE);
        send(chat, "I cannot find my prescription.");
        waitFor("the message", () -> texts(chat).contains("I cannot find my prescription."));
        patient.onBackPressed();
        settle();

        tab.liveSupport.performClick();
        DoctorTabChatMore again = shown(patient, "DoctorTabChatMore");
        waitFor("the message again", () -> texts(again).contains("I cannot find my prescription."));
        // The stored row is addressed to receiverID -11, compared as a long; reopening the thread
        // finds the message again.
        assertEquals(-11L, backend.store.find("chatMessages", "text", "I cannot find my prescription.").get("receiverID"));
    }

    @Test
    public void aMessageDeletedRightAfterItIsSentIsGone() {
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        DoctorTabChatMore chat = messageSara(patient);
        send(chat, "Can I take paracetamol along with the iron tablets?");
        waitFor("the message", () -> texts(chat).contains("Can I take paracetamol along with the iron tablets?"));
        // Settling after each send lets it finish before the next one starts.
        settle();
        send(chat, "I also feel dizzy after lunch.");
        waitFor("the second message", () -> texts(chat).contains("I also feel dizzy after lunch."));
        settle();
        // With newest first, position 1 is the older message, the paracetamol question, which is
        // the one deleted.
        chat.recyclerView.getLayoutManager().findViewByPosition(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Message has been deleted");
        assertFalse(texts(chat).contains("Can I take paracetamol along with the iron tablets?"));
        assertTrue(texts(chat).contains("I also feel dizzy after lunch."));
        // Two back presses leave the conversation and Sara's profile, back to the patient's home,
        // so messageSara can open the thread afresh.
        patient.onBackPressed();
        patient.onBackPressed();
        settle();

        DoctorTabChatMore again = messageSara(patient);
        settle();
        assertFalse(texts(again).contains("Can I take paracetamol along with the iron tablets?"));
        assertTrue(texts(again).contains("I also feel dizzy after lunch."));
    }

    /** The device's pictures, as the media provider lists them: one, kept in a file. */
    public static class Pictures extends MediaProvider {
        /**
         * Static, so the test can set the path before Robolectric creates the provider instance.
         */
        static File file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single row holds one value, so the query's projection must name exactly one
            // column or MatrixCursor rejects the row.
            MatrixCursor pictures = new MatrixCursor(projection);
            pictures.addRow(new Object[]{file.getPath()});
            return pictures;
        }
    }

    @Test
    public void aPictureThatThePatientSendsShowsInTheDoctorsConversation() throws Exception {
        // A temp PNG holding PICTURE backs the one picture the provider reports, and the provider
        // is registered under the authority "media".
        Pictures.file = File.createTempFile("picture", ".png");
        Pictures.file.deleteOnExit();
        Files.write(Pictures.file.toPath(), PICTURE);
        Robolectric.buildContentProvider(Pictures.class).create("media");
        PatientLoginMainActivity patient = signIn("ali.raza@example.com", "patient123");
        DoctorTabChatMore chat = messageSara(patient);
        // Picking a photo through the add button uploads the picture and sends it as a message
        // with mediaType 1.
        pickPhoto(patient, chat.ivAdd);
        waitFor("the picture sent", () -> backend.store.find("chatMessages", "mediaType", 1) != null);
        List<Map<String, Object>> files = backend.store.table("files");
        String media = (String) backend.store.find("chatMessages", "mediaType", 1).get("media");
        // The newest row in the files table is the upload, and the message's media URL ends with
        // "/files/" plus that row's name.
        assertTrue(media.endsWith("/files/" + files.get(files.size() - 1).get("name")));
        patient.signOut();

        PatientLoginMainActivity doctor = signIn("sara.khan@example.com", "doctor123");
        openInbox(doctor).recyclerView.getChildAt(0).performClick();
        DoctorTabChatMore conversation = shown(doctor, "DoctorTabChatMore");
        // The doctor's conversation is newest first, so the picture message should be item 0.
        waitFor("the conversation", () -> !conversation.allData.isEmpty() && media.equals(conversation.allData.get(0).optString("media")));
        settle();
        // The row's image tagged ivMedia must be visible and must end up with a drawable once the
        // picture has loaded.
        ImageView shown = conversation.recyclerView.getLayoutManager().findViewByPosition(0).findViewWithTag(doctor.getString(R.string.ivMedia));
        assertEquals(View.VISIBLE, shown.getVisibility());
        waitFor("the picture loaded", () -> shown.getDrawable() != null);
    }

    /** From the patient's home: My doctors, Dr. Sara Khan's card, then "Message". */
    private static DoctorTabChatMore messageSara(PatientLoginMainActivity patient) {
        PatientTabHome home = shown(patient, "PatientTabHome");
        // The first card in My doctors is expected to be Dr. Sara Khan, and it is opened by a
        // touch tap rather than performClick.
        waitFor("my doctors", () -> home.recyclerViewMyDoctors.getChildCount() > 0);
        View card = home.recyclerViewMyDoctors.getChildAt(0);
        assertTrue(visibleText(card).startsWith("Dr. Sara Khan"));
        tap(home.recyclerViewMyDoctors, card);
        DoctorProfileByPatient profile = shown(patient, "DoctorProfileByPatient");
        // mainLayout becoming visible means the profile has loaded before "Message" is tapped.
        waitFor("the profile", () -> profile.mainLayout.getVisibility() == View.VISIBLE);
        profile.tvSendMsg.performClick();
        DoctorTabChatMore chat = shown(patient, "DoctorTabChatMore");
        waitFor("the thread", () -> chat.mainLayout.getVisibility() == View.VISIBLE);
        return chat;
    }

    private static DoctorTabChat openInbox(PatientLoginMainActivity doctor) {
        DoctorTab tab = shown(doctor, "DoctorTab");
        // Tab index 3 is the chat inbox; the list has loaded once the center progress card is
        // gone, and settling then lays out its rows.
        tab.tabLayout.getTabAt(3).select();
        DoctorTabChat inbox = shown(doctor, "DoctorTabChat");
        waitFor("the inbox", () -> inbox.centerProgressCard.getVisibility() == View.GONE);
        settle();
        return inbox;
    }

    private static String rowText(DoctorTabChat inbox, int position) {
        // getChildAt counts laid-out children, not adapter positions, so this holds only while the
        // rows fit on screen.
        return visibleText(inbox.recyclerView.getChildAt(position));
    }

    private static void send(DoctorTabChatMore chat, String text) {
        // type fills the message field, then the send icon is clicked as a user would.
        type(chat.etMsg, text);
        chat.ivSend.performClick();
    }

    /** The conversation's messages, newest first, one per line. */
    private static String texts(DoctorTabChatMore chat) {
        StringBuilder texts = new StringBuilder();
        for (JSONObject item : chat.allData) {
            // Items without a "text" field, such as picture messages, add no line; callers match
            // with contains or indexOf on the joined lines.
            if (item.has("text")) texts.append(item.optString("text")).append('\n');
        }
        return texts.toString();
    }

    private static void dialogSays(String text) {
        // Waits until the latest dialog is an AlertDialog whose message view shows exactly this
        // text.
        waitFor("dialog \"" + text + "\"", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    private static void tap(RecyclerView list, View row) {
        // getLeft and getTop are relative to the list, so (x, y) is the row's center in the list's
        // coordinates, where the list dispatches touches.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 50 ms later at the same point is what the list's touch handling
        // treats as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}

/*
 * Shows one chat thread between the signed-in user and another party or the admin. It pages
 * messages in from the server, sends text or picture messages and deletes a message after a long
 * click and a confirm. CallLambda fetches each page through CallService and folds it into allData,
 * where each day's messages are followed by a date-header object. FillList binds that list to a
 * reverse-laid-out RecyclerView, so index 0 is the bottom row, and its scroll listener asks for
 * the next page when the top row comes into view. Sending, deleting and opening the thread each
 * post to the server and, on a "sucess" reply, patch allData in place and mirror the change into
 * the inbox row of DoctorTabChat found through inbox(). Pictures go from the gallery or camera
 * through onActivityResult to uploadImage, which resolves a file path, and then to upload, which
 * stores the file and sends it as a message.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mFragView, initAnnotation, showToast, convertDate, convertTime and
 * getEncoded64ImageStringFromBitmap are not declared here, so they come to this class through
 * ParentFragment.
 */
public class DoctorTabChatMore extends ParentFragment {

    @view
    public AppCompatEditText etMsg;
    @view
    public ProgressBar sideProgress;
    @view
    public RecyclerView recyclerView;
    @view
    public AppCompatImageView ivAdd, ivSend;
    @view
    public RelativeLayout mainLayout;
    @view
    public AppCompatTextView tvOffline;
    @view
    public CardView centerProgressCard;

    /**
     * Signed-in user's id, copied from PatientLoginMainActivity in onCreateView. It is sent as
     * senderID, party1ID, watcherID and personID, and each message's senderId is compared with it
     * to choose the side the message is drawn on.
     */
    String doctorLoginID = "";
    /**
     * Avatar address of the other party, from the "URL" argument. It is drawn beside incoming
     * messages only when it is longer than 10 characters; otherwise the stock patient drawable is
     * shown.
     */
    String URL = "";
    /**
     * True until the first onCreateView finishes. Later calls on the same instance return the view
     * built then, without inflating or loading again, so the list and paging state are kept.
     */
    public boolean viewCreated = true;
    /**
     * Static, so one value is shared by every instance of this fragment. It is set from the
     * arguments, by resetFragment, and from the loaded messages on page 0 of a new thread, and
     * sendChatMessage and openChatThread read it.
     */
    public static int threadID;


    /**
     * Pixel size for 50dp, set in onCreateView; Picasso resizes every avatar to it.
     */
    int widthPic = 0, heightPic = 0;

    public ArrayList<JSONObject> ListData;
    public RecyclerAdapterWithInterface adapter;

    /**
     * Text of the message being sent. The send reply reads it for the local copy, the error
     * handler puts it back in the field, and upload empties it so that a picture is sent without
     * text.
     */
    public String msg = "";
    /**
     * Page that CallLambda requests, 0 for the first. The scroll listener raises it, and a failed
     * request lowers it again so that the next scroll asks for the same page.
     */
    public int pageNo = 0;

    /**
     * Set once a page comes back with fewer than 25 messages; after that the scroll listener stops
     * asking for more.
     */
    boolean isEndData = false;
    /**
     * Rows the adapter shows: message objects, and date-header objects that hold only a "dateSet"
     * key. Each day's messages come before their header, and index 0 is the bottom row because the
     * layout is reversed.
     */
    public ArrayList<JSONObject> allData = new ArrayList<JSONObject>();
    /**
     * Day part (before 'T') of the last message processed. It is kept across pages, so a page that
     * continues the previous page's last day is merged into that day instead of getting a second
     * header.
     */
    String oldDate = "";
    /**
     * False while a page request is in flight, so scrolling cannot start a second one. The page
     * reply or its error sets it back to true; after an invalid-token reply it stays false.
     */
    boolean isloading = true;
    /**
     * Becomes true on the first page reply; setLayoutVisibility shows the chat layout only from
     * then on.
     */
    boolean isLoadData = false;
    public LinearLayoutManager layoutManager;

    public DoctorTabChatMore() {
        // Required empty public constructor
    }

    /**
     * On the first call this inflates the layout, reads the arguments and starts loading page 0.
     * The arguments are required: "threadID" is read without a null check, and CallLambda calls
     * equals on the "newMessage" string, so that string must be present.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.doctor_tab_chat_more, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);

            widthPic = ParentActivity.dpToPx(50);
            heightPic = ParentActivity.dpToPx(50);
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            DoctorTabChatMore.threadID = getArguments().getInt("threadID");

            // The activity's toolbar shows the other party's name when the "name" argument is
            // given.
            if (getArguments() != null && getArguments().getString("name") != null) {
                ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText(getArguments().getString("name"));
            }

            if (getArguments() != null && getArguments().getString("URL") != null) {
                URL = getArguments().getString("URL");

            }

            // Swaps the send icon between its two drawables as the field goes from blank to
            // holding text; text of spaces only counts as blank.
            etMsg.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (etMsg.getText().toString().trim().length() > 0) {
                        ivSend.setImageResource(R.drawable.send_msg);
                    } else {
                        ivSend.setImageResource(R.drawable.send_msg2);
                    }

                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Starts the page 0 request. Its reply also marks the thread opened and builds the
            // adapter through FillList.
            CallLambda();

            ListData = new ArrayList<JSONObject>();

            ((PatientLoginMainActivity) getActivity()).showEmergency = false;

            viewCreated = false;
        }
        return mFragView;
    }


    /**
     * Puts text and the current device time on the inbox row this thread was opened from, without
     * moving the row. Does nothing when inbox() finds no such row.
     */
    public void updateChatThreads(String text) {
        DoctorTabChat f = inbox();

        if (f != null) {
            Calendar s = Calendar.getInstance();


            try {
                f.allData.get(getArguments().getInt("position")).put("text", text);
                // This is the same "yyyy-MM-dd'T'HH:mm:ss" layout that this class splits on 'T'
                // when it reads server dates.
                f.allData.get(getArguments().getInt("position")).put("dateModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(s.getTime()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            f.adapter.notifyDataSetChanged();
        }

    }

    /**
     * The inbox row's list when this thread was opened from the inbox (only it gives "position"),
     * else null. The inbox is one of DoctorTab's tabs, so it is among DoctorTab's own fragments.
     */
    DoctorTabChat inbox() {
        Fragment tab = getActivity().getSupportFragmentManager().findFragmentByTag("DoctorTab");
        if (tab == null || !getArguments().containsKey("position")) return null;
        return (DoctorTabChat) tab.getChildFragmentManager().findFragmentByTag("DoctorTabChat");
    }

    /**
     * Send button handler. Blank text is not sent, but the field is cleared either way; if the
     * send fails, the error handler restores msg into the field when the field is still empty.
     */
    @onClick
    public void ivSend() {
        msg = etMsg.getText().toString();

        if (msg.trim().length() > 0) {
            sendChatMessage();
        }

        etMsg.setText("");
    }

    /**
     * Sends msg as a text-only message, so mediaType is "0".
     */
    public void sendChatMessage() {
        sendChatMessage("");
    }

    /** Sends msg, with the address of a stored picture as its media (mediaType 1) when one is given. */
    public void sendChatMessage(final String media) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("threadID", threadID);
        // Apostrophes are removed only from the text that is sent. msg keeps them, so the local
        // copy added on success still shows them.
        map.put("text", this.msg.replaceAll("[']", ""));
        map.put("media", media);
        map.put("mediaType", media.length() > 0 ? "1" : "0");
        map.put("senderID", doctorLoginID);

        // When the "messageToAdmin" argument is present the receiverID is -11; otherwise it is the
        // int "doctorLoginID" argument.
        if (getArguments().getString("messageToAdmin") == null) {
            map.put("receiverID", getArguments().getInt("doctorLoginID"));
        } else {
            map.put("receiverID", -11);
        }

        // Sender details come from the activity, with spaces removed from the salutation. The
        // credential map is added last, so any key it shares with the entries above overwrites
        // their value.
        map.put("salutation", ((PatientLoginMainActivity) getActivity()).salutationSend.replace(" ", ""));
        map.put("firstName", ((PatientLoginMainActivity) getActivity()).firstName);
        map.put("lastName", ((PatientLoginMainActivity) getActivity()).lastName);
        map.put("personMediaURL", ((PatientLoginMainActivity) getActivity()).profilePicture);
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "sendChatMessage", false, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resultObj) {
                JSONObject response = null;
                try {

                    response = new JSONObject(resultObj.toString());

                    // An invalid-token reply may use either "description" or "Description". Either
                    // one sets the activity's static flag, and the flag is checked instead of the
                    // reply, so a flag already set by an earlier call also leads to the
                    // invalid-token message here.
                    if (response.has("description") && response.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (response.has("Description") && response.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        // A busy value of 3 shows the dialog from oldMessage instead of adding the
                        // message.
                        if (response.has("busy") && Integer.parseInt(response.get("busy").toString()) == 3) {
                            oldMessage();
                        } else {
                            // Only a "sucess" Description adds the message. Any other reply
                            // changes neither the list nor the field, and the field was already
                            // cleared in ivSend.
                            if (response.get("Description").equals("sucess")) {
                                Calendar s = Calendar.getInstance();
                                // Local copy of the sent message. serverFlag false marks it as
                                // built on this device, and senderId holds the plain id string, so
                                // the binder's side check matches it without removing ".0".
                                JSONObject JO = new JSONObject();
                                JO.put("serverFlag", false);
                                JO.put("messageID", response.optInt("messageID"));
                                JO.put("dateModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(s.getTime()));
                                JO.put("senderId", doctorLoginID);
                                JO.put("text", msg);
                                JO.put("media", media);

                                // The inbox row, when there is one, takes the new text, the local
                                // flag and the time before it is moved to the top.
                                DoctorTabChat f = inbox();

                                if (f != null) {
                                    f.allData.get(getArguments().getInt("position")).put("text", msg);
                                    f.allData.get(getArguments().getInt("position")).put("serverFlag", false);
                                    f.allData.get(getArguments().getInt("position")).put("dateModified", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(s.getTime()));

                                    // Moves the row to the top. For example, with position 3,
                                    // add(0, row) puts the same object at 0 and shifts the old
                                    // entry to 4, and remove(4) drops that entry. The argument
                                    // then becomes 0, so later updates address the row at its new
                                    // place.
                                    f.allData.add(0, f.allData.get(getArguments().getInt("position")));
                                    f.allData.remove(getArguments().getInt("position") + 1);
                                    getArguments().putInt("position", 0);

                                    f.adapter.notifyDataSetChanged();
                                }


                                // allData.get(0) is the bottom row, the latest message. If it is
                                // from today, the new message goes below it at index 0. Otherwise
                                // a header for today goes in first and the message goes below it
                                // at 0, giving [message, today's header, ...], which keeps the
                                // group-then-header order.
                                if (allData != null && allData.size() > 0) {
                                    if (allData.get(0).optString("dateModified").split("T")[0].equals(new SimpleDateFormat("yyyy-MM-dd").format(s.getTime()))) {
                                        allData.add(0, JO);
                                        adapter.notifyItemInserted(0);
                                    } else {
                                        JSONObject dateObject = new JSONObject();
                                        dateObject.put("dateSet", new SimpleDateFormat("yyyy-MM-dd").format(s.getTime()));
                                        allData.add(0, dateObject);
                                        allData.add(0, JO);
                                        adapter.notifyItemRangeInserted(0, 2);
                                    }
                                } else {
                                    // This is the first message in an empty list. The message and
                                    // then its header are added, and because the list object was
                                    // replaced, FillList builds an adapter over the new one.
                                    allData = new ArrayList<JSONObject>();


                                    JSONObject dateObject = new JSONObject();
                                    dateObject.put("dateSet", new SimpleDateFormat("yyyy-MM-dd").format(s.getTime()));
                                    allData.add(JO);
                                    allData.add(dateObject);

                                    FillList();
                                }

                                // Scrolls to index 0, the bottom row, where the new message now
                                // sits.
                                recyclerView.getLayoutManager().scrollToPosition(0);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // ivSend already cleared the field, so the unsent text is put back only if nothing
                // new has been typed since.
                if (etMsg.getText().length() == 0) {
                    etMsg.setText(msg);
                }
                // The reply can arrive after the fragment is detached, so the toast is shown only
                // while there is an activity.
                if (getActivity() != null) showToast("Message could not be sent");
            }
        });

    }

    /**
     * Dialog for a send answered with busy 3. It is not cancelable, so only Ok closes it, and its
     * text depends on whether the user is a doctor.
     */
    public void oldMessage() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });


        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            dialog.setMessage("You have blocked this patient");
        } else {
            dialog.setMessage("You cannot send message to this doctor");
        }

        dialog.show();

    }

    /**
     * Starts the thread over as if it had just been opened. Paging, the end flag, the list and day
     * tracking are cleared before CallLambda fetches page 0, and because pageNo is 0 the reply
     * builds a fresh adapter through FillList.
     */
    public void resetFragment(int tID) {
        pageNo = 0;
        DoctorTabChatMore.threadID = tID;
        isEndData = false;
        allData = new ArrayList<JSONObject>();
        // If oldDate kept its value, a first message on the same day as the last one handled would
        // be merged into a group that no longer exists instead of opening a new one.
        oldDate = "";
        CallLambda();
    }


    /**
     * Requests page pageNo. When the "newMessage" argument is "1", it calls createChatThread with
     * both party ids, or createChatThreadAdmin with only party1ID when "messageToAdmin" is set.
     * Otherwise it calls getChatMessages for the "threadID" argument.
     */
    public void CallLambda() {

        // Marks a request as in flight; the scroll listener will not start another one until this
        // is true again.
        isloading = false;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("page", pageNo);
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        String funName = "";
        if (getArguments() != null && getArguments().getString("newMessage").equals("1")) {
            map.put("party1ID", doctorLoginID);

            if (getArguments().getString("messageToAdmin") == null) {
                map.put("party2ID", getArguments().getInt("doctorLoginID"));
                funName = "createChatThread";
            } else {
                funName = "createChatThreadAdmin";
            }

        } else {
            map.put("threadID", getArguments().getInt("threadID"));
            funName = "getChatMessages";
        }

        new CallService(Services.mainUrl, funName, false, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resultObj) {
                JSONObject response = null;
                try {

                    response = new JSONObject(resultObj.toString());

                    if (response.has("description") && response.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (response.has("Description") && response.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        // Every successful page reply cancels notification id 1 and empties the
                        // activity's stored message notifications.
                        isloading = true;
                        ((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(1);

                        PatientLoginMainActivity.messageNotifications = new ArrayList<>();

                        // Only page 0 marks the thread opened. This happens before the loop below,
                        // so openChatThread sends threadID as it stands before the loop reads it
                        // from the items.
                        if (pageNo == 0) {
                            openChatThread();
                        }

                        sideProgress.setVisibility(View.GONE);
                        isLoadData = true;
                        setLayoutVisibility();
                        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                        }.getType();
                        ArrayList<HashMap<String, Object>> list = new Gson().fromJson(response.getJSONArray("data").toString(), type);


                        // A page shorter than 25 is taken as the last one. A full page of 25
                        // leaves paging open, and if nothing older exists the next request returns
                        // an empty page, which sets the flag then.
                        if (list.size() < 25) {
                            isEndData = true;
                        }

                        // Page 0 starts the list afresh, so a reload replaces what was shown
                        // instead of adding to it.
                        if (allData == null || pageNo == 0) {
                            allData = new ArrayList<JSONObject>();
                        }

                        // messages are grouped per day; each group is followed by its date header
                        SparseArray<ArrayList<JSONObject>> groups = new SparseArray<ArrayList<JSONObject>>();
                        // Groups are keyed 1, 2, 3 and so on, in the order their days first
                        // appear. count is the next free key, so count - 1 is the group being
                        // filled.
                        int count = 1;
                        for (int i = 0; i < list.size(); i++) {

                            // Gson reads the array into plain maps, where every number becomes a
                            // Double. Each map is written back to JSON and parsed into a
                            // JSONObject, so an id read as text carries ".0" (12 becomes "12.0");
                            // optInt still reads it as 12.
                            JSONObject item2 = new JSONObject(new Gson().toJson(list.get(i), Map.class));
                            item2.put("serverFlag", true);
                            String splittedDate = item2.optString("dateModified").split("T")[0];

                            // A day different from oldDate opens a new group. Once oldDate has
                            // been cleared, the first dated item on page 0 always does.
                            if (!oldDate.equals(splittedDate)) {
                                oldDate = splittedDate;

                                ArrayList<JSONObject> newallData = new ArrayList<JSONObject>();
                                newallData.add(item2);
                                groups.put(count, newallData);
                                count++;
                            } else {
                                // groups.get(0) is null, so the else branch is reached only by
                                // leading items of a later page that continue oldDate's day. Such
                                // an item is inserted before allData's last row, the header of
                                // that day, so it joins that group. For example, if allData ends
                                // [B1, header B] and the page starts with B2, the result is [B1,
                                // B2, header B].
                                if (groups.get(count - 1) != null) {
                                    groups.get(count - 1).add(item2);
                                } else {
                                    if (allData.size() > 0) {
                                        allData.add(allData.size() - 1, item2);
                                    }
                                }
                            }

                            // For a newly created thread, the id is taken from the loaded
                            // messages; with several items, the last item's value is the one kept.
                            if (pageNo == 0) {
                                if (getArguments() != null && getArguments().getString("newMessage").equals("1")) {
                                    threadID = item2.optInt("threadID");
                                }
                            }
                        }


                        // Each group's messages are appended, then its header. For example, days
                        // A, A, B give groups {1: [A1, A2], 2: [B1]} and allData [A1, A2, header
                        // A, B1, header B]; with the reversed layout, each header sits above its
                        // day on screen.
                        for (int j = 1; j <= groups.size(); j++) {

                            ArrayList<JSONObject> newGroup = groups.get(j);
                            String[] splittedDate = newGroup.get(0).optString("dateModified").split("T");

                            for (int oldG = 0; oldG < newGroup.size(); oldG++) {
                                allData.add(newGroup.get(oldG));
                            }


                            JSONObject dateObject = new JSONObject();
                            dateObject.put("dateSet", splittedDate[0]);
                            allData.add(dateObject);
                        }

                        // Page 0 builds a new adapter over the rebuilt list. Later pages only
                        // extend the list the current adapter already holds, so a refresh is
                        // enough.
                        if (pageNo == 0) {
                            FillList();
                        } else {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the in-flight flag and undoes the page increment, so the next scroll
                // retries the same page; a failed page 0 stays 0.
                isloading = true;
                sideProgress.setVisibility(View.GONE);
                if (pageNo > 0) {
                    pageNo = pageNo - 1;
                }
            }
        });


    }

    /**
     * Shows the list, hides the side spinner, and installs a new adapter over allData with a
     * reversed vertical layout and a scroll listener that pages older messages in. It runs for
     * page 0 and for the first message sent into an empty list.
     */
    void FillList() {
        recyclerView.setVisibility(View.VISIBLE);
        sideProgress.setVisibility(View.GONE);


        // Doctors never see the offline label. Other users see it whenever an "isOnline" argument
        // is present, whatever its value.
        if (((PatientLoginMainActivity) getActivity()).isDoctor == 1) {
            tvOffline.setVisibility(View.GONE);
        } else {
            if (getArguments() != null && getArguments().containsKey("isOnline")) {
                tvOffline.setVisibility(View.VISIBLE);
            }
        }


        adapter = new RecyclerAdapterWithInterface(getActivity(), allData,
                R.layout.custom_chat, new FillAdapter() {

                    @Override
                    public void setonBindRecyclerView(
                            RecyclerView.ViewHolder holder, final int position) {

                        // A header row hides the message layout and shows its day, formatted by
                        // convertDate, in the tvPrice text. A message row hides that text and
                        // picks a side by its sender.
                        ViewHolder hold = (ViewHolder) holder;
                        try {
                            final JSONObject jsonO = allData.get(position);

                            if (jsonO.has("dateSet") == true) {
                                hold.view.findViewById(R.id.mainLayout).setVisibility(View.GONE);
                                hold.vhTextViews.get(getString(R.string.tvPrice)).setVisibility(View.VISIBLE);
                                hold.vhTextViews.get(getString(R.string.tvPrice)).setText(convertDate(jsonO.optString("dateSet")));
                            } else {
                                // dateModified must hold 'T' followed by at least HH:mm:ss, and
                                // time keeps those 8 characters. A value without them throws, and
                                // the catch below handles it before any view has changed.
                                String[] dateArray = jsonO.optString("dateModified").split("T");

                                String date = dateArray[0];
                                String time = dateArray[1].substring(0, 8);

                                hold.vhTextViews.get(getString(R.string.tvPrice)).setVisibility(View.GONE);
                                hold.view.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);

                                // Server rows carry ids such as "12.0" (see CallLambda), so ".0"
                                // is removed before the comparison with doctorLoginID; rows added
                                // locally already hold the plain id. Other senders' messages use
                                // the tvHead side with the other party's avatar, and the user's
                                // own messages use the tvHead1 side.
                                if (!jsonO.optString("senderId").replace(".0", "").equals(doctorLoginID)) {
                                    hold.vhTextViews.get(getString(R.string.tvName)).setText(jsonO.optString("text"));
                                    // serverFlag is true for rows loaded by CallLambda and false
                                    // for rows added after a send, so convertTime is told which
                                    // kind of time it is given.
                                    hold.vhTextViews.get(getString(R.string.tvReceived)).setText(convertTime(time, jsonO.optBoolean("serverFlag")));

                                    hold.vhRelativeLayout.get(getString(R.string.tvHead)).setVisibility(View.VISIBLE);
                                    hold.vhRelativeLayout.get(getString(R.string.tvHead1)).setVisibility(View.GONE);

                                    hold.vhImageViews.get(getString(R.string.ivLabel)).setVisibility(View.VISIBLE);
                                    hold.vhImageViews.get(getString(R.string.ivLabel2)).setVisibility(View.INVISIBLE);
                                    showMedia(hold.vhImageViews.get(getString(R.string.ivMedia)), jsonO);

                                    // An address longer than 10 characters is loaded with its
                                    // spaces turned into '+', resized to widthPic by heightPic and
                                    // passed through CircleTransformation.
                                    if (URL != null && URL.length() > 10) {
                                        Picasso.with(getActivity())
                                                .load(URL.replace(" ", "+"))
                                                .resize(widthPic, heightPic)
                                                .placeholder(R.drawable.download)
                                                .transform(new CircleTransformation())
                                                .into(hold.vhImageViews.get(getString(R.string.ivLabel)));
                                    } else {
                                        hold.vhImageViews.get(getString(R.string.ivLabel)).setImageResource(R.drawable.patient);
                                    }

                                } else {
                                    hold.vhTextViews.get(getString(R.string.tvName2)).setText(jsonO.optString("text"));
                                    hold.vhTextViews.get(getString(R.string.tvRecieved2)).setText(convertTime(time, jsonO.optBoolean("serverFlag")));
                                    hold.vhRelativeLayout.get(getString(R.string.tvHead)).setVisibility(View.GONE);
                                    hold.vhRelativeLayout.get(getString(R.string.tvHead1)).setVisibility(View.VISIBLE);

                                    hold.vhImageViews.get(getString(R.string.ivLabel)).setVisibility(View.INVISIBLE);
                                    hold.vhImageViews.get(getString(R.string.ivLabel2)).setVisibility(View.VISIBLE);
                                    showMedia(hold.vhImageViews.get(getString(R.string.ivMedia2)), jsonO);

                                    // The user's own avatar follows the same length rule, with the
                                    // download drawable as the fallback.
                                    String imgURL = ((PatientLoginMainActivity) getActivity()).profilePicture;
                                    if (imgURL != null && imgURL.length() > 10) {
                                        Picasso.with(getActivity())
                                                .load(imgURL.replace(" ", "+"))
                                                .resize(widthPic, heightPic)
                                                .placeholder(R.drawable.download)
                                                .transform(new CircleTransformation())
                                                .into(hold.vhImageViews.get(getString(R.string.ivLabel2)));
                                    } else {
                                        hold.vhImageViews.get(getString(R.string.ivLabel2)).setImageResource(R.drawable.download);
                                    }
                                }

                                hold.view.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        // The message's messageID is passed here. confirmDelete
                                        // hands it, with the row's current position, to
                                        // deleteChatMessage. Returning false leaves the long click
                                        // unconsumed.
                                        confirmDelete(jsonO.optInt("messageID"), hold.getAdapterPosition());
                                        return false;
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


        // Orientation 1 is vertical, and reverseLayout true puts index 0 at the bottom. Rows
        // inserted at 0 therefore appear at the bottom, and the last index is the top row.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 1, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.i("scroll", dx + " dx " + dy + " dy");

                // The next page is requested when the last index, the top row, is visible, more
                // pages may exist and no request is running. For example, with 26 rows and index
                // 25 visible, pageNo goes up and CallLambda runs. This check runs on every scroll
                // event, so isloading is what prevents a second request.
                if (allData.size() == (layoutManager.findLastVisibleItemPosition() + 1) && !isEndData && isloading) {
                    sideProgress.setVisibility(View.VISIBLE);
                    pageNo = pageNo + 1;
                    CallLambda();

                }
            }
        });
    }

    /** The message's picture, when it has one ("media"). */
    void showMedia(ImageView view, JSONObject message) {
        view.setVisibility(message.optString("media").length() > 0 ? View.VISIBLE : View.GONE);
        if (message.optString("media").length() > 0) {
            // As with avatars, spaces in the address become '+' before Picasso loads it.
            Picasso.with(getActivity()).load(message.optString("media").replace(" ", "+")).into(view);
        }
    }

    /**
     * Not cancelable, so the dialog closes only through Yes, which deletes, or No.
     */
    public void confirmDelete(final int threadID, final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();

                deleteChatMessage(threadID, position);

            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dialog.cancel();
            }
        });
        alertDialog.setTitle("Delete message");
        alertDialog.setMessage("Are you sure to delete this message?");
        alertDialog.show();
    }

    /**
     * Deletes messageID on the server. On "sucess" it removes row position from allData, drops any
     * date header left with no messages, and updates or removes the inbox row. position must still
     * be the row's index when the reply arrives.
     */
    public void deleteChatMessage(int messageID, final int position) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("messageID", messageID);
        map.put("personID", doctorLoginID);
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "deleteChatMessage", true, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resultObj) {
                JSONObject response = null;
                try {

                    response = new JSONObject(resultObj.toString());

                    if (response.has("description") && response.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (response.has("Description") && response.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        if (response.get("Description").equals("sucess")) {
                            allData.remove(position);
                            adapter.notifyDataSetChanged();

                            // The removal above shifted later items down by one, so the item now
                            // at position is the one that followed the deleted message. The
                            // cleanup runs only when items remain.
                            if (allData.size() > 0) {
                                // For example, deleting M1 from [M1, header A, M2, header B]
                                // leaves header A at 0 with no message below it, so the header is
                                // removed too, giving [M2, header B].
                                if (position == 0) {
                                    if (allData.get(position).has("dateSet") == true) {
                                        allData.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }

                                } else {
                                    JSONObject previous = allData.get(position - 1);
                                    JSONObject jsonObject = allData.get(position);

                                    // Two headers next to each other mean the deleted message's
                                    // day is now empty, so the one at position, that day's header,
                                    // is removed. For example, deleting M2 at 2 from [M1, header
                                    // A, M2, header B] gives [M1, header A, header B] and then
                                    // [M1, header A].
                                    if (previous.has("dateSet") && jsonObject.has("dateSet")) {
                                        allData.remove(position);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            DoctorTabChat f = inbox();

                            if (f != null) {

                                // Only a deletion at position 0, the latest message, changes the
                                // inbox row. Its text and time are taken from the new row 0, the
                                // latest remaining message.
                                if (allData.size() > 1) {
                                    if (position == 0) {
                                        JSONObject JO = allData.get(position);

                                        f.allData.get(getArguments().getInt("position")).put("text", JO.optString("text"));
                                        f.allData.get(getArguments().getInt("position")).put("serverFlag", false);
                                        f.allData.get(getArguments().getInt("position")).put("dateModified", JO.optString("dateModified"));

                                        f.allData.set(getArguments().getInt("position"),
                                                f.allData.get(getArguments().getInt("position")));
                                        f.adapter.notifyDataSetChanged();

                                        if (allData.size() == 1) {
                                            f.allData.remove(getArguments().getInt("position"));
                                            f.adapter.notifyDataSetChanged();
                                        }

                                    }
                                }


                                // An empty list means the thread's last message is gone, so its
                                // inbox row is removed. For example, deleting M1 from [M1, header
                                // A] leaves [header A], that header is removed, and the size
                                // becomes 0.
                                if (allData.size() == 0) {
                                    f.allData.remove(getArguments().getInt("position"));
                                    f.adapter.notifyDataSetChanged();
                                }
                            }

                            showToast("Message has been deleted");
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Swaps the centered progress card for the chat layout once the first page has arrived.
     */
    public void setLayoutVisibility() {
        if (isLoadData == true) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }

    /**
     * Reports that this user, as watcherID, opened thread threadID. On "sucess" the inbox row's
     * unread count is set to 0. It is called only from the page 0 reply in CallLambda.
     */
    public void openChatThread() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("threadID", threadID);
        map.put("watcherID", doctorLoginID);
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "openChatThread", false, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resultObj) {
                JSONObject response = null;
                try {

                    response = new JSONObject(resultObj.toString());

                    if (response.has("description") && response.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (response.has("Description") && response.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                    } else {

                        if (response.get("Description").equals("sucess")) {
                            DoctorTabChat f = inbox();

                            if (f != null) {
                                f.allData.get(getArguments().getInt("position")).put("unread", 0);
                                f.adapter.notifyDataSetChanged();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }


    /**
     * uploadImage sets both fields: mediaArray holds a single entry whose "mediaURL" upload later
     * replaces with the stored file name, and pathArray is filePath split on '/'.
     */
    ArrayList<HashMap<String, String>> mediaArray;
    String[] pathArray;

    /**
     * Add button handler; it opens the chooser between gallery and camera.
     */
    @onClick
    public void ivAdd() {
        showDialogue();

    }

    /**
     * Gallery uses ACTION_PICK for any image type. Camera uses ACTION_IMAGE_CAPTURE with no output
     * file, so only a small bitmap comes back in the "data" extra. Both results return to
     * onActivityResult under the request codes below.
     */
    public void showDialogue() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setTitle("Select Image");
        dialog.setMessage("Select scanned copy of your degree");
        dialog.setCancelable(true);
        dialog.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });
        dialog.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, TAKE_PHOTO_CODE);
            }
        });

        dialog.show();
    }

    /**
     * Request codes that tell onActivityResult which picker returned. As final int fields set to
     * constants, they can serve as case labels in its switch.
     */
    public final int SELECT_PHOTO = 41;
    public final int TAKE_PHOTO_CODE = 42;
    /**
     * Local path of the picked picture; uploadImage sets it and upload reads it.
     */
    String filePath = "";
    String ChooseFileURL = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        final Uri imageUri = imageReturnedIntent.getData();
                        final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                        BitmapFactory.decodeStream(imageStream);
                        try {
                            imageStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        uploadImage(imageUri);
                        upload();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TAKE_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The camera bitmap is inserted into the MediaStore so that, like a
                        // gallery pick, it has a Uri and a file path; insertImage returns that Uri
                        // as a string.
                        Bitmap imageBitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
                        Uri tempUri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), imageBitmap, "Title", null));
                        uploadImage(tempUri);
                        upload();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Reads the file path from the MediaStore DATA column of the first row for the Uri, then
     * builds mediaArray and pathArray from it.
     */
    public void uploadImage(Uri uriImg) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uriImg, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        filePath = cursor.getString(columnIndex);
        cursor.close();
        pathArray = filePath.split("/");

        mediaArray = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> mediaMap = new HashMap<String, String>();
        // upload overwrites this preset mediaURL with the fileName from its reply.
        mediaMap.put("mediaURL", "http://hehelosidl");
        mediaMap.put("isVideo", "0");
        mediaArray.add(mediaMap);
    }


    /**
     * Stores the picked picture (filePath) with uploadFile, as the profile photo is stored, then
     * sends it as a message with the stored file's address.
     */
    public void upload() {
        // The file at filePath is decoded to a bitmap and encoded by
        // getEncoded64ImageStringFromBitmap as "image". It is posted to uploadFile on
        // Services.mainUrlNew together with the credential entries.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("image", getEncoded64ImageStringFromBitmap(BitmapFactory.decodeFile(filePath)));
        map.putAll(((PatientLoginMainActivity) getActivity()).dataForCredentialsApproval);

        new CallService(Services.mainUrlNew, "uploadFile", true, 1, new JSONObject(map), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object resultObj) {
                try {
                    JSONObject response = new JSONObject(resultObj.toString());
                    // Only the capitalised "Description" key is checked here; an invalid token
                    // sets the flag and shows the message at once.
                    if (response.optString("Description").equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                        ((PatientLoginMainActivity) getActivity()).showInvalidTokenMsg();
                        return;
                    }
                    // A reply without a fileName counts as a failed upload, and no message is
                    // sent.
                    if (response.optString("fileName").length() == 0) {
                        showToast("Upload failed");
                        return;
                    }
                    mediaArray.get(0).put("mediaURL", response.optString("fileName"));
                    // msg is emptied so the picture goes as a message with no text. mediaType
                    // becomes "1" because the file name is not empty.
                    msg = "";
                    sendChatMessage(response.optString("fileName"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

}

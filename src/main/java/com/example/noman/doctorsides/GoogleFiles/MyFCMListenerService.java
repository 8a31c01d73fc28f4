/*
 * Handles incoming push messages by parsing the JSON held under the data key "message". Its
 * numeric "tag" decides what happens: a background go-online request, a grouped system
 * notification, or a launch of PatientLoginMainActivity with the payload as extras.
 * onMessageReceived writes the display text into the payload's "test" (and "test2") keys and sets
 * idForNotification before calling callNotification, which reads that field to choose the
 * notification group, so the order matters. Notification lines pile up in static lists on
 * PatientLoginMainActivity, and login and socket state come from that class's static flags and the
 * default shared preferences. The date and time helpers turn server UTC strings into device-local
 * text.
 */
package com.example.noman.doctorsides.GoogleFiles;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.NotificationTagsNames;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFCMListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFCMListenerService";
    /**
     * Category read by callNotification to pick which static list and heading to use (2, 3, 4, 5
     * or 6; 0 means no group), and also used there as the PendingIntent request code. It is an
     * instance field, so onMessageReceived resets it for each message before any branch sets it.
     */
    public int idForNotification=0;

    public MyFCMListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);


        Log.d(TAG, "From: " + message.getData().toString());
        // Payloads without a "message" entry are ignored. A body that is not valid JSON throws
        // JSONException, which is caught at the end, so nothing is shown.
        if (message.getData().containsKey("message")) {
            String messageBody = (String) message.getData().get("message");
            messageBody = messageBody.toString();
            Log.d(TAG, "Message: " + messageBody);

            // Reset so a category from an earlier message cannot leak into tags that never set
            // one, such as the rating tag.
            idForNotification=0;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final int patientIdForImmediateCall = prefs.getInt("patientIdForImmediateCall", -1);
            String data = prefs.getString("data", "");

            // A stored "data" string longer than two characters (so neither empty nor just "{}")
            // marks the user as logged in. This method only ever raises the flag, never lowers it.
            if (data.length() > 2) {
                PatientLoginMainActivity.loginFlag = true;
            }
            try {
                Log.i("notification", "Not User Notification");
                JSONObject jsonObject = new JSONObject((messageBody));
                final String doctorID = prefs.getString("doctorLoginID", "");
                final String token = prefs.getString("token", "");

                // Tags 1000 and 14 are handled silently for logged-in users: they make sure the
                // socket is up and report the doctor online, with no notification.
                if (((jsonObject.optInt("tag") == 1000) || (jsonObject.optInt("tag") == 14)) && PatientLoginMainActivity.loginFlag) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean isConnected = sharedPreferences.getBoolean("isSocketConnected",false);
                    boolean isAlreadyOpening = sharedPreferences.getBoolean("isSocketAlreadyOpening",false);

                    // The "already opening" flag is written before connect is called, so a second
                    // push arriving while the socket opens does not start another connection.
                    // Nothing in this method clears it.
                    if (!isConnected && !isAlreadyOpening) {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putBoolean("isSocketAlreadyOpening",true);
                        edit.apply();
                        ParentActivity.connect(doctorID);
                    }

                    HashMap<String, Object> data1 = new HashMap<>();
                    data1.put("doctorID", doctorID);
                    data1.put("isSelfOnline", 0);
                    data1.put("token", token);
                    data1.put("loginId", doctorID);
                    // Sends the stored doctor id and token with isSelfOnline set to 0.
                    new CallService(Services.mainUrl, "goOnline", false, 1, new JSONObject(data1),
                            this, new VolleyMethods() {
                        @Override
                        public void onResponse(Object result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                // The server may use either "description" or "Description". An
                                // "Invalid token" value in either one flags the session as
                                // expired.
                                if (jsonObject.has("description") && jsonObject.get("description").toString().equals("Invalid token")) {
                                    PatientLoginMainActivity.tokenExpired = true;
                                } else if (jsonObject.has("Description") && jsonObject.get("Description").toString().equals("Invalid token")) {
                                    PatientLoginMainActivity.tokenExpired = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError result) {

                        }
                    });
                    // Returning here skips the activity-launch logic at the bottom.
                    return;
                }
                // Set by branches that posted a notification. When it is true and the main
                // activity instance is gone, no activity is started.
                boolean show = false;

                // A chat notification is posted only while the activity status flag is false. Its
                // text is whatever "test" value the server sent.
                if ((jsonObject.optInt("tag") == 7)){                                       //Chat Message
                    show = true;
                    if (!PatientLoginMainActivity.activityStatus)
                    callNotificationForChatMsg(jsonObject, data);

                }
                else if ((jsonObject.optInt("tag") == 9)) {                    //Appointment
                    // The appointment date is the part of "date" before "T", rendered by
                    // convertDate. For example, "Y-03-05T00:00:00" gives "05 March, Y".
                    idForNotification=2;
                    String newDate = jsonObject.optString("date");
                    String[] splittedValues = newDate.split("T");
                    String datee = splittedValues[0];
                    // An "isRad" of "1" yields the clinic wording and any other value the RaD
                    // wording. The start time goes through setToZeroTimeZone, so "14:30:00" on a
                    // UTC+5 device reads "07:30 PM".
                    if(jsonObject.optString("isRad").equals("1")){
                        jsonObject.put("test","Clinic Appointment for "+setToZeroTimeZone(jsonObject.optString("startTime") ,true)+" on "+convertDate(datee));
                    }
                    else {
                        jsonObject.put("test", "RaD Appointment for " + setToZeroTimeZone(jsonObject.optString("startTime"), true) + " on " + convertDate(datee));
                    }
                    callNotification(jsonObject, data);
                    // Tags 9 and 12 return after notifying, while tags 11 and 10 below build the
                    // same kind of text but continue to the activity-launch logic.
                    return;
                }
                else if ((jsonObject.optInt("tag") == 12)) {                    //Appointment Cancelled
                    idForNotification=2;
                    String newDate = jsonObject.optString("date");
                    String[] splittedValues = newDate.split("T");
                    String datee = splittedValues[0];
                    if(jsonObject.optString("isRad").equals("1")){
                        jsonObject.put("test","cancelled clinic appointment for "+setToZeroTimeZone(jsonObject.optString("startTime") ,true)+" on "+convertDate(datee));
                    }
                    else {
                        jsonObject.put("test", "cancelled RaD appointment for " + setToZeroTimeZone(jsonObject.optString("startTime"), true) + " on " + convertDate(datee));
                    }
                    callNotification(jsonObject, data);
                    return;
                }
                else if ((jsonObject.optInt("tag") == 11)) {                    //Appointment Cancelled
                    idForNotification=2;
                    String newDate = jsonObject.optString("date");
                    String[] splittedValues = newDate.split("T");
                    String datee = splittedValues[0];
                    if(jsonObject.optString("isRad").equals("1")){
                        jsonObject.put("test","cancelled clinic appointment for "+setToZeroTimeZone(jsonObject.optString("startTime") ,true)+" on "+convertDate(datee));
                    }
                    else {
                        jsonObject.put("test", "cancelled RaD appointment for " + setToZeroTimeZone(jsonObject.optString("startTime"), true) + " on " + convertDate(datee));
                    }
                    callNotification(jsonObject, data);
                    show = true;
                }
                else if ((jsonObject.optInt("tag") == 10)) {                    //Appointment Approved
                    idForNotification=2;
                    String newDate = jsonObject.optString("date");
                    String[] splittedValues = newDate.split("T");
                    String datee = splittedValues[0];
                    if(jsonObject.optString("isRad").equals("1")){
                        jsonObject.put("test","approved clinic appointment for "+setToZeroTimeZone(jsonObject.optString("startTime") ,true)+" on "+convertDate(datee));
                    }
                    else {
                        jsonObject.put("test", "approved RaD appointment for " + setToZeroTimeZone(jsonObject.optString("startTime"), true) + " on " + convertDate(datee));
                    }
                    callNotification(jsonObject, data);
                    show = true;
                }

                else if ((jsonObject.optInt("tag") == 16)) {
                    idForNotification=4;
                    // optInt yields 0 when "fee" is missing or not a number, so the text then
                    // reads "PKR 0".
                    jsonObject.put("test","charged you PKR "+jsonObject.optInt("fee")+". Check your transactions.");
                    callNotification( jsonObject,data);
                    show = true;
                }
                else if ((jsonObject.optInt("tag") == 35)) {                               // add fund in doctor account
                    idForNotification=4;
                    // "easyPesa" values 1, 2 and 3 pick a named source label; any other value,
                    // including a missing one, gives the cash label. The amount is rounded half
                    // up, so "1499.5" shows 1500. An empty or non-numeric amount throws
                    // NumberFormatException, caught below, before any notification is posted.
                    if(jsonObject.optInt("easyPesa") == 1){
                        jsonObject.put("test","Easy Paisa: PKR "+Math.round(Double.parseDouble(jsonObject.optString("amount")))+" added in your account.");
                    }
                    else if(jsonObject.optInt("easyPesa") == 2){
                        jsonObject.put("test","Wire Transfer: PKR "+Math.round(Double.parseDouble(jsonObject.optString("amount")))+" added in your account.");
                    }
                    else if(jsonObject.optInt("easyPesa") == 3){
                        jsonObject.put("test","HBL Credit Card: PKR "+Math.round(Double.parseDouble(jsonObject.optString("amount")))+" added in your account.");
                    }
                    else{
                        jsonObject.put("test","Cash Collection: PKR "+Math.round(Double.parseDouble(jsonObject.optString("amount")))+" added in your account.");
                    }
                    callNotification( jsonObject,data);
                    show = true;

                    if(idForNotification==4) {
                        AppEventsLogger logger = null;
                        logger = AppEventsLogger.newLogger(this);
                        Bundle bundle = new Bundle();
                        // The purchase is logged with the same rounded amount in PKR and an empty
                        // parameter bundle.
                        logger.logPurchase(BigDecimal.valueOf(Math.round(Double.parseDouble(jsonObject.optString("amount")))), Currency.getInstance("PKR"), bundle);
                    }


                }
                else if ((jsonObject.optInt("tag") == 23)) {  //prescription
                    idForNotification=3;
                    jsonObject.put("test","has sent you a prescription.");
                    callNotification( jsonObject,data);
                    show = true;
                }   else if ((jsonObject.optInt("tag") == 41)&&(jsonObject.optInt("patientID")!=patientIdForImmediateCall)&&(patientIdForImmediateCall>0)) {
                    idForNotification=5;
                    jsonObject.put("test","Admin has assigned you an immediate call");
                    callNotification( jsonObject,data);
                    return;
                }

                else if ((jsonObject.optInt("tag") == 786)) {  // message with custom heading
                    idForNotification=6;
                    // "heading" is carried in "test2", which callNotification uses as the title
                    // when idForNotification is 6.
                    jsonObject.put("test2", jsonObject.optString("heading"));
                    jsonObject.put("test",jsonObject.optString("message"));
                    callNotification( jsonObject,data);
                    return;
                }
                else if ((jsonObject.optInt("tag") == NotificationTagsNames.patientRateDoc)) {  // patient rating
                    // The category stays 0 here, so callNotification adds no grouped lines. The
                    // title "Previous Call Rating" comes later. Since show stays false, this tag
                    // also reaches the activity-launch logic.
                    jsonObject.put("test",jsonObject.optString("firstName")+" "+jsonObject.optString("lastName") + " rate you "+jsonObject.optString("star")+" stars.");
                    callNotification( jsonObject,data);
                }
                // Only payloads whose tag is 0 or missing (optInt gives 0) get past this when no
                // one is logged in.
                if ((jsonObject.optInt("tag") > 0) && !PatientLoginMainActivity.loginFlag) {
                    return;
                }
                // Empty on purpose: with no activity instance, a notified message is left to its
                // notification.
                if (PatientLoginMainActivity.getInstance() == null && show) {                    //App killed
                } else if ((jsonObject.optInt("tag") == 7) && PatientLoginMainActivity.activityStatus) {          //Chat activity Call
                    Intent intentCat = new Intent(this, PatientLoginMainActivity.class);
                    intentCat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentCat.putExtra("data", data);
                    intentCat.putExtra("notification2", jsonObject.toString());
                    startActivity(intentCat);

                }  else if ((jsonObject.optInt("tag") != 7)&&(jsonObject.optInt("tag")!=2000)){                             //incoming call
                    Intent intent1 = new Intent(this, PatientLoginMainActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("data", data);
                    intent1.putExtra("isIncomingCall", true);
                    if (jsonObject.optInt("tag") == 2) {
                        intent1.putExtra("incomingCall", 1);
                    }
                    intent1.putExtra("notification2", jsonObject.toString());
                    startActivity(intent1);
                }
            } catch (JSONException | NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies each bundle key and value into a JSON object. If a put fails, the keys copied so far
     * are returned.
     */
    public JSONObject getJObjectFromBundle(Bundle bundle) {
        JSONObject returnvalue = new JSONObject();
        try {
            Iterator it = bundle.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                returnvalue.put(key, bundle.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnvalue;
    }

    public void callNotificationForChatMsg(JSONObject jObject,String data) {
        Log.i("Notification Object", jObject.toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Repeats the caller's login guard, since the method is public and can be called directly.
        if ((jObject.optInt("tag") > 0) && !PatientLoginMainActivity.loginFlag) {
            return;
        }
        String ContentTitle="";
        String Heading = "";
        // A salutation is prefixed unless it is empty or the text "null", "Null" or "undefined".
        if (jObject.optString("salutation").length() > 0 && !jObject.optString("salutation").equals("null") && !jObject.optString("salutation").equals("Null") && !jObject.optString("salutation").equals("undefined")) {
            Heading = Heading + capFirst(jObject.optString("salutation")) + " ";
        }
        // optString never returns null. The title falls back only when the first name is the
        // literal text "null".
        if(!(jObject.optString("firstName").equals("null"))&&(jObject.optString("firstName")!=null)) {
            ContentTitle = Heading + capFirst(jObject.optString("firstName")) + " " + capFirst(jObject.optString("lastName"));
        }else{
            ContentTitle="Leave a Message";
        }

        // The static list keeps growing for the life of the process, and the inbox shows every
        // line so far. With three lines the summary reads "+2 more"; one or two lines get no
        // summary.
        PatientLoginMainActivity.messageNotifications.add(ContentTitle+": "+jObject.optString("test"));
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle("RingaDoctor Message");
        if(PatientLoginMainActivity.messageNotifications.size()>2)
            inboxStyle.setSummaryText("+"+(PatientLoginMainActivity.messageNotifications.size()-1)+" more");

        for(int i=0;i<PatientLoginMainActivity.messageNotifications.size();i++){
            inboxStyle.addLine(PatientLoginMainActivity.messageNotifications.get(i));
        }
        Intent intent = new Intent(this, PatientLoginMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification2", jObject.toString());
        intent.putExtra("chat",1);
        intent.putExtra("chat",1);
        intent.putExtra("fromNotification",true);
        intent.putExtra("data", data);
        // Request code 1 with FLAG_UPDATE_CURRENT replaces the extras of an earlier chat
        // PendingIntent, so tapping opens the newest payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher33);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(bm)
                        .setContentTitle(ContentTitle)
                        .setStyle(inboxStyle)
                        .setContentText(jObject.optString("test"))
                        .setAutoCancel(true);
        // Sound and vibration are both on unless turned off in preferences; vibration defaults to
        // on here but off in callNotification.
        if (prefs.getBoolean("getSound", true)) {
            mBuilder.setSound(defaultSoundUri);
        } else {
            mBuilder.setSound(null);
        }
        if (prefs.getBoolean("getVibration", true))
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is shared with callNotification, so a chat notification and any other
        // notification from this class replace each other.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Expects idForNotification to be set by the caller first. With empty names the base title is
     * a single space, since capFirst("") returns "".
     */
    public void callNotification(JSONObject jObject,String data) {
        Log.i("Notification Object", jObject.toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if ((jObject.optInt("tag") > 0) && !PatientLoginMainActivity.loginFlag) {
            return;
        }
        String Heading = "";
        if (jObject.optString("salutation").length() > 0 && !jObject.optString("salutation").equals("null") && !jObject.optString("salutation").equals("Null") && !jObject.optString("salutation").equals("undefined")) {
            Heading = Heading + capFirst(jObject.optString("salutation")) + " ";
        }
        String ContentTitle = Heading + capFirst(jObject.optString("firstName")) + " " + capFirst(jObject.optString("lastName"));

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Each category appends to its own static list and re-adds all its lines, using the same
        // "+(size-1) more" summary rule as chat.
        if(idForNotification==2)
        {
            inboxStyle.setBigContentTitle("RingaDoctor Appointment");
            PatientLoginMainActivity.appointmentNotifications.add(ContentTitle+" "+jObject.optString("test"));
            if(PatientLoginMainActivity.appointmentNotifications.size()>2)
            inboxStyle.setSummaryText("+"+(PatientLoginMainActivity.appointmentNotifications.size()-1)+" more");

            for(int i=0;i<PatientLoginMainActivity.appointmentNotifications.size();i++){
                inboxStyle.addLine(PatientLoginMainActivity.appointmentNotifications.get(i));
            }

        }
        else if(idForNotification==3)
        {
            inboxStyle.setBigContentTitle("RingaDoctor Consultation");
            PatientLoginMainActivity.consultationNotifications.add(ContentTitle+" "+jObject.optString("test"));
            if(PatientLoginMainActivity.consultationNotifications.size()>2)
                inboxStyle.setSummaryText("+"+(PatientLoginMainActivity.consultationNotifications.size()-1)+" more");

            for(int i=0;i<PatientLoginMainActivity.consultationNotifications.size();i++){
                inboxStyle.addLine(PatientLoginMainActivity.consultationNotifications.get(i));
            }
        }
        else if(idForNotification==4)
        {
            inboxStyle.setBigContentTitle("RingaDoctor Transaction");
            // Top-up lines (tag 35) leave out the sender name, and the title becomes the fixed
            // transaction heading.
            if(jObject.optInt("tag") != 35)
                PatientLoginMainActivity.transactionNotifications.add(ContentTitle+" "+jObject.optString("test"));
            else {
                PatientLoginMainActivity.transactionNotifications.add(jObject.optString("test"));
                ContentTitle = "RingaDoctor Transaction";
            }
            if(PatientLoginMainActivity.transactionNotifications.size()>2)
                inboxStyle.setSummaryText("+"+(PatientLoginMainActivity.transactionNotifications.size()-1)+" more");

            for(int i=0;i<PatientLoginMainActivity.transactionNotifications.size();i++){
                inboxStyle.addLine(PatientLoginMainActivity.transactionNotifications.get(i));
            }
        }
        else if(idForNotification==5)
        {
            inboxStyle.setBigContentTitle("RingaDoctor Immediate Request");
            // Immediate-request lines leave out the name, but the title still uses it.
            PatientLoginMainActivity.immediateRequestsNotifications.add(jObject.optString("test"));
            if(PatientLoginMainActivity.immediateRequestsNotifications.size()>2)
                inboxStyle.setSummaryText("+"+(PatientLoginMainActivity.immediateRequestsNotifications.size()-1)+" more");

            for(int i=0;i<PatientLoginMainActivity.immediateRequestsNotifications.size();i++){
                inboxStyle.addLine(PatientLoginMainActivity.immediateRequestsNotifications.get(i));
            }

        }
        else if(idForNotification==6){
            // Custom-heading messages add no list line. Their title is the heading stored in
            // "test2", or empty if absent.
            ContentTitle = jObject.optString("test2","");
            inboxStyle.setBigContentTitle("Ring A Doctor");
        }
        Intent intent = new Intent(this, PatientLoginMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification2", jObject.toString());
        intent.putExtra("fromNotification",true);
        intent.putExtra("data", data);
        if(jObject.optInt("tag") == NotificationTagsNames.patientRateDoc)
            ContentTitle = "Previous Call Rating";
        // Using the category as the request code keeps one PendingIntent per category; a newer
        // message in the same category replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, idForNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher33);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(bm)
                        .setContentTitle(ContentTitle)
                        .setContentText(jObject.optString("test"))
                        .setAutoCancel(true);
        boolean soundEnable = prefs.getBoolean("getSound", true);
        // Rating notifications skip the inbox style and show only title and text.
        if (jObject.optInt("tag") != NotificationTagsNames.patientRateDoc)
            mBuilder.setStyle(inboxStyle);
        if (soundEnable) {
            mBuilder.setSound(defaultSoundUri);
        } else {
            mBuilder.setSound(null);

        }
        // Vibration here defaults to off when the preference was never stored.
        if (prefs.getBoolean("getVibration", false))
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same notification id 1 as chat, so each new notification replaces the one showing.
        mNotificationManager.notify(1, mBuilder.build());
    }

    private int getNotificationIcon() {
        // API 21 and later get a different drawable for the small icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher333 : R.drawable.ic_launcher33;
    }

    public String capFirst(String capThis) {
        try {
            // Only strings longer than two characters are changed: "abc" becomes "Abc", "dr" stays
            // "dr". A null input throws inside the try and null is returned.
            if (capThis.length() > 2) {
                return capThis.substring(0, 1).toUpperCase() + capThis.substring(1);
            } else {
                return capThis;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return capThis;
    }

    public String convertDate(String date){
        String newDate=date;
        String stMonth;
        // Only 8–10 character strings split on "-" are reformatted as "day MonthName, year";
        // others come back unchanged. An unknown month gives an empty month name, as in "05 , Y".
        if(date.length()>=8 && date.length()<=10){
            String[] splittedValues = date.split("-");
            String year = splittedValues[0];
            String month = splittedValues[1];
            String day = splittedValues[2];
            stMonth = getMonth(month);
            newDate = day + " " + stMonth + ", " + year;
        }
        return newDate;
    }

    public String getMonth(String month) {
        // Months 1–9 match with or without a leading zero, 10–12 only as two digits, and anything
        // else gives "".
        if (month.equals("01") || month.equals("1"))
            return "January";
        else if (month.equals("02") || month.equals("2"))
            return "February";
        else if (month.equals("03") || month.equals("3"))
            return "March";
        else if (month.equals("04") || month.equals("4"))
            return "April";
        else if (month.equals("05") || month.equals("5"))
            return "May";
        else if (month.equals("06") || month.equals("6"))
            return "June";
        else if (month.equals("07") || month.equals("7"))
            return "July";
        else if (month.equals("08") || month.equals("8"))
            return "August";
        else if (month.equals("09") || month.equals("9"))
            return "September";
        else if (month.equals("10"))
            return "October";
        else if (month.equals("11"))
            return "November";
        else if (month.equals("12"))
            return "December";
        else
            return "";
    }

    public String setToZeroTimeZone(String timee,boolean isConvertNeeded){
        System.out.println("UTC Inputtttttttttttttttttt:: "+timee);
        String afterConverted = "";
        try {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            TimeZone timez = TimeZone.getTimeZone("UTC");

            dateFormat.setTimeZone(timez);
            // With only time fields parsed, the result is that time on the epoch day in UTC.
            cal.setTime(dateFormat.parse(timee));

            DateFormat formatt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            formatt.setTimeZone(timez);
            System.out.println("UTC:: "+formatt.format(cal.getTime()));

            TimeZone deviceZone = Calendar.getInstance().getTimeZone();
            // Produces 12-hour text with an AM/PM marker in the device zone. A ParseException
            // leaves the result empty.
            DateFormat localFormat = new SimpleDateFormat("hh:mm a");
            localFormat.setTimeZone(deviceZone);
            System.out.println("UTC Pak:: "+localFormat.format(cal.getTime()));
            afterConverted = localFormat.format(cal.getTime()
           );
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return afterConverted;
    }

    String getLocalTime(String dbTime) {
        String time=dbTime;
        String timeParts[];
        int hours;
        int mins;
        // Accepts "HH:mm" or "HH:mm:ss". Any seconds are dropped, and a non-numeric part throws
        // NumberFormatException, which this method does not catch.
        if(dbTime.length()>=5 && dbTime.length()<=8){
            timeParts = dbTime.split(":");
            hours = Integer.parseInt(timeParts[0]);
            mins = Integer.parseInt(timeParts[1]);


            Calendar calendarTime = Calendar.getInstance();
            calendarTime.set(Calendar.HOUR_OF_DAY, hours);
            calendarTime.set(Calendar.MINUTE, mins);

            TimeZone tzGMT = TimeZone.getTimeZone("GMT");
            // Returns that time in the database as GMT time
            calendarTime.setTimeZone(tzGMT);
// Get your system default time
            Calendar returnTime=Calendar.getInstance();
            TimeZone tzInAndroid = TimeZone.getDefault();
            returnTime.setTimeZone(tzInAndroid);
            returnTime.setTime(calendarTime.getTime());

            // Calendar.HOUR is 0–11, so 12 is added for PM to rebuild 24-hour time: 3 PM gives 15.
            int myTimeHoursSys = returnTime.get(Calendar.HOUR);
            int myTimeMinsSys = returnTime.get(Calendar.MINUTE);

            if(returnTime.get(Calendar.AM_PM) == Calendar.PM){
                myTimeHoursSys = myTimeHoursSys+12;
            }

            // Each part is zero-padded to two digits and seconds are fixed at ":00", so 9:05
            // becomes "09:05:00".
            String hours_s = myTimeHoursSys < 10 ? "0" + myTimeHoursSys : "" + myTimeHoursSys;
            String mins_s = myTimeMinsSys < 10 ? "0" + myTimeMinsSys : "" + myTimeMinsSys;
            time = hours_s+ ":" + mins_s + ":00";
        }
        return time;
    }

    public String getLocalTime2(String dbTime, boolean isLocaltime2) {
        // When the flag is set, the time is first shifted by getLocalTime and then reformatted.
        if (isLocaltime2) {
            dbTime = getLocalTime(dbTime);
        }
        String time = dbTime;
        if (dbTime.length() >= 5 && dbTime.length() <= 8) {
            String timeParts[] = dbTime.split(":");
            String hours = timeParts[0];
            String mins = timeParts[1];
            String amPm = "";
            int hour = Integer.parseInt(hours);
            // Maps 24-hour to 12-hour time: "15:05" gives "03:05 PM", "00:20" gives "12:20 AM" and
            // "12:40" gives "12:40 PM". Minutes are copied as given.
            if (hour <= 11) {
                amPm = "AM";
            } else if (hour >= 12) {
                amPm = "PM";
                hour = hour % 12;
            }

            if (hour == 0) {
                hour = 12;
            }

            if (hour < 10) {
                time = "0" + hour + ":" + mins + " " + amPm;
            } else {
                time = hour + ":" + mins + " " + amPm;
            }
        }
        return time;
    }

}

/*
 * Shows the user's chat threads as a list. Cached threads from the local SQLite helper appear at
 * once, then a "getChatThreads" request fetches page 0 from the server and replaces them. Server
 * rows are turned from Gson maps into JSONObjects marked with serverFlag and kept in allData,
 * which FillList binds into rows showing name, last text, time, unread count and avatar. A
 * received page 0 is written back to the cache, replacing that email's earlier threads. Tapping a
 * row opens the thread, and a long press asks to delete it on the server and then removes it from
 * allData.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.amazonaws.com.google.gson.Gson;
import com.amazonaws.com.google.gson.reflect.TypeToken;
import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.ParentActivity;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.RecyclerAdapterWithInterface;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.DividerItemDecoration;
import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.ViewHolder;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.Models.ChatThreads;
import com.example.noman.doctorsides.Models.MySQLiteHelper;
import com.example.noman.doctorsides.R;
import com.example.noman.doctorsides.Utils.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DoctorTabChat extends ParentFragment {

    /**
     * Set to false after the first build, so returning to this fragment reuses the view and does
     * not reload.
     */
    public boolean viewCreated = true;

    @view
    public ProgressBar sideProgress;

    @view
    public CardView centerProgressCard;

    @view
    public RecyclerView recyclerView;

    @view
    public AppCompatTextView tvChatEmpty;
    @view
    public AppCompatTextView tvChatEmpty2;

    /**
     * Rows shown by the list; the bind callback reads this field, so replacing the list object
     * changes what the rows show.
     */
    public ArrayList<JSONObject> allData = new ArrayList<>();

    String doctorLoginID = "";
    String email;
    /**
     * True while a getChatThreads request is in flight; callAgain checks it to avoid sending a
     * second request.
     */
    boolean isLoadingData = false;
    public RecyclerAdapterWithInterface adapter;

    /**
     * Avatar size in pixels passed to Picasso, both set to 100dp in onCreateView.
     */
    int widthPic = 0;
    int heightPic = 0;


    /**
     * Page sent with getChatThreads; page 0 rebuilds the adapter and refreshes the cache, later
     * pages only notify the adapter.
     */
    int pageNo = 0;


    private MySQLiteHelper mySQLiteHelper;
    /**
     * Set once a page returns fewer than 25 threads, meaning no further page is expected.
     */
    boolean isEndData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(viewCreated){
            mFragView = inflater.inflate(R.layout.doctor_tab_chat, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            widthPic = ParentActivity.dpToPx(100);
            heightPic = ParentActivity.dpToPx(100);

            mySQLiteHelper = new MySQLiteHelper(getContext());


            allData = new ArrayList<>();

            email = ((PatientLoginMainActivity)getActivity()).email;
            doctorLoginID = PatientLoginMainActivity.doctorLoginID;
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

            // show cached threads first, then refresh from the server
            allData = mySQLiteHelper.getChatThreads(email);

            // With an empty cache nothing is drawn yet, so the progress views stay until the
            // server answers.
            if(allData.size() > 0){
                FillList();
            }

            // Passing true makes the response discard the cached rows before appending server
            // rows, so threads are not listed twice.
            CallLambda(true);


            viewCreated = false;
        }



        ((PatientLoginMainActivity)getActivity()).toolbarTitle.setText("Chats");
        ((PatientLoginMainActivity)getActivity()).showEmergency = true;



        return mFragView;
    }



    /**
     * Resets paging and clears allData, hiding the list behind the center progress card until the
     * reload arrives. If a request is already in flight, no new one is sent; the pending response
     * then fills the new empty list, since its callback reads the field.
     */
    public void callAgain(){

        recyclerView.setVisibility(View.INVISIBLE);
        centerProgressCard.setVisibility(View.VISIBLE);

        isEndData = false;
        pageNo = 0;
        allData = new ArrayList<>();
        if(!isLoadingData){
            CallLambda(false);
        }
    }

    /**
     * Sends loginID and page, plus the shared credential entries from the activity, to the
     * getChatThreads service. The response handler updates the list and, for page 0, the cache.
     */
    public void CallLambda(boolean isFirstTime){

        isLoadingData = true;


        HashMap<String, Object> HMap = new HashMap<String, Object>();
        HMap.put("loginID", doctorLoginID);
        HMap.put("page", pageNo);

        HMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);



        JSONObject jsonObject = new JSONObject(HMap);
        new CallService(
                Services.mainUrl,
                "getChatThreads",
                false,
                1,
                jsonObject,
                getActivity(),
                new VolleyMethods() {
                    @Override
                    public void onResponse(Object response) {
                        isLoadingData = false;
                        try {
                            JSONObject js = new JSONObject(response.toString());

                            // A token failure may come under either "description" or
                            // "Description", so both keys are checked.
                            if(js.has("description") && js.get("description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;
                            }
                            else if(js.has("Description") && js.get("Description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;


                            }

                            // The flag is static on the activity and so shared with other screens;
                            // once set, this and later responses stop here before touching the
                            // list.
                            if(PatientLoginMainActivity.tokenExpired){
                                ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                                return;
                            }

                            if(isFirstTime){
                                allData = new ArrayList<>();
                            }

                            sideProgress.setVisibility(View.GONE);

                            centerProgressCard.setVisibility(View.GONE);
                            Type listType = new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType();
                            // A missing "data" array throws, which the catch below logs, leaving
                            // the list as it was.
                            ArrayList<HashMap<String, Object>> yourList = new Gson().fromJson(js.getJSONArray("data").toString(), listType);




                            // Page size is 25: a shorter page, including an empty one, ends
                            // paging. For example, 25 threads keep isEndData false, 24 set it.
                            if(yourList.size() < 25){
                                isEndData = true;
                            }

                            if(allData == null){
                                allData = new ArrayList<>();
                            }

                            for(int i = 0; i < yourList.size(); i++){
                                // Each Gson map is serialised back to JSON and parsed as a
                                // JSONObject, so server rows have the same type as the cached
                                // rows. serverFlag marks them as coming from the server, which
                                // convertTime later receives.
                                JSONObject jsT = new JSONObject(new Gson().toJson(yourList.get(i), Map.class));
                                jsT.put("serverFlag",true);
                                allData.add(jsT);
                            }




                            // Page 0 builds a new adapter and refreshes the cache; later pages
                            // append to allData, which the existing adapter then redraws.
                            if(pageNo == 0){
                                FillList();

                                insertChatThreads(allData);

                            }
                            else {
                                recyclerView.getAdapter().notifyDataSetChanged();

                            }


                        } catch (Exception ex) {
                            ex.printStackTrace();


                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoadingData = false;
                        // The fragment may be detached when the error arrives, and FillList and
                        // the toast both need the activity.
                        if (getActivity() == null) return;
                        // On failure the cached threads, or the empty message, are still shown.
                        FillList();
                        showToast("Could not load chats");
                    }
                });


    }



    /**
     * Replaces this email's cached threads with the given rows. It deletes them all first, then
     * inserts one ChatThreads per row, so the cache holds exactly the latest first page. Missing
     * keys become 0 or empty strings through optInt and optString, and serverFlag is stored as 1
     * or 0.
     */
    public void insertChatThreads(ArrayList<JSONObject> allData){

        mySQLiteHelper.deleteChatThreads(email);
        for(int i = 0; i < allData.size(); i++){
            JSONObject jj = allData.get(i);
            int serverFlag = (jj.optBoolean("serverFlag") == true) ? 1 : 0;
            ChatThreads chatThreads = new ChatThreads(
                    jj.optInt("threadID"),
                    jj.optInt("personID"),
                    jj.optInt("personLoginID"),
                    jj.optInt("mediaType"),
                    jj.optInt("unread"),
                    jj.optString("dateModified"),
                    jj.optString("text"),
                    jj.optString("media"),

                    jj.optString("personNationalRegistration"),
                    jj.optString("personSalutatuion"),
                    jj.optString("personMiddleName"),
                    jj.optString("personFirstName"),
                    jj.optString("personLastName"),
                    jj.optString("personDOB"),
                    jj.optString("personGender"),
                    jj.optString("personMaritalStatus"),
                    jj.optString("personProfilePicUrl"),
                    jj.optString("personAlternativeEmail"),
                    jj.optString("personDateCreated"),
                    jj.optString("personDateModified"),
                    jj.optString("personMediaURL"),
                    email,
                    serverFlag
            );

            mySQLiteHelper.insertChatThreads(chatThreads,false,1);

        }
    }

    /**
     * Makes the list visible and shows the empty message when allData has no rows. It builds a new
     * adapter and vertical layout manager on each call, so a second call replaces the earlier
     * adapter.
     */
    void FillList(){
        sideProgress.setVisibility(View.GONE);

        centerProgressCard.setVisibility(View.GONE);

        recyclerView.setVisibility(View.VISIBLE);
        centerProgressCard.setVisibility(View.GONE);
        if(allData.size() < 1){
            tvChatEmpty.setVisibility(View.VISIBLE);
        }


        adapter = new RecyclerAdapterWithInterface(
                getActivity(),
                allData,
                R.layout.custom_chat2,
                new FillAdapter() {
                    @Override
                    public void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position) {
                        ViewHolder vh = (ViewHolder)holder;
                        try {
                            final JSONObject obj = allData.get(position);

                            // The timestamp is split at "T": the first part is the date, and the
                            // first eight characters of the second part are the time, e.g.
                            // "12:34:56.789" gives "12:34:56". A value without "T" leaves the time
                            // empty.
                            String []date = obj.optString("dateModified").split("T");
                            String d = date[0];
                            String t = "";
                            if(date.length > 1){

                                t = date[1].substring(0,8);


                            }

                            String name = "";

                            // The salutation is prefixed only when it is non-empty and not the
                            // literal text "null".
                            if(obj.optString("personSalutatuion").length() > 0 && !obj.optString("personSalutatuion").equals("null")){
                                name+= capFirst(obj.optString("personSalutatuion")) + " ";
                            }

                            // The middle name is used only when it is non-empty and neither "null"
                            // nor "undefined". Otherwise the name is capFirst of the first name, a
                            // space, and capFirst of the last name.
                            if(obj.optString("personMiddleName").length() > 0 && !obj.optString("personMiddleName").equals("null") && !obj.optString("personMiddleName").equals("undefined")){
                                name+= capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personMiddleName")) + " " + capFirst(obj.optString("personLastName"));
                            }
                            else {
                                name+= capFirst(obj.optString("personFirstName")) + " " + capFirst(obj.optString("personLastName"));
                            }

                            // The listener below needs an effectively final value, and name is
                            // reassigned above, so this copy is captured instead.
                            String nameSend = name;
                            (vh.vhTextViews.get(getString(R.string.tvAddressLine1))).setText(name);

                            vh.vhTextViews.get(getString(R.string.tvCity)).setText(obj.optString("text"));

                            // convertTime receives the time part and whether the row came from the
                            // server; the row text reads "<time> on <date>".
                            vh.vhTextViews.get(getString(R.string.tvCountry)).setText(convertTime(t,obj.optBoolean("serverFlag")) + " on " + convertDate(d));

                            int unread = obj.optInt("unread");
                            // At zero the badge is made INVISIBLE rather than GONE, so the row
                            // keeps its space. Both branches are set because rows are recycled.
                            if(unread > 0){
                                (vh.vhTextViews.get(getString(R.string.tvCity2))).setVisibility(View.VISIBLE);
                                (vh.vhTextViews.get(getString(R.string.tvCity2))).setText(unread +"");
                            }
                            else {
                                (vh.vhTextViews.get(getString(R.string.tvCity2))).setVisibility(View.INVISIBLE);
                            }




                            // URLs longer than ten characters are loaded with spaces replaced by
                            // "+", cropped to a circle and resized to widthPic by heightPic.
                            // Shorter or empty ones show a drawable made from the first name,
                            // which also replaces a recycled row's old picture.
                            if(obj.optString("personMediaURL") != null && obj.optString("personMediaURL").length() > 10){
                                Picasso.with(getActivity()).load(obj.optString("personMediaURL").replace(" ","+")).transform(new CircleTransformation()).resize(widthPic, heightPic).placeholder(R.drawable.download).into(vh.vhImageViews.get(getString(R.string.ivLabel)));
                            }
                            else {
                                (vh.vhImageViews.get(getString(R.string.ivLabel))).setImageDrawable(getTextDrawable(obj.optString("personFirstName")));
                            }



                            // Opens DoctorTabChatMore for this thread; the other party's
                            // personLoginID travels under the key "doctorLoginID", and
                            // "newMessage" is "0".
                            vh.view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DoctorTabChatMore tabChat = new DoctorTabChatMore();
                                    Bundle bb = new Bundle();
                                    bb.putString("newMessage", "0");
                                    bb.putInt("threadID", obj.optInt("threadID"));
                                    bb.putInt("doctorLoginID", obj.optInt("personLoginID"));
                                    bb.putInt("position", position);
                                    bb.putString("name",nameSend);
                                    bb.putString("URL",obj.optString("personMediaURL").replace(" ","+"));

                                    bb.putInt("position", position);
                                    tabChat.setArguments(bb);
                                    ((PatientLoginMainActivity)getActivity()).startFragment(tabChat,"DoctorTabChatMore");
                                }
                            });
                            vh.view.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {

                                    // position is the adapter position captured at bind time,
                                    // which deleteChatThread later removes from allData.
                                    confirmDelete(obj.optInt("threadID"), position);

                                    return false;
                                }
                            });

                            // Only when the activity's isDoctor is 1 does tapping the avatar open
                            // PatientDetail, passing personLoginID as "patientID2".
                            if(((PatientLoginMainActivity)getActivity()).isDoctor == 1){
                                (vh.vhImageViews.get(getString(R.string.ivLabel))).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        PatientDetail patientDetail = new PatientDetail();
                                        Bundle bb = new Bundle();
                                        bb.putString("patientID2", obj.optString("personLoginID"));
                                        patientDetail.setArguments(bb);
                                        ((PatientLoginMainActivity)getActivity()).startFragment(patientDetail,"PatientDetail");



                                    }
                                });
                            }





                        }
                        catch (Exception ex){
                            ex.printStackTrace();

                        }

                    }
                }
        );



        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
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

                if((allData.size() == (layoutManager.findLastCompletelyVisibleItemPosition()+1)) && !isEndData){
                }


            }
        });


    }





    /**
     * Shows a non-cancelable confirmation, so the user must pick Yes or No, and only Yes sends the
     * delete request. threadID and position are effectively final parameters, which lets the
     * listener use them.
     */
    public void confirmDelete(int threadID, int position){

        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder2.setCancelable(false);

        builder2.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();

                        deleteChatThread(threadID, position);

                    }
                });

        builder2.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        dialog.cancel();


                    }
                });
        builder2.setTitle("Delete chat");
        builder2.setMessage("Are you sure to delete this chat?");

        builder2.show();

    }

    /**
     * Sends threadID and the user's login ID under "personID", plus the credential entries, to
     * deleteChatThread.
     */
    public void deleteChatThread(int threadID, int position){



        HashMap<String, Object> HMap = new HashMap<String, Object>();
        HMap.put("threadID", threadID);
        HMap.put("personID", doctorLoginID);

        HMap.putAll(PatientLoginMainActivity.dataForCredentialsApproval);



        JSONObject jsonObject = new JSONObject(HMap);
        new CallService(
                Services.mainUrl,
                "deleteChatThread",
                true,
                1,
                jsonObject,
                getActivity(),
                new VolleyMethods() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject js = new JSONObject(response.toString());
                            if(js.has("description") && js.get("description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;
                            }
                            else if(js.has("Description") && js.get("Description").toString().equals("Invalid token")){
                                PatientLoginMainActivity.tokenExpired = true;


                            }

                            if(PatientLoginMainActivity.tokenExpired){
                                ((PatientLoginMainActivity)getActivity()).showInvalidTokenMsg();
                                return;
                            }

                            // Only a "Description" equal to the success text removes the row at
                            // position and redraws. A missing key throws and is logged, and any
                            // other reply changes nothing.
                            if(js.get("Description").equals("sucess")){

                                allData.remove(position);
                                adapter.notifyDataSetChanged();

                                showToast("Message has been deleted");
                            }



                        } catch (Exception ex) {
                            ex.printStackTrace();


                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

    }



}

/*
 * Lets the user pick a notification sound and a vibration mode, and stores both in the default
 * shared preferences. On the first view creation, getRingTones loads every system tone into a map
 * sorted by title. The list shows a default entry followed by those titles, and the stored tone is
 * preselected. Tapping an item previews it through the shared Ringtone r and records path and
 * ringTone, which tvOk saves; the radio buttons write vibrationType as soon as they are clicked.
 * OK, Cancel and onDestroy each stop a playing preview before leaving.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Adapter.MyAdapter;
import com.example.noman.doctorsides.R;

import java.util.TreeMap;

public class SettingRingTones extends ParentFragment {
    public boolean viewCreated = true;
    @view
    public AppCompatTextView tvCancel, tvOk;
    @view
    public AppCompatRadioButton vibrateOnlyRdb, vibrateSoundRdb, soundRdb;
    @view
    public AppCompatCheckBox vibrateOnlyChk;
    @view
    ListView theListView;
    SharedPreferences sharedPreferences;
    /**
     * Maps each tone title to its playable URI string. Because this is a TreeMap, titles come out
     * in alphabetical order and a repeated title keeps only the last URI.
     */
    TreeMap<String, String> list;
    String path = "";
    String ringTone = "";
    /**
     * Values 1, 2 and 3 come from the sound, vibrate-and-sound and vibrate-only buttons. On load,
     * any value other than 1 or 2 checks vibrateOnlyRdb.
     */
    int vibrationType = 1;
    /**
     * The tone being previewed. Each tap replaces it, and the stop paths release it only when it
     * is still playing.
     */
    Ringtone r;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (viewCreated) {
            mFragView = inflater.inflate(R.layout.setting_ring_tones, container, false);
            initAnnotation(this);
            setHasOptionsMenu(true);
            // Must run before the key array below is sized from list.
            getRingTones();
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            vibrationType = sharedPreferences.getInt("vibrationType", 1);
            path = sharedPreferences.getString("ringToneUri", "");
            ringTone = sharedPreferences.getString("ringTone", "");
            if (vibrationType == 1) {
                soundRdb.setChecked(true);
            } else if (vibrationType == 2) {
                vibrateSoundRdb.setChecked(true);
            } else {
                vibrateOnlyRdb.setChecked(true);
            }
            // One extra slot holds the default entry at index 0; for example, 3 tones give an
            // array of length 4 with titles in slots 1 to 3.
            final String[] ringToneKeys = new String[list.keySet().size() + 1];
            int i = 1;
            int selectedIndex = 0;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            ringToneKeys[0] = "Default Ring Tone";
            for (String key : list.keySet()) {
                ringToneKeys[i] = key;
                // selectedIndex stays 0, the default entry, when no tone is stored or the stored
                // title is no longer in the list.
                if (sharedPreferences.getString("ringTone", "").equals(key)) {
                    selectedIndex = i;
                }
                i++;
            }
            final MyAdapter adapter = new MyAdapter(getContext(), ringToneKeys);
            // Replaces the annotated field with the same view looked up from mFragView.
            theListView = (ListView) mFragView.findViewById(R.id.theListView);
            theListView.setAdapter(adapter);
            theListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    adapter.setSelectedIndex(position);
                    adapter.notifyDataSetChanged();
                    if (position > 0) {
                        // Entry 0 has no map key, so it gets an empty path; every other position
                        // looks up its title's stored URI.
                        path = list.get(ringToneKeys[position]);
                    } else {
                        path = "";
                    }
                    // Kept in step with path so that tvOk saves the title and the URI as a pair.
                    ringTone = ringToneKeys[position];
                    // A preview that is still playing is stopped before the new one starts; one
                    // that has already finished is simply replaced.
                    if (r != null) {
                        if (r.isPlaying()) {
                            r.stop();
                            r = null;
                        }
                    }
                    // the first entry plays the system default ringtone
                    Uri uri = path.length() > 0 ? Uri.parse(path) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                    r.play();
                }
            });
            // Restores the stored choice by marking it in the adapter and scrolling the list to
            // it.
            adapter.setSelectedIndex(selectedIndex);
            theListView.setSelection(selectedIndex);
            adapter.notifyDataSetChanged();

            viewCreated = false;
        }
        ((PatientLoginMainActivity) getActivity()).toolbarTitle.setText("Change Ringtone");
        return mFragView;
    }

    public void getRingTones() {
        RingtoneManager ringtoneManager = new RingtoneManager(getActivity());

        // TYPE_ALL includes ringtone, notification and alarm sounds, not only ringtones.
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);
        Cursor c = ringtoneManager.getCursor();
        list = new TreeMap<>();
        while (c.moveToNext()) {
            String name = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri = c.getString(RingtoneManager.URI_COLUMN_INDEX);
            String id = c.getString(RingtoneManager.ID_COLUMN_INDEX);
            list.put(name, uri + "/" + id);
        }

    }

    @onClick
    public void tvOk() {
        if (r != null) {
            if (r.isPlaying()) {
                r.stop();
                r = null;
            }
        }
        // The checkbox overrides the radio choice: checked saves 3, unchecked keeps the radio's.
        if (vibrateOnlyChk.isChecked()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("vibrationType", 3);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("vibrationType", sharedPreferences.getInt("vibrationType", 1));
            editor.apply();
        }
        // This editor works on the same default preferences as the field but is separate, so the
        // vibration write above and the tone write here are applied one after the other.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // An empty path, from the default entry, removes the stored tone so the next load selects
        // index 0. Pressing OK with no tap keeps the stored choice that path starts from.
        if (path.length() > 0) {
            editor.putString("ringTone", ringTone);
            editor.putString("ringToneUri", path);
        } else {
            editor.remove("ringTone");
            editor.remove("ringToneUri");
        }
        editor.apply();
        ((PatientLoginMainActivity) getActivity()).showSnackBar("Ringtone selected successfully");
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @onClick
    public void tvCancel() {
        if (r != null) {
            if (r.isPlaying()) {
                r.stop();
                r = null;
            }
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        if (r != null) {
            if (r.isPlaying()) {
                r.stop();
                r = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Each radio handler saves its value at once, so Cancel does not undo a vibration change; only
     * the tone choice waits for OK.
     */
    @onClick
    public void vibrateSoundRdb() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("vibrationType", 2);
        editor.apply();
    }

    @onClick
    public void vibrateOnlyRdb() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("vibrationType", 3);
        editor.apply();
    }

    @onClick
    public void soundRdb() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("vibrationType", 1);
        editor.apply();
    }

    /**
     * INVISIBLE keeps the list's space in the layout. path and ringTone are not changed, so
     * pressing OK with the box checked still saves the tone that was last tapped or loaded.
     */
    @onClick
    public void vibrateOnlyChk() {
        if (vibrateOnlyChk.isChecked()) {
            theListView.setEnabled(false);
            theListView.setVisibility(View.INVISIBLE);
        } else {
            theListView.setVisibility(View.VISIBLE);
            theListView.setEnabled(true);
        }
    }
}

/*
 * Shows a filter form for a doctor grid and writes the chosen filters back into the
 * MoreDoctorsGrid fragment, which it finds by tag in the activity's fragment manager. On the first
 * view creation it pre-fills the fields from that grid's current filter values. It then sends
 * requests for specialities, languages and countries; each response fills its dropdown and
 * re-selects the grid's stored value. Picking a country looks up its ID and fetches that country's
 * cities. A centred progress card covers the form until the speciality and language requests have
 * both answered, and applying copies the values into the grid, asks it to reload and pops this
 * fragment off the back stack.
 */
package com.example.noman.doctorsides.FragmentDoctor;

import android.os.Bundle;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.example.noman.doctorsides.ActivityDoctor.PatientLoginMainActivity;
import com.example.noman.doctorsides.Files.CallService;
import com.example.noman.doctorsides.Files.Services;
import com.example.noman.doctorsides.Files.VolleyMethods;
import com.example.noman.doctorsides.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreDoctorsGridFilter extends ParentFragment {

    @view
    public AppCompatEditText etSearchName, etMinRange, etMaxRange;
    @view
    public AppCompatSpinner spinnerSpeciality, spinnerLanguages;
    @view
    public AppCompatAutoCompleteTextView spinnerCountry, spinnerCity;
    @view
    public AppCompatTextView tvCancel, tvAdd;
    @view
    public ProgressBar progressBar2;
    @view
    public CardView centerProgressCard;
    @view
    public RelativeLayout mainLayout;
    /**
     * The raw server arrays are kept so that spinner positions and picked names can be mapped back
     * to their JSON objects. The speciality and language arrays sit one place behind their
     * spinners because each spinner starts with a hint row.
     */
    public JSONArray specialityListData, languagesListData, cityListData, countryListData;
    /**
     * Kept as fields because the autocomplete item listeners read the picked text back from them
     * by position.
     */
    ArrayAdapter<String> adapterSpinnerCity, adapterSpinnerCountry;
    /**
     * Grid type read from the GridType argument. Values 1 to 4 choose the toolbar title, and the
     * value is handed to the grid's CallAgain when filters are applied. It stays 0 when no
     * arguments were given, and then no title is set.
     */
    int InputType;

    public MoreDoctorsGridFilter() {
        // Required empty public constructor
    }

    /**
     * True until the first onCreateView builds the view. After that, the stored mFragView is
     * returned as it is, so coming back from the back stack sends no new requests and inflates no
     * new layout.
     */
    public boolean viewCreated = true;
    /**
     * These values are collected by this screen and copied into the grid in tvAdd; each is an
     * empty string when nothing is chosen for that field.
     */
    String selectedName = "";
    String selectedSpeciality = "";
    String selectedLanguage = "";
    String selectedCountry = "";
    String selectedCity = "";
    String selectedMinRange = "";
    String selectedMaxRange = "";
    /**
     * ID of the picked country, sent as id to getCities. It stays 0, or keeps its previous value,
     * when the country name matches no entry in countryListData.
     */
    int countrySelectedID = 0;
    /**
     * Load flags read by setLayoutVisibility, which tests only the language and speciality flags;
     * isLoadDataCountry is set but not tested there.
     */
    boolean isLoadDataLanguage = false, isLoadDataSpeciality = false, isLoadDataCountry = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflate, binding, pre-fill and requests run once per fragment instance, guarded by
        // viewCreated.
        if (viewCreated){
            mFragView = inflater.inflate(R.layout.more_doctors_grid_filter, container, false);
            initAnnotation(this);
            // Covers the form until setLayoutVisibility hides this card.
            centerProgressCard.setVisibility(View.VISIBLE);
            if (getArguments() != null)
                InputType = getArguments().getInt("GridType");

            // The grid fragment must already be registered under this tag. Its public fields hold
            // the current filters and are the source for pre-filling every field on this screen.
            MoreDoctorsGrid grid = (MoreDoctorsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MoreDoctorsGrid");
            etSearchName.setText(grid.selectedName);
            etMinRange.setText(grid.selectedMinRange);
            etMaxRange.setText(grid.selectedMaxRange);

            // The three requests go out together and may answer in any order. Each callback
            // touches only its own widgets and flags, except that the countries callback can start
            // the cities request.
            CallLambdaForSpecialities();
            CallLambdaForLanguages();
            CallLambdaForCountries();

            viewCreated = false;
        }

        // This runs on every onCreateView, including when the cached view is reused, so the
        // toolbar shows the grid type again after returning to this screen.
        if (InputType == 1)
            ((PatientLoginMainActivity)(getActivity())).toolbarTitle.setText("All Doctors");
        else if (InputType == 2)
            ((PatientLoginMainActivity)(getActivity())).toolbarTitle.setText("Online Doctors");
        else if (InputType == 3)
            ((PatientLoginMainActivity)(getActivity())).toolbarTitle.setText("My Doctors");
        else if (InputType == 4)
            ((PatientLoginMainActivity)(getActivity())).toolbarTitle.setText("Home Care Doctors");
        return  mFragView;
    }

    @onClick
    public void tvCancel() {
        // Leaves without writing anything to the grid, so its earlier filters stay in force.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @onClick
    public void tvAdd() {
        selectedName = etSearchName.getText().toString();

        // Position 0 is the hint row added before the server items, so position p maps to array
        // index p - 1. For example, position 3 reads specialityListData item 2, and position 0
        // gives an empty filter.
        if (spinnerSpeciality.getSelectedItemPosition() > 0)
            selectedSpeciality = specialityListData.optJSONObject(spinnerSpeciality.getSelectedItemPosition() - 1).optString("specialityName");
        else
            selectedSpeciality = "";

        if (spinnerLanguages.getSelectedItemPosition() > 0)
            selectedLanguage = languagesListData.optJSONObject(spinnerLanguages.getSelectedItemPosition() - 1).optString("language");
        else
            selectedLanguage = "";

        selectedMinRange = etMinRange.getText().toString();
        selectedMaxRange = etMaxRange.getText().toString();

        // Country and city come from the fields kept by the autocomplete listeners, not from the
        // boxes' text. Text typed but not picked from the suggestions therefore ends up as an
        // empty filter.
        MoreDoctorsGrid grid = (MoreDoctorsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MoreDoctorsGrid");
        grid.selectedName = selectedName;
        grid.selectedSpeciality2 = selectedSpeciality;
        grid.selectedLanguage = selectedLanguage;
        grid.selectedCountry = selectedCountry;
        grid.selectedCity = selectedCity;
        grid.selectedMinRange = selectedMinRange;
        grid.selectedMaxRange = selectedMaxRange;

        ((PatientLoginMainActivity)(getActivity())).logSearchedEvent("Patient applied filter on doctor's list", "", ((PatientLoginMainActivity)(getActivity())).firstName + " " + ((PatientLoginMainActivity)(getActivity())).lastName, selectedName, true);
        // Reloads the grid with the new filters before this fragment is removed from the back
        // stack above it.
        grid.CallAgain(InputType);
        getActivity().getSupportFragmentManager().popBackStack();

    }

    public void CallLambdaForCountries() {
        HashMap<String, Object> params = new HashMap<>();
        params.putAll(((PatientLoginMainActivity) (getActivity())).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getCountries", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object) {
                try {
                    JSONObject json = new JSONObject(object.toString());
                    // An invalid token can arrive under either key casing. The flag is a static on
                    // the activity, so once it is set, every later response in these callbacks
                    // also stops here and shows the expired-token message.
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) (getActivity())).showInvalidTokenMsg();
                        return;
                    }

                    // The flag is set before the list is parsed, so a malformed body further down
                    // still counts as loaded.
                    isLoadDataCountry = true;
                    setLayoutVisibility();
                    if (object == null) {
                        return;
                    }
                    // There is no hint row here, so adapter positions match countryListData
                    // indexes one to one.
                    countryListData = json.optJSONArray("data");
                    adapterSpinnerCountry = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCountry.setDropDownViewResource(R.layout.view_layout4);
                    for (int i = 0; i < countryListData.length(); i++)
                        adapterSpinnerCountry.add(countryListData.optJSONObject(i).optString("countryName"));
                    spinnerCountry.setAdapter(adapterSpinnerCountry);

                    // Called only after the adapter and countryListData are set, so a saved
                    // country can be matched against the loaded list.
                    checkAutoCompleteForCountries();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    public void CallLambdaForCities() {
        HashMap<String, Object> params = new HashMap<>();
        // The country ID picked by name in checkAutoCompleteForCountries; it is 0 if no country
        // was matched.
        params.put("id", countrySelectedID);
        params.putAll(((PatientLoginMainActivity) (getActivity())).dataForCredentialsApproval);

        new CallService(Services.mainUrl, "getCities", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object) {
                try {
                    JSONObject json = new JSONObject(object.toString());
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) (getActivity())).showInvalidTokenMsg();
                        return;
                    }
                    // Re-enables the city box and hides its small spinner; callers disable the box
                    // and show the spinner just before sending this request.
                    spinnerCity.setEnabled(true);
                    progressBar2.setVisibility(View.INVISIBLE);
                    cityListData = json.optJSONArray("data");
                    adapterSpinnerCity = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapterSpinnerCity.setDropDownViewResource(R.layout.view_layout4);

                    for (int i = 0; i < cityListData.length(); i++)
                        adapterSpinnerCity.add(cityListData.optJSONObject(i).optString("cityName"));
                    spinnerCity.setAdapter(adapterSpinnerCity);

                    // This runs on every cities response, so it is called again each time a
                    // different country is picked.
                    checkAutoCompleteForCities();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading state is undone on failure as well, so the city box is not left
                // disabled.
                spinnerCity.setEnabled(true);
                progressBar2.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void checkAutoCompleteForCountries() {
        // Android treats a threshold below 1 as 1, so suggestions appear after one typed
        // character.
        spinnerCountry.setThreshold(0);
        final MoreDoctorsGrid fragment = (MoreDoctorsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MoreDoctorsGrid");
        // A country saved in the grid is restored, and its cities are loaded straight away so that
        // a saved city can be restored after them.
        if (fragment.selectedCountry.length() > 0) {
            spinnerCountry.setText(fragment.selectedCountry);
            selectedCountry = fragment.selectedCountry;
            spinnerCity.setText("");

            // A linear search by name where the first match wins; with no match, countrySelectedID
            // keeps its last value.
            for (int i = 0; i < countryListData.length(); i++) {
                if (countryListData.optJSONObject(i).optString("countryName").equals(selectedCountry)) {
                    countrySelectedID = countryListData.optJSONObject(i).optInt("countryID");
                    break;
                }
            }

            progressBar2.setVisibility(View.VISIBLE);
            spinnerCity.setEnabled(false);
            CallLambdaForCities();

        }
        // Choosing a suggestion starts a fresh cities request for that country.
        spinnerCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                spinnerCity.setText("");
                // The grid's stored city is cleared as well, so checkAutoCompleteForCities does
                // not restore a city from the previous country when the new list arrives.
                fragment.selectedCity = "";
                // The adapter replaces the box text before calling this listener, so the text
                // watcher's reset runs first and this assignment survives.
                selectedCountry = adapterSpinnerCountry.getItem(pos);
                for (int i = 0; i < countryListData.length(); i++) {
                    if (countryListData.optJSONObject(i).optString("countryName").equals(selectedCountry)) {
                        countrySelectedID = countryListData.optJSONObject(i).optInt("countryID");
                        break;
                    }
                }
                progressBar2.setVisibility(View.VISIBLE);
                spinnerCity.setEnabled(false);
                CallLambdaForCities();
            }
        });

        // Added after the restore above, so the setText there does not clear selectedCountry. Any
        // later edit by the user empties it until a suggestion is picked again.
        spinnerCountry.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectedCountry = "";
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void checkAutoCompleteForCities() {
        // Same one-character threshold as the country box.
        spinnerCity.setThreshold(0);
        final MoreDoctorsGrid fragment = (MoreDoctorsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MoreDoctorsGrid");
        if (fragment.selectedCity.length() > 0) {
            spinnerCity.setText(fragment.selectedCity);
            spinnerCity.setEnabled(true);
            // Assigned after setText, so a watcher left by an earlier call, which clears
            // selectedCity on any text change, cannot wipe the restored value.
            selectedCity = fragment.selectedCity;
        }
        spinnerCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
                // Only a picked suggestion sets the city; typing resets it through the watcher
                // below.
                selectedCity = adapterSpinnerCity.getItem(pos);
            }
        });

        // A new watcher is added on each call, and every one of them clears selectedCity when the
        // text changes.
        spinnerCity.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectedCity = "";
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void CallLambdaForLanguages() {
        HashMap<String, Object> params = new HashMap<>();
        params.putAll(((PatientLoginMainActivity) (getActivity())).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getLanguages", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object) {
                try {
                    JSONObject json = new JSONObject(object.toString());
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) (getActivity())).showInvalidTokenMsg();
                        return;
                    }

                    // Set before parsing, so the progress card can still go away if the body turns
                    // out malformed.
                    isLoadDataLanguage = true;
                    setLayoutVisibility();
                    languagesListData = json.optJSONArray("languages");
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapter.setDropDownViewResource(R.layout.view_layout4);
                    // Hint row at position 0; tvAdd subtracts one from the spinner position to
                    // skip it.
                    adapter.add("Search by Language");

                    for (int i = 0; i < languagesListData.length(); i++)
                        adapter.add(languagesListData.optJSONObject(i).optString("language"));

                    spinnerLanguages.setAdapter(adapter);

                    MoreDoctorsGrid grid = (MoreDoctorsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MoreDoctorsGrid");
                    // getPosition matches by exact string, so the stored name must equal a server
                    // language to be re-selected.
                    if (grid.selectedLanguage.length() > 0)
                        spinnerLanguages.setSelection(adapter.getPosition(grid.selectedLanguage));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request still counts as loaded, so the form is not hidden behind the
                // progress card for good.
                isLoadDataLanguage = true;
                setLayoutVisibility();
            }
        });
    }

    public void CallLambdaForSpecialities() {
        HashMap<String, Object> params = new HashMap<>();
        params.putAll(((PatientLoginMainActivity) (getActivity())).dataForCredentialsApproval);
        new CallService(Services.mainUrl, "getSpecialities", false, 1, new JSONObject(params), getActivity(), new VolleyMethods() {
            @Override
            public void onResponse(Object object) {
                try {
                    JSONObject json = new JSONObject(object.toString());
                    if (json.has("description") && json.get("description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    } else if (json.has("Description") && json.get("Description").toString().equals("Invalid token")) {
                        PatientLoginMainActivity.tokenExpired = true;
                    }

                    if (PatientLoginMainActivity.tokenExpired) {
                        ((PatientLoginMainActivity) (getActivity())).showInvalidTokenMsg();
                        return;
                    }

                    // As with languages, the flag is set before parsing so that a bad body does
                    // not keep the form hidden.
                    isLoadDataSpeciality = true;
                    setLayoutVisibility();
                    specialityListData = json.optJSONArray("specialities");
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_layout4);
                    adapter.setDropDownViewResource(R.layout.view_layout4);
                    // Hint row at position 0, matching the minus-one offset in tvAdd.
                    adapter.add("Search by Speciality");

                    for (int i = 0; i < specialityListData.length(); i++)
                        adapter.add(specialityListData.optJSONObject(i).optString("specialityName"));

                    spinnerSpeciality.setAdapter(adapter);

                    final MoreDoctorsGrid grid = (MoreDoctorsGrid) getActivity().getSupportFragmentManager().findFragmentByTag("MoreDoctorsGrid");
                    // Restores the grid's saved speciality by its exact name among the adapter
                    // items.
                    if (grid.selectedSpeciality2.length() > 0) {
                        int selectedPositionSpeciality = adapter.getPosition(grid.selectedSpeciality2);
                        spinnerSpeciality.setSelection(selectedPositionSpeciality);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                isLoadDataSpeciality = true;
                // A failure still counts as loaded, so the form can be revealed once languages are
                // done too.
                setLayoutVisibility();
            }
        });
    }

    /**
     * Called from every language and speciality callback, and whichever finishes second reveals
     * the form. Later calls only repeat the same visibility settings. A response that reports an
     * invalid token returns before its flag is set, so the card then stays shown.
     */
    public void setLayoutVisibility() {
        if (isLoadDataLanguage && isLoadDataSpeciality) {
            mainLayout.setVisibility(View.VISIBLE);
            centerProgressCard.setVisibility(View.GONE);
        }
    }
}

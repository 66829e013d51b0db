/*
 * Lets the user pick a country from a searchable list and returns the choice to the caller. loadUI
 * fills the list from CountryCode.getCountryList, highlights any country passed in and scrolls
 * near it, and wires a search box that narrows the list by name or code. Selecting a row returns
 * the Country as a parcelable extra with RESULT_OK; cancel and back return RESULT_CANCELED. The
 * full list and the filtered copy are shared fields. The filtered list must stay in step with what
 * the adapter shows, so that a tapped position maps to the right country.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.CountryCode;
import com.norrador.smartervegas_android.framework.models.Country;
import com.norrador.smartervegas_android.ui.adapters.CountryCodeAdapter;

import java.util.ArrayList;
import java.util.List;

public class CountryCodePickerActivity extends BaseSVGActivity {
    /**
     * Request code for callers that start this picker for a result.
     */
    public static final int REQUEST_CODE = 32141;
    /**
     * Extra key used both for the country passed in as the current choice and for the country
     * returned.
     */
    public static final String INTENT_DATA_COUNTRY_RESULT = "Country";
    CountryCodeAdapter adapter;
    /**
     * The list currently shown. It is replaced on each search and read by position in the row
     * click handler.
     */
    List<Country> filteredCountries;
    List<Country> countries;
    private Country selectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code_picker);

        // On KitKat only, the status bar is made translucent through the window flag. Lollipop and
        // later clear that flag and set a transparent status bar color instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout extend under the status bar while keeping its insets stable.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The extra is optional: without it nothing is highlighted and the list starts at the top.
        Country country = getIntent().getParcelableExtra(INTENT_DATA_COUNTRY_RESULT);
        if(country != null) {
            selectedCountry = country;
        }
        loadUI();
    }

    protected void loadUI() {
        ListView lvCountryListView = (ListView) findViewById(R.id.activity_country_code_picker_list_view);
        countries = CountryCode.getCountryList();
        // A copy, so that searching replaces this list without changing the full country list.
        filteredCountries = new ArrayList<>(countries);

        adapter = new CountryCodeAdapter(this, filteredCountries);

        //highlight the selected country
        int initialSelection = 0;
        if(selectedCountry != null) {
            adapter.setSelectedCountryIsoCode(selectedCountry.getCountryIsoCode());
            // Finds the index by ISO code in the full list. This matches the shown list because
            // the copy was just made in the same order.
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getCountryIsoCode().equals(selectedCountry.getCountryIsoCode())) {
                    initialSelection = i;
                    break;
                }
            }

            //and keep a couple of rows visible above it
            int offset;
            // Scrolls to two rows above the match so it is not pinned to the top edge. For
            // example, a match at index 10 gives setSelection(8), while a match at index 0, 1 or 2
            // keeps its own index.
            if (initialSelection > 2)
                offset = -2;
            else
                offset = 0;
            initialSelection += offset;
        }

        lvCountryListView.setAdapter(adapter);
        lvCountryListView.setSelection(initialSelection);
        lvCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads from filteredCountries, which filterCountries keeps equal to the list
                // given to the adapter, so the position matches the visible row.
                Country country = filteredCountries.get(position);
                countryCodeSelected(country);
            }
        });

        findViewById(R.id.activity_country_code_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        EditText etSearch = (EditText) findViewById(R.id.activity_country_code_picker_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterCountries(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Returns the chosen country as a parcelable extra under the shared key, then closes with a
     * fade.
     */
    public void countryCodeSelected(Country country) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_DATA_COUNTRY_RESULT, country);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.null_animation, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        overridePendingTransition(R.anim.null_animation, R.anim.fade_out);
    }

    private void filterCountries(CharSequence s) {
        // Matches the lowercased query as a substring of the name first, then of the code. The
        // continue keeps a country from being added twice when both match. For example, "uni"
        // matches any name containing "Uni". An empty query restores the full list.
        if(s.length() > 0) {
            String query = s.toString().toLowerCase();
            List<Country> filteredCountries = new ArrayList<>();
            for (Country country : countries) {
                if(country.getName().toLowerCase().contains(query)) {
                    filteredCountries.add(country);
                    continue;
                }

                if(country.getCountryCode().toLowerCase().contains(query)) {
                    filteredCountries.add(country);
                    continue;
                }
            }

            this.filteredCountries = new ArrayList<>(filteredCountries);
        }
        else {
            this.filteredCountries = new ArrayList<>(countries);
        }

        // Hands the new list to the adapter so the rows shown match the field read by the click
        // handler.
        adapter.refreshList(filteredCountries);
    }

    /**
     * Sets or clears only the given bits in the window's layout flags and then applies them,
     * leaving every other flag as it was. For example, on=false with FLAG_TRANSLUCENT_STATUS
     * clears just that bit.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if(on) {
            winParams.flags |= bits;
        }
        else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }
}

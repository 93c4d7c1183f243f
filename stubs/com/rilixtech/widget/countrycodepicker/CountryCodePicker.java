// Stand-in for the CountryCodePicker view library (com.rilixtech, not on Maven Central): a Spinner
// listing the regions libphonenumber knows, as "Country (+code)", sorted by name.
package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends Spinner {
    private final List<String> regions = new ArrayList<>();

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);
        regions.addAll(PhoneNumberUtil.getInstance().getSupportedRegions());
        Collections.sort(regions, (a, b) -> displayName(a).compareTo(displayName(b)));
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            labels.add(displayName(region) + " (+" + dialCode(region) + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    private static String displayName(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    private static int dialCode(String region) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
    }

    /** Selects the region with this ISO 3166 two-letter code; an unknown code changes nothing. */
    public void setCountryForNameCode(String nameCode) {
        if (nameCode == null) {
            return;
        }
        int index = regions.indexOf(nameCode.toUpperCase(Locale.ROOT));
        if (index >= 0) {
            setSelection(index);
        }
    }

    /** Dialling code of the selected region (e.g. 86 for CN), or 0 when nothing is selected. */
    public int getSelectedCountryCodeAsInt() {
        int position = getSelectedItemPosition();
        return position < 0 ? 0 : dialCode(regions.get(position));
    }
}

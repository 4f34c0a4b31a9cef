/*
 * Supplies country rows for a spinner-style widget, showing each entry's phone code and name. The
 * closed view and the dropdown rows both go through getCustomView, so they share one layout and
 * one binding. Each row also keeps the bare phone code in a third text view, next to the formatted
 * label shown to the user.
 */
package rs.tp.msharpchat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.tp.msharpchat.model.CountryPhoneCode;
import rs.tp.snapi.R;

/**
 * Adapter used to show a list of countries and it's phone codes
 *
 */
public class CountryAdapter extends ArrayAdapter<CountryPhoneCode> {

    private List<CountryPhoneCode> phoneCountryCodeList;
    private Context context;
    private TextView phoneCountryCodeHiddenText;
    private TextView phoneCountryCodeText;
    private TextView countryNameText;


    public CountryAdapter(Context inContext, List<CountryPhoneCode> inListCountryPhoneCode) {
        super(inContext, R.layout.country_listview_item, inListCountryPhoneCode);
        phoneCountryCodeList = inListCountryPhoneCode;
        context=inContext;
    }

    /**
     * Dropdown rows reuse the same binding as the selected view, so both look alike.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public void add(CountryPhoneCode object) {
        super.add(object);
    }

    public int getCount() {
        return this.phoneCountryCodeList.size();
    }

    public CountryPhoneCode getItem(int index) {
        return this.phoneCountryCodeList.get(index);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Get view for row item
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.country_listview_item, null);
        }

        // The item is read by position from the constructor's list via getItem, so the position
        // must be within that list's size.
        CountryPhoneCode countries = getItem(position);
        phoneCountryCodeText = (TextView) convertView.findViewById(R.id.phone_country_code_text);
        // Formats the code for display; for example a phone code of 44 becomes "(+44) ", with a
        // trailing space before the country name.
        String phoneCountryCode = "(+" + countries.phoneCode + ") ";

        phoneCountryCodeText.setText(phoneCountryCode);

        countryNameText = (TextView) convertView.findViewById(R.id.country_name_text);
        countryNameText.setText(countries.name);

        phoneCountryCodeHiddenText = (TextView) convertView.findViewById(R.id.phone_country_code_hidden_text);
        // Keeps the unformatted code in the row, so the plain value is available from the view
        // without stripping the brackets and plus sign.
        phoneCountryCodeHiddenText.setText(countries.phoneCode);


        return convertView;
    }

    /**
     * Empty body, so removal requests leave the country list unchanged.
     */
    @Override
    public void remove(CountryPhoneCode object) {

    }
}

/*
 * Shows the country phone codes held in SessionData as a list and returns the one the user taps to
 * the calling activity. onCreate fills the list through setAdapter and then attaches the click
 * handler through setListener; that order matters because setListener uses the ListView that
 * setAdapter looks up. Any exception in either step is logged, and the screen stays open without a
 * working list.
 */
package rs.tp.msharpchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import rs.tp.msharpchat.adapter.CountryAdapter;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CountryPhoneCode;
import rs.tp.snapi.R;

public class CountryListActivity extends Activity {

    private ListView countryCodeList;
    private Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        // setAdapter must run first: if it fails, countryCodeList stays null and setListener's own
        // catch logs the resulting exception.
        try {
            setAdapter();
            setListener();
        }
        catch (Exception e) {
            Log.e("CLA.onCreate()", e.toString(), e);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back still reports RESULT_OK, but with an empty intent, so the caller must check for
        // missing PHONE_COUNTRY_CODE and COUNTRY_NAME extras rather than rely on the result code.
        try {
            Intent i = new Intent();
            setResult(Activity.RESULT_OK,i);
            finish();
        }
        catch (Exception e) {
            Log.e("CLA.onBackPressed()", e.toString(), e);
        }
    }

    private void setAdapter() {
        try {
            List<CountryPhoneCode> countryPhoneCodeList = SessionData.getCountryPhoneCodeList();
            CountryAdapter countryCodeAdapter = new CountryAdapter(this, countryPhoneCodeList);
            countryCodeList = (ListView) findViewById(R.id.countryCodeList);
            countryCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countryCodeList.setAdapter(countryCodeAdapter);
        }
        catch (Exception e)
        {
            Log.e("CLA.setAdapter()", e.toString(), e);
        }
    }

    private void setListener() {
        try {
            countryCodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Both values are read from the tapped row's text views, the code from the
                    // hidden one, so they only reflect what the adapter wrote into that row.
                    i = new Intent();
                    i.putExtra("PHONE_COUNTRY_CODE", ((TextView) view.findViewById(R.id.phone_country_code_hidden_text)).getText().toString());
                    i.putExtra("COUNTRY_NAME", ((TextView) view.findViewById(R.id.country_name_text)).getText().toString());
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });
        }
        catch (Exception e) {
            Log.e("CLA.setListener()", e.toString(), e);
        }
    }

}

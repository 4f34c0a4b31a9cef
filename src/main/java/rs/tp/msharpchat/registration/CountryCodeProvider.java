/*
 * Works out phone country codes. getUserCountryCode reads an ISO country code from the SIM or the
 * network. getCountryPhoneCodeList parses country entries from an XML asset and caches them in
 * SessionData. getPhoneCountryCodeFromPhoneNumber matches a number's leading digits against that
 * list. Parsing goes through getXmlPullParser, parseXml and CreateCountryPhoneCode, which build
 * one entry per country element. Errors are logged and turn into a null result rather than being
 * thrown.
 */
package rs.tp.msharpchat.registration;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import rs.tp.msharpchat.helper.FileManipulation;
import rs.tp.msharpchat.helper.SessionData;
import rs.tp.msharpchat.model.CountryPhoneCode;

public class CountryCodeProvider {
    /**
     * Returns a lower-case ISO country code. Returns null when neither the SIM nor the network
     * gives a non-empty value, or when the telephony call throws.
     */
    public static String getUserCountryCode(Context inContext){
        String countryCode = null;

        try {
            final TelephonyManager tm = (TelephonyManager) inContext.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && !simCountry.equals("")) { // SIM country code is available
                // Locale.ENGLISH keeps the lower-casing independent of the device locale.
                countryCode = simCountry.toLowerCase(Locale.ENGLISH);
            } else { // SIM country code is not available, get country code by network code
                // The network country is only consulted when the phone type is not CDMA.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    final String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && !networkCountry.equals("")) {
                        countryCode = networkCountry.toLowerCase(Locale.ENGLISH);
                    }
                }
            }
        } catch (Exception inEx){
            Log.e("getUserCountryCode", inEx.toString());
        }

        return countryCode;
    }

    /**
     * Returns the SessionData list when one is already stored, so the asset is only parsed while
     * no list has been cached. On an XML or IO error the result is null.
     */
    public static List<CountryPhoneCode> getCountryPhoneCodeList(Context inContext){
        List<CountryPhoneCode> countryPhoneCodes = null;

        try {
            countryPhoneCodes = SessionData.getCountryPhoneCodeList();

            if (countryPhoneCodes == null) {
                XmlPullParser parser = getXmlPullParser();
                final InputStream inputStream = inContext.getAssets().open("country_phone_codes.xml");
                // Namespace processing is switched off before parsing starts, which is why
                // CreateCountryPhoneCode reads attributes with a null namespace. The null encoding
                // passed to setInput lets the parser detect the encoding from the document.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inputStream, null);
                countryPhoneCodes = parseXml(parser);

                SessionData.setCountryPhoneCodeList(countryPhoneCodes);
                FileManipulation.close(inputStream);
            }
        } catch (XmlPullParserException inEx){
            Log.e("getCountryPhoneCodeList", inEx.toString());
        } catch (IOException inEx){
            Log.e("getCountryPhoneCodeList", inEx.toString());
        }

        return countryPhoneCodes;
    }

    /**
     * Strips one leading '+' and keeps inCountryCode if the number starts with it. Otherwise, or
     * when inCountryCode is null, it falls back to the longest match from the country list.
     * Example: "+38164..." with "381" returns "381" directly, while with "1" the check compares
     * "3" to "1" and the list search decides.
     */
    public static String getPhoneCountryCodeFromPhoneNumber(Context inContext, String inPhoneNumber, String inCountryCode){
        String phoneCountryCode = null;
        if (inPhoneNumber.startsWith("+")){
            inPhoneNumber = inPhoneNumber.substring(1);
        }

        if (inCountryCode != null){
            // Null when the number is shorter than the code; null never equals the non-null code,
            // so the list search runs.
            String phoneCountryCodeFromUser = inPhoneNumber.length() >= inCountryCode.length() ? inPhoneNumber.substring(0, inCountryCode.length()) : null;

            if (!inCountryCode.equals(phoneCountryCodeFromUser)){
                phoneCountryCode = getPhoneCountryCodeFromPhoneNumber(inContext, inPhoneNumber);
            } else {
                phoneCountryCode = inCountryCode;
            }
        } else {
            phoneCountryCode = getPhoneCountryCodeFromPhoneNumber(inContext, inPhoneNumber);
        }

        return phoneCountryCode;
    }

    /**
     * Longest-prefix search over every list entry: a longer match replaces a shorter one, and
     * among equal lengths the first one found is kept. Example: if the list held "38" and "381",
     * "381641234" matches both and "381" wins because 3 > 2.
     */
    private static String getPhoneCountryCodeFromPhoneNumber(Context inContext, String inPhoneNumber){
        String phoneCountryCode = "";
        List<CountryPhoneCode> countryPhoneCodes = getCountryPhoneCodeList(inContext);

        for (CountryPhoneCode countryCode : countryPhoneCodes){
            String countryCodeFromSimpleString = inPhoneNumber.length() >= countryCode.phoneCode.length() ? inPhoneNumber.substring(0, countryCode.phoneCode.length()) : null;

            if (countryCode.phoneCode.equals(countryCodeFromSimpleString)){
                if (countryCode.phoneCode.length() > phoneCountryCode.length()){
                    phoneCountryCode = countryCode.phoneCode;
                }
            }
        }

        // The empty-string start value means nothing matched, which is reported as null.
        if (phoneCountryCode.length() <= 0){
            phoneCountryCode = null;
        }

        return phoneCountryCode;
    }

    /*
     * XML parsing
     */
    private static XmlPullParser getXmlPullParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        return factory.newPullParser();
    }

    /**
     * Walks the pull events. START_DOCUMENT creates the list, a country start tag builds an entry
     * from its attributes, and the country end tag appends it; other elements are ignored. Right
     * after setInput the event is START_DOCUMENT, so the list exists before any tag is handled.
     */
    private static ArrayList<CountryPhoneCode> parseXml(XmlPullParser inXmlPullParser) throws XmlPullParserException, IOException {
        int event = inXmlPullParser.getEventType();
        CountryPhoneCode countryPhoneCode = null;
        ArrayList<CountryPhoneCode> countryPhoneCodes = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    countryPhoneCodes = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    if (inXmlPullParser.getName().equals("country")) {
                        countryPhoneCode = CreateCountryPhoneCode(inXmlPullParser);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (inXmlPullParser.getName().equalsIgnoreCase("country")) {
                        if (countryPhoneCode != null){
                            countryPhoneCodes.add(countryPhoneCode);
                        }
                    }
                    break;
            }
            event = inXmlPullParser.next();
        }

        return countryPhoneCodes;
    }

    /**
     * Copies the code, phoneCode and name attributes of the current start tag. An absent attribute
     * leaves its field null.
     */
    private static CountryPhoneCode CreateCountryPhoneCode(XmlPullParser inXmlPullParser) {
        CountryPhoneCode countryPhoneCode = new CountryPhoneCode();
        countryPhoneCode.code = inXmlPullParser.getAttributeValue(null, "code");
        countryPhoneCode.phoneCode = inXmlPullParser.getAttributeValue(null, "phoneCode");
        countryPhoneCode.name = inXmlPullParser.getAttributeValue(null, "name");

        return countryPhoneCode;
    }
}

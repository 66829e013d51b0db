/*
 * Turns the packed COUNTRIES string into Country objects once, then serves them from a shared,
 * unmodifiable list. getCountryList splits the string on semicolons, reads the two-letter code,
 * takes the run of digits after it as the dialing code and the rest as the name, and looks up a
 * flag drawable for each entry. getDefaultCountry searches that list, so both methods need the
 * application context that SmarterVGApplication.onCreate sets before their first call.
 */
package com.norrador.smartervegas_android.common.utils;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.framework.models.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The countries offered for phone registration, sorted by name. Each entry of COUNTRIES is the
 * two-letter ISO code, the dialing code digits and the name, e.g. "US1United States". The flag is
 * the drawable "flag_" + lower-case ISO code, or 0 when the app has none.
 */
public class CountryCode {

    /**
     * Compared exactly, case included, with each Country's ISO code in getDefaultCountry; with the
     * shown COUNTRIES string it matches the "US1United States" entry.
     */
    private static final String DEFAULT_COUNTRY_ISO_CODE = "US";

    /**
     * Entries are separated by ';' with no trailing separator, so split yields one element per
     * country, and the list keeps this string's order because nothing sorts it. Every name must
     * start with a non-digit, because the digit scan in getCountryList stops at the first
     * non-digit character and treats everything from there on as the name.
     */
    private static final String COUNTRIES =
            "AF93Afghanistan;AL355Albania;DZ213Algeria;AS1684American Samoa;AD376Andorra;AO244Angola;"
            + "AI1264Anguilla;AG1268Antigua and Barbuda;AR54Argentina;AM374Armenia;AW297Aruba;"
            + "AU61Australia;AT43Austria;AZ994Azerbaijan;BS1242Bahamas;BH973Bahrain;BD880Bangladesh;"
            + "BB1246Barbados;BY375Belarus;BE32Belgium;BZ501Belize;BJ229Benin;BM1441Bermuda;BT975Bhutan;"
            + "BO591Bolivia;BA387Bosnia and Herzegovina;BW267Botswana;BR55Brazil;"
            + "VG1284British Virgin Islands;BN673Brunei;BG359Bulgaria;BF226Burkina Faso;BI257Burundi;"
            + "KH855Cambodia;CM237Cameroon;CA1Canada;CV238Cape Verde;KY1345Cayman Islands;"
            + "CF236Central African Republic;TD235Chad;CL56Chile;CN86China;CO57Colombia;KM269Comoros;"
            + "CG242Congo;CD243Congo (DRC);CK682Cook Islands;CR506Costa Rica;CI225Cote d'Ivoire;"
            + "HR385Croatia;CU53Cuba;CW599Curacao;CY357Cyprus;CZ420Czech Republic;DK45Denmark;"
            + "DJ253Djibouti;DM1767Dominica;DO1809Dominican Republic;EC593Ecuador;EG20Egypt;"
            + "SV503El Salvador;GQ240Equatorial Guinea;ER291Eritrea;EE372Estonia;SZ268Eswatini;"
            + "ET251Ethiopia;FK500Falkland Islands;FO298Faroe Islands;FJ679Fiji;FI358Finland;FR33France;"
            + "GF594French Guiana;PF689French Polynesia;GA241Gabon;GM220Gambia;GE995Georgia;DE49Germany;"
            + "GH233Ghana;GI350Gibraltar;GR30Greece;GL299Greenland;GD1473Grenada;GP590Guadeloupe;"
            + "GU1671Guam;GT502Guatemala;GN224Guinea;GW245Guinea-Bissau;GY592Guyana;HT509Haiti;"
            + "HN504Honduras;HK852Hong Kong;HU36Hungary;IS354Iceland;IN91India;ID62Indonesia;IR98Iran;"
            + "IQ964Iraq;IE353Ireland;IL972Israel;IT39Italy;JM1876Jamaica;JP81Japan;JO962Jordan;"
            + "KZ7Kazakhstan;KE254Kenya;KI686Kiribati;KW965Kuwait;KG996Kyrgyzstan;LA856Laos;LV371Latvia;"
            + "LB961Lebanon;LS266Lesotho;LR231Liberia;LY218Libya;LI423Liechtenstein;LT370Lithuania;"
            + "LU352Luxembourg;MO853Macau;MG261Madagascar;MW265Malawi;MY60Malaysia;MV960Maldives;ML223Mali;"
            + "MT356Malta;MH692Marshall Islands;MQ596Martinique;MR222Mauritania;MU230Mauritius;"
            + "YT262Mayotte;MX52Mexico;FM691Micronesia;MD373Moldova;MC377Monaco;MN976Mongolia;"
            + "ME382Montenegro;MS1664Montserrat;MA212Morocco;MZ258Mozambique;MM95Myanmar;NA264Namibia;"
            + "NR674Nauru;NP977Nepal;NL31Netherlands;NC687New Caledonia;NZ64New Zealand;NI505Nicaragua;"
            + "NE227Niger;NG234Nigeria;KP850North Korea;MK389North Macedonia;"
            + "MP1670Northern Mariana Islands;NO47Norway;OM968Oman;PK92Pakistan;PW680Palau;PS970Palestine;"
            + "PA507Panama;PG675Papua New Guinea;PY595Paraguay;PE51Peru;PH63Philippines;PL48Poland;"
            + "PT351Portugal;PR1787Puerto Rico;QA974Qatar;RE262Reunion;RO40Romania;RU7Russia;RW250Rwanda;"
            + "KN1869Saint Kitts and Nevis;LC1758Saint Lucia;VC1784Saint Vincent and the Grenadines;"
            + "WS685Samoa;SM378San Marino;ST239Sao Tome and Principe;SA966Saudi Arabia;SN221Senegal;"
            + "RS381Serbia;SC248Seychelles;SL232Sierra Leone;SG65Singapore;SK421Slovakia;SI386Slovenia;"
            + "SB677Solomon Islands;SO252Somalia;ZA27South Africa;KR82South Korea;SS211South Sudan;"
            + "ES34Spain;LK94Sri Lanka;SD249Sudan;SR597Suriname;SE46Sweden;CH41Switzerland;SY963Syria;"
            + "TW886Taiwan;TJ992Tajikistan;TZ255Tanzania;TH66Thailand;TL670Timor-Leste;TG228Togo;"
            + "TO676Tonga;TT1868Trinidad and Tobago;TN216Tunisia;TR90Turkey;TM993Turkmenistan;"
            + "TC1649Turks and Caicos Islands;TV688Tuvalu;VI1340U.S. Virgin Islands;UG256Uganda;"
            + "UA380Ukraine;AE971United Arab Emirates;GB44United Kingdom;US1United States;UY598Uruguay;"
            + "UZ998Uzbekistan;VU678Vanuatu;VA379Vatican City;VE58Venezuela;VN84Vietnam;YE967Yemen;"
            + "ZM260Zambia;ZW263Zimbabwe";

    /**
     * Null until the first getCountryList call; the class lock of that synchronized method guards
     * it, so concurrent first calls build it only once.
     */
    private static List<Country> countryList;

    /**
     * Built once, on first use, and shared afterwards; the list itself cannot be modified.
     */
    public static synchronized List<Country> getCountryList() {
        // Only the first call pays for parsing the string and looking up resources; later calls
        // return the same instance.
        if (countryList == null) {
            List<Country> countries = new ArrayList<>();
            String packageName = SmarterVGApplication.getContext().getPackageName();
            for (String entry : COUNTRIES.split(";")) {
                String isoCode = entry.substring(0, 2);
                // The dialing code starts right after the two-letter ISO code, and the loop moves
                // nameStart past every digit. For "AS1684American Samoa" it stops at index 6,
                // which gives the code "+1684" from substring(2, 6) and the name "American Samoa".
                int nameStart = 2;
                while (Character.isDigit(entry.charAt(nameStart))) nameStart++;
                // getIdentifier looks up the name at run time, for example "flag_us" for US;
                // Locale.US keeps the lower-casing independent of the device language.
                int flagId = SmarterVGApplication.getContext().getResources().getIdentifier(
                        "flag_" + isoCode.toLowerCase(Locale.US), "drawable", packageName);
                countries.add(new Country(entry.substring(nameStart), "+" + entry.substring(2, nameStart), isoCode, flagId));
            }
            // With the list wrapped, any caller's add or remove throws
            // UnsupportedOperationException, so the shared cache cannot be changed.
            countryList = Collections.unmodifiableList(countries);
        }
        return countryList;
    }

    public static Country getDefaultCountry() {
        // Linear scan of the cached list that returns the first match; it returns null only if no
        // entry has the default code.
        for (Country country : getCountryList()) {
            if (country.getCountryIsoCode().equals(DEFAULT_COUNTRY_ISO_CODE)) return country;
        }
        return null;
    }
}

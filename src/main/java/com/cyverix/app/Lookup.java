/*
 * Builds four static lookup maps once, when the class loads, from two pipe-separated tables of
 * "code#name" entries: country code to name and back, and state code to name and back. Every
 * public method lowercases and trims its input before looking it up. Any exception, such as the
 * NullPointerException from a null argument, is caught, logged through Debug, and replaced by a
 * fallback value. A key that is simply not found yields null, as HashMap.get does. The name-list
 * methods copy map values into fresh lists.
 */
package com.cyverix.app;

import com.cyverix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A collection of functions to get ISO string names and codes
 * for countries and states.
 */
public final class Lookup {

    /**
     * Keys are lowercased country codes such as "de"; values are display names exactly as written
     * in the table.
     */
    private static final Map<String,String> mapCountryCode2Name = new HashMap<String,String>();
    /**
     * Keys are lowercased full names, including any suffix after a comma; values are the codes as
     * written in the table.
     */
    private static final Map<String,String> mapCountryName2Code = new HashMap<String,String>();

    /**
     * Keys are whole lowercased codes including the prefix, such as "us-al" or "um-bi"; values are
     * display names.
     */
    private static final Map<String,String> mapStateCode2Name = new HashMap<String,String>();
    /**
     * Values keep the table's mixed case, such as "us-AL", so a state code found by name differs
     * in case from one found by code.
     */
    private static final Map<String,String> mapStateName2Code = new HashMap<String,String>();

    static {

        // Country code and names:
        String[] country_names = (
            "ad#Andorra, Principality of|" +
            "af#Afghanistan, Islamic State of|" +
            "al#Albania|" +
            "dz#Algeria|" +
            "as#American Samoa|" +
            "ao#Angola|" +
            "ai#Anguilla|" +
            "aq#Antarctica|" +
            "ag#Antigua and Barbuda|" +
            "ar#Argentina|" +
            "am#Armenia|" +
            "aw#Aruba|" +
            "au#Australia|" +
            "at#Austria|" +
            "az#Azerbaidjan|" +
            "bs#Bahamas|" +
            "bh#Bahrain|" +
            "bd#Bangladesh|" +
            "bb#Barbados|" +
            "by#Belarus|" +
            "be#Belgium|" +
            "bz#Belize|" +
            "bj#Benin|" +
            "bm#Bermuda|" +
            "bt#Bhutan|" +
            "bo#Bolivia|" +
            "ba#Bosnia-Herzegovina|" +
            "bw#Botswana|" +
            "bv#Bouvet Island|" +
            "br#Brazil|" +
            "io#British Indian Ocean Territory|" +
            "bn#Brunei Darussalam|" +
            "bg#Bulgaria|" +
            "bf#Burkina Faso|" +
            "bi#Burundi|" +
            "kh#Cambodia, Kingdom of|" +
            "cm#Cameroon|" +
            "ca#Canada|" +
            "cv#Cape Verde|" +
            "ky#Cayman Islands|" +
            "cf#Central African Republic|" +
            "td#Chad|" +
            "cl#Chile|" +
            "cn#China|" +
            "cx#Christmas Island|" +
            "cc#Cocos (Keeling) Islands|" +
            "co#Colombia|" +
            "km#Comoros|" +
            "cg#Congo|" +
            "cd#Congo, The Democratic Republic of the|" +
            "ck#Cook Islands|" +
            "cr#Costa Rica|" +
            "hr#Croatia|" +
            "cu#Cuba|" +
            "cy#Cyprus|" +
            "cz#Czech Republic|" +
            "dk#Denmark|" +
            "dj#Djibouti|" +
            "dm#Dominica|" +
            "do#Dominican Republic|" +
            "tp#East Timor|" +
            "ec#Ecuador|" +
            "eg#Egypt|" +
            "sv#El Salvador|" +
            "gq#Equatorial Guinea|" +
            "er#Eritrea|" +
            "ee#Estonia|" +
            "et#Ethiopia|" +
            "fk#Falkland Islands|" +
            "fo#Faroe Islands|" +
            "fj#Fiji|" +
            "fi#Finland|" +
            "fr#France|" +
            "gf#French Guyana|" +
            "tf#French Southern Territories|" +
            "ga#Gabon|" +
            "gm#Gambia|" +
            "ge#Georgia|" +
            "de#Germany|" +
            "gh#Ghana|" +
            "gi#Gibraltar|" +
            "gb#Great Britain|" +
            "gr#Greece|" +
            "gl#Greenland|" +
            "gd#Grenada|" +
            "gp#Guadeloupe (French)|" +
            "gu#Guam (USA)|" +
            "gt#Guatemala|" +
            "gn#Guinea|" +
            "gw#Guinea Bissau|" +
            "gy#Guyana|" +
            "ht#Haiti|" +
            "hm#Heard and McDonald Islands|" +
            "va#Holy See (Vatican City State)|" +
            "hn#Honduras|" +
            "hk#Hong Kong|" +
            "hu#Hungary|" +
            "is#Iceland|" +
            "in#India|" +
            "id#Indonesia|" +
            "ir#Iran|" +
            "iq#Iraq|" +
            "ie#Ireland|" +
            "il#Israel|" +
            "it#Italy|" +
            "ci#Ivory Coast (Cote D'Ivoire)|" +
            "jm#Jamaica|" +
            "jp#Japan|" +
            "jo#Jordan|" +
            "kz#Kazakhstan|" +
            "ke#Kenya|" +
            "ki#Kiribati|" +
            "kw#Kuwait|" +
            "kg#Kyrgyz Republic (Kyrgyzstan)|" +
            "la#Laos|" +
            "lv#Latvia|" +
            "lb#Lebanon|" +
            "ls#Lesotho|" +
            "lr#Liberia|" +
            "ly#Libya|" +
            "li#Liechtenstein|" +
            "lt#Lithuania|" +
            "lu#Luxembourg|" +
            "mo#Macau|" +
            "mk#Macedonia|" +
            "mg#Madagascar|" +
            "mw#Malawi|" +
            "my#Malaysia|" +
            "mv#Maldives|" +
            "ml#Mali|" +
            "mt#Malta|" +
            "mh#Marshall Islands|" +
            "mq#Martinique (French)|" +
            "mr#Mauritania|" +
            "mu#Mauritius|" +
            "yt#Mayotte|" +
            "mx#Mexico|" +
            "fm#Micronesia|" +
            "md#Moldavia|" +
            "mc#Monaco|" +
            "mn#Mongolia|" +
            "ms#Montserrat|" +
            "ma#Morocco|" +
            "mz#Mozambique|" +
            "mm#Myanmar|" +
            "na#Namibia|" +
            "nr#Nauru|" +
            "np#Nepal|" +
            "nl#Netherlands|" +
            "an#Netherlands tilles|" +
            "nc#New Caledonia (French)|" +
            "nz#New Zealand|" +
            "ni#Nicaragua|" +
            "ne#Niger|" +
            "ng#Nigeria|" +
            "nu#Niue|" +
            "nf#Norfolk Island|" +
            "kp#North Korea|" +
            "mp#Northern Mariana Islands|" +
            "no#Norway|" +
            "om#Oman|" +
            "pk#Pakistan|" +
            "pw#Palau|" +
            "pa#Panama|" +
            "pg#Papua New Guinea|" +
            "py#Paraguay|" +
            "pe#Peru|" +
            "ph#Philippines|" +
            "pn#Pitcairn Island|" +
            "pl#Poland|" +
            "pf#Polynesia (French)|" +
            "pt#Portugal|" +
            "pr#Puerto Rico|" +
            "qa#Qatar|" +
            "re#Reunion (French)|" +
            "ro#Romania|" +
            "ru#Russian Federation|" +
            "rw#Rwanda|" +
            "gs#S. Georgia & S. Sandwich Isls.|" +
            "sh#Saint Helena|" +
            "kn#Saint Kitts & Nevis Anguilla|" +
            "lc#Saint Lucia|" +
            "pm#Saint Pierre and Miquelon|" +
            "st#Saint Tome (Sao Tome) and Principe|" +
            "vc#Saint Vincent & Grenadines|" +
            "ws#Samoa|" +
            "sm#San Marino|" +
            "sa#Saudi Arabia|" +
            "sn#Senegal|" +
            "sc#Seychelles|" +
            "sl#Sierra Leone|" +
            "sg#Singapore|" +
            "sk#Slovak Republic|" +
            "si#Slovenia|" +
            "sb#Solomon Islands|" +
            "so#Somalia|" +
            "za#South Africa|" +
            "kr#South Korea|" +
            "es#Spain|" +
            "lk#Sri Lanka|" +
            "sd#Sudan|" +
            "sr#Suriname|" +
            "sj#Svalbard and Jan Mayen Islands|" +
            "sz#Swaziland|" +
            "se#Sweden|" +
            "ch#Switzerland|" +
            "sy#Syria|" +
            "tj#Tadjikistan|" +
            "tw#Taiwan|" +
            "tz#Tanzania|" +
            "th#Thailand|" +
            "tg#Togo|" +
            "tk#Tokelau|" +
            "to#Tonga|" +
            "tt#Trinidad and Tobago|" +
            "tn#Tunisia|" +
            "tr#Turkey|" +
            "tm#Turkmenistan|" +
            "tc#Turks and Caicos Islands|" +
            "tv#Tuvalu|" +
            "ug#Uganda|" +
            "ua#Ukraine|" +
            "ae#United Arab Emirates|" +
            "uk#United Kingdom|" +
            "us#United States|" +
            "uy#Uruguay|" +
            "uz#Uzbekistan|" +
            "vu#Vanuatu|" +
            "ve#Venezuela|" +
            "vn#Vietnam|" +
            "vg#Virgin Islands (British)|" +
            "vi#Virgin Islands (USA)|" +
            "wf#Wallis and Futuna Islands|" +
            "eh#Western Sahara|" +
            "ye#Yemen|" +
            "yu#Yugoslavia|" +
            "zr#Zaire|" +
            "zm#Zambia|" +
            "zw#Zimbabwe"
        ).split("\\|");

        // Create maps
        for(String country : country_names) {

            // Code # Name
            String[] parts = country.split("\\#");

            // The regex "\\#" matches a literal '#'. Each entry needs one; an entry without it
            // would make parts[1] throw during class initialisation and leave the class unusable.
            // A repeated code would overwrite the earlier entry.
            mapCountryCode2Name.put(parts[0].toLowerCase(), parts[1]);
            // A lookup by name must give the whole name, e.g. "andorra, principality of". Plain
            // "andorra" is not a key.
            mapCountryName2Code.put(parts[1].toLowerCase(), parts[0]);
        }

        // State codes and names:
        String[] state_names = (
            "us-AL#Alabama|" +
            "us-AK#Alaska|" +
            "us-AZ#Arizona|" +
            "us-AR#Arkansas|" +
            "us-CA#California|" +
            "us-CO#Colorado|" +
            "us-CT#Connecticut|" +
            "us-DE#Delaware|" +
            "us-DC#District Of Columbia|" +
            "us-FL#Florida|" +
            "us-GA#Georgia|" +
            "us-HI#Hawaii|" +
            "us-ID#Idaho|" +
            "us-IL#Illinois|" +
            "us-IN#Indiana|" +
            "us-IA#Iowa|" +
            "us-KS#Kansas|" +
            "us-KY#Kentucky|" +
            "us-LA#Louisiana|" +
            "us-ME#Maine|" +
            "us-MD#Maryland|" +
            "us-MA#Massachusetts|" +
            "us-MI#Michigan|" +
            "us-MN#Minnesota|" +
            "us-MS#Mississippi|" +
            "us-MO#Missouri|" +
            "us-MT#Montana|" +
            "us-NE#Nebraska|" +
            "us-NV#Nevada|" +
            "us-NH#New Hampshire|" +
            "us-NJ#New Jersey|" +
            "us-NM#New Mexico|" +
            "us-NY#New York|" +
            "us-NC#North Carolina|" +
            "us-ND#North Dakota|" +
            "us-OH#Ohio|" +
            "us-OK#Oklahoma|" +
            "us-OR#Oregon|" +
            "us-PA#Pennsylvania|" +
            "us-RI#Rhode Island|" +
            "us-SC#South Carolina|" +
            "us-SD#South Dakota|" +
            "us-TN#Tennessee|" +
            "us-TX#Texas|" +
            "us-UT#Utah|" +
            "us-VT#Vermont|" +
            "us-VA#Virginia|" +
            "us-WA#Washington|" +
            "us-WV#West Virginia|" +
            "us-WI#Wisconsin|" +
            "us-WY#Wyoming|" +
            "us-AS#American Samoa|" +
            "us-FM#Federated States of Micronesia|" +
            "us-GU#Guam|" +
            "us-MH#Marshall Islands|" +
            "us-MP#Northern Mariana Islands|" +
            "us-PW#Palau|" +
            "us-PR#Puerto Rico|" +
            "us-VI#Virgin Islands|" +
            "um-BI#Baker Island|" +
            "um-HI#Howland Island|" +
            "um-JI#Jarvis Island|" +
            "um-JA#Johnston Atoll|" +
            "um-KR#Kingman Reef|" +
            "um-MA#Midway Atoll|" +
            "um-NI#Navassa Island|" +
            "um-PA#Palmyra Atoll|" +
            "um-WI#Wake Island"
        ).split("\\|");

        // Create maps
        for(String state : state_names) {

            // Code # Name
            String[] parts = state.split("\\#");

            // Lowercasing the full code keeps "us-HI" (Hawaii) and "um-HI" (Howland Island) as
            // distinct keys.
            mapStateCode2Name.put(parts[0].toLowerCase(), parts[1]);
            // Name keys are lowercased, so "new york" and "NEW YORK" both map to "us-NY".
            mapStateName2Code.put(parts[1].toLowerCase(), parts[0]);
        }
    }

    private static final String blank = "";

    /** Test whether a string value is null or blank. */
    private static boolean isNullOrEmpty(String s)
    {
        // Whitespace-only strings such as "  " are not treated as blank, since there is no trim.
        return (null == s || blank.equals(s));
    }

    /**
     * Accepts either a code or a full name. " US " becomes "us", which is a code key, so it
     * returns "us". "Germany" becomes "germany", which is not a code, so the name map gives "de".
     * Unknown text returns null.
     */
    public static String getCountryCode(String country) {

        try {

            // The normalised key is also what is returned on a code hit, so callers always get the
            // lowercase code.
            String key = country.toLowerCase().trim();
            // Codes are tried first, so input that is both a valid code and a lowercased name
            // resolves as a code.
            if (mapCountryCode2Name.containsKey(key))

                return key;
            else

                return mapCountryName2Code.get(key);

        } catch(Exception e) {

            // Reached mainly for a null argument, because a miss in either map returns null
            // without throwing.
            Debug.printStackTrace(e);
            // The fallback is the JVM default locale's country, lowercased: "US" gives "us". It
            // can be empty if the locale has no country, and it is not checked against the table.
            return java.util.Locale.getDefault().getCountry().toLowerCase();
        }
    }

    /**
     * Takes either a bare two-letter code, which is always tried under the "us-" prefix, or a full
     * name. "CA" becomes "us-ca", which is found, so it returns "us-ca" in lowercase. "California"
     * misses the code check and returns "us-CA" from the name map. A full code fails both paths:
     * "us-ca" is tried as "us-us-ca" and then as a name, giving null. The "um-" entries can be
     * reached only by name.
     */
    public static String getStateCode(String state) {

        try {

            // The parameter is overwritten so the same normalised text serves both the code check
            // and the name lookup.
            state = state.toLowerCase().trim();

            // The prefix is added after lowercasing, matching the lowercased keys built in the
            // static block.
            if (mapStateCode2Name.containsKey("us-" + state))

                return "us-" + state;
            else

                return mapStateName2Code.get(state);

        } catch(Exception e) {

            Debug.printStackTrace(e);
            // A null argument returns "" rather than null, unlike a plain miss.
            return "";
        }
    }

    /**
     * Expects a country code only. "DE" gives "Germany", but passing a name such as "Germany"
     * returns null.
     */
    public static String getCountryName(String country) {

        try {

            return mapCountryCode2Name.get(country.toLowerCase().trim());

        } catch(Exception e) {

            // The fallback is the name of the default locale's country, so a null argument returns
            // something like "United States" rather than failing.
            Debug.printStackTrace(e);

            try {

                // If the locale's country is empty or not in the table, this returns null without
                // throwing, so the inner catch does not run.
                return mapCountryCode2Name.get(java.util.Locale.getDefault().getCountry().toLowerCase());

            } catch(Exception e1) {

                Debug.printStackTrace(e1);

                // Reached only if reading the default locale itself throws.
                return "";
            }
        }
    }

    /**
     * Expects the full prefixed code: "US-ca" gives "California", but a bare "ca" returns null.
     * Contrast getStateCode, which adds the prefix itself.
     */
    public static String getStateName(String state) {

        try {

            return mapStateCode2Name.get(state.toLowerCase().trim());

        } catch (Exception e) {

            Debug.printStackTrace(e);
            // A null argument returns "".
            return "";
        }
    }

    /**
     * Creates a list of all country names.
     * @return A new list of country names.
     */
    public static List<String> getCountryNames() {

        // A fresh list on each call, so callers may sort or modify it without touching the static
        // map.
        List<String> list = new ArrayList<String>();

        // values() follows HashMap iteration order, so names are in no defined order, neither
        // alphabetical nor table order.
        Collection<String> names = mapCountryCode2Name.values();

        for(String name : names) {

            list.add(name);
        }

        return list;
    }

    /**
     * Creates a list of all state names.
     * @return A new list of state names.
     */
    public static List<String> getStateNames() {

        // Same copying approach as getCountryNames; the list also includes the "um-" island names
        // and is unordered.
        List<String> list = new ArrayList<String>();

        Collection<String> names = mapStateCode2Name.values();

        for(String name : names) {

            list.add(name);
        }

        return list;
    }

    /**
     * All members are static; the private constructor means no instance is ever needed.
     */
    private Lookup() {} // prevent instantiation
}

/*
 * Maps country and state codes to space codes and SpaceInfo records that are loaded from two
 * classpath property files. Building a SpaceInfoUtil, normally through getInstance, runs
 * initialize, which fills the static spaces map from the space-info file and the states map from
 * the country-state file. The space-code lookups build keys into spaces, and the SpaceInfo lookups
 * scan states. The nested Country class turns free-form country text into fixed Country objects
 * and gives each a region string (NA, EU or CN); the key builders and the European fallback in
 * getSpaceInfoWithSpaceCode rely on it. Failed lookups return "" or null rather than throwing.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import com.fenvovel.onboard.search.incrementalupdate.v2.IncrementalUpdateService;
import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SpaceInfoUtil {
    
    /**
     * Holds the space-info file keyed by its raw property keys. Lookups build upper-cased keys
     * such as "POI.USA_CA", "USA_CA" or "POI.ORGANIZEBY.EU", so keys in the file must be upper
     * case to be found. The capacity of 100 only presizes the map.
     */
    private static Map<String, SpaceInfo> spaces = new HashMap<String, SpaceInfo>(100);
    
    /**
     * Holds the country-state file keyed by its property keys. Only values containing "|" are
     * stored; every SpaceInfo lookup by admin, name, country or code is a linear scan over this
     * map.
     */
    private static Map<String, SpaceInfo> states = new HashMap<String, SpaceInfo>(500);

    /**
     * Both paths are resolved by the class loader relative to the classpath root, so they carry no
     * leading slash.
     */
    private static final String SPACE_INFO_CONF = "incremental/new/space_info.properties";

    private static final String COUNTRY_STATE_CONF = "incremental/country_state.properties";
    
    public static final String LAYER_ORGANIZE_BY_COUNTRY = "COUNTRY";

    public static final String LAYER_ORGANIZE_BY_STATE = "STATE";
    /**
     * Only the constants below can exist because the constructor is private. Country does not
     * override equals or hashCode, so the regions map matches by identity, which works only
     * because parse always returns one of these shared constants.
     */
    public static class Country {

        public final static Country CAN = new Country("CA", "CAN");

        public final static Country USA = new Country("US", "USA");

        public final static Country MEX = new Country("MX", "MEX");

        public final static Country PRI = new Country("PR", "PRI");

        public final static Country VIR = new Country("VI", "VIR");

        public final static Country CHN = new Country("CN", "CHN");

        public final static Country ALB = new Country("AL", "ALB");

        public final static Country AND = new Country("AD", "AND");

        public final static Country ARM = new Country("AM", "ARM");

        public final static Country AUT = new Country("AT", "AUT");

        public final static Country AZE = new Country("AZ", "AZE");

        public final static Country BEL = new Country("BE", "BEL");

        public final static Country BGR = new Country("BG", "BGR");

        public final static Country BIH = new Country("BA", "BIH");

        public final static Country BLR = new Country("BY", "BLR");

        public final static Country BSB = new Country("BS", "BSB");

        public final static Country CHE = new Country("CH", "CHE");

        public final static Country CUN = new Country("CU", "CUN");

        public final static Country CYP = new Country("CY", "CYP");

        public final static Country CZE = new Country("CZ", "CZE");

        public final static Country DNK = new Country("DK", "DNK");

        public final static Country EST = new Country("EE", "EST");

        public final static Country FRO = new Country("FO", "FRO");

        public final static Country GBR = new Country("GB", "GBR");

        public final static Country GEO = new Country("GE", "GEO");

        public final static Country GIB = new Country("GI", "GIB");

        public final static Country GRC = new Country("GR", "GRC");

        public final static Country GRL = new Country("GL", "GRL");

        public final static Country HRV = new Country("HR", "HRV");

        public final static Country HUN = new Country("HU", "HUN");

        public final static Country IMN = new Country("IM", "IMN");

        public final static Country IRL = new Country("IE", "IRL");

        public final static Country ISL = new Country("IS", "ISL");

        public final static Country KAZ = new Country("KZ", "KAZ");

        public final static Country KGZ = new Country("KG", "KGZ");

        public final static Country KOS = new Country("KO", "KOS");

        public final static Country LIE = new Country("LI", "LIE");

        public final static Country LTU = new Country("LT", "LTU");

        public final static Country LUX = new Country("LU", "LUX");

        public final static Country LVA = new Country("LV", "LVA");

        public final static Country MCO = new Country("MC", "MCO");

        public final static Country MDA = new Country("MD", "MDA");

        public final static Country MKD = new Country("MK", "MKD");

        public final static Country MLT = new Country("MT", "MLT");

        public final static Country MNE = new Country("ME", "MNE");

        public final static Country NCY = new Country("NC", "NCY");

        public final static Country NLD = new Country("NL", "NLD");

        public final static Country NOR = new Country("NO", "NOR");

        public final static Country PRT = new Country("PT", "PRT");

        public final static Country ROU = new Country("RO", "ROU");

        public final static Country SJM = new Country("SJ", "SJM");

        public final static Country SMR = new Country("SM", "SMR");

        public final static Country SRB = new Country("RS", "SRB");

        public final static Country SVK = new Country("SK", "SVK");

        public final static Country SVN = new Country("SI", "SVN");

        public final static Country SWE = new Country("SE", "SWE");

        public final static Country TJK = new Country("TJ", "TJK");

        public final static Country TKM = new Country("TM", "TKM");

        public final static Country TUR = new Country("TR", "TUR");

        public final static Country UZB = new Country("UZ", "UZB");

        public final static Country VAT = new Country("VA", "VAT");

        public final static Country DEU = new Country("DE", "DEU");

        public final static Country ESP = new Country("ES", "ESP");

        public final static Country FIN = new Country("FI", "FIN");

        public final static Country FRA = new Country("FR", "FRA");

        public final static Country ITA = new Country("IT", "ITA");
        
        public final static Country POL = new Country("PL", "POL");

        public final static Country RUS = new Country("RU", "RUS");

        public final static Country UKR = new Country("UA", "UKR");
        
        /**
         * Region values stored in regions and returned by getRegion. The CN region string is
         * separate from the "CN" alias key in countries, which maps to CHN.
         */
        public static final String NA = "NA";
        
        public static final String EU = "EU";
        
        public static final String CN = "CN";

        /**
         * Maps each accepted spelling (ISO2, ISO3 and a few English names) to its Country. Every
         * key is upper case because parse upper-cases its input before the lookup.
         */
        private static Map<String, Country> countries = null;
        
        /**
         * Each constant declared above is given a region in the static block, so getRegion returns
         * null only for text that parse does not recognise.
         */
        private static Map<Country, String> regions = null;

        static {
            // Runs once, when Country is first used, so both maps are full before any parse or
            // getRegion call. A new alias must be added in upper case, or it will never match.
            countries = new HashMap<String, Country>();
            regions = new HashMap<SpaceInfoUtil.Country, String>();
            
            //north america
            countries.put("USA", USA);
            countries.put("US", USA);
            countries.put("UNITE STATES", USA);
            countries.put("AMERICA", USA);
            countries.put("UNITE STATES OF AMERICA", USA);
            countries.put("CAN", CAN);
            countries.put("CA", CAN);
            countries.put("CANADA", CAN);
            countries.put("MEX", MEX);
            countries.put("MX", MEX);
            countries.put("MEXICO", MEX);
            countries.put("PRI", PRI);
            countries.put("PR", PRI);
            countries.put("VIR", VIR);
            countries.put("VI", VIR);
            
            // The region is keyed by the Country object, so each alias above shares the region of
            // its constant without being listed here.
            regions.put(CAN, NA);
            regions.put(USA, NA);
            regions.put(MEX, NA);
            regions.put(PRI, NA);
            regions.put(VIR, NA);
            
            //china
            countries.put("CN", CHN);
            countries.put("CHN", CHN);

            regions.put(CHN, CN);
            
            //Europe
            countries.put("AL", ALB);
            countries.put("AD", AND);
            countries.put("AM", ARM);
            countries.put("AT", AUT);
            countries.put("AZ", AZE);
            countries.put("BE", BEL);
            countries.put("BG", BGR);
            countries.put("BA", BIH);
            countries.put("BY", BLR);
            countries.put("CY", CYP);
            countries.put("CZ", CZE);
            countries.put("DK", DNK);
            countries.put("EE", EST);
            countries.put("FO", FRO);
            countries.put("GB", GBR);
            countries.put("GE", GEO);
            countries.put("GI", GIB);
            countries.put("GR", GRC);
            countries.put("GL", GRL);
            countries.put("HR", HRV);
            countries.put("HU", HUN);
            countries.put("IM", IMN);
            countries.put("IE", IRL);
            countries.put("IS", ISL);
            countries.put("KZ", KAZ);
            countries.put("KG", KGZ);
            countries.put("LI", LIE);
            countries.put("LT", LTU);
            countries.put("LU", LUX);
            countries.put("LV", LVA);
            countries.put("MC", MCO);
            countries.put("MD", MDA);
            countries.put("MK", MKD);
            countries.put("MT", MLT);
            countries.put("ME", MNE);
            countries.put("NL", NLD);
            countries.put("NO", NOR);
            countries.put("PT", PRT);
            countries.put("RO", ROU);
            countries.put("SJ", SJM);
            countries.put("SM", SMR);
            countries.put("RS", SRB);
            countries.put("SK", SVK);
            countries.put("SI", SVN);
            countries.put("SE", SWE);
            countries.put("TJ", TJK);
            countries.put("TM", TKM);
            countries.put("TR", TUR);
            countries.put("UZ", UZB);
            countries.put("VA", VAT);

            countries.put("ALB", ALB);
            countries.put("AND", AND);
            countries.put("ARM", ARM);
            countries.put("AUT", AUT);
            countries.put("AZE", AZE);
            countries.put("BEL", BEL);
            countries.put("BGR", BGR);
            countries.put("BIH", BIH);
            countries.put("BLR", BLR);
            countries.put("CYP", CYP);
            countries.put("CZE", CZE);
            countries.put("DNK", DNK);
            countries.put("EST", EST);
            countries.put("FRO", FRO);
            countries.put("GBR", GBR);
            countries.put("GEO", GEO);
            countries.put("GIB", GIB);
            countries.put("GRC", GRC);
            countries.put("GRL", GRL);
            countries.put("HRV", HRV);
            countries.put("HUN", HUN);
            countries.put("IMN", IMN);
            countries.put("IRL", IRL);
            countries.put("ISL", ISL);
            countries.put("KAZ", KAZ);
            countries.put("KGZ", KGZ);
            countries.put("LIE", LIE);
            countries.put("LTU", LTU);
            countries.put("LUX", LUX);
            countries.put("LVA", LVA);
            countries.put("MCO", MCO);
            countries.put("MDA", MDA);
            countries.put("MKD", MKD);
            countries.put("MLT", MLT);
            countries.put("MNE", MNE);
            countries.put("NLD", NLD);
            countries.put("NOR", NOR);
            countries.put("PRT", PRT);
            countries.put("ROU", ROU);
            countries.put("SJM", SJM);
            countries.put("SMR", SMR);
            countries.put("SRB", SRB);
            countries.put("SVK", SVK);
            countries.put("SVN", SVN);
            countries.put("SWE", SWE);
            countries.put("TJK", TJK);
            countries.put("TKM", TKM);
            countries.put("TUR", TUR);
            countries.put("UZB", UZB);
            countries.put("VAT", VAT);
            
            countries.put("BS", BSB);
            countries.put("CH", CHE);
            countries.put("CU", CUN);
            countries.put("KO", KOS);
            countries.put("NC", NCY);
            
            countries.put("BSB", BSB);
            countries.put("CHE", CHE);
            countries.put("CUN", CUN);
            countries.put("KOS", KOS);
            countries.put("NCY", NCY);
            
            countries.put("DE", DEU);
            countries.put("ES", ESP);
            countries.put("FI", FIN);
            countries.put("FR", FRA);
            countries.put("IT", ITA);
            countries.put("PL", POL);
            countries.put("RU", RUS);
            countries.put("UA", UKR);

            countries.put("DEU", DEU);
            countries.put("ESP", ESP);
            countries.put("FIN", FIN);
            countries.put("FRA", FRA);
            countries.put("ITA", ITA);
            countries.put("POL", POL);
            countries.put("RUS", RUS);
            countries.put("UKR", UKR);
            
            regions.put(ALB, EU);
            regions.put(AND, EU);
            regions.put(ARM, EU);
            regions.put(AUT, EU);
            regions.put(AZE, EU);
            regions.put(BEL, EU);
            regions.put(BGR, EU);
            regions.put(BIH, EU);
            regions.put(BLR, EU);
            regions.put(CYP, EU);
            regions.put(CZE, EU);
            regions.put(DNK, EU);
            regions.put(EST, EU);
            regions.put(FRO, EU);
            regions.put(GBR, EU);
            regions.put(GEO, EU);
            regions.put(GIB, EU);
            regions.put(GRC, EU);
            regions.put(GRL, EU);
            regions.put(HRV, EU);
            regions.put(HUN, EU);
            regions.put(IMN, EU);
            regions.put(IRL, EU);
            regions.put(ISL, EU);
            regions.put(KAZ, EU);
            regions.put(KGZ, EU);
            regions.put(LIE, EU);
            regions.put(LTU, EU);
            regions.put(LUX, EU);
            regions.put(LVA, EU);
            regions.put(MCO, EU);
            regions.put(MDA, EU);
            regions.put(MKD, EU);
            regions.put(MLT, EU);
            regions.put(MNE, EU);
            regions.put(NLD, EU);
            regions.put(NOR, EU);
            regions.put(PRT, EU);
            regions.put(ROU, EU);
            regions.put(SJM, EU);
            regions.put(SMR, EU);
            regions.put(SRB, EU);
            regions.put(SVK, EU);
            regions.put(SVN, EU);
            regions.put(SWE, EU);
            regions.put(TJK, EU);
            regions.put(TKM, EU);
            regions.put(TUR, EU);
            regions.put(UZB, EU);
            regions.put(VAT, EU);
            regions.put(BSB, EU);
            regions.put(CHE, EU);
            regions.put(CUN, EU);
            regions.put(KOS, EU);
            regions.put(NCY, EU);
            regions.put(DEU, EU);
            regions.put(ESP, EU);
            regions.put(FIN, EU);
            regions.put(FRA, EU);
            regions.put(ITA, EU);
            regions.put(POL, EU);
            regions.put(RUS, EU);
            regions.put(UKR, EU);
        }
        

        /**
         * Trims and upper-cases the input before the lookup. For example, " usa " becomes "USA"
         * and returns USA, and "Canada" returns CAN. Null, empty or unknown text returns null.
         */
        public static Country parse(String sCountry) {
            if (sCountry == null) {
                return null;
            }
            String stdCountry = sCountry.trim().toUpperCase();
            return countries.get(stdCountry);
        }

        private Country(String iso2, String iso3) {
            countryIso2Name = iso2;
            countryIso3Name = iso3;
        }

        /**
         * Returns the ISO3 code, so space-info keys built from a country use forms like "USA",
         * never "US".
         */
        public String getName() {
            return getIso3Name();
        }

        public String getIso2Name() {
            return this.countryIso2Name;
        }

        public String getIso3Name() {
            return this.countryIso3Name;
        }
        
        /**
         * Accepts any alias that parse accepts. For example, "us" becomes USA and returns "NA",
         * and "de" returns "EU". Null or unknown text returns null.
         */
        public static String getRegion(String country) {
            Country c = parse(country);
            if (c != null) {
                return regions.get(c);
            }
            return null;
        }

        /**
         * These fields are package-private and are read directly by the outer class's matching
         * code. They are set only in the constructor.
         */
        String countryIso2Name;

        String countryIso3Name;
    }

    /**
     * SpaceInfoHolder is only loaded when getInstance() is called, so the
     * lookup tables are loaded lazily.
     */
    static class SpaceInfoHolder {
        static SpaceInfoUtil instance = new SpaceInfoUtil();
    }

    /**
     * The holder's static initialiser already creates the instance the first time the holder class
     * is touched. The null check under the class lock recreates it only if the package-private
     * field was set to null.
     */
    public static SpaceInfoUtil getInstance() {
        synchronized (SpaceInfoHolder.class) {
            if (SpaceInfoHolder.instance == null) {
                SpaceInfoHolder.instance = new SpaceInfoUtil();
            }
        }
        return SpaceInfoHolder.instance;
    }

    /**
     * Any construction, including one by a subclass, runs initialize again over the same static
     * maps. Millisecond timestamps are divided by 1000, so 1500 ms prints as 1.5(s).
     */
    protected SpaceInfoUtil() {
        System.out.println("loading space id lookup table...");
        double startTime = System.currentTimeMillis();
        initialize();
        double endTime = System.currentTimeMillis();
        System.out.println("Finished loading lookup table.");
        System.out.println("Consume time:" + (endTime - startTime) / 1000
                + "(s)");
    }

    /**
     * This method is static synchronized, so two constructions never fill the shared HashMaps at
     * the same time. The maps are not cleared first, so a rerun overwrites equal keys and keeps
     * any others.
     */
    private static synchronized void initialize() {
        Properties prop = new Properties();
        try {
            InputStream stream = SpaceInfoUtil.class.getClassLoader()
                    .getResourceAsStream(SPACE_INFO_CONF);
            // Printing the stream shows in the log whether the resource was found; it prints null
            // when it was not.
            System.out.println(SPACE_INFO_CONF + " is loaded:" + stream);
            try {
                // Wrapping the stream in a UTF-8 reader makes Properties decode the file as UTF-8
                // instead of the ISO-8859-1 it uses for raw streams, so non-ASCII values survive.
                prop.load(new InputStreamReader(stream, Charset.forName("UTF-8")));
                Object key = null;
                for (Iterator<?> it = prop.keySet().iterator(); it.hasNext();) {
                    key = it.next();
                    // Each entry becomes a SpaceInfo built from the property value and null; the
                    // getSpaceCode methods return its getSpaceName().
                    spaces.put((String) key, new SpaceInfo((String) prop.get(key), null));
                }
            } finally {
                // Clearing prop lets the same Properties object be reused for the second file
                // without the first file's keys leaking into the states loop below.
                stream.close();
                prop.clear();
            }
            stream = SpaceInfoUtil.class.getClassLoader()
            .getResourceAsStream(COUNTRY_STATE_CONF);
            System.out.println(COUNTRY_STATE_CONF + " is loaded:" + stream);
            try {
                prop.load(new InputStreamReader(stream, Charset.forName("UTF-8")));
                Object key = null;
                for (Iterator<?> it = prop.keySet().iterator(); it.hasNext();) {
                    key = it.next();
                    String item = (String) prop.get(key);
                    // Values without "|" are skipped. A value must split into at least three
                    // fields, and extra fields are ignored. split drops trailing empty strings, so
                    // "A|B|" yields only ["A","B"], and items[2] then throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    if (item.indexOf("|") != -1) {
                        String[] items = item.split("\\|");
                        states.put((String) key, new SpaceInfo((String)key, items[0], items[1], items[2]));
                    }
                }
            } finally {
                stream.close();
                prop.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Unable to find the property file:"
                    + SPACE_INFO_CONF);
        }
    }

    /**
     * Get uniform space_code by layer, country code and state code
     * 
     * @param layer
     * @param sCountry
     * @param sState
     * @return the space name, or an empty string if none is found
     */
    public String getSpaceCode(String layer, String sCountry, String sState) {
        // Only the country and the state are null-checked; layer must be non-null. For example,
        // ("poi", "us", "ca") builds "POI.USA_CA". An unrecognised country or a missing key
        // returns "", so callers test for an empty string, not null.
        if (sCountry != null && sState != null) {
            Country country = Country.parse(sCountry);
            if (country != null) {
                String key = layer.toUpperCase() + "." + country.getName().toUpperCase() + "_" + sState.toUpperCase();
                if (!spaces.containsKey(key)) {
                    return "";
                }
                return spaces.get(key).getSpaceName();
            }
        }
        return "";
    }


    /**
     * Get uniform space_code by space name
     * @param layer
     * @param spaceName
     * @return the space name, or an empty string if none is found
     */
    public String getSpaceCode(String layer, String spaceName) {
        // Builds the key as layer plus "." plus the name. For example, ("poi", "usa_ca") gives
        // "POI.USA_CA", the same entry the three-argument overload reaches for country "us" and
        // state "ca". Layer must be non-null.
        if (spaceName != null) {
            String key = layer.toUpperCase() + "." + spaceName.toUpperCase();
            if (!spaces.containsKey(key)) {
                return "";
            }
            return spaces.get(key).getSpaceName();
        }
        return "";
    }

    /**
     * Get uniform space_code by country code and state code to get folder
     * name
     * 
     * @param sCountry
     * @param sState
     * @return the space name, or an empty string if none is found
     */
    public String getSpaceCode4Folder(String sCountry, String sState) {
        // Uses the same spaces map as the other overloads but with no layer prefix. For example,
        // ("mx", "jal") looks up "MEX_JAL".
        if (sCountry != null && sState != null) {
            Country country = Country.parse(sCountry);
            if (country != null) {
                String key = country.getName().toUpperCase() + "_" + sState.toUpperCase();
                if (!spaces.containsKey(key)) {
                    return "";
                }
                return spaces.get(key).getSpaceName();
            }
        }
        return "";
    }

    /**
     * The iteration order of a HashMap is unspecified. If several entries list the same admin,
     * which one is returned is not fixed. Null means no entry matched.
     */
    public SpaceInfo getSpaceInfoWithAdmin(String admin) {
        Set<String> keys = states.keySet();
        for (String key: keys) {
            SpaceInfo space = states.get(key);
            if (space.getAdminIds().contains(admin)) {
                return space;
            }
        }
        return null;
    }

    
    /**
     * Get SpaceInfo By The Following Parameters.
     * @param country, including "USA" "CAN"
     * @param state, including "CA"	"WA"
     * @param lan: "EN" or "zh-tw"
     * @return
     */
    public SpaceInfo getSpaceInfoWithFullName(String country, String state, String lan) {
        Set<String> keys = states.keySet();
        for (String key: keys) {
            SpaceInfo space = states.get(key);
            // The country is compared to the stored ISO3 code without parsing. So "usa" matches,
            // but "US" or "United States" do not, unlike getSpaceInfoWithCountry. A null country
            // never matches.
            if (space.getCountry().countryIso3Name.equalsIgnoreCase(country) && space.contains(state, lan)) {
                return space;
            }
        }
        return null;
    }
    
    /**
     * Get Sublayer SpaceInfo By The Following Parameters.
     * @param country, including "USA" "CAN"
     * @return
     */
    public List<SpaceInfo> getSpaceInfoWithCountry(String country) {
        // The country text goes through parse, so any alias works. For example, "us" collects
        // every entry whose Country has ISO3 "USA", in HashMap order.
        List<SpaceInfo> list = new ArrayList<SpaceInfo>();
        Country parsedCountry = Country.parse(country);
        Set<String> keys = states.keySet();
        for (String key: keys) {
            SpaceInfo space = states.get(key);
            // A country that parse() does not recognise matches no entry, and an empty state
            // table gives an empty list.
            if (parsedCountry != null && parsedCountry.countryIso3Name.equalsIgnoreCase(space.getCountry().countryIso3Name)) {
                list.add(space);
            }
        }
        return list;
    }
    
    public SpaceInfo getSpaceInfoWithSpaceCode(String spaceCode) {
        // The first pass is an exact, case-sensitive match on the stored space code; a hit returns
        // at once, without the fallback.
        if (spaceCode != null && spaceCode.length() != 0) {
            Set<String> keys = states.keySet();
            for (String key: keys) {
                SpaceInfo space = states.get(key);
                if (spaceCode.equals(space.getSpaceCode())) {
                    return space;
                }
            }
        }
        // European codes fall back to the country-level "EU_<country>" space
        if (spaceCode != null && spaceCode.indexOf("_") != -1) {
            // For example, "DEU_BY" not found: items[0] "DEU" has region EU, so the retry is
            // "EU_DEU". If that is also absent, its prefix "EU" is not a known country, so the
            // region is null and the recursion stops after one retry. A non-European prefix, such
            // as "USA_XX", returns null.
            String items[] = spaceCode.split("_");
            String region = Country.getRegion(items[0]);
            if ("EU".equals(region)) {
                spaceCode = "EU_" + items[0];
                return getSpaceInfoWithSpaceCode(spaceCode);
            }
        }
        return null;
    }
    
    public SpaceInfo getSpaceInfoWithSpaceCode(String country, String state) {
    	// Chains two lookups: the folder-style key ISO3 plus "_" plus state gives a space name,
    	// which is then matched as a space code. An unknown country or state yields "", which
    	// fails both checks in the callee and returns null.
    	return getSpaceInfoWithSpaceCode(getSpaceCode4Folder(country, state));
    }
    
    public boolean isIncludeState(String country) {
    	Country parsedCountry = Country.parse(country);
    	Set<String> keys = states.keySet();
    	for (String key: keys) {
            SpaceInfo space = states.get(key);
    		// The answer comes from whichever entry of this country the iteration reaches first.
    		// It is meaningful only if all entries for one country agree on having a state code.
    		// An unrecognised country matches no entry, so the result is false.
    		if (parsedCountry != null && parsedCountry.countryIso3Name.equalsIgnoreCase(space.getCountry().countryIso3Name)) {
    			return space.getStateCode() != null;
    		}
    	}
    	return false;
    }
    
    public String getLayerOrganizeBy(IncrementalUpdateService.LayerType layer, String sCountry) {
        if (layer != null && sCountry != null) {
            // String concatenation turns a null region into "null". For example, ("POI", "xx")
            // builds "POI.ORGANIZEBY.null", which is normally absent, so it returns "". A known
            // country such as "de" gives "POI.ORGANIZEBY.EU".
            String key = layer.toString().toUpperCase() + ".ORGANIZEBY." + Country.getRegion(sCountry);
            if (!spaces.containsKey(key)) {
                return "";
            }
            return spaces.get(key).getSpaceName();
        }
        return "";
    }
}

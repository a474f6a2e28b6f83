/*
 * Loads country lists from a properties resource once, when the class initialises, parsing each
 * comma-separated name into an ACCountry and keeping only the names that parse. The static lookup
 * methods then answer membership questions against the loaded abbreviation list.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AddressHelper {
    /**
     * Filled only by the static block, and nothing shown here modifies these lists afterwards.
     */
    private static List<ACCountry> ABBR_COUNTRIES = new ArrayList<>();
    private static List<ACCountry> FULL_COUNTRIES = new ArrayList<>();

    static {
        Properties p = new Properties();
        // If the resource cannot be opened or read, the exception is printed and swallowed,
        // leaving p empty. Both getProperty calls then return null, both lists stay empty, and
        // every lookup returns false.
        try (InputStream input = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "abbreviation_countries.properties")) {
            p.load(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String abbrCountries = p.getProperty("abbr-countries");
        String fullCountries = p.getProperty("full-countries");

        // StringUtils.split returns null for null input and drops empty tokens, so "A,,B" gives
        // [A, B]. Tokens are not trimmed, so "A, B" passes " B" to the parser.
        String[] abbrCountryArray = StringUtils.split(abbrCountries, ",");
        if (ArrayUtils.isNotEmpty(abbrCountryArray)) {
            Arrays.stream(abbrCountryArray).forEach(c -> {
                ACCountry aCCountry = KnowledgeUtil.getInstance().parseACCountry(c);
                // A name that parseACCountry cannot resolve is reported on stdout and skipped, so
                // initialisation does not fail.
                if (aCCountry == null) System.out.println("Please make sure if we support this country : " + c);
                else AddressHelper.ABBR_COUNTRIES.add(aCCountry);
            });
        }

        String[] fullCountryArray = StringUtils.split(fullCountries, ",");
        if (ArrayUtils.isNotEmpty(fullCountryArray)) {
            Arrays.stream(fullCountryArray).forEach(c -> {
                ACCountry aCCountry = KnowledgeUtil.getInstance().parseACCountry(c);
                if (aCCountry == null) System.out.println("Please make sure if we support this country : " + c);
                else AddressHelper.FULL_COUNTRIES.add(aCCountry);
            });
        }
    }

    public static boolean isDisplayStateCode(ACCountry aCCountry) {
        // Null short-circuits to false; the list never holds null, because unparsed names are
        // skipped.
        if (aCCountry == null)
            return false;
        return ABBR_COUNTRIES.contains(aCCountry);
    }

    public static boolean isDisplayCountyCode(ACCountry aCCountry) {
        if (aCCountry == null)
            return false;
        return ABBR_COUNTRIES.contains(aCCountry);
    }


}

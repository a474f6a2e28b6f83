/*
 * Keeps a fixed table from country to an ordered list of door-number formats, filled once in the
 * private constructor of a single instance created when the class loads. Callers get that instance
 * through getInstance and ask either for one country's list or for the combined formats of several
 * countries. The class writes to the table only while constructing.
 */
package com.fenvovel.onebox.parser.door;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class DoorFormats {

    //Maps country to FormatList
    private Map<ACCountry, List<Format>> formatMap = new HashMap<ACCountry, List<Format>>();

    /**
     * Created during class initialisation, so the table is complete before getInstance can return
     * it, with no locking needed.
     */
    private static DoorFormats instance = new DoorFormats();

    public static DoorFormats getInstance() {
        return instance;
    }

    private DoorFormats() {
        // Each list comes from Arrays.asList, so it keeps the order written here and is
        // fixed-size: adding to or removing from a list returned by getFormats throws
        // UnsupportedOperationException. A country not put here has no entry.
        formatMap.put(ACCountry.PORTUGAL, Arrays.asList(Format.Hyphenated, Format.NumericAlpha, Format.Numeric, Format.Alphanumeric3, Format.AlphanumericN, Format.Block));
        formatMap.put(ACCountry.POLAND, Arrays.asList(Format.NumericAlpha, Format.Block, Format.SlashNumericAlpha, Format.Slash, Format.Numeric));
        formatMap.put(ACCountry.NETHERLANDS, Arrays.asList(Format.Numeric, Format.Hyphenated, Format.NumericAlpha));
        formatMap.put(ACCountry.MONACO, Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.LUXEMBOURG, Arrays.asList(Format.NumericAlpha, Format.Numeric, Format.Hyphenated));
        formatMap.put(ACCountry.LIECHTENSTEIN, Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.IRELAND, Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.SPAIN, Arrays.asList(Format.NumericAlpha, Format.Numeric));
        formatMap.put(ACCountry.DENMARK, Arrays.asList(Format.Numeric, Format.NumericAlpha));
        formatMap.put(ACCountry.SWITZERLAND, Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.BELGIUM, Arrays.asList(Format.Hyphenated, Format.Slash, Format.NumericAlpha, Format.Numeric, Format.Alphanumeric3, Format.Block));
        formatMap.put(ACCountry.AUSTRIA, Arrays.asList(Format.Hyphenated, Format.Numeric));
        formatMap.put(ACCountry.GERMANY, Arrays.asList(Format.Slash, Format.NumericAlpha, Format.Hyphenated, Format.Numeric, Format.SlashNumericAlpha));
        formatMap.put(ACCountry.ITALY, Arrays.asList(Format.Slash, Format.Alphanumeric3, Format.Block, Format.NumericAlpha, Format.Hyphenated, Format.Numeric, Format.SlashNumericAlpha));
        formatMap.put(ACCountry.FRANCE, Arrays.asList(Format.NumericAlpha, Format.Numeric));
        formatMap.put(ACCountry.GB, Arrays.asList(Format.Hyphenated, Format.Numeric));
        formatMap.put(ACCountry.MEXICO, Arrays.asList(Format.NumericAlpha, Format.Numeric));
        formatMap.put(ACCountry.CANADA, Arrays.asList(Format.Numeric));
        formatMap.put(ACCountry.US, Arrays.asList(Format.Block, Format.AlphanumericWN, Format.Alphahyphenated5, Format.NumericAlpha, Format.Numeric, Format.AlphanumericN,
                Format.AlphanumericWS, Format.Hyphenated, Format.Alphanumeric1, Format.LeadingZero, Format.AlphanumericNW, Format.AlphanumericSW));
    }

    /**
     * Returns the stored list itself, or null for a country that has no entry in the table.
     */
    public List<Format> getFormats(ACCountry country) {
        return formatMap.get(country);
    }

    /**
     * Merges the lists of all given countries through a HashSet, so each format appears once and
     * the per-country order is lost. A null list gives an empty list, and countries without an
     * entry add nothing. Example: NETHERLANDS and MONACO give Numeric, Hyphenated and
     * NumericAlpha, three formats, in set order.
     */
    public List<Format> getFormats(List<ACCountry> countryList) {
        if (null == countryList) {
            return new ArrayList<Format>();
        }

        Set<Format> formats = new HashSet<Format>();
        for (ACCountry country : countryList) {
            List<Format> formatsPerCountry = getFormats(country);
            if (formatsPerCountry != null) {
                formats.addAll(formatsPerCountry);
            }
        }

        return new ArrayList<Format>(formats);
    }
}

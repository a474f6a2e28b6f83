/*
 * Turns a raw postal code into one or two search forms using a per-country regular expression. A
 * static map ties each country to one of a shared set of patterns. getListOfNormalizedPostalCodes
 * chooses a strategy by country: three patterns of its own for GB, a head and tail split for five
 * countries, a space-joined form for five others, and a whole-code match for the rest. Input that
 * matches nothing comes back unchanged as the single entry.
 */
package com.fenvovel.query.knowledge.address.zipcode;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PostalcodeNormalizer {

    /**
     * Used both for the space-joined form and for joining head and tail into the second result
     * entry.
     */
    public static final String POSTAL_CODE_SEPERATOR = " ";

    /**
     * Whole-code patterns capture exactly the stated count of digits in group 1; the map reuses
     * them for many countries that share that length.
     */
    private static Pattern ISL_PATTERN = Pattern.compile("^(\\d{3,3})$");
    private static Pattern CHE_PATTERN = Pattern.compile("^(\\d{4,4})$");
    private static Pattern DEU_PATTERN = Pattern.compile("^(\\d{5,5})$");
    private static Pattern ROU_PATTERN = Pattern.compile("^(\\d{6,6})$");
    private static Pattern CHL_PATTERN = Pattern.compile("^(\\d{7,7})$");
    private static Pattern AND_PATTERN = Pattern.compile("^(AD\\d{3,3})$");
    /**
     * Two-part patterns put the head in group 1, an optional single space or hyphen in group 2 and
     * the tail in group 3, e.g. K1A-0B1 gives K1A and 0B1.
     */
    private static Pattern CAN_PATTERN = Pattern
        .compile("^(\\p{Alpha}\\d\\p{Alpha})([\\s-]?)(\\d\\p{Alpha}\\d)$");
    private static Pattern NLD_PATTERN = Pattern.compile("^(\\d{4,4})([\\s-]?)(\\p{Alpha}{2,2})$");
    private static Pattern POL_PATTERN = Pattern.compile("^(\\d{2,2})([\\s-]?)(\\d{3,3})$");
    private static Pattern PRT_PATTERN = Pattern.compile("^(\\d{4,4})([\\s-]?)(\\d{3,3})$");
    /**
     * Matches only nine digits in total, so a bare five-digit US code such as 90210 fails here and
     * is returned unchanged.
     */
    private static Pattern USA_PATTERN = Pattern.compile("^(\\d{5,5})([\\s-]?)(\\d{4,4})$");
    /**
     * As in SVK_PATTERN, the separator is optional, so "11000" gives "110 00" for Sweden or the
     * Czech Republic.
     */
    private static Pattern SWE_PATTERN = Pattern.compile("^(\\d{3,3})([\\s-]?)(\\d{2,2})$");
    private static Pattern BRA_PATTERN = Pattern.compile("^(\\d{5,5})([\\s-]?)(\\d{3,3})$");
    private static Pattern SVK_PATTERN = Pattern.compile("^(\\d{3,3})([\\s-]?)(\\d{2,2})$");

    // GB uk diff special blocks
    private static Pattern GBR1_PATTERN = Pattern
        .compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-]+)(\\d)$");

    /**
     * Group 1 is the outward part (letters, optional digits, optional letter), followed by one or
     * more spaces or hyphens, with group 5 as the digit plus two letters, e.g. SW1A 1AA gives SW1A
     * and 1AA; GBR1 above has the same layout but only a single digit in group 5.
     */
    private static Pattern GBR2_PATTERN = Pattern
        .compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-]+)((\\d)(\\p{Alpha}{2}))$");

    /**
     * Without a separator, group 4 is the tail, and group 1 backtracks to leave room for it, e.g.
     * M11AA gives M1 and 1AA.
     */
    private static Pattern GBR3_PATTERN = Pattern
        .compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)((\\d)(\\p{Alpha}{2}))$");

    /**
     * Filled once in the static block below; countries absent from it, GB included, get null from
     * get.
     */
    private static Map<ACCountry, Pattern> PATTERN_MAPPER = new HashMap<ACCountry, Pattern>();

    static {
        // Countries share a pattern by code shape alone, e.g. Mexico, Italy and France all use the
        // five-digit DEU pattern.
        PATTERN_MAPPER.put(ACCountry.US, USA_PATTERN);
        PATTERN_MAPPER.put(ACCountry.CANADA, CAN_PATTERN);
        PATTERN_MAPPER.put(ACCountry.MEXICO, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.VIRGINISLANDS, USA_PATTERN);
        PATTERN_MAPPER.put(ACCountry.PUERTORICO, USA_PATTERN);
        PATTERN_MAPPER.put(ACCountry.GERMANY, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ITALY, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.FRANCE, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.AUSTRIA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.BELGIUM, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SWITZERLAND, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SPAIN, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.DENMARK, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.LIECHTENSTEIN, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.LUXEMBOURG, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.MONACO, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.PORTUGAL, PRT_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SAN_MARINO, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.VATICAN, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.POLAND, POL_PATTERN);
        PATTERN_MAPPER.put(ACCountry.NETHERLANDS, NLD_PATTERN);
        PATTERN_MAPPER.put(ACCountry.NORWAY, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SWEDEN, SWE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.FINLAND, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.TURKEY, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ROMANIA, ROU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.RUSSIA, ROU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.CZECH_REPUBLIC, SWE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.MONTENEGRO, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ICELAND, ISL_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ANDORRA, AND_PATTERN);
        PATTERN_MAPPER.put(ACCountry.BRAZIL, BRA_PATTERN);
        PATTERN_MAPPER.put(ACCountry.CHILE, CHL_PATTERN);
        PATTERN_MAPPER.put(ACCountry.URUGUAY, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.AUSTRALIA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.NEW_ZEALAND, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.HUNGARY, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SLOVAKIA, SVK_PATTERN);
        PATTERN_MAPPER.put(ACCountry.CROATIA, POL_PATTERN);
        PATTERN_MAPPER.put(ACCountry.BULGARIA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SLOVENIA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.LITHUANIA, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.LATVIA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ESTONIA, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.BOSNIA_HERZEGOVINA, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ISRAEL, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SOUTH_AFRICA, CHE_PATTERN);
        PATTERN_MAPPER.put(ACCountry.SAUDI_ARABIA, USA_PATTERN);

    };

    /**
     * Normalizes a postal code by the country's pattern. Returns the leading part alone, or the
     * leading part and the leading and trailing parts joined by a space; if nothing matches, the
     * given postal code itself. An empty input gives an empty list.
     * 
     * @param country country whose postal code format is used
     * @param postalCode postal code to normalize
     * @return the normalized postal code variants
     */
    public static List<String> getListOfNormalizedPostalCodes(ACCountry country, String postalCode) {

        // A new list is built on each call; null or empty input returns it empty.
        List<String> postalCodeList = new LinkedList<String>();
        if (StringUtils.isEmpty(postalCode)) {
            return postalCodeList;
        }

        // These hold the head and tail parts, whatever their length, and stay empty unless a
        // pattern matches.
        String first3Letters = "";
        String last3Letters = "";

        Matcher gbrMatcher3 = null;
        Matcher gbrMatcher = null;

        // special case: GB-UK
        if (country == ACCountry.GB) {

            // GBR1 is tried before GBR2, and the assignment keeps whichever matcher succeeded, so
            // groups 1 and 5 come from it, e.g. M1 1AA fails GBR1 and matches GBR2.
            if ((gbrMatcher = GBR1_PATTERN.matcher(postalCode)).matches()
                || ((gbrMatcher = GBR2_PATTERN.matcher(postalCode)).matches())) {
                first3Letters = gbrMatcher.group(1);
                last3Letters = gbrMatcher.group(5);
            }
            else if ((gbrMatcher3 = GBR3_PATTERN.matcher(postalCode)).matches()) {
                first3Letters = gbrMatcher3.group(1);
                last3Letters =
                    gbrMatcher3.group(4);
            }

        }

        else if ((country == ACCountry.CANADA) || (country == ACCountry.NETHERLANDS)
            || (country == ACCountry.PORTUGAL) || (country == ACCountry.US)
            || (country == ACCountry.BRAZIL)) {
            Matcher matcher;
            // get returns non-null because all five countries are mapped; the separator in group 2
            // is dropped, e.g. 12345-6789 gives 12345 and 12345 6789.
            if ((matcher = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                first3Letters = matcher.group(1);
                last3Letters =
                    matcher.group(3);
            }
        }

        else if ((country == ACCountry.POLAND) || (country == ACCountry.SWEDEN)
            || (country == ACCountry.SLOVAKIA) || (country == ACCountry.CZECH_REPUBLIC)
            || (country == ACCountry.CROATIA)) {
            Matcher matcher;
            // Only one joined form is built and the tail stays empty, so the result has a single
            // entry, e.g. Poland 00950 or 00-950 gives 00 950.
            if ((matcher = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                first3Letters = matcher.group(1) + POSTAL_CODE_SEPERATOR + matcher.group(3);
            }
        }

        else {
            Matcher matcher;
            // Unmapped countries skip matching and so return the input unchanged.
            if (PATTERN_MAPPER.get(country) != null) {
                if ((matcher = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                    first3Letters = matcher.group(1);
                }
            }
        }

        // Neither part was found, so the raw input is the only entry.
        if (StringUtils.isEmpty(first3Letters) && StringUtils.isEmpty(last3Letters)) {
            postalCodeList.add(postalCode);

        }
        else if (StringUtils.isNotEmpty(first3Letters) && StringUtils.isNotEmpty(last3Letters)) {
            // The head alone comes first, then head and tail joined by one space, e.g. Canada
            // K1A0B1 gives K1A and K1A 0B1.
            postalCodeList.add(first3Letters);
            postalCodeList.add(first3Letters + POSTAL_CODE_SEPERATOR + last3Letters);
        }
        else if (StringUtils.isNotEmpty(first3Letters)) {
            // The head alone, from the joined or whole-code branches, e.g. Germany 10115 gives
            // just 10115.
            postalCodeList.add(first3Letters);
        }

        return postalCodeList;

    }

}

package com.fenvovel.query.knowledge.address.zipcode;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * provide method for zipcode normalization
 */

public class PostalcodeNormalizer {
    /**
     * Joins the two halves of a split code in the output, and joins the parts of the one-entry
     * codes in the space-joined branch.
     */
    public final static String POSTAL_CODE_SEPERATOR = " ";
    //3
    private static Pattern ISL_PATTERN = Pattern
            .compile("^(\\d{3,3})$");

    //4
    private static Pattern CHE_PATTERN = Pattern
            .compile("^(\\d{4,4})$");
    //5
    private static Pattern DEU_PATTERN = Pattern
            .compile("^(\\d{5,5})$");
    //6
    private static Pattern ROU_PATTERN = Pattern
            .compile("^(\\d{6,6})$");
    //7
    private static Pattern CHL_PATTERN = Pattern
            .compile("^(\\d{7,7})$");

    //AD + 3number
    private static Pattern AND_PATTERN = Pattern
            .compile("^(AD\\d{3,3})$");
    
    //start with alpha [0-9] alpha, follow optional blank or dash, then [0-9]alpha[0-9]
    private static Pattern CAN_PATTERN = Pattern
            .compile("^(\\p{Alpha}\\d\\p{Alpha})([\\s-]?)(\\d\\p{Alpha}\\d)$");

    //NLD 4number + 2alpha  if exist 1 dash it must be behind the 4
    private static Pattern NLD_PATTERN = Pattern
            .compile("^(\\d{4,4})([\\s-]?)(\\p{Alpha}{2,2})$");
    //POL 2number + dash + 3number  or 2number + 3number
    private static Pattern POL_PATTERN = Pattern
            .compile("^(\\d{2,2})([\\s-]?)(\\d{3,3})$");
    //PRT 4number + dash + 3number  or 4number + 3number
    private static Pattern PRT_PATTERN = Pattern
            .compile("^(\\d{4,4})([\\s-]?)(\\d{3,3})$");
    //USA 5number + dash + 4number  or 5number + 4number
    private static Pattern USA_PATTERN = Pattern
            .compile("^(\\d{5,5})([\\s-]?)(\\d{4,4})$");
    //BRA 5number + dash + 3number  or 5number + 3number
    private static Pattern BRA_PATTERN = Pattern
            .compile("^(\\d{5,5})([\\s-]?)(\\d{3,3})$");
    //SVK, SWE, CZE 3number + space or dash + 2number  or 3number + 2number
    private static Pattern SVK_PATTERN = Pattern
            .compile("^(\\d{3,3})([\\s-]?)(\\d{2,2})$");
    
    //Pattern for GBR outcode starting with one or more letter
    private static Pattern GBR1_PATTERN = Pattern
            .compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-]+)(\\d)$");
    
    //Pattern for GBR outcode starting with one or more letter
    private static Pattern GBR2_PATTERN = Pattern
            .compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)([\\s-]+)((\\d)(\\p{Alpha}{2}))$");
    
    //Pattern for GBR outcode starting with one or more letter
    private static Pattern GBR3_PATTERN = Pattern
            .compile("^(\\p{Alpha}+(\\d+)?(\\p{Alpha})?)((\\d)(\\p{Alpha}{2}))$");
    
    // Argentina
    private static Pattern ARG_PATTERN = Pattern.compile("^(\\p{Alpha})?([1-9]\\d{3,3})(\\p{Alpha}{3})?$");
    
    
    /**
    * Map indicating the pattern used for each country..
    */
    private static Map<ACCountry, Pattern> PATTERN_MAPPER = new HashMap<ACCountry, Pattern>();


    static {
        // A country missing from this map, GB included, matches nothing here; the GB case has its
        // own patterns, and any other unmapped country gets its input back unchanged.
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
        PATTERN_MAPPER.put(ACCountry.SWEDEN, SVK_PATTERN);
        PATTERN_MAPPER.put(ACCountry.FINLAND, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.TURKEY, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ROMANIA, ROU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.RUSSIA, ROU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.CZECH_REPUBLIC, SVK_PATTERN);
        PATTERN_MAPPER.put(ACCountry.MONTENEGRO, DEU_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ICELAND, ISL_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ANDORRA, AND_PATTERN);
        PATTERN_MAPPER.put(ACCountry.ARGENTINA, ARG_PATTERN);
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
    }

    /**
     * method to normalize a postal code to the widest possible number of combination
     *
     * @param country
     * @param postalCode
     * @return all the possible normalized postal codes in a list
     * e.g.:   country [ NLD ]  postal code [ 1111 DD ]
     * normalized postal codes, 1111,1111 DD
     */
    public static List<String> getListOfNormalizedPostalCodes(ACCountry country, String postalCode) {
        // An empty or null input gives an empty list; any other input gives at least one entry.
        List<String> normalizedPostalCode = new LinkedList<String>();
        if (StringUtils.isEmpty(postalCode)) {
            return normalizedPostalCode;
        }
        
        Matcher m;
        String postalCodeSplitPart1 = "";
        String postalCodeSplitPart2 = "";
        String postalCodeStartWith = null;
        //process gbr, since we found a diff pattern
        //eg. EC1A 1BB
        if (country == ACCountry.GB) {
            // The two spaced patterns are tried before the unspaced one. In the spaced patterns
            // the inward part is group 5, but in GBR3 it is group 4.
            boolean rightPattern = false;
            if ((m = GBR1_PATTERN.matcher(postalCode)).matches()) {
                rightPattern = true;
            } else if ((m = GBR2_PATTERN.matcher(postalCode)).matches()) {
                rightPattern = true;
            } else if ((m = GBR3_PATTERN.matcher(postalCode)).matches()) {
                // For input with no separator, backtracking splits off the last digit and two
                // letters, e.g. "M11AE" gives outward "M1" and inward "1AE".
                postalCodeSplitPart1 = m.group(1);
                postalCodeSplitPart2 = m.group(4);
            }
            if (rightPattern) {
                // For example, "EC1A 1BB" matches GBR2 and gives "EC1A" and "EC1A 1BB".
                postalCodeSplitPart1 = m.group(1);
                postalCodeSplitPart2 = m.group(5);
            }
        }
        //CAN: eg: A1A1A1; A1A 1A1; 
        else if (country == ACCountry.CANADA ||
                country == ACCountry.NETHERLANDS || country == ACCountry.PORTUGAL || country == ACCountry.US
                || country == ACCountry.BRAZIL) {
            // Patterns run on the raw string, which is not trimmed or upper-cased, so stray spaces
            // mean no match. The US pattern needs all nine digits: "12345-6789" gives "12345" and
            // "12345 6789", but a plain "12345" has no match and is returned as is.
            if ((m = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                postalCodeSplitPart1 = m.group(1);
                postalCodeSplitPart2 = m.group(3);
            }
        } else if (country == ACCountry.POLAND || country == ACCountry.SWEDEN || country == ACCountry.SLOVAKIA
                || country == ACCountry.CZECH_REPUBLIC || country == ACCountry.CROATIA) {
            // These give one entry with the separator made a single space, e.g. "00-950" gives "00
            // 950", and "11000" gives "110 00" for Sweden and the Czech Republic.
            if ((m = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                postalCodeSplitPart1 = m.group(1) + POSTAL_CODE_SEPERATOR + m.group(3);
            }
        } else if (country == ACCountry.ARGENTINA) {
            // Only the four-digit core is kept; the optional leading letter and the three trailing
            // letters are dropped, e.g. "C1425DKB" gives "1425".
            if ((m = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                postalCodeSplitPart1 = m.group(2);
            }
        } else {
            // This null check covers unmapped countries and a null country; both fall through and
            // return the input unchanged.
            if (PATTERN_MAPPER.get(country) != null) {
                if ((m = PATTERN_MAPPER.get(country).matcher(postalCode)).matches()) {
                    postalCodeSplitPart1 = m.group(1);
                }
            }
        }

        // If nothing matched, the input is returned unchanged. Part 2 is only ever set together
        // with part 1.
        if (StringUtils.isEmpty(postalCodeSplitPart1) && StringUtils.isEmpty(postalCodeSplitPart2)) {
            normalizedPostalCode.add(postalCode);
        } else if (StringUtils.isNotEmpty(postalCodeSplitPart1) && StringUtils.isNotEmpty(postalCodeSplitPart2)) {
            normalizedPostalCode.add(postalCodeSplitPart1);
            normalizedPostalCode.add(postalCodeSplitPart1 + POSTAL_CODE_SEPERATOR + postalCodeSplitPart2);
        } else if (StringUtils.isNotEmpty(postalCodeSplitPart1)) {
            normalizedPostalCode.add(postalCodeSplitPart1);
        } 
        return normalizedPostalCode;

    }
    

}

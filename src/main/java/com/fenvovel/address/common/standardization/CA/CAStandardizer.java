/*
 * Wires the Canadian state, admin, street, unit-name and postal-code standardizers into
 * RegionStandardizer, with the knowledge-based standardizer for doors. The country always
 * normalizes to the CANADA ISO3 name. removeRegionCodeFromQuery strips a trailing lowercase ca,
 * can or canada from a query and keeps any postal code that follows it.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Canadian Standardizer implementation.
 * 
 */
public class CAStandardizer extends RegionStandardizer {
    
    /**
     * Matches the whole query: at least two characters, one space or punctuation mark, then the
     * country word at the end, e.g. toronto on canada gives toronto on.
     */
    private static final Pattern COUNTRY_PATTERN = Pattern
        .compile("(.{2,})[\\s\\p{Punct}](ca|can|canada)$");
    /**
     * Country word followed by a first postal half; the half is rejoined with its separator, e.g.
     * ottawa ca k1a gives ottawa k1a.
     */
    private static final Pattern COUNTRY_PATTERN2 = Pattern
        .compile("(.{2,})[\\s\\p{Punct}](ca|can|canada)([\\s\\p{Punct}]\\p{Alpha}\\d\\p{Alpha})$");
    /**
     * Country word followed by a full postal code; the reluctant group needs at least five
     * characters, e.g. ottawa canada k1a 0b1 gives ottawa k1a 0b1.
     */
    private static final Pattern COUNTRY_PATTERN3 = Pattern
        .compile("(.{5,}?)[\\s\\p{Punct}](ca|can|canada)([\\s\\p{Punct}]\\p{Alpha}\\d\\p{Alpha}[\\s\\p{Punct}]\\d\\p{Alpha}\\d)$");
    
    public CAStandardizer() {
        stateStandardizer = new CAStateStandardizer();
        adminStandardizer = new CAAdminStandardizer();
        streetStandardizer = new CAStreetStandardizer();
        unitNameStandardizer = new CAUnitNameStandardizer();
        postalStandardizer = new CAPostalCodeStandardizer();
        doorStandardizer = new KnowledgeBasedDoorNumberStandardizer();
    }
    
    @Override
    public NormalizeName standardizeCountry(String origCountry) {
        return new NormalizeName(origCountry, ACCountry.CANADA.getIso3Name());
    }
    
    @Override
    public String removeRegionCodeFromQuery(String origQuery) {
        if (StringUtils.isEmpty(origQuery)) {
            return origQuery;
        }
        
        if (StringUtils.isAlpha(origQuery) && origQuery.indexOf(' ') < 0) {
            // the query is one word without any separator, then no need process
            return origQuery;
        }
        
        // The patterns are tried in this order and the first match returns; a query matching none,
        // or one in uppercase, comes back unchanged.
        Matcher matcher = COUNTRY_PATTERN.matcher(origQuery);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        matcher = COUNTRY_PATTERN2.matcher(origQuery);
        if (matcher.matches()) {
            return matcher.group(1) + matcher.group(3);
        }
        matcher = COUNTRY_PATTERN3.matcher(origQuery);
        if (matcher.matches()) {
            return matcher.group(1) + matcher.group(3);
        }
        return origQuery;
    }
    
    public int getMaxWordCount() {
        // Fixed cap of 10 words.
        return 10;
    }
}

/*
 * Two SZM helpers: one keeps only upper-case letters and digits, the other looks a term up in the
 * Chinese street index.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

public class PYNHelper {

    // Keeps only the upper-case letters and digits of the value.
    public static String getSZM(String value) {
        String _str = "";
        for (char c : value.toCharArray()) {
            String str = c + "";
            // The regex tests one character at a time, so Ab-12 yields A12; lower-case and
            // non-ASCII letters are dropped.
            if (str.matches("^[A-Z0-9]$"))
                _str = _str + str;
        }
        return _str;
    }

    public static boolean isSZM(String fieldName, String term) {
        // Only in the CN region and for the street index field, compared ignoring case; every
        // other case is false.
        if (Region.is(Region.CN) && fieldName.equalsIgnoreCase(AddressSchema.STR_INDEX_STREET.getField())) {
            StreetRegion region = StreetRegionConfigHelper.createFromCountryState(ACCountry.CHINA.getName(), "");
            return SearcherFactory.getStreetSearcher().containTerm(region, ACLanguage.CHINESE, term);
        }
        return false;
    }
}

/*
 * Builds fuzzy street and cross-street queries, with a length rule that keeps short names from
 * fuzzy matching. The threshold is 3 characters in Chinese-habit regions and 4 elsewhere. A short
 * name is matched exactly when the other street name reaches the threshold; otherwise its query is
 * dropped. City is also matched fuzzily, postal code by a prefix query on its original body, and
 * the builder returns its own fixed timeout.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

public class StreetBodyFuzzyQueryBuilder extends AbstractStreetQueryBuilder {
    private static final int CN_FUZZY_LEN = 3;
    private static final int DEFAULT_FUZZY_LEN = 4;
    @Override
    protected Query buildStreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages) throws QueryBuildFaildException {
        int streetLen = 0;
        // Example with the Chinese threshold of 3: a street body "AB" (length 2) with a cross
        // street "Main" (length 4) takes the exact branch; "AB" with no cross street returns null;
        // "Main" falls through to the fuzzy query.
        int fuzzyFlag = KnowledgeHelper.isChineseHabitRegion() ? CN_FUZZY_LEN : DEFAULT_FUZZY_LEN ;
        if(address.getStreet() != null  && address.getStreet().getBody().length() < fuzzyFlag && address.getXstreet() != null 
            && address.getXstreet().getBody().length() >= fuzzyFlag){
            // short street body with a long xstreet: match the street exactly
            return StreetQueryBuilder.buildExactQuery(address, languages, schemaName);
        } else if (address.getStreet() != null && address.getStreet().getBody().length() < fuzzyFlag) {
            // A short street with no long enough cross street yields no street query; a null
            // street skips both branches and goes to the fuzzy builder.
            return null;
        }
        return StreetQueryBuilder.buildFuzzyQuery(address, languages, schemaName);   
    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String schemaName, List<ACLanguage> languages)
            throws QueryBuildFaildException {
        int xstreetLen = 0;
        int fuzzyFlag = KnowledgeHelper.isChineseHabitRegion() ? CN_FUZZY_LEN : DEFAULT_FUZZY_LEN ;
        // Same rule as the street, with the roles swapped: a short cross street is matched exactly
        // only when the street body reaches the threshold.
        if(address.getXstreet() != null  && address.getXstreet().getBody().length() < fuzzyFlag && address.getStreet() != null 
            && address.getStreet().getBody().length() >= fuzzyFlag){
             return XStreetQueryBuilder.buildExactQuery(address, languages, schemaName);
        } else if (address.getXstreet() != null && address.getXstreet().getBody().length() < fuzzyFlag) {
            return null;
        }
        return XStreetQueryBuilder.buildFuzzyQuery(address, languages, schemaName);
    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress address, String schemaName) throws QueryBuildFaildException {
        return PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, schemaName);
    }

    @Override
    protected Query buildCityQuery(StdAddress address, List<ACLanguage> languages, String schemaName) throws QueryBuildFaildException {
        // City uses fuzzy matching here, in line with the fuzzy street bodies.
        return CityQueryBuilder.buildFuzzyQuery(address, languages, schemaName);
    }

    @Override
    public long getTimeOut() {
        // A fixed 1000 replaces the parent's timeout value for this builder.
        return 1000L;
    }
}

/*
 * Turns a normalized name into Lucene terms. It runs the name through the query analyzer for the
 * given query string and makes one term per token it produces, all in the same field. One overload
 * resolves a language-specific field name and the other uses the schema field directly. A third
 * method first swaps the street for its real body from the region cache. Analyzer failures are
 * logged and give an empty list instead of an exception.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * Build terms for exact terms. e.g. "alibaba" and "group"
 */
public class ExactTermBuilder {
    private final static Logger logger = Logger.getLogger(ExactTermBuilder.class);

    /**
     * The same language-resolved field name is used for analysis and for every term. On
     * IOException fieldTokens stays null and an empty list is returned.
     */
    public static List<Term> build(AddressSchema field, final NormalizeName name, final ACLanguage language, String queryString) {
        List<Term> terms = new ArrayList<Term>();
        List<String> fieldTokens = null;
        try {
            fieldTokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, AddressSchema.getFieldName(field, language.getLanguage()),
                     name.toString());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        if (fieldTokens != null && !fieldTokens.isEmpty()) {
            for (String token : fieldTokens) {
                terms.add(new Term(AddressSchema.getFieldName(field, language.getLanguage()), token));
            }
        }
        return terms;
    }

    public static List<Term> build(AddressSchema field, final NormalizeName name, String queryString) {
        List<Term> terms = new ArrayList<Term>();
        List<String> fieldTokens = null;
        try {
            fieldTokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, field.getField(), name.toString());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Returns the empty list at once on failure, which gives the same result as the null
            // check below.
            return terms;
        }

        if (fieldTokens != null && !fieldTokens.isEmpty()) {
            for (String token : fieldTokens) {
                terms.add(new Term(field.getField(), token));
            }
        }
        return terms;
    }

    public static List<Term> buildStreetRealBodyTerms(AddressSchema field, final Street street, ACLanguage language, ACCountry county, String queryString){
        // The region cache is picked with the country's first language, while the field name below
        // uses the passed language, so the two may differ.
        String realTerm = StdCacheManager.getRegionCache(county, county.getLanguages().get(0))
                .getRealStreetBody(street);
        List<Term> terms = new ArrayList<Term>();
        List<String> fieldTokens = null;
        try {
            fieldTokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, AddressSchema.getFieldName(field, language.getLanguage()),
                    realTerm);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        if (fieldTokens != null && !fieldTokens.isEmpty()) {
            for (String token : fieldTokens) {
                terms.add(new Term(AddressSchema.getFieldName(field, language.getLanguage()), token));
            }
        }
        return terms;
    }
}

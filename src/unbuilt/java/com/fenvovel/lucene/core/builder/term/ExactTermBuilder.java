/*
 * Analyzes text with the query analyzer selected by postfix and turns every resulting token into a
 * Term on one field. The overloads differ in their field and text: a language-specific field name
 * derived from the schema, the schema's plain field, or a street's real body taken from the region
 * cache. Each returns an empty list rather than null when analysis fails or produces no tokens.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.search.commons.logging.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;

public class ExactTermBuilder {

    public static List<Term> build(AddressSchema schema, NormalizeName body, ACLanguage lang, String postfix) {
        List<Term> terms = new ArrayList<Term>();
        List<String> tokens = null;
        try {
            // The field name comes from the schema plus the language code, so one schema maps to a
            // different field per language; the same name is used for the terms below.
            tokens = UnifiedAnalyzerHelper.extractQueryTokens(postfix, AddressSchema.getFieldName(schema, lang.getLanguage()), body.toString());
        } catch (IOException e) {
            SLog.logger.error(e.getMessage(), e);
        }
        if (tokens == null || tokens.isEmpty()) {
            return terms;
        }
        for (String token : tokens) {
            terms.add(new Term(AddressSchema.getFieldName(schema, lang.getLanguage()), token));
        }
        return terms;
    }

    public static List<Term> build(AddressSchema schema, NormalizeName body, String postfix) {
        List<Term> terms = new ArrayList<Term>();
        List<String> tokens = null;
        try {
            tokens = UnifiedAnalyzerHelper.extractQueryTokens(postfix, schema.getField(), body.toString());
        } catch (IOException e) {
        	SLog.logger.error(e.getMessage(), e);
        	// Returns at once on error, whereas the other overloads fall through to the
        	// empty-token check with the same result.
        	return terms;
        }
        if (tokens == null || tokens.isEmpty()) {
            return terms;
        }
        for (String token : tokens) {
            terms.add(new Term(schema.getField(), token));
        }
        return terms;
    }
    
    public static List<Term> buildStreetRealBodyTerms(AddressSchema schema, Street body, ACLanguage lang, ACCountry country, String postfix) {
    	
    	// The real body is looked up using the country's first listed language, not lang; lang
    	// only selects the field name the terms go to.
    	String streetRealBody = StdCacheManager.getRegionCache(country, country.getLanguages().get(0)).getRealStreetBody(body);
        List<Term> terms = new ArrayList<Term>();
        List<String> tokens = null;
        try {
            tokens = UnifiedAnalyzerHelper.extractQueryTokens(postfix, AddressSchema.getFieldName(schema, lang.getLanguage()), streetRealBody);
        } catch (IOException e) {
            SLog.logger.error(e.getMessage(), e);
        }
        if (tokens == null || tokens.isEmpty()) {
            return terms;
        }
        for (String token : tokens) {
            terms.add(new Term(AddressSchema.getFieldName(schema, lang.getLanguage()), token));
        }
        return terms;
    }

}

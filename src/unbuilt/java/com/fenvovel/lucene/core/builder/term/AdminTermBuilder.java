/*
 * Turns an admin-level name into index terms using the query analyzer for a postfix.
 * buildExactTerm keeps only the first analyzed token, while buildExactTerms keeps every token of
 * the name's body. Analysis errors are logged rather than thrown.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.search.commons.logging.SLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;

public class AdminTermBuilder extends TermBuilder {

    public static Term buildExactTerm(AddressSchema top, NormalizeName admin, String postfix) {
        try {

        	List<String> tokens = null;
        	// In the CN region the original name is analyzed; elsewhere the name's toString form
        	// is used.
        	if(Region.is(Region.CN)) {
        	    tokens = UnifiedAnalyzerHelper.extractQueryTokens(postfix, top.getField(), admin.getOriginalName());
        	} else {
        	    tokens = UnifiedAnalyzerHelper.extractQueryTokens(postfix, top.getField(), admin.toString());
        	}
            if (tokens.size() > 0) {
                    return new Term(top.getField(), tokens.get(0));
            }
        } catch (IOException e) {
            SLog.logger.error(e.getMessage(), e);
        }
        // Null covers both an analysis error and a name that yields no tokens, so callers must
        // check for it.
        return null;
    }

    public static List<Term> buildExactTerms(AddressSchema top, NormalizeName admin, String postfix) {
        List<Term> terms = new ArrayList<Term>();
        List<String> tokens = null;
        try {
            tokens = UnifiedAnalyzerHelper.extractQueryTokens(postfix, top.getField(), admin.getBody());
        } catch (IOException e) {
            SLog.logger.error(e.getMessage(), e);
        }
        // Returns an empty list, never null, on error or no tokens; a body that analyzes to three
        // tokens gives three terms on the same field.
        if (tokens == null || tokens.isEmpty()) {
            return terms;
        }
        for (String token : tokens) {
            terms.add(new Term(top.getField(), token));
        }
        return terms;
    }
}

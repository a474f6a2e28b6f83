package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * Term builder to build admin related term such as City/State etc. <br/> Functions of this class includes: (1) Build
 * term for administration area name, e.g. "Guangzhou City"; <br/> (2) Build terms for administration area name,
 * e.g.
 * "Guangzhou", "City";<br/>
 */
public class AdminTermBuilder extends TermBuilder
{
    private static final Logger logger = Logger.getLogger(AdminTermBuilder.class);

    /**
     * Build term for administration area name
     */
    public static Term buildExactTerm(AddressSchema field, final NormalizeName name, String queryString){
        try{
            List<String> fieldTokens = null;
            // Outside the CN region the whole normalized name is tokenized; in CN the original
            // name is used instead.
            if (!Region.is(Region.CN)) {
                fieldTokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, field.getField(), name.toString());
            } else {
                fieldTokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, field.getField(),
                    name.getOriginalName());
            }
            // Only the first token becomes the term. Null is returned when the analyzer yields no
            // tokens or throws IOException, so callers must check for null.
            if (fieldTokens.size() > 0)
                return new Term(field.getField(), fieldTokens.get(0));
        }catch(IOException e){
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Build terms for administration area name interpretation
     */
    public static List<Term> buildExactTerms(AddressSchema field, final NormalizeName name, String queryString){
        List<String> fieldTokens = null;
        try{
            // Only the name body is tokenized, and each of its tokens becomes its own term on the
            // same field.
            fieldTokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, field.getField(), name.getBody());
        }catch(IOException e){
            logger.error(e.getMessage(), e);
        }
        List<Term> results = new ArrayList<Term>();
        // An IOException leaves fieldTokens null, so the result is then an empty list, never null.
        if (fieldTokens != null && !fieldTokens.isEmpty()){
            for (String value : fieldTokens){
                results.add(new Term(field.getField(), value));
            }
        }
        return results;
    }
}

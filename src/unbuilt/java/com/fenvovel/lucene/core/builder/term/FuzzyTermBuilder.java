/*
 * Builds terms for fuzzy matching on the language-specific field of a schema. The term text comes
 * from getValueByLanguage, inherited from TermBuilder, which is given the name's body, a language
 * code and the prefix argument.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;

public class FuzzyTermBuilder extends TermBuilder{

    public static List<Term> buildMultiLangTerms(AddressSchema top, NormalizeName body, List<ACLanguage> langs, String prefix){
        List<Term> terms = new ArrayList<>();
        // Produces one term per language in list order, skipping languages whose value is empty,
        // so the result can be shorter than langs or empty.
        for (ACLanguage lang : langs) {
            String value = getValueByLanguage(top, body.getBody(), lang.getLanguage(), prefix);
            if(StringUtils.isEmpty(value)){
                continue;
            }
            if(Region.is(Region.CN)) {
                terms.add(new Term(AddressSchema.getFieldName(top, lang.getLanguage()),value));
            }else{
                terms.add(new Term(AddressSchema.getFieldName(top, lang.getLanguage()),value));
            }
        }
        return terms;
    }

    public static Term buildLangTerm(AddressSchema top, NormalizeName body, ACLanguage lang, String prefix){
        String value = getValueByLanguage(top, body.getBody(), lang.getLanguage(), prefix);
        // An empty value gives null instead of a term with empty text, so callers must check for
        // it.
        if(StringUtils.isEmpty(value)){
            return null;
        }
        if(Region.is(Region.CN)){
            return new Term(AddressSchema.getFieldName(top, lang.getLanguage()), value);
        }
        return new Term(AddressSchema.getFieldName(top, lang.getLanguage()), value);
    }

}

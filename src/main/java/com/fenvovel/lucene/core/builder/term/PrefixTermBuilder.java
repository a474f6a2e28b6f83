/*
 * Builds prefix-query terms, one for each language whose getValueByLanguage value for the name
 * body is non-empty, each in that language's field. Languages with no value add nothing, so the
 * list may be empty.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;

/**
 * Build terms for prefix query. e.g. "baba"
 */
public class PrefixTermBuilder extends TermBuilder {
    public static List<Term> buildMultiLangTerms(AddressSchema field, NormalizeName name, List<ACLanguage> languages, String queryString){
        List<Term> terms = new ArrayList<Term>();
        for (ACLanguage language : languages){
            String fieldValue = getValueByLanguage(field, name.getBody(), language.getLanguage(), queryString);
            if (StringUtils.isEmpty(fieldValue)) continue;
            terms.add(new Term(AddressSchema.getFieldName(field, language.getLanguage()), fieldValue));
        }
        return terms;
    }
}

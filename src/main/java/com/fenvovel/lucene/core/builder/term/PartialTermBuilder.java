/*
 * Splits a name's body into words and builds one term per word in the language-specific field,
 * using the inherited getValueByLanguage for each word.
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
 * Build terms for partial query. e.g. "alibaba group" -> "alibaba" -> "group"
 */
public class PartialTermBuilder extends TermBuilder {
    public static List<Term> buildTerms(AddressSchema field, NormalizeName name, ACLanguage language, String queryString){
        // StringUtils.split with no separator splits on whitespace, so "alibaba group" gives
        // "alibaba" and "group", for up to two terms. Words whose value comes back empty are
        // skipped.
        String[] parts = StringUtils.split(name.getBody());
        List<Term> terms = new ArrayList<Term>();
        for (int i = 0; i < parts.length; i++){
            String value = getValueByLanguage(field, parts[i], language.getLanguage(), queryString);
            if (StringUtils.isEmpty(value)){
                continue;
            }
            terms.add(new Term(AddressSchema.getFieldName(field, language.getLanguage()), value));
        }
        return terms;
    }
}

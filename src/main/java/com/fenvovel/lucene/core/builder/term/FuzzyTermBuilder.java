/*
 * Builds fuzzy-query terms from the body of a normalized name. The inherited getValueByLanguage
 * gives one value per language, and the field is named by that language. The multi-language method
 * collects one term for each language that yields a non-empty value, and the single-language
 * method returns one term or null.
 */
package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * Build terms for fuzzy query. e.g. "N Shore Dr"
 */
public class FuzzyTermBuilder extends TermBuilder {
    private static final Logger logger = Logger.getLogger(FuzzyTermBuilder.class);

    public static List<Term> buildMultiLangTerms(AddressSchema field, NormalizeName name, List<ACLanguage> languages,
                                                 String queryString) {
        List<Term> terms = new ArrayList<Term>();
        for (ACLanguage language : languages) {
            String fieldValue = getValueByLanguage(field, name.getBody(), language.getLanguage(), queryString);
            // Languages whose value is null or empty are skipped, so the result may hold fewer
            // terms than languages, or none.
            if (StringUtils.isEmpty(fieldValue)) {
                continue;
            }
            if (Region.is(Region.CN)) {
                terms.add(new Term(AddressSchema.getFieldName(field, language.getLanguage()), fieldValue));
            } else {
                terms.add(new Term(AddressSchema.getFieldName(field, language.getLanguage()), fieldValue));
            }
        }
        return terms;
    }

    public static Term buildLangTerm(AddressSchema field, final NormalizeName name, final ACLanguage language, String queryString) {
        String fieldValue = getValueByLanguage(field, name.getBody(), language.getLanguage(), queryString);
        // Null rather than an empty term is returned, so callers must check before use.
        if (StringUtils.isEmpty(fieldValue)) {
            return null;
        }
        if (Region.is(Region.CN)) {
            return new Term(AddressSchema.getFieldName(field, language.getLanguage()), fieldValue);
        } else {
            return new Term(AddressSchema.getFieldName(field, language.getLanguage()), fieldValue);
        }
    }
}

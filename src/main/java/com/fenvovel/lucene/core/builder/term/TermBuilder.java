package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * Base of the address term builders. A text is run through the query analyzer that the
 * queryString (the index schema name) selects for the target field, and every token becomes one
 * term on that field.
 * <p>
 * Exact terms go to the exact form of a field ("city" gives "city_exact", "city_exact" stays as
 * it is); language terms go to the field of that language ("city_eng", "street_exact_eng").
 */
public class TermBuilder
{
    private static final Logger logger = Logger.getLogger(TermBuilder.class);

    protected TermBuilder()
    {
    }

    /**
     * Terms of the normalized name on the field of the language ("city" gives "city_eng"), where
     * the index holds the normalized names of that language.
     */
    public static List<Term> buildExactLanguageTerms(AddressSchema field, final NormalizeName name,
            final ACLanguage language, String queryString)
    {
        if (name == null || language == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(AddressSchema.getFieldName(field, language.getLanguage()), name.toString(), queryString);
    }

    /**
     * Terms of the normalized name on the exact field.
     */
    public static List<Term> buildExactTerms(AddressSchema field, final NormalizeName name, String queryString)
    {
        if (name == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(getExactFieldName(field), name.toString(), queryString);
    }

    /**
     * Terms of the original (not normalized) name on the exact field.
     */
    public static List<Term> buildOriginalExactTerms(AddressSchema field, final NormalizeName name, String queryString)
    {
        if (name == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(getExactFieldName(field), name.getOriginalName(), queryString);
    }

    /**
     * Terms of the original (not normalized) name on the exact field of the language.
     */
    public static List<Term> buildOriginalExactLanguageTerms(AddressSchema field, final NormalizeName name,
            final ACLanguage language, String queryString)
    {
        if (name == null || language == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(AddressSchema.getFieldName(getExactFieldName(field), language.getLanguage()),
                name.getOriginalName(), queryString);
    }

    /**
     * The analyzed text of the field of the language, tokens joined by one space; null when the
     * text is empty, yields no token or cannot be analyzed.
     */
    protected static String getValueByLanguage(AddressSchema field, String text, String language, String queryString)
    {
        if (StringUtils.isBlank(text))
        {
            return null;
        }
        List<String> tokens = analyze(AddressSchema.getFieldName(field, language), text, queryString);
        if (tokens.isEmpty())
        {
            return null;
        }
        return StringUtils.join(tokens, " ");
    }

    /**
     * The exact form of the field name; a field that is already an exact field is kept.
     */
    protected static String getExactFieldName(AddressSchema field)
    {
        if (field.getField().endsWith(AddressSchema.SUFFIX_EXACT.getField()))
        {
            return field.getField();
        }
        return AddressSchema.getFieldName_Exact(field);
    }

    /**
     * One term per token of the text on the field name; an empty list when there is none.
     */
    protected static List<Term> buildTerms(String fieldName, String text, String queryString)
    {
        List<Term> terms = new ArrayList<Term>();
        for (String token : analyze(fieldName, text, queryString))
        {
            terms.add(new Term(fieldName, token));
        }
        return terms;
    }

    /**
     * The query tokens of the text for the field; an empty list for a blank text or on failure.
     */
    protected static List<String> analyze(String fieldName, String text, String queryString)
    {
        if (StringUtils.isBlank(text))
        {
            return Collections.emptyList();
        }
        try
        {
            List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(queryString, fieldName, text);
            return tokens == null ? Collections.<String>emptyList() : tokens;
        }
        catch (IOException e)
        {
            logger.error(e.getMessage(), e);
            return Collections.emptyList();
        }
    }
}

package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * Term builder for street and cross-street names. Language terms go to the street field of the
 * language ("street_eng"); gram terms to the gram exact field; SZM (initial letters) terms to
 * the SZM field.
 */
public class StreetTermBuilder extends TermBuilder
{
    private static final Logger logger = Logger.getLogger(StreetTermBuilder.class);

    /**
     * Terms of the real street body (the body without article words and stray types or
     * directions, as the index holds it) on the field of the language. A name that is no street,
     * or a country without a standardizer cache, uses the body.
     */
    public static List<Term> buildNormalizedExactLanguageTerms(AddressSchema field, final NormalizeName name,
            final ACLanguage language, ACCountry country, String queryString)
    {
        if (name == null || language == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(AddressSchema.getFieldName(field, language.getLanguage()),
                getRealBody(name, country, language), queryString);
    }

    /**
     * Terms of the original name on the field of the language.
     */
    public static List<Term> buildOriNameLanguageTerms(AddressSchema field, final NormalizeName name,
            final ACLanguage language, String queryString)
    {
        if (name == null || language == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(AddressSchema.getFieldName(field, language.getLanguage()), name.getOriginalName(),
                queryString);
    }

    /**
     * Terms of the normalized body on the field of the language.
     */
    public static List<Term> buildBodyLanguageTerms(AddressSchema field, final NormalizeName name,
            final ACLanguage language, String queryString)
    {
        if (name == null || language == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(AddressSchema.getFieldName(field, language.getLanguage()), name.getBody(), queryString);
    }

    /**
     * Terms of the real street body for every language, for fuzzy matching; languages that give
     * no term are skipped.
     */
    public static List<Term> buildMutilLangTerms(AddressSchema field, final Street street, List<ACLanguage> languages,
            ACCountry country, String queryString)
    {
        List<Term> terms = new ArrayList<Term>();
        if (street == null || languages == null)
        {
            return terms;
        }
        for (ACLanguage language : languages)
        {
            terms.addAll(buildNormalizedExactLanguageTerms(field, street, language, country, queryString));
        }
        return terms;
    }

    /**
     * Gram terms of the original street name on the gram exact field.
     */
    public static List<Term> buildStreetGramExactTerm(AddressSchema field, final Street street, ACCountry country,
            String queryString)
    {
        if (street == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(getGramExactFieldName(field), street.getOriginalName(), queryString);
    }

    /**
     * Gram terms of the original street name on the street gram exact field.
     */
    public static List<Term> buildStreetOriginalGramExactTerm(final Street street, String queryString)
    {
        return buildStreetGramExactTerm(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT, street, null, queryString);
    }

    /**
     * Gram terms of the original street name on the gram exact field of the language.
     */
    public static List<Term> buildStreetGramLanguageTerm(AddressSchema field, final Street street,
            final ACLanguage language, ACCountry country, String queryString)
    {
        if (street == null || language == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(AddressSchema.getFieldName(getGramExactFieldName(field), language.getLanguage()),
                street.getOriginalName(), queryString);
    }

    /**
     * The SZM (initial letters) term of the street: the analyzed original name without spaces on
     * the SZM field, or null when it gives no token.
     */
    public static Term buildSZMTerm(AddressSchema field, final Street street, String queryString)
    {
        if (street == null)
        {
            return null;
        }
        String fieldName = field.getField().endsWith(AddressSchema.SUFFIX_SZM.getField()) ? field.getField()
                : AddressSchema.getFieldName_SZM(field);
        List<String> tokens = analyze(fieldName, street.getOriginalName(), queryString);
        if (tokens.isEmpty())
        {
            return null;
        }
        return new Term(fieldName, StringUtils.join(tokens, ""));
    }

    /**
     * The whole street name as one term on the exact field; the original name when the analyzer
     * gives no token. Never null for a street.
     */
    public static Term buildXstreetExactTerm(AddressSchema field, final Street street, String queryString)
    {
        String fieldName = getExactFieldName(field);
        List<String> tokens = analyze(fieldName, street.getOriginalName(), queryString);
        if (tokens.isEmpty())
        {
            return new Term(fieldName, street.getOriginalName());
        }
        return new Term(fieldName, StringUtils.join(tokens, " "));
    }

    private static String getGramExactFieldName(AddressSchema field)
    {
        if (field.getField().endsWith(AddressSchema.SUFFIX_GRAM_EXACT.getField()))
        {
            return field.getField();
        }
        return AddressSchema.getFieldName_Gram_Exact(field);
    }

    private static String getRealBody(NormalizeName name, ACCountry country, ACLanguage language)
    {
        if (!(name instanceof Street) || country == null)
        {
            return name.getBody();
        }
        try
        {
            RegionStdCache cache = StdCacheManager.getRegionCache(country, language);
            if (cache != null)
            {
                String realBody = cache.getRealStreetBody((Street) name);
                if (StringUtils.isNotBlank(realBody))
                {
                    return realBody;
                }
            }
        }
        catch (RuntimeException e)
        {
            logger.warn("no real street body for " + name.getBody() + ": " + e.getMessage());
        }
        return name.getBody();
    }
}

package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;

/**
 * Term builder for postal codes. The index holds the postal code as the country's normalizer
 * gives it (leading part, or leading and trailing part joined by a space).
 */
public class PostalCodeTermBuilder extends TermBuilder
{
    /**
     * One term per token of the whole postal code (body and sub name).
     */
    public static List<Term> buildPostalCodeTerms(AddressSchema field, final PostalCode postalCode, String queryString)
    {
        if (postalCode == null)
        {
            return new ArrayList<Term>();
        }
        return buildTerms(field.getField(), postalCode.toString(), queryString);
    }

    /**
     * The body of the postal code as one term, to be matched as prefix; null when empty.
     */
    public static Term buildPrefixTerm(AddressSchema field, final PostalCode postalCode, String queryString)
    {
        if (postalCode == null)
        {
            return null;
        }
        return buildJoinedTerm(field, postalCode.getBody(), queryString);
    }

    /**
     * The original postal code in the fullest normalized form of the country, as one term; null
     * when empty.
     */
    public static Term buildOriginalPostalCodeTerms(AddressSchema field, final PostalCode postalCode,
            ACCountry country, String queryString)
    {
        if (postalCode == null)
        {
            return null;
        }
        List<String> normalized = PostalcodeNormalizer.getListOfNormalizedPostalCodes(country,
                postalCode.getOriginalName());
        if (normalized.isEmpty())
        {
            return null;
        }
        return buildJoinedTerm(field, normalized.get(normalized.size() - 1), queryString);
    }

    /**
     * The leading part of the original postal code, as the country's normalizer splits it, as one
     * term; null when empty.
     */
    public static Term buildOriginalBodyTerms(AddressSchema field, final PostalCode postalCode, ACCountry country,
            String queryString)
    {
        if (postalCode == null)
        {
            return null;
        }
        List<String> normalized = PostalcodeNormalizer.getListOfNormalizedPostalCodes(country,
                postalCode.getOriginalName());
        if (normalized.isEmpty())
        {
            return null;
        }
        return buildJoinedTerm(field, normalized.get(0), queryString);
    }

    private static Term buildJoinedTerm(AddressSchema field, String text, String queryString)
    {
        List<String> tokens = analyze(field.getField(), text, queryString);
        if (tokens.isEmpty())
        {
            return null;
        }
        return new Term(field.getField(), StringUtils.join(tokens, " "));
    }
}

/*
 * Builds a street query from rewritten spellings of one word in the street body. The body is split
 * on single spaces, and the first word, scanning left to right, that the RewriterTerm dictionary
 * knows for any supported language is chosen. One address variant is made per rewrite, with that
 * word replaced. Each variant contributes two SHOULD clauses: a per-language query over
 * normalized, original-name and body terms, and an exact query. Both can also draw on the mapped
 * addresses held in the GeoCodingContext. When no word has a rewrite, null is returned, so callers
 * must handle a null query as well as the exception.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.StreetTermBuilder;
import com.fenvovel.lucene.core.builder.term.TermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.query.RewriterTerm;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class RewriteStreetQueryBuilder extends QueryBuilder
{
    private static AddressSchema streetField = AddressSchema.STR_INDEXED_STREET;

    public static Query buildTermQuery(GeoCodingContext context, StdAddress normalizeAddress,
            List<ACLanguage> supportLanguages, String defaultLanguage) throws QueryBuildFaildException
    {
        BooleanQuery query = new BooleanQuery();

        String streetBody = normalizeAddress.getStreet().getBody();
        // Splitting on a single space means consecutive spaces yield empty tokens, which are also
        // looked up and are kept in the rebuilt body.
        String[] streetStrings = streetBody.split(" ");

        boolean matchFlag = false;
        int streetStringslen = streetStrings.length;
        List<String> retultList = null;
        int matchIndex = -1;
        // The outer loop walks words in order and the inner loop walks languages in list order;
        // the first non-empty rewrite list stops both loops. For example, with body "St John Rd",
        // if "St" has rewrites in the first language, only "St" is replaced, and "Rd" is never
        // checked.
        for (int i = 0; i < streetStringslen; i++)
        {
            for (ACLanguage lang : supportLanguages)
            {
                retultList = RewriterTerm.getInstance().getRewriteTermList(streetStrings[i], lang);
                if (CollectionUtils.isNotEmpty(retultList))
                {
                    matchFlag = true;
                    matchIndex = i;
                    break;
                }
            }
            if (matchFlag)
            {
                break;
            }
        }

        // retultList is only read after this check, so it always holds the list that matched at
        // matchIndex; with no match it may hold an empty or null lookup result and is not used.
        if (matchIndex == -1)
        {
            return null;
        }

        List<StdAddress> addressList = new ArrayList<>();
        // Each rewrite yields one body: the tokens are rejoined with a single trailing space each,
        // and the end is trimmed. For example, ["St","John","Rd"] with rewrites ["Saint","Street"]
        // at index 0 gives "Saint John Rd" and "Street John Rd".
        for (String replace : retultList)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < streetStringslen; i++)
            {
                if (matchIndex == i)
                {
                    sb.append(replace).append(" ");
                } else
                {
                    sb.append(streetStrings[i]).append(" ");
                }
            }

            // Each variant is a new StdAddress built from the input, with a new Street built from
            // its street, and only the body is set to the rewritten string.
            StdAddress address = new StdAddress(normalizeAddress);
            Street street = new Street(address.getStreet());
            street.setBody(sb.toString().trim());
            address.setStreet(street);
            addressList.add(address);
        }

        for (StdAddress address : addressList)
        {
            // Both sub-queries are optional, so a variant matches through either its
            // language-based form or its exact form. An exception from either aborts the whole
            // build.
            Query languageFuzzyQuery = buildLanguageQuery(context, address, supportLanguages, defaultLanguage);
            query.add(languageFuzzyQuery, BooleanClause.Occur.SHOULD);
            Query languageExactQuery = buildExactQuery(context, address, supportLanguages, defaultLanguage);
            query.add(languageExactQuery, BooleanClause.Occur.SHOULD);
        }

        return query;
    }

    private static Query buildLanguageQuery(GeoCodingContext context, StdAddress normalizeAddress,
            List<ACLanguage> supportLanguages, String defaultLanguage) throws QueryBuildFaildException
    {
        return buildLanguageQuery(context, streetField, normalizeAddress.getStreet(), supportLanguages,
                normalizeAddress.getCountry(), defaultLanguage);
    }

    /**
     * For each supported language, up to four kinds of MUST-conjunction clauses are added as
     * SHOULD: normalized exact terms for the street, the same for each context-mapped address,
     * original-name terms, and body terms. Empty term lists add no clause. A null street returns
     * an empty query, but no clauses at all throws.
     */
    private static Query buildLanguageQuery(GeoCodingContext context, AddressSchema addrSchema, Street normalizeName,
            List<ACLanguage> supportLanguages, ACCountry country, String defaultLanguage) throws QueryBuildFaildException
    {
        BooleanQuery query = new BooleanQuery();

        if (normalizeName == null)
        {
            return query;
        }

        for (ACLanguage li : supportLanguages)
        {
            List<Query> list = new ArrayList<Query>();
            List<Term> terms = StreetTermBuilder.buildNormalizedExactLanguageTerms(addrSchema, normalizeName, li, country, defaultLanguage);

            for (Term term : terms)
            {
                list.add(new TermQuery(term));
            }

            if (!CollectionUtils.isEmpty(list))
            {
                query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);
            }

            // Mapped addresses are looked up again for each supported language. Their terms are
            // built with the current loop language li, not the map entry's key, so each mapped
            // street is added once per supported language.
            if ((context != null) && (context.getMappedAddress() != null) && (context.getMappedAddress().size() > 0))
            {
                Set<Entry<ACLanguage, StdAddress>> mappedAddress = context.getMappedAddress().entrySet();

                for (Entry<ACLanguage, StdAddress> entry : mappedAddress)
                {
                    list = new ArrayList<Query>();
                    // When the schema is the cross-street field, the mapped address's cross street
                    // is used instead of its street.
                    if (addrSchema == AddressSchema.STR_INDEXED_XSTREET)
                    {
                        List<Term> newTerms = StreetTermBuilder.buildNormalizedExactLanguageTerms(addrSchema,
                                entry.getValue().getXstreet(), li, country, defaultLanguage);
                        for (Term term : newTerms)
                        {
                            list.add(new TermQuery(term));
                        }
                    } else
                    {
                        List<Term> newTerms = StreetTermBuilder.buildNormalizedExactLanguageTerms(addrSchema,
                                entry.getValue().getStreet(), li, country, defaultLanguage);

                        for (Term term : newTerms)
                        {
                            list.add(new TermQuery(term));
                        }
                    }

                    if (!CollectionUtils.isEmpty(list))
                    {
                        query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list),
                                BooleanClause.Occur.SHOULD);
                    }
                }
            }

            list = new ArrayList<Query>();
            // The list is rebuilt here because the reference was reassigned inside the
            // mapped-address loop.
            terms = StreetTermBuilder.buildOriNameLanguageTerms(addrSchema, normalizeName, li, defaultLanguage);

            for (Term term : terms)
            {
                list.add(new TermQuery(term));
            }

            if (!CollectionUtils.isEmpty(list))
            {
                query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);
            }

            list = new ArrayList<Query>();
            terms = StreetTermBuilder.buildBodyLanguageTerms(addrSchema, normalizeName, li, defaultLanguage);

            for (Term term : terms)
            {
                list.add(new TermQuery(term));
            }

            if (!CollectionUtils.isEmpty(list))
            {
                query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);
            }
        }

        if (query == null || query.clauses().isEmpty())
        {
            throw new QueryBuildFaildException();
        }

        return query;
    }

    private static Query buildExactQuery(GeoCodingContext context, StdAddress normalizeAddress,
            List<ACLanguage> supportLanguages, String defaultLanguage) throws QueryBuildFaildException
    {
        return buildExactQuery(context, streetField, normalizeAddress.getStreet(), supportLanguages, defaultLanguage);
    }

    /**
     * Builds exact-match clauses for the street: an optional English block on the street-exact
     * field for the CN region, the default exact terms, and exact terms for each mapped address's
     * street. Unlike the language query, an empty term list at any of these steps throws instead
     * of being skipped.
     */
    private static Query buildExactQuery(GeoCodingContext context, AddressSchema addrSchema,
            Street normalizeName, List<ACLanguage> supportLanguages,
            String defaultLanguage) throws QueryBuildFaildException
    {
        BooleanQuery query = new BooleanQuery();

        if (normalizeName == null)
        {
            return query;
        }

        // In the CN region with English supported, original English exact terms are required; if
        // none are produced, the build fails.
        if ((supportLanguages != null) && supportLanguages.contains(ACLanguage.ENGLISH) && Region.is(Region.CN))
        {
            List<Term> originalTerms = TermBuilder.buildOriginalExactLanguageTerms(AddressSchema.STR_INDEXED_STREET_EXACT, normalizeName, ACLanguage.ENGLISH, defaultLanguage);

            if (originalTerms == null || originalTerms.isEmpty())
            {
                throw new QueryBuildFaildException();
            }

            List<Query> list = new ArrayList<Query>();
            for (Term term : originalTerms)
            {
                list.add(new TermQuery(term));
            }

            query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);

            // A second English alternative matches the street's full generated name as a single
            // term in the English street-exact field.
            Term term = new Term(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_EXACT, "eng"),
                    normalizeName.generateFullName());
            query.add(new TermQuery(term), BooleanClause.Occur.SHOULD);

            // Size one together with containing ENGLISH means English is the only language, so the
            // default and mapped exact terms are skipped.
            if (supportLanguages.size() == 1)
            {
                return query;
            }
        }

        List<Term> terms = TermBuilder.buildExactTerms(addrSchema, normalizeName, defaultLanguage);
        if (terms == null || terms.isEmpty())
        {
            throw new QueryBuildFaildException();
        }

        List<Query> list = new ArrayList<Query>();

        for (Term term : terms)
        {
            list.add(new TermQuery(term));
        }

        query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);

        // Each mapped address must yield exact terms for its street; one that yields none fails
        // the whole query, not just its own clause.
        if ((context != null) && (context.getMappedAddress() != null) && (context.getMappedAddress().size() > 0))
        {
            Set<Entry<ACLanguage, StdAddress>> mappedAddress = context.getMappedAddress().entrySet();

            for (Entry<ACLanguage, StdAddress> entry : mappedAddress)
            {
                Street street = entry.getValue().getStreet();
                terms = TermBuilder.buildExactTerms(addrSchema, street, defaultLanguage);

                if (terms == null || terms.isEmpty())
                {
                    throw new QueryBuildFaildException();
                }

                list = new ArrayList<Query>();

                for (Term term : terms)
                {
                    list.add(new TermQuery(term));
                }

                query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);
            }
        }

        return query;
    }
}

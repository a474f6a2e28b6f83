/*
 * Base class for address query builders, holding a shared exact-match routine. For a normalized
 * name, it builds one optional (SHOULD) clause per supported language that yields terms, one for
 * the default exact terms and, outside the CN region, one for the original exact terms. Each
 * clause is a MUST conjunction of term queries. A document therefore matches when it holds all
 * terms of at least one of these forms.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.TermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.QueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * address index related query builder
 *
 */
public abstract class QueryBuilder
{
    protected static Query buildExactQuery(AddressSchema addrSchema, NormalizeName normalizeName,
            List<ACLanguage> supportLanguages, String defaultLanguage) throws QueryBuildFaildException
    {
        BooleanQuery query = new BooleanQuery();
        // A null name gives an empty BooleanQuery instead of an exception, so callers get a query
        // with no clauses for a missing name.
        if (normalizeName == null)
        {
            return query;
        }

        for (ACLanguage language : supportLanguages)
        {
            List<Query> list = new ArrayList<Query>();
            List<Term> terms = TermBuilder.buildExactLanguageTerms(addrSchema, normalizeName, language,
                    defaultLanguage);

            for (Term term : terms)
            {
                list.add(new TermQuery(term));
            }

            if (!CollectionUtils.isEmpty(list))
            {
                // Languages whose term list is empty add no clause, so the per-language part may
                // contribute nothing.
                query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);
            }

            list.clear();
        }

        List<Query> list = new ArrayList<Query>();

        List<Term> terms = TermBuilder.buildExactTerms(addrSchema, normalizeName, defaultLanguage);

        for (Term term : terms)
        {
            list.add(new TermQuery(term));
        }

        if (!CollectionUtils.isEmpty(list))
        {
            query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list), BooleanClause.Occur.SHOULD);
        }

        // The original-spelling form is only tried when the current region is not CN.
        if (!Region.is(Region.CN))
        {
            List<Query> originalQueryList = new ArrayList<Query>();
            List<Term> originalTerms = TermBuilder.buildOriginalExactTerms(addrSchema, normalizeName, defaultLanguage);

            for (Term term : originalTerms)
            {
                originalQueryList.add(new TermQuery(term));
            }

            if (!CollectionUtils.isEmpty(originalQueryList))
            {
                query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, originalQueryList), BooleanClause.Occur.SHOULD);
            }
        }

        // Only reached with a non-null name, so no clauses here means none of the language,
        // default or original term builders produced a term.
        if (query == null || query.clauses().isEmpty())
        {
            throw new QueryBuildFaildException();
        }

        return query;
    }

}

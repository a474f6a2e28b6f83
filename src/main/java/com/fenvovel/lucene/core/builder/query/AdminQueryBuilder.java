package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.AdminTermBuilder;
import com.fenvovel.lucene.core.builder.term.FuzzyTermBuilder;
import com.fenvovel.lucene.core.builder.term.PrefixTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Shared builders of the admin query builders (state, county, city, locality, ...): an exact term
 * query, and prefix and fuzzy queries over the languages. Each throws QueryBuildFaildException
 * when the name gives no term.
 */
public abstract class AdminQueryBuilder extends QueryBuilder
{
    /**
     * Edit distance of the fuzzy admin queries
     */
    private static final int FUZZY_LEN = 1;

    /**
     * Leading characters that must match exactly in the fuzzy admin queries
     */
    private static final int FUZZY_PREFIX_LEN = 1;

    /**
     * The admin name as one exact term on the field.
     */
    protected static Query buildTermQuery(AddressSchema field, NormalizeName name, String queryString)
            throws QueryBuildFaildException
    {
        if (name == null)
        {
            throw new QueryBuildFaildException();
        }
        Term term = AdminTermBuilder.buildExactTerm(field, name, queryString);
        if (term == null)
        {
            throw new QueryBuildFaildException();
        }
        return new TermQuery(term);
    }

    /**
     * One prefix query per language; any of them may match.
     */
    protected static Query buildPrefixQuery(AddressSchema field, NormalizeName name, List<ACLanguage> languages,
            String queryString) throws QueryBuildFaildException
    {
        if (name == null || languages == null)
        {
            throw new QueryBuildFaildException();
        }
        List<Term> terms = PrefixTermBuilder.buildMultiLangTerms(field, name, languages, queryString);
        if (terms == null || terms.isEmpty())
        {
            throw new QueryBuildFaildException();
        }
        BooleanQuery query = new BooleanQuery();
        for (Term term : terms)
        {
            query.add(new PrefixQuery(term), BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /**
     * One fuzzy query per language; any of them may match.
     */
    protected static Query buildFuzzyQuery(AddressSchema field, NormalizeName name, List<ACLanguage> languages,
            String queryString) throws QueryBuildFaildException
    {
        if (name == null || languages == null)
        {
            throw new QueryBuildFaildException();
        }
        List<Term> terms = FuzzyTermBuilder.buildMultiLangTerms(field, name, languages, queryString);
        if (terms == null || terms.isEmpty())
        {
            throw new QueryBuildFaildException();
        }
        BooleanQuery query = new BooleanQuery();
        for (Term term : terms)
        {
            query.add(new FuzzyQuery(term, FUZZY_LEN, FUZZY_PREFIX_LEN), BooleanClause.Occur.SHOULD);
        }
        return query;
    }
}

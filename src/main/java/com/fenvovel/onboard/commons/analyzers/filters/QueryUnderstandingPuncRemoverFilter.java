package com.fenvovel.onboard.commons.analyzers.filters;

import org.apache.lucene.analysis.TokenStream;

/**
 * The punctuation remover for query understanding: like {@link PuncRemoverFilter}, but an
 * ampersand stays in the token, since it is part of names such as "AT&amp;T" or "H&amp;M". A token
 * left empty is dropped.
 */
public class QueryUnderstandingPuncRemoverFilter extends PuncRemoverFilter
{
    public QueryUnderstandingPuncRemoverFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    protected boolean keeps(char c)
    {
        return c == '&' || super.keeps(c);
    }
}

/*
 * Wraps the term from VdeFlagTermBuilder for an analyzer postfix in a single Lucene term query.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.VdeFlagTermBuilder;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class VdeFlagQueryBuilder {

    public static Query buildTermQuery(String postfix) throws QueryBuildFaildException {
        Term term = VdeFlagTermBuilder.build(postfix);
        // A null term is reported as QueryBuildFaildException instead of being wrapped in a query.
        if (term == null) {
            throw new QueryBuildFaildException();
        }
        return new TermQuery(term);
    }
}

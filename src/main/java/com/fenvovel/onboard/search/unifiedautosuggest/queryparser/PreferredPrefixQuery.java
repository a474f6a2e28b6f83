/*
 * A Lucene PrefixQuery that matches terms starting with the given prefix, marked by its own
 * subclass type.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.PrefixQuery;

public class PreferredPrefixQuery extends PrefixQuery {
    public PreferredPrefixQuery(Term prefix) {
        super(prefix);
    }
}

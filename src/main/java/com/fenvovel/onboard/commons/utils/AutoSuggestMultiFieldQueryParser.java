/*
 * Lucene multi-field query parser that widens queries with alternate names from the current
 * region's policy. Prefix queries on a named field analyze every alternate and OR their prefix
 * queries together, unless a short analyzed alternate turns the whole call into an exact term
 * query. Unfielded term queries are expanded across every configured field and every alternate,
 * with per-field boosts. The search mode only feeds the policy's length limit for prefix queries.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * The type auto suggest multi field query parser
 *
 **/
public class AutoSuggestMultiFieldQueryParser extends MultiFieldQueryParser {
    private SearchMode mode;

    public AutoSuggestMultiFieldQueryParser(Version matchVersion, String[] fields, Analyzer analyzer, SearchMode mode) {
        super(matchVersion, fields, analyzer);
        this.mode = mode;
    }

    @Override
    protected Query getPrefixQuery(String field, String queryText) throws ParseException {
        // A null field is left to the superclass, which expands it over the configured fields and
        // calls back into this method for each one.
        if (field == null) {
            return super.getPrefixQuery(field, queryText);
        } else {
            Set<String> alternateNames = PolicyFactory.getPolicy(Region.getCurrentRegion())
                    .getAlternateNames(queryText);
            if (alternateNames == null) {
                alternateNames = new HashSet<String>();
            }
            // The original text is always added, so the set has at least one entry even when the
            // policy returns none.
            alternateNames.add(queryText);

            BooleanQuery totalQuery = new BooleanQuery();

            for (String alternateName : alternateNames) {
                TokenStream source = null;
                List<String> tokens = null;
                try {
                    // Each alternate is run through the parser's analyzer for this field, and its
                    // tokens are rejoined with single spaces.
                    source = getAnalyzer().tokenStream(field, alternateName);

                    if (source != null) {
                        tokens = TokenUtility.getTokens(source);
                    }
                } catch (IOException e) {
                    // An analysis failure abandons any clauses built so far and returns a plain
                    // prefix query on that alternate alone.
                    return super.getPrefixQuery(field, alternateName);
                }
                if (tokens != null) {
                    String queryTextApplyAnalyzer = StringUtils.join(tokens, ' ');
                    // Analyzed text shorter than the region's skip limit ends the whole call with
                    // an exact term query on that analyzed text, and the other alternates are
                    // discarded.
                    if (StringUtils.length(queryTextApplyAnalyzer) < PolicyFactory.getPolicy(Region.getCurrentRegion())
                            .getLastTokenSkipCharLimit(this.mode)) {
                        // E.g. with a limit of 3, analyzed text "ab" returns a term query for "ab"
                        // on this field.
                        return new TermQuery(new Term(field, queryTextApplyAnalyzer));
                    } else {
                        Query query = super.getPrefixQuery(field, queryTextApplyAnalyzer);
                        // Longer alternates become optional clauses, so a document matching any
                        // one prefix matches the whole query.
                        totalQuery.add(query, BooleanClause.Occur.SHOULD);
                    }
                } else {
                    // With no token stream the original query text is used, again discarding
                    // earlier alternates.
                    return super.getPrefixQuery(field, queryText);
                }
            }
            // The set's iteration order decides which alternate is examined first, so an early
            // return can skip alternates that would come later.
            return totalQuery;
        }
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        if (field == null) {
            Set<String> alternateNames = PolicyFactory.getPolicy(Region.getCurrentRegion())
                    .getAlternateNames(queryText);
            if (alternateNames == null) {
                alternateNames = new HashSet<String>();
            }
            alternateNames.add(queryText);

            List<BooleanClause> clauses = new ArrayList<BooleanClause>();

            // Clauses are built for every field and alternate pair; e.g. two fields with
            // alternates "x" and "y" give up to four clauses.
            for (int i = 0; i < fields.length; i++) {

                for (String alternateName : alternateNames) {
                    // The superclass analyzes the alternate for this one field and returns null
                    // when nothing is left, in which case no clause is added.
                    Query q = super.getFieldQuery(fields[i], alternateName, quoted);
                    if (q != null) {
                        // If the user passes a map of boosts
                        if (boosts != null) {
                            // Get the boost from the map and apply them
                            Float boost = boosts.get(fields[i]);
                            if (boost != null) {
                                q.setBoost((boost).floatValue());
                            }
                        }
                        clauses.add(new BooleanClause(q, BooleanClause.Occur.SHOULD));
                    }
                }
            }
            // With no clauses at all the method returns null rather than an empty query.
            if (clauses.size() == 0) return null;
            // Passing true disables the coord factor, so matching several alternates is not
            // rewarded by coordination.
            return getBooleanQuery(clauses, true);
        } else {
            // A named field skips alternate-name expansion entirely.
            return super.getFieldQuery(field, queryText, quoted);
        }
    }
}

/*
 * Detects whether a place query names a popular POI by searching the index under the query
 * builder's extend-radius filter. An exact-name match there returns EXACT_MATCH_POPULAR at 1.0.
 * Failing that, outside CN, TW and KR, a word-gram query is built per language field and yields
 * WORDGRAM_POPULAR at 0.5 only when its hit count is from 1 to 19. getExtendRadiusWordGramQuery
 * picks the fields and filters the query, and getWordGramWithConstrain turns each query's tokens
 * into term and span clauses. IOExceptions are swallowed and lead to an empty map.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanFirstQuery;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

public class ExtendRadiusPopularPoiUnderstander implements QueryUnderstandable<Double> {

    public final static String EXACT_POPULAR_KEY = "EXACT_MATCH_POPULAR";
    public final static String WORDGRAM_POPULAR_KEY = "WORDGRAM_POPULAR";
    public static final double EXACT_POPULAR_SCORE = 1.0;
    public static final double WORDGRAM_POPULAR_SCORE = 0.5;
    public static final int WORDGRAM_MIN_TOKEN = 2;
    /**
     * Also passed to hitNum for the word-gram count; a count that reaches this value earns no
     * score.
     */
    private static int AMBIGUITY_NUM = 20;

    public ExtendRadiusPopularPoiUnderstander() {
    }

    @Override
    public Map<String, Double> understandQuery(PlaceSearchRequest request, PlaceSearchContext context) {
        try {
            Query exactMatchQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(context.getExpendedQueries(), context.getQueryLangs());
            Query exactExtendRadiusQuery = POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(exactMatchQuery);
            // The exact match is tried first and returns at once, so the word-gram path runs only
            // after an exact miss.
            if (SearcherFactory.getPoiSearcher().hasHit(exactExtendRadiusQuery)) {
                Map<String, Double> ret = new HashMap<>();
                ret.put(EXACT_POPULAR_KEY, EXACT_POPULAR_SCORE);
                return ret;
            }

            // In CN, TW and KR an exact miss goes straight to the empty map.
            if (!Region.is(Region.CN) && !Region.is(Region.TW) && !Region.is(Region.KR)) {
                Query wordgramQuery = getExtendRadiusWordGramQuery(context.getExpendedQueries(), context.getQueryLangs());
                if (wordgramQuery == null) {
                    return null;
                }

                Query wordgramExtendRadiusQuery = POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(wordgramQuery);
                // Counted over the context's index areas: 3 hits give WORDGRAM_POPULAR, while 0 or
                // 25 hits give an empty map.
                int count = SearcherFactory.getPoiSearcher().hitNum(context.getIndexAreas(), wordgramExtendRadiusQuery, AMBIGUITY_NUM);
                if (count > 0 && count < AMBIGUITY_NUM) {
                    Map<String, Double> ret = new HashMap<>();
                    ret.put(WORDGRAM_POPULAR_KEY, WORDGRAM_POPULAR_SCORE);
                    return ret;
                }
            }
        } catch (IOException e) {
            ;
        }

        return Collections.emptyMap();
    }

    /**
     * Builds a SHOULD union of one clause per field and query pair, restarting the query iterator
     * for each field. Two or more tokens become a MUST of terms, and with exactly two tokens the
     * first must sit at the first position. A single token is used only when
     * FeatureManager.isStrictAdmin() holds, as a SpanFirstQuery on the first position. Null or
     * empty token lists add nothing, and null is returned when no clause was built.
     */
    public static Query getWordGramWithConstrain(Collection<String> cQueries, Collection<String> cFields) throws IOException {
        List<Query> wordgramQueries = new ArrayList<>();
        Iterator fieldIt = cFields.iterator();

        fieldLoop:
        while(true) {
            // The only exit: after the last field, either the union of collected clauses or null.
            if (!fieldIt.hasNext()) {
                if (wordgramQueries.size() > 0) {
                    return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, wordgramQueries);
                }

                return null;
            }

            String field = (String)fieldIt.next();

            Iterator queryIt = cQueries.iterator();

            while(true) {
                while(true) {
                    // The inner loops end only here, when this field's queries are used up and the
                    // next field starts.
                    if (!queryIt.hasNext()) {
                        continue fieldLoop;
                    }

                    String query = (String)queryIt.next();
                    List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(), field, query);
                    if (tokens != null) {
                        if (tokens.size() >= 2) {
                            List<Query> termQueryList = new ArrayList<>();

                            for(int i = 0; i < tokens.size(); ++i) {
                                // Tokens [a, b] give a span on a at position 0 plus a term b;
                                // tokens [a, b, c] give three plain terms with no position rule.
                                if (tokens.size() == 2 && i == 0) {
                                    Term term = new Term(field, tokens.get(0));
                                    termQueryList.add(new SpanPositionRangeQuery(new SpanTermQuery(term), 0, 1));
                                } else {
                                    Term term = new Term(field, tokens.get(i));
                                    termQueryList.add(new TermQuery(term));
                                }
                            }

                            wordgramQueries.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, termQueryList));
                        } else if (FeatureManager.isStrictAdmin() && !tokens.isEmpty()) {
                            Term term = new Term(field, tokens.get(0));
                            wordgramQueries.add(new SpanFirstQuery(new SpanTermQuery(term), 1));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fields are NAME_WORDGRAM_ plus each language code, e.g. langs [en, fr] give NAME_WORDGRAM_en
     * and NAME_WORDGRAM_fr; with null or empty langs only NAME_WORDGRAM_EXACT is used. The union
     * is wrapped in the extend-radius filter, or null is returned.
     */
    public static Query getExtendRadiusWordGramQuery(Collection<String> cQueries, Collection<String> cLangs) throws IOException {
        List<String> fields = new ArrayList<>();
        Iterator langIt;
        if (CollectionUtils.isEmpty(cLangs)) {
            fields.add("NAME_WORDGRAM_EXACT");
        } else {
            // The loop body is empty because the update expression adds each field.
            for(langIt = cLangs.iterator(); langIt.hasNext(); fields.add("NAME_WORDGRAM_" + (String)langIt.next())) {
            }
        }

        Query wordGramQuery = getWordGramWithConstrain(cQueries, fields);
        if (wordGramQuery != null) {
            return POISearcher.getSchemaPlaceQueryBuilder().getExtendRadiusFilteredQuery(wordGramQuery);
        } else {
            return null;
        }
    }

    /**
     * True for strings of at most two characters that are all digits: "7" and "42" pass, "123" and
     * "4a" fail. An empty string passes because the loop does not run, and null throws at
     * length().
     */
    static boolean isValidNumberInBrand(String str) {
        if (str.length() > 2) {
            return false;
        } else {
            for(int i = 0; i < str.length(); ++i) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }

            return true;
        }
    }

}

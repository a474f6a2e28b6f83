/*
 * Scores a query as a popular POI by running exact-match and word-gram queries through the POI
 * searcher under an extended-radius filter. The exact match is tried first and, on a hit, returns
 * EXACT_MATCH_POPULAR at 1.0. Otherwise the word-gram path runs only when some expanded query
 * starts with a short all-digit token. It builds one query per name field that pins the first
 * token to the start of the name and requires the other tokens anywhere; a hit gives
 * WORDGRAM_POPULAR at 0.5. Any IOException ends in an empty map.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

public class ExtendRadiusPopularPoiUnderstander implements
		QueryUnderstandable<Double> {

	public static String EXACT_POPULAR_KEY = "EXACT_MATCH_POPULAR";
	public static String WORDGRAM_POPULAR_KEY = "WORDGRAM_POPULAR";

	public static double EXACT_POPULAR_SCORE = 1.0D;
	public static double WORDGRAM_POPULAR_SCORE = 0.5D;

	public static int WORDGRAM_MIN_TOKEN = 2;

	public Map<String, Double> understandQuery(PlaceSearchRequest request,
			PlaceSearchContext context) {
		try {
			Query q = POISearcher.getSchemaPlaceQueryBuilder()
					.getExactMatchQuery(context.getExpendedQueries(),
							context.getQueryLangs());

			Query extendedRadiusQuery = POISearcher.getSchemaPlaceQueryBuilder()
					.getExtendRadiusFilteredQuery(q);

			if (SearcherFactory.getPoiSearcher().hasHit(extendedRadiusQuery)) {
				Map<String, Double> ret = new HashMap<String, Double>();
				ret.put(EXACT_POPULAR_KEY, EXACT_POPULAR_SCORE);
				return ret;
			}

			boolean hasValidNumberBrand = false;

			// The loop does not stop at the first match. Any expanded query with at least two
			// tokens and a digit-only first token of one or two characters enables the word-gram
			// path. These tokens come from the NAME_WORDGRAM_EXACT analyzer, whatever the query
			// languages are.
			for (String query : context.getExpendedQueries()) {

				List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(
						POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(),
						"NAME_WORDGRAM_EXACT", query);
				if (tokens.size() >= WORDGRAM_MIN_TOKEN
						&& isValidNumberInBrand(tokens.get(0))) {
					hasValidNumberBrand = true;
				}
			}

			if (hasValidNumberBrand != true) {
				return Collections.emptyMap();
			}

			// This is null when no query yields at least two tokens in any chosen field, and the
			// check below treats null as no hit.
			Query wordgramQuery = getExtendRadiusWordGramQuery(context.getExpendedQueries(), context.getQueryLangs());

			if (wordgramQuery != null && SearcherFactory.getPoiSearcher().hasHit(
					wordgramQuery)) {
				Map<String, Double> ret = new HashMap<String, Double>();
				ret.put(WORDGRAM_POPULAR_KEY, WORDGRAM_POPULAR_SCORE);
				return ret;
			}
		} catch (IOException ex) {
		}

		return Collections.emptyMap();
	}

	public static Query getWordGramWithConstrain(Collection<String> queries,
			Collection<String> fields) throws IOException {
		List<Query> phraseSpanQuery = new ArrayList<Query>();
		for (String field : fields) {
			for (String query : queries) {
				List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(
						POISearcher.getSchemaPlaceQueryBuilder().getPoiSchema(), field, query);
				if (tokens != null && tokens.size() >= WORDGRAM_MIN_TOKEN) {
					List<Query> clauses = new ArrayList<Query>();
					SpanQuery sq = new SpanTermQuery(new Term(field, tokens
							.get(0)));
					// End bound 1 means the first token must sit at position 0. So if "7 pines"
					// analyzes to 7 and pines, it matches names that start with 7 but not names
					// where 7 comes later.
					SpanQuery sqN = new SpanPositionRangeQuery(sq, 0, 1);
					clauses.add(sqN);

					for (int idx = 1; idx < tokens.size(); idx++) {
						Query tq = new TermQuery(new Term(field, tokens
								.get(idx)));
						clauses.add(tq);
					}
					// The remaining tokens are MUST term clauses with no position rule. Each query
					// and field pair becomes one conjunction, and these are joined with SHOULD so
					// that any one of them can match.
					phraseSpanQuery.add(QueryUtil.combineQueryTogether(
							BooleanClause.Occur.MUST, clauses));
				}
			}
		}
		if (phraseSpanQuery.size() > 0) {
			Query synonymQ = QueryUtil.combineQueryTogether(
					BooleanClause.Occur.SHOULD, phraseSpanQuery);
			return synonymQ;
		}
		return null;
	}


	public static Query getExtendRadiusWordGramQuery(
			Collection<String> queries, Collection<String> langs)
			throws IOException {

		List<String> fields = new ArrayList<String>();
		// Null or empty languages fall back to the single NAME_WORDGRAM_EXACT field; otherwise
		// there is one NAME_WORDGRAM_ field per language code.
		if (CollectionUtils.isEmpty(langs)) {
			fields.add("NAME_WORDGRAM_EXACT");
		} else {
			for (String lang : langs) {
				fields.add("NAME_WORDGRAM_" + lang);
			}
		}
		Query q = getWordGramWithConstrain(queries, fields);

		if (q != null) {
			q = POISearcher.getSchemaPlaceQueryBuilder()
					.getExtendRadiusFilteredQuery(q);
		}
		return q;
	}

	static boolean isValidNumberInBrand(String str) {
		// Accepts strings of at most two characters that are all digits. "7" and "24" pass, while
		// "7a" and "123" fail.
		if (str.length() <= 2) {
			for (int i = 0; i < str.length(); i++) {
				if (!Character.isDigit(str.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}

/*
 * Decides whether a place query names an airport and strips airport and terminal words from it.
 * understandQuery calls queryRewrite. queryRewrite runs recognizeTerminal over the context's token
 * understandings, requires an airport category or a terminal token, and drops airport-category
 * tokens, stop words and high-confidence terminal tokens. The remaining words feed an airport
 * wordgram query on the POI searcher, in the languages from getQueryLanguage. The static word sets
 * are filled once in the static block and only read afterwards; the other static methods probe the
 * AIRPORT_CODE field by term, prefix or tokenized query.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public class AirportQueryUnderstander implements QueryUnderstandable<Double> {

	public final static int AIRPORT_CATEGORY_ID = InsensitiveCategoryHelper.AIRPORT_CATEGORY;
	/**
	 * Looked up after lowercasing with Locale.ROOT, so entries must be lowercase.
	 */
	private static Set<String> AIRPORT_STOP_WORDS = new HashSet<String>();
	private static Collection<String> DEFAULT_LANG = Arrays.asList("ENG");
	private static Set<String> TERMINAL_WORDS = new HashSet<String>();
	private static Set<String> LOW_CONF_TERMINAL_NO_WORDS = new HashSet<String>();
	/**
	 * Union of both terminal sets, so it must be filled after them in the static block. It checks
	 * the word before a trailing digit, so "terminal2" and "t2" both match.
	 */
	private static Set<String> TERMINAL_NO_WORDS = new HashSet<String>();

	static {

		AIRPORT_STOP_WORDS.addAll(Arrays.asList("international", "int'l", "intl", "internacional", "internazionale",
				"internationale", "uluslararas\u0131"));
		AIRPORT_STOP_WORDS.addAll(Arrays.asList("di", "de"));

		TERMINAL_WORDS.addAll(Arrays.asList("terminal"));

		LOW_CONF_TERMINAL_NO_WORDS.addAll(Arrays.asList("t"));

		TERMINAL_NO_WORDS.addAll(TERMINAL_WORDS);
		TERMINAL_NO_WORDS.addAll(LOW_CONF_TERMINAL_NO_WORDS);
	}

	/**
	 * Returns a one-entry map, AIRPORT to 1.0, only when the rewritten query hits. Otherwise it
	 * returns null, not an empty map: when there is no airport or terminal signal, when the
	 * rewrite leaves no words (e.g. only an airport-category token plus "terminal 5"), when
	 * nothing hits, or when an IOException is swallowed.
	 */
	@Override
	public Map<String, Double> understandQuery(PlaceSearchRequest request,
			PlaceSearchContext context) {

		String targetQuery = queryRewrite(request, context);
		if (targetQuery == null || targetQuery.isEmpty()) {
			return null;
		}

		Collection<String> langs = getQueryLanguage(request);

		try {
			Query airportQuery = POISearcher
					.getSchemaPlaceQueryBuilder()
					.getAirportWordgramQuery(
							Arrays.asList(new String[] { targetQuery }), langs,
							null);

			// if there has hit:
			if (SearcherFactory.getPoiSearcher().hasHit(airportQuery)) {
				Map<String, Double> cateUnderstandings = new HashMap<String, Double>();
				cateUnderstandings.put("AIRPORT", 1.0D);
				return cateUnderstandings;
			}
		} catch (IOException e) {

		}
		return null;
	}

	/**
	 * Check if the query contains airport or not
	 * 
	 * @param queryTokenUnderstandings
	 * @return
	 */
	public static boolean containsAirport(
			List<QueryTokenUnderstanding> queryTokenUnderstandings) {

		// A null list gives false; tokens with a null category list are skipped.
		if (queryTokenUnderstandings != null) {
			for (QueryTokenUnderstanding queryTokenUnderstanding : queryTokenUnderstandings) {
				if (queryTokenUnderstanding.getCategoryIdList() != null
						&& queryTokenUnderstanding.getCategoryIdList()
								.contains(
										AIRPORT_CATEGORY_ID)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Recognize the terminal.
	 * 
	 * @param qTokenList
	 * @return
	 */
	public static List<QueryTokenUnderstanding> recognizeTerminal(
			List<QueryTokenUnderstanding> qTokenList) {
		// A recognized terminal word without a number is merged with a following one-character
		// token. For example, "terminal","B" becomes one new understanding with token "terminal B"
		// and TerminalToken("terminal","B"). The merged object is built fresh with only token and
		// terminalToken set. Every other understanding is reused and has its terminalToken field
		// overwritten, so the input objects are mutated. qTokenList must not be null.
		List<QueryTokenUnderstanding> qTokenListWithTerminal = new ArrayList<QueryTokenUnderstanding>();

		for (int i = 0; i < qTokenList.size(); i++) {
			QueryTokenUnderstanding curUnderstanding = qTokenList.get(i);

			TerminalToken terminalToken = recognizeTerminalToken(curUnderstanding
					.getToken());

			if (terminalToken != TerminalToken.NOT_TERMINAL_TOKEN
					&& StringUtils.isEmpty(terminalToken.getTerminalNo())) {
				// need to check the next token
				if (i + 1 < qTokenList.size()
						&& qTokenList.get(i + 1).getToken().length() == 1) {
					TerminalToken nextTerminalToken = new TerminalToken(
							curUnderstanding.token, qTokenList.get(i + 1)
									.getToken());

					QueryTokenUnderstanding mergedQueryTokenUnderstanding = new QueryTokenUnderstanding();
					mergedQueryTokenUnderstanding.token = curUnderstanding.token
							+ " " + qTokenList.get(i + 1).getToken();
					mergedQueryTokenUnderstanding.terminalToken = nextTerminalToken;

					qTokenListWithTerminal.add(mergedQueryTokenUnderstanding);

					// Skips the next token, which was consumed by the merge.
					i++;
					continue;
				}

			}

			// Reached also when the following token is longer than one character, e.g.
			// "terminal","north"; the token keeps its number-less terminal token.
			curUnderstanding.terminalToken = terminalToken;
			qTokenListWithTerminal.add(curUnderstanding);
		}

		return qTokenListWithTerminal;

	}

	/**
	 * Recognize the terminal token from the query.
	 * 
	 * @param query
	 * @return
	 */
	public static TerminalToken recognizeTerminal(String query) {

		// Returns only the first terminal token found. A number-less one is paired with the next
		// token when that token is one character long. Because tokenize uppercases, "JFK T4"
		// yields token "T4", which recognizeTerminalToken turns into ("t","4").
		List<String> tokens = tokenize(query);
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);

			TerminalToken terminalToken = recognizeTerminalToken(token);

			if (terminalToken != TerminalToken.NOT_TERMINAL_TOKEN) {
				if (StringUtils.isEmpty(terminalToken.getTerminalNo())) {

					if (i + 1 < tokens.size()
							&& tokens.get(i + 1).length() == 1) {
						return new TerminalToken(token, tokens.get(i + 1));
					}
				}
				return terminalToken;
			}

		}

		return TerminalToken.NOT_TERMINAL_TOKEN;
	}

	/**
	 * A token counts only if isHighConfTerminalToken accepts it, so a bare low-confidence "t" does
	 * not make this true. The list must not be null.
	 */
	public static boolean hasTerminalToken(
			List<QueryTokenUnderstanding> queryTokenUnderstandings) {

		for (QueryTokenUnderstanding queryTokenUnderstanding : queryTokenUnderstandings) {

			if (isHighConfTerminalToken(queryTokenUnderstanding.terminalToken)) {
				return true;
			}

		}

		return false;

	}

	public static TerminalToken getTerminalToken(
			List<QueryTokenUnderstanding> queryTokenUnderstandings) {

		for (QueryTokenUnderstanding queryTokenUnderstanding : queryTokenUnderstandings) {

			if (isHighConfTerminalToken(queryTokenUnderstanding.terminalToken)) {
				return queryTokenUnderstanding.terminalToken;
			}

		}

		return TerminalToken.NOT_TERMINAL_TOKEN;
	}

	/**
	 * A null token gives false; otherwise true only for the default terminal token or a token
	 * carrying a terminal number.
	 */
	public static boolean isHighConfTerminalToken(TerminalToken terminalToken) {

		return terminalToken != null
				&& (terminalToken == TerminalToken.DEFAULT_TERMINAL_TOKEN || StringUtils
						.isNotEmpty(terminalToken.getTerminalNo()));

	}

	/**
	 * Check if it's stop word airport.
	 * 
	 * @param token
	 * @return
	 */
	private static boolean isStopword(String token) {

		return AIRPORT_STOP_WORDS.contains(token.toLowerCase(Locale.ROOT));
	}

	/**
	 * The checks run in order: exact terminal word, exact low-confidence word, then a word
	 * followed by one trailing digit. Only the last character is taken as the number, so "t5"
	 * gives ("t","5"), while "terminal12" fails because "terminal1" is not in the set.
	 * One-character tokens such as "5" never reach the digit branch.
	 */
	private static TerminalToken recognizeTerminalToken(String token) {
		if (TERMINAL_WORDS.contains(token.toLowerCase(Locale.ROOT))) {
			return TerminalToken.DEFAULT_TERMINAL_TOKEN;
		} else if (LOW_CONF_TERMINAL_NO_WORDS.contains(token
				.toLowerCase(Locale.ROOT))) {
			return TerminalToken.DEFAULT_LOW_CONF_TERMINAL_TOKEN;
		} else if (token.length() > 1
				&& Character.isDigit(token.charAt(token.length() - 1))) {
			String maybeTerminalNolWord = token.substring(0, token.length() - 1)
					.trim().toLowerCase(Locale.ROOT);
			if (TERMINAL_NO_WORDS.contains(maybeTerminalNolWord)) {
				return new TerminalToken(maybeTerminalNolWord,
						String.valueOf(token.charAt(token.length() - 1)));
			}
		}

		return TerminalToken.NOT_TERMINAL_TOKEN;

	}

	/**
	 * Rewrite the query for airport: drops airport category tokens, stop words
	 * and high confidence terminal tokens. Returns null if the query has
	 * neither airport category nor terminal token.
	 * 
	 * @param request
	 * @param context
	 * @return
	 */
	public static String queryRewrite(PlaceSearchRequest request,
			PlaceSearchContext context) {
		// This call overwrites terminalToken on the understandings held by the context.
		List<QueryTokenUnderstanding> qTokenList = recognizeTerminal(context
				.getQueryIdentifier().getQueryTokenUnderstanding());
		// if there has neither airport category info nor terminal token, no rewrite.
		if (!containsAirport(qTokenList) && !hasTerminalToken(qTokenList)) {
			// A null return means "no airport signal", unlike an empty string, which means every
			// word was stripped.
			return null;
		}

		// For example, "heathrow","international","airport"(airport category),"terminal","5"
		// becomes "heathrow". A bare "t" is low confidence and stays in the output.
		StringBuffer airportWords = new StringBuffer();
		for (QueryTokenUnderstanding queryTokenUnderstanding : qTokenList) {
			// skip the tokens of airport category.

			if (queryTokenUnderstanding.getCategoryIdList() != null
					&& !queryTokenUnderstanding.getCategoryIdList().isEmpty()
					&& queryTokenUnderstanding.getCategoryIdList().contains(
							AIRPORT_CATEGORY_ID)) {
				continue;
			}

			if (isStopword(queryTokenUnderstanding.getToken())) {
				continue;
			}

			if (isHighConfTerminalToken(queryTokenUnderstanding.terminalToken)) {
				continue;
			}

			airportWords.append(queryTokenUnderstanding.getToken()).append(" ");
		}

		return airportWords.toString().trim();

	}

	/**
	 * Get language for the query.
	 * 
	 * @param request
	 * @return
	 */
	public static Collection<String> getQueryLanguage(PlaceSearchRequest request) {
		// In the NA region the languages come from nearby states; elsewhere they come from nearby
		// countries, if any. ENG is used whenever the helper returns null or no country is found.
		Collection<String> lang = null;
		if (Region.NA == Region.getCurrentRegion()) {
			Collection<State> nearByStates = SearcherFactory.getAdminSearcher()
					.getNearByStates(
							new GeoCode(request.getSearchLat(), request
									.getSearchLon()));
			lang = PoiMultilangHelper.getLanguagesByCountryState(nearByStates);
		} else {
			Collection<ACCountry> countries = SearcherFactory.getAdminSearcher()
					.getNearByCountries(
							new GeoCode(request.getSearchLat(), request
									.getSearchLon()));
			if (CollectionUtils.isNotEmpty(countries)) {
				lang = PoiMultilangHelper.getLanguages(countries);
			}

		}
		return (lang != null) ? lang : DEFAULT_LANG;
	}

	/**
	 * Check if the query contains airport code or not
	 * 
	 * @param query
	 * @return
	 * @throws IOException
	 */
	public static boolean containAirportCode(String query) throws IOException {
		if (StringUtils.isBlank(query)) {
			return false;
		}
		// Tokens come back uppercase, and any single token equal to an AIRPORT_CODE term is enough
		// for a hit, since every clause is SHOULD.
		List<String> tokens = tokenize(query);
		BooleanQuery bq = new BooleanQuery();
		for (String token : tokens) {
			bq.add(new TermQuery(new Term("AIRPORT_CODE", token)),
					BooleanClause.Occur.SHOULD);
		}
		if (SearcherFactory.getPoiSearcher().hasHit(bq)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check if the query is prefix of a valid airport code
	 * 
	 * @param query
	 * @return
	 * @throws IOException
	 */
	public static boolean isPrefixAirportCode(String query) throws IOException {
		if (StringUtils.isBlank(query)) {
			return false;
		}
		
		// Uppercasing means only uppercase index terms can match; e.g. "jf" is a prefix of "JFK".
		if(SearcherFactory.getPoiSearcher().hasHit(
				new PrefixQuery(
						new Term("AIRPORT_CODE",
								query.toUpperCase(Locale.ROOT))))){
			return true;
		}else{
			return false;
		}
		
	}
	

	/**
	 * Check if the query is a valid airport code
	 * 
	 * @param query
	 * @return
	 * @throws IOException
	 */
	public static boolean isAirportCode(String query) throws IOException {
		if (StringUtils.isBlank(query)) {
			return false;
		}

		// The whole query is one exact term and is not tokenized, so "JFK airport" does not match
		// "JFK".
		if (SearcherFactory.getPoiSearcher().hitNum(
				new TermQuery(new Term(
						"AIRPORT_CODE", query
								.toUpperCase(Locale.ROOT)))) > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The input is uppercased first, so every token is uppercase; recognizeTerminalToken and
	 * isStopword lowercase again before their lookups. An IOException yields an empty list, so
	 * callers simply loop zero times.
	 */
	private static List<String> tokenize(String query) {
		query = query.toUpperCase(Locale.ROOT);
		List<String> tokens = null;
		try {
			if (Region.is(Region.CN)) {
				tokens = TokenUtility.getTokens("ALIAS", query,
						ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
			} else {
				tokens = TokenUtility.getTokens(new StandardTokenizer(
						Version.LUCENE_45, new StringReader(query)));
			}
		} catch (IOException e) {
			tokens = Collections.emptyList();
		}
		return tokens;
	}
}

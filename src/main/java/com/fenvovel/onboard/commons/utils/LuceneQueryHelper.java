/*
 * Builds Lucene queries for address, place and autosuggest searches from user text. Free-text
 * methods split the input on whitespace, rejoin and escape it, then hand it to a multi-field or
 * single-field query parser. Some of them append a trailing wildcard so the last word can match as
 * a prefix. Term-level methods run text through an analyzer via TokenUtility and wrap the joined
 * or first token in term, prefix or fuzzy queries, while collection overloads OR one such query
 * per input. The builders for a single city, county, locality, state, postal code or street field
 * analyze through getTermsBySchema and return null when analysis yields no term. All methods are
 * static and share only constants.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.commons.analyzers.MetaPhoneAnalyzer;
import com.fenvovel.onboard.commons.analyzers.WordGramAnalyzer;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.onboard.search.places.commands.utils.PlaceQueryCacheHelper;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public class LuceneQueryHelper {

    /**
     * The wildcard is appended after QueryParser.escape, so it stays unescaped and the parser
     * turns the last word into a prefix query.
     */
    private final static String STAR = "*";

    /**
     * Maximum edit distance passed to FuzzyQuery by createFuzzyQuery, so the joined term may
     * differ from an indexed term by one edit.
     */
    private final static int FUZZY_LEN = 1;
    private final static int FUZZY_PREFIX_LEN = 1;

    /**
     * Returns a MUST-wrapped clause over the whitespace-split query, in which every token must
     * match in at least one of fieldNames. With close false, only the boosted full-word query is
     * added. With close true, that query is ORed with a copy whose last word is a prefix, so "main
     * st" also matches "main street" through "st*". A query with no tokens gives an empty
     * BooleanQuery.
     */
    public static BooleanQuery createAllFieldQuery(final String queryString , final String[] fieldNames, final Analyzer analyzer, boolean close) throws ParseException, IOException {
        BooleanQuery bQuery = new BooleanQuery();

        // Only whitespace splitting happens here. The real analysis is left to the parser's
        // analyzer, so token boundaries here are whitespace boundaries.
        TokenStream ts = new Analyzer.TokenStreamComponents(new WhitespaceTokenizer(Version.LUCENE_45, new StringReader(queryString))).getTokenStream();
        List<String> tokens = TokenUtility.getTokens(ts);

        // drop an empty trailing token and treat the query as not closed
        if (tokens.size() > 1 && close && tokens.get(tokens.size()-1).length() <= 0) {
            tokens.remove(tokens.size()-1);
            close = false;
        }

        if (tokens.size() == 0) {
            return bQuery;
        }

        // Rejoining with single spaces collapses runs of whitespace, so "main   st" becomes "main
        // st".
        StringBuilder sb = new StringBuilder();
        for(String token : tokens) {
            sb.append(token).append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        String refQuery = sb.toString();

        MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_45, fieldNames, analyzer);
        // AND means each token must be found, and MultiFieldQueryParser lets each token match in
        // any one of the listed fields.
        parser.setDefaultOperator(QueryParser.Operator.AND);
        // Escaping makes query syntax characters in user text, such as colons, quotes or
        // parentheses, literal instead of operators.
        String escaped = QueryParser.escape(refQuery);
        Query query = parser.parse(escaped);
        // The full-word query gets double weight, so documents matching whole words rank above
        // those matching only the prefix form.
        query.setBoost(2.0f);
        if (!close) {
            bQuery.add(query, BooleanClause.Occur.MUST);
            return bQuery;
        }
        if (close) {
            escaped += STAR;
        }
        // Parsed from the same escaped text plus the wildcard, so it differs from query only in
        // its last word.
        Query queryClose = parser.parse(escaped);
        BooleanQuery queryTemp = new BooleanQuery();
        queryTemp.add(query, BooleanClause.Occur.SHOULD);
        queryTemp.add(queryClose, BooleanClause.Occur.SHOULD);
        bQuery.add(queryTemp, BooleanClause.Occur.MUST);
        return bQuery;
    }

    /**
     * Autosuggest variant that treats the final word as still being typed. If the raw text ends
     * with a space, or close is true, it returns just the boosted full-word query. Otherwise the
     * full query is ORed with a last-token query, built one of two ways by length. A last token no
     * longer than the region policy's skip limit for this mode needs the preceding words over
     * fieldNames and itself as a prefix over lastTokenfieldNames. A longer last token
     * prefix-matches over fieldNames.
     */
    public static BooleanQuery createAllFieldQueryLastTokenSpecial(String queryString, SearchMode mode,
            String[] fieldNames, String[] lastTokenfieldNames, Analyzer analyzer, boolean close) throws ParseException,
            IOException {
        // Checked on the raw string before tokenizing, because whitespace splitting drops the
        // trailing space that marks the last word as complete.
        boolean isQueryNotEndWithSpace = !StringUtils.endsWith(queryString, " ");
        BooleanQuery bQuery = new BooleanQuery();
        if (StringUtils.isEmpty(queryString)) {
            return bQuery;
        }
        TokenStream ts = new Analyzer.TokenStreamComponents(new WhitespaceTokenizer(Version.LUCENE_45,
                new StringReader(queryString))).getTokenStream();
        List<String> tokens = TokenUtility.getTokens(ts);
        if (tokens.size() == 0) {
            return bQuery;
        }
        String lastToken = tokens.get(tokens.size() - 1);
        // Same single-space rejoin as createAllFieldQuery, done here with StringUtils.join.
        String refQuery = StringUtils.join(tokens, ' ');
        MultiFieldQueryParser parser = new AutoSuggestMultiFieldQueryParser(Version.LUCENE_45, fieldNames, analyzer,
                mode);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        try {
            String escaped = QueryParser.escape(refQuery);
            Query query = parser.parse(escaped);
            query.setBoost(2.0f);
            BooleanQuery queryTemp = new BooleanQuery();
            queryTemp.add(query, BooleanClause.Occur.SHOULD);
            // In this case the returned object is queryTemp itself, holding the full query as its
            // only SHOULD clause, not wrapped in bQuery.
            if (!isQueryNotEndWithSpace || close) {
                return queryTemp;
            }
            Query lastTokenQuery = null;
            List<String> queryList = null;
            // For "main s" the head is "main" and the last token is "s". With one token, the head
            // is that token too, so the head clause and the prefix clause both apply to the same
            // word.
            if (tokens.size() > 1) {
                queryList = tokens.subList(0, tokens.size() - 1);
            } else {
                queryList = tokens;
            }
            String escapedHead = QueryParser.escape(StringUtils.join(queryList, ' '));
            // Example with a limit of 2 for the current region and mode: "main st" takes this
            // split branch. "main str" falls to the else branch and becomes "main str*" across
            // fieldNames.
            if (lastToken.length() <= PolicyFactory.getPolicy(Region.getCurrentRegion())
                    .getLastTokenSkipCharLimit(mode)) {
                BooleanQuery queryLastToken = new BooleanQuery();
                queryLastToken.add(parser.parse(escapedHead), BooleanClause.Occur.MUST);
                // A second parser is needed because MultiFieldQueryParser takes its fields at
                // construction, and the last token searches lastTokenfieldNames instead.
                parser = new AutoSuggestMultiFieldQueryParser(Version.LUCENE_45, lastTokenfieldNames, analyzer, mode);
                parser.setDefaultOperator(QueryParser.Operator.AND);
                escaped = QueryParser.escape(lastToken) + STAR;
                queryLastToken.add(parser.parse(escaped), BooleanClause.Occur.MUST);
                lastTokenQuery = queryLastToken;
            } else {
                // escaped still holds the whole escaped query here, so only its last word becomes
                // a prefix.
                lastTokenQuery = parser.parse(escaped + STAR);
            }
            queryTemp.add(lastTokenQuery, BooleanClause.Occur.SHOULD);
            bQuery.add(queryTemp, BooleanClause.Occur.MUST);
            return bQuery;
        } catch (ParseException e) {
            return bQuery;
        }

    }

    /**
     * OR variant in which any token may match in any field. The last token is always a prefix
     * because the wildcard is appended unconditionally, so "north main" becomes "north main*".
     */
    public static Query createAllFieldORQuery(final String queryString , final String[] fieldNames, final Analyzer analyzer) throws ParseException, IOException {
        TokenStream ts = new Analyzer.TokenStreamComponents(new WhitespaceTokenizer(Version.LUCENE_45, new StringReader(queryString))).getTokenStream();
        List<String> tokens = TokenUtility.getTokens(ts);
        StringBuilder sb = new StringBuilder();
        for(String token : tokens) {
            sb.append(token).append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        String refQuery = sb.toString();

        MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_45, fieldNames, analyzer);
        parser.setDefaultOperator(QueryParser.Operator.OR);
        refQuery = QueryParser.escape(refQuery);
        return parser.parse(refQuery + STAR);
    }

    /**
     * The text is parsed unescaped, so any query syntax in it takes effect. Chinese in the set
     * selects the Chinese name analyzer whatever other languages are present; otherwise a
     * WordGramAnalyzer for the whole set is used.
     */
    public static Query createWordgramQuery(final String queryText, final Set<Language> langauges, final String fieldName) throws ParseException {
        Analyzer analyzer;
        if (langauges.contains(Language.CHINESE)) {
            analyzer = ChineseEntityAnalyzer.getChineseNameAnalyzer(false, true);
        } else {
            analyzer = new WordGramAnalyzer(langauges);
        }
        QueryParser queryParser = new QueryParser(Version.LUCENE_45, fieldName, analyzer);
        Query query = queryParser.parse(queryText);

        // if BooleanQuery ,should all be must
        if (query instanceof BooleanQuery) {
            BooleanQuery bQ = (BooleanQuery) query;
            // Only top-level clauses are switched, and nested boolean clauses keep their occur. A
            // single-term result is not a BooleanQuery and is returned unchanged.
            for (BooleanClause bc : bQ.getClauses()) {
                bc.setOccur(BooleanClause.Occur.MUST);
            }
        }
        return query;
    }

    /**
     * The analyzed tokens are joined back with single spaces into one term, so the whole value
     * must equal one indexed term.
     */
    public static Query createExactQuery(final String queryText, final String fieldName) throws IOException {
        List<String> tokens = TokenUtility.getTokens(fieldName, queryText, new ExactAnalyzer());
        return new TermQuery(new Term(fieldName, StringUtils.join(tokens, " ")));
    }

    /**
     * Collection overloads like this one OR one query per string, so any single match is enough.
     * An empty collection gives an empty BooleanQuery that matches nothing.
     */
    public static Query createExactQuery(final Collection<String> queryText, final String fieldName) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createExactQuery(query, fieldName), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Same single-term shape as createExactQuery, but the tokens come from MetaPhoneAnalyzer.
     */
    public static Query createMetaPhoneQuery(final String queryText, final String fieldName) throws IOException {
        List<String> tokens = TokenUtility.getTokens(fieldName, queryText, new MetaPhoneAnalyzer());
        return new TermQuery(new Term(fieldName, StringUtils.join(tokens, " ")));
    }

    public static Query createMetaPhoneQuery(final Collection<String> queryText, final String fieldName) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createMetaPhoneQuery(query, fieldName), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Always analyzes with a new ExactAnalyzer; the next overload lets the caller choose the
     * analyzer.
     */
    public static Query createExactPrefixQuery(final Collection<String> queryText, final String fieldName) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createExactPrefixQuery(query, fieldName, new ExactAnalyzer()), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    public static Query createExactPrefixQuery(final Collection<String> queryText, final String fieldName, final Analyzer analyzer) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createExactPrefixQuery(query, fieldName, analyzer), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * PrefixQuery on the joined tokens, so "main st" matches any indexed term starting with "main
     * st", such as "main street".
     */
    public static Query createExactPrefixQuery(final String queryText, final String fieldName, final Analyzer analyzer) throws IOException {
        List<String> tokens = TokenUtility.getTokens(fieldName, queryText, analyzer);
        return new PrefixQuery(new Term(fieldName, StringUtils.join(tokens, " ")));
    }

    /**
     * Same analysis and joining as createExactPrefixQuery, but the whole joined term must match.
     */
    public static Query createExactTermQuery(final String queryText, final String fieldName, final Analyzer analyzer) throws IOException {
        List<String> tokens = TokenUtility.getTokens(fieldName, queryText, analyzer);
        return new TermQuery(new Term(fieldName, StringUtils.join(tokens, " ")));
    }

    /**
     * Text is only lowercased, not analyzed, so it must equal a lowercase indexed term exactly.
     */
    public static Query createKeywordQuery(final Collection<String> queryText, final String fieldName) {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(new TermQuery(new Term(fieldName, StringUtils.lowerCase(query))), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Each enum constant's name(), exactly as declared, is used as the term text.
     */
    public static Query createImportanceQuery(final Collection<PoiImportance> queryText, final String fieldName) {
        BooleanQuery result = new BooleanQuery();
        for (PoiImportance query: queryText) {
            result.add(new TermQuery(new Term(fieldName, query.name())), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Geohash cells nest by prefix, so a PrefixQuery on a cell matches every longer geohash inside
     * it, for example "wx4g" matches "wx4g0q".
     */
    public static Query createGeohashQuery(final Collection<String> geohashs, final String fieldName) {
        BooleanQuery result = new BooleanQuery();
        for(String geohash: geohashs) {
            result.add(new PrefixQuery(new Term(fieldName, geohash)), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Exact term matches on the admin geohash field, so indexed values must have the same length
     * as the given cells.
     */
    public static Query createAdminGeohashQuery(final Collection<String> geohashs) {
        BooleanQuery result = new BooleanQuery();
        for(String geohash: geohashs) {
            result.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash)), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * ConstantScoreQuery gives every geohash hit the same score, so location narrows results
     * without reordering them by term statistics.
     */
    public static Query createPoiGeohashQuery(final Collection<String> geohashs) {
        BooleanQuery result = new BooleanQuery();
        for(String geohash: geohashs) {
            result.add(new TermQuery(new Term("GEOHASH", geohash)), BooleanClause.Occur.SHOULD);
        }
        return new ConstantScoreQuery(result);
    }

    /**
     * The filter comes from PlaceQueryCacheHelper. Wrapping it in ConstantScoreQuery lets it sit
     * in a boolean query as a clause that scores all matches equally.
     */
    public static Query createPoiGeohashFilterQuery(final Collection<String> geohashs) {
        Filter filter = PlaceQueryCacheHelper.getGeohashLocationCacheFilter(geohashs);
        return new ConstantScoreQuery(filter);
    }

    /**
     * Cells of five or more characters must match exactly, and shorter ones match as prefixes, so
     * "wx4g0" is a term but "wx4g" a prefix. The CachingWrapperFilter's per-segment cache lives in
     * the returned object, so it helps only when that same query is reused.
     */
    public static Query createStreetGeohashFilterQuery(final Collection<String> geohashs) {
        BooleanQuery result = new BooleanQuery();
        for (String geohash : geohashs) {
            if(geohash.length()>=5) {
                result.add(new TermQuery(new Term("street_geohash", geohash)), BooleanClause.Occur.SHOULD);
            } else {
                result.add(new PrefixQuery(new Term("street_geohash", geohash)), BooleanClause.Occur.SHOULD);
            }
        }
        return new ConstantScoreQuery(new CachingWrapperFilter(new QueryWrapperFilter(result)));
    }

    /**
     * Same clause rules as createStreetGeohashFilterQuery, but returns a plain constant-score
     * query without the filter cache.
     */
    public static Query createStreetGeohashQuery(final Collection<String> geohashs) {
        BooleanQuery result = new BooleanQuery();
        for (String geohash : geohashs) {
            if(geohash.length()>=5) {
                result.add(new TermQuery(new Term("street_geohash", geohash)), BooleanClause.Occur.SHOULD);
            } else {
                result.add(new PrefixQuery(new Term("street_geohash", geohash)), BooleanClause.Occur.SHOULD);
            }
        }
        return new ConstantScoreQuery(result);
    }

    /**
     * As in createWordgramQuery, the text is parsed unescaped and Chinese selects the Chinese name
     * analyzer.
     */
    public static Query createWordgramPartialQuery(final String queryText, final Set<Language> langauges, final String fieldName) throws ParseException {
        Analyzer analyzer;
        if (langauges.contains(Language.CHINESE)) {
            analyzer = ChineseEntityAnalyzer.getChineseNameAnalyzer(false, true);
        } else {
            analyzer = new WordGramAnalyzer(langauges);
        }
        QueryParser queryParser = new QueryParser(Version.LUCENE_45, fieldName, analyzer);
        Query query = queryParser.parse(queryText);
        // if BooleanQuery, at least match half clause
        if (query instanceof BooleanQuery) {
            BooleanQuery bQ = (BooleanQuery) query;
            BooleanClause[] clauses = bQ.getClauses();
            if (clauses != null && clauses.length > 0) {
                // (n+1)/2 rounds up, so 5 clauses need 3, 4 need 2 and 1 needs 1. The minimum
                // counts only SHOULD clauses, which the classic parser's default OR operator
                // produces.
                bQ.setMinimumNumberShouldMatch((clauses.length + 1) / 2);
            }
        }
        return query;
    }

    /**
     * Each analyzed token becomes a SHOULD term, and the number that must match scales with the
     * token count.
     */
    public static Query createTrigramQuery(final String queryText, final String fieldName, final Analyzer analyzer) throws IOException {
        List<String> queryList = TokenUtility.getTokens(fieldName, queryText, analyzer);
        BooleanQuery result = new BooleanQuery();
        Term term;
        for (String text : queryList) {
            term = new Term(fieldName, text);
            result.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }
        // Above 7 tokens two may miss, so 8 need 6 and 10 need 8. With 5 to 7 tokens one may miss,
        // so 6 need 5. With 1 to 4 tokens half must match rounded up, so both 4 and 3 need 2. With
        // no tokens no minimum is set and the empty query matches nothing.
        if (queryList.size() > 7) {
            result.setMinimumNumberShouldMatch(queryList.size() - 2);
        } else if (queryList.size() > 4) {
            result.setMinimumNumberShouldMatch(queryList.size() - 1);
        } else if (queryList.size() > 0) {
            result.setMinimumNumberShouldMatch((queryList.size() + 1) / 2);
        }
        return result;
    }

    /**
     * ORs one createWordgramQuery per string, and within each one all top-level clauses are still
     * required.
     */
    public static Query createWordgramQuery(final Collection<String> queryText, final Set<Language> langauges, final String fieldName) throws ParseException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createWordgramQuery(query, langauges, fieldName), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Returns BooleanQuery rather than Query, unlike the other collection overloads.
     */
    public static BooleanQuery createRemoveSpecialCharQuery(final Collection<String> queryText, final String fieldName) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createRemoveSpecialCharQuery(query, fieldName), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * Same analysis and single joined term as createExactQuery.
     */
    public static Query createRemoveSpecialCharQuery(final String queryText, final String fieldName) throws IOException {
        List<String> tokens = TokenUtility.getTokens(fieldName, queryText, new ExactAnalyzer());
        return new TermQuery(new Term(fieldName, StringUtils.join(tokens, " ")));
    }

    public static Query createFuzzyQuery(final Collection<String> queryText, final String fieldName) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(createFuzzyQuery(query, fieldName), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

    /**
     * The edit distance applies to the whole joined string, not per word. This FuzzyQuery
     * constructor fixes no prefix, so even the first character may differ, and "maim st" matches
     * "main st".
     */
    private static Query createFuzzyQuery(final String queryText, final String fieldName) throws IOException {
        List<String> tokens = TokenUtility.getTokens(fieldName, queryText, new ExactAnalyzer());
        return new FuzzyQuery(new Term(fieldName, StringUtils.join(tokens, " ")), FUZZY_LEN);
    }

    /**
     * No analysis is done, so case and spacing must match the indexed term exactly.
     */
    public static Query createTermQuery(final String queryText, final String fieldName) throws IOException {
        return new TermQuery(new Term(fieldName,queryText));
    }

    /**
     * occur applies to every clause: MUST requires all values, SHOULD any of them, MUST_NOT
     * excludes them. A query made only of MUST_NOT clauses matches nothing on its own.
     */
    public static Query createTermQuery(final Collection<String> queryText, final String fieldName, BooleanClause.Occur occur) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for(String query : queryText){
            result.add(new TermQuery(new Term(fieldName, query)), occur);
        }
        return result;
    }

    /**
     * Adds one SHOULD clause per language on that language's variant of fieldName, using the first
     * analyzed term for that field. Every language gets a clause, whatever getValueByLanguage
     * returned.
     */
    public static Query buildExactQueryInMultiLang(String fieldName,String queryStr,List<String> langs, String queryAnalyzerKey){
        BooleanQuery booleanQuery = new BooleanQuery();
        String value = null;
        for(String lang: langs){
            value = getValueByLanguage(fieldName, queryStr, lang ,queryAnalyzerKey);
            booleanQuery.add(new TermQuery(new Term(AddressSchema.getFieldName(fieldName, lang), value)),
                BooleanClause.Occur.SHOULD);
        }
        return booleanQuery;
    }

    /**
     * Only the first analyzed term is used. Null is returned when analysis throws or yields no
     * terms, so callers must check for null before combining the query.
     */
    public static Query buildExactCityQuery(String cityStr, String queryAnalyzerKey) {
        String field = AddressSchema.STR_INDEXED_CITY_EXACT.getField();
        List<String> terms = null;
        try {
            terms = getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new TermQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * Same as buildExactCityQuery, on the exact county field.
     */
    public static Query buildExactCountyQuery(String cityStr, String queryAnalyzerKey) {
        String field = AddressSchema.STR_INDEXED_COUNTY_EXACT.getField();
        List<String> terms = null;
        try {
            terms = getTermsBySchema(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), cityStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new TermQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * Same as buildExactCityQuery, on the exact locality field.
     */
    public static Query buildExactLocalityQuery(String localityStr, String queryAnalyzerKey){
        String field = AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField();
        List<String> terms = null;
        try {
            terms = getTermsBySchema(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), localityStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new TermQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * RichStateNameUtil expands the state text into query names, and each name's first analyzed
     * term becomes a SHOULD clause. An IOException stops the loop but keeps clauses already added,
     * and null is returned when none were added.
     */
    public static Query buildExactStateQuery(String stateStr, String queryAnalyzerKey){
        BooleanQuery result = new BooleanQuery();
        List<String> terms = null;
        try {
            List<String> stateList = RichStateNameUtil.getInstance().getQueryNames(stateStr);
            for(String stateQueryNname: stateList){
                terms = getTermsBySchema(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), stateQueryNname ,queryAnalyzerKey);
                if (terms.size() > 0) {
                   result.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), terms.get(0))),
                       BooleanClause.Occur.SHOULD);
                }
            }
        } catch (IOException e) {
        }
        if(result.getClauses()!=null && result.getClauses().length >0){
            return result;
        }
        return null;
    }

    /**
     * Same first-term rule as buildExactCityQuery, applied to the postal code field.
     */
    public static Query buildExactPostalCodeQuery(String postalCode, String queryAnalyzerKey) {
        String field = AddressSchema.STR_INDEXED_POSTALCODE.getField();
        List<String> terms = null;
        try {
            terms = getTermsBySchema(AddressSchema.STR_INDEXED_POSTALCODE.getField(), postalCode, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new TermQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * Prefix match on the SZM variant of the street field, using the first analyzed term. Returns
     * null when analysis fails or yields nothing.
     */
    public static Query buildPrefixStreetSZMQuery(String streetStr,String queryAnalyzerKey){
        String field = AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET);
        List<String> terms = null;
        try {
            terms = getTermsBySchema(field, streetStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new PrefixQuery(new Term(field, terms.get(0)));
        }
    }


    /**
     * Same as buildPrefixStreetSZMQuery, on the xstreet field.
     */
    public static Query buildPrefixXstreetSZMQuery(String streetStr,String queryAnalyzerKey){
        String field = AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_XSTREET);
        List<String> terms = null;
        try {
            terms = getTermsBySchema(field, streetStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new PrefixQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * Prefix match on the exact state field. Unlike buildExactStateQuery, it does not expand the
     * text through RichStateNameUtil.
     */
    public static Query buildPrefixStateQueryExact(String queryStr,String queryAnalyzerKey){
        String field = AddressSchema.STR_INDEXED_STATE_EXACT.getField();
        List<String> terms = null;
        try {
            terms = getTermsBySchema(field, queryStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new PrefixQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * A partial postal code matches every indexed code that starts with its first analyzed term.
     */
    public static Query buildPrefixPostalCodeQuery(String queryStr,String queryAnalyzerKey){
        String field = AddressSchema.STR_INDEXED_POSTALCODE.getField();
        List<String> terms = null;
        try {
            terms = getTermsBySchema(field, queryStr, queryAnalyzerKey);
        } catch (IOException e) {
            return null;
        }
        if (terms.size() <= 0) {
            return null;
        } else {
            return new PrefixQuery(new Term(field, terms.get(0)));
        }
    }

    /**
     * Unlike the sibling builders, an IOException from analysis propagates to the caller instead
     * of becoming null.
     */
    public static Query buildPrefixCityQueryExact(String queryStr,String queryAnalyzerKey) throws IOException{
        String field = AddressSchema.STR_INDEXED_CITY_EXACT.getField();
        List<String> terms = getTermsBySchema(field, queryStr, queryAnalyzerKey);
        if (terms.size() <= 0) {
            return null;
        }
        return new PrefixQuery(new Term(field, terms.get(0)));
    }

    /**
     * Analyzes against the language-specific field name and returns its first term. If analysis
     * throws, the stack trace is printed and the initial value is returned, the same as when no
     * terms come back.
     */
    public static String getValueByLanguage(String fieldName,String queryStr,String lang, String queryAnalyzerKey){
        String value = "";
        List<String> terms = null;
        try {
            terms = getTermsBySchema(AddressSchema.getFieldName(fieldName, lang), queryStr, queryAnalyzerKey);
        } catch (IOException e) {
           e.printStackTrace();
        }
        // terms is still null after an IOException, and isNotEmpty treats null as empty.
        if (CollectionUtils.isNotEmpty(terms) && terms.size() > 0) {
            value = terms.get(0);
        }
        return value;
    }

    /**
     * The key selects the query analyzer through UnifiedAnalyzerHelper. All the build* methods
     * here reach analysis through this method, directly or through getValueByLanguage.
     */
    public static List<String> getTermsBySchema(String fieldName, String fieldValue, String key)
        throws IOException {
        return TokenUtility.getTokens(fieldName, fieldValue, UnifiedAnalyzerHelper.getQueryAnalyzer(key));
    }


    /**
     * Adds one fuzzy clause, allowing one edit, per language with a non-empty value. In the CN
     * region any character may differ; elsewhere the first character must match, so "nain" matches
     * "main" only in CN. If every value is empty, the result has no clauses and matches nothing.
     */
    public static Query buildFuzzyQueryInMultiLang(String fieldName,String queryStr,List<String> langs, String queryAnalyzerKey){
        String value = null;
        BooleanQuery booleanQuery = new BooleanQuery();
        for(String lang: langs){
            value = getValueByLanguage(fieldName, queryStr, lang,queryAnalyzerKey);
            if(StringUtils.isEmpty(value)){
            	continue;
            }
            else{
            	if(Region.is(Region.CN)){
            		booleanQuery.add(new FuzzyQuery(new Term(AddressSchema.getFieldName(fieldName, lang), value), 1),
                            BooleanClause.Occur.SHOULD);
            	}
            	else{
            		booleanQuery.add(new FuzzyQuery(new Term(AddressSchema.getFieldName(fieldName, lang), value), 1,1),
                            BooleanClause.Occur.SHOULD);
            	}
            }
        }
        return booleanQuery;
    }

    /**
     * Languages whose value is empty are skipped, and each remaining one adds a PrefixQuery on its
     * language field.
     */
    public static Query buildPrefixQueryInMultiLang(String fieldName,String queryStr,List<String> langs, String queryAnalyzerKey){
        String value = null;
        BooleanQuery booleanQuery = new BooleanQuery();
        for(String lang: langs){
            value = getValueByLanguage(fieldName, queryStr, lang,queryAnalyzerKey);
            if(StringUtils.isEmpty(value)){
                continue;
            }
            else{
                    booleanQuery.add(new PrefixQuery(new Term(AddressSchema.getFieldName(fieldName, lang), value)),
                        BooleanClause.Occur.SHOULD);
            }
        }
        return booleanQuery;
    }

    /**
     * Behaves like the Occur overload called with SHOULD.
     */
    public static Query createTermQuery(final Collection<String> queryText, final String fieldName) throws IOException {
        BooleanQuery result = new BooleanQuery();
        for (String query: queryText) {
            result.add(new TermQuery(new Term(fieldName, query)), BooleanClause.Occur.SHOULD);
        }
        return result;
    }

}

/*
 * Builds Lucene 4.5 queries from raw strings for search and autosuggest. The free-text methods
 * split input on whitespace, escape it and parse it across several fields, combining an exact
 * clause boosted by 2 with a trailing-wildcard clause. The name methods run each name through an
 * analyzer and turn the joined tokens into one term, prefix or fuzzy query, and their collection
 * overloads OR the per-name queries with SHOULD clauses. The gram methods set a minimum number of
 * matching clauses. The address methods run the region's query analyzer and keep only the first
 * token. All methods are static and share no state.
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
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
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
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public class LuceneQueryHelper {

    /**
     * Appended after escaping, so it is the only live wildcard; any asterisks the user typed were
     * already escaped to literals.
     */
    private static final String STAR = "*";

    /**
     * Maximum edit distance for every FuzzyQuery built here.
     */
    private static final int FUZZY_LEN = 1;

    /**
     * Leading characters that must match exactly in the non-CN branch of
     * buildFuzzyQueryInMultiLang.
     */
    private static final int FUZZY_PREFIX_LEN = 1;

    public static BooleanQuery createAllFieldQuery(String queryStr, String[] fields, Analyzer analyzer)
            throws ParseException, IOException {
        // Cleared only when a trailing empty token is dropped, which leaves STAR off the second
        // parse.
        boolean star = true;

        BooleanQuery resultQuery = new BooleanQuery();
        WhitespaceTokenizer wt = new WhitespaceTokenizer(Version.LUCENE_45, new StringReader(queryStr));
        Analyzer.TokenStreamComponents tsc = new Analyzer.TokenStreamComponents(wt);
        TokenStream ts = tsc.getTokenStream();
        // Splitting is on whitespace only, so punctuation stays inside tokens.
        List<String> tokens = TokenUtility.getTokens(ts);

        // A lone empty token is not dropped here, so in that case tSize stays 1 and star stays on.
        if (tokens.size() > 1 && star && tokens.get(tokens.size() - 1).length() <= 0) {
            tokens.remove(tokens.size() - 1);
            star = false;
        }

        int tSize = tokens.size();
        if (tSize == 0) {
            return resultQuery;
        }

        // Rejoining with single spaces collapses runs of whitespace: "  main   st " becomes "main
        // st".
        StringBuilder sb = new StringBuilder();
        for (String t : tokens) {
            sb.append(t).append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        String queryPattern = sb.toString();

        MultiFieldQueryParser queryParser = new MultiFieldQueryParser(Version.LUCENE_45, fields, analyzer);
        // AND makes every token required, each matching in at least one of the fields.
        queryParser.setDefaultOperator(QueryParser.Operator.AND);
        // Escaping stops quotes, colons and similar characters in user input from acting as query
        // operators.
        String finalStr = QueryParser.escape(queryPattern);
        Query phraseQuery = queryParser.parse(finalStr);
        // Whole-word matches rank above the prefix clause, which matches them as well.
        phraseQuery.setBoost(2.0f);

        if (star) {
            finalStr += STAR;
        }
        Query prefixQuery = queryParser.parse(finalStr);

        BooleanQuery bq = new BooleanQuery();
        bq.add(phraseQuery, BooleanClause.Occur.SHOULD);
        // Both clauses are SHOULD, so either one is enough. For "main st" the result is (main AND
        // st)^2 OR (main AND st*).
        bq.add(prefixQuery, BooleanClause.Occur.SHOULD);

        // resultQuery ends up with one MUST clause; with no tokens it was returned earlier with no
        // clauses.
        resultQuery.add(bq, BooleanClause.Occur.MUST);

        return resultQuery;
    }

    /**
     * Works like createAllFieldQuery, but parses with AutoSuggestMultiFieldQueryParser for the
     * given mode. How the wildcard clause is built depends on the length of the last token.
     */
    public static BooleanQuery createAllFieldQueryLastTokenSpecial(String queryStr, SearchMode mode, String[] fields, String[] lastTokenFields, Analyzer analyzer, boolean pattern)
            throws ParseException, IOException {
        boolean star = true;
        String firstPart = null;
        String lastToken = null;
        // A trailing space on the raw string means the last word is finished, so no prefix clause
        // is built.
        if (org.apache.commons.lang.StringUtils.endsWith(queryStr, " ")) {
            star = false;
        }
        BooleanQuery resultQuery = new BooleanQuery();
        // null or "" returns a query with no clauses. A string of only spaces gets past this check
        // and is caught by the token count below.
        if (org.apache.commons.lang.StringUtils.isEmpty(queryStr)) {
            return resultQuery;
        }
        WhitespaceTokenizer wt = new WhitespaceTokenizer(Version.LUCENE_45, new StringReader(queryStr));
        Analyzer.TokenStreamComponents tsc = new Analyzer.TokenStreamComponents(wt);
        TokenStream ts = tsc.getTokenStream();
        List<String> tokens = TokenUtility.getTokens(ts);
        // all tokens pattern
        int tSize = tokens.size();
        if (tSize == 0) {
            return resultQuery;
        }
        lastToken = tokens.get(tokens.size() - 1);
        // Tokens are rejoined with single spaces, which collapses repeated whitespace.
        String finalStr = org.apache.commons.lang.StringUtils.join(tokens, ' ');

        AutoSuggestMultiFieldQueryParser queryParser = new AutoSuggestMultiFieldQueryParser(Version.LUCENE_45, fields, analyzer, mode);
        queryParser.setDefaultOperator(QueryParser.Operator.AND);
        String completeFinalStr = QueryParser.escape(finalStr);
        Query phraseQuery = queryParser.parse(completeFinalStr);
        phraseQuery.setBoost(2.0f);
        BooleanQuery rel = new BooleanQuery();
        Query prefix = null;
        rel.add(phraseQuery, BooleanClause.Occur.SHOULD);
        // When star is false or pattern is true, rel is returned directly, holding only the
        // boosted clause, with no MUST wrapper.
        if (star && !pattern) {
            prefix = null;
            List<String> leftTokens = null;
            // With a single token, leftTokens is that token itself. The short-token branch then
            // requires it both as a whole term in fields and as a prefix in lastTokenFields.
            if (tokens.size() > 1) {
                leftTokens = tokens.subList(0, tokens.size() - 1);
            } else {
                leftTokens = tokens;
            }
            firstPart = org.apache.commons.lang.StringUtils.join(leftTokens, ' ');
            String fistPartStrWithSymbol = QueryParser.escape(firstPart);
            // The limit comes from the policy for the current region and the given mode, not from
            // any argument.
            int lastTokenSkipCharLimit = PolicyFactory.getPolicy(Region.getCurrentRegion()).getLastTokenSkipCharLimit(mode);
            // Example with a limit of 2: "main st" becomes main (on fields) AND st* (on
            // lastTokenFields). "main str" has a 3-character last token, takes the else branch and
            // becomes main AND str* on fields.
            if (lastToken.length() <= lastTokenSkipCharLimit) {
                // short last token: match the leading tokens, and the last token as prefix on its own fields
                BooleanQuery partQuery = new BooleanQuery();
                Query firstPartQuery = queryParser.parse(fistPartStrWithSymbol);
                partQuery.add(firstPartQuery, BooleanClause.Occur.MUST);
                AutoSuggestMultiFieldQueryParser queryPartParser = new AutoSuggestMultiFieldQueryParser(Version.LUCENE_45, lastTokenFields, analyzer, mode);
                queryPartParser.setDefaultOperator(QueryParser.Operator.AND);
                String lastTokenStrWithSymbol = QueryParser.escape(lastToken);
                // Escaping before appending STAR keeps the wildcard active while special
                // characters in the token stay literal.
                Query prefixQuery = queryPartParser.parse(lastTokenStrWithSymbol + STAR);
                partQuery.add(prefixQuery, BooleanClause.Occur.MUST);
                prefix = partQuery;
            } else {
                prefix = null;
                // completeFinalStr is already escaped, so only the appended STAR acts as a
                // wildcard.
                String returnPair = completeFinalStr + STAR;
                Query prefixQuery = queryParser.parse(returnPair);
                prefix = prefixQuery;
            }
            rel.add(prefix, BooleanClause.Occur.SHOULD);
            // One required clause, satisfied by either the boosted exact query or the prefix
            // query.
            resultQuery.add(rel, BooleanClause.Occur.MUST);
            return resultQuery;

        } else {
            return rel;
        }
    }

    /**
     * Builds a query where the words of queryStr are in OR relation,
     * with the whole string used as a prefix.
     */
    public static Query createAllFieldORQuery(String queryStr, String[] fields, Analyzer analyzer)
            throws ParseException, IOException {
        // Unlike createAllFieldQuery, there is no empty-token or trailing-space handling, and STAR
        // is always appended.
        WhitespaceTokenizer wt = new WhitespaceTokenizer(Version.LUCENE_45, new StringReader(queryStr));
        Analyzer.TokenStreamComponents tsc = new Analyzer.TokenStreamComponents(wt);
        TokenStream ts = tsc.getTokenStream();
        List<String> tokens = TokenUtility.getTokens(ts);

        StringBuilder sb = new StringBuilder();
        for (String t : tokens) {
            sb.append(t).append(" ");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        String queryPattern = sb.toString();

        MultiFieldQueryParser queryParser = new MultiFieldQueryParser(Version.LUCENE_45, fields, analyzer);
        // OR makes each token optional: "main st" becomes main OR st* across all fields.
        queryParser.setDefaultOperator(QueryParser.Operator.OR);
        String finalStr = QueryParser.escape(queryPattern);

        finalStr += STAR;
        Query prefixQuery = queryParser.parse(finalStr);

        return prefixQuery;
    }

    /**
     * @param wordGramLanguages the languages that word gram concerns
     */
    public static Query createWordgramQuery(String queryStr, Set<Language> wordGramLanguages, String field) throws ParseException {
        Analyzer analyzer = null;
        // CHINESE anywhere in the set selects the Chinese analyzer and the other languages are
        // ignored; otherwise WordGramAnalyzer receives the whole set.
        if (wordGramLanguages.contains(Language.CHINESE)) {
            analyzer = ChineseEntityAnalyzer.getChineseNameAnalyzer(false, true);
        } else {
            analyzer = new WordGramAnalyzer(wordGramLanguages);
        }
        QueryParser queryParser = new QueryParser(Version.LUCENE_45, field, analyzer);
        // queryStr is parsed unescaped, so any query syntax in it takes effect.
        Query q = queryParser.parse(queryStr);
        // Only top-level clauses become MUST, so every gram the analyzer produced must match. A
        // single-term result is not a BooleanQuery and is returned unchanged.
        if (q instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) q;
            BooleanClause[] clauses = bq.getClauses();
            for (BooleanClause c : clauses) {
                c.setOccur(BooleanClause.Occur.MUST);
            }
        }
        return q;
    }

    public static Query createExactQuery(String name, String indexField) throws IOException {
        // ExactAnalyzer tokens are joined with single spaces into one term, so this matches only
        // when indexField holds that whole string as a single indexed term.
        List<String> tokens = TokenUtility.getTokens(indexField, name, new ExactAnalyzer());
        Term t = new Term(indexField, StringUtils.join(tokens, " "));
        Query q = new TermQuery(t);
        return q;
    }

    public static Query createExactQuery(Collection<String> oboNames, final String indexField) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            Query q = createExactQuery(name, indexField);
            // SHOULD means any one name is enough; an empty collection gives a query with no
            // clauses.
            bq.add(q, BooleanClause.Occur.SHOULD);
        }

        return bq;
    }

    public static Query createMetaPhoneQuery(String name, String indexField) throws IOException {
        // Uses the same single-term scheme as createExactQuery, but the tokens come from
        // MetaPhoneAnalyzer.
        List<String> tokens = TokenUtility.getTokens(indexField, name, new MetaPhoneAnalyzer());
        Term t = new Term(indexField, StringUtils.join(tokens, " "));
        Query q = new TermQuery(t);
        return q;
    }

    public static Query createMetaPhoneQuery(Collection<String> oboNames, final String indexField) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            Query q = createMetaPhoneQuery(name, indexField);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static Query createExactPrefixQuery(Collection<String> oboNames, final String indexField) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            // Each name goes through ExactAnalyzer; the three-argument overload lets callers
            // choose the analyzer.
            Query q = createExactPrefixQuery(name, indexField, new ExactAnalyzer());
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static Query createExactPrefixQuery(String name, String indexField, Analyzer analyzer) throws IOException {
        List<String> tokens = TokenUtility.getTokens(indexField, name, analyzer);
        Term t = new Term(indexField, StringUtils.join(tokens, " "));
        // Matches indexed terms that start with the joined token string.
        return new PrefixQuery(t);
    }

    public static Query createExactTermQuery(String name, String indexField, Analyzer analyzer) throws IOException {
        List<String> tokens = TokenUtility.getTokens(indexField, name, analyzer);
        Term t = new Term(indexField, StringUtils.join(tokens, " "));
        // Same as createExactPrefixQuery, but the whole term must match.
        return new TermQuery(t);
    }

    /**
     * Convert a list of string to a query of keyword field
     */
    public static Query createKeywordQuery(Collection<String> strs, String indexField) {
        BooleanQuery bq = new BooleanQuery();
        for (String str : strs) {
            // Lowercased without an analyzer, so the field must hold lowercased, unsplit values.
            Term t = new Term(indexField, StringUtils.lowerCase(str));
            Query q = new TermQuery(t);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static Query createImportanceQuery(Collection<PoiImportance> importances, String indexField) {
        BooleanQuery bq = new BooleanQuery();
        for (PoiImportance importance : importances) {
            // The enum constant's name is used as the term text.
            Term t = new Term(indexField, importance.name());
            Query q = new TermQuery(t);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static Query createNontrivialQuery() {
        BooleanQuery bq = new BooleanQuery();
        for (PoiImportance importance : PoiImportance.values()) {
            // Field names are fixed, unlike in createImportanceQuery. Every PoiImportance constant
            // is added, so a document with any importance value matches.
            Term t = new Term("IMPORTANCE", importance.name());
            Query q = new TermQuery(t);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }

        // handle the brand name
        Term t = new Term("BRANDTAG", "");
        // ORed with the importance clauses, so either kind of clause alone is enough for a match.
        Query q = new PrefixQuery(t);
        bq.add(q, BooleanClause.Occur.SHOULD);

        return bq;
    }

    public static Query createGeohashQuery(List<String> geohashList, String schema) {
        BooleanQuery bq = new BooleanQuery();
        for (String gh : geohashList) {
            Term t = new Term(schema, gh);
            // PrefixQuery, so a short geohash in the list matches every indexed hash that starts
            // with it.
            Query q = new PrefixQuery(t);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static Query createPoiGeohashQuery(Collection<String> geohashList) {
        BooleanQuery bq = new BooleanQuery();
        for (String gh : geohashList) {
            Term t = new Term("GEOHASH", gh);
            // Exact geohash terms only, on the fixed GEOHASH field.
            Query q = new TermQuery(t);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        // ConstantScoreQuery gives every match the same score, so these clauses filter without
        // weighting results.
        return new ConstantScoreQuery(bq);
    }

    /**
     * @param wordGramLanguages the languages that word gram concerns
     */
    public static Query createWordgramPartialQuery(String queryStr, Set<Language> wordGramLanguages, String field) throws ParseException {
        Analyzer analyzer = null;
        if (wordGramLanguages.contains(Language.CHINESE)) {
            analyzer = ChineseEntityAnalyzer.getChineseNameAnalyzer(false, true);
        } else {
            analyzer = new WordGramAnalyzer(wordGramLanguages);
        }
        QueryParser queryParser = new QueryParser(Version.LUCENE_45, field, analyzer);
        Query q = queryParser.parse(queryStr);
        if (q instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) q;
            BooleanClause[] clauses = bq.getClauses();
            if (null != clauses && clauses.length > 0) {
                // Half the clauses, rounded up, must match: 1 needs 1, 4 need 2, 5 need 3. A
                // single-term result is not a BooleanQuery and is left unchanged.
                bq.setMinimumNumberShouldMatch((clauses.length + 1) / 2);
            }
        }
        return q;
    }

    /**
     * Create query for a gram index field, requiring most of the tokens to match.
     */
    public static Query createTrigramQuery(String name, final String indexField, final Analyzer analyzer) throws IOException {
        List<String> tokens = TokenUtility.getTokens(indexField, name, analyzer);
        BooleanQuery bq = new BooleanQuery();
        // Each token becomes its own SHOULD clause. A repeated token gives repeated clauses, all
        // satisfied by the same term.
        for (String token : tokens) {
            Term t = new Term(indexField, token);
            Query q = new TermQuery(t);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        // Thresholds: 10 tokens need 8, 6 need 5, 4 need 2, 3 need 2 and 1 needs 1. With no tokens
        // the query has no clauses.
        if (tokens.size() > 7) {
            bq.setMinimumNumberShouldMatch(tokens.size() - 2);
        } else if (tokens.size() > 4) {
            bq.setMinimumNumberShouldMatch(tokens.size() - 1);
        } else if (tokens.size() > 0) {
            bq.setMinimumNumberShouldMatch((tokens.size() + 1) / 2);
        }
        return bq;
    }

    /**
     * @param wordGramLanguages the languages that word gram concerns
     */
    public static Query createWordgramQuery(Collection<String> oboNames, Set<Language> wordGramLanguages, String field) throws ParseException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            // Within one name all grams are required (createWordgramQuery), while across names any
            // one name is enough.
            Query q = createWordgramQuery(name, wordGramLanguages, field);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static BooleanQuery createRemoveSpecialCharQuery(Collection<String> oboNames, final String indexField) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            Query q = createRemoveSpecialCharQuery(name, indexField);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    public static Query createRemoveSpecialCharQuery(String name, String indexField) throws IOException {
        // Built the same way as createExactQuery: ExactAnalyzer tokens joined into one term.
        List<String> tokens = TokenUtility.getTokens(indexField, name, new ExactAnalyzer());
        Term t = new Term(indexField, StringUtils.join(tokens, " "));
        Query q = new TermQuery(t);
        return q;
    }

    public static Query createFuzzyQuery(Collection<String> oboNames, final String indexField) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            Query q = createFuzzyQuery(name, indexField);
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    private static Query createFuzzyQuery(String name, final String indexField) throws IOException {
        List<String> tokens = TokenUtility.getTokens(indexField, name, new ExactAnalyzer());
        Term t = new Term(indexField, StringUtils.join(tokens, " "));
        // One edit is allowed across the whole joined string, not per token.
        Query q = new FuzzyQuery(t, FUZZY_LEN);
        return q;
    }

    /* Create term query */
    public static Query createTermQuery(String name, final String indexField) throws IOException {
        // No analysis is done, so name must already be in its indexed form.
        Term t = new Term(indexField, name);
        return new TermQuery(t);
    }

    /* Create term query */
    public static Query createTermQuery(Collection<String> oboNames, final String indexField, BooleanClause.Occur occurFlag) throws IOException {
        BooleanQuery bq = new BooleanQuery();
        for (String name : oboNames) {
            Term t = new Term(indexField, name);
            Query q = new TermQuery(t);
            // The caller's flag applies to every clause: MUST requires all names, SHOULD any one.
            bq.add(q, occurFlag);
        }
        return bq;
    }

    public static Query buildExactQueryInMultiLang(String fieldName, String name, List<String> flts, String region) {
        BooleanQuery bq = new BooleanQuery();
        for (String flt : flts) {
            // Each flt selects a language-specific field through AddressSchema.getFieldName.
            String fn = AddressSchema.getFieldName(fieldName, flt);
            // A clause is added even when getValueByLanguage returns an empty string, whereas the
            // fuzzy and prefix variants skip such languages.
            Query q = new TermQuery(new Term(fn, getValueByLanguage(fieldName, name, flt, region)));
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }


    public static Query buildExactCityQuery(String queryStr, String analyzerKey) {
        List<String> queryCities;
        try {
            // analyzerKey is passed on as the region that selects the query analyzer.
            queryCities = getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), queryStr, analyzerKey);
            // Only the first token is used, so later words of queryStr are ignored.
            if (queryCities.size() > 0) {
                return new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), queryCities.get(0)));
            }
        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildExactStateQuery(String queryStr, String analyzerKey) {
        List<String> queryState;
        try {
            queryState = getTermsBySchema(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), queryStr, analyzerKey);

            if (queryState.size() > 0) {
                return new TermQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), queryState.get(0)));
            }
        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildExactPostalCodeQuery(String queryStr, String analyzerKey) {
        List<String> queryZipcode;
        try {
            queryZipcode = getTermsBySchema(AddressSchema.STR_INDEXED_POSTALCODE.getField(), queryStr, analyzerKey);
            if (queryZipcode.size() > 0) {
                return new TermQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), queryZipcode.get(0)));
            }
        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildPrefixStreetSZMQuery(String queryStr, String analyzerKey) {
        // The field name comes from AddressSchema.getFieldName_SZM for the street field, and the
        // first token becomes the prefix.
        String szmFieldName = AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_STREET);
        List<String> queryStreets;

        try {
            queryStreets = getTermsBySchema(szmFieldName, queryStr, analyzerKey);

            if (queryStreets.size() > 0) {
                return new PrefixQuery(new Term(szmFieldName, queryStreets.get(0)));
            }

        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildPrefixXstreetSZMQuery(String queryStr, String analyzerKey) {
        // Same as buildPrefixStreetSZMQuery, but on the cross-street field.
        String szmFieldNameXstreet = AddressSchema.getFieldName_SZM(AddressSchema.STR_INDEXED_XSTREET);
        List<String> queryXstreet;
        try {
            queryXstreet = getTermsBySchema(szmFieldNameXstreet, queryStr, analyzerKey);

            if (queryXstreet.size() > 0) {
                return new PrefixQuery(new Term(szmFieldNameXstreet, queryXstreet.get(0)));
            }
        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildPrefixStateQueryExact(String queryStr, String analyzerKey) {
        List<String> queryState;
        try {
            queryState = getTermsBySchema(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), queryStr, analyzerKey);
            if (queryState.size() > 0) {
                return new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), queryState.get(0)));
            }
        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildPrefixPostalCodeQuery(String queryStr, String analyzerKey) {
        List<String> queryZipcode;
        try {
            queryZipcode = getTermsBySchema(AddressSchema.STR_INDEXED_POSTALCODE.getField(), queryStr, analyzerKey);
            if (queryZipcode.size() > 0) {
                return new PrefixQuery(new Term(AddressSchema.STR_INDEXED_POSTALCODE.getField(), queryZipcode.get(0)));
            }
        } catch (IOException e) {

        }
        return null;
    }

    public static Query buildPrefixCityQueryExact(String queryStr, String analyzerKey) throws IOException {
        List<String> queryCities;
        // Unlike the other build methods, an IOException here propagates to the caller; null still
        // means no tokens.
        if ((queryCities = getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), queryStr, analyzerKey)).size() > 0) {
            return new PrefixQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), queryCities.get(0)));
        }
        return null;
    }

    public static String getValueByLanguage(String fieldName, String name, String language, String region) {
        String fn = AddressSchema.getFieldName(fieldName, language);
        List<String> values = null;
        String value = "";
        try {
            // On IOException the stack trace is printed and values stays null, so "" is returned.
            values = TokenUtility.getTokens(fn, name, UnifiedAnalyzerHelper.getQueryAnalyzer(region));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (CollectionUtils.isNotEmpty(values) && values.size() > 0) {
            // Only the first token is returned.
            value = values.get(0);
        }
        return value;
    }

    public static List<String> getTermsBySchema(String schema, String queryStr, String region)
            throws IOException {
        // schema is passed as the field name under which queryStr is tokenized by the region's
        // query analyzer.
        List<String> queryCitydList = TokenUtility.getTokens(schema, queryStr, UnifiedAnalyzerHelper.getQueryAnalyzer(region));
        return queryCitydList;
    }

    public static Query buildFuzzyQueryInMultiLang(String fieldName, String name, List<String> flts, String region) {
        BooleanQuery bq = new BooleanQuery();
        for (String flt : flts) {
            String value = getValueByLanguage(fieldName, name, flt, region);
            if (StringUtils.isEmpty(value)) {
                continue;
            }

            String fn = AddressSchema.getFieldName(fieldName, flt);

            // The branch is decided by Region.is(Region.CN), not by the region argument. The CN
            // branch uses FuzzyQuery's default prefix length of zero, so even the first character
            // may differ.
            if (Region.is(Region.CN)) {
                Query query = new FuzzyQuery(new Term(fn, value), FUZZY_LEN);
                bq.add(query, BooleanClause.Occur.SHOULD);

            } else {
                // Outside CN, the first FUZZY_PREFIX_LEN character must match exactly before the
                // one allowed edit.
                Query q = new FuzzyQuery(new Term(fn, value), FUZZY_LEN, FUZZY_PREFIX_LEN);
                bq.add(q, BooleanClause.Occur.SHOULD);
            }
        }
        return bq;
    }

    public static Query buildPrefixQueryInMultiLang(String fieldName, String name, List<String> flts, String region) {
        BooleanQuery bq = new BooleanQuery();
        for (String flt : flts) {
            String value = getValueByLanguage(fieldName, name, flt, region);
            // Languages with no token are skipped; if all are skipped the query has no clauses.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            String fn = AddressSchema.getFieldName(fieldName, flt);
            Query q = new PrefixQuery(new Term(fn, value));
            bq.add(q, BooleanClause.Occur.SHOULD);
        }
        return bq;
    }





}

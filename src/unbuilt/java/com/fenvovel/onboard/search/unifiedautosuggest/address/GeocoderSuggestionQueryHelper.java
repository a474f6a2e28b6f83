/*
 * Builds the Lucene queries used by address autosuggest. It covers admin areas (top admin entries,
 * city, county, locality, state, country), postal codes, streets, cross streets, door numbers and
 * multi-field street-plus-area input. Most keyword builders analyze the keyword with
 * LuceneQueryHelper.getTermsBySchema and turn only the first resulting term into a PrefixQuery.
 * Composite builders nest these in BooleanQuery trees of MUST and SHOULD clauses:
 * buildCrossStreetQuery requires both buildStreetQuery and buildXStreetQuery, and
 * buildGlobalCombinationQuery tries every split of the keyword into a city head and an area or zip
 * tail. All methods are static and keep no state beyond constants, but the region checks read the
 * process-wide Region setting.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.utils.AutoSuggestUtils;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.StreetSearcher;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestion;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldCollector;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public class GeocoderSuggestionQueryHelper {

    /**
     * Marker that isOnlyExact looks for in the languages collection; when it is present and the
     * keyword is short, street queries use exact matching with no prefix alternative.
     */
    private static final String               SZM_EXACT_MATCH                     = "SZM";

    /**
     * Inclusive keyword-length bound for the exact-only case: with the marker present, a
     * 3-character keyword is exact-only and a 4-character one is not.
     */
    private static final int                  SZM_EXACT_MATCH_LEN                 = 3;

    /**
     * Search rings for getAdminCenterQuery, innermost first; ring i is boosted by RADIUSES.length
     * - i, so the three rings get boosts 3, 2 and 1.
     */
    private static final double[]             RADIUSES                            = new double[] { 1d, 5d, 10d };

    /**
     * Hit count for getTopFieldCollector, which keeps only the best-sorted document.
     */
    private static final int                  TOP_ONE                             = 1;

    private static final String               DELIMITER                           = "_";

    private GeocoderSuggestionQueryHelper() {
    }

    /**
     * Return top city, county and locality names matching the keyword.
     *
     * @param keyword
     * @param geoCode
     * @param locales
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildTopAdminQuery(final String keyword, GeoCode geoCode, final List<ACCountry> locales, String lang)
            throws IOException {
        // Result is +top:Y +(city* | county* | locality*). If none of the three fields yields an
        // analyzed term, adminQuery has no clauses, and as a required clause it matches no
        // documents.
        BooleanQuery bq = new BooleanQuery();
        // Restricts hits to entries whose stored top flag is "Y".
        TermQuery topQuery = new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(), "Y"));

        BooleanQuery adminQuery = new BooleanQuery();
        // Add prefix query
        List<String> prefixViterbiOptions = LuceneQueryHelper.getTermsBySchema(
            AddressSchema.STR_INDEXED_CITY_EXACT.getField(), keyword, lang);

        // Only the first analyzed option becomes a prefix; the size check avoids get(0) on an
        // empty list.
        if (prefixViterbiOptions.size() > 0) {
            adminQuery.add(
                new PrefixQuery(new Term(
                    AddressSchema.STR_INDEXED_CITY_EXACT.getField(), prefixViterbiOptions
                            .get(0))),
                BooleanClause.Occur.SHOULD);
        }
        // The same variable is reused for each field; each field is analyzed separately because
        // analysis depends on the schema field.
        prefixViterbiOptions = LuceneQueryHelper.getTermsBySchema(
            AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), keyword, lang);
        if (prefixViterbiOptions.size() > 0) {
            adminQuery.add(
                new PrefixQuery(new Term(
                    AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), prefixViterbiOptions
                            .get(0))),
                BooleanClause.Occur.SHOULD);
        }

        prefixViterbiOptions = LuceneQueryHelper.getTermsBySchema(
            AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), keyword, lang);
        if (prefixViterbiOptions.size() > 0) {
            adminQuery.add(
                new PrefixQuery(new Term(
                    AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), prefixViterbiOptions
                            .get(0))),
                BooleanClause.Occur.SHOULD);
        }

        // Both parts are required, so a document must be a top entry and match at least one admin
        // prefix.
        bq.add(topQuery, BooleanClause.Occur.MUST);
        bq.add(adminQuery, BooleanClause.Occur.MUST);
        return bq;
    }

    /**
     * get city name with prefix query by the keyword.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildLocalCityQuery(final String keyword, GeoCode geoCode, final String lang) throws IOException {
        // City lookup is the same prefix-term query as the global city variant, run on the exact
        // city field.
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
    }

    /**
     * get zip name with prefix query by the keyword.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildLocalZipQuery(final String keyword, GeoCode geoCode, final String lang) throws IOException {
        // Postal codes go through the same analysis-then-prefix path as names, so the keyword is
        // analyzed for the postal-code field before prefixing.
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_POSTALCODE.getField());
    }

    /**
     * get name with prefix viterbi query by the keyword and the field name in schema.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @param term
     * @return
     * @throws IOException
     */
    private static BooleanQuery buildPrefixTermQuery(final String keyword, GeoCode geoCode,
                                                     final String lang, final String term) throws IOException {
        // With one MUST clause the result behaves like the bare prefix query; with no analyzed
        // term it has no clauses, and callers that add it as MUST then match nothing.
        BooleanQuery bq = new BooleanQuery();
        List<String> prefixViterbiOptions = LuceneQueryHelper.getTermsBySchema(term, keyword, lang);
        if (prefixViterbiOptions.size() > 0) {
            bq.add(new PrefixQuery(new Term(term, prefixViterbiOptions.get(0)))
                , BooleanClause.Occur.MUST);
        }
        return bq;
    }

    /**
     * create street query with the keyword in schema.
     *
     * @param keyword
     * @param languages
     * @param lang
     * @return
     * @throws ParseException
     * @throws IOException
     */
    public static Query buildStreetQuery(final String keyword, final Collection<String> languages, String lang)
            throws ParseException, IOException {
        // Picks the English street field when English is among the languages, else the default
        // exact street field.
        String field = getStreetField(languages);
        // Trimming keeps surrounding spaces out of the analyzed text; a null keyword stays null.
        String content = StringUtils.trim(keyword);

        Query prefixQuery = getPrefixQuery(field, content, lang);
        Query exactQuery = getExactQuery(field, content, lang);

        // The length test uses the untrimmed keyword, so with the marker present " ab " (length 4)
        // still gets the prefix-plus-exact query.
        if (isOnlyExact(languages, keyword)) {
            return exactQuery;
        }

        BooleanQuery bq = new BooleanQuery();

        // Both clauses are SHOULD, so a document matching the exact form also matches the prefix
        // form and gets the doubled exact score on top, ranking full-word matches above partial
        // ones.
        exactQuery.setBoost(2.0f);

        bq.add(prefixQuery, BooleanClause.Occur.SHOULD);
        bq.add(exactQuery, BooleanClause.Occur.SHOULD);
        return bq;
    }

    /**
     * create x street query with the keyword in schema.
     *
     * @param keyword
     * @param languages
     * @param geoCode
     * @param lang
     * @return
     * @throws ParseException
     * @throws IOException
     */
    public static Query buildXStreetQuery(final String keyword, final Collection<String> languages,
                                          GeoCode geoCode, String lang) throws ParseException,
            IOException {
        // Copies the languages into a list for getXStreetField, which always returns just the
        // cross-street exact field.
        List<String> fields = new ArrayList<String>(languages);
        List<String> xfields = getXStreetField(fields);
        BooleanQuery bq = new BooleanQuery();

        // Each cross-street field is required; with the single field from getXStreetField this is
        // one prefix-term clause.
        for (String field : xfields) {
            bq.add(buildPrefixTermQuery(keyword, geoCode, lang, field), BooleanClause.Occur.MUST);
        }
        return bq;
    }

    /**
     * create cross street query with the keyword in schema.
     *
     * @param tokens
     * @param languages
     * @param geoCode
     * @param lang
     * @return
     * @throws ParseException
     * @throws IOException
     */
    public static Query buildCrossStreetQuery(String tokens[], final Collection<String> languages, GeoCode geoCode, String lang)
            throws ParseException, IOException {
        BooleanQuery bq = new BooleanQuery();

        // tokens must have at least two entries: [0] is the main street, [1] the cross street;
        // both must match the same document.
        bq.add(buildStreetQuery(tokens[0], languages, lang), BooleanClause.Occur.MUST);
        // Only the cross-street text is trimmed here because buildStreetQuery trims its own input.
        String xStreetContent = StringUtils.trim(tokens[1]);
        bq.add(buildXStreetQuery(xStreetContent, languages, geoCode, lang), BooleanClause.Occur.MUST);
        return bq;
    }

    /**
     * Combines door-number terms with an optional street clause. The result is empty, and adds no
     * constraint, when the keyword is blank, no door range can be read from it, or the first
     * street token is not numeric.
     */
    public static Query buildDoorQuery(final String keyword, final List<StreetRegion> streetRegions,
                                       final String streetName,
                                       final Collection<String> languages, final int startLoc, final String lang)
            throws ParseException, IOException {
        BooleanQuery bq = new BooleanQuery();
        if (StringUtils.isBlank(keyword)) {
            return bq;
        }
        // getDoorRange may return null, which means no door number could be read; that case
        // returns the empty query.
        String[] tmpDoors = StreetSearcher.getDoorRange(keyword);
        if (tmpDoors == null) {
            return bq;
        }

        // Each candidate door value is a SHOULD term, so a document needs to match any one of
        // them.
        BooleanQuery doorQuery = new BooleanQuery();
        for (String tmp : tmpDoors) {
            doorQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(),
                tmp)), BooleanClause.Occur.SHOULD);
        }

        // items[0] is the numeric door part and items[1], when present, is the street text.
        final List<String> items = StreetSearcher.splitToStreetToken(streetName, keyword);

        if (items.size() < 1 || !StringUtils.isNumeric(items.get(0))) {
            return bq;
        }

        // A lone number restricts by door only; otherwise the street must match too.
        if (items.size() == 1) {
            bq.add(doorQuery, BooleanClause.Occur.MUST);
            return bq;
        } else {
            bq.add(doorQuery, BooleanClause.Occur.MUST);

            String streetContent = items.get(1);
            String content = StringUtils.trim(streetContent);
            String field = getStreetField(languages);

            Query streetQuery;
            String streetGramField = null;
            // Exact-only is decided from the full streetName, not from the split street text.
            if (isOnlyExact(languages, streetName)) {
                streetQuery = LuceneQueryBuilder.exactBuilder.build(field, content, lang);
            } else {
                streetQuery = LuceneQueryBuilder.prefixBuilder.build(field, streetContent, lang);
            }
            bq.add(streetQuery, BooleanClause.Occur.MUST);
        }

        return bq;
    }

    /**
     * get city and term by the keyword of global situation.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildGlobalCityQuery(final String keyword, final GeoCode geoCode, final String lang) throws IOException {
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
    }

    /**
     * get zip and term by the keyword of global situation.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildGlobalZipQuery(final String keyword, final GeoCode geoCode, final String lang)
            throws IOException {
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_POSTALCODE.getField());
    }

    /**
     * get zip type by request.
     *
     * @param request
     * @return
     */
    public static Query buildZipTypeQuery(final SuggestionRequest request) {
        // Chooses which indexed record types count as postal codes. A null request or no data
        // sources gives plain postal codes only. Both rich sources give rich, rich-lat and plain.
        // A single rich source gives that one plus plain. Every branch includes plain postal
        // codes.
        BooleanQuery zipTypeQuery = new BooleanQuery();
        if (null == request || CollectionUtils.isEmpty(request.getAddressDataSources())) {
            zipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                AddressSchema.STR_TYPE_POSTALCODE.getField())), BooleanClause.Occur.MUST);
            return zipTypeQuery;
        }
        // The combined check must come first; otherwise a request with both sources would stop at
        // one of the single-source branches.
        if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT) && request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
            zipTypeQuery.add(buildRichZipAndRichZipLatQuery(), BooleanClause.Occur.MUST);
        } else if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
            zipTypeQuery.add(buildRichZipQuery(), BooleanClause.Occur.MUST);
        } else if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
            zipTypeQuery.add(buildRichZipLatQuery(), BooleanClause.Occur.MUST);
        } else {
            zipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
                AddressSchema.STR_TYPE_POSTALCODE.getField())), BooleanClause.Occur.MUST);
        }

        return zipTypeQuery;
    }

    /**
     * get rich zip and rich_postalcode_lat.
     *
     * @return
     */
    public static Query buildRichZipLatQuery() {
        // Rich-lat and plain postal code types are alternatives; a document of either type
        // matches.
        BooleanQuery richZipTypeQuery = new BooleanQuery();
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())), BooleanClause.Occur.SHOULD);
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);

        return richZipTypeQuery;
    }

    /**
     * get rich postal code.
     *
     * @return
     */
    public static Query buildRichZipQuery() {
        // Rich and plain postal code types are alternatives.
        BooleanQuery richZipTypeQuery = new BooleanQuery();
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_RICH_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);

        return richZipTypeQuery;
    }

    /**
     * get rich post code, rich post code lat and post code
     *
     * @return
     */
    public static Query buildRichZipAndRichZipLatQuery() {
        // Any of the three postal-code types matches.
        BooleanQuery richZipTypeQuery = new BooleanQuery();
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_RICH_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())), BooleanClause.Occur.SHOULD);
        richZipTypeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_POSTALCODE.getField())), BooleanClause.Occur.SHOULD);

        return richZipTypeQuery;

    }

    /**
     * get city type query.
     *
     * @return
     */
    public static Query buildCityTypeQuery() {
        // Matches only documents whose indexed type is city.
        return new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
            AddressSchema.STR_TYPE_CITY.getField()));
    }

    /**
     * get state query with the keyword of global situation.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildGlobalStateQuery(final String keyword, final GeoCode geoCode, final String lang) throws IOException {
        // State lookup uses the same prefix-term path on the exact state field.
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_STATE_EXACT.getField());
    }

    /**
     * get global multi-combination query.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @param request
     * @return
     * @throws IOException
     */
    public static Query buildGlobalCombinationQuery(final String keyword, final GeoCode geoCode,
                                                    final String lang, final SuggestionRequest request) throws IOException {
        // Tries each split of the keyword into a city head and a tail. For "san jose ca": i=0
        // gives city "san" and tail "jose ca", i=1 gives city "san jose" and tail "ca". A
        // single-word keyword produces no split, and the query stays empty.
        BooleanQuery outQuery = new BooleanQuery();
        BooleanQuery cityBooleanQuery;
        // Splits on runs of whitespace; a null keyword throws here.
        String[] keywordSplit = keyword.split("\\s+");
        String firstText;
        String secondText;
        for (int i = 0; i < keywordSplit.length - 1; ++i) {
            cityBooleanQuery = new BooleanQuery();
            secondText = StringUtils.join(keywordSplit, " ", 0, i + 1);
            firstText = StringUtils.join(keywordSplit, " ", i + 1, keywordSplit.length);
            // City alternative: the head prefixes a city name, the document is of city type, and
            // the tail prefixes a country or state.
            cityBooleanQuery.add(buildGlobalCityQuery(secondText, geoCode, lang), BooleanClause.Occur.MUST);
            cityBooleanQuery.add(buildCityTypeQuery(), BooleanClause.Occur.MUST);

            BooleanQuery leftBooleanQuery = new BooleanQuery();
            leftBooleanQuery.add(buildGlobalCountryQuery(firstText, geoCode, lang), BooleanClause.Occur.SHOULD);
            leftBooleanQuery.add(buildGlobalStateQuery(firstText, geoCode, lang), BooleanClause.Occur.SHOULD);

            BooleanQuery leftZipBooleanQuery = new BooleanQuery();
            // Zip alternative: the head prefixes a city and the tail prefixes a postal code of an
            // accepted zip type.
            leftZipBooleanQuery.add(buildGlobalCityQuery(secondText, geoCode, lang), BooleanClause.Occur.MUST);
            leftZipBooleanQuery.add(buildGlobalZipQuery(firstText, geoCode, lang), BooleanClause.Occur.MUST);
            leftZipBooleanQuery.add(buildZipTypeQuery(request), BooleanClause.Occur.MUST);

            BooleanQuery cityAndLeftBooleanQuery = new BooleanQuery();
            cityAndLeftBooleanQuery.add(cityBooleanQuery, BooleanClause.Occur.MUST);
            cityAndLeftBooleanQuery.add(leftBooleanQuery, BooleanClause.Occur.MUST);
            // Every split adds both alternatives as SHOULD, so any split that fits one pattern is
            // enough.
            outQuery.add(cityAndLeftBooleanQuery, BooleanClause.Occur.SHOULD);
            outQuery.add(leftZipBooleanQuery, BooleanClause.Occur.SHOULD);

        }

        return outQuery;
    }

    /**
     * Matches the request's own country and the context countries. request and context must be
     * non-null. ISO2 names are lowercased before matching.
     */
    public static Query buildCountryQuery(final SuggestionRequest request, final SuggestionContext context) {
        BooleanQuery bq = new BooleanQuery();

        ACCountry ctry = null;
        if (null != request.getLocationContext()) {
            ctry = request.getLocationContext().getAcCountry();
        }

        if (ctry != null) {
            bq.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), ctry
                    .getIso2Name().toLowerCase())), BooleanClause.Occur.SHOULD);
            // The boost applies to the whole boolean query, including context countries added
            // below, and only when the request supplies a country.
            bq.setBoost(3.0f);
        }

        if (CollectionUtils.isNotEmpty(context.getCountries())) {
            for (ACCountry c : context.getCountries()) {
                // Skips the request country so it isn't added twice; when ctry is null, equals is
                // false and every context country is added.
                if (!c.equals(ctry)) {
                    bq.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                        c.getIso2Name().toLowerCase())), BooleanClause.Occur.SHOULD);
                }
            }
        }
        return bq;
    }

    /**
     * get global country query with the keyword of global situation.
     *
     * @param keyword
     * @param geoCode
     * @param lang
     * @return
     * @throws IOException
     */
    public static Query buildGlobalCountryQuery(final String keyword, final GeoCode geoCode,
                                                final String lang) throws IOException {
        // Three SHOULD alternatives. The first is an exact ISO2 term when the keyword parses as a
        // country name or code. The other two are a prefix term and an exact term on the first
        // analyzed form of the keyword.
        BooleanQuery bq = new BooleanQuery();
        // parse runs up to three times on the same keyword; the null checks keep a failed parse or
        // a missing ISO2 name from adding a clause.
        if (ACCountry.parse(keyword) != null && ACCountry.parse(keyword).getIso2Name() != null) {
            String name = ACCountry.parse(keyword).getIso2Name();
            bq.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), name.toLowerCase())),
                BooleanClause.Occur.SHOULD);
        }

        // Add prefix query
        List<String> prefixViterbiOptions = LuceneQueryHelper.getTermsBySchema(
            AddressSchema.STR_INDEXED_COUNTRY.getField(), keyword, lang);
        if (prefixViterbiOptions.size() > 0) {
            bq.add(
                new PrefixQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                    prefixViterbiOptions.get(0))),
                BooleanClause.Occur.SHOULD);

            // The exact term beside the prefix makes whole-word country matches score higher than
            // partial ones.
            bq.add(
                new TermQuery(new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(),
                    prefixViterbiOptions.get(0))),
                BooleanClause.Occur.SHOULD);
        }
        return bq;
    }

    /**
     * Builds the admin-area query by region. In CN or TW it works from Chinese-analyzed tokens or
     * structured areas; elsewhere it runs a single all-fields query on the one-line admin text.
     */
    public static Query getAdminAllFieldsSuggestionQuery(final GeoAdminArea area, final String lang)
            throws ParseException,
            IOException {

        BooleanQuery bq = new BooleanQuery();
        // Region is process-wide, so the branch depends on deployment rather than on the request.
        if (isAsianRegion()) {
            if (area.isEmpty()) {
                // When the area reports empty, the one-line text is tokenized with the Chinese
                // name analyzer, and every token must match city, state or locality.
                List<String> tokens = TokenUtility.getTokens(
                    AddressSchema.STR_INDEXED_CITY_EXACT.getField(), area.getAdminOneline(),
                    ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                for (String token : tokens) {
                    bq.add(LuceneQueryHelper.createAllFieldQuery(token,
                        new String[] { AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                            AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                            AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField() }, getAnalyzer(lang)),
                        BooleanClause.Occur.MUST);
                }
            } else {
                // Otherwise the structured areas must match, and a known center only raises the
                // score of nearby documents without filtering them.
                bq.add(getAdminMatchQuery(area.getAreas(), lang), BooleanClause.Occur.MUST);
                if (area.hasCenter()) {
                    bq.add(getAdminCenterQuery(area.getCenter()), BooleanClause.Occur.SHOULD);
                }
            }

        } else {
            // Gram fields and the postal code are searched together, so partial city or locality
            // text and zip digits all match here.
            bq.add(LuceneQueryHelper.createAllFieldQuery(
                area.getAdminOneline(),
                new String[] { AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                    AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                    AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                    AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() },
                getAnalyzer(lang)),
                BooleanClause.Occur.MUST);
        }
        return bq;
    }

    /**
     * adminAreas holds country, state, city and locality in the same order as fields. The assert
     * only runs with assertions enabled.
     */
    public static Query getAdminMatchQuery(final String[] adminAreas, final String lang)
            throws IOException {
        assert (adminAreas != null && adminAreas.length == 4);
        final String[] fields = { AddressSchema.STR_INDEXED_COUNTRY.getField(),
            AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
            AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
            AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), };

        List<Query> list = new ArrayList<>();
        // Starting at 1 leaves the country entry (index 0) out of the query. Empty entries are
        // skipped, and null entries throw.
        for (int i = 1; i < adminAreas.length; i++) {
            if (!adminAreas[i].isEmpty()) {
                list.add(UnifiedLuceneQueryHelper.getQueryShouldMatch(adminAreas[i], fields[i], lang));
            }
        }
        // Every non-empty area is required.
        Query query = QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, list);
        return query;

    }

    /**
     * Boosts documents by geohash ring around center. Blocks already used by a smaller radius are
     * not repeated in larger rings, so each block appears once, carrying the boost of the
     * innermost ring that contains it.
     */
    public static Query getAdminCenterQuery(final GeoCode center) throws IOException {
        BooleanQuery query = new BooleanQuery();

        Set<String> blocks = new HashSet<>();
        for (int i = 0; i < RADIUSES.length; i++) {
            // Same call for each ring, with the fixed last argument 5.
            List<String> blocksByRadius = POISearcher.getSchemaPlaceQueryBuilder()
                    .getGeohashBlocksByRadius(center.getLatitude(),
                        center.getLongitude(),
                        RADIUSES[i], 5);
            BooleanQuery bq = new BooleanQuery();
            boolean flag = false;
            for (String geohash : blocksByRadius) {
                if (!blocks.contains(geohash)) {
                    flag = true;
                    blocks.add(geohash);
                    bq.add(
                        new TermQuery(new Term(
                            AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geohash)),
                        BooleanClause.Occur.SHOULD);
                }
            }
            // A ring that adds no new blocks is dropped rather than added as an empty clause.
            if (flag) {
                // Worked example: i=0 gives boost 3, i=1 boost 2, i=2 boost 1, so closer rings
                // score higher.
                bq.setBoost(RADIUSES.length - i);
                query.add(bq, BooleanClause.Occur.SHOULD);
            }
        }
        return query;
    }

    /**
     * A null languages collection falls back to the default exact street field.
     */
    public static String getStreetField(final Collection<String> languages) {
        String streetField = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
        if (languages != null && languages.contains(ACLanguage.ENGLISH)) {
            streetField = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
        }

        return streetField;
    }

    /**
     * The argument is accepted, but the list always holds only the cross-street exact field.
     */
    public static List<String> getXStreetField(List<String> languages) {
        List<String> fields = new ArrayList<String>();
        fields.add(AddressSchema.STR_INDEXED_XSTREET_EXACT.getField());
        return fields;
    }

    public static boolean isOnlyExact(Collection<String> languages, String keyword) {
        // languages must be non-null here, unlike in getStreetField. With the marker present,
        // "abc" is exact-only and "abcd" is not.
        return languages.contains(SZM_EXACT_MATCH) && keyword.length() <= SZM_EXACT_MATCH_LEN;
    }

    public static Query getPrefixQuery(String field, String content, String lang) {
        return LuceneQueryBuilder.prefixBuilder.build(field, content, lang);
    }

    public static Query getExactQuery(String field, String content, String lang) {
        return LuceneQueryBuilder.exactBuilder.build(field, content, lang);
    }

    public static boolean isNotAsianRegion() {
        // Logical complement of isAsianRegion.
        return !Region.is(Region.CN) && !Region.is(Region.TW);
    }

    public static boolean isAsianRegion() {
        return Region.is(Region.CN) || Region.is(Region.TW);
    }

    public static Analyzer getAnalyzer(final String lang) {
        return UnifiedAnalyzerHelper.getQueryAnalyzer(lang);
    }

    public static String getDoor(final String keyword) {
        // The regex keeps the first digit run: "Apt 12B 34" gives "12". With no digits the pattern
        // doesn't match and the keyword comes back unchanged; null is returned only for blank
        // input.
        String doorNumberStr = keyword.replaceFirst(".*?(\\d+).*", "$1");
        if (StringUtils.isNotBlank(doorNumberStr)) {
            return doorNumberStr;
        } else {
            return null;
        }
    }
    
    
    public static boolean containsPopularCity(List<KnowledgeSuggestion> cities) {
        // Returns on the first popular city; an empty list yields false.
        for (KnowledgeSuggestion city : cities) {
            if (city.isPopular()) {
                return true;
            }
        }
	return false;
	}

    public static TopFieldCollector getTopFieldCollector(String fieldName) throws IOException {
        // reverse=true sorts the float field in descending order, so the one kept hit has the
        // largest value.
        SortField geoField = new SortField(fieldName, SortField.Type.FLOAT, true);
        Sort sort = new Sort(geoField);
        return TopFieldCollector.create(sort, TOP_ONE, false, false, false, false);
    }
    
    /**
     * Builds (zip AND rest) OR (whole keyword) for street-plus-area input. A blank keyword returns
     * an empty query.
     */
    public static Query buildMultifieldPrefixQuery(String keyword, SearchMode searchMode,
            String lang, Collection<String> languages, int locale, boolean needProcessZipcode) throws ParseException, IOException {
        BooleanQuery finalQuery = new BooleanQuery();
        BooleanQuery query = new BooleanQuery();

        if (StringUtils.isBlank(keyword)) {
            return finalQuery;
        }

        // example: queryTokens = "94063 main st"
        if (AutoSuggestUtils.hasMultiTermPostalCode(keyword)) {
            BooleanQuery qzip = new BooleanQuery();
            // result: baseQuery = "main st"
            String baseQuery = AutoSuggestUtils.getQuerySansPostalCode(keyword);
            // allFieldsQuery += postalCode: +(94063)
            qzip.add(AutoSuggestUtils.getPostalCodeQuery(keyword,
                AddressSchema.STR_INDEXED_POSTALCODE.getField()), BooleanClause.Occur.MUST);

            // When removing the postal code leaves nothing, the zip alternative is dropped
            // entirely, and only the whole-keyword alternative is used.
            if (null != baseQuery && !StringUtils.isBlank(baseQuery)) {
                // allFieldsQuery += streetAndCity +(main st)
                qzip.add(getStreetAllFieldByPrefixSuggestQuery(baseQuery, searchMode, lang,
                    languages, needProcessZipcode), BooleanClause.Occur.MUST);

                query.add(qzip, BooleanClause.Occur.SHOULD);
            }
        }
        // The whole keyword is always tried too, so a number that looks like a postal code can
        // still match as, for example, a street number.
        query.add(getStreetAllFieldByPrefixSuggestQuery(keyword, searchMode, lang, languages,
                needProcessZipcode), BooleanClause.Occur.SHOULD);
        // The inner SHOULD pair is wrapped as MUST so that at least one alternative must match.
        finalQuery.add(query, BooleanClause.Occur.MUST);
        return finalQuery;
    }
    
    /**
     * queryTokens must contain a non-space character: an all-space value splits to an empty array
     * and the last-element read fails. The callers in this class pass only non-blank text.
     */
    public static Query getStreetAllFieldByPrefixSuggestQuery(String queryTokens, SearchMode searchMode,
            String lang, Collection<String> languages, boolean needProcessZipcode) throws ParseException, IOException {
        String streetGramField = getStreetGramField(languages);
        final String[] ALL_FIELDS = new String[] { streetGramField,
            AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
            AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
            AddressSchema.STR_INDEXED_POSTALCODE.getField(),
            AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), };

        final String[] ADDRESS_ALL_FIELDS_SANS_STREET = new String[] { 
                AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() };

        // Splits on single spaces; the last part decides which fields lastArr holds.
        String[] queryParts = StringUtils.split(queryTokens, " ");
        String[] lastArr = null;
        // the last part is all digits: match it against the postal code only.
        if (StringUtils.isNumeric(queryParts[queryParts.length - 1])) {
            lastArr = new String[] { AddressSchema.STR_INDEXED_POSTALCODE.getField() };

        } else {
        	lastArr = new String[] { 
                    AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                    AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                    AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField() };
        }

        // ALL_FIELDS and lastArr go together to createAllFieldQueryLastTokenSpecial, with analysis
        // chosen by lang.
        return LuceneQueryHelper.createAllFieldQueryLastTokenSpecial(
                queryTokens, searchMode, ALL_FIELDS, lastArr, getAnalyzer(lang),
                needProcessZipcode);
    }
    
    public static String getStreetGramField(final Collection<String> languages) {
        // Same English switch as getStreetField, but on the gram street field used for partial
        // matching.
        String streetGramField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();
        if (languages != null && languages.contains(ACLanguage.ENGLISH)) {
            streetGramField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT_ENG.getField();
        }

        return streetGramField;
    }
}

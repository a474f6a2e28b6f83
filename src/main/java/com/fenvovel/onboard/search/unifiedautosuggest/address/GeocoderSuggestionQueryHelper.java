/*
 * Builds Lucene queries for address autosuggest over admin areas, postal codes, streets, cross
 * streets and door numbers, and wraps results in a country filter when one applies. Most builders
 * analyze the key with LuceneQueryHelper.getTermsBySchema for the target field and keep only the
 * first term, wrapping it in a PrefixQuery or TermQuery inside a BooleanQuery. Composite builders
 * such as the cross-street, door and city/state/zip combinations nest these pieces with MUST and
 * SHOULD clauses. The class keeps no state beyond static constants, but several choices read
 * global region checks (Region, KnowledgeHelper), so the same input can build different queries in
 * different regions.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.AutoSuggestUtils;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.commands.utils.GeocodingQueryCacheHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.api.autosuggest.KnowledgeSuggestion;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.types.SearchMode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.BooleanFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.util.BytesRef;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.searchers.StreetSearcher;

public class GeocoderSuggestionQueryHelper {

    /**
     * Marker looked for in the languages collection by isOnlyExact; when it is present, short
     * street keys are matched exactly instead of by prefix.
     */
    private static final String SZM = "SZM";

    /**
     * Largest street key length, counted in characters, that still gets the exact-only query when
     * SZM is listed: "abc" (3) is exact-only, "abcd" (4) also gets a prefix clause.
     */
    private static final int SZM_EXACT_MATCH_LEN = 3;

    /**
     * Geohash rings searched around an admin center in getAdminCenterQuery, innermost first; ring
     * at index i is boosted by RADIUSES.length - i, so 1.0 gets 3, 5.0 gets 2 and 10.0 gets 1.
     */
    private static final double[] RADIUSES = new double[] {1.0, 5.0, 10.0};

    /**
     * Hit count for getTopFieldCollector, which keeps only the single best document.
     */
    private static final int TOP_ONE = 1;

    /**
     * Not instantiable; every member is static.
     */
    private GeocoderSuggestionQueryHelper() {
    }

    /**
     * Each normalized token may add up to three SHOULD prefix clauses, on the city, county and
     * locality exact fields, so a document needs only one prefix to match among all tokens and
     * fields. The result also requires the top-admin filter. If no token yields an analyzed term,
     * the inner query stays empty, and Lucene matches nothing for an empty BooleanQuery used as a
     * MUST clause.
     */
    public static Query buildTopAdminQuery(String onelineKey, GeoCode geo, List<ACCountry> contries,
                                           String analyzer) throws IOException {
        BooleanQuery query = new BooleanQuery();
        BooleanQuery subQuery = new BooleanQuery();
        List<String> tokens = SearchQueryNormalizer.getNormalizedTermList(onelineKey);
        Term term;
        PrefixQuery prefixQuery;
        for (String token : tokens) {
            List<String> cityTerm =
                    LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), token, analyzer);
            // Only the first analyzed term of the token is used; if the analyzer splits the token
            // further, the remaining terms are dropped.
            if (!cityTerm.isEmpty()) {
                term = new Term(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), cityTerm.get(0));
                prefixQuery = new PrefixQuery(term);
                subQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
            }
            List<String> countyTerm =
                    LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), token, analyzer);
            if (!countyTerm.isEmpty()) {
                term = new Term(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), countyTerm.get(0));
                prefixQuery = new PrefixQuery(term);
                subQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
            }
            List<String> localityTerm =
                    LuceneQueryHelper.getTermsBySchema(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), token, analyzer);
            if (!localityTerm.isEmpty()) {
                term = new Term(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), localityTerm.get(0));
                prefixQuery = new PrefixQuery(term);
                subQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
            }
         }
        // Wrapped as constant score so the filter restricts hits without changing their ranking;
        // scores come from the prefix clauses.
        query.add(new ConstantScoreQuery(GeocodingQueryCacheHelper.TOP_ADMIN_FILTER), BooleanClause.Occur.MUST);
        query.add(subQuery, BooleanClause.Occur.MUST);
        return query;
    }

    /**
     * City-name prefix on the first analyzed term; returns an empty BooleanQuery when the key
     * yields no term.
     */
    public static Query buildPrefixCityNameQuery(String onelineKey, String analyzer) throws IOException {
        return buildPrefixTermQuery(onelineKey, analyzer, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
    }

    /**
     * Exact postal-code match on the first analyzed term of the key.
     */
    public static Query buildExactZipQuery(String onelineKey, String analyzer) throws IOException {
        return buildExactTermQuery(onelineKey, analyzer, AddressSchema.STR_INDEXED_POSTALCODE.getField());
    }

    /**
     * Postal-code prefix, so a partial code such as "941" matches every code that starts with it.
     */
    public static Query buildPrefixZipQuery(String onelineKey, String analyzer) throws IOException {
        return buildPrefixTermQuery(onelineKey, analyzer, AddressSchema.STR_INDEXED_POSTALCODE.getField());
    }

    /**
     * Shared by the prefix builders: analyzes the key under the target field's schema and adds one
     * MUST PrefixQuery on the first term, or nothing when the analyzer yields no term.
     */
    private static BooleanQuery buildPrefixTermQuery(String onelineKey, String analyzer, String fieldName) throws IOException {
        BooleanQuery query = new BooleanQuery();
        List<String> cityTerm = LuceneQueryHelper.getTermsBySchema(fieldName, onelineKey, analyzer);
        if (!cityTerm.isEmpty()) {
            Term term = new Term(fieldName, cityTerm.get(0));
            PrefixQuery prefixQuery = new PrefixQuery(term);
            query.add(prefixQuery, BooleanClause.Occur.MUST);
        }
        return query;
    }

    /**
     * Same as buildPrefixTermQuery but with a TermQuery, so only documents holding that exact term
     * match.
     */
    public static Query buildExactTermQuery(String onelineKey, String analyzer, String fieldName) throws IOException {
        BooleanQuery query = new BooleanQuery();
        List<String> tokens = LuceneQueryHelper.getTermsBySchema(fieldName, onelineKey, analyzer);
        if (!tokens.isEmpty()) {
            Term term = new Term(fieldName, tokens.get(0));
            TermQuery termQuery = new TermQuery(term);
            query.add(termQuery, BooleanClause.Occur.MUST);
        }
        return query;
    }

    /**
     * The field comes from the languages; the prefix and exact queries are built from the trimmed
     * key. The exact-only check reads the untrimmed key, so surrounding spaces count toward the
     * three-character limit.
     */
    public static Query buildStreetQuery(String streetKey, Collection<String> languages, String analyzer)
            throws ParseException, IOException {
        String fieldName = getStreetExactField(languages);
        String street = StringUtils.trim(streetKey);
        Query prefixQuery = getPrefixQuery(fieldName, street, analyzer);
        Query exactQuery = getExactQuery(fieldName, street, analyzer);
        if (isOnlyExact(languages, streetKey)) {
            return exactQuery;
        }
        BooleanQuery allQuery = new BooleanQuery();
        // Doubling the exact clause's boost ranks a full street-name match above a document that
        // matches only the prefix.
        exactQuery.setBoost(2.0f);
        allQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
        allQuery.add(exactQuery, BooleanClause.Occur.SHOULD);
        return allQuery;
    }

    /**
     * One exact query per normalized street variant, OR-ed together so any variant can match.
     */
    public static Query buildStreetExactQuery(List<String> normalizedStreetList, Collection<String> languages, String analyzer)
            throws ParseException, IOException {
        String fieldName = getStreetExactField(languages);
        List<Query> exactQuerys = new ArrayList<>();
        for (String street : normalizedStreetList) {
            exactQuerys.add(getExactQuery(fieldName, street, analyzer));
        }
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, exactQuerys);
    }

    /**
     * Like buildStreetExactQuery but on the word-gram field, which getStreetWordGramField returns
     * whatever the languages.
     */
    public static Query buildStreetWordGramQuery(List<String> normalizedStreetList, Collection<String> languages, String analyzer)
            throws ParseException, IOException {
        String fieldName = getStreetWordGramField(languages);
        List<Query> queryList = new ArrayList<>();
        for (String street : normalizedStreetList) {
            queryList.add(getExactQuery(fieldName, street, analyzer));
        }
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.SHOULD, queryList);
    }

    /**
     * One SHOULD prefix clause per cross-street field: a field per language plus the shared exact
     * field, so a match in any of them counts.
     */
    public static Query buildXStreetQuery(String xStreet, Collection<String> languages, String analyzer)
            throws ParseException, IOException {
        List<String> xStreetFieldNames = getXStreetField(new ArrayList<>(languages));
        BooleanQuery allQuery = new BooleanQuery();
        for (String xstreetFieldName : xStreetFieldNames) {
            allQuery.add(getPrefixQuery(xstreetFieldName, xStreet, analyzer), BooleanClause.Occur.SHOULD);
        }
        return allQuery;
    }

    /**
     * The street query is required while the cross-street query is only SHOULD, so a cross-street
     * match raises a hit's score without excluding streets that lack it. The array overload of
     * buildCrossStreetQuery requires both parts.
     */
    public static Query buildCrossStreetQuery(String street, String xStreet, Collection<String> languages, String analyzer)
            throws ParseException, IOException {
        BooleanQuery crossQuery = new BooleanQuery();

        Query streetQuery = buildStreetQuery(street, languages, analyzer);
        crossQuery.add(streetQuery, BooleanClause.Occur.MUST);

        if (StringUtils.isNotBlank(xStreet)) {
            Query xstreetQuery = buildXStreetQuery(xStreet, languages, analyzer);
            crossQuery.add(xstreetQuery, BooleanClause.Occur.SHOULD);
        }
        return crossQuery;
    }

    /**
     * Builds an empty query unless the door yields a range and the street name's first token is
     * numeric. In that case the door range is required and, when a second token exists, so is a
     * street query on that token. An empty returned query is a signal to callers that no door
     * search applies.
     */
    public static Query buildDoorQuery(String doorLetter, String streetName, Collection<String> languages, int limitNum,
                                       String analyzer) throws ParseException, IOException {
        BooleanQuery doorQuery = new BooleanQuery();
        // no door no door index
        if (StringUtils.isBlank(doorLetter)) {
            return doorQuery;
        }
        // A null range from AreaStreetSearcher ends the build with the empty query.
        String[] range = AreaStreetSearcher.getDoorRange(doorLetter);
        if (range == null) {
            return doorQuery;
        }
        BooleanQuery rangeQuery = new BooleanQuery();
        for (String part : range) {
            rangeQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), part)), BooleanClause.Occur.SHOULD);
        }
        List<String> streetTokens = AreaStreetSearcher.splitToStreetToken(streetName, doorLetter);
        // The leading token of the split street name must be all digits; any other first token
        // leaves the query empty even though the range clauses were built.
        if (streetTokens.size() >= 1 && StringUtils.isNumeric(streetTokens.get(0))) {
            if (streetTokens.size() == 1) {
                doorQuery.add(rangeQuery, BooleanClause.Occur.MUST);
            } else {
                doorQuery.add(rangeQuery, BooleanClause.Occur.MUST);
                String street = streetTokens.get(1);
                street = StringUtils.trim(street);
                Query streetFileQuery = null;
                String streetFieldName = getStreetExactField(languages);
                // The exact-only check uses the length of the whole street name, not of the second
                // token that is actually searched.
                if (isOnlyExact(languages, streetName)) {
                    String streetSZM = StringUtils.trim(street);
                    streetFileQuery = LuceneQueryBuilder.exactBuilder.build(streetFieldName, streetSZM, analyzer);
                } else {
                    streetFileQuery = LuceneQueryBuilder.prefixBuilder.build(streetFieldName, streetTokens.get(1), analyzer);
                }
                doorQuery.add(streetFileQuery, BooleanClause.Occur.MUST);
            }
        }
        return doorQuery;
    }

    /**
     * Expands a door number into itself plus an enclosing block of ten and of a hundred, keeping
     * odd or even parity. "37" gives 30 and 0, then +1 for odd, so {"37","31-39","1-99"}; "124"
     * gives {"124","120-128","100-198"}. Non-numeric input returns an empty array, and so does
     * "-2147483648", since that value equals the sentinel. For negatives Java's remainder is -1,
     * so "-7" counts as even and yields {"-7","0-8","0-98"}.
     */
    public static String[] getDoorRange(String door) {
        int part = NumberUtils.toInt(door, Integer.MIN_VALUE);
        if (part == Integer.MIN_VALUE) {
            return new String[0];
        }
        int ten10 = (part / 10) * 10;
        int ten100 = (part / 100) * 100;
        if (part % 2 == 1) {
            ++ten10;
            ++ten100;
        }
        return new String[] {door, String.valueOf(ten10) + "-" + String.valueOf(ten10 + 8),
                String.valueOf(ten100) + "-" + String.valueOf(ten100 + 98)};
    }

    /**
     * A purely numeric line is its own only candidate; other lines are expanded by
     * getAllDoorNumberCandidates. Returns null rather than an empty query when no candidate
     * produces a door query, so callers must check for null.
     */
    public static Query buildDoorQuery(String oneline) throws IOException {
        List<String> doorNumberList = null;
        if (!StringUtils.isNumeric(oneline)) {
            doorNumberList = getAllDoorNumberCandidates(oneline);
        } else {
            doorNumberList = Arrays.asList(oneline);
        }
        BooleanQuery booleanQuery = new BooleanQuery();
        if (CollectionUtils.isNotEmpty(doorNumberList)) {
            for (String doorNumber : doorNumberList) {
                Query doorQuery = buildSingleDoorQuery(doorNumber);
                if (doorQuery != null) {
                    booleanQuery.add(doorQuery, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return booleanQuery.clauses().isEmpty() ? null : booleanQuery;
    }

    /**
     * Two constant-score SHOULD clauses: the exact door term, and any term of its range list (the
     * exact door included). A document with the exact door number matches both clauses and
     * therefore outranks one that matches only a block range. Returns null when AreaStreetSearcher
     * gives no range.
     */
    public static Query buildSingleDoorQuery(String door) throws IOException {
        String[] range = AreaStreetSearcher.getDoorRange(door);
        if (range == null || range.length == 0) {
            return null;
        }
        BooleanQuery result = new BooleanQuery();
        Query singleDoor =
                new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(), range[0]));
        result.add(new ConstantScoreQuery(singleDoor), BooleanClause.Occur.SHOULD);

        BooleanQuery rangeDoorQuery = new BooleanQuery();
        for (int index = 0; index < range.length; index++) {
            rangeDoorQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(),
                    range[index])), BooleanClause.Occur.SHOULD);
        }
        result.add(new ConstantScoreQuery(rangeDoorQuery), BooleanClause.Occur.SHOULD);
        return result;
    }

    /**
     * The whole line comes first, followed by the leading digit run of each match of digits,
     * optional hyphen, digits and letters. "12-3a Main 45" yields ["12-3a Main 45","12","45"].
     * Duplicates are kept, so "5 5" yields ["5 5","5","5"].
     */
    protected static List<String> getAllDoorNumberCandidates(String oneline) {
        List<String> candidates = new ArrayList<>();
        candidates.add(oneline);
        Pattern pattern = Pattern.compile("(\\d+)[-]?\\d*[a-zA-Z]*");
        Matcher matcher = pattern.matcher(oneline);
        while (matcher.find()) {
            String doorNumber = matcher.group(1);
            candidates.add(doorNumber);
        }
        return candidates;
    }

    /**
     * Builds the same prefix query as buildPrefixCityNameQuery; the result depends only on cityKey
     * and analyzer.
     */
    public static Query buildGlobalCityQuery(String cityKey, GeoCode geo, String analyzer) throws IOException {
        return buildPrefixTermQuery(cityKey, analyzer, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
    }

    /**
     * Builds the same prefix query as buildPrefixZipQuery; the result depends only on zipKey and
     * analyzer.
     */
    public static Query buildGlobalZipQuery(String zipKey, GeoCode geo, String analyzer) throws IOException {
        return buildPrefixTermQuery(zipKey, analyzer, AddressSchema.STR_INDEXED_POSTALCODE.getField());
    }

    /**
     * Picks which document types count as postal codes from the request's data sources: both rich
     * sources give three types, either one alone gives that type plus the plain type, and anything
     * else, including a null request or no sources, gives only the plain postal-code type.
     */
    public static Query buildZipTypeQuery(ServiceRequest request) {
        BooleanQuery query = new BooleanQuery();
        if (null != request && !CollectionUtils.isEmpty(request.getAddressDataSources())) {
            if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)
                    && request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
                query.add(buildRichZipAndRichZipLatQuery(), BooleanClause.Occur.MUST);
            } else if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE)) {
                query.add(buildRichZipQuery(), BooleanClause.Occur.MUST);
            } else if (request.getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT)) {
                query.add(buildRichZipLatQuery(), BooleanClause.Occur.MUST);
            } else {
                query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField())),
                        BooleanClause.Occur.MUST);
            }
        } else {
            query.add(new TermQuery(new Term(
                            AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField())),
                    BooleanClause.Occur.MUST);
        }
        return query;
    }

    /**
     * Either the rich-with-latitude type or the plain postal-code type matches.
     */
    public static Query buildRichZipLatQuery() {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())),
                BooleanClause.Occur.SHOULD);
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField())),
                BooleanClause.Occur.SHOULD);
        return query;
    }

    /**
     * Either the rich postal-code type or the plain postal-code type matches.
     */
    public static Query buildRichZipQuery() {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_RICH_POSTALCODE.getField())),
                BooleanClause.Occur.SHOULD);
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField())),
                BooleanClause.Occur.SHOULD);
        return query;
    }

    /**
     * Any of the rich, rich-with-latitude or plain postal-code types matches.
     */
    public static Query buildRichZipAndRichZipLatQuery() {
        BooleanQuery query = new BooleanQuery();
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_RICH_POSTALCODE.getField())),
                BooleanClause.Occur.SHOULD);
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT.getField())),
                BooleanClause.Occur.SHOULD);
        query.add(new TermQuery(new Term(
                        AddressSchema.STR_INDEXED_TYPE.getField(), AddressSchema.STR_TYPE_POSTALCODE.getField())),
                BooleanClause.Occur.SHOULD);
        return query;
    }

    /**
     * Constant score so being a city restricts hits without affecting their ranking.
     */
    public static Query buildCityTypeQuery() {
        return new ConstantScoreQuery(GeocodingQueryCacheHelper.CITY_FILTER);
    }

    /**
     * State prefix on the first analyzed term of the key.
     */
    public static Query buildStateQuery(String stateKey, String analyzer) throws IOException {
        return buildPrefixTermQuery(stateKey, analyzer, AddressSchema.STR_INDEXED_STATE_EXACT.getField());
    }


    /**
     * Tries every split of the whitespace-separated key into a city part and a rest part. "a b c"
     * tries "a"|"b c" and "a b"|"c". For each split it adds two SHOULD alternatives: a city-type
     * document whose city prefix-matches the left part and whose country or state matches the
     * right part, or a document whose city matches the left part and whose postal code
     * prefix-matches the right part under the request's zip types. A single-token key adds no
     * clauses. languageKey is passed through as the analyzer name.
     */
    public static Query buildGlobalCombinationQuery(String onelineKey, GeoCode geo, String languageKey,
                                                    SuggestionRequest request) throws IOException {
        BooleanQuery shouldQuery = new BooleanQuery();

        String[] tokens = onelineKey.split("\\s+");
        for (int i = 0; i < tokens.length - 1; i++) {
            String leftPart = StringUtils.join(tokens, " ", 0, i + 1);
            String rightPart = StringUtils.join(tokens, " ", i + 1, tokens.length);


            BooleanQuery cityTypeQuery = new BooleanQuery();
            cityTypeQuery.add(buildGlobalCityQuery(leftPart, geo, languageKey), BooleanClause.Occur.MUST);
            cityTypeQuery.add(buildCityTypeQuery(), BooleanClause.Occur.MUST);

            BooleanQuery cityState = new BooleanQuery();
            cityState.add(buildGlobalCountryQuery(rightPart, geo, languageKey), BooleanClause.Occur.SHOULD);
            cityState.add(buildStateQuery(rightPart, languageKey), BooleanClause.Occur.SHOULD);

            BooleanQuery cityZip = new BooleanQuery();
            cityZip.add(buildGlobalCityQuery(leftPart, geo, languageKey), BooleanClause.Occur.MUST);
            cityZip.add(buildGlobalZipQuery(rightPart, geo, languageKey), BooleanClause.Occur.MUST);
            cityZip.add(buildZipTypeQuery(request), BooleanClause.Occur.MUST);

            BooleanQuery cityCombination = new BooleanQuery();
            cityCombination.add(cityTypeQuery, BooleanClause.Occur.MUST);
            cityCombination.add(cityState, BooleanClause.Occur.MUST);
            shouldQuery.add(cityCombination, BooleanClause.Occur.SHOULD);
            shouldQuery.add(cityZip, BooleanClause.Occur.SHOULD);
        }

        return shouldQuery;
    }

    /**
     * The location country, when known, is a constant-score SHOULD clause; each other context
     * country becomes a plain SHOULD term, skipping a repeat of the location country. Both request
     * and ctx must be non-null. Codes are ISO2 names lowercased to match the indexed form.
     */
    public static Query buildCountryQuery(SuggestionRequest request, SuggestionContext ctx) {
        BooleanQuery query = new BooleanQuery();
        ACCountry locCountry = null;
        if (request.getLocationContext() != null) {
            locCountry = request.getLocationContext().getAcCountry();
        }
        if (locCountry != null) {
            query.add(new ConstantScoreQuery(new TermQuery(
                            new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), locCountry.getIso2Name().toLowerCase(Locale.ROOT)))),
                    BooleanClause.Occur.SHOULD);
        }
        if (CollectionUtils.isNotEmpty(ctx.getCountries())) {
            for (ACCountry item : ctx.getCountries()) {
                if (!item.equals(locCountry)) {
                    query.add(new TermQuery(
                                    new Term(AddressSchema.STR_INDEXED_COUNTRY.getField(), item.getIso2Name().toLowerCase(Locale.ROOT))),
                            BooleanClause.Occur.SHOULD);
                }
            }
        }
        return query;
    }

    /**
     * Up to three SHOULD clauses: the lowercased ISO2 code of a country recognized from the key,
     * plus prefix and exact clauses on the key's first analyzed term. A token that equals an
     * indexed value matches both of the last two clauses and scores higher than a prefix-only
     * match.
     */
    public static Query buildGlobalCountryQuery(String countryKey, GeoCode geo, String analyzer) throws IOException {
        BooleanQuery countryQuery = new BooleanQuery();
        String fieldName = AddressSchema.STR_INDEXED_COUNTRY.getField();
        ACCountry acCountry =
                KnowledgeUtil.getInstance().parseACCountry(countryKey);
        if (acCountry != null && acCountry.getIso2Name() != null) {
            String canonicalName = acCountry.getIso2Name().toLowerCase(Locale.ROOT);
            countryQuery.add(new TermQuery(new Term(fieldName, canonicalName)), BooleanClause.Occur.SHOULD);
        }
        List<String> tokens = LuceneQueryHelper.getTermsBySchema(fieldName, countryKey, analyzer);
        if (CollectionUtils.isNotEmpty(tokens)) {
            String firstToken = tokens.get(0);
            countryQuery.add(new PrefixQuery(new Term(fieldName, firstToken)), BooleanClause.Occur.SHOULD);
            countryQuery.add(new TermQuery(new Term(fieldName, firstToken)), BooleanClause.Occur.SHOULD);

        }
        return countryQuery;
    }

    /**
     * In CN or TW, an area that reports itself empty is tokenized with the Chinese name analyzer,
     * and every token must match one of the city, state or locality fields. Otherwise the
     * structured admin names are required, and a center adds optional geohash proximity clauses.
     * In other regions the whole admin line must match across the city gram, state, postal code
     * and locality gram fields.
     */
    public static Query getAdminAllFieldsSuggestionQuery(GeoAdminArea adminArea, String analyzerName)
            throws ParseException, IOException {
        BooleanQuery adminQuery = new BooleanQuery();
        if (isAsianRegion()) {
            if (adminArea.isEmpty()) {
                List<String> tokens = TokenUtility.getTokens(AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                        adminArea.getAdminOneline(),
                        ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                for (String token : tokens) {
                    Query tokenQuery = LuceneQueryHelper.createAllFieldQuery(token, new String[] {
                                    AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                                    AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                                    AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField()
                            },
                            getAnalyzer(analyzerName), true);
                    adminQuery.add(tokenQuery, Occur.MUST);
                }
            } else {
                adminQuery.add(getAdminMatchQuery(adminArea.getAreas(), analyzerName), Occur.MUST);
                if (adminArea.hasCenter()) {
                    Query centerQuery = getAdminCenterQuery(adminArea.getCenter());
                    adminQuery.add(centerQuery, Occur.SHOULD);
                }
            }
        } else {
            Query query = LuceneQueryHelper
                    .createAllFieldQuery(adminArea.getAdminOneline(), new String[] {
                                    AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                                    AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                                    AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                                    AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()
                            },
                            getAnalyzer(analyzerName), true);
            adminQuery.add(query, Occur.MUST);
        }
        return adminQuery;
    }
    /**
     * Every tag becomes a required clause on the field for its type, so all tags must match
     * together. Types outside the five listed pass a null field name to getQueryMustMatch. A null
     * or empty list leaves the query without clauses.
     */
    public static Query createAdminQuery(List<Tag> listTags)
            throws ParseException, IOException {

        BooleanQuery query = new BooleanQuery();
        int tagSize = 1;
        if (null != listTags && listTags.size() >= tagSize) {
            Iterator<Tag> it = listTags.iterator();
            while (it.hasNext()) {
                Tag tag = it.next();
                String fieldNameText = null;
                switch (tag.getType()) {
                    case COUNTRY:
                        fieldNameText = AddressSchema.STR_INDEXED_COUNTRY.getField();
                        break;
                    case STATE:
                        fieldNameText = AddressSchema.STR_INDEXED_STATE_EXACT.getField();
                        break;
                    case LOCALITY:
                        fieldNameText = AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField();
                        break;
                    case COUNTY:
                        fieldNameText = AddressSchema.STR_INDEXED_COUNTY_EXACT.getField();
                        break;
                    case CITY:
                        fieldNameText = AddressSchema.STR_INDEXED_CITY_EXACT.getField();
                        break;
                    default:
                        break;
                }
                Query qry = UnifiedLuceneQueryHelper.getQueryMustMatch(tag.getName(),
                        fieldNameText, AddressSchema.getStreetSchemaName());
                query.add(qry, Occur.MUST);
            }
        }
        return query;
    }

    /**
     * Expects five names ordered country, state, county, city, locality, but the loop starts at
     * index 1, so the country is never queried. Each non-empty name gives a SHOULD-style match on
     * its field, and all of these are combined as MUST. Given {"X","S","","C",""}, only the state
     * S and city C are required. The assert runs only when assertions are enabled.
     */
    public static Query getAdminMatchQuery(String[] admins, String languageKey) throws IOException {
        assert admins != null && admins.length == 5;

        String[] names = new String[] {
                AddressSchema.STR_INDEXED_COUNTRY.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(),
                AddressSchema.STR_INDEXED_CITY_EXACT.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField()};

        List<Query> queryList = new ArrayList<>();
        for (int index = 1; index < admins.length; index++) {
            if (!admins[index].isEmpty()) {
                Query query =
                        UnifiedLuceneQueryHelper.getQueryShouldMatch(admins[index], names[index], languageKey);
                queryList.add(query);
            }
        }
        return QueryUtil.combineQueryTogether(Occur.MUST, queryList);
    }

    /**
     * Builds rings of geohash cells at each radius, keeping only cells not already seen in an
     * inner ring, so each cell appears once and carries the boost of the innermost ring that holds
     * it: 3, then 2, then 1. A ring that adds no new cell is skipped.
     */
    public static Query getAdminCenterQuery(GeoCode center) throws IOException {
        BooleanQuery adminQuery = new BooleanQuery();
        Set<String> geohashSet = new HashSet<String>();
        for (int index = 0; index < RADIUSES.length; index++) {
            List<String> geohashList = GeohashHelper
                    .getGeohashBlocksByRadius(center.getLatitude(), center.getLongitude(), RADIUSES[index], 5);
            boolean isAdd = false;
            BooleanQuery subQuery = new BooleanQuery();
            for (String hash : geohashList) {
                if (!geohashSet.contains(hash)) {
                    isAdd = true;
                    geohashSet.add(hash);
                    subQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), hash)),
                            Occur.SHOULD);
                }
            }
            if (isAdd) {
                subQuery.setBoost(RADIUSES.length - index);
                adminQuery.add(subQuery, Occur.SHOULD);
            }
        }
        return adminQuery;
    }

    /**
     * The English exact street field is used only in a Chinese-habit region with English among the
     * languages; everywhere else the default exact field applies.
     */
    public static String getStreetExactField(Collection<String> languages) {
        String exactField = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
        if (KnowledgeHelper.isChineseHabitRegion()) {
            if (languages != null && languages.contains(ACLanguage.ENGLISH)) {
                exactField = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
            }
        }
        return exactField;
    }

    /**
     * Returns the street word-gram field for any languages.
     */
    public static String getStreetWordGramField(Collection<String> languages) {
        return AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();
    }

    /**
     * One field per language, derived from the lowercased language name, with the shared exact
     * field appended last; an empty list yields only the exact field.
     */
    public static List<String> getXStreetField(List<String> listLanguage) {
        List<String> xstreetFields = new ArrayList<String>();
        for (String language : listLanguage) {
            String field = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_XSTREET, language.toLowerCase(Locale.ROOT));
            xstreetFields.add(field);
        }
        xstreetFields.add(AddressSchema.STR_INDEXED_XSTREET_EXACT.getField());
        return xstreetFields;
    }

    /**
     * True only when SZM is listed and the key has at most three characters. Both arguments must
     * be non-null.
     */
    public static boolean isOnlyExact(Collection<String> languages, String streetKey) {
        if (languages.contains(SZM) && streetKey.length() <= SZM_EXACT_MATCH_LEN) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to the shared prefix builder, which analyzes the key under the field's schema.
     */
    public static Query getPrefixQuery(String field, String onelineKey, String analyzer) {
        return LuceneQueryBuilder.prefixBuilder.build(field, onelineKey, analyzer);
    }

    /**
     * Delegates to the shared exact builder, which analyzes the key under the field's schema.
     */
    public static Query getExactQuery(String field, String onelineKey, String analyzer) {
        return LuceneQueryBuilder.exactBuilder.build(field, onelineKey, analyzer);
    }

    /**
     * Negation of isAsianRegion: true unless the region is CN or TW.
     */
    public static boolean isNotAsianRegion() {
        return !Region.is(Region.CN) && !Region.is(Region.TW);
    }

    /**
     * True when the active region is CN or TW; this selects the Chinese tokenizing path in
     * getAdminAllFieldsSuggestionQuery.
     */
    public static boolean isAsianRegion() {
        if (Region.is(Region.CN) || Region.is(Region.TW)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the query-time analyzer by name through UnifiedAnalyzerHelper.
     */
    public static Analyzer getAnalyzer(String analyzerName) {
        return UnifiedAnalyzerHelper.getQueryAnalyzer(analyzerName);
    }

    /**
     * Returns the first run of digits: "Apt 12B 7" yields "12". When there are no digits the
     * pattern does not match, so the input comes back unchanged; blank input yields null.
     */
    public static String getDoor(String queryOneline) {
        String doorNum = queryOneline.replaceFirst(".*?(\\d+).*", "$1");
        return StringUtils.isNotBlank(doorNum) ? doorNum : null;
    }

    /**
     * True as soon as any suggestion is marked popular; an empty list gives false.
     */
    public static boolean containsPopularCity(List<KnowledgeSuggestion> knowledgeSuggestions) {
        for (KnowledgeSuggestion item : knowledgeSuggestions) {
            if (item.isPopular()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts on a float field in descending order and keeps one hit, without filling sort fields or
     * tracking scores.
     */
    public static TopFieldCollector getTopFieldCollector(String fieldName) throws IOException {
        SortField sf = new SortField(fieldName, SortField.Type.FLOAT, true);
        return TopFieldCollector.create(new Sort(sf), TOP_ONE, false, false, false, false);
    }

    /**
     * Empty input returns an empty query. When the input holds a multi-token postal code, it adds
     * an alternative that requires the postal code plus the rest of the input as a street query,
     * but only if some rest remains. The full-input street query is always a second alternative,
     * so a failed postal split still leaves the plain match.
     */
    public static Query buildMultifieldPrefixQuery(String input, SearchMode searchMode, String analyzer,
                                                   Collection<String> languages, int method, boolean and)
            throws ParseException, IOException {
        final BooleanQuery overallQuery = new BooleanQuery();

        final BooleanQuery mainQuery = new BooleanQuery();
        if (StringUtils.isEmpty(input)) {
            return overallQuery;
        }

        if (AutoSuggestUtils.hasMultiTermPostalCode(input)) {
            BooleanQuery postalQuery = new BooleanQuery();
            final String querySansPostal = AutoSuggestUtils.getQuerySansPostalCode(input);
            postalQuery.add(
                    AutoSuggestUtils.getPostalCodeQuery(input, AddressSchema.STR_INDEXED_POSTALCODE.getField()),
                    BooleanClause.Occur.MUST);
            if (querySansPostal != null && StringUtils.isNotEmpty(querySansPostal)) {
                postalQuery.add(getStreetAllFieldByPrefixSuggestQuery(querySansPostal, searchMode, analyzer, languages, and),
                        BooleanClause.Occur.MUST);
                mainQuery.add(postalQuery, BooleanClause.Occur.SHOULD);
            }
        }
        Query streetQuery = getStreetAllFieldByPrefixSuggestQuery(input, searchMode, analyzer, languages, and);

        mainQuery.add(streetQuery, BooleanClause.Occur.SHOULD);

        overallQuery.add(mainQuery, BooleanClause.Occur.MUST);
        return overallQuery;
    }

    /**
     * The last token of the key is matched against assistant fields chosen by its form: all digits
     * means postal code only, otherwise city gram, state and locality gram. "main st 94105"
     * therefore treats 94105 as a postal code. The key must contain a non-space character, because
     * the token array is indexed at its last element.
     */
    public static Query getStreetAllFieldByPrefixSuggestQuery(String onelineKey, SearchMode searchMode,
                                                              String analyzer,
                                                              Collection<String> languages, boolean createAnd)
            throws ParseException, IOException {

        String streetField = getStreetGramField(languages);
        String[] names = new String[] {
                streetField,
                AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()};

        String[] assistantNames = new String[] {
                AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                AddressSchema.STR_INDEXED_POSTALCODE.getField(),
                AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()};

        String[] tokens = StringUtils.split(onelineKey, " ");
        if (StringUtils.isNumeric(tokens[tokens.length - 1])) {
            assistantNames = new String[] {AddressSchema.STR_INDEXED_POSTALCODE.getField()};
        } else {
            assistantNames = new String[] {
                    AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(),
                    AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                    AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()};
        }

        return LuceneQueryHelper
                .createAllFieldQueryLastTokenSpecial(onelineKey, searchMode, names, assistantNames, getAnalyzer(analyzer),
                        createAnd);

    }

    /**
     * Gram counterpart of getStreetExactField: the English gram field is used only in a
     * Chinese-habit region with English among the languages.
     */
    public static String getStreetGramField(Collection<String> languages) {
        String exactField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();
        if (KnowledgeHelper.isChineseHabitRegion()) {
            if (languages != null && languages.contains(ACLanguage.ENGLISH)) {
                exactField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT_ENG.getField();
            }
        }
        return exactField;
    }

    /**
     * Standardizes the street with the region cache for the country's first language and returns
     * its full name as a one-element list. Any exception, including a null country, an empty
     * language set or a missing standard street, gives an empty list.
     */
    public static List<String> getNormalizedStreet(String streetKey, ACCountry country) {
        try {
            Collection<ACLanguage> languages = country.getLanguages();
            Iterator<ACLanguage> it = languages.iterator();
            ACLanguage firstLang = it.next();
            RegionStdCache cache = StdCacheManager.getRegionCache(country, firstLang);
            String streetRepresentative = cache.getStdStreet(streetKey).generateFullName();
            return Arrays.asList(streetRepresentative);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Applies a country filter only when the query identifier requires one and the request carries
     * a filter with a type and at least one item. Items that do not parse as a country are
     * skipped. ALLOW keeps only the listed countries and DISALLOW removes them; any other type
     * adds nothing, and the original query is then returned unwrapped.
     */
    public static Query getAreaFilterQuery(Query query, ServiceRequest request) {

        BooleanFilter booleanFilter = new BooleanFilter();

        if (null != request && QueryIdentifierHelper.needsCountryFilter()
                && request.getCountryFilter() != null
                && request.getCountryFilter().getFilterType() != null
                && request.getCountryFilter().getFilterItems() != null
                && request.getCountryFilter().getFilterItems().size() > 0) {
            List<BytesRef> countryCodeList = new ArrayList<>();
            for (String item : request.getCountryFilter().getFilterItems()) {
                ACCountry country = ACCountry.parseBasicCountry(item);
                if (country != null) {
                    countryCodeList.add(new BytesRef(country.getIso2Name().toLowerCase(Locale.ROOT)));
                }
            }
            Filter countryTermFilter = new TermsFilter(AddressSchema.STR_TYPE_COUNTRY.getField(), countryCodeList);
            if (request.getCountryFilter().getFilterType() == FilterType.ALLOW) {
                booleanFilter.add(countryTermFilter, Occur.MUST);
            } else if (request.getCountryFilter().getFilterType() == FilterType.DISALLOW) {
                booleanFilter.add(countryTermFilter, Occur.MUST_NOT);
            }
        }
        if (booleanFilter.clauses() != null && booleanFilter.clauses().size() > 0) {
            return new FilteredQuery(query, booleanFilter);
        }
        return query;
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
        // Delegates to the four-argument helper, which builds the query from keyword, lang and
        // field alone.
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_POSTALCODE.getField());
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
        // Same delegation, but on the city exact field.
        return buildPrefixTermQuery(keyword, geoCode, lang, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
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
        // Same shape as the three-argument buildPrefixTermQuery: the first analyzed term becomes
        // one MUST prefix clause, or no clause when analysis yields nothing.
        BooleanQuery bq = new BooleanQuery();
        List<String> prefixViterbiOptions = LuceneQueryHelper.getTermsBySchema(term, keyword, lang);
        if (prefixViterbiOptions.size() > 0) {
            bq.add(new PrefixQuery(new Term(term, prefixViterbiOptions.get(0)))
                , BooleanClause.Occur.MUST);
        }
        return bq;
    }

    /**
     * Counterpart of buildDoorQuery built on StreetSearcher's range and splitter, with the same
     * outcome rules. A blank keyword, a null range, or a first token that is not numeric yields an
     * empty query. With a second token, the street is required alongside the door range. The
     * street field comes from getStreetField, which checks for English without a region gate.
     */
    public static Query buildDoorQuery(final String keyword, final List<StreetRegion> streetRegions,
                                       final String streetName,
                                       final Collection<String> languages, final int startLoc, final String lang)
            throws ParseException, IOException {
        BooleanQuery bq = new BooleanQuery();
        if (StringUtils.isBlank(keyword)) {
            return bq;
        }
        String[] tmpDoors = StreetSearcher.getDoorRange(keyword);
        if (tmpDoors == null) {
            return bq;
        }

        BooleanQuery doorQuery = new BooleanQuery();
        for (String tmp : tmpDoors) {
            doorQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_DOORNUM.getField(),
                tmp)), BooleanClause.Occur.SHOULD);
        }

        final List<String> items = StreetSearcher.splitToStreetToken(streetName, keyword);

        // Returning here discards the door clauses built above, so callers see no door query
        // unless the street name starts with a number.
        if (items.size() < 1 || !StringUtils.isNumeric(items.get(0))) {
            return bq;
        }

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
            // As in the other overload, exact-only depends on the full street name's length; exact
            // matching searches the trimmed token and prefix matching the untrimmed one.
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
        // Expects at least two tokens: the street first, the cross street second. Unlike the
        // two-string overload, both parts are required here. The street is trimmed inside
        // buildStreetQuery.
        BooleanQuery bq = new BooleanQuery();

        bq.add(buildStreetQuery(tokens[0], languages, lang), BooleanClause.Occur.MUST);
        String xStreetContent = StringUtils.trim(tokens[1]);
        bq.add(buildXStreetQuery(xStreetContent, languages, geoCode, lang), BooleanClause.Occur.MUST);
        return bq;
    }

    /**
     * Switches to the English exact street field whenever English is among the languages, in any
     * region.
     */
    public static String getStreetField(final Collection<String> languages) {
        String streetField = AddressSchema.STR_INDEXED_STREET_EXACT.getField();
        if (languages != null && languages.contains(ACLanguage.ENGLISH)) {
            streetField = AddressSchema.STR_INDEXED_STREET_EXACT_ENG.getField();
        }

        return streetField;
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
        // One SHOULD clause per language field plus the cross-street exact field; any one may
        // match.
        List<String> fields = new ArrayList<String>(languages);
        List<String> xfields = getXStreetField(fields);
        BooleanQuery bq = new BooleanQuery();

        for (String field : xfields) {
            // Each field gets a prefix clause on the keyword's first term as analyzed for that
            // field; a field whose analysis yields no term contributes an empty BooleanQuery
            // clause.
            bq.add(buildPrefixTermQuery(keyword, geoCode, lang, field), BooleanClause.Occur.SHOULD);
        }
        return bq;
    }
}

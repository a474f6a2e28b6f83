/*
 * Builds place suggestions for a multibox autosuggest request whose intent is PLACE and whose ftag
 * is ADMIN or BRAND, using Lucene queries over a POI index. doExecute may first validate
 * dictionary brand names against POIs inside an admin resolved from the request. It records
 * accepted words in the context and the response. Unless time has run out or the context already
 * holds enough words, it then searches POIs by exact name, falls back to a word-gram search, and
 * stores the resulting suggestions in the context. Each POI query ANDs up to three parts: an admin
 * part, a place-name part, and a geohash area around the user.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import org.apache.lucene.document.Document;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.config.PlaceAdminHierarchyMappingConfig;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.GeohashUtil;
import com.fenvovel.onboard.search.autosuggest.commands.search.AbstractSuggestionSearchCommand;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.places.commands.utils.GeoAdminGenerator;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.GeocodingUtils;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.query.knowledge.address.state.StateRewriter;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.types.SearchComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * Helpers called here without a qualifier are inherited from the superclass chain, since none are
 * declared in this class and there are no static imports. These include isTimeOut, convert2Boost,
 * getRecallSize, getAutoSuggestTimeOut, getSupportedAdminFields, getAdminFromOnebox,
 * getLangListByAdminCenter and getGeohashForCity.
 */
public class MultiboxPlaceSuggestionCommand extends AbstractMultiboxSuggestionCommand
{
    /**
     * Passed as the limit to OneboxSearchAPI.searchAdmin, so the string form of buildAdminQuery
     * unions at most five per-admin clauses.
     */
    private static final int CITY_LIMIT = 5;

    /**
     * Used twice: as the default value from getRadius, and, cast to double, as the radius for
     * picking index areas in suggestPoi and validatePoi.
     */
    public static final int RADIUS_IN_KILOMETER = 80;
    public static final int GEOHASH_LEN = 4;

    /**
     * Shared by the name search and word-gram search in suggestPoi, by the hit checks in
     * validatePoiByName and validatePoiByWordGram, and by the conversion of documents into
     * suggestions.
     */
    private POISearcher poiSearcher;
    
    /**
     * Used with GEOHASH_LEN_SHORT_INPUT when the place text is no longer than SHORT_INPUT_LENGTH.
     * A one-character input therefore gets a radius value of 16 and geohash length 5 instead of 80
     * and 4.
     */
    public static final int RADIUS_IN_METER_SHORT_INPUT = 16;
    public static final int GEOHASH_LEN_SHORT_INPUT = 5;
    public static final int SHORT_INPUT_LENGTH = 1;

    public static final int MAX_SUGGESTION_CNT = 10;
    public static final int CNT_WORD_CANDIDATES = 10;

    /**
     * The exclusions go only to the superclass. This class keeps only the POI searcher.
     */
    public MultiboxPlaceSuggestionCommand(POISearcher poiSearcher,
                                          Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> onboxExclusions)
    {
        super(onboxExclusions);
        this.poiSearcher = poiSearcher;
    }

    /**
     * Returns false only when the intent is PLACE and the ftag is exactly ADMIN or BRAND. A null
     * intent or ftag, or any other ftag, skips this command.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected boolean isSkipped(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        Intent intent = request.getIntent();
        if (null == intent || !Intent.PLACE.equals(intent))
        {
            return true;
        }

        Tag ftag = request.getFtag();
        if (null == ftag)
        {
            return true;
        }
        if (!ftag.equals(Tag.ADMIN) && !ftag.equals(Tag.BRAND))
        {
            return true;
        }
        return false;
    }

    /**
     * A null term counts as long input. Example: "a" has length 1 and gets 16; "ab" or null gets
     * 80.
     */
    public int getRadius(String baseTerm)
    {
        int result;
        if (baseTerm != null && baseTerm.length() <= SHORT_INPUT_LENGTH)
        {
            result = RADIUS_IN_METER_SHORT_INPUT;
        }
        else
        {
            result = RADIUS_IN_KILOMETER;
        }

        return result;
    }

    /**
     * Uses the same length test as getRadius so the radius and cell size change together. A longer
     * geohash means smaller cells: "a" gets 5, while "ab" or null gets 4.
     */
    public int getGeohashLen(String baseTerm)
    {
        int result;
        if (baseTerm != null && baseTerm.length() <= SHORT_INPUT_LENGTH)
        {
            result = GEOHASH_LEN_SHORT_INPUT;
        }
        else
        {
            result = GEOHASH_LEN;
        }

        return result;
    }

    
    /**
     * Builds the admin filter for one resolved admin, for POI validation. It returns an empty
     * query, which matches nothing, when the address or its country is missing. Otherwise it
     * builds one inner query and boosts it by the admin's distance. That inner query is the sole
     * SHOULD clause of the result, so the result matches exactly what the inner query matches.
     */
    private Query buildAdminQuery(GeoCodedAddress geoCodedAddress)
    {
        BooleanQuery query = new BooleanQuery();
        if(null==geoCodedAddress.getAddress()){
            return query;
        }
        String type=geoCodedAddress.getAddress().getType();
        ACCountry country = geoCodedAddress.getAddress().getCountry();
        if(null==country){
            return query;
        }
        String iso3Name=country.getIso3Name();
      
        BooleanQuery all_parts_query = new BooleanQuery();

        String city =null;
        if(geoCodedAddress.getAddress().getCity()!=null){
            city =geoCodedAddress.getAddress().getCity().getOriginalName();
        }
        String state =null;
        if(geoCodedAddress.getAddress().getState()!=null){
            state =geoCodedAddress.getAddress().getState().getOriginalName();
        }

        // When city and state count as equivalent for the country, only the state name is queried.
        // The city, county and mapping lookup are skipped.
        if(GeoAdminGenerator.cityStateEquivalent(country,city)){
            BooleanQuery whatQuery = getAdminQuery ( "STATE", state);
            // An empty clause list means the state text produced no terms. Adding it as MUST would
            // make the whole query match nothing, so it is left out.
            if (whatQuery.getClauses().length > 0)
            {
                all_parts_query.add(whatQuery, BooleanClause.Occur.MUST);
            }
        }else{

            //Country can miss, we need handle gracefully
            // get admin hierarchy mapping from PlaceAdminHierarchyMappingConfig
            String program =ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase();
            // Program and quarter come from the index meta info and are lower-cased before the
            // mapping lookup.
            String quarter =ServiceFactory.getIndexMetaInfoService().getQuarter().toLowerCase();
            String countryLangCode = country!=null?country.getIso3Name():null;
            // city part
            if (StringUtils.isNotEmpty(city))
            {
                // The field name defaults to CITY. A non-empty mapping found for this program,
                // quarter and ISO3 code replaces it.
                String cityFtag ="CITY";
                String newCityFtag = null;
                if(countryLangCode!=null){
                    newCityFtag =PlaceAdminHierarchyMappingConfig. retrieveMapping(program,quarter,countryLangCode,"CITY");
                }
                if(StringUtils.isNotEmpty(newCityFtag)){
                    cityFtag = newCityFtag;
                }
                BooleanQuery cityQuery = getAdminQuery ( cityFtag, city);
                // Skipped when the city text yields no terms, since an empty MUST clause would
                // rule out every document.
                if (cityQuery.getClauses().length > 0)
                {
                    all_parts_query.add(cityQuery, BooleanClause.Occur.MUST);
                }

            }
            // county part
            String county = null;
            // County is added only when the address type equals COUNTY, ignoring case. For other
            // types the county is ignored even when present.
            if (type!=null&&type.equalsIgnoreCase(AddressType.COUNTY.name()) &&  geoCodedAddress.getAddress().getCounty()!=null)
            {
                county= geoCodedAddress.getAddress().getCounty().getOriginalName();
            }
            if (StringUtils.isNotEmpty(county))
            {
                // The field name is resolved the same way as the city field: COUNTY by default, or
                // a non-empty mapping found in the config.
                String countyFtag ="COUNTY";
                String newCountyFtag = null;
                if(countryLangCode!=null){
                    newCountyFtag =PlaceAdminHierarchyMappingConfig. retrieveMapping(program,quarter,countryLangCode,"COUNTY");
                }
                if(StringUtils.isNotEmpty(newCountyFtag)){
                    countyFtag = newCountyFtag;
                }
                BooleanQuery countyQuery = getAdminQuery(countyFtag,county );
                if (countyQuery.getClauses().length > 0)
                {
                    all_parts_query.add(countyQuery, BooleanClause.Occur.MUST);
                }
            }
            // state part
            if (StringUtils.isNotEmpty(state))
            {
                BooleanQuery whatQuery = getAdminQuery ( "STATE", state);
                if (whatQuery.getClauses().length > 0)
                {
                    all_parts_query.add(whatQuery, BooleanClause.Occur.SHOULD);
                }
            }

        }


        // The country term is uppercased with Locale.ROOT so the result does not depend on the
        // default locale. It is added only when the global helper asks for a country filter and
        // the ISO3 name is non-empty.
        if( QueryIdentifierHelper.needsCountryFilter() && StringUtils.isNotEmpty(iso3Name))
        {
            all_parts_query.add(new TermQuery(new Term("COUNTRY", iso3Name.toUpperCase(Locale.ROOT))), BooleanClause.Occur.MUST);
        }
        //boost admin candidates according to their distance
        all_parts_query.setBoost(convert2Boost(geoCodedAddress.getDistance()));
        // The boost set on the inner query changes the score of matching documents, not which
        // documents match.
        query.add(all_parts_query, BooleanClause.Occur.SHOULD);
        
        return query;
    }


    /**
     * Builds the main suggestion query from the request's admin and place. Every part is MUST.
     * When admin is empty the query is the place part plus the geohash area. When the ftag is
     * ADMIN the geohash area is also added next to the admin part.
     */
    @Override
    protected Query getQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception
    {
        BooleanQuery query = new BooleanQuery();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();

        final boolean isValidate = request.isValidateOnly();
        boolean isBrand = false;
        // Marks the context's name candidate as a brand when its type is BRAND or TOP_BRAND. This
        // only matters for validate-only requests below.
        if(context.getNameCandidate() != null &&
            (context.getNameCandidate().getNameType() == Tag.BRAND || context.getNameCandidate().getNameType() == Tag.TOP_BRAND)) {
            isBrand = true;
        }

        String admin = request.getAdmin();
        if(StringUtils.isNotEmpty(admin))
        {
            // With an ADMIN ftag, the admin text is parsed into a GeoAdminArea and queried across
            // the supported admin fields. No admin lookup is made in this branch.
            boolean isAdminFtag = Tag.ADMIN ==request.getFtag();
            if(isAdminFtag){
                GeoAdminArea geoAdmin = new GeoAdminArea(admin,requestWrapper.getRequest().getLocale());
                query.add(POISearcher.getSchemaPlaceQueryBuilder().getAdminAllFieldSuggestQuery (geoAdmin, getSupportedAdminFields( geoAdmin.getAdminOneline(),Suggestion.SuggestionType.PLACE) ,isAdminFtag), BooleanClause.Occur.MUST);

            }else{
                // Any other ftag resolves the admin text through the admin lookup near the user.
                // If the lookup finds nothing, this MUST clause is an empty query and the whole
                // query matches nothing.
                query.add(buildAdminQuery(admin, false, request.getUserLat(), request.getUserLon()),BooleanClause.Occur.MUST);
            }
        }

        String place = request.getPlace();
        if(StringUtils.isNotEmpty(place))
        {
            // Prefix matching is used only for a BRAND ftag, and for validate-only requests only
            // when the candidate is a brand. Example: ftag BRAND with validateOnly false gives a
            // prefix query. Ftag BRAND, validateOnly true and no name candidate gives an exact
            // term query.
            query.add(buildPlaceQuery(
                    place, Tag.BRAND == request.getFtag() && (!isValidate || isBrand)), BooleanClause.Occur.MUST);
        }
        // The geohash area keeps results near the user when no admin narrows the location, and
        // also narrows ADMIN-ftag requests. Radius and cell length come from the place text's
        // length.
        if(StringUtils.isEmpty(admin)||Tag.ADMIN ==request.getFtag()){
            int radius = getRadius(place);
            int geohashLen = getGeohashLen(place);
            query.add(GeohashUtil.convert2Query(GeohashHelper.getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
             radius,
             geohashLen), "GEOHASH"), BooleanClause.Occur.MUST);
        }

        return query;
    }

    /**
     * Resolves free admin text into a query. With prefixOnly it is a prefix query on the CITY
     * field. Otherwise it is a union of per-admin queries, each built like the GeoCodedAddress
     * form but with state aliases, and each boosted by that admin's distance from the lookup
     * result.
     */
    private Query buildAdminQuery(String userInputAdmin, boolean prefixOnly, double userLat, double userLon) throws IOException
    {
        if (prefixOnly)
        {
            return LuceneQueryHelper.createExactPrefixQuery(userInputAdmin,
                    "CITY",
                    SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        }

        // Asks for at most CITY_LIMIT admins, with the user's point as reference. For example,
        // text naming a city found in three states yields three candidates.
        List<GeoCodedAddress> adminList = OneboxSearchAPI.searchAdmin(userInputAdmin,
                                                                      new GeoPoint(userLat, userLon),
                                                                      CITY_LIMIT,
                                                                       MultiboxAdminType.AdminWithWhatWhere);

        // An empty BooleanQuery matches no documents, so callers that add this as MUST get no
        // results when no admin resolves.
        if (CollectionUtils.isEmpty(adminList))
        {
            return new BooleanQuery();
        }

        BooleanQuery query = new BooleanQuery();
        for (GeoCodedAddress geoCodedAddress :  adminList)
        {
            // Candidates without an address or country are skipped. If every candidate is skipped,
            // the returned query has no clauses and matches nothing.
            if(geoCodedAddress==null||geoCodedAddress.getAddress()==null||geoCodedAddress.getAddress().getCountry()==null){
                continue;
            }
            String type=geoCodedAddress.getAddress().getType();
            String iso3Name=geoCodedAddress.getAddress().getCountry().getIso3Name();
            // The country is re-parsed from its ISO3 name for the equivalence check and the
            // mapping lookup.
            ACCountry country=ACCountry.parseBasicCountry(iso3Name);
            BooleanQuery query_for_one_admin = new BooleanQuery();

            String city =null;
            if(geoCodedAddress.getAddress().getCity()!=null){
                city =geoCodedAddress.getAddress().getCity().getOriginalName();
            }
            String state =null;
            if(geoCodedAddress.getAddress().getState()!=null){
                state =geoCodedAddress.getAddress().getState().getOriginalName();
            }

            // Unlike the GeoCodedAddress form, this branch expands the city name into state
            // aliases through getStateQuery.
            if(GeoAdminGenerator.cityStateEquivalent(country,city)){
                BooleanQuery whatQuery = getStateQuery(iso3Name, city);
                if (whatQuery.getClauses().length > 0)
                {
                    query_for_one_admin.add(whatQuery, BooleanClause.Occur.MUST);
                }
            }else{

                //Country can miss, we need handle gracefully
                // get admin hierarchy mapping from PlaceAdminHierarchyMappingConfig
                String program =ServiceFactory.getIndexMetaInfoService().getProgram().toLowerCase();
                String quarter =ServiceFactory.getIndexMetaInfoService().getQuarter().toLowerCase();
                String countryLangCode = country!=null?country.getIso3Name():null;
                // city part
                if (StringUtils.isNotEmpty(city))
                {
                    String cityFtag ="CITY";
                    String newCityFtag = null;
                    // If ACCountry.parseBasicCountry returned null, countryLangCode is null, no
                    // mapping is looked up, and the default field name is kept.
                    if(countryLangCode!=null){
                        newCityFtag =PlaceAdminHierarchyMappingConfig. retrieveMapping(program,quarter,countryLangCode,"CITY");
                    }
                    if(StringUtils.isNotEmpty(newCityFtag)){
                        cityFtag = newCityFtag;
                    }
                    BooleanQuery cityQuery = getAdminQuery ( cityFtag, city);
                    if (cityQuery.getClauses().length > 0)
                    {
                        query_for_one_admin.add(cityQuery, BooleanClause.Occur.MUST);
                    }

                }


                // county part
                String county = null;
                // As in the other builder, the county is used only for COUNTY-typed addresses.
                if (type!=null&&type.equalsIgnoreCase(AddressType.COUNTY.name()) && geoCodedAddress.getAddress().getCounty()!=null)
                {
                    county= geoCodedAddress.getAddress().getCounty().getOriginalName();
                }
                if (StringUtils.isNotEmpty(county))
                {
                    String countyFtag ="COUNTY";
                    String newCountyFtag = null;
                    if(countryLangCode!=null){
                        newCountyFtag =PlaceAdminHierarchyMappingConfig. retrieveMapping(program,quarter,countryLangCode,"COUNTY");
                    }
                    if(StringUtils.isNotEmpty(newCountyFtag)){
                        countyFtag = newCountyFtag;
                    }
                    BooleanQuery countyQuery = getAdminQuery(countyFtag,county );
                    if (countyQuery.getClauses().length > 0)
                    {
                        query_for_one_admin.add(countyQuery, BooleanClause.Occur.MUST);
                    }
                }


                // state part
                if (StringUtils.isNotEmpty(state))
                {
                    // State aliases become one SHOULD group. It must match only when no city or
                    // county MUST clause was added.
                    BooleanQuery whatQuery = getStateQuery(iso3Name, state);
                    if (whatQuery.getClauses().length > 0)
                    {
                        query_for_one_admin.add(whatQuery, BooleanClause.Occur.SHOULD);
                    }
                }

            }

            // The country term is applied per admin, so two admins in different countries keep
            // their own country constraint.
            if(  QueryIdentifierHelper.needsCountryFilter() && StringUtils.isNotEmpty(iso3Name))
            {
                query_for_one_admin.add(new TermQuery(new Term("COUNTRY", iso3Name.toUpperCase(Locale.ROOT))), BooleanClause.Occur.MUST);
            }
           //boost admin candidates according to their distance
            query_for_one_admin.setBoost(convert2Boost(geoCodedAddress.getDistance()));
            // Each admin is a SHOULD clause, so a document inside any of the resolved admins
            // matches. Nearer admins rank higher through the boost.
            query.add(query_for_one_admin, BooleanClause.Occur.SHOULD);

        }

        return query;
    }

    /**
     * Expands a state into its known aliases and ORs one STATE query per alias. With no aliases
     * the result has no clauses, and callers then leave it out. An alias that analyzes to no terms
     * adds an empty SHOULD clause, which matches nothing and so adds nothing.
     */
    protected BooleanQuery getStateQuery(String iso3Name, String state)throws IOException {
        Collection<String> aliasList = StateRewriter.getStateAlias(iso3Name,state);
        BooleanQuery query = new BooleanQuery();
        for (String stateName : aliasList)
        {

            query.add(getAdminQuery("STATE", stateName), BooleanClause.Occur.SHOULD);
        }
        return query;
    }


    /**
     * Analyzes the value into terms for the given field and requires all of them, so a multi-word
     * name must match every token. If analysis fails or yields no terms, the query is empty.
     * Callers check the clause count before adding the result.
     */
    protected BooleanQuery getAdminQuery(String adminFtag, String ftagValue)
    {
        BooleanQuery query = new BooleanQuery();
        List<Term> termList = null;
        try {
            termList = SchemaPlaceQueryBuilder.getInstance().getTermList(adminFtag, ftagValue);
        } catch (IOException e) {
        }
        if (CollectionUtils.isNotEmpty(termList))
        {
            for(Term term : termList)
            {
                // Each term is MUST, so the clause behaves as an AND of the value's tokens.
                query.add(new TermQuery(term),BooleanClause.Occur.MUST);
            }
        }

        return query;
    }


    /**
     * Brand lookups match names by prefix, so a partly typed brand still finds POIs. Other lookups
     * need the exact analyzed name in NAME_EXACT.
     */
    private Query buildPlaceQuery(String place, boolean isBrand) throws IOException
    {
        if (isBrand)
        {
            return LuceneQueryHelper.createExactPrefixQuery(place, "NAME_EXACT",
                    SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        }

        return LuceneQueryHelper.createExactTermQuery(place, "NAME_EXACT",
                SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
    }

    /**
     * Builds a word-gram exact query for a single word. It returns null if the schema builder
     * throws IOException. The language collection is not read.
     */
    private Query buildPoiNameWordGramQuery(String word, Collection<String> langs)
    {
        Query r_query = null;
        try
        {
            r_query = SchemaPlaceQueryBuilder.getInstance().getPlaceWordGramExactQuery(Arrays.asList(word));

        }
        catch (IOException e)
        {

        }
       return r_query;
    }

    /**
     * Exact NAME_EXACT query for a dictionary name during validation. It returns null on
     * IOException, and validatePoiByName treats null as no hit.
     */
    private Query buildValidationNameQuery(String name) {
        Query r_query = null;
        try
        {
            r_query = LuceneQueryHelper.createExactTermQuery(name, "NAME_EXACT",
                    SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
        }
        catch (IOException e)
        {

        }
        return r_query;
    }

    /**
     * Word-gram form of the validation query. It returns null on IOException, and
     * validatePoiByWordGram treats null as no hit.
     */
    private Query buildValidationWordGramQuery(String name) {
        Query r_query = null;
        try
        {
             r_query = SchemaPlaceQueryBuilder.getInstance().getPlaceWordGramExactQuery(Arrays.asList(name));

        }
        catch (IOException e)
        {

        }
        return r_query;
    }

    
    /**
     * Passed to retrievePlacesSuggestions in suggestPoi to tag the suggestions it produces.
     */
    @Override
    protected TaskType getTaskType() {
        return TaskType.MULTIBOX_PLACE;
    }

    /**
     * Delegates to the street searcher's time-limited retrieval. A timeout is thrown to the caller
     * as TimeExceededException rather than returning partial ids.
     */
    @Override
    protected List<Integer> runQuery(IndexSearcher searcher, Query query, int maxCount, long timeOutInMills) throws TimeLimitingCollector.TimeExceededException, IOException {
        return AreaStreetSearcher.retrieveDocsWithTimeLimit(searcher, query, maxCount, timeOutInMills);
    }
    
    
    /**
     * Validation runs first. The gate for suggestPoi reads the context word count and the
     * response's validated candidate list, which validatePoi may have grown.
     */
    @Override
    protected void doExecute(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException
    {
        if (needToValidatePoi(requestWrapper, contextWrapper, responseWrapper))
        {
            validatePoi(requestWrapper, contextWrapper, responseWrapper);
        }
        if (needToSuggestPoi(requestWrapper, contextWrapper, responseWrapper))
        {
            suggestPoi(requestWrapper, contextWrapper, responseWrapper);
        }
    }

    /**
     * Validation runs only for the WORDPREDICTION component and only when the request has an
     * admin. A null component turns it off.
     */
    private boolean needToValidatePoi(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                      ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                      ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        SearchComponent component = request.getSearchComponent();
        if (null == component)
        {
            return false;
        }
        //trigger poi validation with admin
        if (!component.equals(SearchComponent.WORDPREDICTION) || !request.hasAdmin())
        {
            return false;
        }
        return true;
    }

    /**
     * The checks run in a fixed order, and the first match decides. Example: an onboard-mode
     * request with no validated candidates and time left returns true, because the empty check
     * comes before the onboard check.
     */
    private boolean needToSuggestPoi(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                     ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                     ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        if (isTimeOut(requestWrapper, contextWrapper, responseWrapper))
        {
            return false;
        }

        // no need to suggest if we have enough results
        if (hasEnoughResults(requestWrapper, contextWrapper, responseWrapper))
        {
            return false;
        }

        //need to suggest if we find nothing
        if (noReusltFound(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        //not need to suggest if onboard page
        if (requestWrapper.getRequest().isOnboardMode())
        {
            return false;
        }
        return true;
    }

    /**
     * Compares the context's word count with the request limit. Reaching the limit exactly counts
     * as enough: 10 words against a limit of 10 returns true.
     */
    private boolean hasEnoughResults(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                     ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                     ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        int currentAvailableCandidates = contextWrapper.getContext().getWordCount();
        if (currentAvailableCandidates >= request.getLimit())
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the response's validated word candidate list and returns true when it is empty. The
     * list must not be null.
     */
    private boolean noReusltFound(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                  ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                  ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)

    {
        List<NameCandidate> validatedCandidates = responseWrapper.getResponse().getValidatedWordCandidateList();
        if (validatedCandidates.isEmpty())
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the same clauses as getQuery, using the same brand, admin, place and geohash rules,
     * from the request and context.
     */
    protected Query buildAdminQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                  ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                  ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception
    {
        BooleanQuery query = new BooleanQuery();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();

        final boolean isValidate = request.isValidateOnly();
        boolean isBrand = false;
        if(context.getNameCandidate() != null && 
         (context.getNameCandidate().getNameType() == Tag.BRAND || 
         context.getNameCandidate().getNameType() == Tag.TOP_BRAND)) {
            isBrand = true;
        }

        String admin = request.getAdmin();
        if(StringUtils.isNotEmpty(admin))
        {
            boolean isAdminFtag = Tag.ADMIN ==request.getFtag();
            if(isAdminFtag){
                GeoAdminArea geoAdmin = new GeoAdminArea(admin,requestWrapper.getRequest().getLocale());
                query.add(POISearcher.getSchemaPlaceQueryBuilder().getAdminAllFieldSuggestQuery (geoAdmin, getSupportedAdminFields( geoAdmin.getAdminOneline(),Suggestion.SuggestionType.PLACE) ,isAdminFtag), BooleanClause.Occur.MUST);

            }else{
                query.add(buildAdminQuery(admin, false, request.getUserLat(), request.getUserLon()),BooleanClause.Occur.MUST);
            }
        }

        String place = request.getPlace();
        if(StringUtils.isNotEmpty(place))
        {
            query.add(buildPlaceQuery(
                    place, Tag.BRAND == request.getFtag() && (!isValidate || isBrand)), BooleanClause.Occur.MUST);
        }
        if(StringUtils.isEmpty(admin)||Tag.ADMIN ==request.getFtag()){
            int radius = getRadius(place);
            int geohashLen = getGeohashLen(place);
            query.add(GeohashUtil.convert2Query(GeohashHelper.getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
             radius,
             geohashLen), "GEOHASH"), BooleanClause.Occur.MUST);
        }
        
        return query;
    }
    
    /**
     * Query for the first POI search in suggestPoi. The admin and geohash parts follow getQuery.
     * Prefix matching depends only on a BRAND ftag, whatever the validate-only flag or the name
     * candidate.
     */
    protected Query buildPoiNameQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                      ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                      ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception
    {
        BooleanQuery query = new BooleanQuery();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        String admin = request.getAdmin();
        if(StringUtils.isNotEmpty(admin))
        {
            boolean isAdminFtag = Tag.ADMIN ==request.getFtag();
            if(isAdminFtag){
                GeoAdminArea geoAdmin = new GeoAdminArea(admin,requestWrapper.getRequest().getLocale());
                query.add(POISearcher.getSchemaPlaceQueryBuilder().getAdminAllFieldSuggestQuery (geoAdmin, getSupportedAdminFields( geoAdmin.getAdminOneline(),Suggestion.SuggestionType.PLACE) ,isAdminFtag), BooleanClause.Occur.MUST);

            }else{
                query.add(buildAdminQuery(admin, false, request.getUserLat(), request.getUserLon()),BooleanClause.Occur.MUST);
            }
        }

        String place = request.getPlace();
        if(StringUtils.isNotEmpty(place))
        {
            boolean isBrand = Tag.BRAND == request.getFtag();
            // The place is trimmed before analysis, so surrounding spaces do not change the exact
            // or prefix match.
            query.add(buildPlaceQuery(StringUtils.trim(place), isBrand), BooleanClause.Occur.MUST);
        }
        // Radius and cell length are chosen from the untrimmed place, so " a" has length 2 and
        // gets the long-input values.
        if(StringUtils.isEmpty(admin)||Tag.ADMIN ==request.getFtag()){
            int radius = getRadius(place);
            int geohashLen = getGeohashLen(place);
            query.add(GeohashUtil.convert2Query(GeohashHelper.getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(),
             radius,
             geohashLen), "GEOHASH"), BooleanClause.Occur.MUST);
        }
        return query;
    }


    /**
     * Fallback query for suggestPoi when the name search returns no documents. The admin and
     * geohash parts match buildPoiNameQuery, and the place is matched through its word-gram form.
     */
    protected Query buildPoiNameWordGramQuery(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                              ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                              ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
            throws Exception
    {
        BooleanQuery query = new BooleanQuery();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();

        String admin = request.getAdmin();
        if(StringUtils.isNotEmpty(admin))
        {
            boolean isAdminFtag = Tag.ADMIN ==request.getFtag();
            if(isAdminFtag){
                GeoAdminArea geoAdmin = new GeoAdminArea(admin,requestWrapper.getRequest().getLocale());
                query.add(POISearcher.getSchemaPlaceQueryBuilder().getAdminAllFieldSuggestQuery
                        (geoAdmin, getSupportedAdminFields(geoAdmin.getAdminOneline(),
                                Suggestion.SuggestionType.PLACE),
                                isAdminFtag), BooleanClause.Occur.MUST);
            }
            else{
                Query subQuery = buildAdminQuery(admin, false, request.getUserLat(), request.getUserLon());
                query.add(subQuery, BooleanClause.Occur.MUST);
            }
        }

        String place = request.getPlace();
        if(StringUtils.isNotEmpty(place))
        {
            boolean isBrand = Tag.BRAND == request.getFtag();
            String word = place;
            Collection<String> langs = contextWrapper.getContext().getLanguages();
            query.add(buildPoiNameWordGramQuery(word, langs), BooleanClause.Occur.MUST);
        }
        if(StringUtils.isEmpty(admin)||Tag.ADMIN ==request.getFtag()){
            int radius = getRadius(place);
            int geohashLen = getGeohashLen(place);
            query.add(GeohashUtil.convert2Query(GeohashHelper.getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(), radius, geohashLen), "GEOHASH"), BooleanClause.Occur.MUST);
        }

        return query;
    }

    /**
     * Runs the name search over the index areas near the admin area and the user. If that finds
     * nothing and time remains, it runs the word-gram search. Any documents found are turned into
     * place suggestions. Search errors are wrapped in SearchFlowException, and STimer is popped in
     * finally so timing frames stay balanced.
     */
    private void suggestPoi(RequestWrapper<MultiboxSuggestionRequest> requestWrapper, 
                            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    throws SearchFlowException
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        List<Suggestion> suggestions = new ArrayList<>();
        List<Document> docs;
        // The areas are computed once and reused by both searches so they cover the same region.
        List<IndexArea> areas=SuggestionQueryHelper.getPlaceIndexAreas(contextWrapper.getContext().getAdminArea(),request.getUserLat(), request.getUserLon(), (double)RADIUS_IN_KILOMETER);
        Query query = null;
        
        try {
            STimer.push("Multibox place name search with " + request.getPlace());
            query = buildPoiNameQuery(requestWrapper, contextWrapper, responseWrapper);
            // The recall size and timeout come from the request. The call retrieves stored
            // documents, not ids.
            docs = poiSearcher.retrieveDocsWithTimeLimit(
                    areas,query,
                    getRecallSize(requestWrapper.getRequest()),
                    getAutoSuggestTimeOut(requestWrapper));
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        } finally {
            STimer.pop();
        }
        
        // fall back to word gram search when the name search finds nothing
        if (CollectionUtils.isEmpty(docs) && !isTimeOut(requestWrapper, contextWrapper, responseWrapper))
        {
            try {
                STimer.push("Multibox place name word gram search with " + request.getPlace());
                query = buildPoiNameWordGramQuery(requestWrapper, contextWrapper, responseWrapper);
                docs = poiSearcher.retrieveDocsWithTimeLimit(areas,query,
                        getRecallSize(requestWrapper.getRequest()),
                        getAutoSuggestTimeOut(requestWrapper));
            } catch (Exception e) {
                throw new SearchFlowException(e, e.getMessage());
            } finally {
                STimer.pop();
            }
        }
        // Suggestions are built only from documents of whichever search produced them last.
        if (CollectionUtils.isNotEmpty(docs))
        {
            List<Integer> poiDocIds = null;
            try
            {
                STimer.push("Multibox place retrieval for " + request.getPlace());
                suggestions.addAll(AbstractSuggestionSearchCommand.retrievePlacesSuggestions((request), docs, poiSearcher,getTaskType()));
            }
            catch (IOException e)
            {
                throw new SearchFlowException(e, e.getMessage());
            }
            finally
            {
                STimer.pop();
            }
        }
        // setSuggestions is called even when no documents were found, and then receives an empty
        // list.
        contextWrapper.getContext().setSuggestions(suggestions);
    }

    /**
     * Returns true once the word limit is reached or time is out, checked in that order. Otherwise
     * the retrieved-candidate cap applies. Example: with a configured max of 50, onboard mode
     * stops at 50 retrieved candidates and other modes at 100.
     */
    private boolean stopValidating(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                                   ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                                   ResponseWrapper<MultiboxSuggestionResponse> responseWrapper)
    {
        MultiboxSuggestionContext context = contextWrapper.getContext();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        if (context.getWordCount() >= request.getLimit())
        {
            return true;
        }

        if (isTimeOut(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }

        // onboard mode allows half as many retrieved candidates
        if (request.isOnboardMode())
        {
            if (context.getRetrievedCandidates().size() >= WordSuggestionConfig.getMaxRetrievedPoiCount())
            {
                return true;
            }
        }
        else
        {
            if (context.getRetrievedCandidates().size() >= (2 * WordSuggestionConfig.getMaxRetrievedPoiCount()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks dictionary brand names that start with the typed place text against POIs inside the
     * admin resolved for the request. Each name with a matching POI is added to the response and
     * to the context's words. It returns quietly when the admin, the index areas or the dictionary
     * searcher is missing, or when the prefix search finds nothing.
     */
    private void validatePoi(RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
                             ContextWrapper<MultiboxSuggestionContext> contextWrapper,
                             ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException
    {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionContext context = contextWrapper.getContext();
        // With no resolved admin there is no area to validate against, so validation is skipped.
        GeoCodedAddress geoAdmin = getAdminFromOnebox(request);
        if (null == geoAdmin)
        {
            return;
        }
        List<IndexArea> areas= SuggestionQueryHelper.getPlaceIndexAreas(contextWrapper.getContext().getAdminArea(),request.getUserLat(), request.getUserLon(), (double)RADIUS_IN_KILOMETER);
            
        if (CollectionUtils.isEmpty(areas))
        {
            return;
        }
        try {
            // Only the BRAND dictionary source is searched for candidates.
            NameSearcher dictSearcher = NameSearcher.getSearcher(Tag.BRAND, NameSource.DICTIONARY);
            if (null == dictSearcher)
            {
                return;
            }

            // The admin query is wrapped as a caching filter so its matching documents can be
            // reused by every name and word-gram hit check in the loop below.
            Query whereQuery = buildAdminQuery(geoAdmin);
            Filter whereFilter = new CachingWrapperFilter(new QueryWrapperFilter(whereQuery));

            NameSearcherRequest dictRequest = buildPoiDictSearcherRequest(request, context, geoAdmin);
            // prefixSearch prepares the searcher's iteration. hasNext and next are read only after
            // it reports a match.
            boolean isFoundInDict = dictSearcher.prefixSearch(dictRequest);
            if (!isFoundInDict)
            {
                return;
            }
            while (dictSearcher.hasNext())
            {
                NameCandidate dictCandidance = dictSearcher.next();
                // The candidate is recorded as retrieved before the stop check. The candidate that
                // reaches the cap is counted but not validated.
                context.addRetrievedCandidates(dictCandidance);
                if (stopValidating(requestWrapper, contextWrapper, responseWrapper))
                {
                    break;
                }

                // Words already in the context are not checked again, so a name never appears
                // twice in the response list.
                if (context.containsWord(dictCandidance.getWord()))
                {
                    continue;
                }

                // The exact-name check runs first. The word-gram check runs only when the exact
                // check finds no POI, and either success adds the word in the same way.
                if (validatePoiByName(areas, whereFilter, dictCandidance))
                {
                    responseWrapper.getResponse().addWordCandidateToList(dictCandidance);
                    context.addWord(dictCandidance.getWord());
                }
                else if (validatePoiByWordGram(areas, whereFilter, dictCandidance))
                {
                    responseWrapper.getResponse().addWordCandidateToList(dictCandidance);
                    context.addWord(dictCandidance.getWord());
                }
            }
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }

    }

    /**
     * Returns true when at least one POI in the given areas has this normalized name and passes
     * the admin filter. A null query or an IOException during the hit check gives false. STimer is
     * popped on both paths.
     */
    private boolean validatePoiByName(List<IndexArea> areas,Filter whereFilter, NameCandidate nameCandidance)
    {
        Query baseQuery = buildValidationNameQuery(nameCandidance.getNormalizedName());
        if (null == baseQuery)
        {
            return false;
        }

        // FilteredQuery limits name matches to documents accepted by the admin filter.
        Query filteredQuery = new FilteredQuery(baseQuery, whereFilter);
        boolean isHited = false;
        try
        {
            STimer.push("Multibox poi validation by name for " + filteredQuery.toString());
            isHited = poiSearcher.hasHit(areas,filteredQuery);
            STimer.pop();
        }
        catch (IOException e)
        {
            STimer.pop();
        }

        return isHited;
    }

    /**
     * Same check as validatePoiByName, using the word-gram form of the normalized name, so names
     * whose exact form is missing from the index can still be accepted.
     */
    private boolean validatePoiByWordGram(List<IndexArea> areas,Filter whereFilter, NameCandidate nameCandidance)
    {
        Query baseQuery = buildValidationWordGramQuery(nameCandidance.getNormalizedName());

        if (null == baseQuery)
        {
            return false;
        }

        Query filteredQuery = new FilteredQuery(baseQuery, whereFilter);
        boolean isHited = false;
        try
        {
            STimer.push("Multibox poi validation by word gram for " + filteredQuery.toString());
            isHited = poiSearcher.hasHit(areas,filteredQuery);
            STimer.pop();
        }
        catch (IOException e)
        {
            STimer.pop();
        }
            
        return isHited;
    }

    /**
     * Builds a local-only dictionary request anchored at the admin's location, with the typed
     * place as the query. It adds languages from the admin center and the request locale, and
     * geohashes when any are found.
     */
    private NameSearcherRequest buildPoiDictSearcherRequest(MultiboxSuggestionRequest request,
                                                            MultiboxSuggestionContext context,
                                                            GeoCodedAddress geoAdmin)
    {
        GeoPoint admPoint = GeocodingUtils.getLocation(geoAdmin);
        if (null == admPoint)
        {
            // Without a location for the admin there is no anchor, so no request is built.
            return null;
        }
        NameSearcherRequest searcherRequest = new NameSearcherRequest();
        String word = request.getPlace();
        searcherRequest.setQuery(word);
        searcherRequest.setAnchorPoint(admPoint);

        for (String lang : getLangListByAdminCenter(admPoint, request.getLocale(), request.getPlace()))
        {
            searcherRequest.addLanguage(lang);
        }
        // The geohash list is set only when getGeohashList returns one. Otherwise the request
        // keeps whatever default it has.
        List<String> geohashes = getGeohashList(geoAdmin);
        if (null != geohashes)
        {
            searcherRequest.setGeohashList(geohashes);
        }
        searcherRequest.setLocale(request.getLocale());
        // Restricts the dictionary search to local entries.
        searcherRequest.setSearchInLocalOnly();
        return searcherRequest;
    }

    /**
     * Prefers the city's own geohashes. Otherwise it returns the geohashes next to the admin point
     * at the local-entity length that the street dictionary reports for BRAND. It returns null
     * when there is no street dictionary searcher or that length is -1.
     */
    private List<String> getGeohashList(GeoCodedAddress geoAdmin)
    {
        List<String> admGeohashList = getGeohashForCity(geoAdmin);
        if (CollectionUtils.isNotEmpty(admGeohashList))
        {
            return admGeohashList;
        }

        // On the path from buildPoiDictSearcherRequest the location was already checked for null
        // there.
        GeoPoint admPoint = GeocodingUtils.getLocation(geoAdmin);
        StreetDicSearcher dictSearcher = SearcherFactory.getStreetDicSearcher();
        if (null == dictSearcher)
        {
            return null;
        }
        int localGeohashLength = dictSearcher.getGeohashLengthForLocalEntity(Tag.BRAND);
        if (localGeohashLength == -1)
        {
            return null;
        }
        // The cell length comes from the dictionary, so the neighbours are cells of the same
        // length it uses for local brand entries.
        return GeohashHelper.getAdjacentGeohashes(admPoint.getLat(), admPoint.getLon(), localGeohashLength);

    }
}

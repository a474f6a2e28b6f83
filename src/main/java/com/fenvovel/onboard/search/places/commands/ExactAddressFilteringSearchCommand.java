/*
 * Runs a place search limited to the address parts that query understanding tagged (city, state,
 * street, door and so on) and records the hits in the shared search context under address-tag
 * match types. isSkipped holds the conditions under which the command does not run. doExecute
 * calls buildQuery, which turns the tag into one all-MUST address filter through
 * buildExactWhereQuery and pairs that filter with name, chain, word-gram or category clauses.
 * executeSearchQuery then runs the resulting queries in list order and stops early once a single
 * query returns enough documents. Admin and street values are widened into lower-cased name sets
 * taken from the first geocoder result, in that country's official and transliteration languages.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.queryunderstanding.AddressTagQueryHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;
import com.fenvovel.search.knowledge.util.TransliterationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ExactAddressFilteringSearchCommand extends PlaceSearchCommand {

    /**
     * Registers EXACT_ADDRESSTAG as the command's default match type, which executeSearchQuery
     * falls back to for any query that carries none.
     */
    public ExactAddressFilteringSearchCommand() {
        super(MatchType.EXACT_ADDRESSTAG);
    }

    /**
     * Any failure while building or running the queries is printed and rethrown as a
     * SearchFlowException with code SEARCH_ERROR, so errors here reach the caller instead of being
     * swallowed.
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
            throws SearchFlowException {
        PlaceSearchContext placeSearchContext = contextWrapper.getContext();
        try {
            List<SearchQuery> searchQueries = buildQuery(requestWrapper.getRequest(), placeSearchContext);

            // A null or empty list means either that no address filter could be built or that no
            // branch of buildQuery applied, so nothing is written to the context.
            if (searchQueries == null || searchQueries.isEmpty()) {
                return;
            }

            executeSearchQuery(searchQueries, requestWrapper, contextWrapper, responseWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    /**
     * Queries run one at a time in list order, so earlier entries, such as the exact-name query
     * ahead of the word-gram one, get the first chance to fill the context's doc map and id list.
     */
    @Override
    protected void executeSearchQuery(List<SearchQuery> searchQueries, RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws IOException {
        PlaceSearchContext placeSearchContext = contextWrapper.getContext();

        for (SearchQuery searchQuery : searchQueries) {
            List<Document> docs = retrieveIndex(searchQuery, requestWrapper.getRequest(), contextWrapper.getContext());
            if (docs == null || docs.isEmpty()) {
                continue;
            }

            // A query's own match type wins, and the command default is used only when it is null,
            // so word-gram hits are recorded as WORDGRAM_ADDRESSTAG rather than EXACT_ADDRESSTAG.
            MatchType targetMatchType = (null == searchQuery.getMatchType()) ? matchType : searchQuery.getMatchType();

            DocIdMapUtils.putDocs(placeSearchContext.getDocMap(), placeSearchContext.getDocIds(), docs, targetMatchType);
            if (requestWrapper.isDebug()) {
                contextWrapper.appendDebugInfo("<" + getClass().getSimpleName() + " matchType=" + targetMatchType.name() + " docNum=" + docs.size() + ">");
            }

            // The cut-off looks only at this query's hit count, not a running total: with an
            // enough-number of 20, hits of 15 and then 10 do not stop the loop, while a single
            // query returning 20 skips all later ones.
            if (docs.size() >= getEnoughResultNumber()) {
                return;
            }

        }
    }

    /**
     * Returns up to three queries, each using the context's smart recall number as its limit, or
     * null when the address filter could not be built.
     */
    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest placeSearchRequest,
            PlaceSearchContext placeSearchContext)
            throws IOException {

        Query address1Query = buildExactWhereQuery(
                placeSearchContext.getQueryIdentifier().getAddressTag(),
                placeSearchRequest.getAddressListFromGeocoder(),
                new GeoCode(placeSearchRequest.getSearchLat(), placeSearchRequest.getSearchLon()));
        // Without an address filter every query below would lose its address restriction, so the
        // command produces nothing instead.
        if (address1Query == null) {
            return null;
        }

        Set<String> expendedQueries = placeSearchContext.getExpendedQueries();
        PlaceSearchContext.PlaceSearchType searchType = placeSearchContext.getPlaceSearchType();
        // These two queries are created once and shared by both branches below. When an
        // auto-suggestion request is not of KEYWORD type, the second branch adds its category,
        // chain and address clauses to the same objects the first branch already queued, and the
        // list then holds that query object twice.
        BooleanQuery category_name_subQuery = new BooleanQuery();
        BooleanQuery operContentQuery = new BooleanQuery();
        List<SearchQuery> searchQueries = new ArrayList<SearchQuery>();

        // Name matching applies to auto-suggestion requests and KEYWORD searches. The exact query
        // needs a name or chain match plus the address filter. The word-gram query is a looser
        // alternative that needs word-gram name terms plus the same filter.
        if (QueryIdentifier.isFromAutoSuggestion(placeSearchRequest) ||
                PlaceSearchContext.PlaceSearchType.KEYWORD == searchType) {
            Query searchFieldsQuery = getSchemaPlaceQueryBuilder().getExactMatchQuery(
                    expendedQueries, placeSearchContext.getQueryLangs());
            category_name_subQuery.add(searchFieldsQuery, BooleanClause.Occur.SHOULD);
            // The boost is set on the object that was just added as a clause, so it raises exact
            // name matches above chain-id matches within the SHOULD group.
            searchFieldsQuery.setBoost(2.0f);
            Set<String> chaindIds = placeSearchContext.getQueryIdentifier().getChainIdConf().keySet();
            if (CollectionUtils.isNotEmpty(chaindIds)) {
                Query chainIdTerm = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
                        chaindIds, "CHAIN_ID");
                category_name_subQuery.add(chainIdTerm, BooleanClause.Occur.SHOULD);
            }
            // The name-or-chain group is itself a MUST clause, so at least one of its SHOULD
            // alternatives has to match.
            operContentQuery.add(category_name_subQuery, BooleanClause.Occur.MUST);
            operContentQuery.add(address1Query, BooleanClause.Occur.MUST);

            BooleanQuery wordGramQuery = new BooleanQuery();
            Query wordGramFieldsQuery = POISearcher.getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(expendedQueries,
                    placeSearchContext.getQueryLangs());
            wordGramQuery.add(wordGramFieldsQuery, BooleanClause.Occur.MUST);
            wordGramQuery.add(address1Query, BooleanClause.Occur.MUST);

            // The loose geo query is preferred when present. Either one is only a SHOULD clause,
            // so it changes scoring but never excludes a document that meets the MUST clauses, and
            // the word-gram query gets no geo clause at all.
            Query geoQuery = null;
            if (placeSearchContext.getLooseGeoQuery() != null) {
                geoQuery = placeSearchContext.getLooseGeoQuery();
            } else {
                geoQuery = placeSearchContext.getSmartGeoQuery();
            }

            if (geoQuery != null) {
                operContentQuery.add(geoQuery, BooleanClause.Occur.SHOULD);
            }
            // The exact query is listed before the word-gram one, so executeSearchQuery tries it
            // first and skips the word-gram query if the exact query alone returns enough
            // documents.
            searchQueries.add(
                    new SearchQuery(operContentQuery, MatchType.EXACT_ADDRESSTAG, placeSearchContext.getSmartRecallNumber()));
            searchQueries.add(
                    new SearchQuery(wordGramQuery, MatchType.WORDGRAM_ADDRESSTAG, placeSearchContext.getSmartRecallNumber()));
        }

        // Every non-KEYWORD search takes this branch, which adds the expanded category ids as
        // another SHOULD alternative next to the chain ids, still under the address filter.
        if (PlaceSearchContext.PlaceSearchType.KEYWORD != searchType) {

            Query catSearchQuery = POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(
                    placeSearchContext.getExpendedCatIds());
            category_name_subQuery.add(catSearchQuery, BooleanClause.Occur.SHOULD);
            Set<String> chaindIds = placeSearchContext.getQueryIdentifier().getChainIdConf().keySet();
            if (CollectionUtils.isNotEmpty(chaindIds)) {
                Query chainIdTerm = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
                        chaindIds, "CHAIN_ID");
                category_name_subQuery.add(chainIdTerm, BooleanClause.Occur.SHOULD);
            }
            operContentQuery.add(category_name_subQuery, BooleanClause.Occur.MUST);
            operContentQuery.add(address1Query, BooleanClause.Occur.MUST);

            Query geoQuery = null;
            if (placeSearchContext.getLooseGeoQuery() != null) {
                geoQuery = placeSearchContext.getLooseGeoQuery();
            } else {
                geoQuery = placeSearchContext.getSmartGeoQuery();
            }

            if (geoQuery != null) {
                operContentQuery.add(geoQuery, BooleanClause.Occur.SHOULD);
            }
            searchQueries.add(new SearchQuery(operContentQuery, MatchType.EXACT_ADDRESSTAG, placeSearchContext.getSmartRecallNumber()));
        }


        return searchQueries;
    }

    /**
     * Returns true to skip the command. Beyond the inherited checks, it never runs in the CN
     * region or without an address tag, always runs for auto-suggestion requests, and otherwise
     * needs a usable street, admin part or door as checked below.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) {

        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
            return true;
        }

        if (Region.getCurrentRegion() == Region.CN) {
            return true;
        }
        Address addressTag = contextWrapper.getContext().getQueryIdentifier().getAddressTag();

        if (addressTag == null) {
            return true;
        }
        // Auto-suggestion requests run as soon as any tag exists, even one without a street, an
        // admin part or a door.
        if (QueryIdentifier.isFromAutoSuggestion(requestWrapper.getRequest())) {
            return false;
        }

        // When the request is filtered by address, both a street and a door are required, and the
        // door must contain a digit. For example, a street with door 12 runs, while a street with
        // door "rear" or with no door is skipped.
        if (requestWrapper.getRequest().isFilteredByAddress()) {
            if (!AddressTagQueryHelper.hasStreet(addressTag) ||
                    StringUtils.isBlank(addressTag.getDoor())) {
                return true;
            }
            return !realDoor(addressTag.getDoor());
        }

        // Without address filtering, a street or an administrative part is enough, but a door that
        // is present must still contain a digit.
        if (!AddressTagQueryHelper.hasStreet(addressTag) &&
                !AddressTagQueryHelper.hasAdmin(addressTag)) {
            return true;
        }

        if (StringUtils.isNotBlank(addressTag.getDoor())) {
            return !realDoor(addressTag.getDoor());
        }

        return false;
    }

    /**
     * True when the door text holds at least one digit anywhere, e.g. "4B" or "No. 7" pass and
     * "rear" fails; an empty string gives false.
     */
    private boolean realDoor(String door) {
        boolean real = false;
        for (int i = 0; i < door.length(); i++) {
            if (Character.isDigit(door.charAt(i))) {
                real = true;
            }
        }
        return real;
    }

    /**
     * Builds the address filter: each non-blank part of the tag becomes one exact-match clause on
     * its index field, and all clauses are combined with MUST, so a document has to match every
     * tagged part.
     */
    protected Query buildExactWhereQuery(Address addressTag,
            List<GeoCodedAddress> geocodeAddresses,
            GeoCode searchCenter)
            throws IOException {
        List<Query> address1SubQueries = new ArrayList<Query>();

        //collect all languages
        GeoCodedAddress geoCodedAddress = null;
        List<String> languages = new ArrayList<String>();
        // Only the first geocoder result supplies the country whose official and transliteration
        // languages drive the name expansion. With no results, the language list stays empty and
        // geoCodedAddress stays null, which the candidate builders tolerate because their language
        // loops never run. A language found in both lists is looked up twice, and the set
        // collapses the repeats.
        if (CollectionUtils.isNotEmpty(geocodeAddresses)) {
            //get official languages
            geoCodedAddress = geocodeAddresses.get(0);
            ACCountry acCountry = geoCodedAddress.getRichAddress().getCountry();
            languages.addAll(OfficialLanguageUtil.getOfficialLanguages(acCountry.getIso3Name()));
            languages.addAll(TransliterationUtil.getSupportedTLLang(acCountry.getIso3Name()));
        }

        // Each admin part and the street is expanded into a set of candidate names before being
        // passed to getExactMatchQuery for its own field.
        if (StringUtils.isNotBlank(addressTag.getCity())) {
            Set<String> cities = getRichCityNameCandidates(addressTag, geoCodedAddress, languages);
            Query cityQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(cities, "CITY");
            address1SubQueries.add(cityQuery);
        }

        if (StringUtils.isNotBlank(addressTag.getState())) {
            Set<String> states = getRichStateNameCandidates(addressTag, geoCodedAddress, languages);
            Query stateQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(states, "STATE");
            address1SubQueries.add(stateQuery);
        }

        if (StringUtils.isNotBlank(addressTag.getCounty())) {
            Set<String> counties = getRichCountyNameCandidates(addressTag, geoCodedAddress, languages);
            Query countyQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(counties, "COUNTY");
            address1SubQueries.add(countyQuery);
        }

        if (StringUtils.isNotBlank(addressTag.getLocality())) {
            Set<String> localities = getRichLocalityNameCandidates(addressTag, geoCodedAddress, languages);
            Query buildUpQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(localities,
                    "BUILD_UP");
            address1SubQueries.add(buildUpQuery);
        }

        // Postal code and door are passed as typed, without the lower-casing applied to the name
        // candidates.
        if (StringUtils.isNotBlank(addressTag.getPostalcode())) {
            Query poiQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(
                    addressTag.getPostalcode(),
                    "POSTALCODE");
            address1SubQueries.add(poiQuery);
        }

        if (StringUtils.isNotBlank(addressTag.getStreet())) {
            Set<String> streets = getRichStreetNameCandidates(addressTag, geoCodedAddress, languages);
            Query streetQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(streets, "STREET");
            address1SubQueries.add(streetQuery);
        }

        if (StringUtils.isNotBlank(addressTag.getDoor())) {
            Query doorQuery = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(addressTag.getDoor(),
                    "DOOR");
            address1SubQueries.add(doorQuery);
        }

        // A street with no administrative part (as judged by AddressTagQueryHelper) is instead
        // confined to geohash blocks around the search point, with 80.0 passed as the radius.
        if (AddressTagQueryHelper.hasStreet(addressTag) && !AddressTagQueryHelper.hasAdmin(addressTag)) {
            address1SubQueries.add(LuceneQueryHelper.createPoiGeohashQuery(GeohashHelper.getGeohashBlocksByRadius(
                    searchCenter.getLatitude(), searchCenter.getLongitude(), 80.0)));
        }

        // The country is added as an upper-cased ISO3 term only when the tag names one, the
        // country-filter switch is on and the name parses. A country that cannot be parsed adds no
        // clause instead of failing.
        if (StringUtils.isNotBlank(addressTag.getCountry()) && QueryIdentifierHelper.needsCountryFilter()) {
            ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(addressTag.getCountry());

            if (acCountry != null) {
                TermQuery countryQuery = new TermQuery(
                        new Term("COUNTRY", acCountry.getIso3Name().toUpperCase(Locale.ROOT)));
                address1SubQueries.add(countryQuery);
            }
        }

        // All clauses must match; for example, a tag with a city and a street gives the city
        // candidates as MUST and the street candidates as MUST.
        return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, address1SubQueries);
    }

    /**
     * Collects every name the geocoded city has in each given language, lower-cased, plus the
     * tag's own city. The set removes duplicates, so a tag city equal to a geocoded name adds
     * nothing new.
     */
    private Set<String> getRichCityNameCandidates(Address addressTag, GeoCodedAddress geoCodedAddress,
            List<String> languages) {
        Set<String> cities = new HashSet<String>();
        for (String language : languages) {
            List<RichName> richNames = getRichNameList(geoCodedAddress.getRichAddress().getCity(), language);
            for (RichName richName : richNames) {
                cities.add(richName.getName().toLowerCase(Locale.ROOT));
            }
        }
        // add default city without language
        cities.add(addressTag.getCity().toLowerCase(Locale.ROOT));
        return cities;
    }

    /**
     * Same expansion as for cities, applied to the locality, whose candidates are matched against
     * the BUILD_UP field.
     */
    private Set<String> getRichLocalityNameCandidates(Address addressTag, GeoCodedAddress geoCodedAddress,
            List<String> languages) {
        Set<String> localities = new HashSet<String>();
        for (String language : languages) {
            List<RichName> richNames = getRichNameList(geoCodedAddress.getRichAddress().getLocality(), language);
            for (RichName richName : richNames) {
                localities.add(richName.getName().toLowerCase(Locale.ROOT));
            }
        }
        // add default locality without language
        localities.add(addressTag.getLocality().toLowerCase(Locale.ROOT));
        return localities;
    }

    /**
     * Same expansion as for cities, applied to the county.
     */
    private Set<String> getRichCountyNameCandidates(Address addressTag, GeoCodedAddress geoCodedAddress,
            List<String> languages) {
        Set<String> counties = new HashSet<String>();
        for (String language : languages) {
            List<RichName> richNames = getRichNameList(geoCodedAddress.getRichAddress().getCounty(), language);
            for (RichName richName : richNames) {
                counties.add(richName.getName().toLowerCase(Locale.ROOT));
            }
        }
        // add default county without language
        counties.add(addressTag.getCounty().toLowerCase(Locale.ROOT));
        return counties;
    }

    /**
     * Expands the state like the other parts and also adds the root name of a known state alias
     * for the tag's country.
     */
    private Set<String> getRichStateNameCandidates(Address addressTag, GeoCodedAddress geoCodedAddress,
            List<String> languages) {
        Set<String> states = new HashSet<String>();
        for (String language : languages) {
            List<RichName> richNames = getRichNameList(geoCodedAddress.getRichAddress().getState(), language);
            for (RichName richName : richNames) {
                states.add(richName.getName().toLowerCase(Locale.ROOT));
            }
        }
        // add the root name of the state alias, if known
        if (StringUtils.isNotBlank(addressTag.getCountry()) &&
                KnowledgeUtil.getInstance().parseACCountry(addressTag.getCountry()) != null) {
            // The alias repository is consulted only when the tag's country parses. Only the first
            // container is used, and its root name is added as returned, without the lower-casing
            // the other candidates get.
            List<StateRootAliasContainer> stateAliasContainer = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository().getStateAliasContainer(
                    KnowledgeUtil.getInstance().parseACCountry(addressTag.getCountry()).getIso3Name(), addressTag.getState());

            if (CollectionUtils.isNotEmpty(stateAliasContainer)) {
                StateRootAliasContainer stateRootAliasContainer = stateAliasContainer.iterator().next();
                states.add(stateRootAliasContainer.getRootName());
            }
        }
        // add default state without language
        states.add(addressTag.getState().toLowerCase(Locale.ROOT));
        return states;
    }

    /**
     * Same expansion as for cities, applied to the street.
     */
    private Set<String> getRichStreetNameCandidates(Address addressTag, GeoCodedAddress geoCodedAddress,
            List<String> languages) {
        Set<String> streets = new HashSet<String>();
        for (String language : languages) {
            List<RichName> richNames = getRichNameList(geoCodedAddress.getRichAddress().getStreet(), language);
            for (RichName richName : richNames) {
                streets.add(richName.getName().toLowerCase(Locale.ROOT));
            }
        }
        // add default street without language
        streets.add(addressTag.getStreet().toLowerCase(Locale.ROOT));
        return streets;
    }

    /**
     * Returns an empty list instead of null when the field is absent or has no names in that
     * language, so callers can loop without checks.
     */
    private List<RichName> getRichNameList(RichField richField, String language) {
        List<RichName> richNames = Collections.emptyList();
        if (richField != null && CollectionUtils.isNotEmpty(richField.getNames(language))) {
            richNames = richField.getNames(language);
        }
        return richNames;
    }


}

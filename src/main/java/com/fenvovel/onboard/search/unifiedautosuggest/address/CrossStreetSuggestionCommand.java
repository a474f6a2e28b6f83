/*
 * Produces local cross-street (intersection) suggestions when the region's policy finds
 * cross-street tokens in the query. For each index area it builds one Lucene query. In it, each
 * country requires a street match, a cross-street match when one is given, and an admin or geo
 * constraint. Each street match is a set of SHOULD variants: raw, stripped and per-language
 * standardized forms. Hits become geocoded intersection addresses, then suggestions, which are
 * gathered across areas and deduplicated per country through the geocoding service. The final list
 * is stored in the context under this command's task type and returned as candidates.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAdminSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionRecallSizeConfig;
import com.fenvovel.onboard.search.wordsuggestion.util.PunctuationUtil;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.types.SearchComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class CrossStreetSuggestionCommand extends AbstractAddressSuggestionCommand {

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionRequest suggestionRequest = request.getRequest();
        SuggestionContext con = context.getContext();

        // Both lists start empty, so a query without cross-street tokens, or with no index areas,
        // falls through to store and return an empty suggestion list.
        List<IndexArea> indexAreaList =  new ArrayList<>();
        List<Suggestion> range = new ArrayList<>();
        try {
            // The policy is chosen by the current region; when it reports no cross-street tokens
            // nothing is searched.
            if(PolicyFactory.getPolicy(Region.getCurrentRegion()).hasCrossStreetTokens(con, suggestionRequest)) {
                indexAreaList = getIndexAreas(request, context, response);

                String st = con.getCrossStreetQueryData().getStreet();
                String xst = con.getCrossStreetQueryData().getXstreet();
                // A null or blank street, or a null cross street, returns empty candidates at once
                // without storing anything in the context. A blank but non-null cross street
                // continues and is searched as a street-only query.
                if(st == null || xst == null || StringUtils.isBlank(st)) {
                    return generateCandidates(suggestionRequest, range);
                }
                st = st.trim();
                xst = xst.trim();
                if(CollectionUtils.isNotEmpty(indexAreaList)) {
                    for (IndexArea indexArea : indexAreaList) {
                        // One searcher per area; all countries of the area go into a single query
                        // run once against it.
                        IndexSearcher searcher = AreaStreetSearcher.getSearcher(indexArea);
                        BooleanQuery areaBooleanQuery = new BooleanQuery();
                        for (IndexCountry indexCountry : indexArea.getIndexCountryList()) {
                            Collection<String> languages = new ArrayList<String>();
                            // Languages start as the country's official languages, looked up by
                            // its ISO3 name; SZM is added when the context's languages include it.
                            languages = OfficialLanguageUtil.getOfficialLanguages(indexCountry.getCountry().getIso3Name());
                            if(null != con.getLanguages() && con.getLanguages().contains("SZM")) {
                                languages.add("SZM");
                            }
                            BooleanQuery streetQuery = new BooleanQuery();
                            BooleanQuery xstreetQuery = new BooleanQuery();
                            BooleanQuery countryAreaQuery = new BooleanQuery();
                            
                            // The raw street text is always one SHOULD alternative, searched in
                            // every language of the country.
                            streetQuery.add(GeocoderSuggestionQueryHelper.buildStreetQuery(st, languages, AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);
                            if(StringUtils.isNotBlank(xst)) {
                                // A cross-street variant with punctuation and whitespace removed
                                // is added only when it differs from the trimmed text ignoring
                                // case. For example, "Oak Park" gives "OakPark", which is added; a
                                // single word without punctuation gives the same text and adds
                                // nothing.
                                String xstDeletePunc = removePuncandWhiteSpaces(xst);
                                xstreetQuery.add(GeocoderSuggestionQueryHelper.buildXStreetQuery(xst, languages, AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);
                                if(!StringUtils.equalsIgnoreCase(xstDeletePunc, xst)) {
                                    xstreetQuery.add(GeocoderSuggestionQueryHelper.buildXStreetQuery(xstDeletePunc, languages, AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);
                                }
                            }
                            
                            // Each language adds standardized forms built for that language alone,
                            // and a form equal to the raw text ignoring case is skipped. Street
                            // uses the full-street standardizer; cross street uses the street-body
                            // one.
                            for(String iso3: languages) {
                                String standardStreet = QueryUtil.getStdStreetQuery(st, iso3, indexCountry.getCountry().getIso3Name());
                                Collection<String> itemLanguages = new ArrayList<String>();
                                itemLanguages.add(iso3);
                                if(!StringUtils.equalsIgnoreCase(standardStreet,st)) {
                                    streetQuery.add(GeocoderSuggestionQueryHelper.buildStreetQuery(standardStreet, itemLanguages, AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);                                  
                                }
                                if(StringUtils.isNotBlank(xst)) {
                                    String standardXstreet = QueryUtil.getStdStreetBodyQuery(xst, iso3, indexCountry.getCountry().getIso3Name());                                  
                                    if(!StringUtils.equalsIgnoreCase(standardXstreet,xst)) {
                                        xstreetQuery.add(GeocoderSuggestionQueryHelper.buildXStreetQuery(standardXstreet, itemLanguages, AddressSchema.getStreetSchemaName()), BooleanClause.Occur.SHOULD);                                  
                                    }
                                }
                            }
                            // Within one country the street group and, when present, the
                            // cross-street group are both MUST, so a hit needs a match for each.
                            // Countries are SHOULD alternatives in the area query.
                            countryAreaQuery.add(streetQuery, BooleanClause.Occur.MUST);                            
                            if (StringUtils.isNotBlank(xst)) {
                                countryAreaQuery.add(xstreetQuery, BooleanClause.Occur.MUST);
                            }
                            
                            areaBooleanQuery.add(countryAreaQuery, BooleanClause.Occur.SHOULD);
                            // For pattern-language locales whose analysis marked an admin search,
                            // the hit must lie in one of the admins parsed for the cross street;
                            // otherwise it must satisfy the request's geo query. This MUST clause
                            // is added after countryAreaQuery joined the area query and applies
                            // through that same object.
                            if (UnifiedSuggestionUtil.isPatternLanguage(request.getRequest().getLocale()) && con.getUnifiedCandidatesAnalyzedResult().isAdminSearch()) {
                                countryAreaQuery.add(GeocoderSuggestionQueryHelper.createAdminQuery(con.getUnifiedCandidatesAnalyzedResult().getCrossStreetAdminList()), BooleanClause.Occur.MUST);
                            } else {
                                countryAreaQuery.add(getGeoQuery(suggestionRequest, con), BooleanClause.Occur.MUST);
                            }
                        }

                        // Search and retrieval are timed separately; each push is closed by the
                        // pop after its step.
                        STimer.push("CrossStreetSuggestionCommand-search");
                        // The search is capped by the street recall size for the request's search
                        // mode and by the autosuggest timeout.
                        List results = runQuery(searcher, areaBooleanQuery, getRecallSize(request.getRequest(), context.getContext()), getAutoSuggestTimeOut());
                        STimer.pop();
                        STimer.push("CrossStreetSuggestionCommand-retrieve");
                        // Raw hits are turned into geocoded addresses using the context's street
                        // and trimmed cross street, again limited to the recall size.
                        List<GeoCodedAddress> matchests = AreaAddressSearcherFactory.getStreetSearcher().getXStreetMatches(
                                suggestionRequest.getLocale(), suggestionRequest, indexArea, results, context.getContext().getCrossStreetQueryData().getStreet(),
                                StringUtils.trim(context.getContext().getCrossStreetQueryData().getXstreet()),
                                getRecallSize(suggestionRequest, con), true
                        );
                        // Each address is marked with the cross-street token from the parsed
                        // query.
                        for(GeoCodedAddress geoCodedAddress: matchests) {
                            geoCodedAddress.getAddress().setXmark(context.getContext().getCrossStreetQueryData().getCrossStreetToken());
                        }
                        Collection<Suggestion> addresses = SuggestionQueryHelper.generateSuggestion(
                                suggestionRequest, matchests, getTaskType()
                        );

                        // Suggestions accumulate across areas, so the deduplication below runs
                        // over everything gathered so far, not only this area's hits.
                        range.addAll(addresses);
                        // Deduplication needs at least two suggestions. They are grouped by
                        // country, and each group goes to the geocoding service in a partial-match
                        // intersection request built from its first suggestion's input address.
                        // The groups are then flattened back into range.
                        if (range.size() > 1) {
                            Map<String, List<Suggestion>> suggestionMapByCountry = SuggestionQueryHelper.groupSuggestionsByCountry(range);
                            for (String country : suggestionMapByCountry.keySet()) {
                                GeoCodingRequest geocodingRequest = new GeoCodingRequest(
                                        suggestionRequest, SuggestionQueryHelper.convertSuggestionAddresstoGeocodingAddress(
                                                suggestionMapByCountry.get(country).get(0).getInputAddress()));
                                geocodingRequest.setMatchType(OneboxRequest.MatchType.Partial);
                                geocodingRequest.setIntent(Intent.INTERSECTION);
                                SuggestionQueryHelper.dedupSuggestionsFromGeodingService(geocodingRequest, suggestionMapByCountry.get(country));
                            }

                            range = SuggestionQueryHelper.getDedupedSuggestions(suggestionMapByCountry);
                        }
                        STimer.pop();

                        // Every suggestion is tagged as matching both the cross street and the
                        // street.
                        if (CollectionUtils.isNotEmpty(range)) {
                            for (Suggestion suggestion : range) {
                                suggestion.setMatchedFieldList(getMatchedFieldList());
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a SearchFlowException with the original message,
            // including failures in the policy, in query building and in geocoding dedup.
            throw new SearchFlowException(e, e.getMessage());
        }
        // The list is recorded in the context under CROSS_STREET_LOCAL before being wrapped as
        // candidates; it is empty when no tokens were found or no area exists.
        con.putSuggestionsForTaskType(getTaskType(), range);
        return generateCandidates(suggestionRequest, range);
        
    }
    
    /**
     * Drops every character PunctuationUtil reports as punctuation, then all whitespace; "Oak
     * Park" becomes "OakPark".
     */
    private static String removePuncandWhiteSpaces(String input)
    {
        StringBuffer builder = new StringBuffer();
        int length = input.length();
        for (int i = 0; i < length; i++) {
            if (!(PunctuationUtil.isPunctuationChar(input.charAt(i)))) {
                builder.append(input.charAt(i));
            }
        }
        return StringUtils.deleteWhitespace(builder.toString());
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CROSS_STREET_LOCAL;
    }


    /**
     * Queries are built inside generateSuggestions, so none is supplied here.
     */
    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) throws IOException, QueryBuildFaildException, ParseException {
       return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }
    
    @Override
    protected List<Tag> getMatchedFieldList() {
        return Arrays.asList(new Tag[]{Tag.XSTREET, Tag.STREET});
    }
    
    /**
     * The same value bounds both the Lucene search and the address extraction in
     * generateSuggestions.
     */
    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return GeocodingSuggestionRecallSizeConfig.getStreetRecallSize(request.getSearchMode());
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) {
        SuggestionRequest req = request.getRequest();
        // Search is skipped when the request's geocoding task types include one of the good admin
        // types, or when the caller is word prediction.
        if (SuggestionCommandPolicyHelper.containsGeocodingTaskType(request.getRequest(), context.getContext(), GeocoderAdminSuggestionCommandPolicy.getGoodAdminTaskTypeList())) {
            return true;
        }

        SearchComponent component = req.getSearchComponent();
        if (SearchComponent.WORDPREDICTION.equals(component)) {
            return true;
        }
        return false;
    }
}

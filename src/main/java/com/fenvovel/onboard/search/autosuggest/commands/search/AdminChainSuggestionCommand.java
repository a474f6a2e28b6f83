/*
 * Builds suggestions for queries made of a chain name plus an admin area, such as a brand followed
 * by a country. doSearch looks up chains for the admin-stripped query; in the TW region it retries
 * with the original query minus its removed tokens. It keeps chains that pass the similarity
 * threshold and have a POI near the user and the admin area, and turns each one into a label that
 * joins the brand with admin names, in an order chosen by language and region. The labels go into
 * the shared context under ADMIN_CHAIN_LABEL; when the limit still has room, the chains' POIs
 * inside the admin area are added under ADMIN_CHAIN.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

/**
 * Answer queries like Robinsons Philippines, Marks and Spencer Singapore
 *
 */
public class AdminChainSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {
	
    public AdminChainSuggestionCommand(POISearcher poiSearcher, ChainSearcher chainSearcher) {
        super(poiSearcher, chainSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String queryWithoutAdmin = context.getQueryAfterRemoveAdmin();
        Map<String, Double> sims = new HashMap<String, Double>();
        List<String> chains = null;
        Map<String, String> chainTagsMap = new HashMap<String, String>();
        GeoAdminArea adminArea = context.getAdminArea();
        // Admin names are capitalized once here and shared by every label, and district comes from
        // the build-up area. StringUtils.capitalize keeps null as null, and both join and the
        // blank checks below drop such values.
        String city = StringUtils.capitalize(adminArea.getCity());
        String state = StringUtils.capitalize(adminArea.getState());
        String country = StringUtils.capitalize(adminArea.getCountry());
        String district = StringUtils.capitalize(adminArea.getBuildUp());
        String county = StringUtils.capitalize(adminArea.getCounty());
        
        try {
            
            STimer.push("LocalChainSuggestionCommand: Get chainIds");
            List<String> chainIds = chainSearcher.getAdminChainIdByTagPrefix(
            						queryWithoutAdmin, context.getLanguages(), 
            						chainTagsMap, CHAIN_RECALL_SIZE);
            // In the TW region an empty result is retried with the original query after token
            // removal, and the retry fills the same chainTagsMap.
            if(Region.is(Region.TW) && CollectionUtils.isEmpty(chainIds)){
                chainIds = chainSearcher.getAdminChainIdByTagPrefix(
                        context.getOriginalQueryAfterRemovingTokens(), 
                        context.getLanguages(), chainTagsMap, CHAIN_RECALL_SIZE);
            }
            STimer.pop();
            // With no chain found, setSkipCache receives a count of zero and the query, and
            // nothing is suggested.
            if (chainIds.isEmpty()) {
                setSkipCache(CollectionUtils.size(chainIds), queryWithoutAdmin, request, context);
                return;
            }
            for (String chainId : chainIds) {
                // The score is still taken against the admin-stripped query, even when the TW
                // retry produced the chain ids.
                sims.put(chainId, chainSearcher.getChainSimilarityInPercentage(queryWithoutAdmin, chainTagsMap.get(chainId)));
            }
            
            Set<String> simChainIds = new HashSet<String>();
            for (String chainId : sims.keySet()) {
                // If the languages include "SZM", every candidate is kept; otherwise chains under
                // SHOW_CHAIN_THRESHOLD are dropped.
                if(context.getLanguages().contains("SZM") 
                        || sims.get(chainId) >= SHOW_CHAIN_THRESHOLD){
                    simChainIds.add(chainId);
                }
            }
            
            if(simChainIds.isEmpty()){
                return;
            }
            
            Set poiDocs = new HashSet<>();
            SchemaPlaceQueryBuilder schemaPlaceQueryBuilder = POISearcher.getSchemaPlaceQueryBuilder();
            Set<String> chainLabelIds = new HashSet<String>();
            
            List<String> adjacentGeohashes = GeohashHelper.getAdjacentGeohashes(request.getUserLat(),
                                                                                request.getUserLon(), GEOHASH_LEN_4);
            List placeIndexAreas = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(),
                                                                                     request.getUserLat(),
                                                                                     request.getUserLon(),
                                                                                     80.0);
            
            // Presence check: one query per chain over the adjacent geohashes and the admin area,
            // stopping at CHAIN_LABEL_SIZE hits; HashSet order decides which chains are tried
            // first.
            for (String chainId : simChainIds) {
                List<String> cids = new ArrayList<String>();
                cids.add(chainId);
                Query query = schemaPlaceQueryBuilder.getChainSuggestQuery(cids, adjacentGeohashes, context.getAdminArea(), request);
                if (poiSearcher.hasHit(placeIndexAreas, query)) {
                    chainLabelIds.add(chainId);
                    if (chainLabelIds.size() == CHAIN_LABEL_SIZE) {
                        break;
                    }
                }
            }
            if (chainLabelIds.isEmpty()) {
                return;
            }
            List<Suggestion> labelSugs = new ArrayList<Suggestion>();
            for (String chainId : chainLabelIds) {
                Suggestion suggestion = new Suggestion();
                suggestion.setTaskType(TaskType.CHAIN_LABEL_LOCAL);
                String label = "";
                // The label language is the locale's language, or the first primary language when
                // the locale gives an empty one.
                String language = StringUtils.isNotEmpty(request.getLocale().getLanguage()) ? 
                        request.getLocale().getLanguage() : request.getLanguageContext().getPrimaryLanguages().get(0);
                String brand = StringUtils.capitalize(chainTagsMap.get(chainId));
                // This blanks the shared country variable itself, so it stays empty for every
                // later chain and also leaves the tag query without a country.
                if(StringUtils.equalsIgnoreCase(country, ACCountry.CHINA.getIso3Name()) 
                        || StringUtils.equalsIgnoreCase(country, ACCountry.TAIWAN.getIso3Name())){
                    country = "";
                }
                // English labels put the brand first and then admin names from smallest to
                // largest, skipping blanks; with brand "Robinsons" and only the city "Manila" set,
                // the label is "Robinsons Manila".
                if (ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
                    label = join(' ', brand, district, city, county, state, country);
                } else {
                    // In TW the label keeps whatever else the user typed: every occurrence of the
                    // matched query text is removed from the original query. For an original
                    // "taipei starbucks" and a query of "starbucks", initName is "taipei " and the
                    // label becomes "taipei Starbucks".
                    if(Region.is(Region.TW)){
                        String initName = "";
                        if(StringUtils.isNotBlank(context.getOriginalQueryAfterRemovingTokens())){
                            initName = context.getOriginalQuery().replace(context.getOriginalQueryAfterRemovingTokens(), "");
                        }else{
                            initName = context.getOriginalQuery().replace(queryWithoutAdmin, "");
                        }
                        // If nothing was removed, the length is unchanged, and the label falls
                        // back to admin names from largest to smallest followed by the brand.
                        if(initName.length() == context.getOriginalQuery().length()){
                            label = join(' ', country, state, county, city, district, brand);
                        }else{
                            label = initName.trim() + " " + brand;
                        }
                    }else{
                        // CN and KR also blank the shared country variable, and that carries over
                        // to later chains and to the tag query.
                        if(Region.is(Region.CN) || Region.is(Region.KR)){
                            country = "";
                        }
                        label = join(' ', country, state, county, city, district, brand);
                    }
                }
                
                // Whichever label form was chosen above, the tag query holds the brand plus only
                // the non-blank admin fields.
                TagQuery tagQuery = new TagQuery();
                tagQuery.setBrand(brand);
                
                if(StringUtils.isNotBlank(district)){
                    tagQuery.setLocality(district);
                }
                if(StringUtils.isNotBlank(city)){
                    tagQuery.setCity(city);
                }
                if(StringUtils.isNotBlank(county)){
                    tagQuery.setCounty(county);
                }
                if(StringUtils.isNotBlank(state)){
                    tagQuery.setState(state);
                }
                if(StringUtils.isNotBlank(country)){
                    tagQuery.setCountry(country);
                }
                // For CN with one specific index program, the tag query is stored unencoded; all
                // other cases store the encoded form.
                if (Region.is(Region.CN) 
                		&& ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford")) {
                    suggestion.setTagQuery(tagQuery.toStringNoEncoding());
                } else {
                    suggestion.setTagQuery(tagQuery.toString());
                }
                suggestion.setLabel(label.toString());
                labelSugs.add(suggestion);
            }
            // Labels are stored under ADMIN_CHAIN_LABEL, separate from the ADMIN_CHAIN task type
            // that the places below use.
            context.putSuggestionsForTaskType(TaskType.ADMIN_CHAIN_LABEL, labelSugs);
            
            // Place retrieval needs a query of at least three characters and room under the
            // request limit, both in the labels and in the context's suggestions.
            if (!chainLabelIds.isEmpty()
                    && StringUtils.length(queryWithoutAdmin) >= 3
                    && labelSugs.size() < request.getLimit()
                    && context.getSuggestions().size() < request.getLimit()) {
                
                // For "SZM" languages no POI query runs, so poiDocs stays empty and only labels
                // are produced.
                if(!context.getLanguages().contains("SZM")){
                    STimer.push("LocalChainSuggestionCommand: Get chain suggestion query with admin");
                    // Passes null where the presence check passed the adjacent geohashes; the
                    // chain ids and the admin area are still given.
                    Query poiQuery = schemaPlaceQueryBuilder.getChainSuggestQuery(chainLabelIds, null, context.getAdminArea(), request);
                    STimer.pop();
                    STimer.push("LocalChainSuggestionCommand: Retrieve docs with admin");
                    poiDocs.addAll(poiSearcher.retrieveDocs(poiQuery, CHAIN_POI_RECALL_SIZE));
                    STimer.pop();
                }
                
                if (!poiDocs.isEmpty()) {
                    // Every converted place suggestion is copied unchanged and stored under
                    // ADMIN_CHAIN.
                    List<Suggestion> poiSugs = retrievePlacesSuggestions(request, poiDocs);
                    List<Suggestion> validSugs = new ArrayList<Suggestion>();
                    for (Suggestion suggestion : poiSugs) {
                            validSugs.add(suggestion);
                    }
                    context.putSuggestionsForTaskType(getTaskType(), validSugs);
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a SearchFlowException that carries the original cause and
            // message.
            throw new SearchFlowException(e, e.getMessage());
        }

      
    }
	
    
    /**
     * Joins the non-empty arguments and puts the separator only between kept values; null and
     * empty strings are skipped, so join(' ', "A", "", null, "B") gives "A B", and input that is
     * all empty gives an empty string.
     */
    private static String join(char separator,String... args) {
    	StringBuffer sb = new StringBuffer();
    	for (String arg : args) {
    		if (arg == null || arg.length() == 0) {
    			continue;
    		} else {
    			if (sb.length() > 0) {
    				sb.append(separator);
    			}
    			sb.append(arg);
    		}
    	}
    	return sb.toString();
    }
    
	@Override
	protected TaskType getTaskType() {
		return TaskType.ADMIN_CHAIN;
	}

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // Whether the command runs is decided solely by the policy check for this command.
        return !policy.runAdminChainSuggestionCommand(context, request);
    }

}

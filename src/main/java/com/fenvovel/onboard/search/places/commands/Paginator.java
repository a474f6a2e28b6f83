/*
 * Turns the ranked candidates or groups in the PlaceSearchContext into the requested page of the
 * PlaceSearchResponse, then fills in the display details of each POI on that page. doExecute
 * slices the page from the request's start index and count. For POI results only, it then merges
 * volatile index attributes, formats display addresses and address lines, converts vendor
 * attributes, and resolves parent names through the POI searcher. It finishes with locale category
 * labels and the personalized flag. Each costly step is timed with paired STimer push and pop
 * calls inside try/finally.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.MichelinAttributeConverter;
import com.fenvovel.onboard.commons.utils.PoiAttrUtil;
import com.fenvovel.onboard.commons.utils.WCityAttributeConverter;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.category.CategoryTreeInstance;
import com.fenvovel.onboard.search.places.config.PlaceResultConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;

/**
 * This Paginator is responsible to bundle details of the each POI
 * which applied with locale, and page index according to the request.
 */
public class Paginator extends
		SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Searcher from SearcherFactory, obtained once per instance and used to look up parent POIs by
     * id.
     */
    POISearcher poiSearcher;

	public Paginator(){
        poiSearcher = SearcherFactory.getPoiSearcher();
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                          ContextWrapper<PlaceSearchContext> contextWrapper,
                          ResponseWrapper<PlaceSearchResponse> responseWrapper)
            throws SearchFlowException {

        // Get request/response/context
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchResponse response = responseWrapper.getResponse();
        PlaceSearchContext context = contextWrapper.getContext();

        // Default valid status.
        response.setStatus(PlaceSearchResponse.Status.SUCCESSFUL);

        // The status was already set to SUCCESSFUL, so an exit-category request ends successfully
        // with neither POIs nor groups set.
        if (request.isExitCategorySearch()) {
            return;
        }

		// Candidates in the context begin at the candidate start index, so the page is offset from
		// there. For example, request start 20, candidate start 10 and number 10 give startIndex
		// 10 and endIndex 20.
		int startIndex = request.getStartIndex() - context.getCandidateStartIndex();
		int endIndex = startIndex + request.getNumber();

		if (request.isGroup()) {
			// Group view
			List groups = context.getGroups();

			// A start past the last group, or no groups at all, yields an empty group list;
			// otherwise endIndex is clipped to the group count.
			if (groups != null && startIndex < groups.size()) {
				// Make sure there are more groups
				response.setGroups(groups.subList(startIndex, Math.min(endIndex, groups.size())));
			} else {
				response.setGroups(new ArrayList<>(0));
			}
		} else {
			// Non-group view

			if (endIndex > context.getCandidates().size()) {
				// Clips the page to the candidates actually available.
				endIndex = context.getCandidates().size();
			}

			// An empty page returns early, so none of the enrichment steps below run.
			if (startIndex >= endIndex) {
				response.setPois(new ArrayList<POI>());
				return;
			}

			// Check if there are more POIs for paging
			if (context.getCandidates().size() > endIndex) {
				// hasMore is set only when at least one candidate lies after this page; it is
				// never set to false here.
				response.setHasMore(true);
			}

			// Collect page of POIs
			response.setPois(context.getCandidates().subList(startIndex, endIndex));

			// Ids of the page's POIs, used as keys for the volatile document lookup.
			List<String> permaIds = new ArrayList<String>();
			for (POI poi : response.getPois()) {
				permaIds.add(poi.getId());
			}

			Map<String, Document> volatileDocMap = Collections.emptyMap();

			// Volatile documents are fetched only for place-detail requests or when the result
			// config asks for volatile attributes in result lists. Otherwise the empty map leaves
			// every POI as it is.
			if (request.isPlaceDetail() || PlaceResultConfig.needVolatileAttrInSERP()) {
				volatileDocMap = getVolatileDocumentMapByPlaceId(context.getIndexAreas(), permaIds);
			}

			for (POI poi : response.getPois()) {
				Document volatileDoc = volatileDocMap.get(poi.getId());

				if (volatileDoc != null) {
					this.setVolatileAttr(poi, volatileDoc);
				}

				// POIs matched as HERE_CLOUD keep their address fields untouched. All others get a
				// display address, plus address lines when the request names an address line.
				if (!MatchType.HERE_CLOUD.equals(poi.getMatchType())) {

					try {
						// The pop in finally keeps the STimer stack balanced even when formatting
						// throws.
						STimer.push("paginate-setDisplayAddress");
						poi.setDisplayAddress(DisplayFormatter.getDisplayString(poi,
								request.getLocale(), request.getLanguageContext()));

						STimer.verbose("paginate-setDisplayAddress-poiid", poi.getId());
					} finally {
						STimer.pop();
					}

					if (request.getAddressLine() != null) {
						try {
							STimer.push("paginate-setAddressLines");
							poi.setAddressLines(
									DisplayFormatter.getDisplayString(poi, request.getLocale(),
											DisplayFilter.buildFilter(request.getAddressHiddenElement()),
											request.getAddressLine(),
											request.getLocationContext(),
											request.getLanguageContext()));

							STimer.verbose("paginate-setAddressLines-poiid", poi.getId());
						} finally {
							STimer.pop();
						}
					}

				}

				Document doc = poi.getDocument();

				// Vendor attributes need the POI's index document. Each vendor's JSON field is
				// converted only when PlaceDataSourceHelper accepts that vendor for the request,
				// using the request locale and the document's COUNTRY.
				if (doc != null) {
					List<PlaceDataSource> vendors = request.getPlaceDataSources();
					if (PlaceDataSourceHelper.isVendorValid(request, vendors, PlaceDataSource.HERE_MICH)) {
						try {
							STimer.push("paginate-convertJson2Michellin");
							poi.setMichelinAttributes(MichelinAttributeConverter.convertJsonStr2MichellinAttributes(doc.get("MICHELIN_ATTRIBUTES"), request.getLocale() ,doc.get("COUNTRY")));

							STimer.verbose("paginate-convertJson2Michellin-poiid", poi.getId());
						} finally {
							STimer.pop();
						}
					}
					if (PlaceDataSourceHelper.isVendorValid(request, vendors, PlaceDataSource.HERE_WCITY)) {
						try {
							STimer.push("paginate-convertJson2WCity");
							poi.setWcityAttributes(WCityAttributeConverter.convertJsonStr2WCityAttributes(doc.get("WCITY_ATTRIBUTES"), request.getLocale() ,doc.get("COUNTRY")));

							STimer.verbose("paginate-convertJson2WCity-poiid", poi.getId());
						} finally {
							STimer.pop();
						}
					}
				}
			}

			STimer.verbose("paginate-poissize",
					CollectionUtils.isNotEmpty(response.getPois()) ? response.getPois().size() : 0);


			// adding parent name;
			try {
				STimer.push("paginate-setParentName");
				// Parent names are resolved after the volatile and address steps, from the same
				// page of POIs.
				this.setParentName(request, response, context);
			} finally {
				STimer.pop();
			}

			try {
				STimer.push("paginate-setCategoryLabel");
				//add category Label
				this.setCategoryLabel(request, response, context);
			} finally {
				STimer.pop();
			}
			//the results should be marked as personalized when there are any personalized results
			setPersonalizedFlag(response);

		}
	}
    
    /**
     * Sets personalized to true at the first POI whose explanation is personalized, then stops. If
     * no POI qualifies, the flag is left as it was.
     */
    private void setPersonalizedFlag(PlaceSearchResponse response) {
		//go through the POIs and if any (at least one) POI has an explanation that isPersonalized set "personalized" flag to true
    	for(POI p : response.getPois()) {
    		if(p.getPersonalizationExplanation()!=null&&p.getPersonalizationExplanation().isPersonalized()) {
    			response.setPersonalized(true);//immediately return if the flag is true
    			return;
    		}
    	}
		
	}


    /**
     * Copies only the fields the index schema marks as volatile. The phone numbers are derived
     * from the encoded phones set just before, so those two calls must stay in this order.
     */
    private void setVolatileAttr(POI poi, Document doc) {

        if (PoiIndexSchema.isVolatile("ENCODED_PHONE")) {
            poi.setEncodedPhone(PoiAttrUtil.getEncodedPhones(doc.getValues("ENCODED_PHONE")));
            poi.setPhone(PoiAttrUtil.getPhoneNumbers(poi.getEncodedPhone()));
        }

        if (PoiIndexSchema.isVolatile("WEBSITE")) {
            poi.setWebsites(PoiAttrUtil.getStringValueList(doc, doc, "WEBSITE"));
        }

        if (PoiIndexSchema.isVolatile("EMAIL")) {
            poi.setEmails(PoiAttrUtil.getStringValueList(doc, doc, "EMAIL"));
        }
    }

    /**
     * Resolves parent names in two passes. The first searches each distinct parent id once,
     * caching its name, or an empty string when no document is found. The second gives each POI
     * the name of its first parent id that has a non-empty name; for example, parent ids [p1, p2]
     * where p1 has no document give the POI p2's name. Any exception becomes a SearchFlowException
     * with an empty message.
     */
    private void setParentName(PlaceSearchRequest request, PlaceSearchResponse response,
                               PlaceSearchContext context) throws SearchFlowException
    {

        try
        {
            Map<String,String> parentNames=new HashMap<>();
            if (CollectionUtils.isNotEmpty(response.getPois()))
            {

                for (POI poi : response.getPois())
                {
                    if (poi.getParentIds() != null && poi.getParentIds().length > 0)
                    {
                        for (String parentId : poi.getParentIds())
                        {
                            if(parentNames.containsKey(parentId))continue;
                            List<Document> poiDocs = poiSearcher.searchByPoiId(context.getIndexAreas(), parentId);
                            if (CollectionUtils.isNotEmpty(poiDocs))
                            {

                                // Only the first matching document is turned into a POI.
                                POI parentPOI = poiSearcher.retrievePoi(poiDocs.get(0), context.getDoc2PoiHelper());
                                parentNames.put(parentId,parentPOI.getName());


                            }
                            else{
                                parentNames.put(parentId,"");
                            }
                        }
                    }
                }
                for (POI poi : response.getPois())
                {
                    if (poi.getParentIds() != null && poi.getParentIds().length > 0)
                    {
                        for (String parentId : poi.getParentIds())
                        {
                            if(parentNames.containsKey(parentId)&&  StringUtils.isNotEmpty(parentNames.get(parentId))){
                                poi.setParentName(parentNames.get(parentId));break;
                            }
                        }}
                }
            }
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, "");
        }
    }

    /**
     * compute the category labels and other related category information for all pois
     */
    private void setCategoryLabel(PlaceSearchRequest request, PlaceSearchResponse response,
                                      PlaceSearchContext context) throws SearchFlowException
    {

        // Replaces each POI's categories with the labels for its category ids in the request
        // locale. Failures are wrapped in a SearchFlowException, as in setParentName.
        try {
            if (CollectionUtils.isNotEmpty(response.getPois())) {

                for (POI poi : response.getPois()) {

                    poi.setCategories(CategoryTreeInstance.CategoryTree.getPoiCategoryLabel(poi.getCategoryIds(), request.getLocale()));
                }
            }
        } catch (Exception e) {
            throw new SearchFlowException(e,"");
        }
    }


    /**
     * Fetches the volatile documents for the given ids with one OR term query on the ID field,
     * then keys them by PERMANENT_ID, falling back to ID. Documents with neither are dropped, and
     * for a duplicate key the last document wins.
     */
    private Map<String, Document> getVolatileDocumentMapByPlaceId(
            Collection<IndexArea> indexAreas, List<String> permaIds) {
        // Returns an empty map when the schema has no volatile fields or when
        // Doc2PoiHelper.isNeedRetriveVolatile() reports true.
        if (!PoiIndexSchema.hasVolatile() || Doc2PoiHelper.isNeedRetriveVolatile()) {
            // no volatile field in index schema, or nothing to retrieve here
            return Collections.emptyMap();
        }
        try {
            STimer.push("PlaceVolatileSearchAndRetriveDoc");
            List<Document> docs = SearcherFactory.getPoiSearcher().retrieveVolatileDocs(indexAreas,
                    LuceneQueryHelper.createTermQuery(permaIds, "ID", BooleanClause.Occur.SHOULD));
            STimer.pop();
            STimer.push("PlaceVolatileConvertPlace");
            Map<String, Document> volatileMap = new HashMap<String, Document>();
            for (Document doc : docs) {
                String key = doc.get("PERMANENT_ID");
                if (StringUtils.isEmpty(key)) {
                    // fall back to the plain id
                    key = doc.get("ID");
                }
                if (StringUtils.isNotEmpty(key)) {
                    volatileMap.put(key, doc);
                }
            }
            STimer.pop();
            return volatileMap;
        } catch (Exception e) {
            STimer.pop();
            // Any failure yields an empty map, so pagination goes on without volatile attributes.
            return Collections.emptyMap();
        }
    }

}

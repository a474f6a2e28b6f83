/*
 * Searches for street-intersection multibox suggestions over each index area resolved for the
 * request. For each area it ORs the per-country queries from getQuery and, for no-admin types,
 * adds a geohash ring around the user's location. It then searches with a time limit and drops
 * document ids already found for that area. The remaining hits become geocoded addresses and then
 * suggestions. Suggestions from all areas go into one list stored on the context, and any failure
 * is rethrown as SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.constants.GeoCodingConstants;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.LanguageUtil;
import com.fenvovel.onboard.search.autosuggest.commands.multibox.util.MultiboxIndexAreaUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest.MultiboxTypeEnum;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

abstract public class AbstractMultiboxIntersectionSuggestionCommand extends AbstractMultiboxSuggestionCommand {
	/**
	 * Geohash prefix length for the proximity clause added when no admin is given.
	 */
	public static final int GEOHASH_LEN_5 = 5;
	/**
	 * With an admin in the input, one search tier runs per area; without one, one tier runs per
	 * entry of DEFAULT_DISTANCE_RANGE.
	 */
	public static final int NO_OF_TIERS_ADMIN_PRESENT= 1;

	public AbstractMultiboxIntersectionSuggestionCommand(
			Collection<MultiboxTypeEnum> supportedTrigger) {
		super(supportedTrigger);
	}

	protected final List<IndexArea> getIndexAreas(
			RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
			ContextWrapper<MultiboxSuggestionContext> contextWrapper,
			ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws Exception {

		return MultiboxIndexAreaUtil.getIndexAreas(requestWrapper, contextWrapper,
				responseWrapper);
	}

	protected List<Integer> runQuery(IndexSearcher indexSearcher, Query query, int recallSize, long timeOutMs)
			throws TimeLimitingCollector.TimeExceededException, IOException {

		return AreaStreetSearcher.retrieveDocsWithTimeLimit(indexSearcher, query, recallSize,
				timeOutMs);

	}

	/**
	 * Full intersection mode is on when the focus tag is XSTREET or STREET and off for any other
	 * tag. Both the street and cross-street text are passed on so the searcher can match
	 * intersections among the given documents.
	 */
	protected List<GeoCodedAddress> getGeocodedAddresses(IndexArea area,
			MultiboxSuggestionRequest request, MultiboxSuggestionContext context,
			List<Integer> docIds) throws IOException {
		List<GeoCodedAddress> geocodedAddressList = new ArrayList<GeoCodedAddress>();
		boolean isIntersectionFullMode;
		if (request.getFtag() == Tag.XSTREET || request.getFtag() == Tag.STREET) {
			isIntersectionFullMode = true;
		} else {
			isIntersectionFullMode = false;
		}
		geocodedAddressList = AreaAddressSearcherFactory.getStreetSearcher()
				.getXStreetMatches(request.getLocale(), request, area,
						docIds, request.getStreet(), request.getXStreet(),
						getRecallSize(request), isIntersectionFullMode);
		return geocodedAddressList;

	}

	protected void doExecute(final RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
			ContextWrapper<MultiboxSuggestionContext> contextWrapper,
			ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) throws SearchFlowException {
		try {
			List<Suggestion> suggestions = new ArrayList<Suggestion>();
			List<IndexArea> areas = getIndexAreas(requestWrapper, contextWrapper, responseWrapper);
			// An empty list is stored so the context holds suggestions even when no area applies.
			if (areas == null || areas.isEmpty()) {
				// set suggestions with default values.
				contextWrapper.getContext().setSuggestions(suggestions);
				return;
			}

			for (IndexArea area : areas) {
				// Tier count is recomputed per area. For a no-admin type with three distance
				// ranges, tiers 0, 1 and 2 search with DEFAULT_DISTANCE_RANGE[0], [1] and [2] as
				// the radius.
				int iterationSize = NO_OF_TIERS_ADMIN_PRESENT;
				if(noAdminSpecified(requestWrapper.getRequest().getMultiboxEnumType())){
					iterationSize = GeoCodingConstants.DEFAULT_DISTANCE_RANGE.length;
				}
				List<String> languages = getLanguagesFromIndexArea(area,requestWrapper.getRequest().getLocale());
				// Shared across the tiers of this area only, so an earlier tier's document is not
				// reported again by a later tier. It starts empty for the next area.
				Set<Integer> uniqueDocIds = new HashSet<>();
				for (int iterator = 0 ; iterator < iterationSize ; iterator++) {
					MultiboxSuggestionRequest request = requestWrapper.getRequest();
					List<IndexCountry> indexCountrys = area
					        .getIndexCountryList();
					// Country queries are SHOULD clauses wrapped in a MUST, so a hit has to match
					// at least one country's query.
					BooleanQuery allCountriesQuery = new BooleanQuery();
					for (IndexCountry countries : indexCountrys) {

						Query query = getQuery(requestWrapper, contextWrapper, responseWrapper,languages,countries.getCountry().getIso3Name());
						allCountriesQuery.add(query, Occur.SHOULD);
					}
					BooleanQuery queries = new BooleanQuery();

					queries.add(allCountriesQuery, Occur.MUST);
					// The proximity clause is MUST, which limits hits to geohash cells around the
					// user location within this tier's distance.
					if (request != null && noAdminSpecified(requestWrapper.getRequest().getMultiboxEnumType())) {
						queries.add(GeoHashQueryBuilder.buildPrefixTermQuery(
                                AddressSchema.STR_INDEXED_STREET_GEOHASH,
								requestWrapper.getRequest().getUserLocation(),
                                GEOHASH_LEN_5,
						        GeoCodingConstants.DEFAULT_DISTANCE_RANGE[iterator], AddressSchema.getStreetSchemaName()),
						        Occur.MUST);
					}
					IndexSearcher indexSearcher = AreaStreetSearcher
					        .getSearcher(area);
					if (indexSearcher != null) {
						// Push and pop bracket the timed search so the trace entry is closed even
						// when the search throws.
						STimer.push("Multibox search for index are path ="
						        + area.getIndexPath());
						List<Integer> docIds;
						try {
							docIds = runQuery(indexSearcher, queries,
							        getRecallSize(requestWrapper.getRequest()),
							        getAutoSuggestTimeOut(requestWrapper));
						} finally {
							STimer.pop();
						}

						// Duplicates are removed in place, so the list from runQuery must support
						// Iterator.remove. Example: tier 0 returns [4, 7] and tier 1 returns [7,
						// 9], so tier 1 keeps only [9].
						Iterator<Integer> iter = docIds.iterator();
						while(iter.hasNext()) {
							Integer docId = iter.next();
							if (uniqueDocIds.contains(docId)) {
								iter.remove();
							} else {
								uniqueDocIds.add(docId);
							}
						}

						STimer.push("Multibox retrieval");
						try {
						if (!CollectionUtils.isEmpty(docIds)) {
							List<GeoCodedAddress> address = getGeocodedAddresses(
							        area, requestWrapper.getRequest(),
							        contextWrapper.getContext(), docIds);

							List<Suggestion> suggestionList = generateSuggestion(
							        requestWrapper.getRequest(),
							        contextWrapper.getContext(), address);

							setTaskType(suggestionList);
							suggestions.addAll(suggestionList);
							// Reaching the request limit ends only this area's tier loop. Later
							// areas are still searched and can push the list past the limit.
							if(suggestions.size() >= request.getLimit()) {
								break;
							}
						}
						} finally {
						STimer.pop();
						}

					}
				}

			}
			contextWrapper.getContext().setSuggestions(suggestions);
		} catch (TimeLimitingCollector.TimeExceededException toe) {
			// An immediate push and pop records the timeout as a trace marker before the exception
			// is wrapped.
			STimer.push(this.getTaskType() + " query timed out!");
			STimer.pop();
			throw new SearchFlowException(toe, toe.getMessage());
		} catch (Exception e) {
			throw new SearchFlowException(e, e.getMessage());
		}
	}
	/**
	 * Concatenates the primary and then secondary languages of each language context, keeping
	 * duplicates. A null or empty context list gives an empty list.
	 */
	private List<String> getLanguagesFromIndexArea(IndexArea area, Locale userLocale) {
		List<LanguageContext> languageContextList = LanguageUtil.getLanguageContextListFromIndexArea(area, userLocale);
		List<String> languages = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(languageContextList)) {
			for (LanguageContext languageContext : languageContextList) {
				languages.addAll(languageContext.getPrimaryLanguages());
				languages.addAll(languageContext.getSecondaryLanguages());
			}
		}
		return languages;
	}

	/**
	 * Returns null here, so the per-country clauses in doExecute rely on a subclass overriding
	 * this with a real query for the given languages and country.
	 */
	protected Query getQuery(
			RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
			ContextWrapper<MultiboxSuggestionContext> contextWrapper,
			ResponseWrapper<MultiboxSuggestionResponse> responseWrapper, List<String> languages, String iso3Name) throws Exception {
		return null;
	}

    /**
     * True only for the three NOADMIN types. In doExecute these select multiple distance tiers and
     * the geohash clause.
     */
    protected boolean noAdminSpecified(MultiboxTypeEnum multiboxEnumType) {
		boolean noAdminSpecified = false;
		if (multiboxEnumType == MultiboxTypeEnum.NOADMIN_PREFIXSTREET
                || multiboxEnumType == MultiboxTypeEnum.NOADMIN_PREFIXXSTREET
                || multiboxEnumType == MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET) {
			noAdminSpecified = true;
		}
		return noAdminSpecified;
	}
}

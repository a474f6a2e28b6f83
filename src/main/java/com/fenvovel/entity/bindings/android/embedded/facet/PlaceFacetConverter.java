/*
 * Builds the Facet attached to a place Entity from its POI and records which facet kinds the
 * entity offers. createFacet dispatches on detail level. Full detail runs createFullFacet, which
 * fetches parent and optional child places through getPlaceEntity, one place search per id. Any
 * other level, null included, runs createBasicFacet, which only copies data already on the POI.
 * createAvailableFacets reads both the POI and the facet already on the entity, so gas price,
 * parking and open hours are listed only if that facet is set first.
 */
package com.fenvovel.entity.bindings.android.embedded.facet;

import com.fenvovel.entity.bindings.android.embedded.converter.ResponseConverter;
import com.fenvovel.entity.service.commons.v4.datatypes.FacetType;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityDetailLevel;
import com.fenvovel.entity.service.model.v4.Facet;
import com.fenvovel.entity.service.model.v4.RelatedEntities;
import com.fenvovel.entity.service.model.v4.Review;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceInfoService;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class PlaceFacetConverter {

	/**
	 * Create Facet based on detail level
	 */
	public static Facet createFacet(Entity entity, POI poi, EntityDetailLevel detailLevel, Locale locale,
			boolean includeChildEntities) {
		Facet facet = null;
		if (EntityDetailLevel.full == detailLevel) {
			facet = createFullFacet(entity, poi, locale, includeChildEntities);
		} else {
			facet = createBasicFacet(entity, poi);
		}
		return facet;
	}

	/**
	 * Create basic facet
	 */
	public static Facet createBasicFacet(Entity entity, POI poi) {
		Facet facet = new Facet();
		boolean isFacetAvailable = false;
		// only create parent relation for basic info
		if (isParentAvaiable(poi)) {
			isFacetAvailable = true;
			// Parents here are lightweight entities built from the POI's ids and its single parent
			// name, with no place lookup.
			List<Entity> parents = ResponseConverter.getLightweightPlaces(poi.getParentIds(), poi.getParentName());
			RelatedEntities relatedEntities = new RelatedEntities();
			relatedEntities.setParents(parents);
			facet.setRelatedEntities(relatedEntities);
		}

		if (poi.getMichelinAttributes() != null) {
			isFacetAvailable = true;
			facet.setMichellinAttributes(poi.getMichelinAttributes());
		}
		if (poi.getWcityAttributes() != null) {
			isFacetAvailable = true;
			facet.setWcityAttributes(poi.getWcityAttributes());
		}
		// Returning null instead of an empty facet lets callers omit the facet when the POI has no
		// parents, Michelin or Wcity data.
		if (isFacetAvailable) {
			return facet;
		} else {
			return null;
		}
	}

	static boolean isParentAvaiable(POI poi) {
		// Both parent ids and a parent name are required; ids without a name do not count as an
		// available parent.
		return ArrayUtils.isNotEmpty(poi.getParentIds()) && StringUtils.isNotEmpty(poi.getParentName());
	}

	public static void createAvailableFacets(Entity entity, POI poi) {
		List<String> availableFacets = new ArrayList<String>();
		// A non-null children array counts even when it is empty.
		if (poi.getChildrenIds() != null || isParentAvaiable(poi)) {
			availableFacets.add(FacetType.related_entities.name());
		}
		if (poi.getMichelinAttributes() != null) {
			availableFacets.add(FacetType.michelin.name());
		}
		if (poi.getWcityAttributes() != null) {
			availableFacets.add(FacetType.wcity.name());
		}
		if (entity.getFacet() != null) {
			Facet entityFacet = entity.getFacet();
			// Gas price is listed only when present and non-empty, while parking and open hours
			// need only be non-null.
			if (entityFacet.getGasPrice() != null && entityFacet.getGasPrice().size() > 0) {
				availableFacets.add(FacetType.gas_price.name());
			}
			if (entityFacet.getParking() != null) {
				availableFacets.add(FacetType.parking.name());
			}
			if (entityFacet.getOpenHours() != null) {
				availableFacets.add(FacetType.open_hours.name());
			}
		}
		// When nothing is available, the entity's existing list is left as it is rather than set
		// to empty.
		if (!availableFacets.isEmpty()) {
			entity.setAvailableFacets(availableFacets);
		}
	}

	/**
	 * Create full facet.
	 */
	public static Facet createFullFacet(Entity entity, POI poi, Locale locale, boolean includeChildEntities) {
		Facet facet = new Facet();
		// Child relations
		List<Entity> childEntities = new ArrayList<Entity>();
		// Children are looked up only when requested, since each child id costs a separate place
		// search.
		if (includeChildEntities && poi.getChildrenIds() != null) {
			List<Entity> entities = getPlaceEntity(poi.getChildrenIds(), locale);
			if (CollectionUtils.isNotEmpty(entities)) {
				childEntities.addAll(entities);
			}
		}

		// Parent relations
		List<Entity> parents = null;
		// Unlike the basic facet, parents here need only ids, not a parent name, and come back as
		// full entities from a lookup.
		if (ArrayUtils.isNotEmpty(poi.getParentIds())) {
			parents = getPlaceEntity(poi.getParentIds(), locale);
		}
		// RelatedEntities is set only if at least one lookup returned entities; empty lookups
		// leave it unset.
		if (CollectionUtils.isNotEmpty(childEntities) || CollectionUtils.isNotEmpty(parents)) {
			RelatedEntities RelatedEntites = new RelatedEntities();
			if (CollectionUtils.isNotEmpty(childEntities)) {
				RelatedEntites.setChildren(childEntities);
			}
			if (CollectionUtils.isNotEmpty(parents)) {
				RelatedEntites.setParents(parents);
			}
			facet.setRelatedEntities(RelatedEntites);
		}
		if (poi.getMichelinAttributes() != null) {
			facet.setMichellinAttributes(poi.getMichelinAttributes());
		}
		if (poi.getWcityAttributes() != null) {
			facet.setWcityAttributes(poi.getWcityAttributes());
		}
		if (poi.getReview() != null) {
			// The POI holds a single review, which is wrapped in a one-element list to fit the
			// facet's review list.
			ArrayList<Review> list = new ArrayList<Review>();
			list.add(poi.getReview());
			facet.setReviews(list);
		}
		if (poi.getOpenHours() != null) {
			facet.setOpenHours(poi.getOpenHours());
		}
		if (poi.getOverview() != null) {
			facet.setOverview(poi.getOverview());
		}
		if (poi.getPriceLevel() != null) {
			facet.setPriceLevel(poi.getPriceLevel());
		}
		if (poi.getPriceInfo() != null) {
			facet.setPriceInfo(poi.getPriceInfo());
		}
		// Unlike the basic facet, this one is returned even when every field is empty.
		return facet;
	}

	/**
	 * poiIds must be non-null. Results are appended in id order, and one id may yield several
	 * entities.
	 */
	public static List<Entity> getPlaceEntity(String[] poiIds, Locale locale) {
		List<Entity> entities = new ArrayList<Entity>();
		for (String poiId : poiIds) {
			PlaceSearchRequest detailRequest = new PlaceSearchRequest();
			detailRequest.setPoiId(poiId);
			detailRequest.setLocale(locale);

			RequestWrapper<PlaceSearchRequest> reqWrapper = new RequestWrapper<PlaceSearchRequest>();
			reqWrapper.setRequest(detailRequest);
			// A SearchFlowException for one id is printed and skipped, so the remaining ids are
			// still searched and the list holds only successful results.
			try {
				PlaceInfoService placeInfoService = ServiceFactory.getPlaceInfoService();

				ResponseWrapper<PlaceSearchResponse> response = placeInfoService.search(reqWrapper);

				if (response != null && response.getResponse() != null) {
					List<Entity> results = ResponseConverter.getPlaces(response.getResponse(), null,
							reqWrapper == null ? null : reqWrapper.getRequest());
					if (results != null) {
						entities.addAll(results);
					}
				}
			} catch (SearchFlowException e) {
				e.printStackTrace();
			}
		}
		return entities;
	}

}

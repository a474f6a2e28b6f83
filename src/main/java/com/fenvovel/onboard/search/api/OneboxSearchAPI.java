/*
 * Front door to the onebox search service, with two small in-memory result caches. search builds
 * an AddrSearchKey and returns a cached response on a hit; otherwise it sends a request through
 * the service and caches only responses that have results. searchAddress flattens a response into
 * its non-null addresses, and searchAdmin reruns searchAddress with an "Admin=" prefix on the
 * query, caching non-empty address lists. The deprecated overloads pass MultiboxAdminType.Unknown.
 */
package com.fenvovel.onboard.search.api;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.OneboxService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.search.commons.logging.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class OneboxSearchAPI {
	/**
	 * Under the default weigher, which counts one unit per entry, each cache holds at most 10
	 * entries and evicts the least recently used. Both caches are static and shared by all callers
	 * and threads.
	 */
	private static Map<String, List<GeoCodedAddress>> addrCache = new ConcurrentLinkedHashMap.Builder()
			.maximumWeightedCapacity(10).build();
	private static Map<String, OneboxResponse> oneboxResponseCache = new ConcurrentLinkedHashMap.Builder()
			.maximumWeightedCapacity(10).build();

	private OneboxSearchAPI() {

	}

	/**
	 * Search the address service by the query, point around, return the number
	 * of result.
	 * 
	 * @param query
	 *            the input query..
	 * @param point
	 *            the point to do search.
	 * @param number
	 *            the number of result.
	 * @return the onebox response by the read of the input
	 */
	@Deprecated
	public static OneboxResponse search(String query, GeoPoint point, int number ) {
		return search(query, point, number, MultiboxAdminType.Unknown);
	}
	
	public static OneboxResponse search(String query, GeoPoint point, int number, MultiboxAdminType mtype) {
		AddrSearchKey addrSearchKey = createAddrSearchKey(query, point,
				number, mtype);
		// A hit returns the same cached instance to every caller.
		OneboxResponse cachedResponse = oneboxResponseCache.get(addrSearchKey
				.getKey());
		if (null != cachedResponse) {
			return cachedResponse;
		}
		OneboxService onebox = ServiceFactory.getOneboxService();
		OneboxRequest oneboxRequest = new OneboxRequest();
		oneboxRequest.setQuery(query);
		oneboxRequest.setLat(point.getLat());
		oneboxRequest.setLon(point.getLon());
		oneboxRequest.setNumber(number);
		// A null admin type is sent as Unknown, matching how AddrSearchKey builds the key.
		MultiboxAdminType adminType = mtype == null?MultiboxAdminType.Unknown:mtype;
		oneboxRequest.setMultiboxAdminType(adminType);
		
		RequestWrapper<OneboxRequest> requestWrapper = new RequestWrapper<OneboxRequest>();
		requestWrapper.setRequest(oneboxRequest);
		ResponseWrapper<OneboxResponse> searchResult = null;
		// A SearchFlowException is logged and leads to a null return rather than a thrown
		// exception.
		try {
			searchResult = onebox.search(requestWrapper);
		} catch (SearchFlowException e) {
			SLog.logger.error(
					"can't search :" + query + " " + e.getMessage());
		}
		if (searchResult != null) {
			OneboxResponse oneboxResponse = searchResult.getResponse();
			// Responses that are null or have no results are returned but not cached, so the next
			// identical search goes to the service again.
			if (isValidResponse(oneboxResponse)) {
				oneboxResponseCache.put(addrSearchKey.getKey(), oneboxResponse);
			}
			return oneboxResponse;
		}
		
		return null;
	}

	private static boolean isValidResponse(OneboxResponse oneboxResponse) {
		if (null == oneboxResponse) {
			return false;
		}
		if (CollectionUtils.isEmpty(oneboxResponse.getOneboxResults())) {
			return false;
		}
		return true;
	}

	/**
	 * Search the address around the point by the query, return the number of
	 * result.
	 * 
	 * @param query
	 *            the query string.
	 * @param point
	 *            the point to search.
	 * @param number
	 *            the number of the result limit.
	 * @return the result of the search.
	 */
	@Deprecated
	public static List<GeoCodedAddress> searchAddress(String query,
			GeoPoint point, int number) {
		return searchAddress(query, point, number,MultiboxAdminType.Unknown);
	}
	
	public static List<GeoCodedAddress> searchAddress(String query,
			GeoPoint point, int number,MultiboxAdminType mboxAdmin) {
		OneboxResponse oneboxResponse = search(query, point, number, mboxAdmin);
		// Never returns null: a missing response or result list yields an empty list, and results
		// without an address are dropped.
		List<GeoCodedAddress> list = new ArrayList<GeoCodedAddress>();
		if (oneboxResponse != null
				&& oneboxResponse.getOneboxResults() != null) {
			for (OneboxResult onebox : oneboxResponse.getOneboxResults()) {
				GeoCodedAddress address = onebox.getAddress();
				if (address != null) {
					list.add(address);
				}
			}
		}
		return list;
	}

	@Deprecated
	public static List<GeoCodedAddress> searchAdmin(String query,
			GeoPoint point, int number) {
		return searchAdmin(query, point, number,MultiboxAdminType.Unknown);
	}
	
	public static List<GeoCodedAddress> searchAdmin(String query,
			GeoPoint point, int number,MultiboxAdminType mboxAdmin) {
		AddrSearchKey addrSearchKey = createAddrSearchKey(query, point,
				number, mboxAdmin);

		// The key is built from the query without the "Admin=" prefix, so it differs from the key
		// under which the inner search call caches its response; the two caches never share
		// entries.
		List<GeoCodedAddress> cachedResult = addrCache.get(addrSearchKey
				.getKey());

		// An empty cached list is treated as a miss, though only non-empty lists are ever stored.
		if (CollectionUtils.isNotEmpty(cachedResult)) {

			return cachedResult;
		}

		List<GeoCodedAddress> searchResult = searchAddress("Admin=" + query,
				point, number,mboxAdmin);
		// only put the non empty result into the cache
		if (CollectionUtils.isNotEmpty(searchResult)) {
			// The stored list is the same instance returned to callers, so any change a caller
			// makes to it shows up in later cache hits.
			addrCache.put(addrSearchKey.getKey(), searchResult);
		}
		return searchResult;
	}

	private static AddrSearchKey createAddrSearchKey(String query,
			GeoPoint point, int number,MultiboxAdminType mboxAdmin) {
		return new AddrSearchKey(query, point, number,mboxAdmin);
	}

}

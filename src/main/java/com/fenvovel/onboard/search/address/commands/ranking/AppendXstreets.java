/*
 * Replaces the results of an exact street match in an intersection search with cross-street
 * completions read from the index. doExecute merges the response addresses with the context's
 * dedup history and sorts them. For each address it looks up the street document, unpacks the
 * stored cross-street points and loads each cross street's document, building one CROSS_STREET
 * result per intersection point with its own distance and score. These results are cut to one per
 * cross-street name, grouped by street and admin-area names, sorted within each group and appended
 * group by group until the request's retrieve number is passed.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.ACLanguageUtils;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.address.score.policy.ScorePolicyFactory;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;

/**
 *
 * in AppendXstreets append x street address to completion
 */
public class AppendXstreets extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> reqWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
	{
		// Runs only when all four hold: the intent is INTERSECTION, the response has addresses,
		// the first address's policy is ADDRESS_EXACT or ADDRESS_BODY_EXACT ignoring case, and the
		// request type is STREET; any other request is skipped.
		if (reqWrapper.getRequest().getIntent() == Intent.INTERSECTION
				&& CollectionUtils.isNotEmpty(responseWrapper.getResponse().getAddresses())
				&& ("ADDRESS_EXACT"
						.equalsIgnoreCase(responseWrapper.getResponse().getAddresses().get(0).getPolicy())
						|| "ADDRESS_BODY_EXACT"
								.equalsIgnoreCase(responseWrapper.getResponse().getAddresses().get(0).getPolicy()))
				&& reqWrapper.getRequest().getType() == GeoCodingRequest.SearchType.STREET)
		{
			return false;
		}
		return true;
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> reqWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
			throws SearchFlowException
	{
		List<GeoCodedAddress> newCompletions = new ArrayList<>();
		List<GeoCodedAddress> dedupList = getDedupList(contextWrapper);
		List<GeoCodedAddress> addresses = new ArrayList<>(responseWrapper.getResponse().getAddresses());
		// Dedup history is merged into a copy of the response's address list before sorting, so
		// earlier-dropped results can also supply cross streets.
		addresses.addAll(dedupList);
		// This order decides which base street's intersection survives dedupXstreet, since only
		// the first result for each cross-street name is kept.
		sortAddresses(addresses);
		// dedupXstreet works across all base streets, so a cross street reached from two base
		// streets appears only once.
		List<GeoCodedAddress> dedupXstreet = dedupXstreet(getXstreet(contextWrapper, reqWrapper, addresses));

		// The LinkedHashMap keeps the groups in the order in which their first member appears
		// after dedup.
		Map<String, List<GeoCodedAddress>> xstreetMap = groupXstreet(dedupXstreet);

		for (Map.Entry<String, List<GeoCodedAddress>> entry : xstreetMap.entrySet())
		{
			sortAddresses(entry.getValue());
			// limit total xstreet number
			newCompletions.addAll(entry.getValue());
            // The limit is checked only after a whole group is added, so the output can pass the
            // retrieve number: with a limit of 5 and groups of 3 and 4, the first group leaves 3,
            // the second brings it to 7 and the loop stops.
            if(newCompletions.size()>reqWrapper.getRequest().getRetrieveNumber())
            {
                break;
            }
		}

		// When no cross street is found, the response keeps its original addresses.
		if (CollectionUtils.isNotEmpty(newCompletions))
		{
			responseWrapper.getResponse().setAddresses(newCompletions);
		}

	}

	/**
	 * Every intersection point of every loaded cross street becomes its own result, so one base
	 * street with two cross streets that each meet it twice yields up to four results.
	 */
	private List<GeoCodedAddress> getXstreet(ContextWrapper<GeoCodingContext> contextWrapper,
			RequestWrapper<GeoCodingRequest> reqWrapper, List<GeoCodedAddress> geocodedAddresses)
	{
		List<GeoCodedAddress> result = new ArrayList<>();

		GeoCodingRequest request = reqWrapper.getRequest();

		for (GeoCodedAddress geoCodedAddress : geocodedAddresses)
		{

			// The base address id is looked up in the street index, limited to the context's
			// street regions and the request's street areas.
			Document document = getDocumentById(contextWrapper.getContext(), request,
					geoCodedAddress.getId().toString());

			List<Long> xstreetIds = new ArrayList<>();

			// Only documents with a stored cross-street field are unpacked; the keys of the
			// xpoints map are the cross-street document ids and its values are the intersection
			// points.
			BytesRef xstreetValue = document.getBinaryValue(AddressSchema.STR_STORED_XSTREET.getField());
			XStreet xStreet = null;
			if (null != xstreetValue)
			{
				xStreet = UnPackerFactory.getUnPacker().unpackXStreet(document);
				xstreetIds.addAll(xStreet.getXpoints().keySet());
			}
			
			Map<Long, Document> xstreetdocmMap = new HashMap<>();
			// getXStreetDocs returns null for an empty id list and may hold null entries for ids
			// not found; both cases are handled below.
			List<Document> xstreetDocs = getXStreetDocs(xstreetIds, contextWrapper.getContext(), request);

			if (CollectionUtils.isNotEmpty(xstreetDocs))
			{
				for (Document d : xstreetDocs)
				{
					if (d == null)
					{
						continue;
					}
					// Keys come from each document's indexed id field, so they match the xpoints
					// keys used in the lookup below.
					xstreetdocmMap
							.put(Long.parseLong(d.get(AddressSchema.STR_INDEXED_ID.getField())), d);
				}
			}

			if(xStreet!=null)
			{
				for (Map.Entry<Long, Set<GeoCode>> entry : xStreet.getXpoints().entrySet())
				{
					// Cross streets whose documents could not be loaded are skipped.
					if (!xstreetdocmMap.containsKey(entry.getKey()))
					{
						continue;
					}
					for (GeoCode location : entry.getValue())
					{
						// Each point gets its own RichAddress, built from the base street's one,
						// which then carries the cross street.
						RichAddress richAddress = new RichAddress(geoCodedAddress.getRichAddress());

						RichStreet richStreet = null;
						// When the context has display languages, they are parsed and passed on to
						// pick the language of the cross-street names.
						if (CollectionUtils.isNotEmpty(contextWrapper.getContext().getDisplayLanguages())) {
							richStreet = Doc2RichAddressHelper.getStreet(xstreetdocmMap.get(entry.getKey()),
									ACLanguageUtils.parse(contextWrapper.getContext().getDisplayLanguages()));
						}else {
							richStreet = Doc2RichAddressHelper.getStreet(xstreetdocmMap.get(entry.getKey()));
						}

						richAddress.setXstreet(Doc2RichAddressHelper.getId(xstreetdocmMap.get(entry.getKey())), richStreet);
						
						// No display location is passed, so buildGeoCodedAddress uses the
						// intersection point for both; the base address's policy is carried over.
						GeoCodedAddress geocodedAddress = buildGeoCodedAddress(richAddress, location, null, AddressType.CROSS_STREET, reqWrapper.getRequest(),
								contextWrapper.getContext(), geoCodedAddress.getPolicy());

						// Distance is measured from the request's anchor point and set before the
						// score, so the score policy sees the finished address with its distance.
						geocodedAddress.setDistance(GisHelper.distance(reqWrapper.getRequest().getAnchorpoint(), location));
						geocodedAddress.setScore(ScorePolicyFactory.getScorePolicy(reqWrapper.getRequest(), geocodedAddress)
								.calcOutputScore(reqWrapper.getRequest(), geocodedAddress));

						result.add(geocodedAddress);

					}
				}
			}

		}

		return result;
	}

	/**
	 * Groups the results by getUniqueKey, adding each one to the list of its key.
	 */
	private Map<String, List<GeoCodedAddress>> groupXstreet(List<GeoCodedAddress> dedupXstreet)
	{
		Map<String, List<GeoCodedAddress>> xstreetMap = new LinkedHashMap<>();

		for (GeoCodedAddress g : dedupXstreet)
		{
			String key = getUniqueKey(g);

			if (xstreetMap.get(key) == null)
			{
				xstreetMap.put(key, new ArrayList<>());
			}

			xstreetMap.get(key).add(g);
		}

		return xstreetMap;
	}

	/**
	 * Flattens every list in the context's dedup history into one list, in the map's iteration
	 * order.
	 */
	private List<GeoCodedAddress> getDedupList(ContextWrapper<GeoCodingContext> contextWrapper)
	{
		List<GeoCodedAddress> dedupList = new ArrayList<>();

		for (List<GeoCodedAddress> value : contextWrapper.getContext().getDedupHistory().values())
		{
			dedupList.addAll(value);
		}

		return dedupList;
	}

	/**
	 * Sorts in place: addresses without a cross street come first, then higher score, then higher
	 * display score, then shorter distance; for example, two cross streets scored 0.8 and 0.5 put
	 * the 0.8 first, and equal scores fall through to display score.
	 */
	private void sortAddresses(List<GeoCodedAddress> geocodedAddresses)
	{
		Collections.sort(geocodedAddresses, new Comparator<GeoCodedAddress>()
		{
			@Override
			public int compare(GeoCodedAddress address1, GeoCodedAddress address2)
			{
				if (address1.getAddress().getXstreet() == null && address2.getAddress().getXstreet() != null)
				{
					return -1;
				}

				if (address1.getAddress().getXstreet() != null && address2.getAddress().getXstreet() == null)
				{
					return 1;
				}

				// Score is compared only when both scores are non-null; otherwise the order falls
				// through to display score.
				if (address1.getScore() != null && address2.getScore() != null)
				{
					int compare = Float.compare(address2.getScore().getFloatScore(),
							address1.getScore().getFloatScore());
					if (compare != 0)
					{
						return compare;
					}
				}

				int compare = Float.compare(address2.getDisplayScore(), address1.getDisplayScore());
				if (compare != 0)
				{
					return compare;
				}

				compare = Double.compare(address1.getDistance(), address2.getDistance());
				if (compare != 0)
				{
					return compare;
				}

				return 0;
			}
		});
	}

	/**
	 * Joins the original names of street, city, locality, state, county and postal code, each
	 * followed by an underscore and skipped when null; a street Main St in city Springfield with
	 * no other parts gives Main St_Springfield_.
	 */
	private String getUniqueKey(GeoCodedAddress g)
	{

		StringBuffer sb = new StringBuffer();

		if (g.getAddress().getStreet() != null)
		{
			sb.append(g.getAddress().getStreet().getOriginalName()).append("_");
		}

		if (g.getAddress().getCity() != null)
		{
			sb.append(g.getAddress().getCity().getOriginalName()).append("_");
		}

		if (g.getAddress().getLocality() != null)
		{
			sb.append(g.getAddress().getLocality().getOriginalName()).append("_");
		}

		if (g.getAddress().getState() != null)
		{
			sb.append(g.getAddress().getState().getOriginalName()).append("_");
		}

		if (g.getAddress().getCounty() != null)
		{
			sb.append(g.getAddress().getCounty().getOriginalName()).append("_");
		}

		if (g.getAddress().getPostalcode() != null)
		{
			sb.append(g.getAddress().getPostalcode().getOriginalName()).append("_");
		}

		return sb.toString();
	}

	/**
	 * Keeps the first address for each cross-street original name, compared ignoring case, so
	 * input order decides which one stays; each address must carry a cross street, and the cost
	 * grows with the square of the list size.
	 */
	private List<GeoCodedAddress> dedupXstreet(List<GeoCodedAddress> addresses)
	{

		List<GeoCodedAddress> result = new ArrayList<>();

		for (GeoCodedAddress address : addresses)
		{
			boolean dudup = false;

			for (GeoCodedAddress dedupAddress : result)
			{
				if (dedupAddress.getAddress().getXstreet().getOriginalName()
						.equalsIgnoreCase(address.getAddress().getXstreet().getOriginalName()))
				{
					dudup = true;
					break;
				}
			}

			if (!dudup)
			{
				result.add(address);
			}
		}
		return result;
	}

	/**
	 * Returns the first street-index hit for the id, or null when nothing matches.
	 */
	private Document getDocumentById(GeoCodingContext context, GeoCodingRequest request, String id)
	{
		AddressSearchQuery asq = new AddressSearchQuery();

		asq.setLuceneQuery(new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), id)));

		asq.addStreetRegion(context.getAddressSearchQuery().getStreetRegions());

		asq.addStreetAreas(IndexAreaConfigHelper.getStreetIndexAreas(request));

		List<Document> b = AreaAddressSearcherFactory.getStreetSearcher().search(asq);

		if (CollectionUtils.isNotEmpty(b))
		{
			return b.get(0);
		}

		return null;

	}

	/**
	 * Runs one index search per id and keeps nulls for ids with no hit, so the list has the same
	 * length as the input.
	 */
	private List<Document> getXStreetDocs(List<Long> xstreetIds, GeoCodingContext context,
			GeoCodingRequest request)
	{
		if (CollectionUtils.isEmpty(xstreetIds))
		{
			return null;
		}

		List<Document> docs = new ArrayList<>();

		for (Long ids : xstreetIds)
		{
			Document doc = getDocumentById(context, request, ids.toString());
			docs.add(doc);
		}

		return docs;

	}

	/**
	 * Falls back to geoCode as the display location when displayloc is null or invalid; the id
	 * comes from the rich address and the standardized address from standardize.
	 */
	protected GeoCodedAddress buildGeoCodedAddress(RichAddress richAddress, GeoCode geoCode, GeoCode displayloc,
			AddressType addressType, GeoCodingRequest request, GeoCodingContext context, String policy)
	{

		GeoCodedAddress then = new GeoCodedAddress();

		then.setLocation(geoCode);

		if (null != displayloc && !displayloc.isInvalid())
		{
			then.setDisplayLocation(displayloc);
		} else
		{
			then.setDisplayLocation(geoCode);
		}

		then.setId(richAddress.getId());

		then.setRichAddress(richAddress);

		then.setAddress(standardize(richAddress, request, context));

		then.setAddressType(addressType);

		then.setPolicy(policy);

		return then;
	}

	protected StdAddress standardize(RichAddress richAddress, GeoCodingRequest request, GeoCodingContext context)
	{

		return new StdAddress(richAddress, request.getStdAddress(), context.getDisplayLanguages(),
				request.getAddressDataSources());

	}
}

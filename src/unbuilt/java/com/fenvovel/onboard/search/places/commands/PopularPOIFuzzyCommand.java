/*
 * Runs a fuzzy name search limited to places whose IMPORTANCE field marks them as popular. It
 * reuses the parent's exact fuzzy name query over the context's expanded queries. It combines that
 * query with a fixed filter built once at class load, so no request rebuilds the filter. The
 * command is skipped for queries that match a brand tag or contain a street or administrative
 * area. It is also skipped for CN-region queries whose languages lack ENG.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PopularPOIFuzzyCommand extends FuzzySearchCommand {
	/**
	 * Shared by every request and not changed after the static block. Its five SHOULD clauses and
	 * no MUST clause mean a document matches when any one of the importance values is present.
	 */
	private static BooleanQuery popularPOIQuery = new BooleanQuery();
	static {
		TermQuery national = new TermQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name()));
		TermQuery parentPOI = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));

		TermQuery airport = new TermQuery(new Term("IMPORTANCE", PoiImportance.AIRPORT.name()));
		TermQuery state = new TermQuery(new Term("IMPORTANCE", PoiImportance.STATE.name()));
		TermQuery popularCategory = new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name()));

		popularPOIQuery.add(national, BooleanClause.Occur.SHOULD);
		popularPOIQuery.add(parentPOI, BooleanClause.Occur.SHOULD);
		popularPOIQuery.add(airport, BooleanClause.Occur.SHOULD);
		popularPOIQuery.add(state, BooleanClause.Occur.SHOULD);
		popularPOIQuery.add(popularCategory, BooleanClause.Occur.SHOULD);
	}

	@Override
	protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
		PlaceSearchContext context = contextWrapper.getContext();
		try {
			List<SearchQuery> searchQueries = buildQuery(requestWrapper.getRequest(), context);
			// With no name query there is nothing to search, so the command returns without
			// results instead of failing.
			if (searchQueries == null || searchQueries.isEmpty()) {
				return;
			}
			executeSearchQuery(searchQueries, requestWrapper, contextWrapper, responseWrapper);
		} catch (Exception e) {
			// Any failure is printed and then rethrown wrapped, so the flow sees a single
			// SearchFlowException type.
			e.printStackTrace();
			throw new SearchFlowException(e, "SEARCH_ERROR");
		}
	}

	@Override
	protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException {
		Query nameFuzzyQuery = getExactFuzzyQuery(context.getExpendedQueries());
		if (nameFuzzyQuery == null) {
			return null;
		}
		BooleanQuery booleanQuery = new BooleanQuery();
		// Both clauses are MUST, so a hit must match the name query and at least one popular
		// importance value.
		booleanQuery.add(nameFuzzyQuery, BooleanClause.Occur.MUST);
		booleanQuery.add(popularPOIQuery, BooleanClause.Occur.MUST);

		return Arrays.asList(new SearchQuery(booleanQuery, 20, 600L));
	}

	@Override
	protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
			ResponseWrapper<PlaceSearchResponse> responseWrapper) {
		if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper)) {
			return true;
		}
		// In the CN region this search runs only when the query languages include ENG.
		if (Region.is(Region.CN) && !contextWrapper.getContext().getQueryLangs().contains("ENG")) {
			return true;
		}
		QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
		if (queryIdentifier.matchBrandTag() || queryIdentifier.containsStreetOrAdmin()) {
			return true;
		}
		return false;
	}
}

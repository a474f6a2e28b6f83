/*
 * Checks how GroupBoundingBoxSearchCommand reports a failing count. It builds a group request for
 * category 101 whose spatial comes from the level-6 geohash cells of a small box. It then runs the
 * command with getSearcher overridden to return a POISearcher whose hitNum always throws
 * IOException. The test passes only if the command turns that into a SearchFlowException, because
 * a raw IOException is not of the expected type.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.entity.bindings.android.embedded.EmbeddedEntityServiceTest;
import com.fenvovel.onboard.commons.datatypes.GeoRectangle;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.BoundingBoxSpatial;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import java.io.IOException;
import org.apache.lucene.search.Query;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A group search in a bounding box counts, then recalls, the places of the categories in its cells,
 * on the index root of the job tests.
 */
public class GroupBoundingBoxSearchCommandTest {

	@BeforeClass
	public static void start() throws Exception {
		// The embedded entity service is started once for the class, before
		// ServiceFactory.getServiceInitObject is called in the test.
		EmbeddedEntityServiceTest.service();
	}

	@Test(expected = SearchFlowException.class)
	public void aSearcherThatFailsToCountIsReportedAsAnError() throws Exception {
		PlaceSearchRequest request = new PlaceSearchRequest();
		request.setGroup(true);
		ContextWrapper<PlaceSearchContext> context = new ContextWrapper<>();
		context.setContext(new PlaceSearchContext());
		// Category 101 goes into the expanded category ids, the categories that the group search
		// counts in the cells.
		context.getContext().getExpendedCatIds().add(101);
		// Precision 6 gives small cells, so the box spans several of them and there is something
		// to count.
		context.getContext().setBoundingBoxSpatial(BoundingBoxSpatial.getSpatialFromCells(
				GeohashHelper.getBoundingBoxGeohashCells(new GeoRectangle(37.38, -122.09, 37.40, -122.07), 6)));
		// a place index that cannot be read
		final POISearcher failing = new POISearcher(ServiceFactory.getServiceInitObject()) {
			@Override
			public int hitNum(Query query) throws IOException {
				// Every count fails; no places are ever recalled from this searcher.
				throw new IOException("index unreadable");
			}
		};

		// The anonymous subclass replaces only the searcher; the rest of the command runs
		// unchanged.
		new GroupBoundingBoxSearchCommand() {
			@Override
			protected POISearcher getSearcher() {
				return failing;
			}
		}.execute(new RequestWrapper<>(request), context, new ResponseWrapper<PlaceSearchResponse>());
	}
}

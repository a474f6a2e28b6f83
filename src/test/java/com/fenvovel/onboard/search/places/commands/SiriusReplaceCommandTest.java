/*
 * Checks that SiriusReplaceCommand keeps a candidate whose category is not searched. The candidate
 * carries the Sirius vendor id SIEV0001 while the search expands to category 101 only. After
 * doExecute, the candidate list still holds exactly that candidate, P-1, and no Sirius result
 * replaced it.
 */
package com.fenvovel.onboard.search.places.commands;

import static org.junit.Assert.assertEquals;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

/**
 * Candidates carrying a Sirius vendor id are swapped for the Sirius results of the searched
 * categories.
 */
public class SiriusReplaceCommandTest {

	@Test
	public void aCandidateOfASiriusTypeWhoseCategoryIsNotSearchedIsKept() throws Exception {
		// SIEV (EV charging) is category 103; the search is for 101 only.
		POI poi = new POI();
		poi.setId("P-1");
		// The vendor ids are a modifiable HashSet holding the one Sirius id whose SIEV prefix
		// marks its type.
		poi.setVendorId(new HashSet<>(Collections.singleton("SIEV0001")));
		PlaceSearchRequest request = new PlaceSearchRequest();
		// The radius is given in degrees, here 0.05.
		request.setEffectiveRadiusInDegree(0.05);
		ContextWrapper<PlaceSearchContext> context = new ContextWrapper<>();
		context.setContext(new PlaceSearchContext());
		context.getContext().getExpendedCatIds().add(101);
		// The candidates are put in an ArrayList because Arrays.asList alone gives a fixed-size
		// list.
		context.getContext().setCandidates(new ArrayList<>(Arrays.asList(poi)));

		// doExecute is called directly, so only the replacement step runs and not the command's
		// outer flow.
		new SiriusReplaceCommand().doExecute(new RequestWrapper<>(request), context,
				new ResponseWrapper<PlaceSearchResponse>());

		List<POI> candidates = context.getContext().getCandidates();
		// One candidate with the same id shows it was neither dropped nor swapped.
		assertEquals(1, candidates.size());
		assertEquals("P-1", candidates.get(0).getId());
	}
}

/*
 * Warms up knowledge tagging by building a query knowledge factory and dropping it, then fetching
 * the country identification repository instance. Only the factory construction falls inside the
 * labeled timing section.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.query.knowledge.OnboardQueryKnowledgeFactory;
import com.fenvovel.search.knowledge.country.CountryIdentificationKnowledgeRepository;

class WarmupKnowledgeTagging extends InitTask {

	@Override
	protected void runTask() throws SearchFlowException {
		STimer.push("Knowledge Tagging warm up");
		// The new instance is never kept; constructing it is the whole warm-up step.
		new OnboardQueryKnowledgeFactory();
		STimer.pop();
		// Call for warm up
		CountryIdentificationKnowledgeRepository.getInstance();
	}

}

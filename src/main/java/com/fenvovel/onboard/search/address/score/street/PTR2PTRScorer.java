/*
 * Scores how well two streets' prefix street types agree. Each prefix is looked up as a state root
 * in the knowledge repository of the standardizer for the given country and language.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.factory.StandardizerManager;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

public class PTR2PTRScorer extends ComponentScorer {
	

	@Override
	public float calcScore(ACCountry country, ACLanguage language,Street streetOne, Street streetTwo) {
		RootAliasContainer ptrFileOne = StandardizerManager.getInstance().getStandardizer(country,language).getKnowledgeRepository()
                .getStateRoot(streetOne.getPrefixStreetType());
        RootAliasContainer ptrFileTwo = StandardizerManager.getInstance().getStandardizer(country,language).getKnowledgeRepository()
                .getStateRoot(streetTwo.getPrefixStreetType());
        
        // Two known but different roots give a near-zero 0.01; otherwise a mismatch in an "old"
        // prefix gives 0.9, and everything else gives 1.0. The startsWith check needs both prefix
        // types to be non-null.
        if (null != ptrFileOne && null != ptrFileTwo && !ptrFileOne.getRoot().equals(ptrFileTwo.getRoot())) {
            return 0.01f;
        } else if (streetOne.getPrefixStreetType().startsWith("old") != streetTwo
                .getPrefixStreetType().startsWith("old")) {
            return 0.9f;
        }
        return 1.0f;
	}

}

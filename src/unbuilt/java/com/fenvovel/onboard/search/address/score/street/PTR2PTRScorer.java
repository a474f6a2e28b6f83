/*
 * Scores the prefix street types of two streets by resolving each to a state root through the
 * standardizer's knowledge repository for the country and language, then comparing the roots and
 * the "old" start. PTR2PTRSTRScorer, PTRSTR2PTRScorer and PTRSTR2PTRSTRScorer each hold one
 * instance and weight its result.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StandardizerFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

/**
 * Scores highway prefix components (&lt;PT&gt;, &lt;PR&gt;):
 * 0.01 if both prefixes resolve to different state roots,
 * 0.9 if only one of them starts with "old", otherwise 1.0.
 */
public class PTR2PTRScorer extends ComponentScorer {

    @Override
    public float calcScore(ACCountry country, ACLanguage language, Street street, Street targetStreet) {

        // The root check needs both lookups to return a container; if either is null, the method
        // falls through to the "old" test.
        RootAliasContainer prefixRootContainer = StandardizerFactory.getInstance()
                .getStandardizer(country, language).getKnowledgeRepository().getStateRoot(street.getPrefixStreetType());
        RootAliasContainer prefixRootContainerTarget = StandardizerFactory.getInstance()
                .getStandardizer(country, language).getKnowledgeRepository().getStateRoot(targetStreet.getPrefixStreetType());

        // different state roots: no match
        if (null != prefixRootContainer && null != prefixRootContainerTarget && !prefixRootContainer.getRoot().equals(prefixRootContainerTarget.getRoot()))
            return 0.01f;

        // startsWith is case-sensitive, so only a lowercase "old" counts.
        boolean bStartsWithOld = street.getPrefixStreetType().startsWith("old");
        boolean bStartsWithOld_T = targetStreet.getPrefixStreetType().startsWith("old");

        if (bStartsWithOld != bStartsWithOld_T)
            return 0.9f;

        return 1f;
    }
}

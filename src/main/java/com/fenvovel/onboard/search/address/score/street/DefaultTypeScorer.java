/*
 * Scores how well two streets' street types agree by averaging a prefix-type similarity and a
 * suffix-type similarity, each in [0,1]. Each type is first mapped to a root through the region's
 * knowledge repository, so aliases of one root compare equal. The two roots are then compared by
 * Levenshtein similarity.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class DefaultTypeScorer extends ComponentScorer {

    private static StringDistance sd = new LevensteinDistance();

    protected DefaultTypeScorer() {
    }

    @Override
    public float calcScore(ACCountry country, ACLanguage language,Street streetOne, Street streetTwo) {
        String preStreetTypeOne = streetOne.getPrefixStreetType();
        String preStreetTypeTwo = streetTwo.getPrefixStreetType();
        // Despite their names, these two hold the suffix street types of each street.
        String preStreetTypeFile_Older = streetOne.getSuffixStreetType();
        String preStreetTypeFile_Order = streetTwo.getSuffixStreetType();
        
    	// The repository comes from the cached standardizer for this country and language.
    	KnowledgeRepository kr = StdCacheManager.getRegionCache(country, language)
         .getStandardizer().getKnowledgeRepository();
        
        // Both prefixes blank counts as a full match (1); exactly one blank leaves the score at 0.
        float preStreetTypeScore = 0f;
        if (StringUtils.isBlank(preStreetTypeOne) && StringUtils.isBlank(preStreetTypeTwo)) {
            preStreetTypeScore = 1f;
        } else if (!StringUtils.isBlank(preStreetTypeOne)
                && !StringUtils.isBlank(preStreetTypeTwo)) {
            RootAliasContainer rootAliasContainerOne = kr.getStreetPrefixRoot(preStreetTypeOne);
            RootAliasContainer rootAliasContainerTwo = kr.getStreetPrefixRoot(preStreetTypeTwo);
            // When no root is known, the lowercased raw type is compared instead.
            String streetTypeOne = null == rootAliasContainerOne ? preStreetTypeOne
                    .toLowerCase(Locale.ROOT) : rootAliasContainerOne.getRoot();
            String streetTypeTwo = null == rootAliasContainerTwo ? preStreetTypeTwo
                    .toLowerCase(Locale.ROOT) : rootAliasContainerTwo.getRoot();
            preStreetTypeScore = sd.getDistance(streetTypeOne, streetTypeTwo);
        }
        
        float preStreetTypeFile = 0f;
        if (StringUtils.isBlank(preStreetTypeFile_Older) && StringUtils.isBlank(preStreetTypeFile_Order)) {
            preStreetTypeFile = 1f;
        } else if (!StringUtils.isBlank(preStreetTypeFile_Older)
                && !StringUtils.isBlank(preStreetTypeFile_Order)) {
            RootAliasContainer rootAliasContainerOne = kr.getStreetSuffixRoot(preStreetTypeFile_Older);
            RootAliasContainer rootAliasContainerTwo = kr.getStreetSuffixRoot(preStreetTypeFile_Order);
            String streetTypeOne = null == rootAliasContainerOne ? preStreetTypeFile_Older
                    .toLowerCase(Locale.ROOT) : rootAliasContainerOne.getRoot();
            String streetTypeTwo = null == rootAliasContainerTwo ? preStreetTypeFile_Order
                    .toLowerCase(Locale.ROOT) : rootAliasContainerTwo.getRoot();
            preStreetTypeFile = sd.getDistance(streetTypeOne, streetTypeTwo);
        }
        
        // Example: a prefix on only one street scores 0 and matching suffix roots score 1, giving
        // (0 + 1) / 2 = 0.5.
        return (preStreetTypeScore + preStreetTypeFile) / 2f;
    }

}

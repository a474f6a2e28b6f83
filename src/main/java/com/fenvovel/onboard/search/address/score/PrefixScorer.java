/*
 * Scores a candidate (comp2) by how well it extends a query (comp1) after lower-casing, ICU
 * folding and punctuation removal. It also tries comp2's lower-cased toString() form and keeps the
 * higher score.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class PrefixScorer implements IScorer {
    private static StringDistance sd = new LevensteinDistance();

    @Override
    public Score calcScore(ACCountry country, ACLanguage language, NormalizeName comp1, NormalizeName comp2) {
        String name1 = unifyString(country, language, comp1);
        String name2 = unifyString(country, language, comp2);
        String comp22Name = StringUtils.lowerCase(comp2.toString());
        float reScore = calScore(name1, name2);
        // Equal forms would give the same score, so the second comparison is skipped.
        if (StringUtils.equals(name2, comp22Name)) {
            return new Score(reScore);
        }
        // The second comparison uses comp2.toString() unnormalized but lower-cased.
        float reScore2 = calScore(name1, comp22Name);
        return new Score(Math.max(reScore, reScore2));
    }

    private float calScore(String name1, String name2) {
        float score = sd.getDistance(name1, name2);
        // When the candidate starts with the query, the similarity is averaged with 1. For
        // example, "main" against "mainstreet" is 6 edits over length 10, giving 0.4, which is
        // raised to 0.7.
        if (name2.startsWith(name1)) {
            score = (1.0f + score) / 2;
        }
        return score;
    }

    private String unifyString(ACCountry country, ACLanguage language, NormalizeName comp) {
        return StringHelper.removeConditionPunctuation(
                KnowledgeNormalizer.getICUFoldedString(StringUtils.lowerCase(comp.getOriginalName()))
        );
    }
}

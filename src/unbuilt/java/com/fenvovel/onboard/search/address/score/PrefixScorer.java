/*
 * Scores prefix names by Lucene edit similarity of the lower-cased original names, lifted halfway
 * to 1.0 when the input starts with the added name. The Score is returned without calculateScore.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class PrefixScorer implements IScorer
{
    private static StringDistance distance = new LevensteinDistance();

    public Score calcScore(ACCountry country, ACLanguage locale, NormalizeName addedName, NormalizeName inputName)
    {
        String str1 = unifyString(country, locale, addedName);
        String str2 = unifyString(country, locale, inputName);
        float score = distance.getDistance(str1, str2);

        // e.g. "n" against "north": similarity 1 − 4/5 = 0.2, and the prefix match lifts it to (1
        // + 0.2) / 2 = 0.6.
        if ((str2.startsWith(str1))) {
            score = (1.0F + score) / 2.0F;
        }
        return new Score(score);
    }

    private String unifyString(ACCountry country, ACLanguage locale, NormalizeName name)
    {
        String str = StringUtils.lowerCase(name.getOriginalName());
        return str;
    }
}

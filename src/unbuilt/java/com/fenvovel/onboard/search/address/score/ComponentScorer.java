/*
 * Scores a generic address component as 1.0 when bodies match ignoring case or the source's
 * transliterations contain the input's upper-cased original name, and 0.01 otherwise, including a
 * null source.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;

import java.util.ArrayList;
import java.util.List;

public class ComponentScorer implements IScorer
{
    public Score calcScore(ACCountry country, ACLanguage locale, NormalizeName name, NormalizeName sourceName)
    {
        // For China a copy is iterated and queried instead of the source's own list.
        List<String> tempSourceTransNames = sourceName == null ? null : sourceName.getTranslateName();
        //for China, work on a copy of the translated names
        if (sourceName != null && ACCountry.CHINA.equals(country)) {
            tempSourceTransNames = new ArrayList<String>();
            for (String originName : sourceName.getTranslateName()) {
                tempSourceTransNames.add(originName);
            }
        }
        float score = 0.01f;
        if (sourceName == null) {
            score = 0.01f;
        } else if (name.getBody().equalsIgnoreCase(sourceName.getBody()) ||
            tempSourceTransNames.contains(name.getOriginalName().toUpperCase())) {
            score = 1.0f;
        } else {
            score = 0.01f;
        }
        return new Score(score).calculateScore();
    }
}

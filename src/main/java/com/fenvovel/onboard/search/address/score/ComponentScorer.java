/*
 * Compares one normalized name with another and returns a Score from calculateScore, with either a
 * no-match value or a full-match value.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Binary match: 1.0 on a case-insensitive body match or on a translated-name match, otherwise
 * 0.01.
 */
public class ComponentScorer implements IScorer {
    @Override
    public Score calcScore(ACCountry country, ACLanguage language, NormalizeName comp1, NormalizeName comp2) {
        float score = 0.01f;
        // A null comp2 returns the 0.01 score at once, before comp1 is read.
        if (null == comp2) {
            return (new Score(score)).calculateScore();
        }

        List<String> translateName = comp2.getTranslateName();

        // For China the translated names are copied into a new list, and the match test below
        // reads the same entries either way.
        if (ACCountry.CHINA.equals(country)) {
            translateName = new ArrayList<>();
            for (String name : comp2.getTranslateName()) {
                translateName.add(name);
            }
        }

        // Translated names are compared against comp1's name upper-cased.
        if (comp1.getBody().equalsIgnoreCase(comp2.getBody())
                || translateName.contains(comp1.getOriginalName().toUpperCase(Locale.ROOT))
        ) {
            // For example, bodies "Main" and "MAIN" match and give 1.0.
            score = 1.0f;
        }
        return (new Score(score)).calculateScore();
    }
}

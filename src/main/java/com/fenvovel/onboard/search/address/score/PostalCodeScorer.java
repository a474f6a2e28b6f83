/*
 * Scores how well a candidate postal code (comp2) matches a query code (comp1). Equal lower-cased
 * names score 1.0 and partial agreement scores 0.9 or 0.8. Otherwise the result is a Levenshtein
 * similarity capped at 0.8, or 0.1 when comp2 is null or has no name. Great Britain, the
 * Netherlands and Canada use a rule based on the prefix string. The US compares only the body when
 * comp1 has a sub-name, and all other countries use the generic rule.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class PostalCodeScorer implements IScorer {
    private static StringDistance sd = new LevensteinDistance();

    @Override
    public Score calcScore(ACCountry country, ACLanguage language, NormalizeName comp1, NormalizeName comp2) {
        float score = 0.1f;
        if ((country == ACCountry.GB || country == ACCountry.NETHERLANDS
                || country == ACCountry.CANADA) && comp1 instanceof PostalCode && comp2 instanceof PostalCode) {
            score = calcFullPostalCodeScore(country, (PostalCode) comp1, (PostalCode) comp2);
        } else if (country == ACCountry.US && comp1 instanceof PostalCode && comp2 instanceof PostalCode) {
            // Replacing the name with the body on a newly built PostalCode leaves comp1's own name
            // unchanged.
            PostalCode postalCode1 = new PostalCode((PostalCode) comp1);
            if (StringUtils.isNotEmpty(postalCode1.getSubName())) {
                postalCode1.setOriginalName(postalCode1.getBody());
            }
            score = calcScore(postalCode1, (PostalCode) comp2);
        } else {
            score = calcScore(comp1, comp2);
        }
        return (new Score(score)).calculateScore();
    }

    private float calcScore(NormalizeName comp1, NormalizeName comp2) {
        float score = 0.1f;

        // comp1 is not null-checked, so its original name must be present. A missing or unnamed
        // comp2 keeps 0.1.
        if (comp2 != null && StringUtils.isNotEmpty(comp2.getOriginalName())) {
            String name1 = comp1.getOriginalName().toLowerCase(Locale.ROOT);
            String name2 = comp2.getOriginalName().toLowerCase(Locale.ROOT);

            if (name1.equals(name2)) {
                score = 1.0f;
            } else if (name1.startsWith(name2) || name2.startsWith(name1)) {
                score = 0.9f;
            } else if (comp1.getBody().equalsIgnoreCase(comp2.getBody())) {
                score = 0.8f;
            } else {
                // The cap keeps a near miss at or below a body match. If folding leaves two
                // five-character names that differ in one position, the similarity is 1 - 1/5 =
                // 0.8.
                score = (float) Math.min(0.8, sd.getDistance(StringHelper.foldString(name1), StringHelper.foldString(name2)));
            }
        }
        return score;
    }

    private float calcFullPostalCodeScore(ACCountry country, PostalCode comp1, PostalCode comp2) {
        float score = 0.1f;

        if (comp2 != null && StringUtils.isNotEmpty(comp2.getOriginalName())) {
            String name1 = comp1.getOriginalName().toLowerCase(Locale.ROOT);
            String name2 = comp2.getOriginalName().toLowerCase(Locale.ROOT);

            if (name1.equals(name2)) {
                score = 1.0f;
            } else {

                // These lower-cased copies serve only as null checks, and the test below ignores
                // case directly.
                String prefix1 = (comp1.getPrefixString() == null ? null : comp1.getPrefixString().toLowerCase(Locale.ROOT));
                String prefix2 = (comp2.getPrefixString() == null ? null : comp2.getPrefixString().toLowerCase(Locale.ROOT));

                if (prefix1 != null && prefix2 != null && comp1.getPrefixString().equalsIgnoreCase(comp2.getPrefixString())) {
                    score = 0.9f;
                } else {
                    if (comp1.getBody().equalsIgnoreCase(comp2.getBody())) {
                        // In factual query mode for Canada, comp1's whole name equal to comp2's
                        // body rises to 0.9.
                        if (QueryIdentifierHelper.isFactual() && ACCountry.CANADA.equals(country)) {
                            if (name1.equalsIgnoreCase(comp2.getBody()))
                                score = 0.9f;
                            else {
                                score = 0.8f;
                            }
                        } else {
                            score = 0.8f;
                        }
                    } else {
                        score = (float) Math.min(0.8, sd.getDistance(StringHelper.foldString(name1), StringHelper.foldString(name2)));
                    }
                }
            }
        }
        return score;
    }


}

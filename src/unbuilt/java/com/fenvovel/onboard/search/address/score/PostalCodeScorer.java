/*
 * Scores postal codes in tiers: identical original names 1.0, a 0.9 tier, same body 0.8, and
 * otherwise folded edit similarity capped at 0.8. GB, the Netherlands and Canada take the 0.9 tier
 * from equal prefix strings; all other countries take it when either code starts with the other.
 * For the US, an input with a sub name is compared by its body alone.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.helper.StringHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class PostalCodeScorer implements IScorer
{
    /**
     * Lucene similarity, 1.0 for identical strings; shared by both comparison paths.
     */
    private static StringDistance distance = new LevensteinDistance();

    public Score calcScore(ACCountry country, ACLanguage locale, NormalizeName name, NormalizeName sourceName)
    {
        float score = 0.1F;

        if ((country == ACCountry.GB || country == ACCountry.NETHERLANDS || country == ACCountry.CANADA)
            && name instanceof PostalCode && sourceName instanceof PostalCode) {
            score = calcFullPostalCodeScore((PostalCode) name, (PostalCode) sourceName);
        } else if (country == ACCountry.US
            && name instanceof PostalCode && sourceName instanceof PostalCode) {
            // The adjustment is made on a new PostalCode built from the input; with a sub name
            // present its original name becomes its body, so only the main code meets the source's
            // full original name.
            PostalCode name1 = new PostalCode((PostalCode) name);

            if (StringUtils.isNotEmpty(name1.getSubName())) {
                name1.setOriginalName(name1.getBody());
            }
            score = calcScore(name1, (PostalCode) sourceName);
        } else {
            score = calcScore(name, sourceName);
        }
        return new Score(score).calculateScore();
    }

    private float calcScore(NormalizeName name, NormalizeName sourceName)
    {
        float score = 0.1F;
        if (sourceName == null) {
            score = 0.1F;
        } else {
            String str1 = name.getOriginalName().toLowerCase();
            String str2 = sourceName.getOriginalName().toLowerCase();
            if (str1.equals(str2)) {
                score = 1.0F;
            } else if ((str1.startsWith(str2)) || (str2.startsWith(str1))) {
                score = 0.9F;
            } else if (name.getBody().equalsIgnoreCase(sourceName.getBody())) {
                score = 0.8F;
            } else {
                // The 0.8 cap means fuzzy similarity never outranks the prefix or exact tiers.
                score =
                    (float) Math.min(0.8D, distance.getDistance(StringHelper.foldString(str1), StringHelper.foldString(str2)));
            }
        }

        return score;
    }

    private float calcFullPostalCodeScore(PostalCode name, PostalCode sourceName)
    {
        float score = 0.1F;

        if (sourceName == null)
            score = 0.1F;
        else {
            String str1 = name.getOriginalName().toLowerCase();
            String str2 = sourceName.getOriginalName().toLowerCase();

            if (str1.equals(str2)) {
                return 1.0F;
            }
            String prefix1 = name.getPrefixString() == null ? null : name.getPrefixString().toLowerCase();

            String prefix2 =
                sourceName.getPrefixString() == null ? null : sourceName.getPrefixString().toLowerCase();

            // Both prefix strings must be non-null and equal ignoring case; one null prefix skips
            // this tier.
            if ((prefix1 != null) && (prefix2 != null) && (name.getPrefixString()
                .equalsIgnoreCase(sourceName.getPrefixString()))) {
                return 0.9F;
            }

            if (name.getBody().equalsIgnoreCase(sourceName.getBody())) {
                return 0.8F;
            }

            return (float) Math.min(0.8D, distance.getDistance(StringHelper.foldString(str1), StringHelper.foldString(str2)));
        }

        return score;
    }
}

/*
 * Scores an input admin area (city, county, locality and so on) against a source Admin by body,
 * direction and prefix/suffix, combined through Score.calculateScore. Matching falls through
 * tiers: exact original name or transliteration, equal body, city alias, equal cleaned body, then
 * Lucene edit similarity. A direction or affix score of -1 marks "absent on both sides" and drops
 * that item. When the body is very weak and both other items are absent, the best similarity to
 * the source's transliterations can replace the body score.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.index.knowledge.cityalias.CityAliasUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class AdminScorer implements IScorer
{
    /**
     * Lucene's LevensteinDistance returns similarity rather than distance: 1 minus edits over the
     * longer length, so 1.0 means identical.
     */
    private static StringDistance distance = new LevensteinDistance();

    public Score calcScore(ACCountry country, ACLanguage locale, NormalizeName address, NormalizeName source)
    {
        Admin admin = (Admin) address;
        Admin sourceAdmin = (Admin) source;
        float bodyScore = 0.0f;

        float dirSore = 0.0F;
        float sufScore = 0.0F;
        List<String> tempSourceTransNames = source.getTranslateName();
        //for China, work on a copy of the translated names
        if (ACCountry.CHINA.equals(country)) {
            tempSourceTransNames = new ArrayList<String>();
            for (String originName : source.getTranslateName()) {
                tempSourceTransNames.add(originName);
            }
        }
        // Transliterations are compared with the input name upper-cased, so only upper-case
        // entries in the list can match here.
        if (admin.getOriginalName().equalsIgnoreCase(sourceAdmin.getOriginalName()) ||
            tempSourceTransNames.contains(address.getOriginalName().toUpperCase())) {
            bodyScore = 1.0f;
            dirSore = 1.0f;
            sufScore = 1.0f;
        } else {
            if (admin.getBody().equals(sourceAdmin.getBody())) {
                bodyScore = 1.0f;
            } else {
                // Aliases are keyed by the source name; the input matches if its original name, as
                // is or lower-cased, is in the list, scoring 0.95.
                List<String> cityAliases =
                    CityAliasUtil.getCityAliasNames(country, sourceAdmin.getOriginalName());

                if (CollectionUtils.isNotEmpty(cityAliases) && (cityAliases.contains(admin.getOriginalName())
                        || cityAliases.contains(admin.getOriginalName().toLowerCase()))) {
                    bodyScore = 0.95f;
                } else {

                    // Bodies equal only after the region cache's cleaning score 0.998, just under
                    // a true exact match.
                    String addedName = StdCacheManager.getRegionCache(country, locale).getCleanBody(admin.getBody());
                    String inputName =
                        StdCacheManager.getRegionCache(country, locale).getCleanBody(sourceAdmin.getBody());

                    if (addedName.equals(inputName)) {
                        bodyScore = 0.998f;
                    } else {
                        bodyScore = distance.getDistance(addedName.toLowerCase(), inputName.toLowerCase());

                    }
                }
            }
            // Empty directions on both sides give -1, so the ADMIN_DIR item is omitted; direction
            // only on the source side gives 0.
            if (admin.getDirection().isEmpty()) {
                if (sourceAdmin.getDirection().isEmpty()) {
                    dirSore = -1.0F;
                } else {
                    dirSore = 0.0F;
                }
            } else if (admin.getDirection().equals(sourceAdmin.getDirection())) {
                dirSore = 1.0F;
            } else {
                dirSore = 0.0F;
            }

            // Starts at 1.0, drops to -1 when all four affixes are empty and to 0.5 when either
            // prefix or suffix differs; both rules cannot fire together, since all-empty implies
            // equal.
            sufScore = 1.0F;
            if (admin.getPrefixName().isEmpty() && sourceAdmin.getPrefixName().isEmpty() && admin
                .getSuffixName().isEmpty() && sourceAdmin.getSuffixName().isEmpty()) {
                sufScore = -1.0F;
            }
            if (!admin.getPrefixName().equals(sourceAdmin.getPrefixName()) ||
                !admin.getSuffixName().equals(sourceAdmin.getSuffixName())) {
                sufScore = 0.5F;
            }
        }
        Score score = new Score();
        // Applies only when body is below 0.1 and both other parts are absent; e.g. body 0.05 with
        // a transliteration scoring 0.6 returns a BODY-only 0.6, without calculateScore.
        if (Float.compare(bodyScore, 0.1F) < 0 && Float.compare(dirSore, 0.0F) < 0 &&
            Float.compare(sufScore, 0.0F) < 0) {
            List<String> transNames = tempSourceTransNames;
            float maxScore = 0.0F;
            String source_name = address.getOriginalName().toLowerCase();
            for (String transName : transNames) {
                float tmpscore = distance.getDistance(transName.toLowerCase(), source_name);
                if (Float.compare(maxScore, tmpscore) < 0)
                    maxScore = tmpscore;
            }

            if (Float.compare(maxScore, bodyScore) > 0) {
                score.addItemScore(AddressAttribute.BODY, new Score(maxScore));
                return score;
            }
        }
        score.addItemScore(AddressAttribute.BODY, new Score(bodyScore));

        // The exact-match branch sets both parts to 1.0, so they are always added there.
        if (Float.compare(dirSore, -1.0f) > 0)
            score.addItemScore(AddressAttribute.ADMIN_DIR, new Score(dirSore));

        if (Float.compare(sufScore, -1.0f) > 0)
            score.addItemScore(AddressAttribute.ADMIN_SUF, new Score(sufScore));

        return score.calculateScore();
    }
}

/*
 * Scores how closely a candidate administrative-area name (comp2) matches a query name (comp1) by
 * grading three parts: body, direction, and prefix/suffix. An exact name match, a translated name
 * or the Korean hyphen-free form sets every part to 1.0. Otherwise each part is graded on its own,
 * with -1 marking a part that neither side has. Parts at -1 are left out of the returned Score. A
 * weak body with no direction or affix may be replaced by the best similarity against the
 * translated names.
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
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class AdminScorer  implements IScorer {
    /**
     * Gives a similarity from 0 to 1, where 1 means equal. For example, "abcd" against "abce" is
     * one edit over length 4, giving 0.75.
     */
    private static StringDistance sd = new LevensteinDistance();

    @Override
    public Score calcScore(ACCountry country, ACLanguage language, NormalizeName comp1, NormalizeName comp2) {
        Admin comp1Admin = (Admin)comp1;
        Admin comp2Admin = (Admin)comp2;
        float body = 0.0f, dir = 0.0f, suffix = 0.0f;

        List<String> translateName = comp2.getTranslateName();

        if (ACCountry.CHINA.equals(country)) {
            translateName = new ArrayList<>();
            for (String name : comp2.getTranslateName()) {
                translateName.add(name);
            }
        }
        String replacedString = getOuputOriginalName(country, comp2Admin.getOriginalName());
        // Detailed grading runs only when none of three shortcuts holds: case-insensitive
        // equality, comp1's upper-cased name among comp2's translations, or equality with the
        // hyphen-stripped form.
        if (!comp1Admin.getOriginalName().equalsIgnoreCase(comp2Admin.getOriginalName())
                && !translateName.contains(comp1.getOriginalName().toUpperCase(Locale.ROOT))
                && !comp1Admin.getOriginalName().equalsIgnoreCase(replacedString)
        ) {
            // 1. body
            //  - 常规
            //  - 简俗替换
            if (comp1Admin.getBody().equals(comp2Admin.getBody())) {
                body = 1.0f;
            } else {
                // An alias match ranks just below an exact body at 0.95, and comp1's name may
                // appear as given or lower-cased.
                List<String> cityAliasNames = CityAliasUtil.getCityAliasNames(country, comp2Admin.getOriginalName());
                if (CollectionUtils.isNotEmpty(cityAliasNames) && (cityAliasNames.contains(comp1Admin.getOriginalName()) || cityAliasNames.contains(comp1Admin.getOriginalName().toLowerCase(Locale.ROOT)))) {
                    body = 0.95f;
                } else {
                    String q1 = StdCacheManager.getRegionCache(country, language).getCleanBody(comp1Admin.getBody());
                    String q2 = StdCacheManager.getRegionCache(country, language).getCleanBody(comp2Admin.getBody());
                    if (q1.equals(q2)) {
                        // Bodies that match only after cleaning score 0.998, which is between an
                        // exact body and an alias.
                        body = 0.998f;
                    } else {
                        body = sd.getDistance(q1.toLowerCase(Locale.ROOT), q2.toLowerCase(Locale.ROOT));
                    }
                }
            }
            // 2. direction
            if (comp1Admin.getDirection().isEmpty()) {
                // When both sides lack a direction the value is -1 and the part is dropped later.
                // A direction only on comp2 counts as 0.
                if (comp2Admin.getDirection().isEmpty())
                    dir = -1.0f;
                else
                    dir = 0.0f;
            } else {
                if (comp1Admin.getDirection().equals(comp2Admin.getDirection()))
                    dir = 1.0f;
                else
                    dir = 0.0f;
            }

            // 3. suffix/prefix
            suffix = 1.0f;
            // When no affix exists on either side the value becomes -1. The 0.5 below cannot then
            // apply, because empty equals empty.
            if (comp1Admin.getPrefixName().isEmpty() && comp2Admin.getPrefixName().isEmpty()
                    && comp1Admin.getSuffixName().isEmpty() && comp2Admin.getSuffixName().isEmpty()) {
                suffix = -1.0f;
            }

            if (!comp1Admin.getPrefixName().equals(comp2Admin.getPrefixName()) ||
                    !comp1Admin.getSuffixName().equals(comp2Admin.getSuffixName())) {
                suffix = 0.5f;
            }
        } else {
            body = 1.0f;
            dir = 1.0f;
            suffix = 1.0f;
        }

        Score score = new Score();
        // Taken only when the body is below 0.1 and both other parts are -1, which are their only
        // negative values. The result then carries just BODY.
        if (Float.compare(body, 0.1f) < 0 && Float.compare(dir, 0.0f) < 0 && Float.compare(suffix, 0.0f) < 0) {
            float maxNamePrefixDistance = 0.0f;

            String comp1NamePrefix = comp1.getOriginalName().toLowerCase(Locale.ROOT);
            for (String comp2Name : translateName) {
                String q2 = comp2Name.toLowerCase(Locale.ROOT);

                float nameDistance = sd.getDistance(q2, comp1NamePrefix);
                if (Float.compare(maxNamePrefixDistance, nameDistance) < 0) {
                    maxNamePrefixDistance = nameDistance;
                }
            }

            if (Float.compare(maxNamePrefixDistance, body) > 0) {
                score.addItemScore(AddressAttribute.BODY, new Score(maxNamePrefixDistance));
                return score;
            }
        }

        score.addItemScore(AddressAttribute.BODY, new Score(body));

        // Only parts graded on at least one side enter the Score.
        if (Float.compare(dir, -1.0f) > 0)
            score.addItemScore(AddressAttribute.ADMIN_DIR, new Score(dir));

        if (Float.compare(suffix, -1.0f) > 0)
            score.addItemScore(AddressAttribute.ADMIN_SUF, new Score(suffix));

        return score.calculateScore();
    }

    /**
     * Removes every hyphen for South Korea only, so "A-B" becomes "AB".
     */
    private String getOuputOriginalName(ACCountry country, String originalName){
        if (country.equals(ACCountry.SOUTH_KOREA)) {
            return originalName.replaceAll("-", "");
        }
        return originalName;
    }
}

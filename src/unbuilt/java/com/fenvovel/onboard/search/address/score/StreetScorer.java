/*
 * Scores how well a parsed source street matches a target street and returns a Score whose
 * children are body, direction, type and, when either side has an ordinal type, ordinal. The body
 * part starts at 1 and is multiplied by penalties and Levenshtein similarities, while type,
 * direction and ordinal come from the static sub-scorers. Region caches from StdCacheManager
 * supply cleaned bodies, article stripping and numeric-word lookups. Two fallbacks can raise the
 * body score afterwards, and the parent Score then folds the children into one weighted total.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.search.address.score.street.StreetDirectionScorer;
import com.fenvovel.onboard.search.address.score.street.StreetOrdinalTypeScorer;
import com.fenvovel.onboard.search.address.score.street.StreetTypeScorer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class StreetScorer implements IScorer {
    private static StreetTypeScorer typeScorer = new StreetTypeScorer();

    private static StreetDirectionScorer directionScorer = new StreetDirectionScorer();

    private static StreetOrdinalTypeScorer ordinalScorer = new StreetOrdinalTypeScorer();

    /**
     * Lucene's Levenshtein similarity is 1 minus edits divided by the longer length; "kitten" and
     * "sitting" need 3 edits over 7 characters, giving about 0.571.
     */
    private static StringDistance sd = new LevensteinDistance();

    @Override
    public Score calcScore(ACCountry country, ACLanguage language, NormalizeName sourceName, NormalizeName targetName) {

        // Both names must be Street instances, since they are cast without a check; any other
        // NormalizeName type throws ClassCastException.
        final Street searchStr = (Street) sourceName;
        final Street matchStr = (Street) targetName;

        float bodyScore = 0.0f;
        float typeScore = 0.0f;
        float dirScore = 0.0f;
        float ordinalScore = 0.0f;

        // Despite its name, this list holds the target's translated names, and the code below only
        // reads it.
        List<String> translatedSourceNames = targetName.getTranslateName();
        // for China, work on a copy of the translated names
        if (ACCountry.CHINA.equals(country)) {
            translatedSourceNames = new ArrayList<String>();
            for (final String transSourceName : targetName.getTranslateName()) {
                translatedSourceNames.add(transSourceName);
            }
        }

        // An equal street, or a target translation equal to the upper-cased source original name,
        // counts as a full match on every part.
        if (searchStr.equals(matchStr) || translatedSourceNames.contains(sourceName.getOriginalName().toUpperCase())) {
            bodyScore = 1.0f;
            dirScore = 1.0f;
            typeScore = 1.0f;
            ordinalScore = 1.0f;
        } else {
            // The body score starts at 1, and the branches below only multiply it, except the
            // whole-street fallback, which can replace it.
            bodyScore = 1.0f;
            {
                {
                    // Bodies that differ only in whitespace get a small 0.99 penalty and skip the
                    // edit-distance checks.
                    if (!searchStr.getBody().equals(matchStr.getBody()) && searchStr.getBody().replaceAll("\\s", "")
                        .equals(matchStr.getBody().replaceAll("\\s", ""))) {
                        bodyScore *= 0.99f;
                    } else {
                        final String sourceBody = searchStr.getBody();
                        final String targetBody = matchStr.getBody();
                        if (!sourceBody.equals(targetBody)) {
                            // This 0.99 penalty is applied before the similarity multiplication
                            // and is lost if the whole-street distance below wins.
                            if (StringHelper.isPureAscii(sourceBody) != StringHelper.isPureAscii(targetBody)) {
                                // English Alphabet VS Non-English Alphabet
                                bodyScore *= 0.99f;
                            }

                            // Cleaning goes through the region cache for the country and language,
                            // so the same raw bodies can compare differently per region.
                            final String refineSourceBody =
                                StdCacheManager.getRegionCache(country, language).getCleanBody(sourceBody);
                            final String refineTargetBody =
                                StdCacheManager.getRegionCache(country, language).getCleanBody(targetBody);
                            if (!refineSourceBody.equals(refineTargetBody)) {
                                // Lower-cased similarity of the cleaned bodies; for example, 3
                                // edits between two 7-letter bodies multiply the score by about
                                // 0.571.
                                bodyScore *= sd.getDistance(refineSourceBody.toLowerCase(), refineTargetBody.toLowerCase());

                                // keep the whole street's distance to the target body if it is better
                                float distance = sd.getDistance(searchStr.toString(), targetBody);
                                // The replacement drops any earlier ASCII penalty, and the
                                // comparison uses the source street's full string form without
                                // lower-casing.
                                if (distance > bodyScore) {
                                    bodyScore = distance;
                                }

                            } else { // equal after cleaning

                                // remove leading articles and compare the rest

                                String sourceBodyWithoutArticle =
                                    StdCacheManager.getRegionCache(country, language).removePrefixArticleWords(sourceBody);

                                String targetBodyWithoutArticle =
                                    StdCacheManager.getRegionCache(country, language).removePrefixArticleWords(targetBody);

                                boolean isNoArticleInSource = sourceBodyWithoutArticle.equals(sourceBody);
                                boolean isNoArticleInTarget = targetBodyWithoutArticle.equals(targetBody);

                                // If the bodies clean to the same text but only one side starts
                                // with an article, the score loses 10 percent. It is then
                                // multiplied by the folded similarity of the article-free
                                // remainders.
                                if (isNoArticleInSource != isNoArticleInTarget) {
                                    bodyScore *= 0.9;
                                }

                                bodyScore *=
                                    sd.getDistance(StringHelper.foldString(sourceBodyWithoutArticle), StringHelper
                                        .foldString(targetBodyWithoutArticle));
                            }
                        } else {
                            // Here the bodies are identical but the streets as a whole are not. A
                            // numeric body, or one with a numeric word root, is penalised, by 0.98
                            // when both are route numbers and by 0.9 otherwise.
                            if (StringUtils.isNumeric(targetBody) ||
                                (StdCacheManager.getRegionCache(country, language).getStandardizer()
                                    .getKnowledgeRepository().getNumericWordRoot(targetBody) != null)) {
                                if (searchStr.isRouteNumber() && matchStr.isRouteNumber()) {
                                    bodyScore *= 0.98f;
                                } else {
                                    bodyScore *= 0.9f;
                                }
                            }
                        }
                    }
                }

                // Type and direction come from the sub-scorers even when the body score is already
                // low.
                typeScore = typeScorer.calculateScore(country, language, searchStr, matchStr);
                dirScore = directionScorer.calculateScore(country, language, searchStr, matchStr);
                // Ordinal is scored only when either side has an ordinal type; otherwise it stays
                // 0 and is not added as a child below.
                if (StringUtils.isNotEmpty(searchStr.getOrdinalType()) || StringUtils.isNotEmpty(matchStr.getOrdinalType())) {
                    ordinalScore = ordinalScorer.calculateScore(country, language, searchStr, matchStr);
                }
            }
        }

        final Score score = new Score();

        {
            {
                // When the body score falls below 0.1, the best lower-cased similarity between the
                // source original name and any target translation may stand in for it.
                if (Float.compare(bodyScore, 0.1F) < 0) {
                    float sourceTranNameScore = 0.0f;
                    // edit distance
                    String searchStrLowerCase = sourceName.getOriginalName().toLowerCase();
                    for (String matchTranName : translatedSourceNames) {
                        float distance = sd.getDistance(matchTranName.toLowerCase(), searchStrLowerCase);
                        if (Float.compare(sourceTranNameScore, distance) < 0)
                            sourceTranNameScore = distance;
                    }

                    // If that translation similarity wins, the result has only a BODY child and is
                    // returned without calculateScore, so its total is computed on the first
                    // getFloatScore call.
                    if (Float.compare(sourceTranNameScore, bodyScore) > 0) {
                        score.addItemScore(AddressAttribute.BODY, new Score(sourceTranNameScore));
                        return score;
                    }
                }
            }
        }

        score.addItemScore(AddressAttribute.BODY, new Score(bodyScore));
        score.addItemScore(AddressAttribute.STREET_DIR, new Score(dirScore));
        score.addItemScore(AddressAttribute.STREET_TYPE, new Score(typeScore));

        if (StringUtils.isNotEmpty(searchStr.getOrdinalType()) || StringUtils.isNotEmpty(matchStr.getOrdinalType())) {
            score.addItemScore(AddressAttribute.STREET_ORDINAL, new Score(ordinalScore));
        }

        // the source's original name may match the target body better than the parsed body
        String searchStreetLowerCaseTmp = searchStr.getOriginalName().toLowerCase();
        String matchStreetLowerCaseTmp = matchStr.getBody().toLowerCase();
        // Both strings are lower-cased and folded; when this beats the current BODY score it
        // replaces that child, since addItemScore overwrites by key.
        float searchStrOriginalNameScore =
            sd.getDistance(StringHelper.foldString(searchStreetLowerCaseTmp), StringHelper.foldString(matchStreetLowerCaseTmp));
        Score bodyScoreTmp = score.getItemScore(AddressAttribute.BODY);
        if (bodyScoreTmp.getFloatScore() < searchStrOriginalNameScore) {
            score.addItemScore(AddressAttribute.BODY, new Score(searchStrOriginalNameScore));
        }

        // No factors are added here, so the total is the weighted average of the children, rounded
        // to four decimals.
        return score.calculateScore();
    }
}

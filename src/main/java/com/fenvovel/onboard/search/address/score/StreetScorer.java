/*
 * Scores how closely a candidate street matches a reference street, returning a combined Score
 * built from body, direction, type and, when either side has one, ordinal items. calcScore gives
 * full marks to equal streets or an exact translate-name hit. Otherwise it joins the custom body
 * score from calculateBodyScore with the delegated type, direction and ordinal scorers. Region
 * checks then adjust the result: a fixed score for TW tilde bodies, and a CN or translate-name
 * fallback when the body score is below 0.1. A last folded-name comparison can only raise the body
 * item. The scorers and the distance measure are static and shared by every call.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.score.street.BridgeStreetScore;
import com.fenvovel.onboard.search.address.score.street.StreetDirectionScorer;
import com.fenvovel.onboard.search.address.score.street.StreetOrdinalTypeScorer;
import com.fenvovel.onboard.search.address.score.street.StreetScoreComponent;
import com.fenvovel.onboard.search.address.score.street.StreetTypeScorer;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

/**
 * This class's function is to calculate score of street between two street.
 **/
public class StreetScorer implements IScorer
{
    /**
     * street ref types scorer
     */
    private static StreetTypeScorer typeScorer = new StreetTypeScorer();

    /**
     * street ref direction scorer
     */
    private static StreetDirectionScorer directionScorer = new StreetDirectionScorer();
    private static StreetOrdinalTypeScorer ordinalScorer = new StreetOrdinalTypeScorer();
    /**
     * Exponent applied to the translate-name suffix similarity in calculateTNStreetScore; below 1
     * it lifts values in (0,1), e.g. 0.5^0.36 ≈ 0.779, while 0 and 1 stay unchanged.
     */
    private static final float TYPE_EXPONENT = 0.36f;
    /**
     * Lucene's LevensteinDistance returns a similarity in [0,1], 1 minus the edit distance over
     * the longer length, so 1 means identical strings.
     */
    private static StringDistance stringDistance = new LevensteinDistance();

    /**
     * Matches a whole body made of CJK ideographs, a tilde and optional trailing digits; group 1
     * captures the ideograph prefix, and nothing may follow the digits because matches() is used.
     */
    private static Pattern STREET_WAVE_NUMBER = Pattern.compile("^([\u4e00-\u9fa5]+)(\\u007e)(\\d+)?");

    /**
     * calculate street score
     */
    @Override
    public Score calcScore(ACCountry country, ACLanguage lang, NormalizeName streetRef, NormalizeName street)
    {
        // Both arguments must be Street instances, or the cast throws ClassCastException.
        Street refStreet = (Street) streetRef;
        Street targetStreet = (Street) street;

        float bodyScore = 0;
        float dirScore = 0;
        float typeScore = 0;
        float ordinalScore = 0;

        // The list contains() check needs a translate name equal to the upper-cased original
        // reference name, not merely containing it.
        if (refStreet.equals(targetStreet) || street.getTranslateName().contains(
                streetRef.getOriginalName().toUpperCase(Locale.ROOT)))
        {
            bodyScore = 1;
            dirScore = 1;
            typeScore = 1;
            ordinalScore = 1;
        }
        else
        {
            bodyScore = calculateBodyScore(country, lang, refStreet, targetStreet);
            typeScore = typeScorer.calculateScore(country, lang, refStreet, targetStreet);
            dirScore = directionScorer.calculateScore(country, lang, refStreet, targetStreet);
            // if the ref street has ordinal, but not street will recalculate the ref street's body score.
            if (StringUtils.isNotEmpty(refStreet.getOrdinalType()) &&
                StringUtils.isEmpty(targetStreet.getOrdinalType()))
            {
                String body = refStreet.getBody();
                String ordinalType = refStreet.getOrdinalType();
                String origBody = refStreet.getOrigBody();
                // Works on a copy so refStreet keeps its ordinal for the ordinal scorer below. The
                // ordinal text is appended without a separator to both body and original body,
                // then cleared, so a target that spells the ordinal inside its body can still
                // score well.
                Street newStreet = new Street(refStreet);
                body += ordinalType;
                origBody += ordinalType;
                newStreet.setBody(body);
                newStreet.setOrigBody(origBody);
                newStreet.setOrdinalType("");
                bodyScore = calculateBodyScore(country, lang, newStreet, targetStreet);
            }
            // With no ordinal on either side, ordinalScore stays 0 and, by the same test further
            // down, no ordinal item is added at all.
            if (StringUtils.isNotEmpty(refStreet.getOrdinalType()) ||
                StringUtils.isNotEmpty(targetStreet.getOrdinalType()))
            {
                ordinalScore = ordinalScorer.calculateScore(country, lang, refStreet, targetStreet);
            }
        }
        //TW wave street
        if (Region.is(Region.TW))
        {
            // On a match whose prefix equals the reference body exactly, this replaces whatever
            // body score was computed, including a full score of 1 from the branch above.
            Matcher matcher = STREET_WAVE_NUMBER.matcher(targetStreet.getBody());
            if (null != matcher && matcher.matches())
            {
                if (matcher.group(1).equals(refStreet.getBody()))
                {
                    bodyScore = 0.9f;
                }
            }
        }

        Score score = new Score();
        // CN fallback for weak bodies: the translate-name score is returned at once only when its
        // BODY item is exactly 1. Otherwise score keeps that object and the items below are added
        // to it.
        if (Region.is(Region.CN) && Float.compare(bodyScore, 0.1f) < 0)
        {
            score = calculateTNStreetScore(refStreet, targetStreet, country, lang);
            if (score.getScoreMap() != null
                && score.getScoreMap().get(AddressAttribute.BODY) != null
                && Float.compare(score.getScoreMap().get(AddressAttribute.BODY).getFloatScore(), 1f) == 0)
            {
                return score;
            }
        }

        // For any region, a weak body may still be rescued by the best similarity between the
        // reference original name and any translate name, both lower-cased.
        if (Float.compare(bodyScore, 0.1f) < 0)
        {
            float transStreetBodyScore = 0;
            List<String> translateNames = street.getTranslateName();
            if (ACCountry.CHINA.equals(country))
            {
                translateNames = new ArrayList<String>();
                for (String transName : street.getTranslateName())
                {
                    translateNames.add(transName);
                }
            }

            String streetName = streetRef.getOriginalName().toLowerCase(Locale.ROOT);
            for (String transName : translateNames)
            {
                float score1 = stringDistance.getDistance(transName.toLowerCase(Locale.ROOT), streetName);
                if (Float.compare(transStreetBodyScore, score1) < 0)
                {
                    transStreetBodyScore = score1;
                }
            }
            // This path is taken only when the translate similarity strictly beats the body score.
            // It returns early with just a BODY item, or the pinyin bridge score if that is
            // higher, and skips the direction, type, ordinal and folded-name steps and the final
            // calculateScore().
            if (Float.compare(transStreetBodyScore, bodyScore) > 0)
            {
                score.addItemScore(AddressAttribute.BODY, new Score(transStreetBodyScore));
                Score streetScoreByPyn = BridgeStreetScore.calculateTNScoreForCN(refStreet, targetStreet);
                if (Float.compare(score.getFloatScore(), streetScoreByPyn.getFloatScore()) < 0)
                {
                    score = streetScoreByPyn;
                }
                return score;
            }
        }

        score.addItemScore(AddressAttribute.BODY, new Score(bodyScore));
        score.addItemScore(AddressAttribute.STREET_DIR, new Score(dirScore));
        score.addItemScore(AddressAttribute.STREET_TYPE, new Score(typeScore));

        // for CN, improve score
        if (Region.is(Region.CN))
        {
            // The return value is not used, so any change from improveScore lands on score's own
            // items.
            BridgeStreetScore.improveScore(score, refStreet, targetStreet);
        }

        if (StringUtils.isNotEmpty(refStreet.getOrdinalType())
            || StringUtils.isNotEmpty(targetStreet.getOrdinalType()))
        {
            score.addItemScore(AddressAttribute.STREET_ORDINAL, new Score(ordinalScore));
        }

        // raise the body score when the folded original name is closer to the target body
        String streetName = refStreet.getOriginalName().toLowerCase(Locale.ROOT);
        // Compares the whole folded reference original name with the target body alone; the result
        // replaces the BODY item only when it is higher, so this step never lowers the body score.
        String targetName = targetStreet.getBody().toLowerCase(Locale.ROOT);
        float scoreFd  = stringDistance.getDistance(StringHelper.foldString(streetName),
                                                    StringHelper.foldString(targetName));
        float bodyScoresCurrent = score.getItemScore(AddressAttribute.BODY).getFloatScore();
        if (bodyScoresCurrent < scoreFd)
        {
            score.addItemScore(AddressAttribute.BODY, new Score(scoreFd));
        }

        return score.calculateScore();
    }

    /**
     * Starts from 1 and multiplies in penalties. Equal raw bodies keep 1 unless the target body is
     * numeric or a numeric word: then 0.98 if both are route numbers, else 0.9. Bodies that differ
     * only in whitespace get 0.99. Otherwise similarity decides, e.g. an ASCII/non-ASCII mismatch
     * (0.99) times a clean-body similarity of 0.8 gives 0.792.
     */
    private float calculateBodyScore(ACCountry country, ACLanguage lang, Street refStreet, Street targetStreet)
    {
        float bodyScore = 1f;
        String dicRefStreet = KnowledgeNormalizer.getICUFoldedString(
                DiacriticsHelper.getInstance().reverseMapping(refStreet.getBody(), country));
        String dicTargetStreet = KnowledgeNormalizer.getICUFoldedString(
                DiacriticsHelper.getInstance().reverseMapping(targetStreet.getBody(), country));
        boolean sameBody = refStreet.getBody().equals(targetStreet.getBody());
        // Bodies that differ but are equal after diacritic reverse mapping and ICU folding keep
        // the full score of 1. Equal raw bodies go on to the numeric check below.
        if (sameBody || !dicRefStreet.equals(dicTargetStreet))
        {
            // Whitespace-only differences are checked only after the diacritic/fold test, so a
            // pair that is also equal after folding has already kept 1.
            if (!sameBody
                    && refStreet.getBody().replaceAll("\\s", "").equals(targetStreet.getBody().replaceAll("\\s", "")))
            {
                bodyScore *= 0.99f;
            }
            else
            {
                String refBody = refStreet.getBody();
                String targetBody = targetStreet.getBody();
                if (!sameBody)
                {
                    // Penalises a pair where exactly one body is pure ASCII, such as a Latin
                    // spelling against a native script.
                    if (StringHelper.isPureAscii(refBody) != StringHelper.isPureAscii(targetBody))
                    {
                        bodyScore *= 0.99f;
                    }
                    String cleanRefBody = StdCacheManager.getRegionCache(country, lang).getCleanBody(refBody);
                    String cleanTargetBody = StdCacheManager.getRegionCache(country, lang).getCleanBody(targetBody);
                    // When the cleaned bodies differ, the product is then compared with two raw
                    // similarities (reference toString against target body, and reference original
                    // name against target original body). The higher one replaces the score
                    // instead of multiplying it, so it can undo the ASCII penalty.
                    if (!cleanRefBody.equals(cleanTargetBody))
                    {
                        //compare the clean body
                        bodyScore *= stringDistance
                                .getDistance(cleanRefBody.toLowerCase(Locale.ROOT),
                                        cleanTargetBody.toLowerCase(Locale.ROOT));
                        float t1 = stringDistance.getDistance(refStreet.toString(), targetBody);
                        if (t1 > bodyScore)
                        {
                            bodyScore = t1;
                        }
                        float t2 = stringDistance.getDistance(refStreet.getOriginalName(), targetStreet.getOrigBody());
                        if (t2 > bodyScore)
                        {
                            bodyScore = t2;
                        }
                    }
                    else
                    {
                        //compare the bodies with prefix article words removed
                        String refBodyRemovedPrefix =
                                StdCacheManager.getRegionCache(country, lang).getStandardizer()
                                        .removePrefixArticleWords(refBody);
                        String targetBodyRemovedPrefix =
                                StdCacheManager.getRegionCache(country, lang).getStandardizer()
                                        .removePrefixArticleWords(targetBody);
                        // True when the article removal changed exactly one of the two bodies; the
                        // 0.9 double product is cast back to float by the compound assignment.
                        if (refBodyRemovedPrefix.equals(refBody) != targetBodyRemovedPrefix.equals(targetBody))
                        {
                            //only one with prefix
                            bodyScore *= 0.9;
                        }
                        bodyScore *= stringDistance.getDistance(
                                StringHelper.foldString(refBodyRemovedPrefix),
                                StringHelper.foldString(targetBodyRemovedPrefix));
                    }
                }
                else
                {
                    // Reached only for equal raw bodies, where the result is 1 times at most one
                    // numeric penalty.
                    if (StringUtils.isNumeric(targetBody) || StdCacheManager.getRegionCache(country,
                            lang).getStandardizer().getKnowledgeRepository().getNumericWordRoot(targetBody) != null)
                    {
                        if (refStreet.isRouteNumber() && targetStreet.isRouteNumber())
                        {
                            bodyScore *= 0.98f;
                        }
                        else
                        {
                            bodyScore *= 0.9f;
                        }
                    }
                }
            }
        }
        return bodyScore;
    }

    /**
     * Returns false when the shorter lower-cased string, with the target taken on equal lengths,
     * is contained in the longer one, or is a full subsequence whose first gap comes after at
     * least two matched characters. E.g. "abd" in "abcd" gives false (gap after "ab"), while "acd"
     * in "abcd" gives true (gap after "a").
     */
    private boolean isSkipped(String placeName, String targetPlaceName)
    {
        String str1 = null;
        String str2 = null;
        if (placeName.length() < targetPlaceName.length())
        {
            str1 = placeName.toLowerCase(Locale.ROOT);
            str2 = targetPlaceName.toLowerCase(Locale.ROOT);
        }
        else
        {
            str1 = targetPlaceName.toLowerCase(Locale.ROOT);
            str2 = placeName.toLowerCase(Locale.ROOT);
        }
        boolean skipped = true;
        if (str2.contains(str1))
        {
            skipped = false;
        }
        else
        {
            int skippedIndex = 0;
            int str1Index = 0;
            for (int i = 0; i < str2.length()
                            && str1Index != str1.length(); i++)
            {
                // Mismatches before the first character is matched leave skippedIndex at 0, so it
                // ends up recording how many characters had matched at the first gap after
                // matching began.
                if (skippedIndex == 0 && str1.charAt(str1Index) != str2.charAt(i))
                {
                    skippedIndex = str1Index;
                }
                if (str1.charAt(str1Index) == str2.charAt(i))
                {
                    ++str1Index;
                }
            }
            if (skippedIndex < 2 || str1Index != str1.length())
            {
                skipped = true;
            }
            else
            {
                skipped = false;
            }
        }
        return skipped;
    }

    /**
     * For each translate name that passes isSkipped, derives three unit strings via PYNHelper and
     * scores the reference original name against them. It keeps the candidate with the highest
     * combined score; the strict comparison means the earliest wins ties. Names whose full part is
     * not a prefix of the reference name give an empty Score.
     */
    private Score calculateTNStreetScore(Street refStreet, Street street, ACCountry country, ACLanguage lang)
    {
        List<String> translateNames = street.getTranslateName();
        Score calculated = new Score();
        String refStreetOrigName = refStreet.getOriginalName();
        for (String transName : translateNames)
        {
            if (isSkipped(refStreetOrigName, transName))
            {
                continue;
            }
            float bodyScore;
            Score scoreWithoutPrefixAndPostfix = new Score();
            String tnStreetBodyOriginal =
                    PYNHelper.getTNStreetUnit(street.getOriginalName(), transName, street.getOrigSuffixStreetType());
            String tnStreetBodyNormalized =
                    PYNHelper.getTNStreetUnit(street.getOriginalName(), transName, street.getSuffixStreetType());
            String tnStreetBodyFullPart = PYNHelper.getTNStreetUnit(street.getOriginalName(), transName, street.getOrigBody());
            if (refStreetOrigName.toLowerCase(Locale.ROOT).startsWith(tnStreetBodyFullPart.toLowerCase(Locale.ROOT)))
            {
                scoreWithoutPrefixAndPostfix.addItemScore(AddressAttribute.BODY, new Score(1f));

                // An exact full-part match on a target with no directions but a suffix type scores
                // direction 1. Type is scored with both reference type slots and the candidate
                // prefix slot forced to missing, so only the candidate suffix type counts.
                if (tnStreetBodyFullPart.equalsIgnoreCase(refStreetOrigName) && StringUtils.isEmpty(street.getPrefixDirection())
                        && StringUtils.isEmpty(street.getSuffixDirection()) && StringUtils.isNotEmpty(street.getSuffixStreetType()))
                {
                    scoreWithoutPrefixAndPostfix.addItemScore(AddressAttribute.STREET_DIR, new Score(1f));
                    StreetTypeScorer.CustomTypeComponent refComponent =
                            typeScorer.getCustomTypeComponent(country, lang, refStreet);
                    refComponent.setPrefixTypeValue(StreetScoreComponent.PT_MISS);
                    refComponent.setSuffixTypeValue(StreetScoreComponent.ST_MISS);

                    StreetTypeScorer.CustomTypeComponent candidateComponent =
                            typeScorer.getCustomTypeComponent(country, lang, street);
                    candidateComponent.setPrefixTypeValue(StreetScoreComponent.PT_MISS);
                    bodyScore = typeScorer.calculateComponentScore(refComponent, candidateComponent);
                    scoreWithoutPrefixAndPostfix.addItemScore(AddressAttribute.STREET_TYPE, new Score(bodyScore));
                }
                else
                {
                    // The reference text left after the matched full part is compared with the
                    // target's suffix-type units (original and normalized); the better of the two
                    // is used.
                    String extraBody = refStreetOrigName.substring(tnStreetBodyFullPart.length(), refStreetOrigName.length());
                    float tmpBodyScore1 = stringDistance.getDistance(tnStreetBodyOriginal.toLowerCase(Locale.ROOT),
                            extraBody.toLowerCase(Locale.ROOT));

                    if (StringUtils.isNotEmpty(tnStreetBodyNormalized))
                    {
                        float tmpBodyScore2 = stringDistance.getDistance(tnStreetBodyNormalized.toLowerCase(Locale.ROOT),
                                extraBody.toLowerCase(Locale.ROOT));
                        if (Float.compare(tmpBodyScore2, tmpBodyScore1) > 0)
                        {
                            tmpBodyScore1 = tmpBodyScore2;
                        }
                    }
                    // Raised to TYPE_EXPONENT and stored as the STREET_TYPE item; the local named
                    // bodyScore holds a type score here.
                    bodyScore = (float) Math.pow(Double.valueOf(tmpBodyScore1), Double.valueOf(TYPE_EXPONENT));
                    scoreWithoutPrefixAndPostfix.addItemScore(AddressAttribute.STREET_TYPE, new Score(bodyScore));
                }
            }
            // An empty candidate only replaces calculated if its combined score is higher, so a
            // matched candidate with BODY 1 is the usual winner.
            if (Float.compare(scoreWithoutPrefixAndPostfix.getFloatScore(), calculated.getFloatScore()) > 0)
            {
                calculated = scoreWithoutPrefixAndPostfix;
            }
        }
        return calculated;
    }
}

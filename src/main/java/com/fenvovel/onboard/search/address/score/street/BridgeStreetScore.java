/*
 * Adjusts street-match scores for streets in the CN region whose suffix street type ends in 桥.
 * improveScore reshapes the existing type and body scores when both streets end that way,
 * calculateTNScoreForCN scores a street against a candidate's first translated name, and
 * isSkipTypeChecked tells callers when type checking can be skipped. The shared street-type
 * pattern is loaded lazily by isSkipTypeChecked, so reduceTypeScore changes nothing until that
 * load has succeeded once.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.factory.Standardizer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class BridgeStreetScore {

    /**
     * 
     * Only the street is end with  桥 , and the dest is end with it at same time, then we treat the
     * standard name and alias1 match to it
     * 
     */
    private static final float BODY_EXPONENT = 0.25f;
    private static final float TYPE_EXPONENT = 0.36f;
    private static final String TYPE_SUFFIX = "桥"; 
    /**
     * Null until isSkipTypeChecked gets a non-null pattern from a Standardizer; it is never
     * reloaded after that.
     */
    private static Pattern PATTER_STREET_TYPE_STREET_TYPE;
    /**
     * LevensteinDistance yields a similarity in [0,1], where 1 means identical strings.
     */
    private static StringDistance sd = new LevensteinDistance();

    private BridgeStreetScore() {

    }

    /**
     * STREET_TYPE and BODY must already be in the score map, because getFloatScore is called on
     * them without a null check. Exponents below 1 lift scores in [0,1]: a body score of 0.5
     * becomes 0.5^0.25 ≈ 0.84, and an unreduced type score of 0.5 becomes 0.5^0.36 ≈ 0.78.
     */
    public static void improveScore(Score score, Street s, Street os) {

        if (isEndWithBridge(s) && isEndWithBridge(os)) {
            float typeScore = score.getScoreMap().get(AddressAttribute.STREET_TYPE).getFloatScore();
            typeScore = reduceTypeScore(os.getOriginalName(), typeScore);

            double bodyScore = score.getScoreMap().get(AddressAttribute.BODY).getFloatScore();
            float float_bodyScore = (float) Math.pow(bodyScore,BODY_EXPONENT);
            float float_typeScore = (float) Math.pow(typeScore,TYPE_EXPONENT);

            score.addItemScore(AddressAttribute.STREET_TYPE, new Score(float_typeScore));
            score.addItemScore(AddressAttribute.BODY, new Score(float_bodyScore));
        }

    }

    /***
     * 
     * We make the TN hit the CN sub name of the dest,one degree less 
     * 
     */
    public static Score calculateTNScoreForCN(Street s, Street os) {
        // Stays empty unless the candidate ends with 桥, has a translated name, and the English
        // type is a case-insensitive suffix of the compared name.
        Score score = new Score();
        if (isEndWithBridge(os)) {
            String cnQueryStreet = s.getOriginalName();
            if (CollectionUtils.isNotEmpty(os.getTranslateName())) {
                String cnDestStreet = s.getOriginalName();
                String englishStreetType = PYNHelper.getTNStreetUnit(os.getOriginalName(),
                        os.getTranslateName().get(0), os.getOrigSuffixStreetType());
                String englishStreetBody = PYNHelper.getTNStreetUnit(os.getOriginalName(),
                        os.getTranslateName().get(0), os.getOrigBody());

                if (StringUtils.isNotEmpty(englishStreetType) && StringUtils.isNotEmpty(cnDestStreet)
                        && cnDestStreet.toLowerCase(Locale.ROOT)
                                .endsWith(englishStreetType.toLowerCase(Locale.ROOT))) {
                    score.addItemScore(AddressAttribute.STREET_TYPE, new Score(1f));
                    // the suffix check above ignores case, so the cut point must too
                    String cnBodyStreet = cnQueryStreet.substring(0,
                            StringUtils.lastIndexOfIgnoreCase(cnQueryStreet, englishStreetType));
                    // Example: "abc" against "abd" has similarity 1 - 1/3 ≈ 0.67, which is lifted
                    // to about 0.90.
                    float float_bodyScore = (float) Math.pow(sd.getDistance(cnBodyStreet, englishStreetBody),BODY_EXPONENT);
                    score.addItemScore(AddressAttribute.BODY, new Score(float_bodyScore));
                }
            }
        }

        return score;

    }

    /**
     * Returns false outside CN or for non-STREET addresses. A missing pattern also returns false
     * without being cached, so the lookup is retried on the next call.
     */
    public static boolean isSkipTypeChecked(GeoCodedAddress geo, Standardizer sd) {
        boolean skip = false;
        if (Region.is(Region.CN) && AddressType.STREET.equals(geo.getAddressType())) {
            
            if (PATTER_STREET_TYPE_STREET_TYPE == null) {
                PATTER_STREET_TYPE_STREET_TYPE = sd.getCNStreetTypeStringTypePattern();
                if (PATTER_STREET_TYPE_STREET_TYPE == null) {
                    return skip;
                }
            }
            
            String streetName = geo.getAddress().getStreet().getOriginalName();
            if (StringUtils.isNotEmpty(streetName) && streetName.endsWith(TYPE_SUFFIX) && PATTER_STREET_TYPE_STREET_TYPE.matcher(streetName).matches()) {
                skip = true;
            }
        }
        
        return skip;
    }

    /**
     * Tests the parsed suffix type, not the full name; returns false for a null street, outside
     * CN, or for a blank suffix.
     */
    private static boolean isEndWithBridge(Street s) {
        boolean endwith = false;
        if (Region.is(Region.CN) && s != null && StringUtils.isNotEmpty(s.getSuffixStreetType())
                && s.getSuffixStreetType().endsWith(TYPE_SUFFIX)) {
            endwith = true;
        }
        return endwith;
    }
    
    private static float reduceTypeScore(String streetName, float score) {


        if (PATTER_STREET_TYPE_STREET_TYPE != null) {
            Matcher m = PATTER_STREET_TYPE_STREET_TYPE.matcher(streetName);
            if (m.matches()) {

                // Group 3 of the pattern is taken as the type part; if it is empty, the score is
                // kept.
                double typeLen = m.group(3).length();
                if (typeLen == 0) {
                    return score;
                }
                // The score is cut by the type's share of the name and then passed through sin:
                // score 1, type length 1 and name length 4 give sin(0.75) ≈ 0.68.
                score = (float) Math
                        .sin(score - score * (typeLen / (double) streetName.length()));

            }

        }
        return score;
    }


}

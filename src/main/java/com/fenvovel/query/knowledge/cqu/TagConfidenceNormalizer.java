/*
 * Fills in missing confidences for a term's candidate tags from their frequencies, then sorts the
 * tags by the result. Each score mixes how many tags compete, an absolute frequency score, and the
 * frequency relative to all candidates. Tags that already have a positive confidence keep it.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagConfidenceNormalizer {
    /**
     * Frequency bucket bounds, paired with freqConfArray by index: a freq in [freqArray[i],
     * freqArray[i+1]) scores freqConfArray[i].
     */
    private static int []   freqArray     = { 0, 1,     10,   50,   500,  5000, 10000 };
    private static double[] freqConfArray = { 0.0, 0.1,  0.2,  0.3,  0.5,  0.7,  0.9 };
    private static double MIN_TO_BOOST_FREQ_CONF = 0.5;
    private static double TYPE_NUM_WEIGHT = 0.2;
    private static double ABSOLUTE_FREQ_WEIGHT = 0.2;
    private static double RELATIVE_FREQ_WEIGHT = 0.6;
    private static double DISCOUNT_CONF = 0.5;
    private static Map<Tag.TagType, Double> typeBoostMap = new HashMap<>();

    static {
        typeBoostMap.put(Tag.TagType.CITY, 0.2);
    }
    
    public static void normalizeTagConfidence(UnifiedSearchTerm usTerm) {
        List<TagConfidence> tagConfidenceList = usTerm.getTagConfidenceList();
        double typeNumScore = 1.0 / (double)tagConfidenceList.size();
        // Starting at 0.001 keeps the division below finite when every frequency scores 0.
        double totalFreqScore = 0.001;
        double sumTagConf = 0.0;
        for (TagConfidence tagConf : tagConfidenceList) {
            totalFreqScore += getConfByFreq(tagConf.getFreq());
            sumTagConf += tagConf.getTagConf();
        }

        // The halving depends on confidences that already existed. It applies when they sum to 1.0
        // or more.
        double discountTagConf = 1.0;
        if(sumTagConf >= 1.0)
            discountTagConf = DISCOUNT_CONF;
        boolean containsPreposition = UnifiedSearchTermHelper.containsType(usTerm, Tag.TagType.WITHINPREPOSITION);
        boolean containsCategory = UnifiedSearchTermHelper.containsType(usTerm, Tag.TagType.CATEGORY);
        for (TagConfidence tagConf : tagConfidenceList) {
            double originalTagConf = tagConf.getTagConf();
            if (originalTagConf > 0.0) {
                tagConf.setTagConf(originalTagConf);
                continue;
            }

            if (containsPreposition) {
                tagConf.setTagConf(0.1);
                continue;
            }

            double freqScore0 = 0.0;
            double freqScore = getConfByFreq(tagConf.getFreq());
            // CITY is the only type in typeBoostMap. A city with freq of 5000 or more (score above
            // 0.5) gets 0.2 added on top.
            if ( freqScore > MIN_TO_BOOST_FREQ_CONF && typeBoostMap.containsKey(tagConf.getTagType()) )
                freqScore0 = typeBoostMap.get(tagConf.getTagType());
            double normalizedFreqScore = freqScore / totalFreqScore;        // 0 ~ 1.0

            // A brand that competes with a category reading gets its relative score raised by 0.5,
            // capped at 1.0. This branch does not multiply by discountTagConf.
            if (tagConf.getTagType() == Tag.TagType.BRAND && containsCategory) {
                double boostedFreqScore = Math.min(1.0, (normalizedFreqScore + 0.5));
                double tagConfidence = TYPE_NUM_WEIGHT * typeNumScore +
                        ABSOLUTE_FREQ_WEIGHT * freqScore +
                        RELATIVE_FREQ_WEIGHT * boostedFreqScore + freqScore0;
                tagConf.setTagConf(tagConfidence);
                continue;                    
            }

            // Example with two tags of freq 600 and 20 and no prior confidence: their scores are
            // 0.5 and 0.2, the total is 0.701 and typeNumScore is 0.5. That gives 0.1 + 0.1 +
            // 0.6*0.713 ≈ 0.628 for the first tag and 0.1 + 0.04 + 0.6*0.285 ≈ 0.311 for the
            // second.
            double tagConfidence = TYPE_NUM_WEIGHT * typeNumScore +
                                    ABSOLUTE_FREQ_WEIGHT * freqScore +
                                    RELATIVE_FREQ_WEIGHT * normalizedFreqScore;

            tagConf.setTagConf(tagConfidence * discountTagConf + freqScore0);
        }
        
        TagConfidenceHelper.sortTagConfList(tagConfidenceList);
    }
    
    /**
     * Values of 10000 or more, and negative values, fall through the loop and score 1.0.
     */
    public static double getConfByFreq(int freq) {
        for (int i = 0; i < freqArray.length - 1; i += 1) {
            if (freq >= freqArray[i] && freq < freqArray[i + 1])
                return freqConfArray[i];
        }
        
        return 1.0;
    }
    
}

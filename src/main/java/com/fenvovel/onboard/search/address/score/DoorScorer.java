/*
 * Scores how well two door (house-number) names match, returning a Score whose BODY item is always
 * present and whose prefix, suffix, conjunction and sub items are added only when either side has
 * that part. A case-insensitive match on the whole original name gives every part 1.0. A numeric
 * prefix glued onto the body that equals the source body gives body 0.9. Otherwise each part is
 * compared on its own, and the body and sub name go through getItemScore, which grades numeric
 * values by how far apart they are.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Door;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;

public class DoorScorer implements IScorer
{
    public Score calcScore(ACCountry country, ACLanguage locale, NormalizeName name, NormalizeName sourceName)
    {
        Door door = (Door) name;
        Door sourceDoor = (Door) sourceName;
        float exactScore = 0.0f;
        float preScore = 0.0f;
        float sufScore = 0.0f;
        float conjScore = 0.0f;
        float subScore = 0.0f;
        Score itemScore = null;
        float bodyScore = 0.0f;

        // With either side null, the result holds only a BODY item of 0.0, so a missing door never
        // scores above zero.
        if (name == null || sourceName == null) {
            itemScore = new Score();
            itemScore.addItemScore(AddressAttribute.BODY, new Score(exactScore));
            itemScore.calculateScore();
            return itemScore;
        }

        if (door.getOriginalName().equalsIgnoreCase(sourceDoor.getOriginalName())) {
            preScore = 1.0f;
            sufScore = 1.0f;
            bodyScore = 1.0f;
            conjScore = 1.0f;
            subScore = 1.0f;
        } else {
            // Covers an input whose numeric prefix was split off but appears joined in the source
            // body: prefix "12" and body "A" against source body "12A" gives body 0.9 with prefix
            // and suffix 1.0, while conjunction and sub stay 0.
            if (!door.getPrefixName().isEmpty() && StringUtils.isNumeric(door.getPrefixName()) &&
                sourceDoor.getBody().equals((door.getPrefixName() + door.getBody()))) {
                bodyScore = 0.9f;
                preScore = 1.0f;
                sufScore = 1.0f;
            } else {
                // A prefix, suffix or conjunction scores 1.0 only when this side has a value and
                // it equals the source's; both empty gives 0.0, but then the item is left out
                // below.
                preScore = (!door.getPrefixName().isEmpty() && door.getPrefixName()
                    .equals(sourceDoor.getPrefixName()) ? 1.0F : 0.0F);

                sufScore = (!door.getSuffixName().isEmpty() && door.getSuffixName()
                    .equals(sourceDoor.getSuffixName()) ? 1.0F : 0.0F);

                conjScore =
                    StringUtils.isNotBlank(door.getConjunctionName()) && door.getConjunctionName()
                        .equals(sourceDoor.getConjunctionName()) ? 1.0F : 0.0F;
                bodyScore = getItemScore(door.getBody(), sourceDoor.getBody());
                subScore = getItemScore(door.getSubName(), sourceDoor.getSubName());
            }

        }

        // Only parts present on at least one side become items, so calculateScore weighs absent
        // parts neither for nor against the match.
        itemScore = new Score();
        itemScore.addItemScore(AddressAttribute.BODY, new Score(bodyScore));
        if ((!door.getPrefixName().isEmpty()) || (!sourceDoor.getPrefixName().isEmpty()))
            itemScore.addItemScore(AddressAttribute.DOOR_PRE, new Score(preScore));

        if ((!door.getSuffixName().isEmpty()) || (!sourceDoor.getSuffixName().isEmpty()))
            itemScore.addItemScore(AddressAttribute.DOOR_SUF, new Score(sufScore));

        if (StringUtils.isNotBlank(door.getConjunctionName()) || StringUtils
            .isNotBlank(sourceDoor.getConjunctionName())) {
            itemScore.addItemScore(AddressAttribute.DOOR_CONJUNCTION, new Score(conjScore));
        }
        if (StringUtils.isNotBlank(door.getSubName()) || StringUtils.isNotBlank(sourceDoor.getSubName())) {
            itemScore.addItemScore(AddressAttribute.DOOR_SUB, new Score(subScore));
        }
        itemScore.calculateScore();
        return itemScore;
    }

    /**
     * Returns 0 when str1 is empty, whatever str2 holds; a null str2 with non-numeric str1 falls
     * through to equals and yields 0.
     */
    private float getItemScore(String str1, String str2)
    {
        if (StringUtils.isEmpty(str1))
            return 0F;
        if (StringUtils.isNotEmpty(str1) && StringUtils.isNotEmpty(str2) && StringUtils.isNumeric(str1) && StringUtils
            .isNumeric(str2)) {
            // Repeatedly scaling by 4/5 brings a huge difference under 31 bits so intValue cannot
            // wrap; any gap that large still ends near the top of int range.
            BigInteger diff = new BigInteger(str1).subtract(new BigInteger(str2)).abs();
            while (diff.bitLength() > 31) {
                diff = diff.multiply(BigInteger.valueOf(4)).divide(BigInteger.valueOf(5));
            }
            int result = diff.intValue();
            if (result == 0) {
                return 1.0F;
            }
            // Close numbers lose 0.0005 per unit: a gap of 10 gives 0.095 and a gap of 100 gives
            // 0.05.
            if (result <= 100) {
                return (float) (0.100000001490116119384765625D - 0.0005D * result);
            }
            // Gaps above 1000 are shrunk by 0.8 until at most 1000, e.g. 5000 becomes 838 after
            // eight steps and scores about 0.0416; gaps of 101 to 1000 land between 0.04 and
            // 0.049, below any gap of 100 or less.
            while (result > 1000) {
                result = (int) (0.8D * result);
            }
            float score = (float) (0.0500000007450580596923828125D - 0.00001D * result);

            return score < 0.0F ? 0.0F : score;
        }
        return str1.equals(str2) ? 1.0F : 0.0F;
    }
}

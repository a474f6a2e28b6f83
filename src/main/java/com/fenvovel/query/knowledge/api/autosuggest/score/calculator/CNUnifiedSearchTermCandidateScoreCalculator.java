/*
 * China-region pattern scorer that repeats the default calculation step for step. It differs only
 * in rewarding an admin digit followed by a street or brand digit, and it inherits the default
 * confidence scoring unchanged.
 */
package com.fenvovel.query.knowledge.api.autosuggest.score.calculator;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain;
import com.fenvovel.query.knowledge.cqu.TagHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CNUnifiedSearchTermCandidateScoreCalculator extends DefaultUnifiedSearchTermCandidateScoreCalculator {

    private static volatile AbstractUnifiedSearchTermCandidateScoreCalculator calculator = null;

    public static AbstractUnifiedSearchTermCandidateScoreCalculator getInstance() {
        if (null == calculator) {
            return new CNUnifiedSearchTermCandidateScoreCalculator();
        }
        return calculator;
    }

    @Override
    public double calculatePatternScore(List<Tag> tagList, QueryIdentifierContext queryContext) {

        int doorCount = 0;
        for (int i = 0; i < tagList.size(); i++) {
            if (tagList.get(i).getType() == TagType.DOOR) {
                doorCount++;
            }
        }

        // Two or more DOOR tags end scoring at once with 0.1, skipping the pattern, numeric and
        // order penalties.
        if (doorCount > 1) {
            return 0.1;

        }

        String sb = encodePattern(TagHelper.mergeSameRole(tagList));

        if (sb.length() == 1) {
            return 1.1;
        }
        if (sb.equals("01") || sb.equals("10")) {
            return 1.15;
        }

        // The base score drops 0.1 per digit beyond the first, so "1427" starts at 0.7.
        double score = 1.0 - ((sb.length() - 1) * 0.1);

        // A door and street pair anywhere in a longer pattern still earns 0.1.
        if (sb.indexOf("01") != -1 || sb.indexOf("10") != -1) {
            score += 0.1;
        }

        if (sb.endsWith("17") || sb.endsWith("27")) {
            score += 0.05;
        }
        // A street or brand next to a state costs 0.2, and brand directly before street costs a
        // further 0.1.
        if (sb.indexOf("15") != -1 || sb.indexOf("25") != -1 || sb.indexOf("51") != -1 || sb.indexOf("52") != -1) {
            score -= 0.2;
        }
        if (sb.indexOf("21") != -1) {
            score -= 0.1;
        }
        
        if (sb.indexOf("4") != -1) {
            double offsetForCityMixPattern = 0.0;
            // Exact city-with-state or city-with-postal-code patterns get 0.2. City beside street,
            // brand, door, state, postal code, or before unknown gets 0.1. Any other pattern
            // holding a city, such as "34", falls through to the 0.05 floor.
            if (sb.equals("45") || sb.equals("46") || sb.equals("64")) {
                offsetForCityMixPattern = offsetForCityMixPattern + 0.20;
            } else if (sb.indexOf("24") != -1 || sb.indexOf("14") != -1 || sb.indexOf("04") != -1
                    || sb.indexOf("41") != -1 || sb.indexOf("42") != -1 || sb.indexOf("47") != -1 || sb.indexOf("46") != -1
                    || sb.indexOf("45") != -1) {
                offsetForCityMixPattern = offsetForCityMixPattern + 0.1;
            }
            if (offsetForCityMixPattern < 0.0001) {
                offsetForCityMixPattern += 0.05;
            }
            score += offsetForCityMixPattern;
        }
        if (sb.toString().endsWith("6")) {
            score += 0.1;
        }

        //downweight the pattern "57"
        if (sb.indexOf("57") != -1) {
            score -= 0.15;
        }

        // Unlike the default, admin followed by street or brand adds 0.1 here.
        if (sb.indexOf("31") != -1 || sb.indexOf("32") != -1) {
            score += 0.1;
        }
        if (sb.indexOf("37") != -1) {
            score -= 0.05;

        }
        if (sb.indexOf("7") == -1) {
            //如果有identified 部分，则认为得分高，nature pattern低
            score += 0.05;
        }

        if (sb.endsWith("38") || sb.endsWith("48") || sb.endsWith("58") || sb.endsWith("68")) {
            score += 0.1;
        } else if (sb.endsWith("18") || sb.endsWith("28")) {
            score -= 0.1;
        }

        if (sb.startsWith("83") || sb.startsWith("84") || sb.startsWith("85") || sb.startsWith("86")) {
            score += 0.1;
        } else if (sb.startsWith("81") || sb.startsWith("82")) {
            score -= 0.1;
        }
        // Scans the unmerged tag list. Each numeric-named tag of a new type other than door,
        // postal code and unknown adds 0.1 of penalty. A numeric tag whose type was already
        // counted replaces the total with 0.7 and stops the scan.
        double score_re = 0.0;
        List<Tag.TagType> tagTypeList = new ArrayList<Tag.TagType>();
        for (int i = 0; i < tagList.size(); i++) {
            if (StringUtils.isNumeric(tagList.get(i).getName())) {
                if (tagTypeList.contains(tagList.get(i).getType())) {
                    score_re = 0.7;
                    break;
                } else {
                    //door、postalcode和unknown不做处理
                    if (tagList.get(i).getType() == Tag.TagType.DOOR || tagList.get(i).getType() == Tag.TagType.POSTALCODE ||tagList.get(i).getType()==TagType.UNKNOWN) {
                        continue;
                    }
                    tagTypeList.add(tagList.get(i).getType());
                    score_re += 0.1;
                }

            }

        }
        score -= score_re;

        double patternCost = 0.0;
        if (queryContext != null) {

            // Negative order costs are clamped to zero, so the order term can only lower the
            // score.
            patternCost = Math.max(0.0, AdminConstrain.getTagTypeOrderCost(tagList, queryContext.getCurrentCountry(), queryContext));

        }

        score -= patternCost * 0.1;


        return score;
    }
}

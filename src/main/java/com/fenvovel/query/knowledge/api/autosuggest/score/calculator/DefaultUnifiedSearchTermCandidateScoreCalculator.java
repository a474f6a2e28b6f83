/*
 * Default scorer for a candidate tag assignment, and parent of the CN and TH calculators.
 * calculatePatternScore encodes the merged tags with the inherited encodePattern. It then shifts a
 * length-based base score by fixed amounts for digit pairs, prefixes and suffixes, and finally
 * subtracts penalties for numeric tag names and the AdminConstrain order cost.
 * calculateConfidenceScore walks the search terms alongside their tags and sums per-term rewards
 * from neighbouring tag types or tag confidence.
 */
package com.fenvovel.query.knowledge.api.autosuggest.score.calculator;

import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.cqu.TagHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DefaultUnifiedSearchTermCandidateScoreCalculator extends AbstractUnifiedSearchTermCandidateScoreCalculator {

    private static volatile AbstractUnifiedSearchTermCandidateScoreCalculator calculator = null;

    public static AbstractUnifiedSearchTermCandidateScoreCalculator getInstance() {
        if (null == calculator) {
            return new DefaultUnifiedSearchTermCandidateScoreCalculator();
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

        // More than one DOOR tag short-circuits to a fixed 0.1 before any pattern is built.
        if (doorCount > 1) {
            return 0.1;

        }

        String sb = encodePattern(TagHelper.mergeSameRole(tagList));

        // A single-digit pattern returns 1.1, and exactly door plus street returns 1.15, ahead of
        // all later adjustments and the order cost.
        if (sb.length() == 1) {
            return 1.1;
        }
        if (sb.equals("01") || sb.equals("10")) {
            return 1.15;
        }

        // Each digit past the first costs 0.1. Example: "14" (street then city) starts at 0.9,
        // gains 0.1 for holding "14" and 0.05 for having no 7, and ends at 1.05 before the numeric
        // and order penalties.
        double score = 1.0 - ((sb.length() - 1) * 0.1);

        if (sb.indexOf("01") != -1 || sb.indexOf("10") != -1) {
            score += 0.1;
        }

        if (sb.endsWith("17") || sb.endsWith("27")) {
            score += 0.05;
        }
        if (sb.indexOf("15") != -1 || sb.indexOf("25") != -1 || sb.indexOf("51") != -1 || sb.indexOf("52") != -1) {
            score -= 0.2;
        }
        if (sb.indexOf("21") != -1) {
            score -= 0.1;
        }

        if (sb.indexOf("4") != -1) {
            double offsetForCityMixPattern = 0.0;
            if (sb.equals("45") || sb.equals("46") || sb.equals("64")) {
                offsetForCityMixPattern = offsetForCityMixPattern + 0.20;
            } else if (sb.indexOf("24") != -1 || sb.indexOf("14") != -1 || sb.indexOf("04") != -1
                    || sb.indexOf("41") != -1 || sb.indexOf("42") != -1 || sb.indexOf("47") != -1 || sb.indexOf("46") != -1
                    || sb.indexOf("45") != -1) {
                offsetForCityMixPattern = offsetForCityMixPattern + 0.1;
            }
            // A pattern holding a city but none of the listed pairs still gets 0.05; for example,
            // "435" gets 0.05 here.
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

        // Admin followed by street or brand is penalised here, while the CN and TH calculators
        // reward it by the same amount.
        if (sb.indexOf("31") != -1 || sb.indexOf("32") != -1) {
            score -= 0.1;
        }
        if (sb.indexOf("37") != -1) {
            score -= 0.05;

        }
        if (sb.indexOf("7") == -1) {
            //如果有identified 部分，则认为得分高，nature pattern低
            score += 0.05;
        }

        // A trailing country digit is rewarded after admin, city, state or postal code, and
        // penalised after street or brand. The next block applies the same rule to a leading
        // country digit.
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
        // Scans the unmerged tag list. The first numeric-named tag of each type other than door,
        // postal code and unknown adds 0.1 of penalty. A second one of a seen type replaces the
        // total with 0.7 and stops: numeric STREET then numeric STREET gives 0.1, then 0.7.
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
        // The order cost is clamped at zero so it can only lower the score, and it is skipped when
        // there is no query context.
        if (queryContext != null) {

            patternCost = Math.max(0.0, AdminConstrain.getTagTypeOrderCost(tagList, queryContext.getCurrentCountry(), queryContext));

        }

        score -= patternCost * 0.1;


        return score;
    }

    /**
     * Reads tag i for term i and its neighbours, so tagList must be at least as long as
     * searchTermList.
     */
    @Override
    public double calculateConfidenceScore(List<UnifiedSearchTerm> searchTermList, List<Tag> tagList) {
        double score = 0.0;
        for (int i = 0; i < searchTermList.size(); i++) {
            UnifiedSearchTerm tterm = searchTermList.get(i);

            // Terms with a known within-preposition confidence score 0.1 up or down for each
            // neighbour, depending on whether its tag type matches, with street and street type
            // counting as one.
            if (tterm.getTagConfidence(TagType.WITHINPREPOSITION) != TagConfidence.UNKNOWN) {
                //reward neighbours of the same tag type, penalize the others
                if (i > 0) {
                    if (isSameTagType(tagList.get(i - 1).getType(), tagList.get(i).getType())) {
                        score += 0.1;
                    } else {
                        score -= 0.1;
                    }
                }
                if (i + 1 < searchTermList.size()) {
                    if (isSameTagType(tagList.get(i + 1).getType(), tagList.get(i).getType())) {
                        score += 0.1;
                    } else {
                        score -= 0.1;
                    }
                }
            } else if (tterm.getAssignedTag() != null && (tterm.getAssignedTag().getTagType() == TagType.STREET)
                    && (tterm.getTagConfidence(TagType.STREETTYPE) != TagConfidence.UNKNOWN)
                    && (tterm.getTagConfidence(TagType.STREETTYPE).getTagConf() > 0.5)) {

                boolean hasStreetBefore = false;
                boolean hasStreetAfter = false;

                if (i > 0 && STREET_TAGTYPE_LIST.contains(tagList.get(i - 1).getType())) {
                    hasStreetBefore = true;
                }
                if (i + 1 < searchTermList.size() && STREET_TAGTYPE_LIST.contains(tagList.get(i + 1).getType())) {
                    hasStreetAfter = true;
                }

                // Exactly one street-family neighbour adds 0.2, and two add 0.05. Having none
                // costs 0.2 only for a term with neighbours on both sides, so a term at either
                // edge with none adds nothing.
                if (hasStreetBefore ^ hasStreetAfter) {
                    score += 0.2;
                } else if (hasStreetBefore && hasStreetAfter) {
                    score += 0.05;
                } else if (i + 1 < searchTermList.size() && i > 0) {
                    score += -0.2;
                }
            } else {
                // Otherwise the term adds a tenth of its confidence for its tag's type, so a
                // confidence of 0.8 adds 0.08.
                score += searchTermList.get(i).getTagConfidence(tagList.get(i).getType()).getTagConf() * 0.1;
            }
        }

        return score;
    }
}

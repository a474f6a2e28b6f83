package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provide some help methods to compute the suggestion confidence based on the similarity between
 * label and query text.
 */
public class QueryLabelSimilarityHelper {

    //confidence returned when the normalized input starts with the normalized label
    private static final double LABEL_HIGH_CONFIDENCE = 1.0;

    /**
     * For the entity suggestion: if the input starts with the label, the confidence is LABEL_HIGH_CONFIDENCE.
     * If the label contains multi word (e.g."Audi Parramatta") and the input has as many words, a later
     * label word starting with the matching input word adds 0.4 to the similarity.
     * Otherwise the confidence is the similarity between input and label.
     *
     * @param textInput the same as query text
     * @param labelSuggest the suggested label
     * @return the confidence
     */
    public static double getEntitySuggestConfidence(String textInput, String labelSuggest) {
        // A prefix match on the normalized, punctuation-free texts, e.g. input "audi parramatta
        // store" with label "audi parramatta".
        if (inputContainsLabel(textInput, labelSuggest)) {
            return LABEL_HIGH_CONFIDENCE;
        } else if (labelSuggest.indexOf(" ") != -1) {
            // Split on single spaces, so word counts depend on the raw spacing of the input.
            String[] queryTexts = textInput.split(" ");
            String[] labels = labelSuggest.split(" ");
            double baseScore = 0;
            if (queryTexts.length == labels.length) {
                int minLength = Math.min(queryTexts.length, labels.length);
                // Starts at the second word. The loop stops as soon as the 0.4 bonus is set, so
                // the bonus is added at most once.
                for (int i = 1; i < minLength && baseScore < 0.4; i++) {
                    if (labels[i].toLowerCase(Locale.ROOT).startsWith(queryTexts[i].toLowerCase(Locale.ROOT))) {
                        baseScore = 0.4;
                    }
                }
            }
            return baseScore + calSimilarityInPercentage(textInput, labelSuggest);
        } else {
            return calSimilarityInPercentage(textInput, labelSuggest);
        }
    }

    /**
     * For general point suggestion: if the input starts with the label, the confidence is
     * LABEL_HIGH_CONFIDENCE. Otherwise the similarity between input and label is used, raised by 0.4
     * for single word labels, for inputs with as many words as the label, or when an input word
     * matches the label as described in the code.
     *
     * @param textInput the same as query text
     * @param labelSuggest the suggested label
     * @return the confidence
     */
    public static double getLabelSuggestConfidence(String textInput, String labelSuggest) {
        if (inputContainsLabel(textInput, labelSuggest)) {
            //it gets high score
            return LABEL_HIGH_CONFIDENCE;
        } else if (labelSuggest.indexOf(" ") != -1) {
            String[] queryTexts = textInput.split(" ");
            String[] labels = labelSuggest.split(" ");
            if (queryTexts.length == labels.length) {
                return 0.4 + calSimilarityInPercentage(textInput, labelSuggest);
            }

            double baseScore = 0;
            //the last input word equals the second to last label word
            if (queryTexts.length < labels.length && queryTexts.length > 0 && queryTexts[queryTexts.length - 1].equalsIgnoreCase(labels[labels.length - 2])) {
                return 0.4 + calSimilarityInPercentage(textInput, labelSuggest);
            }

            int minLength = Math.min(queryTexts.length, labels.length);
            for (int i = 1; i < minLength && baseScore < 0.4; i++) {
                if (labels[i].toLowerCase(Locale.ROOT).startsWith(queryTexts[i].toLowerCase(Locale.ROOT))) {
                    baseScore = 0.4;
                }
            }
            return baseScore + calSimilarityInPercentage(textInput, labelSuggest);
        } else {
            // Single-word labels always get the 0.4 bonus on top of the similarity.
            return 0.4 + calSimilarityInPercentage(textInput, labelSuggest);
        }
    }

    public static double calSimilarityInPercentage(String textInput, String labelSuggest) {
        return StringFuncs.similarityInPercentage(
            SearchTermNormalizationHelper.removePunc(normalizeInput(textInput)),
            SearchTermNormalizationHelper.removePunc(normalizeInput(labelSuggest)));
    }

    public static boolean inputContainsLabel(String textInput, String labelSuggest) {
        String removedNormInputText =
            SearchTermNormalizationHelper.removePunc(normalizeInput(textInput));
        String removedNormLabelText =
            SearchTermNormalizationHelper.removePunc(normalizeInput(labelSuggest));

        return removedNormInputText.startsWith(removedNormLabelText);
    }

    public static String normalizeInput(String query) {
        if (StringUtils.isEmpty(query)) {
            return StringUtils.EMPTY;
        }

        List<String> tokens = null;
        try {
            // In the CN region the Chinese chain analyzer is used; everywhere else the exact POI
            // name analyzer.
            tokens = TokenUtility.getTokens("TAGS", query, Region.is(Region.CN) ?
                CommonAnalyzer.getChineseChainAnalyzer() : CommonAnalyzer.getPOINameExactNormalizeAnalyzer());
        } catch (IOException e) {
            // On an analyzer error the raw query is returned without normalization.
            return query;
        }

        if (!CollectionUtils.isNotEmpty(tokens)) {
            return StringUtils.EMPTY;
        }

        // Only the first token is used, with whitespace runs collapsed to one space.
        return tokens.iterator().next().replaceAll("\\s+", " ");

    }
}

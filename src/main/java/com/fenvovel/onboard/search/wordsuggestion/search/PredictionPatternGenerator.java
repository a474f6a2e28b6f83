/*
 * Builds the two-tag prediction patterns that pair a city with a brand, category name, top brand
 * or street, in both orders. All patterns of the form X plus city come first, followed by the
 * patterns of the form city plus X. When basicNamesOnly is true, only street plus city and city
 * plus street are kept, in that order.
 */
package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * generate prediction pattern list
 *
 */
public class PredictionPatternGenerator {

    /**
     * With basicNamesOnly false this gives 8 patterns; with true only street + city and city +
     * street are returned.
     */
    public List<PredictionPattern> getCompoundPatternList(boolean basicNamesOnly) {
        // A new mutable list is built on every call, so callers may change it without affecting
        // later calls.
        List<PredictionPattern> basicPatterns = new ArrayList<>();

        // This variable is reassigned to a new PredictionPattern before each pattern is added, so
        // the list never holds the same object twice.
        PredictionPattern predictionPattern;
        //brand + city
        if (!basicNamesOnly) {
            predictionPattern = new PredictionPattern();
            predictionPattern.addTag(Tag.BRAND);
            predictionPattern.addTag(Tag.CITY);
            basicPatterns.add(predictionPattern);
        }

        //category + city
        if (!basicNamesOnly) {
            predictionPattern = new PredictionPattern();
            predictionPattern.addTag(Tag.CATEGORYNAME);
            predictionPattern.addTag(Tag.CITY);
            basicPatterns.add(predictionPattern);
        }

        //topbrand + city
        if (!basicNamesOnly) {
            predictionPattern = new PredictionPattern();
            predictionPattern.addTag(Tag.TOP_BRAND);
            predictionPattern.addTag(Tag.CITY);
            basicPatterns.add(predictionPattern);
        }

        //street + city
        predictionPattern = new PredictionPattern();
        // Added unconditionally; it is at index 3 of the full list and at index 0 when
        // basicNamesOnly is true.
        predictionPattern.addTag(Tag.STREET);
        predictionPattern.addTag(Tag.CITY);
        basicPatterns.add(predictionPattern);

        //city + brand
        if (!basicNamesOnly) {
            predictionPattern = new PredictionPattern();
            predictionPattern.addTag(Tag.CITY);
            predictionPattern.addTag(Tag.BRAND);
            basicPatterns.add(predictionPattern);
        }

        //city + category
        if (!basicNamesOnly) {
            predictionPattern = new PredictionPattern();
            predictionPattern.addTag(Tag.CITY);
            predictionPattern.addTag(Tag.CATEGORYNAME);
            basicPatterns.add(predictionPattern);
        }

        //city + topbrand
        if (!basicNamesOnly) {
            predictionPattern = new PredictionPattern();
            predictionPattern.addTag(Tag.CITY);
            predictionPattern.addTag(Tag.TOP_BRAND);
            basicPatterns.add(predictionPattern);
        }

        //city + street
        predictionPattern = new PredictionPattern();
        // Always the last entry: index 7 of the full list, or index 1 when basicNamesOnly is true.
        predictionPattern.addTag(Tag.CITY);
        predictionPattern.addTag(Tag.STREET);
        basicPatterns.add(predictionPattern);

        return basicPatterns;
    }
}

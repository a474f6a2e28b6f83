package com.fenvovel.onboard.search.wordsuggestion.term;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.util.WSUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Provide a methods to bridge term instance and it's valid string format
 *
 */
public class WSTermGenerator {

    // pattern --> composition describes a term's format
    private WSTermPattern pattern;
    // note: the index of componentLengthArray should keep the same with pattern's component list
    // records the length for every term's component
    private int componentLengthArray[];

    /**
     * Instantiate a WordSuggestionTermGenerator with an term pattern. The pattern must be passed in the instantiate constructor, the can't be changed
     *
     * @param pattern   {@link com.fenvovel.onboard.search.wordsuggestion.term.WSTermPattern}
     */
    public WSTermGenerator(WSTermPattern pattern) {
        // The pattern is fixed here; componentLengthArray is sized from it once, so adding
        // components to the pattern afterwards puts the two out of step.
        this.pattern = pattern;
        parsePatternLength(pattern);
    }

    public WSTermPattern getPattern(){
        return pattern;
    }

    /**
     * Generate a query which only *match* data, not describe how to calculate scores
     *
     * @param name      input query for name component
     * @param geoHash   geoHash
     * @param mask      mask
     * @return  query string
     */
    public String buildQueryTerm(String name, String geoHash, String mask) {
        // Components are appended in pattern order with no separators. A null geohash, a null or
        // empty mask, or a name of more than three words adds nothing; DELIMITER and BLANK are
        // skipped. With GEOHASH4, WORD_COUNT, NAME, geohash "9q8y" and name "main st" give
        // "9q8y2main st".
        StringBuilder outputBuilder = new StringBuilder();
        for (WSTermComponent component : this.pattern.getComponentList()) {
            switch (component) {
                case NAME:
                    outputBuilder.append(name);
                    break;
                case GEOHASH3:
                case GEOHASH4:
                case GEOHASH5:
                    if (null != geoHash) {
                        outputBuilder.append(geoHash);
                    }
                    break;
                case MASK:
                    if (null != mask && !mask.isEmpty()) {
                        outputBuilder.append(mask);
                    }
                    break;
                case WORD_COUNT:
                    int wordCount = getWordCount(name);
                    if(0 != wordCount){
                        outputBuilder.append(wordCount);
                    }
                    break;
                default:
                    break;
            }
        }// iterate component list
        return outputBuilder.toString();
    }

    /**
     * Generate a query which only *match* data, not describe how to calculate scores
     * it will ignore mask component
     *
     * @param name          name
     * @param geoHash       geoHash
     * @param wordCount     wordCount
     * @return
     */
    public String buildPrefixTermQuery(String name, String geoHash, int wordCount) {
        // Mask is never appended, and the word count comes from the caller rather than from the
        // name. It is written only when it is 1 to 3.
        StringBuilder outputBuilder = new StringBuilder();
        for (WSTermComponent component : this.pattern.getComponentList()) {
            switch (component) {
                case NAME:
                    outputBuilder.append(name);
                    break;
                case GEOHASH3:
                case GEOHASH4:
                case GEOHASH5:
                    if (null != geoHash) {
                        outputBuilder.append(geoHash);
                    }
                    break;
                case WORD_COUNT:
                    if(wordCount>0 && wordCount<=3){
                        outputBuilder.append(Integer.toString(wordCount));
                    }
                    break;
                default:
                    break;
            }
        }// for loop
        return outputBuilder.toString();
    }

    /**
     * Check a word suggestion term string format if valid
     *
     * @param termString
     * @return  the term string valid format result
     */
    public boolean isValidTermString(String termString) {
        if (null == termString || termString.isEmpty()) {
            return false;
        }
        // A pattern without a word-count digit has nothing more to check.
        if (!this.pattern.getComponentList().contains(WSTermComponent.WORD_COUNT)) {
            return true;
        }

        // due to the query we passed in is normalized, so with the spaces, indicate the word count too,
        // maybe we should ignore wordcount component
        int wordCountResult = StringUtils.countMatches(termString, " ");
        // Becomes the offset of the word-count digit: the widths of geohash and delimiter
        // components before WORD_COUNT. For GEOHASH4, WORD_COUNT, NAME this is 4.
        int index = 0;

        for (WSTermComponent component : this.pattern.getComponentList()) {
            if (component.equals(WSTermComponent.GEOHASH3) || component.equals(WSTermComponent.GEOHASH4) || component.equals(WSTermComponent.GEOHASH5)) {
                index += component.getLength();
            } else if(component.equals(WSTermComponent.DELIMITER)){
                index += component.getLength();
            } else if (component.equals(WSTermComponent.WORD_COUNT)) {
                break;
            }
        }

        // A string too short to hold the digit at that offset is invalid.
        if (index >= termString.length()) {
            return false;
        }
        // validate the n-gram count and the count you have specified, if no, return directly
        String charWordCount = termString.substring(index, index + 1);
        // A digit must be 1, 2 or 3 and equal spaces + 1. For example, "9q8y2main st" has one
        // space and digit 2, so it is valid.
        if (StringUtils.isNumeric(charWordCount)) {
            int iWordCount = Integer.valueOf(charWordCount);
            if ((iWordCount != 1 && iWordCount != 2 && iWordCount != 3) || iWordCount != wordCountResult + 1) {
                return false;
            }
            return true;
        } else {
            // No digit means the count was left out, which happens only for names over three
            // words, so at least three spaces are required.
            if (wordCountResult >= 3) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Parse a input String as an term, but try to restore it's format;
     * If you add a new format for a new tag, you must check this function too,  or even if you change some order of the pattern map
     *
     * @param id                        id
     * @param termString                unparsed original string
     * @param frequencyInSentences      frequencyInSentences
     * @return {@link com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm}
     */
    public WSTerm parse(String id, String termString, int frequencyInSentences) {
        // Null or empty input gives an empty WSTerm instead of an exception.
        if (null == termString || termString.isEmpty()) {
            return new WSTerm();
        }

        //first, truncate the word count; get the n-gram count,
        int ngramCount = getWordCount(termString);
        //Then calculate the length for name component, which tricky for this component is the length is dynamic with the word count
        calculateNameLength(termString.length(), ngramCount);

        //prepare for term components
        String outputMask = null;
        String outputName = null;
        String outputGeoHash = null;

        int startIndex = 0;
        int endIndex = 0;

        // Get component list from pattern
        List<WSTermComponent> componentList = this.pattern.getComponentList();
        int componentListSize = componentList.size();
        for (int index = 0; index < componentListSize; index++) {
            WSTermComponent component = componentList.get(index);
            int length = componentLengthArray[index];
            // Slices are taken back to back in pattern order. For "9q8y2main st" with GEOHASH4,
            // WORD_COUNT, NAME the slices are 0-4, 4-5 and 5-12.
            if (0 == startIndex) {
                endIndex = length;
            } else {
                endIndex += length;
            }

            if (component == WSTermComponent.NAME) {
                outputName = termString.substring(startIndex, endIndex);
            } else if (component == WSTermComponent.MASK) {
                outputMask = termString.substring(startIndex, endIndex);
            } else if (component == WSTermComponent.GEOHASH3
                    || component == WSTermComponent.GEOHASH4
                    || component == WSTermComponent.GEOHASH5) {
                outputGeoHash = termString.substring(startIndex, endIndex);
            }
            startIndex = endIndex;
        }// index for loop
        GeoPoint outputPoint = GeohashHelper.getCenter(outputGeoHash);
        return new WSTerm(id, termString, outputName, outputGeoHash, outputMask, frequencyInSentences, outputPoint);
    }

    // truncate n-gram count, if more than 3 words, will return 0;
    private int getWordCount(String input) {
        // Returns 0 both for more than three words and for input with no words; callers then leave
        // out the word-count digit.
        String normalized = WSUtil.normalize(input);
        String[] splited = StringUtils.split(normalized);
        return splited.length > 3 ? 0 : splited.length;
    }

    // calculate name component length
    private void calculateNameLength(int stringLength, int ngramCount) {
        // calculate string length for every component
        int nameComponentPosition = 0;
        int knownLength = 0;

        List<WSTermComponent> componentList = this.pattern.getComponentList();
        int componentListSize = componentList.size();
        for (int index = 0; index < componentListSize; index++) {
            WSTermComponent component = componentList.get(index);
            if (component == WSTermComponent.NAME) {
                nameComponentPosition = index;
            } else if (component == WSTermComponent.WORD_COUNT) {
                // for word count, it MUST be 1 char or 0 char
                if (ngramCount > 0) {
                    knownLength += component.getLength();
                    componentLengthArray[index] = 1;
                } else {
                    componentLengthArray[index] = 0;
                }
            } else {
                knownLength += component.getLength();
            }
        }
        //last, fill up the name component length
        componentLengthArray[nameComponentPosition] = stringLength - knownLength;
    }

    /**
     * Starts from the enum widths; NAME's Integer.MAX_VALUE stays in place until parse replaces
     * it.
     */
    private void parsePatternLength(WSTermPattern pattern) {
        // note: the index of componentLengthArray should keep the same with pattern's component list
        componentLengthArray = new int[pattern.getComponentList().size()];
        int i = 0;
        for (WSTermComponent component : pattern.getComponentList()) {
            int length = component.getLength();
            componentLengthArray[i++] = length;
        }

    }

}

package com.fenvovel.query.knowledge.address.doornumber;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps a case-insensitive regex with the group index of the sequential part and, optionally, the
 * indices of fuzzy groups that prefix/suffix output masks with "#".
 */
public class DoorNumberRegex {
    private Pattern pattern;
    private int sequentialGroup;
    private int[] fuzzyGroup;
    private String patternString;

    /**
     * Hash and equality use the pattern string, not the compiled Pattern. Because fuzzyGroup is
     * sorted on construction, [2,1] and [1,2] compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(fuzzyGroup);
        result = prime * result + ((patternString == null) ? 0 : patternString.hashCode());
        result = prime * result + sequentialGroup;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DoorNumberRegex other = (DoorNumberRegex) obj;
        if (!Arrays.equals(fuzzyGroup, other.fuzzyGroup))
            return false;
        if (patternString == null) {
            if (other.patternString != null)
                return false;
        } else if (!patternString.equals(other.patternString))
            return false;
        if (sequentialGroup != other.sequentialGroup)
            return false;
        return true;
    }

    /**
     * Constructor.
     * @param pattern the pattern string to construct the regex.
     * @param sequentialGroup the index number of the sequential part.
     * @param fuzzyGroup the index numbers of fuzzy part.
     */
    public DoorNumberRegex(String pattern, int sequentialGroup, int[] fuzzyGroup) {
        // Without UNICODE_CASE only US-ASCII letters fold, so [A-Z] accepts lowercase but [А-ЯЁ]
        // still matches upper case only.
        this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        this.patternString = pattern;
        this.sequentialGroup = sequentialGroup;
        this.fuzzyGroup = fuzzyGroup;
        if (null != fuzzyGroup) {
            // Sorts the caller's array in place. The prefix and suffix loops rely on ascending
            // group index, which is left-to-right order in the regex.
            Arrays.sort(fuzzyGroup);
        }
    }

    public DoorNumberRegex(String pattern, int sequentialGroup) {
        this(pattern, sequentialGroup, null);
    }

    private int getSequentialGroup() {
        return sequentialGroup;
    }

    private int[] getFuzzyGroup() {
        return fuzzyGroup;
    }

    /**
     * check whether the input matches regex.
     * @param input the input string.
     * @return true if the input matches the pattern strictly, else false.
     */
    public boolean matches(String input) {
    	// Whole-string match, so trailing text after the door number fails.
    	return this.pattern.matcher(input).matches();
    }

    /**
     * get sequential part of given input.
     * @param input the input door number string.
     * @return sequential part of the input string.
     */
    public String getSequentialPart(String input) {
		Matcher matcher = pattern.matcher(input);
		if(matcher.matches()){
			return matcher.group(getSequentialGroup());
		}
		return null;
    }

    /**
     * get prefix of sequential part of given input.
     * @param input the input door number string.
     * @return  the prefix of sequential part.
     */
    public String getPrefix(String input) {
		Matcher matcher = pattern.matcher(input);
		if(matcher.matches()){
		    int startS = matcher.start(getSequentialGroup());
            return input.substring(0, startS);
		}
		return null;
    }

    /**
     * get prefix of sequential part without fuzzy part of given input, fuzzy part
     * will be represented by "#"
     * @param input the input door number string.
     * @return  the prefix of sequential part.
     */
    public String getPrefixWithoutFuzzyPart(String input) {
        // E.g. "^([1-9][0-9]{0,4})(\p{L}{0,2})(-)([0-9]{1,5})(\p{L}{0,2})" with group 4 and fuzzy
        // [2,5] on "12a-7b": startS=4, group 2 spans 2..3, result "12#-".
        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {
            int startS = matcher.start(getSequentialGroup());
            if (getFuzzyGroup() == null) {
                return input.substring(0, startS);
            }
            String result = "";
            int beginIndex = 0;
            for (int group : getFuzzyGroup()) {
                int startF = matcher.start(group);
                int endF = matcher.end(group);
                // Fuzzy groups ending after the sequential start belong to the suffix, so the loop
                // stops there.
                if(endF>startS){
                	break;
                }
                result += input.substring(beginIndex, startF) + "#";
                beginIndex = endF;
            }
            result += input.substring(beginIndex, startS);
            return result;
        }
        return null;
    }

    /**
     * get suffix of sequential part of given input.
     * @param input door number string.
     * @return the suffix of sequential part of the door number.
     */
    public String getSuffix(String input) {
		Matcher matcher = pattern.matcher(input);
		if(matcher.matches()){
		    int endS = matcher.end(getSequentialGroup());
            return input.substring(endS);
		}
		return null;
    }

    /**
     * get suffix of sequential part without fuzzy part of given input. Fuzzy part will be represented by "#"
     * @param input door number string.
     * @return the suffix of sequential part of the door number without fuzzy part.
     */
    public String getSuffixWithoutFuzzyPart(String input) {
        Matcher matcher = pattern.matcher(input);
        if (matcher.matches()) {
            int endS = matcher.end(getSequentialGroup());
            if (getFuzzyGroup() == null) {
                return input.substring(endS);
            }
            String result = "";
            int beginIndex = endS;
            for (int group : getFuzzyGroup()) {
                int startF = matcher.start(group);
                int endF = matcher.end(group);
                // Same example: group 2 lies before endS=5 and is skipped, and group 5 spans 5..6,
                // giving "#".
                if (startF < endS) {
                    continue;
                }
                result += input.substring(beginIndex, startF) + "#";
                beginIndex = endF;
            }
            result += input.substring(beginIndex);
            return result;
        }
        return null;
    }
}

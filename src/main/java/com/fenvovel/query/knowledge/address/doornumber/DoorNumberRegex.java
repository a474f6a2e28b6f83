/*
 * Wraps a compiled case-insensitive regex together with the index of the group that holds the
 * sequential door number and an optional list of fuzzy group indices. Callers test matches, then
 * slice the source into prefix, sequence and suffix around that group, optionally replacing fuzzy
 * groups with "#". Every extraction method re-runs a full match and returns null if the whole
 * source does not match. Equality and hashing use the pattern text and the group indices, never
 * the compiled Pattern.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoorNumberRegex {
    
    /**
     * Must name a group that exists in the regex; otherwise the group lookups throw
     * IndexOutOfBoundsException.
     */
    private int sequentialGroup;
    private String patternString;
    private Pattern pattern;
    /**
     * Sorted ascending by the constructor; null when the regex has no fuzzy groups.
     */
    private int[] fuzzyGroup;
    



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



    public DoorNumberRegex(String patternString, int sequentialGroup, int[] fuzzyGroup) {
        // CASE_INSENSITIVE without UNICODE_CASE folds only US-ASCII letters, so [A-Z] accepts
        // lowercase while Cyrillic classes such as [А-ЯЁ] stay case-sensitive.
        this.pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        this.patternString = patternString;
        this.sequentialGroup = sequentialGroup;
        this.fuzzyGroup = fuzzyGroup;
        
        if (null != fuzzyGroup) {
            // Sorts the caller's array in place. This makes {3,1} and {1,3} compare equal and
            // gives the prefix loop ascending group order.
            Arrays.sort(fuzzyGroup);
        }
    }

    public DoorNumberRegex(String patternString, int sequentialGroup) {
        this(patternString, sequentialGroup, null);
    }

    private int getSequentialGroup() {
        return this.sequentialGroup;
    }

    private int[] getFuzzyGroup() {
        return this.fuzzyGroup;
    }

    /**
     * Check the string matches or not
     * 
     * @param str
     */
    public boolean matches(String str) {
        return pattern.matcher(str).matches();
    }

    /**
     * Get the sequential part from the source string
     * 
     * @param source
     */
    public String getSequentialPart(String source) {
        Matcher matcher = pattern.matcher(source);
        if (matcher.matches()) {
            return matcher.group(getSequentialGroup());
        }

        return null;
    }

    /**
     * Get prefix part from the source string by pattern
     * 
     * @param source
     */
    public String getPrefix(String source) {
        Matcher matcher = pattern.matcher(source);
        if (matcher.matches()) {
            // For Block, "B123" yields prefix "B", because the sequential group starts at index 1.
            return source.substring(0, matcher.start(getSequentialGroup()));
        }

        return null;
    }

    /**
     * Get prefix part from the source string by pattern, but without fuzzy pattern
     * 
     * @param source
     */
    public String getPrefixWithoutFuzzyPart(String source) {
        // With regex "^(A)(\d+)", sequential group 2 and fuzzy group {1}, "A12" yields "#". Group
        // 1 spans 0..1, so "" + "#" is built, and the text between 1 and the sequence start is
        // empty.
        Matcher matcher = pattern.matcher(source);
        if (matcher.matches()) {
            int end = matcher.start(getSequentialGroup());
            if (getFuzzyGroup() == null) {
                return source.substring(0, end);
            }
            String prefix = "";
            int fromIndex = 0;
            for (int i : this.getFuzzyGroup()) {
                int fuzzyStart = matcher.start(i);
                int fuzzyEnd = matcher.end(i);
                // A fuzzy group that did not take part in the match has start -1 and is skipped.
                if (fuzzyStart < 0) {
                    continue;
                }
                // Stops at the first fuzzy group that ends past the sequence start, since only
                // text before the number belongs to the prefix.
                if (fuzzyEnd > end) {
                    break;
                }
                prefix += source.substring(fromIndex, fuzzyStart) + "#";
                fromIndex = fuzzyEnd;
            }
            prefix += source.substring(fromIndex, end);

            return prefix;
        }

        return null;
    }

    /**
     * Get suffix part from the source string by pattern
     * 
     * @param source
     */
    public String getSuffix(String source) {
        Matcher matcher = pattern.matcher(source);
        if (matcher.matches()) {
            return source.substring(matcher.end(getSequentialGroup()));
        }

        return null;
    }

    /**
     * Get suffix part from the source string by pattern, but without fuzzy part
     * 
     * @param source
     */
    public String getSuffixWithoutFuzzyPart(String source) {
        Matcher matcher = pattern.matcher(source);
        if (matcher.matches()) {
            int seqStart = matcher.end(getSequentialGroup());
            if (getFuzzyGroup() == null) {
                return source.substring(seqStart);
            }

            String suffix = "";
            int fromIndex = seqStart;
            for (int i : this.getFuzzyGroup()) {
                int fuzzyStart = matcher.start(i);
                int fuzzyEnd = matcher.end(i);
                // Skips groups that did not match (start -1) and any group that begins before the
                // sequence ends. With "^(\d+)(x)", sequence 1 and fuzzy {2}, "12x" yields "#".
                if (fuzzyStart < seqStart) {
                    continue;
                }

                suffix += source.substring(fromIndex, fuzzyStart) + "#";
                fromIndex = fuzzyEnd;
            }
            suffix += source.substring(fromIndex);

            return suffix;
        }

        return null;
    }

}

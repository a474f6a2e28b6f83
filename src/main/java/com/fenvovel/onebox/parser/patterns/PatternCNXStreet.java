/*
 * Holds one sequence, StreetStreet2 at 0.8, with proportion 0.02.
 */
package com.fenvovel.onebox.parser.patterns;

@Deprecated
public class PatternCNXStreet extends InputPattern {
    @Override
    public void initPatternMap() {
        patternMap.put(InputPattern.StreetStreet2, 0.8);
        proportion = 0.02;
    }
}

/*
 * Weights admin-only sequences built from State, City and County; a lone City scores highest at
 * 0.9, and neither proportion nor a cross-street table is set.
 */
package com.fenvovel.onebox.parser.patterns;

@Deprecated
public class PatternCNLine2 extends InputPattern {
    @Override
    public void initPatternMap() {
        patternMap.put(County, 0.8);
        patternMap.put(CityCounty, 0.6);
        patternMap.put(StateCityCounty, 0.6);
        patternMap.put(City, 0.9);
        patternMap.put(StateCounty, 0.6);
        patternMap.put(StateCity, 0.6);
        patternMap.put(State, 0.5);
    }

}

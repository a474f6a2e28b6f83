package com.fenvovel.onebox.parser.patterns;

/**
 * Tag distribution for the first line of a Chinese-locale query.
 */
@Deprecated
public class PatternCNLine1 extends InputPattern{
    @Override
    public void initPatternMap() {
        // what
        patternMap.put(Brand, 1.0);
        // what street, what door street
        patternMap.put(StreetBrand, 0.2);
        // Street-first order: street, door, then brand, weighted like StreetBrand at 0.2.
        patternMap.put(StreetDoorBrand, 0.2);
        // where
        patternMap.put(Street, 0.5);
        patternMap.put(StreetDoor, 0.8);
        //other
        patternMap.put(Category, 1.0);
        // This is 0.05, while the cross-street table below sets 0.02.
        proportion = 0.05;

        // xstreet
        xstreetPattern = new PatternCNXStreet();
    }
}

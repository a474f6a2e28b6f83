/*
 * Weights StreetXMarkStreet2 sequences and their City, State, Zip and Country extensions with the
 * same values as PatternCANXStreet, from 1.0 for the bare and City forms down to 0.05. Only
 * proportion differs, at 1.0.
 */
package com.fenvovel.onebox.parser.patterns;

@Deprecated
public class PatternUSXStreet extends InputPattern {

    @Override
    public void initPatternMap() {
        patternMap.put(StreetXMarkStreet2, 1.0);

        patternMap.put(StreetXMarkStreet2City, 1.0);

        patternMap.put(StreetXMarkStreet2CityState, 0.7);

        patternMap.put(StreetXMarkStreet2CityStateCountry, 0.2);
        patternMap.put(StreetXMarkStreet2CityStateZipCountry, 0.05);

        patternMap.put(StreetXMarkStreet2CityStateZip, 0.3);

        patternMap.put(StreetXMarkStreet2CityZip, 0.3);
        patternMap.put(StreetXMarkStreet2Zip, 0.3);
        proportion=1.0;
    }
}

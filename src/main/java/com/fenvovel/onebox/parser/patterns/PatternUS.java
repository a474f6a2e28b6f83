/*
 * Fills the inherited patternMap with a weight from 0.0 to 1.0 for each tag-sequence constant of
 * this input, grouped as brand-led, city, state, street, door-led, category and zero-weight
 * sequences. It then sets proportion to 1.0 and attaches PatternUSXStreet for cross-street input.
 * PatternCAN repeats this table without StreetState and without a proportion.
 */
package com.fenvovel.onebox.parser.patterns;

@Deprecated
public class PatternUS extends InputPattern {
    @Override
    public void initPatternMap() {
        patternMap.put(Brand, 1.0);
        patternMap.put(BrandCity, 0.8);
        patternMap.put(BrandCityState, 0.7);
        patternMap.put(BrandCityStateZip, 0.7);
        patternMap.put(BrandCityZip, 0.6);
        patternMap.put(BrandState, 0.03);
        patternMap.put(BrandStateZip, 0.03);
        patternMap.put(BrandStreet, 0.7);
        patternMap.put(BrandStreetCity, 0.7);
        patternMap.put(BrandStreetCityState, 0.6);
        patternMap.put(BrandStreetCityStateZip, 0.5);
        patternMap.put(BrandStreetCityZip, 0.6);
        patternMap.put(BrandStreetZip, 0.3);
        patternMap.put(BrandZip, 0.5);
        patternMap.put(BrandDoorStreetCityStateZipCountry, 0.6);
        patternMap.put(BrandDoorStreetCityStateZip, 0.6);
        patternMap.put(BrandDoorStreetCityState, 0.6);
        patternMap.put(BrandDoorStreetCity, 0.7);
        patternMap.put(BrandDoorStreetStateZipCountry, 0.05);
        patternMap.put(BrandDoorStreetStateZip, 0.05);
        patternMap.put(BrandDoorStreetState, 0.05);
        patternMap.put(BrandDoorStreet, 0.7);
        patternMap.put(BrandDoorStreetZip, 0.6);

        patternMap.put(City, 0.9);
        patternMap.put(CityState, 0.9);
        patternMap.put(CityStateCountry, 0.1);
        patternMap.put(CityStateZip, 0.6);
        patternMap.put(CityZip, 0.7);

        patternMap.put(State, 0.1);
        patternMap.put(StateCountry, 0.1);
        patternMap.put(StateZip, 0.03);

        patternMap.put(Street, 0.7);
        patternMap.put(StreetCity, 0.5);
        patternMap.put(StreetCityState, 0.6);
        patternMap.put(StreetCityStateZip, 0.5);
        patternMap.put(StreetCityZip, 0.6);
        patternMap.put(StreetZip, 0.6);
        // Unlike PatternCAN, this table has StreetState; at 0.05 it sits far below StreetCityState
        // at 0.6.
        patternMap.put(StreetState, 0.05);
        patternMap.put(Zip, 0.8);
        //door

        patternMap.put(DoorStreetCityStateZipCountry, 1.0);
        // Door-led addresses outscore their brand-led forms: DoorStreetStateZip scores 1.0 where
        // BrandDoorStreetStateZip has 0.05.
        patternMap.put(DoorStreetCityStateZip, 1.0);
        patternMap.put(DoorStreetCityState, 0.9);
        patternMap.put(DoorStreetCityStateCountry, 0.9);
        patternMap.put(DoorStreetStateZipCountry, 1.0);
        patternMap.put(DoorStreetStateZip, 1.0);
        patternMap.put(DoorStreetState, 0.9);
        patternMap.put(DoorStreetCity, 0.8);
        patternMap.put(DoorStreet, 0.7);
        patternMap.put(DoorStreetZip, 0.8);

        //Other
        patternMap.put(Category, 1.0);
        patternMap.put(CategoryStreet, 0.9);
        patternMap.put(CategoryCity, 0.9);

        //error, such as 12345 us ,us 12345
        patternMap.put(DoorStreetCityZip, 0.0);
        patternMap.put(DoorStreetCityStateCountryZip, 0.0);
        patternMap.put(CityStateCountryZip, 0.0);
        patternMap.put(ZipCountry, 0.0);

        patternMap.put(StreetCityStateZipCountry, 0.0);
        patternMap.put(StreetCityStateCountry, 0.0);

        patternMap.put(CityStateZipCountry, 0.0);

        // PatternCANXStreet sets 0.16 and PatternCNLine1 sets 0.05 here.
        proportion = 1.0;

        xstreetPattern = new PatternUSXStreet();
    }
}

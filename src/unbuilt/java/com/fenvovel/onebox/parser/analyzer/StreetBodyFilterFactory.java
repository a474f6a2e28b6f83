/*
 * Builds StreetBodyFilter instances configured with the countries named in the factory's country
 * argument. The constructor parses the comma-separated list once, and create hands the same list
 * object to every filter it makes.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public final class StreetBodyFilterFactory extends TokenFilterFactory {

    private static final String ATTR_COUNTRY = "country";

    private List<ACCountry> countryList = new ArrayList<ACCountry>();


    public StreetBodyFilterFactory(Map<String, String> args) {
        super(args);

        // Comma-separated country list from the schema's filter attributes
        String countries = args.get(ATTR_COUNTRY);
        // Names that ACCountry.parse cannot resolve are skipped; a missing or empty attribute only
        // prints a message and leaves the list empty.
        if (countries != null && !countries.isEmpty()) {
            String[] cs = countries.split(",");
            for (String c : cs) {
                ACCountry ac = ACCountry.parse(c);
                if (ac != null) {
                    countryList.add(ac);
                }
            }
        } else {
            System.out.println("Missing country in model schema xml!");
        }
    }


    @Override
    public TokenStream create(TokenStream input) {
        return new StreetBodyFilter(input, countryList);
    }

}

/*
 * Loads a per-region table of city misspellings into a case-insensitive map and answers exact
 * lookups against it. initialize must run before spellCheck finds anything, and release empties
 * the map so a later initialize starts fresh. The map is keyed by bare city names, by "city state"
 * strings, and by each misspelling both with and without the state appended.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class CitySpellChecker implements Searcher {
    /**
     * Keys compare ignoring case, so "springfeld il" and "Springfeld IL" reach the same entry.
     */
    private Map<String, City> map = new CaseInsensitiveMap();

    public static class City {
        private String city;
        private String state;

        public City(String city) {
            this.city = city;
        }

        public City(String city, String state) {
            this.city = city;
            this.state = state;
        }

        public String getCity() {
            return StringUtils.trimToEmpty(city);
        }

        public String getState() {
            return StringUtils.trimToEmpty(state);
        }

        @Override
        public String toString() {
            // Concatenation happens before trimming, so a city without a state prints with no
            // trailing space.
            return StringUtils.trimToEmpty(getCity() + ' ' + getState());
        }
    }

    @Override
    public void initialize() throws Exception {
        LineIterator it = IOUtils.lineIterator(SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion().name() + "/citytypo.txt"),
                "UTF-8");
        try {
        while (it.hasNext()) {
            String line = it.nextLine();
            String[] tokens = StringUtils.split(line, "\t");
            // A line holding only the city,state token and no misspellings is skipped.
            // StringUtils.split merges consecutive tabs, so empty columns never become tokens.
            if (tokens != null && tokens.length > 1) {
                // first token is "city,state"; the rest are misspellings
                String[] c = StringUtils.split(StringUtils.trim(tokens[0]), ",");
                // Entries whose first token does not split into exactly two comma parts are
                // dropped.
                if (c != null && c.length == 2) {
                    String city = StringUtils.trim(c[0]);
                    String state = StringUtils.trim(c[1]);
                    // create full name
                    String full = city + ' ' + state;
                    // create city
                    City c1 = new City(city);
                    // create city with state
                    City c2 = new City(city, state);
                    // put city and full name
                    map.put(city, c1);
                    // Later lines overwrite earlier keys, so when two states share a city name the
                    // bare name maps to the line read last.
                    map.put(full, c2);
                    // For "Springfield,IL\tSpringfeld" this adds Springfeld -> Springfield and
                    // "Springfeld IL" -> Springfield IL.
                    for (int i = 1; i < tokens.length; i++) {
                        String token = StringUtils.trim(tokens[i]);
                        map.put(token, c1);
                        map.put(token + ' ' + state, c2);
                    }
                }
            }
        }
        } finally {
            it.close();
        }
    }

    @Override
    public void release() throws Exception {
        map.clear();
    }

    public City spellCheck(String text) {
        // Null input becomes an empty string, and a miss returns null.
        text = StringUtils.trimToEmpty(text);
        return map.get(text);
    }

    @Override
    public String getVersion() {
        return "";
    }
}

/*
 * Loads country border groups and a country-to-country navigation likelihood matrix from two
 * classpath resources into a lazily created singleton, then answers lookups on three-letter
 * country codes. The constructor first reads the border file into one set of groups per border
 * type, then reads the matrix, whose header row assigns each code its index in countryScope.
 * Border queries merge every group that holds a country. Invalid or unknown codes yield null
 * instead of an exception, and an IOException during loading is printed and leaves the data partly
 * filled.
 */
package com.fenvovel.search.knowledge.navigability;

import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.datatype.BorderType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Instance of the class can provide navigability data for a country. The data
 * is load from navigability.properties file.
 * 
 */
public class NavigabilityManager {

    /**
     * Each inner set is the country group of one file line; a group repeated exactly is stored
     * once.
     */
    private Set<Set<String>> openBorderSet = new HashSet<Set<String>>();
    private Set<Set<String>> closedBorderSet = new HashSet<Set<String>>();
    private Set<Set<String>> partialBorderSet = new HashSet<Set<String>>();
    /**
     * Maps an upper-cased header code to its row and column index.
     */
    private Map<String, Integer> countryScope = new HashMap<String, Integer>();
    private float[][] likelihoodMatrix = null;

    /**
     * The JVM initialises this holder, and so runs the constructor, once and thread-safely on the
     * first getInstance call.
     */
    private static class LazyInstanceHolder {
        private static final NavigabilityManager manager = new NavigabilityManager();
    }

    public static NavigabilityManager getInstance() {
        return LazyInstanceHolder.manager;
    }

    private NavigabilityManager() {
        loadNavigabilityDataFromBinary();
        loadLikelihoodDataFromBinary();
    }

    private void loadNavigabilityDataFromBinary() {
        InputStream resourceAsStream = null;
        try {
            String orginalTextFile = "misc/knowledge-core/others/navigability.properties";
            resourceAsStream = SearchResourceLoader.getResourceAsStream(orginalTextFile);
            List<String> lines = IOUtils.readLines(resourceAsStream);
            for (String line : lines) {
                if (line.startsWith("#")) {
                    continue;
                }

                // The second argument is a set of separator characters, so this splits on each
                // backslash or pipe and drops empty tokens: OPEN|AAA,BBB gives OPEN and AAA,BBB.
                String[] temp = StringUtils.split(line, "\\|");
                // A name that is not a BorderType constant throws IllegalArgumentException, which
                // the IOException handler below does not catch.
                BorderType borderType = BorderType.valueOf(temp[0]);

                String[] countries = StringUtils.split(temp[1], ",");
                // Codes are kept as written, with no case change, so lookups match only the file's
                // spelling.
                HashSet<String> countrySet = new HashSet<String>(Arrays.asList(countries));

                Set<Set<String>> set = getSetFromBorderType(borderType);
                set.add(countrySet);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(resourceAsStream);
        }
    }

    /**
     * Loads the navigation likelihood matrix between countries. The first line
     * holds the column headers; each further line holds one row of float values.
     */
    private void loadLikelihoodDataFromBinary() {
        BufferedReader in = null;
        try {
            String orginalTextFile = "misc/knowledge-core/others/navigationlikelihood.mat";
            InputStream resourceAsStream = SearchResourceLoader.getResourceAsStream(orginalTextFile);
            in = new BufferedReader(new InputStreamReader(resourceAsStream));
            String str = null;
            String[] columnHeaders = null;
            String[] temp = null;
            int j = 0;
            while ((str = in.readLine()) != null) {
                if (j > 0) {
                    // The tab-plus argument acts as the separator characters tab and plus, and the
                    // first token is dropped, so rows are placed by file order and not by that
                    // token; after the header X AAA BBB, the row AAA 1 0.3 sets [0][0]=1 and
                    // [0][1]=0.3.
                    temp = StringUtils.split(str, "\t+");
                    temp = (String[]) ArrayUtils.remove(temp, 0);
                    for (int i = 0; i < temp.length; i++) {
                        likelihoodMatrix[j - 1][i] = Float.parseFloat(temp[i]);
                    }
                } else {// this is the column header line
                    columnHeaders = StringUtils.split(str, "\t+");
                    columnHeaders = (String[]) ArrayUtils.remove(columnHeaders, 0);
                    setCountryScope(columnHeaders);
                    likelihoodMatrix = new float[columnHeaders.length][columnHeaders.length];
                }

                j++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * @return null if a query code is not a three-letter code;
     * 		   or the country is not supported (in attached matrix)
     */
    public Float getNavigationLikelihood(String countryCode_1, String countryCode_2) {
        if (!isValid(countryCode_1) || !isValid(countryCode_2)) {
            return null;
        }

        // Upper-casing with Locale.ROOT matches the keys setCountryScope stores, whatever the
        // default locale is.
        countryCode_1 = countryCode_1.toUpperCase(Locale.ROOT);
        countryCode_2 = countryCode_2.toUpperCase(Locale.ROOT);

        Integer indexCode_1 = countryScope.get(countryCode_1);
        Integer indexCode_2 = countryScope.get(countryCode_2);

        if (indexCode_1 == null || indexCode_2 == null) {
            return null;
        }

        // Identical codes give 1 without reading the matrix, so its diagonal is never used.
        if (StringUtils.equalsIgnoreCase(countryCode_1, countryCode_2)) {
            return 1.0f;
        }

        // The first code picks the row and the second the column, so argument order matters if the
        // matrix is asymmetric.
        return likelihoodMatrix[indexCode_1][indexCode_2];

    }

    /**
     * Get openBorder countries of a specific country
     * 
     * @param country
     * @return: openBorder countries
     */
    public Set<String> getOpenBorderCountries(String country) {
        return getCountriesWithBorderType(country, BorderType.OPEN);
    }

    /**
     * Get closedBorder countries of a specific country
     * 
     * @param country
     * @return: closedBorder countries
     */
    public Set<String> getClosedBorderCountries(String country) {
        return getCountriesWithBorderType(country, BorderType.CLOSED);
    }

    /**
     * Get partialBorder countries of a specific country
     * 
     * @param country
     * @return: partialBorder countries
     */
    public Set<String> getPartialBorderCountries(String country) {
        return getCountriesWithBorderType(country, BorderType.PARTIAL);
    }

    /**
     * Get the border type between two specific countries.
     * 
     * @param country1
     * @param country2
     * @return: "OPEN" "CLOSED" "PARTIAL" "UNKNOWN", or null for invalid codes
     */
    public BorderType getBorderType(String country1, String country2) {
        if (!isValid(country1) || !isValid(country2)) {
            return null;
        }

        country1 = country1.toUpperCase(Locale.ROOT);
        country2 = country2.toUpperCase(Locale.ROOT);

        // Open is tested before closed and partial, so a pair listed under several types reports
        // open. A country's own group contains it, so getBorderType(AAA, AAA) returns OPEN
        // whenever AAA is in any open group.
        if (getOpenBorderCountries(country1) != null && getOpenBorderCountries(country1).contains(country2)) {
            return BorderType.OPEN;
        }

        if (getClosedBorderCountries(country1) != null && getClosedBorderCountries(country1).contains(country2)) {
            return BorderType.CLOSED;
        }

        if (getPartialBorderCountries(country1) != null && getPartialBorderCountries(country1).contains(country2)) {
            return BorderType.PARTIAL;
        }

        return BorderType.UNKNOWN;
    }

    /**
     * Unions every group of this type that contains the country, the country included: groups
     * {AAA,BBB} and {AAA,CCC} give {AAA,BBB,CCC}. The match is case-sensitive here.
     */
    private Set<String> getCountriesWithBorderType(String country, BorderType borderType) {
        if (!isValid(country)) {
            return null;
        }

        Set<String> resonseSet = new HashSet<String>();

        Set<Set<String>> set = getSetFromBorderType(borderType);
        if (set == null) {
            return null;
        }

        for (Set<String> s : set) {
            if (s.contains(country)) {
                resonseSet.addAll(new HashSet<String>(s));
            }
        }
        // No matching group gives null, not an empty set.
        return resonseSet.size() == 0 ? null : resonseSet;
    }

    private Set<Set<String>> getSetFromBorderType(BorderType borderType) {
        Set<Set<String>> set = null;
        switch (borderType) {
        case OPEN:
            set = openBorderSet;
            break;
        case CLOSED:
            set = closedBorderSet;
            break;
        case PARTIAL:
            set = partialBorderSet;
            break;
        default:
            break;
        }
        return set;
    }

    private void setCountryScope(String[] columnHeaders) {
        for (int i = 0; i < columnHeaders.length; i++) {
            countryScope.put(columnHeaders[i].toUpperCase(Locale.ROOT), i);
        }
    }
    
    /**
     * Length is taken on the untrimmed string, so a space followed by two letters passes yet
     * matches no stored code.
     */
    private static boolean isValid(String str) {
    	return StringUtils.trimToNull(str) != null && str.length() == 3;
    }

}

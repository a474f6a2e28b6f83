/*
 * Collects pattern statistics for single address-point doors and reports them. Each record is
 * counted by pattern and, when unmatched, by its digit-masked door text; printStatistics then
 * prints the maps to standard output and writes address_point_statistics.xls into the given
 * directory.
 */
package com.fenvovel.onboard.index.address.v2.collector;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AddressPointStatisticsCollector extends AbstractDoorStatisticsCollector<AddressPointStatistics> {

    @Override
    public void collect(AddressPointStatistics stat) {
        countPatterns(stat, stat.country);
        countUnknownPatterns(stat, stat.country);
    }

    /**
     * Console dump first, then the workbook; both read the maps as they stand at call time.
     */
    @Override
    public void printStatistics(String path) {
        debug();
        createExcelReport(path);
    }

    /**
     * Prints each country's pattern counts, unknown-shape counts and examples in map iteration
     * order, without sorting.
     */
    private void debug() {
        System.out.println("########################");
        System.out.println("######AddressPoints#####");
        System.out.println("########################");

        for (ACCountry country: patternCounters.keySet()) {
            System.out.println(country);
            System.out.println("########################");
            System.out.println("pattern\tcount");
            for (String pattern: patternCounters.get(country).keySet()) {
                System.out.println(pattern + "\t" + patternCounters.get(country).get(pattern));
            }
        }

        for (ACCountry country: unknownPatternCounters.keySet()) {
            System.out.println(country);
            System.out.println("########################");
            System.out.println("unknownPattern\tcount");
            for (String pattern: unknownPatternCounters.get(country).keySet()) {
                System.out.println(pattern + "\t" + unknownPatternCounters.get(country).get(pattern));
            }
        }

        for (ACCountry country: patternExamples.keySet()) {
            System.out.println(country);
            System.out.println("########################");
            System.out.println("pattern\texamples");
            for (String pattern: patternExamples.get(country).keySet()) {
                System.out.println(pattern + "\t" + patternExamples.get(country).get(pattern));
            }
        }
    }

    /**
     * Creates the directory and any missing parents when needed; the file name is fixed, so a
     * later run into the same directory overwrites the earlier report.
     */
    @Override
    protected File getReportPath(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "address_point_statistics.xls");
    }

    /**
     * Union of the countries in all three maps, so any country with at least one entry gets a
     * sheet.
     */
    @Override
    protected Set<ACCountry> getCountryList() {
        Set<ACCountry> countrySet = new HashSet<ACCountry>();
        countrySet.addAll(patternCounters.keySet());
        countrySet.addAll(unknownPatternCounters.keySet());
        countrySet.addAll(patternExamples.keySet());
        return countrySet;
    }
}

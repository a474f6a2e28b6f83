/*
 * Collects statistics for door-range segments, adding to the inherited pattern counts a
 * per-country parity count and a check that each range's start and end agree. For the check, both
 * ends are standardized through the region cache for the record's country, and a range is listed
 * when their prefix or suffix names differ. printStatistics prints the console dump, writes
 * door_range_statistics.xls with an extra parity section per sheet, then prints the number of
 * ranges checked and every listed range.
 */
package com.fenvovel.onboard.index.address.v2.collector;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

public class DoorRangeStatisticsCollector extends AbstractDoorStatisticsCollector<DoorRangeStatistics> {

    /**
     * Per country, segments counted by parity name, with a null parity counted under UNKNOWN.
     */
    private ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>> parityCounters = new ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>>();

    /**
     * Number of segments passed through the start/end check.
     */
    private volatile AtomicInteger total = new AtomicInteger();
    /**
     * Entries of the form id/start ~ end, for example '42/1 ~ 9A', one added per listed segment.
     */
    private ConcurrentLinkedQueue<String> violateDoorRange = new ConcurrentLinkedQueue<String>();

    @Override
    public void collect(DoorRangeStatistics stat) {
        countPatterns(stat, stat.country);
        countUnknownPatterns(stat, stat.country);
        countParities(stat, stat.country);
        collectViolateDoorRange(stat);
    }

    /**
     * Uses the first language of the country for the region cache. StringUtils.equals treats two
     * null names as equal, so ends that both lack a prefix and a suffix pass the check.
     */
    private void collectViolateDoorRange(DoorRangeStatistics stat) {
        RegionStdCache regionCache = StdCacheManager.getRegionCache(stat.country, stat.country.getLanguages().get(0));
        total.incrementAndGet();
        Door startDoor = regionCache.getStdDoorNumber(stat.start);
        Door endDoor = regionCache.getStdDoorNumber(stat.end);

        if (!StringUtils.equals(startDoor.getPrefixName(), endDoor.getPrefixName())
                ||  !StringUtils.equals(startDoor.getSuffixName(), endDoor.getSuffixName())) {
            // The id is the street id, so several entries can share it.
            violateDoorRange.add(stat.id + '/' + stat.start + " ~ " + stat.end);
        }
    }

    private void countParities(DoorRangeStatistics stat, ACCountry country) {
        count(parityCounters, getParity(stat), country);
    }

    private String getParity(DoorRangeStatistics stat) {
        if (stat.parity != null) {
            return stat.parity.name();
        }

        return UNKNOWN;
    }

    /**
     * Console dump, then the workbook, then the list of ranges whose ends disagree.
     */
    @Override
    public void printStatistics(String path) {
        debug();
        createExcelReport(path);
        printViolateDoorRange();
    }

    private void printViolateDoorRange() {
        System.out.println("=========violate door ranges==========");
        System.out.println("Total door ranges: " + total.get());
        System.out.println("Viloate door ranges: " + violateDoorRange.size());
        for (String pair: violateDoorRange) {
            System.out.println(pair);
        }
        System.out.println("=========violate door ranges==========");
    }

    /**
     * Prints counts and examples per country in map iteration order, including the parity counts.
     */
    private void debug() {
        System.out.println("########################");
        System.out.println("#######DoorRanges#######");
        System.out.println("########################");

        for (ACCountry country: patternCounters.keySet()) {
            System.out.println(country);
            System.out.println("########################");
            System.out.println("pattern\tcount");
            for (String pattern: patternCounters.get(country).keySet()) {
                System.out.println(pattern + "\t" + patternCounters.get(country).get(pattern));
            }
        }

        for (ACCountry country: parityCounters.keySet()) {
            System.out.println(country);
            System.out.println("########################");
            System.out.println("parity\tcount");
            for (String parity: parityCounters.get(country).keySet()) {
                System.out.println(parity + "\t" + parityCounters.get(country).get(parity));
            }
        }

        for (ACCountry country: unknownPatternCounters.keySet()) {
            System.out.println(country);
            System.out.println("########################");
            System.out.println("parity\tcount");
            for (String parity: unknownPatternCounters.get(country).keySet()) {
                System.out.println(parity + "\t" + unknownPatternCounters.get(country).get(parity));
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
     * Same directory handling as the address-point report but with its own fixed file name, so
     * both reports can share one directory.
     */
    @Override
    protected File getReportPath(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "door_range_statistics.xls");
    }

    /**
     * Also takes in countries from the parity map.
     */
    @Override
    protected Set<ACCountry> getCountryList() {
        Set<ACCountry> countrySet = new HashSet<ACCountry>();
        countrySet.addAll(patternCounters.keySet());
        countrySet.addAll(unknownPatternCounters.keySet());
        countrySet.addAll(parityCounters.keySet());
        countrySet.addAll(patternExamples.keySet());
        return countrySet;
    }

    /**
     * Runs the three inherited sections, then one blank row and the parity section, returning the
     * row after it.
     */
    @Override
    protected int addStatisticsToSheet(HSSFSheet spreadsheet, int rowNum, ACCountry country) {
        rowNum = super.addStatisticsToSheet(spreadsheet, rowNum, country);
        spreadsheet.createRow(rowNum++);
        rowNum = addParityCountersToSheet(spreadsheet, rowNum, country);
        return rowNum;
    }

    /**
     * Parities are listed highest count first.
     */
    private int addParityCountersToSheet(HSSFSheet spreadsheet, int rowNum, ACCountry country) {
        ConcurrentHashMap<String, AtomicInteger> counters = parityCounters.get(country);
        if (counters == null) {
            return rowNum;
        }

        List<String> patternList = sortMap(counters);

        HSSFRow row = spreadsheet.createRow(rowNum++);
        row.createCell(0).setCellValue("Parity");
        row.createCell(1).setCellValue("Count");

        for (String pattern : patternList) {
            row = spreadsheet.createRow(rowNum++);
            row.createCell(0).setCellValue(pattern);
            row.createCell(1).setCellValue(counters.get(pattern).get());
        }

        return rowNum;
    }
}

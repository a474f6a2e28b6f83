/*
 * Gathers door-number pattern statistics per country and writes them as an Excel workbook.
 * Subclasses feed each record through countPatterns and countUnknownPatterns, which update three
 * nested maps keyed by country and then by pattern text. The maps are filled concurrently, so
 * entries are created under a double-checked lock and counted with AtomicInteger.
 * createExcelReport later reads the maps and gives each country one sheet with a counter section,
 * an unknown-shape section and an examples section; subclasses choose the file, the countries, and
 * may append sections.
 */
package com.fenvovel.onboard.index.address.v2.collector;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public abstract class AbstractDoorStatisticsCollector<T extends DoorStatistics> implements StatisticsCollector<T> {
    /**
     * Key used when a record has no matched pattern.
     */
    protected static final String UNKNOWN = "UNKNOWN";

    /**
     * Per country, how many records matched each pattern name, with unmatched ones counted under
     * UNKNOWN.
     */
    protected ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>> patternCounters = new ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>>();

    /**
     * Per country, counts of the digit-masked door text of records that have no pattern.
     */
    protected ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>> unknownPatternCounters = new ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>>();

    /**
     * Per country, up to 10 sample records per key; keys are pattern names for matched records and
     * masked door text for unmatched ones.
     */
    protected ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, List<T>>> patternExamples = new ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, List<T>>>();

    /**
     * Every record is counted here, but only matched ones add examples; unmatched ones get theirs
     * from countUnknownPatterns under their masked text rather than under UNKNOWN.
     */
    protected void countPatterns(T stat, ACCountry country) {
        count(patternCounters, getPattern(stat), country);
        if (!UNKNOWN.equals(getPattern(stat))) {
            recordExamples(getPattern(stat), stat, country);
        }
    }

    protected void countUnknownPatterns(T stat, ACCountry country) {
        if (UNKNOWN.equals(getPattern(stat))) {
            count(unknownPatternCounters, getUnknownPattern(stat), country);
            recordExamples(getUnknownPattern(stat), stat, country);
        }
    }

    /**
     * Creates the country's map and the key's counter on first use, then increments; concurrent
     * callers for the same new key all increment one shared counter.
     */
    protected void count(ConcurrentHashMap<ACCountry, ConcurrentHashMap<String, AtomicInteger>> counterMap, String key, ACCountry country) {
        ConcurrentHashMap<String, AtomicInteger> counter = threadSafelyGetFromMapOrInit(counterMap, country, new Callable<ConcurrentHashMap<String, AtomicInteger>>() {
            @Override
            public ConcurrentHashMap<String, AtomicInteger> call() throws Exception {
                return new ConcurrentHashMap<String, AtomicInteger>();
            }
        });
        threadSafelyGetFromMapOrInit(counter, key, new Callable<AtomicInteger>() {
            @Override
            public AtomicInteger call() throws Exception {
                return new AtomicInteger(0);
            }
        }).incrementAndGet();
    }

    private String getPattern(T stat) {
        if (stat.pattern != null) {
            return stat.pattern.name();
        }

        return UNKNOWN;
    }

    /**
     * Replaces each run of digits with a single '#', so '12A' and '7B' both become '#A' and
     * '10-12' becomes '#-#'. Any record that is not an AddressPointStatistics is treated as a door
     * range and masked by its start value.
     */
    private String getUnknownPattern(T stat) {
        if (stat instanceof AddressPointStatistics) {
            return ((AddressPointStatistics) stat).door.replaceAll("\\d+", "#");
        } else {
            return ((DoorRangeStatistics) stat).start.replaceAll("\\d+", "#");
        }
    }

    private void recordExamples(String pattern, T stat, ACCountry country) {
        ConcurrentHashMap<String, List<T>> examples = threadSafelyGetFromMapOrInit(patternExamples, country, new Callable<ConcurrentHashMap<String, List<T>>>() {
            @Override
            public ConcurrentHashMap<String, List<T>> call() throws Exception {
                return new ConcurrentHashMap<String, List<T>>();
            }
        });
        List<T> exampleList = threadSafelyGetFromMapOrInit(examples, pattern, new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                return new ArrayList<T>(10);
            }
        });

        // add example
        synchronized (exampleList) {
            // ArrayList is not concurrent, so the size check and the add happen under its lock;
            // the first 10 records to arrive are kept and later ones are dropped.
            if (exampleList.size() < 10) {
                exampleList.add(stat);
            }
        }
    }

    /**
     * Returns the value for the key, creating it from newValue when absent. The unlocked get
     * serves the common case; on a miss the map is locked and checked again, so only one thread
     * creates and stores the value and every caller gets that same instance.
     */
    private <K, V> V threadSafelyGetFromMapOrInit(ConcurrentHashMap<K, V> map, K key, Callable<V> newValue) {
        V value = map.get(key);
        if (value == null) {
            synchronized (map) {
                value = map.get(key);
                if (value == null) {
                    try {
                        value = newValue.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put(key, value);
                }
            }
        }

        return value;
    }

    /**
     * Builds the whole workbook in memory and writes it in one go; the stream is closed even if
     * writing fails, and file or I/O errors are printed rather than thrown.
     */
    protected void createExcelReport(String path) {
        try {
            FileOutputStream out = new FileOutputStream(getReportPath(path));
            try {
            HSSFWorkbook workbook = new HSSFWorkbook();

            for (ACCountry country: getCountryList()) {
                // Sheets are named by the country's ISO3 name, one for each country from
                // getCountryList.
                HSSFSheet spreadsheet = workbook.createSheet(country.getIso3Name());
                addStatisticsToSheet(spreadsheet, 0, country);
            }

            workbook.write(out);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the three sections from rowNum with one blank row between them and returns the next
     * free row. Starting at 0 with two counted patterns, no unknown shapes and one example key:
     * header and rows 0 to 2, blank 3, blank 4, examples header 5, row 6, returning 7. A section
     * with no map for the country writes nothing, but its blank separator stays.
     */
    protected int addStatisticsToSheet(HSSFSheet spreadsheet, int rowNum, ACCountry country) {
        rowNum = addPatternCountersToSheet(spreadsheet, rowNum, country);
        spreadsheet.createRow(rowNum++);
        rowNum = addUnknownPatternCountersToSheet(spreadsheet, rowNum, country);
        spreadsheet.createRow(rowNum++);
        rowNum = addPatternExamplesToSheet(spreadsheet, rowNum, country);
        return rowNum;
    }

    /**
     * File for the report, given the directory passed to printStatistics.
     */
    protected abstract File getReportPath(String path);

    /**
     * Example keys are listed alphabetically, each with its sample list rendered by the list's
     * toString.
     */
    private int addPatternExamplesToSheet(HSSFSheet spreadsheet, int rowNum, ACCountry country) {
        ConcurrentHashMap<String, List<T>> examples = patternExamples.get(country);
        if (examples == null) {
            return rowNum;
        }

        List<String> patternList = new ArrayList<String>(examples.keySet());
        Collections.sort(patternList);

        HSSFRow row = spreadsheet.createRow(rowNum++);
        row.createCell(0).setCellValue("Pattern");
        row.createCell(1).setCellValue("Examples");

        for (String pattern : patternList) {
            row = spreadsheet.createRow(rowNum++);
            row.createCell(0).setCellValue(pattern);
            row.createCell(1).setCellValue(examples.get(pattern).toString());
        }

        return rowNum;
    }

    /**
     * Counts are listed highest first, as ordered by sortMap.
     */
    private int addPatternCountersToSheet(HSSFSheet spreadsheet, int rowNum, ACCountry country) {
        ConcurrentHashMap<String, AtomicInteger> counters = patternCounters.get(country);
        if (counters == null) {
            return rowNum;
        }

        List<String> patternList = sortMap(counters);

        HSSFRow row = spreadsheet.createRow(rowNum++);
        row.createCell(0).setCellValue("Pattern");
        row.createCell(1).setCellValue("Count");

        for (String pattern : patternList) {
            row = spreadsheet.createRow(rowNum++);
            row.createCell(0).setCellValue(pattern);
            row.createCell(1).setCellValue(counters.get(pattern).get());
        }

        return rowNum;
    }

    private int addUnknownPatternCountersToSheet(HSSFSheet spreadsheet, int rowNum, ACCountry country) {
        ConcurrentHashMap<String, AtomicInteger> counters = unknownPatternCounters.get(country);
        if (counters == null) {
            return rowNum;
        }

        List<String> patternList = sortMap(counters);

        HSSFRow row = spreadsheet.createRow(rowNum++);
        row.createCell(0).setCellValue("Unknown Pattern");
        row.createCell(1).setCellValue("Count");

        for (String pattern : patternList) {
            row = spreadsheet.createRow(rowNum++);
            row.createCell(0).setCellValue(pattern);
            row.createCell(1).setCellValue(counters.get(pattern).get());
        }

        return rowNum;
    }

    /**
     * Orders keys by count, highest first, from a snapshot of the entries, so {A=3, B=7} gives [B,
     * A]. Ties keep the map's iteration order, which ConcurrentHashMap leaves unspecified.
     */
    protected List<String> sortMap(ConcurrentHashMap<String, AtomicInteger> counters) {
        List<Map.Entry<String, AtomicInteger>> counterList = new ArrayList<Map.Entry<String, AtomicInteger>>(counters.entrySet());
        Collections.sort(counterList, new Comparator<Map.Entry<String, AtomicInteger>>() {
            @Override
            public int compare(Map.Entry<String, AtomicInteger> o1, Map.Entry<String, AtomicInteger> o2) {
                return o2.getValue().get() - o1.getValue().get();
            }
        });

        List<String> patternList = new ArrayList<String>();
        for (Map.Entry<String, AtomicInteger> entry: counterList) {
            patternList.add(entry.getKey());
        }
        return patternList;
    }

    /**
     * Countries that get a sheet, written in the set's iteration order.
     */
    protected abstract Set<ACCountry> getCountryList();
}

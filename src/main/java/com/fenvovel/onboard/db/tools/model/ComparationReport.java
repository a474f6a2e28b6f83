/*
 * Keeps counts for a database comparison run in static fields shared by the whole process: records
 * compared, records found inconsistent, and a per-category count keyed by ComparationFailed.
 * Callers bump the counters through the log methods while comparing. They then call printReport to
 * send the summary to the log, or writeReport to put the same text into a file. Nothing in this
 * class resets the counters, so every use in one JVM adds to the same totals.
 */
package com.fenvovel.onboard.db.tools.model;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ComparationReport {
    private static final Logger logger = Logger.getLogger(ComparationReport.class);

    public static int totalRecords;
    public static int totalInconsistencyRecords;
    /**
     * A category has an entry only after its first failure is logged, so categories never logged
     * are absent from the report rather than shown as 0.
     */
    public static Map<ComparationFailed, Integer> inconsistencyMap;

    public static Gson gson;

    static {
        totalRecords = 0;
        totalInconsistencyRecords = 0;
        inconsistencyMap = new HashMap<>();

        gson = new Gson();
    }

    public static int getTotalRecords() {
        return totalRecords;
    }

    public static void logRecord() {
        totalRecords++;
    }

    public static void logInconsistency() {
        totalInconsistencyRecords++;
    }

    /**
     * Reads the current count, treats a missing entry as 0, adds one and puts it back; e.g. the
     * first call stores 1 and the second 2. The four methods below repeat this for their own
     * category.
     */
    public static void logStreetNameInconsistency() {
        Integer countInteger = inconsistencyMap.get(ComparationFailed.STREET_NAME_FAILED);
        if (countInteger == null) {
            countInteger = 0;
        }
        countInteger += 1;
        inconsistencyMap.put(ComparationFailed.STREET_NAME_FAILED, countInteger);
    }

    public static void logAdminInfoInconsistency() {
        Integer countInteger = inconsistencyMap.get(ComparationFailed.ADMIN_INFO_FAILED);
        if (countInteger == null) {
            countInteger = 0;
        }
        countInteger += 1;
        inconsistencyMap.put(ComparationFailed.ADMIN_INFO_FAILED, countInteger);
    }

    public static void logAddressPointInconsistency() {
        Integer countInteger = inconsistencyMap.get(ComparationFailed.ADDRESS_POINT_FAILED);
        if (countInteger == null) {
            countInteger = 0;
        }
        countInteger += 1;
        inconsistencyMap.put(ComparationFailed.ADDRESS_POINT_FAILED, countInteger);
    }

    public static void logDoorRangeInconsistency() {
        Integer countInteger = inconsistencyMap.get(ComparationFailed.DOOR_RANGE_FAILED);
        if (countInteger == null) {
            countInteger = 0;
        }
        countInteger += 1;
        inconsistencyMap.put(ComparationFailed.DOOR_RANGE_FAILED, countInteger);
    }

    public static void logXstreetInconsistency() {
        Integer countInteger = inconsistencyMap.get(ComparationFailed.XSTREET_FAILED);
        if (countInteger == null) {
            countInteger = 0;
        }
        countInteger += 1;
        inconsistencyMap.put(ComparationFailed.XSTREET_FAILED, countInteger);
    }

    /**
     * Category lines follow HashMap iteration order, which is not fixed between runs.
     */
    public static void printReport() {
        logger.info("===========================================================================");
        logger.info("===========================================================================");
        logger.info("===========================================================================");
        logger.info("Compared " + totalRecords + " records from DB,");
        logger.info("Totally, " + totalInconsistencyRecords + " records are inconsistency");
        for (Map.Entry<ComparationFailed, Integer> entry : inconsistencyMap.entrySet()) {
            logger.info(entry.getKey().getDesc() + " : " + entry.getValue());
        }
    }

    /**
     * Writes the summary to Comparation_Report.txt inside the folder targetFile, creating that
     * folder and its parents when missing. Lines end with CRLF and match printReport's text.
     */
    public static void writeReport(String targetFile) {
        File file = new File(targetFile);
        if (!file.exists()) {
            file.mkdirs();
        }
        File reportFile = new File(targetFile + File.separator + "Comparation_Report.txt");
        // An existing report is deleted and recreated empty; if that fails, the error is only
        // logged and writing still goes ahead.
        if (reportFile.exists()) {
            try {
                FileUtils.forceDelete(reportFile);
                reportFile.createNewFile();
            } catch (Exception e) {
                logger.error("Failed to delete report before creating", e);
            }
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(reportFile);
            writer.write("===========================================================================\r\n");
            writer.write("===========================================================================\r\n");
            writer.write("===========================================================================\r\n");
            writer.write("Compared " + totalRecords + " records from DB,\r\n");
            writer.write("Totally, " + totalInconsistencyRecords + " records are inconsistency\r\n");
            for (Map.Entry<ComparationFailed, Integer> entry : inconsistencyMap.entrySet()) {
                writer.write(entry.getKey().getDesc() + " : " + entry.getValue() + "\r\n");
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            logger.error("Could not write info into " + reportFile.getAbsolutePath(), e);
        } finally {
            // Closing an already closed FileWriter has no effect, so this close matters only when
            // a write threw before the close in the try block.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("Could not close " + reportFile.getAbsolutePath(), e);
                }
            }
        }
    }
}

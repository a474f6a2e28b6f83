/*
 * Collapses one tab-separated entity file into summed frequencies and writes the result in sorted
 * order. merge checks that the source is readable, then mergeFile reads each line through
 * parseEntityData into a single reused EntityData. It adds each line's frequency to a map under a
 * key built from a precision-4 geohash of the coordinates plus the name, feature type, prestige
 * and state code. At the end it writes every key in lexicographic order, followed by its total.
 * Calling start() runs the merge on this thread; calling merge() runs it on the caller's thread.
 */
package com.fenvovel.onboard.index.knowledge.geodic.merge;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.MemoryUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class FileMerger extends Thread
{
    /**
     * Null or empty paths are rejected here, but whether the source exists and is readable is only
     * checked when merge runs.
     */
    public FileMerger(String srcFilePath, String destFilePath)
    {
        if (StringUtils.isEmpty(srcFilePath) || StringUtils.isEmpty(destFilePath))
        {
            throw new IllegalArgumentException("Invalid source file or destination file");
        }

        this.srcFilePath = srcFilePath;
        this.destFilePath = destFilePath;
    }

    public FileMerger(File srcFile, File destFile)
    {
        // Files are turned into absolute paths at construction, so a relative file is resolved
        // against the working directory at that moment.
        this(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
    }

    @Override
    public void run()
    {
        merge();
    }

    public void merge()
    {
        ensureSrcFile();

        String fileName = new File(srcFilePath).getName();

        // The id that is logged belongs to whichever thread runs merge: this thread after start(),
        // otherwise the caller.
        Thread currentThread = Thread.currentThread();
        Timer timer = new Timer("Merging file " + fileName + " - " + currentThread.getId());
        timer.start();
        SimpleLogger.log(getClass(), "PID: ", currentThread.getId(), " start merging ", fileName);

        mergeFile();

        timer.elapsed();
        SimpleLogger.log(getClass(), "PID: ", currentThread.getId(), " merging " + fileName + " is finished.");
    }

    private void ensureSrcFile()
    {
        File srcFile = new File(srcFilePath);
        if (srcFile.exists() && srcFile.canRead())
        {
            return;
        }

        throw new IllegalArgumentException("source data directory doens't exist");
    }

    /**
     * Fills entityData in place. Clearing it first means an empty or malformed line leaves key
     * null and freq 0, which isValid rejects, so the line is skipped.
     */
    private void parseEntityData(String line, EntityData entityData)
    {
        entityData.clear();

        if (StringUtils.isEmpty(line))
        {
            return;
        }

        // Line Format:
        // Name| Feature Type| Prestige| State Code| Latitude| Longitude| Frequency
        // EVIEW BANK | finance\atm | 0 | TN | 35.9970    | -86.0534   | 1
        String[] parts = StringUtils.split(line, '\t');
        // Commons-lang split treats adjacent tabs as one separator, so a line with an empty field
        // yields fewer than seven parts and is ignored.
        if (parts.length != 7)
        {
            return;
        }

        // A non-numeric latitude, longitude or frequency throws NumberFormatException, which ends
        // the whole merge.
        GeoPoint geoPoint = new GeoPoint(Double.valueOf(parts[4]), Double.valueOf(parts[5]));
        String geohash = GeohashHelper.getGeohash(geoPoint.getLat(), geoPoint.getLon(), 4);

        // Every column, including the last, is followed by a tab, so appending the frequency on
        // output yields six tab-separated columns. The exact coordinates are dropped, so entries
        // with equal name, type, prestige and state inside one geohash cell share a key.
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(geohash).append('\t');
        keyBuilder.append(parts[0]).append('\t');
        keyBuilder.append(parts[1]).append('\t');
        keyBuilder.append(parts[2]).append('\t');
        keyBuilder.append(parts[3]).append('\t');

        entityData.key = keyBuilder.toString();
        entityData.freq = Integer.valueOf(parts[6]);
    }

    private void mergeFile()
    {
        MemoryUtils.logMemoryUsage();

        LineReader lineReader = new LineReader(srcFilePath);

        Map<String, Integer> dataMap = new HashMap<>();
    
        EntityData entityData = new EntityData();
        int totalCount = 0;
        while (lineReader.hasNext())
        {
            parseEntityData(lineReader.next(), entityData);
            if (!entityData.isValid())
            {
                continue;
            }

            // For example, two lines in the same geohash cell with equal name, type, prestige and
            // state and frequencies 1 and 3 end up as one entry with 4.
            Integer freq = dataMap.get(entityData.key);
            if (freq == null)
            {
                dataMap.put(entityData.key, entityData.freq);
            }
            else
            {
                dataMap.put(entityData.key, freq + entityData.freq);
            }

            // Counts accepted lines, not distinct keys; the map size gives the distinct count.
            ++totalCount;
        }

        List<String> keyList = new ArrayList<>(dataMap.size());
        for (String key : dataMap.keySet())
        {
            keyList.add(key);
        }

        LogUtils.instance().log("MERGE FILE: " + srcFilePath + "=>", totalCount, " names loaded, "
            + keyList.size(), " names left");

        // Natural string order compares the geohash prefix first, so the output is grouped by
        // cell.
        Collections.sort(keyList);

        LineWriter lineWriter = new LineWriter(destFilePath);
        for (String key : keyList)
        {
            Integer freq = dataMap.get(key);

            StringBuilder lineBuilder = new StringBuilder();
            lineBuilder.append(key).append(freq);

            String line = lineBuilder.toString();
            lineWriter.write(line);
        }

        lineWriter.close();
        lineReader.close();

        MemoryUtils.logMemoryUsage();
    }

    public static void main(String[] args)
    {
        FileMerger fileMerger = new FileMerger(
                "/Users/builder/search/index/denali/na/17q1sp68/geodic/diclog/raw/brand/9q",
                "/Users/builder/tmp/9q");
        fileMerger.merge();
    }

    private class EntityData
    {
        String key;
        int freq;

        EntityData()
        {
        }

        void clear()
        {
            key = null;
            freq = 0;
        }

        /**
         * A well-formed line with frequency 0 counts as invalid and is dropped; negative
         * frequencies are kept.
         */
        boolean isValid()
        {
            return (!(key == null || freq == 0));
        }
    }

    private String srcFilePath;
    private String destFilePath;
}

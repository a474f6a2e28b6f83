/*
 * Runs the name collection stage. It reads POI, street and admin index data through DocReader
 * instances and feeds each document to the registered name collectors, which write raw name data
 * under the dictionary directory. collect must be the entry point, because it creates the
 * dicDirHelper used by checkRawData and cleanPreviousData. With skipCollection set, it only checks
 * that raw data already exists. Otherwise it prepares the log directory, builds the collectors,
 * runs the readers in the order POI, streets, admin, then calls process on each collector and logs
 * the elapsed time.
 */
package com.fenvovel.onboard.index.knowledge.geodic.collector;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.DocReader;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.IndexDirectoryParser;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class Collector {
    /**
     * Set in prepare and read in cleanup to compute the elapsed time.
     */
    private long start = 0;
    private BuilderArguments builderArguments;
    private NameCollector adminCollector;
    private NameCollector streetCollector;
    private NameCollector poiCollector;
    private IndexDirectoryParser indexDirParser;
    private DicDirectoryHelper dicDirHelper;

    public Collector(BuilderArguments builderArguments) {
        this.builderArguments = builderArguments;
    }

    private void prepare() {
        start = System.currentTimeMillis();
        indexDirParser = new IndexDirectoryParser(builderArguments.getIndexDir());
        // Each collector loads the job config and opens its writer pools in its constructor.
        adminCollector = new AdminNameCollector(builderArguments);
        streetCollector = new StreetNameCollector(builderArguments);
        poiCollector = new PoiNameCollector(builderArguments);
    }

    private void checkRawData(){
        String rawDataPath = dicDirHelper.getRawDataPath();
        File file = new File(rawDataPath);
        // Throwing here stops a skip-collection run that has no raw data directory to reuse.
        if (file.exists() && file.isDirectory()) {
            String dataSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(file));
            SimpleLogger.log(this.getClass(), "Raw data exists, data size is " + dataSize);
        } else {
            throw new IllegalArgumentException("Raw data path " + rawDataPath + " doesn't exist or is not directory, can't skip collection stage.");
        }
    }

    private void cleanPreviousData() {
        String logDir = dicDirHelper.getLogDir();
        File logDirFile = new File(logDir);
        // An existing log directory is moved aside only in debug or skip-cleanup runs; otherwise
        // it is left as is, and ensureDirExist guarantees the directory exists.
        if (logDirFile.exists() && (builderArguments.isDebugMode() || builderArguments.skipCleanup())) {
            backupDicLog();
        }
        DicDirectoryHelper.ensureDirExist(logDir);
    }

    private void backupDicLog() {
        long freeSpace = new File(dicDirHelper.getGeodicDirPath()).getUsableSpace();
        File logDirFile = new File(dicDirHelper.getLogDir());
        long dirSize = FileUtils.sizeOfDirectory(logDirFile);
        // The backup only happens if usable space exceeds ten times the log size; for example, a 2
        // GB log needs more than 20 GB free, and otherwise the old logs stay in place.
        if (freeSpace > dirSize * 10) {
            Date date = new Date();
            String timestamp = new Timestamp(date.getTime()).toString();
            // The backup path is the log path with Timestamp.toString appended, in the form
            // yyyy-mm-dd hh:mm:ss.fffffffff, so the name contains a space and colons.
            String logDirBackupDir = dicDirHelper.getLogDir() + timestamp;
            File backupDir = new File(logDirBackupDir);
            try {
                FileUtils.moveDirectory(logDirFile, backupDir);
            } catch (IOException e) {
                // A failed move is logged, and collection continues with the old log directory in
                // place.
                SimpleLogger.log(this.getClass(), "Backup log failed, message: ", e.getMessage());
            }
        }
    }

    public void collect() {
        dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
        if (builderArguments.skipCollection()) {
            checkRawData();
            return;
        }
        cleanPreviousData();
        prepare();
        collectName();
        cleanup();
    }

    private void collectName() {
        if (builderArguments.skipCollection()) {
            return;
        }

        SimpleLogger.log(this.getClass(), "start collecting entity names ...");
        // The POI reader feeds all three collectors. Street readers feed the admin and street
        // collectors, and the admin reader feeds only the admin collector.
        DocReader reader = new DocReader(indexDirParser.getPoiDataPath(), Tag.BRAND, builderArguments.getRecords2ProcessByPercentage());
        reader.registerCollector(poiCollector);
        reader.registerCollector(adminCollector);
        reader.registerCollector(streetCollector);
        reader.setCountries(builderArguments.getCountrySet());
        reader.run();

        // One reader runs per street data path, each restricted to the same country set.
        for (String dataPath : indexDirParser.getStreetDataPaths()) {
            reader = new DocReader(dataPath, Tag.ADDRESS, builderArguments.getRecords2ProcessByPercentage());
            reader.registerCollector(adminCollector);
            reader.registerCollector(streetCollector);
            reader.setCountries(builderArguments.getCountrySet());
            reader.run();
        }

        reader = new DocReader(indexDirParser.getAdminDataPath(), Tag.ADMIN, builderArguments.getRecords2ProcessByPercentage());
        reader.registerCollector(adminCollector);
        reader.setCountries(builderArguments.getCountrySet());
        reader.run();

        // Release resource
        adminCollector.process();
        poiCollector.process();
        streetCollector.process();
    }

    private void cleanup() {
        long delta = System.currentTimeMillis() - start;
        // Integer division truncates; for example, 125999 ms is logged as 125 seconds.
        long seconds = delta / 1000;
        SimpleLogger.log(this.getClass(), "collecing names cost " + String.valueOf(seconds) + " seconds");
    }

    /**
     * Builds the arguments by hand and runs collection for a fixed program, region and index
     * directory.
     */
    public static void main(String[] args) {
        BuilderArguments arg = new BuilderArguments();
        arg.setRegion("NA");
        arg.setProgram("DENALI");
        arg.setIndexDir("/Users/sampleuser/search/index/denali/na/17q1sp68");
        new Collector(arg).collect();
    }
}

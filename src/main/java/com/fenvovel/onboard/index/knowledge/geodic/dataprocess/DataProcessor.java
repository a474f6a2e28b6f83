/*
 * Runs the dictionary data-processing stage for one index directory. If skipping is requested, it
 * only verifies earlier output. Otherwise it clears the output directories and runs one
 * EntityNameProcessor per entity tag found under the merged data directory. Every path comes from
 * a DicDirectoryHelper built from the index directory, so that directory must be set on the
 * arguments before construction.
 */
package com.fenvovel.onboard.index.knowledge.geodic.dataprocess;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DataProcessor {

    private BuilderArguments builderArguments;

    private DicDirectoryHelper dicDirHelper;

    /**
     * The helper is created once here from the current index directory, so the arguments must
     * carry it already.
     */
    public DataProcessor(BuilderArguments builderArguments) {
        this.builderArguments = builderArguments;
        this.dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
    }

    public void process() {
        SimpleLogger.log(getClass(), "Begin data processing");
        // Skipping checks only the global and top directories; local and salvage are not checked.
        if(builderArguments.skipProcessing()){
            SimpleLogger.log(getClass(), "Check if all data exist");
            checkData();
            return;
        }
        // Deletes and recreates the output directories so earlier results don't mix with this run.
        ensureDir();
        // Tags are read only after the output directories are cleared, and each tag's processor
        // finishes before the next one starts, so runs are strictly sequential.
        List<Tag> versed = getSupportedTags();
        for (Tag tag : versed) {
            EntityNameProcessor processor = new EntityNameProcessor(builderArguments, tag);
            SimpleLogger.log(getClass(), "Start processing ", tag.toString(), " names");
            processor.process();
            SimpleLogger.log(getClass(), tag.toString(), " name processing is finished");
        }
    }

    /**
     * Throws IllegalArgumentException when the merged directory is missing or is a plain file.
     * Only subdirectories that DicDirectoryHelper accepts as entity-name directories become tags,
     * so an empty merged directory yields an empty list and process does no work.
     */
    private List<Tag> getSupportedTags() {
        List<Tag> tags = new ArrayList<>();
        String mergedDataPath = dicDirHelper.getMergedDataPath();
        File mergedDir = new File(mergedDataPath);
        if (!mergedDir.exists() || !mergedDir.isDirectory()) {
            throw new IllegalArgumentException("Merged data directory doesn't exist or is not directory");
        }
        // Tags come from subdirectory names, in whatever order listFiles returns them.
        for (File dir : mergedDir.listFiles()) {
            if (DicDirectoryHelper.isValidEntityNameDir(dir)) {
                tags.add(Tag.fromString(dir.getName()));
            }
        }
        return tags;
    }

    /**
     * Throws IllegalArgumentException at the first missing directory. Sizes are only logged, so an
     * existing but empty directory still passes, with a size of "0 bytes".
     */
    private void checkData() {
        String globalDataPath = dicDirHelper.getGlobalDataPath();
        File globalDir = new File(globalDataPath);
        if (!globalDir.exists() || !globalDir.isDirectory()) {
            throw new IllegalArgumentException("No global data, can't skip data processing stage.");
        }
        // Commons IO truncates to whole units, so 1536000 bytes displays as "1 MB".
        String globalSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(globalDir));
        SimpleLogger.log(getClass(),"global data exists, data size is " + globalSize);

        String topDataPath = dicDirHelper.getTopDataPath();
        File topDir = new File(topDataPath);
        if (!topDir.exists() || !topDir.isDirectory()) {
            throw new IllegalArgumentException("No global data, can't skip data processing stage.");
        }
        String topSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(topDir));
        SimpleLogger.log(getClass(),"top data exists, data size is " + topSize);
    }

    /**
     * All four output directories are reset, including local and salvage, which checkData does not
     * verify.
     */
    private void ensureDir(){
        ensureDir(dicDirHelper.getGlobalDataPath());
        ensureDir(dicDirHelper.getTopDataPath());
        ensureDir(dicDirHelper.getLocalDataPath());
        ensureDir(dicDirHelper.getSalvageDataPath());
    }

    /**
     * An existing directory is removed recursively with its contents, then recreated. A missing
     * one is simply created, along with any missing parents.
     */
    private void ensureDir(String path){
        File dir = new File(path);
        if(dir.exists()){
            try {
                // A failed delete stops processing, so old files cannot remain.
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                throw new IllegalStateException("Can't delete output directory " + path, e);
            }
        }
        dir.mkdirs();
    }

    /**
     * The command-line arguments are ignored. Every setting except the index directory keeps its
     * BuilderArguments default, including the skip-processing flag.
     */
    public static void main(String[] args) {
        BuilderArguments arguments = new BuilderArguments();

        arguments.setIndexDir("/Users/example-user/search/index/denali/eu/17q1sp70");

        DicDirectoryHelper directoryHelper = new DicDirectoryHelper(arguments.getIndexDir());
        // Logging is pointed at the index's log directory before any processing logs.
        LogUtils.instance().init(directoryHelper.getLogDir());
        DataProcessor dataProcessor = new DataProcessor(arguments);
        dataProcessor.process();
    }
}

/*
 * Deletes the dictionary log directory that DicDirectoryHelper derives from the index directory,
 * unless the builder arguments ask to skip cleanup. A failed delete is logged and its stack trace
 * printed, and the method then returns normally.
 */
package com.fenvovel.onboard.index.knowledge.geodic.clean;

import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Cleaner includes clean rules for our geodic pipeline.
 */
public class Cleaner {
    private BuilderArguments arguments;
    private DicDirectoryHelper dicDirHelper;

    public Cleaner(BuilderArguments arguments) {
        this.arguments = arguments;
        this.dicDirHelper = new DicDirectoryHelper(arguments.getIndexDir());
    }

    public void clean() {
        // With skipCleanup set, nothing is removed, so the log directory is kept; Collector backs
        // it up in the same mode.
        if (arguments.skipCleanup()) {
            return;
        }

        // delete the dictionary log directory
        String dictionaryLogPath = dicDirHelper.getLogDir();
        File directory = new File(dictionaryLogPath);
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            SimpleLogger.log(this.getClass(), "Deleting dictionary log is failed");
            e.printStackTrace();
        }
        SimpleLogger.log(this.getClass(), "Dictionary log directory is deleted");
    }

}

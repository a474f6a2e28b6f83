/*
 * Produces the merged dictionary data for an index directory. merge first builds the
 * DicDirectoryHelper that every private step relies on. If skipping is requested, it only verifies
 * that merged output exists. Otherwise scanSourceDir collects the entity files of each valid
 * raw-data subdirectory into sourceFileMap, ensureDestDir wipes and recreates the merged-data
 * directory, and each source file is handed to a FileMerger. Each result is written under a
 * subdirectory named after the lowercased encoded tag, with the same file name as the source.
 */
package com.fenvovel.onboard.index.knowledge.geodic.merge;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.MemoryUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class Merger
{
    public Merger(BuilderArguments builderArguments)
    {
        this.builderArguments = builderArguments;
        sourceFileMap = new HashMap<>();
    }

    public void merge()
    {
        // Created here rather than in the constructor, so every other method is only usable after
        // merge has started.
        dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());

        // In skip mode, checkMergedData throws when no merged directory exists; otherwise the
        // existing data is left untouched and nothing is merged.
        if (builderArguments.skipMerge())
        {
            checkMergedData();
            return;
        }

        scanSourceDir();
        ensureDestDir();

        // HashMap iteration order is unspecified, so the order in which tags are processed may
        // vary between runs.
        for (Tag entityNameTag : sourceFileMap.keySet())
        {
            File destEntryNameDir = getDestEntityNameDir(entityNameTag);
            List<File> sourceFiles = sourceFileMap.get(entityNameTag);
            for (File sourceFile : sourceFiles)
            {
                String fileName = sourceFile.getName();
                File destFile = new File(DicDirectoryHelper.join(destEntryNameDir.getAbsolutePath(), fileName));

                FileMerger fileMerger = new FileMerger(sourceFile, destFile);
                // Calls merge directly instead of start, so files are merged one at a time on the
                // current thread, and an exception from any file stops the remaining ones.
                fileMerger.merge();

                MemoryUtils.logMemoryUsage();
            }
        }
    }

    /**
     * If encode returns "Brand", the output goes to a "brand" subdirectory of the merged-data
     * path. mkdirs also creates any missing parents.
     */
    private File getDestEntityNameDir(Tag tag)
    {
        String destEntityNameDirPath = DicDirectoryHelper.join(dicDirHelper.getMergedDataPath(),
                tag.encode().toLowerCase(Locale.ROOT));
        File destEntityNameDir = new File(destEntityNameDirPath);
        if (destEntityNameDir.exists())
        {
            destEntityNameDir.delete();
        }
        destEntityNameDir.mkdirs();

        return destEntityNameDir;
    }

    private void checkMergedData()
    {
        String destDirPath = dicDirHelper.getMergedDataPath();
        File destDir = new File(destDirPath);
        if (destDir.exists() && destDir.isDirectory())
        {
            // Only the total size is logged; the contents of the merged data are not checked.
            long dataSize = FileUtils.sizeOfDirectory(destDir);
            String dataSizeString = FileUtils.byteCountToDisplaySize(dataSize);
            SimpleLogger.log(getClass(), "Merged data exists, data size is " + dataSizeString);

            return;
        }

        throw new IllegalArgumentException("No merged data, can't skip merge stage");
    }

    private void scanSourceDir()
    {
        String rawDataPath = dicDirHelper.getRawDataPath();
        File sourceDir = new File(rawDataPath);
        if (!(sourceDir.exists() && sourceDir.isDirectory()))
        {
            throw new IllegalArgumentException("Raw data directory doesn't exist or is not directory");
        }

        File[] entityNameDirs = sourceDir.listFiles();
        for (File entityNameDir : entityNameDirs)
        {
            // Entries rejected by DicDirectoryHelper, and directories without entity files, are
            // left out, so every list in the map is non-empty.
            if (!DicDirectoryHelper.isValidEntityNameDir(entityNameDir))
            {
                continue;
            }

            Tag entityNameTag = Tag.fromString(entityNameDir.getName());
            List<File> entityNameFiles = DicDirectoryHelper.getEntityNameFiles(entityNameDir);
            if (entityNameFiles.isEmpty())
            {
                continue;
            }

            // If two directory names give the same Tag, the later one replaces the earlier list.
            sourceFileMap.put(entityNameTag, entityNameFiles);
        }

        // Fails when no usable input was found, so an empty merge never wipes the output
        // directory.
        if (sourceFileMap.isEmpty())
        {
            throw new IllegalArgumentException("No entity name file exist in raw data directory");
        }
    }

    private void ensureDestDir()
    {
        String destDirPath = dicDirHelper.getMergedDataPath();
        File destDir = new File(destDirPath);
        // Clears all merged output before merging, so no files from an earlier run remain. A
        // failed deletion stops the merge.
        if (destDir.exists())
        {
            try
            {
                FileUtils.deleteDirectory(destDir);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Can't delete output directory " + destDirPath, e);
            }
        }

        destDir.mkdirs();
    }

    public static void main(String[] args)
    {
        BuilderArguments builderArguments = new BuilderArguments();
        builderArguments.setIndexDir("/Users/builder/search/index/denali/eu/17q1sp70");

        DicDirectoryHelper dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
        // Sets up the LogUtils output directory before merging, because FileMerger reports its
        // counts through LogUtils.
        LogUtils.instance().init(dicDirHelper.getLogDir());

        Merger merger = new Merger(builderArguments);
        merger.merge();
    }

    private BuilderArguments builderArguments;
    private DicDirectoryHelper dicDirHelper;

    /**
     * Filled only by scanSourceDir and read by merge; it maps each entity-name tag to its
     * non-empty list of source files.
     */
    private Map<Tag, List<File>> sourceFileMap;
}

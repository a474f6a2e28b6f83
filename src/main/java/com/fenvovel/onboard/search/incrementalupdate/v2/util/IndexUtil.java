/*
 * Moves a Lucene index folder's data files into a "base" subfolder and then links them back with
 * "ln -s". createBaseIndex first commits BASE_INDEX_PATH through writeUserData and reads it back
 * with readUserData. Only if the value matches does moveBaseFiles relocate every file except
 * segment, si and gen files. symlink later walks the folder tree, linking base files back into the
 * index folder and adding name links for state folders under "street". I/O failures are printed to
 * stderr rather than thrown, so callers get no error signal.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.codecs.fenvovel.v2.FenvovelSearchCodec;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Utility class for the operations needed in index
 *
 */
public class IndexUtil
{
    /**
     * Subfolder that receives the moved data files; it is also the last part of the stored
     * BASE_INDEX_PATH value and the prefix of every base link target.
     */
    public static final String BASE_INDEX_FOLDER = "base";
    public static final String FILE_EXT_SI = "si";
    /**
     * Matched as a name prefix rather than an extension, so files such as "segments_2" stay at the
     * top level.
     */
    public static final String FILE_EXT_SEGMENT = "segment";
    public static final String FILE_EXT_GEN = "gen";

    /**
     * Records the base folder in the commit data, then moves the data files into it, only once the
     * record reads back. The commit runs first so that its new segments file is written at the top
     * level and stays there. Does nothing if the path is not a directory.
     */
    public static void createBaseIndex(
            String indexPath)
    {
        File indexFolder = new File(indexPath);
        if (indexFolder.isDirectory())
        {
            String baseIndexFolder = baseIndexFolder(indexPath);
            writeUserData(indexPath, baseIndexFolder);
            // readUserData returns null when the read fails, and equals(null) is false, so no
            // files move unless the commit is confirmed on disk.
            if (baseIndexFolder.equals(readUserData(indexPath, "BASE_INDEX_PATH")))
            {
                moveBaseFiles(indexPath);
            }
        }
    }

    /**
     * Stores the same default value as createBaseIndex, but moves no files.
     */
    public static void writeUserData(
            String indexPath)
    {
        writeUserData(indexPath, baseIndexFolder(indexPath));
    }

    /**
     * The value stored under BASE_INDEX_PATH, relative to the index folder's parent. For indexPath
     * "/data/idx" it is "idx/base", using the platform separator.
     */
    private static String baseIndexFolder(
            String indexPath)
    {
        return new File(indexPath).getName()
                + File.separator + BASE_INDEX_FOLDER;
    }

    /**
     * Opens an IndexWriter on the folder, sets BASE_INDEX_PATH = value as the only commit user
     * data entry, and commits, so the new segments file carries the entry.
     */
    public static void writeUserData(
            String indexPath,
            String value)
    {
        Directory dir = null;
        IndexWriter writer = null;
        try
        {
            dir = FSDirectory.open(new File(indexPath));
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45,
                                                             new KeywordAnalyzer());
            config.setCodec(new FenvovelSearchCodec());

            writer = new IndexWriter(dir, config);
            Map<String, String> userData = new HashMap<String, String>();
            userData.put("BASE_INDEX_PATH", value);
            writer.setCommitData(userData);
            writer.commit();
        }
        catch (IOException e)
        {
            // The failure is only logged, which is why createBaseIndex reads the value back before
            // moving anything.
            System.err.println("create base index folder failed." + e.getMessage());
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }

                if (dir != null)
                {
                    dir.close();
                }
            }
            catch (IOException e)
            {

            }

        }
    }

    /**
     * Reads the latest commit's segments file and returns the user data value for key, or null if
     * the key is absent or the read fails.
     */
    public static String readUserData(
            String indexPath,
            String key)
    {
        Directory dir = null;
        String value = null;
        try
        {
            dir = FSDirectory.open(new File(indexPath));
            SegmentInfos si = new SegmentInfos();
            si.read(dir);
            Map<String, String> data = si.getUserData();
            // Prints the whole user data map, not just the requested key.
            System.err.println("the base index folder is: " + data);
            value = data.get(key);
        }
        catch (IOException e)
        {
            System.err.println("read base index folder failed." + e.getMessage());
        }
        finally
        {
            try
            {
                if (dir != null)
                {
                    dir.close();
                }
            }
            catch (IOException e)
            {

            }
        }
        return value;
    }

    /**
     * Move every file except segments, si & gen files into base folder
     *
     */
    public static void moveBaseFiles(
            String indexPath)
    {
        try
        {

            // With indexPath "/data/idx" this is "/data/idx/base"; it is created when missing.
            File basePath = new File(indexPath, BASE_INDEX_FOLDER);
            File metaPath = new File(indexPath);
            if (!basePath.exists())
            {
                basePath.mkdirs();
            }
            // fileFilter keeps only regular files whose absolute and canonical paths match, so
            // subfolders (base included) and symlinked files are never moved.
            File[] files = metaPath.listFiles(PathUtil.fileFilter);
            for (File file : files)
            {
                // Example: "_0.cfs" moves, while "_0.si", "segments_2" and "segments.gen" stay at
                // the top level.
                if (!FilenameUtils.isExtension(file.getName(), IndexUtil.FILE_EXT_SI)
                        && !FilenameUtils.isExtension(file.getName(), IndexUtil.FILE_EXT_GEN)
                        && !FilenameUtils.getName(file.getName()).startsWith(IndexUtil.FILE_EXT_SEGMENT))
                {
                    // The true flag lets the call create basePath if it is still missing.
                    FileUtils.moveFileToDirectory(file, basePath, true);
                }
            }
        }
        catch (IOException e)
        {
            System.err.println("move the base index files into base folder failed."
                    + e.getMessage());
        }
    }

    /**
     * Walks the real subfolders of indexPath. Any folder other than a non-empty base folder is
     * recursed into and then gets name links for its state folders. A non-empty base folder
     * instead has each entry linked into indexPath.
     */
    public static void symlink(
            File indexPath)
    {
        try
        {

            // dirFilter skips symlinked folders, so links made on an earlier pass are not walked
            // again.
            File[] files = indexPath.listFiles(PathUtil.dirFilter);
            for (File file : files)
            {
                // An empty base folder takes the incremental branch rather than the linking
                // branch.
                if (!BASE_INDEX_FOLDER.equals(file.getName())
                        || file.list().length == 0)
                {
                    // incremental folder, use soft link
                    symlink(file);
                    // symlinkFilter only passes folders whose parent is named "street", so this
                    // loop yields entries only when file itself is a "street" folder.
                    File[] folders = file.listFiles(PathUtil.symlinkFilter);
                    for (File path : folders)
                    {
                        // Runs "ln -s <code> <street folder>/<first full name, lowercased>". The
                        // relative target makes the link resolve inside the same street folder.
                        String country = path.getParentFile().getParentFile().getName();
                        String state = path.getName();
                        SpaceInfo spaceInfo = SpaceInfoUtil.getInstance().getSpaceInfoWithSpaceCode(country,
                                                                                                    state);
                        // Example: for file ".../XY/street" and path ".../XY/street/AB" with first
                        // full name "Alpha", the link is ".../XY/street/alpha" pointing to "AB".
                        String link = file.getAbsolutePath()
                                + File.separator
                                + spaceInfo.getFullNames().get(0).toLowerCase();
                        runCommand(new String[] {"ln", "-s", path.getName(), link});
                    }

                }
                else
                {
                    // link every base file into the index folder
                    File[] indices = file.listFiles();
                    for (File index : indices)
                    {
                        // The target is relative, so it resolves from indexPath: link "idx/_0.cfs"
                        // points to "base/_0.cfs".
                        String target = BASE_INDEX_FOLDER + File.separator
                                + index.getName();
                        String link = indexPath.getAbsolutePath()
                                + File.separator + index.getName();
                        runCommand(new String[] {"ln", "-s", target, link});
                    }

                }
            }
        }
        catch (IOException e)
        {
            // An IOException from any command ends the whole walk, so the remaining links are not
            // created.
            System.err.println("create soft link failed!");
        }

    }

    /**
     * Logs the command, its arguments joined by spaces, to stderr, then runs it and waits for it.
     */
    private static void runCommand(
            String[] command) throws IOException
    {
        System.err.println(String.join(" ", command));
        Process process = Runtime.getRuntime().exec(command);
        try
        {
            // A non-zero exit status is only logged, and the walk goes on.
            if (process.waitFor() != 0)
            {
                System.err.println("command failed: " + Arrays.toString(command));
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers can still see the interrupt after it is
            // turned into an IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for command");
        }
        finally
        {
            // Closes all three process streams so their OS handles are released once the command
            // ends.
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
        }
    }
}

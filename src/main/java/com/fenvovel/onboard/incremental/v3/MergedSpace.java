/*
 * Collects the spaces, the current index path and the delta index paths that make up one merged
 * incremental index, and lets callers iterate over the spaces. Delta index paths feed the two
 * delete-list methods, which look for a file named DELETE_FILE inside each path. The
 * deltaIndexFiles list is only stored and returned. All three lists are created empty in the
 * constructor, and the getters hand out those same lists, so a caller that changes a returned list
 * changes this object.
 */
package com.fenvovel.onboard.incremental.v3;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.incremental.SpaceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class MergedSpace implements Iterable<SpaceInfo>
{
    public static final String DELETE_FILE = "IncrementalDeleteList";

    private List<SpaceInfo> spaces;
    private String currentIndexPath;
    private List<String> deltaIndexPaths;
    private List<String[]> deltaIndexFiles;

    public MergedSpace()
    {
        spaces = new ArrayList<SpaceInfo>();
        deltaIndexPaths = new ArrayList<String>();
        deltaIndexFiles = new ArrayList<String[]>();
    }

    public void addSpaces(SpaceInfo spaceInfo)
    {
        this.spaces.add(spaceInfo);
    }

    public String getCurrentIndexPath()
    {
        return currentIndexPath;
    }

    public void setCurrentIndexPath(String currentIndexPath)
    {
        this.currentIndexPath = currentIndexPath;
    }

    public void addDeltaIndexPath(String indexPath)
    {
        this.deltaIndexPaths.add(indexPath);
    }

    public List<String> getDeltaIndexPaths()
    {
        return deltaIndexPaths;
    }

    public void addDeltaIndexFiles(String[] parentFolder)
    {
        deltaIndexFiles.add(parentFolder);
    }

    public List<String[]> getDeltaIndexFiles()
    {
        return deltaIndexFiles;
    }

    /**
     * Upper-cases the argument with the root locale and returns true at the first space whose code
     * contains it. A null argument throws NullPointerException, but only when at least one space
     * is present.
     */
    public boolean contains(String spaceCode)
    {
        for (SpaceInfo space : this)
        {
            if (space.getSpaceCode().contains(spaceCode.toUpperCase(Locale.ROOT)))
            {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public Set<String> getMergedIncrementalDeleteList() {
        // Reads every line of each existing delete file into one set, so an entry listed in
        // several deltas appears once. A file that fails to read is logged and skipped, and the
        // lines already taken from other files are kept.
        Set<String> delUids = new HashSet<String>();
        if(deltaIndexPaths != null){
            for (String indexPath : deltaIndexPaths){
                File deleteFile = new File(indexPath,DELETE_FILE);
                if(deleteFile.exists()){
                    try {
                        for(String line : FileUtils.readLines(deleteFile)){
                            delUids.add(line);
                        }
                    } catch (IOException e) {
                        SearchLogger.error(e,"Error, merge the ["+deleteFile.getAbsolutePath()+"] failed!");
                    }
                }
            }
        }
        return delUids;
    }

    /**
     * Returns the delete files themselves, not their contents. Paths without such a file are left
     * out, so the set is empty when no delta path has one.
     */
    public Set<File> getMergedIncrementalDeleteFileList()
    {
        Set<File> delFiles = new HashSet<File>();
        if (deltaIndexPaths != null)
        {
            for (String indexPath : deltaIndexPaths)
            {
                File deleteFile = new File(indexPath, DELETE_FILE);
                if (deleteFile.exists())
                {
                    delFiles.add(deleteFile);
                }
            }
        }
        return delFiles;
    }

    @Override
    public Iterator<SpaceInfo> iterator()
    {
        return spaces.iterator();
    }

    @Override
    public String toString()
    {
        // Gives, for example, "[A B ]" for codes A and B, with a space after each code, and "[]"
        // when there are no spaces.
        StringBuilder sb = new StringBuilder(256);
        sb.append("[");
        for (SpaceInfo spaceInfo : this)
        {
            sb.append(spaceInfo.getSpaceCode()).append(" ");
        }
        sb.append("]");
        return sb.toString();
    }
}

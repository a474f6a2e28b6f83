/*
 * Shared FileFilter instances used when listing index and data folders. Most of them reject any
 * entry whose absolute and canonical paths differ, which drops symlinks and paths reached through
 * them. They also turn an IOException from canonicalization into a rejection. symlinkFilter also
 * looks up SpaceInfo to decide which state folders still need a name link.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import com.fenvovel.onboard.search.incrementalupdate.v2.SpaceInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class PathUtil
{
    public static final String FOLDER_ADMIN = "admin";
    
    public static final String FOLDER_STREET = "street";
    
    /**
     * Accepts regular, non-linked entries only; IndexUtil uses it to choose which files move into
     * base.
     */
    public static FileFilter fileFilter = new FileFilter()
    {
        
        @Override
        public boolean accept(File file)
        {
            try
            {
                return !file.isDirectory()
                        && file.getAbsolutePath().equals( file.getCanonicalPath() );
            }
            catch ( IOException e )
            {
                return false;
            }
        }
    };

    /**
     * Accepts real folders only, so symlinked folders are not walked.
     */
    public static FileFilter dirFilter = new FileFilter()
    {

        @Override
        public boolean accept(File file)
        {
            try
            {
                return file.isDirectory()
                        && file.getAbsolutePath().equals( file.getCanonicalPath() );
            }
            catch ( IOException e )
            {
                return false;
            }
        }

    };

    /**
     * Like dirFilter, but also drops a folder named "admin" in any letter case.
     */
    public static FileFilter countryFilter = new FileFilter()
    {

        @Override
        public boolean accept(File file)
        {
            try
            {
                return file.isDirectory()
                        && !StringUtils.equalsIgnoreCase( file.getName(),
                                                          FOLDER_ADMIN )
                        && file.getAbsolutePath().equals( file.getCanonicalPath() );
            }
            catch ( IOException e )
            {
                return false;
            }
        }

    };

    /**
     * Has no canonical check, so linked entries pass: any directory, or any file whose name starts
     * with "_".
     */
    public static FileFilter indexFileFilter = new FileFilter()
    {

        @Override
        public boolean accept(File file)
        {
            return (file.isFile() && file.getName().startsWith( "_" ))
                    || file.isDirectory();
        }

    };

    /**
     * Accepts a real folder directly under a "street" folder. The grandparent's name is the
     * country code and the folder's name is the state code, and the folder passes only when its
     * name differs from the first full name.
     */
    public static FileFilter symlinkFilter = new FileFilter()
    {

        @Override
        public boolean accept(File file)
        {
            try
            {
                if ( !file.isDirectory()
                        || !file.getAbsolutePath().equals( file.getCanonicalPath() )
                        || !FOLDER_STREET.equals( file.getParentFile().getName() ) )
                {
                    return false;
                }
                String country = file.getParentFile()
                        .getParentFile()
                        .getName();
                String state = file.getName();
                SpaceInfo spaceInfo = SpaceInfoUtil.getInstance()
                        .getSpaceInfoWithSpaceCode( country, state );
                // Compares case-insensitively: a folder "ab" with first full name "Alpha" passes,
                // while a folder named "ALPHA" does not.
                return state.equalsIgnoreCase( spaceInfo.getFullNames()
                        .get( 0 ) ) ? false : true;
            }
            catch ( IOException e )
            {
                return false;
            }
        }
    };
}

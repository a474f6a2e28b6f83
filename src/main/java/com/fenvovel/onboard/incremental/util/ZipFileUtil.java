/*
 * Zips and unzips single files and directories, writing each result next to its source and copying
 * data in 10 KB chunks. zipFile stores one entry named after the file, and unzipFile writes back
 * only the first entry of an archive. zipDir stores top-level files under their bare names and
 * passes subfolders to zipSubFolder, which names entries by their path relative to the zipped
 * folder. unzipDir extracts every entry into a folder named after the archive, skips entries whose
 * canonical path leaves that folder, and writes each file through unzipSubFileNIO. IOExceptions
 * are rethrown wrapped with a message, and failures while closing streams are ignored.
 */
package com.fenvovel.onboard.incremental.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This util class zips the single file and directory,
 * unzips the single file and directory.
 *
 */
public class ZipFileUtil
{
    
    public static final String ZIP_EXT = ".zip";
    
    /**
     * Copy buffer size: 10,240 bytes.
     */
    private static final int LEN = 10 * 1024;
    
    /**
     * <pre>
     * Compress the file into a ".zip" file next to it.
     *  
     * @param file
     * @return
     * @throws IOException
     */
    public static File zipFile(File file)
            throws IOException
    {
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        // "a.txt" becomes "a.txt.zip" in the same folder, and an existing file of that name is
        // overwritten. A file with no parent resolves the archive against the working directory.
        File zipFile = new File(file.getParentFile(), file.getName() + ZIP_EXT);
        try {
            fis = new FileInputStream(file);
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zos.putNextEntry(new ZipEntry(file.getName()));
            byte[] buf = new byte[LEN];
            int nLen = 0;
            while ((nLen = fis.read(buf, 0, LEN)) != -1) {
                zos.write(buf, 0, nLen);
                zos.flush();
            }
        }
        catch (IOException e) {
            throw new IOException("zip file failed.", e);
        }
        finally {
            try {
                if (null != fis) {
                    fis.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
            try {
                if (null != zos) {
                    zos.finish();
                    zos.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
        return zipFile;
    }
    
    /**
     * Unzip the given zipFile, like: 12.txt.zip -> 12.txt
     *  
     * @param zipFile - with ".zip"
     * @return
     * @throws IOException
     */
    public static File unzipFile(File zipFile)
            throws IOException
    {
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        // "12.txt.zip" gives "12.txt".
        String fileName = getOriFileName(zipFile.getName());
        try {
            // The output file is created before the archive is opened, so it exists even if
            // opening the archive fails.
            fos = new FileOutputStream(new File(zipFile.getParentFile(), fileName));
            zis = new ZipInputStream(new FileInputStream(zipFile));
            // Only the first entry is read, and any later entries are ignored. An archive with no
            // entries leaves read returning -1 at once, so the output is an empty file.
            zis.getNextEntry();
            byte[] buf = new byte[LEN];
            int nLen = 0;
            while ((nLen = zis.read(buf, 0, LEN)) != -1) {
                fos.write(buf, 0, nLen);
                fos.flush();
            }
        }
        catch (IOException e) {
            throw new IOException("unzip file failed.", e);
        }
        finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
            try {
                if (null != zis) {
                    zis.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
        return new File(zipFile.getParentFile(), fileName);
    }
    
    /**
     * 
     * <pre>
     * zip the folder, NOT include the root folder, that is, 
     * for the files in the *dir* folder, zip the subfiles in the *dir.zip* file.
     *  
     * @param dir
     * @return
     * @throws IOException
     */
    public static File zipDir(File dir)
            throws IOException
    {
        // The archive is written beside the folder as "<name>.zip". dir must be a readable
        // directory, because listFiles returns null for anything else.
        File zipFile = new File(dir.getParentFile(), dir.getName() + ZIP_EXT);
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buf = new byte[LEN];
            int nLen = 0;
            FileInputStream fis = null;
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    // zip rule: for subfolder, get the subfile list, and zip it
                    zipSubFolder(dir, file, zos);
                }
                else {
                    // zip rule: for files, zip file directly
                    fis = new FileInputStream(file);
                    try {
                        // Top-level files use bare names. Subfolders add entries only for their
                        // files, so empty folders are not stored.
                        zos.putNextEntry(new ZipEntry(file.getName()));
                        while ((nLen = fis.read(buf)) != -1) {
                            zos.write(buf, 0, nLen);
                            zos.flush();
                        }
                    }
                    finally {
                        fis.close();
                    }
                }
            }
        }
        catch (IOException e) {
            throw new IOException("zip the folder [" + dir.getAbsolutePath() + "] failed.", e);
        }
        finally {
            try {
                if (null != zos) {
                    zos.finish();
                    zos.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
        return zipFile;
    }
    
    private static void zipSubFolder(File parent, File dir, ZipOutputStream zos)
            throws IOException
    {
        try {
            int nLen = 0;
            byte[] buf = new byte[LEN];
            FileInputStream fis = null;
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    zipSubFolder(parent, file, zos);
                }
                else {
                    fis = new FileInputStream(file);
                    try {
                        // Entry names are relative to the zipped folder, using the platform
                        // separator: for root /a/dir, the file /a/dir/sub/x.txt becomes
                        // "sub/x.txt".
                        zos.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(
                                parent.getAbsolutePath().length() + 1)));
                        while ((nLen = fis.read(buf)) != -1) {
                            zos.write(buf, 0, nLen);
                            zos.flush();
                        }
                    }
                    finally {
                        fis.close();
                    }
                }
            }
        }
        catch (IOException e) {
            throw new IOException("zip the subfolder [" + parent.getAbsolutePath() + "] failed.", e);
        }
    }
    
    /**
     * 
     * <pre>
     * unzip the zip file into a folder named after it without ".zip"
     *  
     * @param zipFile
     * @return
     * @throws IOException
     */
    public static File unzipDir(File zipFile)
            throws IOException
    {
        ZipInputStream zis = null;
        // The target folder is the archive name without ".zip". mkdir creates only that last
        // level, which is enough because its parent is the archive's own folder.
        File dir = new File(zipFile.getParentFile(), getOriFileName(zipFile.getName()));
        if (!dir.exists()) {
            dir.mkdir();
        }
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // skip entries that would land outside the target folder
                if (!new File(dir, name).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    new File(dir, name).mkdir();
                    continue;
                }
                else {
                    // All missing parent folders are created.
                    if (!new File(dir, name).getParentFile().exists()) {
                        new File(dir, name).getParentFile().mkdirs();
                    }
                    // Entries are read in sequence, and this call consumes the current entry until
                    // its end before getNextEntry moves on.
                    unzipSubFileNIO(dir, name, zis);
                }
            }
            zis.close();
        }
        catch (IOException e) {
            throw new IOException("unzip the folder [" + zipFile.getAbsolutePath() + "] failed.", e);
        }
        finally {
            try {
                if (null != zis) {
                    zis.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
        return dir;
    }
    
    /**
     * Buffered copy of the current entry into parent/name, stopping when the entry's read returns
     * -1.
     */
    private static void unzipSubFile(File parent, String name, ZipInputStream zis)
            throws IOException
    {
        BufferedOutputStream bos = null;
        
        try {
            bos = new BufferedOutputStream(new FileOutputStream(new File(parent, name)));
            byte[] buf = new byte[LEN];
            int n = 0;
            while ((n = zis.read(buf)) != -1) {
                bos.write(buf, 0, n);
                bos.flush();
            }
        }
        catch (IOException e) {
            throw new IOException("unzip the file [" + name + "] from zip folder failed.", e);
        }
        finally {
            try {
                if (null != bos) {
                    bos.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
    }
    
    private static void unzipSubFileNIO_v2(File parent, String name, ZipInputStream zis)
            throws IOException
    {
        FileChannel fcout = null;
        
        try {
            fcout = new FileOutputStream(new File(parent, name)).getChannel();
            byte[] buf = new byte[LEN];
            ByteBuffer bBuffer = ByteBuffer.allocate(LEN);
            while (zis.read(buf) != -1 || bBuffer.position() > 0) {
                bBuffer = ByteBuffer.wrap(buf, 0, buf.length);
                bBuffer.flip();
                fcout.write(bBuffer);
                bBuffer.compact();
            }
        }
        catch (IOException e) {
            throw new IOException("unzip the file [" + name + "] from zip folder failed.", e);
        }
        finally {
            try {
                if (null != fcout) {
                    fcout.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * Copies the current entry through a file channel, writing exactly the n bytes each read
     * returns.
     */
    private static void unzipSubFileNIO(File parent, String name, ZipInputStream zis)
            throws IOException
    {
        FileChannel fcout = null;
        
        try {
            fcout = new FileOutputStream(new File(parent, name)).getChannel();
            byte[] buf = new byte[LEN];
            int n = 0;
            while ((n = zis.read(buf)) != -1) {
                fcout.write(ByteBuffer.wrap(buf, 0, n));
            }
        }
        catch (IOException e) {
            throw new IOException("unzip the file [" + name + "] from zip folder failed.", e);
        }
        finally {
            try {
                if (null != fcout) {
                    fcout.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * 
     * <pre>
     * 
     * @param fileName
     * @return - fileName without .zip Ext
     */
    private static String getOriFileName(String fileName)
    {
        // Cuts at the last ".zip" anywhere in the name, not only at the end: "a.zip.bak" gives
        // "a", and names without it are returned unchanged.
        if (!fileName.contains(ZIP_EXT)) {
            return fileName;
        }
        else {
            return fileName.substring(0, fileName.lastIndexOf(ZIP_EXT));
        }
    }
    
}

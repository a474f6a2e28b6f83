package org.apache.lucene.codecs.unified;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.CompoundFileDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.TrackingDirectoryWrapper;
import org.apache.lucene.util.Version;

/**
 * Codec utility for reading and writing user data of {@link CompoundFileDirectory}
 * or {@link FSDirectory} based indexes; converts stored paths to the
 * platform's file separator.
 */
public class CodecUtil
{
    public final static String CODEC_VER = "CODEC_VER";
    public final static String RELATIVE_PATH = "RELATIVE_PATH";
    public final static String BASE_INDEX_PATH = "BASE_INDEX_PATH";

    public final static String FOLDER_META = "meta";
    public final static String FOLDER_BASE = "base";

    public final static String FILE_EXT_SI = "si";
    public final static String FILE_EXT_SEGMENT = "segments_";
    public final static String FILE_EXT_GEN = "gen";
    public final static String FILE_EXT_ORG = "org";

    /**
     * setClassAssertionStatus only affects classes not yet initialized, so this must run before
     * IndexWriter and SegmentInfo are first initialized.
     */
    static void turnoffAssertion() 
    {
        // Disable assertions in IndexWriter and SegmentInfo
        IndexWriter.class.getClassLoader().setClassAssertionStatus(IndexWriter.class.getName(), false);  
        SegmentInfo.class.getClassLoader().setClassAssertionStatus(SegmentInfo.class.getName(), false);  
    }

    public static void writeUserData(Analyzer analyzer, String indexPath,
            String key, String value) 
    {
        writeUserData(analyzer, indexPath, key, value, null);
    }

    public static void writeUserData(Analyzer analyzer, String indexPath,
            String key, String value, String relativePath) 
    {
        writeUserData(analyzer, indexPath, key, value, relativePath, false);
    }

    /**
     * Commits the latest commit's user data again with one entry added or replaced, using
     * FenvovelSearchCodec configured for indexPath. With enableSegmentPrefix the key is stored as
     * "<segments file name>.<key>", e.g. "segments_3.CODEC_VER". An IOException is logged, not
     * thrown.
     */
    public static void writeUserData(Analyzer analyzer, String indexPath,
            String key, String value, String relativePath, boolean enableSegmentPrefix) 
    {
        turnoffAssertion();

        Directory dir = null;
        IndexWriter writer = null;

        try
        {
            dir = FSDirectory.open(new File(indexPath));

            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, analyzer);
            FenvovelSearchCodec codec = new FenvovelSearchCodec();
            codec.config(indexPath, relativePath);

            config.setCodec(codec);
            writer = new IndexWriter(dir, config);

            SegmentInfos si = new SegmentInfos();
            si.read(dir);

            // The whole existing map is committed again, so entries other than key are kept.
            Map<String, String> userData = si.getUserData();
            if (enableSegmentPrefix)
            {
                String siPrefix = si.getNextSegmentFileName();
                userData.put(siPrefix + "." + key, value);
            }
            else
                userData.put(key, value);

            writer.setCommitData(userData);
            writer.commit();
        }
        catch (IOException e)
        {
            System.err.println("[Codec] write user data into SegmentInfo failed. " + e.getMessage());
        }
        finally
        {
            // Undoes codec.config for this path on every exit, including failures.
            FenvovelSearchCodec.deconfig(indexPath);
            try
            {
                // The writer is closed before the directory it writes to.
                if (writer != null)
                    writer.close();
                if (dir != null)
                    dir.close();
            }
            catch (IOException ioe){}
        }

        return;
    }

    /**
     * On a read failure this returns an empty map rather than null.
     */
    public static Map<String, String> getUserData(Directory dir)
    {
        try
        {
            SegmentInfos si = new SegmentInfos();
            si.read(dir);

            return si.getUserData();
        }
        catch (IOException ioe)
        {
            System.out.println("[Codec] get all user data from SegmentInfo failed.");
            return new HashMap<String, String>();
        }
    }

    public static String readUserData(Directory dir, String key)
    {
        return readUserData(dir, key, false);
    }

    /**
     * Only the directory kinds listed below are resolved to a file path. Any other Directory
     * returns null without reading.
     */
    public static String readUserData(Directory dir, String key, boolean enableSegmentPrefix)
    {
        String retVal = null;
        try
        {
            File path = null;
            // The wrapped directory is cast to FSDirectory. If it is something else, the cast
            // throws and the catch below returns null.
            if (dir instanceof CompoundFileDirectory)
                path = ((FSDirectory) ((CompoundFileDirectory) dir).getDirectory()).getDirectory();
            else if (dir instanceof TrackingDirectoryWrapper)
                path = ((FSDirectory) ((TrackingDirectoryWrapper) dir).getDelegate()).getDirectory();
            else if (dir instanceof NIOFSDirectory)
                path = ((NIOFSDirectory) dir).getDirectory();
            else if (dir instanceof FSDirectory)
                path = ((FSDirectory) dir).getDirectory();

            if (path != null)
            {
                // Is the user data already in the cache?
                retVal = CodecCache.getInstance().getUserData(path.getAbsolutePath() + "." + key);
                if (retVal == null)
                {
                    // Information not in cache then search into disk-based index
                    if (path.listFiles(segmentFilter).length > 0)
                    {
                        // The commit is read from the folder itself: a compound file holds
                        // none, and Lucene refuses one read through a writer's tracking wrapper.
                        SegmentInfos si = new SegmentInfos();
                        si.read(dir instanceof CompoundFileDirectory ? ((CompoundFileDirectory) dir).getDirectory()
                                : dir instanceof TrackingDirectoryWrapper ? ((TrackingDirectoryWrapper) dir).getDelegate() : dir);

                        Map<String, String> data = si.getUserData();
                        if (enableSegmentPrefix)
                        {
                            String siPrefix = si.getSegmentsFileName();
                            retVal = data.get(siPrefix + "." + key);
                        }
                        else
                            retVal = data.get(key);

                        // Cache it
                        CodecCache.getInstance().addUserData(path.getAbsolutePath() + "." + key, retVal);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("[Codec] read user data from SegmentInfo failed. " + e.getMessage());
        }

        return retVal;
    }

    public static String retrieveIndexBaseFolder(Directory dir)
    {
        return retrieveIndexBaseFolder(dir, false);
    }

    /**
     * With a class the key is "<SimpleName>.CODEC_VER", e.g. "FenvovelSearchCodec.CODEC_VER". A
     * null class uses plain "CODEC_VER".
     */
    public static String retrieveCodecVer(Class<?> clazz, Directory dir, boolean enableSegmentPrefix)
    {
        String key = CODEC_VER;
        if (clazz != null)
            key = clazz.getSimpleName() + "." + CODEC_VER;

        return covertFileSeparator(readUserData(dir, key, enableSegmentPrefix));
    }

    public static String retrieveIndexBaseFolder(Directory dir, boolean enableSegmentPrefix)
    {
        return covertFileSeparator(readUserData(dir, BASE_INDEX_PATH, enableSegmentPrefix));
    }

    public static String retrieveRelativePath(Directory dir)
    {
        return retrieveRelativePath(dir, false);
    }

    public static String retrieveRelativePath(Directory dir, boolean enableSegmentPrefix)
    {
        return covertFileSeparator(readUserData(dir, RELATIVE_PATH, enableSegmentPrefix));
    }

    /**
     * Convert ('/', '\\') to File.separator
     * @param path
     * @return
     */
    public static String covertFileSeparator(String path)
    {
        if (path != null)
        {
            // Both slash kinds map to the platform separator, e.g. on Unix "a\b/c" becomes
            // "a/b/c".
            path = path.replace('/', File.separatorChar);
            path = path.replace('\\', File.separatorChar);
        }

        return path;
    }

    /**
     * Builds the fully qualified name of a class in the package of the given codec version.
     */
    public static String getClassPackage(String codecVer, String className)
    {
        // Locale.ROOT keeps the lowercasing independent of the default locale. For example, "V2"
        // and "Foo" give "<FenvovelCodec package>.v2.Foo". codecVer must be non-null.
        return FenvovelCodec.class.getPackage().getName() + "." + codecVer.toLowerCase(Locale.ROOT) + "." + className;
    }

    /**
     * Returns the name of the first segment written with {@link FenvovelSearchCodec}, or null.
     */
    public static String getBaseSegmentInfoName(SegmentInfos si)
    {
        // Returns null for a null si or when no segment uses FenvovelSearchCodec.
        if (si != null)
        {
            Iterator<SegmentInfoPerCommit> iterator = si.iterator();
            while(iterator.hasNext())
            {
                String name = getBaseSegmentInfoName(iterator.next());
                if (name != null)
                    return name;
            }
        }

        return null;
    }

    public static String getBaseSegmentInfoName(SegmentInfoPerCommit info)
    {
        // instanceof also accepts subclasses of FenvovelSearchCodec.
        if (info != null && info.info.getCodec() instanceof FenvovelSearchCodec)
            return info.info.name;

        return null;
    }

    /**
     * Filter for segment information files.
     */
    private static FileFilter segmentFilter = new FileFilter()
    {
        @Override
        public boolean accept(File file)
        {
            try
            {
                // Substring match: "segments_2" is accepted, "segments.gen" is not.
                return file.isFile() && file.getName().contains(FILE_EXT_SEGMENT);
            }
            catch (Exception e)
            {
                return false;
            }
        }
    };
}

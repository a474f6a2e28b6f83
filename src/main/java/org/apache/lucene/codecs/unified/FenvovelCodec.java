package org.apache.lucene.codecs.unified;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.store.CompoundFileDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.TrackingDirectoryWrapper;

/**
 * Base of the codecs that keep the big, never changing part of an index (the base index) in a
 * folder of its own, apart from the delta segments that incremental updates add.
 * <p>
 * The commit user data of an index tells where the base lives: BASE_INDEX_PATH names the folder,
 * relative to the index root path (see {@link #getIndexRootPath(Directory)}). The formats of
 * each codec version (packages v2 to v5 next to this class) read that data and redirect their
 * files. Subclasses set the format fields in their constructors, wrapping the formats of
 * {@link #delegate}.
 * </p>
 */
public abstract class FenvovelCodec extends FilterCodec
{
    /**
     * The versions of the redirecting formats. The name, lowercased, is the package of the
     * version's format classes (see {@link CodecUtil#getClassPackage(String, String)}).
     */
    public enum CodecVer
    {
        v2, v3, v4, v5
    }

    /**
     * Used when neither the index, its configuration nor metainfo.properties names a version. Its
     * stored fields format ("CompressingStoredFieldsFormat", high compression, 16 KB chunks) is
     * the one the other codecs named CompressedStoredFieldCodec write, so an index they wrote,
     * which names no version, opens under this name too.
     */
    public static final CodecVer DEFAULT_CODEC_VER = CodecVer.v3;

    /**
     * Index paths set by {@link #config(String, String)} mapped to their root paths. Static, so
     * the codec that Lucene builds by name when it reads a segment sees them too.
     */
    private static final Map<String, String> rootPaths = new ConcurrentHashMap<String, String>();

    protected FieldInfosFormat fieldInfosFormat;
    protected DocValuesFormat docValuesFormat;
    protected NormsFormat normsFormat;
    protected PostingsFormat postingsFormat;
    protected StoredFieldsFormat storedFieldsFormat;
    protected TermVectorsFormat termVectorsFormat;

    protected FenvovelCodec(String name, Codec delegate)
    {
        super(name, delegate);
    }

    /**
     * Sets the root path of the index at indexPath until {@link #deconfig(String)}: while the
     * user data that would tell it is being written, the formats resolve the base folder under
     * this path.
     */
    public void config(String indexPath, String rootPath)
    {
        if (indexPath != null && rootPath != null)
            rootPaths.put(canonicalPath(new File(indexPath)), rootPath);
    }

    /**
     * Drops the root path {@link #config(String, String)} set for indexPath.
     */
    public static void deconfig(String indexPath)
    {
        if (indexPath != null)
            rootPaths.remove(canonicalPath(new File(indexPath)));
    }

    /**
     * The folder the base folder (BASE_INDEX_PATH) is resolved under: the path configured for the
     * index; else, when the index has a RELATIVE_PATH, that path if absolute, or the parent of the
     * folder the relative path stands in (a work copy's, inside the root it was copied from)
     * joined with the parent of the relative path; else the parent of the index directory. Null
     * when the directory is no file system directory.
     */
    public String getIndexRootPath(Directory dir)
    {
        File path = getPath(dir);
        if (path == null)
            return null;

        String indexPath = canonicalPath(path);
        String configured = rootPaths.get(indexPath);
        if (configured != null)
            return configured;

        String relativePath = CodecUtil.retrieveRelativePath(dir);
        if (relativePath != null && !relativePath.isEmpty())
        {
            File relative = new File(relativePath);
            if (relative.isAbsolute())
                return relative.getPath();

            if (indexPath.endsWith(relativePath))
            {
                String root = new File(indexPath.substring(0, indexPath.length() - relativePath.length())).getParent();
                String folder = relative.getParent();
                return folder == null ? root : new File(root, folder).getPath();
            }
        }

        return path.getAbsoluteFile().getParent();
    }

    /**
     * The base folder (BASE_INDEX_PATH) of the index in dir for the named segment: the base
     * segments lie in that folder; any other segment (a delta's own, added since) is null, read and
     * written in dir itself.
     */
    public String retrieveIndexBaseFolder(Directory dir, String segmentName, boolean enableSegmentPrefix)
    {
        String baseFolder = CodecUtil.retrieveIndexBaseFolder(dir, enableSegmentPrefix);
        if (baseFolder == null || baseFolder.isEmpty())
            return baseFolder;
        String[] files = new File(getIndexRootPath(dir), baseFolder).list();
        for (String file : files == null ? new String[0] : files)
            if (IndexFileNames.parseSegmentName(file).equals(segmentName))
                return baseFolder;
        return null;
    }

    /**
     * The version of the formats that read and write the index in dir: the one stored in the
     * commit user data under "&lt;codec class simple name&gt;.CODEC_VER"; else the one the codec
     * configuration (resource "lucene/&lt;codec class name&gt;") gives for the program, region,
     * quarter and phase of the nearest metainfo.properties above the index; else
     * {@link #DEFAULT_CODEC_VER}. The answer is cached per index path.
     */
    public String retrieveCodecVersion(Directory dir)
    {
        File path = getPath(dir);
        String key = path == null ? null : canonicalPath(path);

        if (key != null)
        {
            String cached = CodecCache.getInstance().getCodecVer(key);
            if (cached != null)
                return cached;
        }

        String ver = CodecUtil.retrieveCodecVer(getClass(), dir, false);
        if (ver == null && path != null)
            ver = retrieveConfiguredVersion(path);
        if (ver == null)
            ver = DEFAULT_CODEC_VER.name();

        if (key != null)
            CodecCache.getInstance().addCodecVer(key, ver);

        return ver;
    }

    private String retrieveConfiguredVersion(File indexPath)
    {
        Class<?> clazz = getClass();
        if (FenvovelCodec.class.getClassLoader().getResource("lucene/" + clazz.getCanonicalName()) == null)
            return null;

        for (File folder = indexPath.getAbsoluteFile(); folder != null; folder = folder.getParentFile())
        {
            File file = new File(folder, MetaInfo.METAINFO_FILE);
            if (file.isFile())
            {
                try
                {
                    MetaInfo metaInfo = new MetaInfo(file);
                    return CodecConfig.getInstance(clazz).getVersion(clazz, metaInfo.getProgram(),
                            metaInfo.getRegion(), metaInfo.getQuarter(), metaInfo.getPhase());
                }
                catch (Exception e)
                {
                    System.err.println("[Codec] " + e.getMessage());
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * The file system folder of dir, looking through compound file and tracking wrappers.
     */
    static File getPath(Directory dir)
    {
        if (dir instanceof CompoundFileDirectory)
            return getPath(((CompoundFileDirectory) dir).getDirectory());
        if (dir instanceof TrackingDirectoryWrapper)
            return getPath(((TrackingDirectoryWrapper) dir).getDelegate());
        if (dir instanceof FSDirectory)
            return ((FSDirectory) dir).getDirectory();

        return null;
    }

    private static String canonicalPath(File file)
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (Exception e)
        {
            return file.getAbsolutePath();
        }
    }

    @Override
    public FieldInfosFormat fieldInfosFormat()
    {
        return fieldInfosFormat != null ? fieldInfosFormat : delegate.fieldInfosFormat();
    }

    @Override
    public DocValuesFormat docValuesFormat()
    {
        return docValuesFormat != null ? docValuesFormat : delegate.docValuesFormat();
    }

    @Override
    public NormsFormat normsFormat()
    {
        return normsFormat != null ? normsFormat : delegate.normsFormat();
    }

    @Override
    public PostingsFormat postingsFormat()
    {
        return postingsFormat != null ? postingsFormat : delegate.postingsFormat();
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat()
    {
        return storedFieldsFormat != null ? storedFieldsFormat : delegate.storedFieldsFormat();
    }

    @Override
    public TermVectorsFormat termVectorsFormat()
    {
        return termVectorsFormat != null ? termVectorsFormat : delegate.termVectorsFormat();
    }
}

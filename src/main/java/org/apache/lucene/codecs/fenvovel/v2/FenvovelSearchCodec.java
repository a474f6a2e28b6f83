package org.apache.lucene.codecs.fenvovel.v2;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.CompoundFileDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.TrackingDirectoryWrapper;

/**
 * This reads FENVOVEL specific meta-information from {@link SegmentInfos#getUserData()}
 * and redirects the wrapped formats to the base index folder it names.
 * User must add meta-information to index before passing on to this Codec.
 */
public class FenvovelSearchCodec extends FilterCodec {

    public final static String RELATIVE_PATH = "RELATIVE_PATH";
    public final static String BASE_INDEX_PATH = "BASE_INDEX_PATH";

    /**
     * Static, so the last path given to any constructor applies to every instance. It is used only
     * when the commit has no RELATIVE_PATH.
     */
    private static String basePath;
    
    /**
     * Field initializers run after the super constructor, so delegate is already the Lucene45Codec
     * here.
     */
    FieldInfosFormat fieldInfosFormat = new FenvovelFieldInfosFormat(delegate.fieldInfosFormat());
    DocValuesFormat docValuesFormat = new FenvovelDocValuesFormat(delegate.docValuesFormat());
    NormsFormat normsFormat = new FenvovelNormsFormat(delegate.normsFormat());
    PostingsFormat postingsFormat = new FenvovelPostingFormat(delegate.postingsFormat());
    StoredFieldsFormat storedFieldsFormat = new FenvovelStoredFieldsFormat(delegate.storedFieldsFormat());
    TermVectorsFormat termVectorsFormat = new FenvovelTermVectorsFormat(delegate.termVectorsFormat());

    public FenvovelSearchCodec() throws IOException {
        super("FenvovelSearchCodec", new Lucene45Codec());
    }
    
    public FenvovelSearchCodec(String basePath) throws IOException{
        this();
        FenvovelSearchCodec.basePath = basePath;
    }
    
    @Override
    public final FieldInfosFormat fieldInfosFormat() {
        return fieldInfosFormat;
    }

    @Override
    public DocValuesFormat docValuesFormat() {
        return docValuesFormat;
    }

    @Override
    public NormsFormat normsFormat() {
        return normsFormat;
    }

    @Override
    public PostingsFormat postingsFormat() {
        return postingsFormat;
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        return storedFieldsFormat;
    }

    @Override
    public TermVectorsFormat termVectorsFormat() {
        return termVectorsFormat;
    }

    /**
     * Retrieve the value of {@link FenvovelSearchCodec#BASE_INDEX_PATH} from the commit user data of the directory.
     *
     * @param dir {@link FSDirectory}
     * @return null if no key found.
     */
    public static String retrieveBaseIndexFolder(Directory dir) {
        String path = null;
        SegmentInfos si;
        Map<String, String> userData;
        try {
            // Reads the newest segments file from disk on every call. Any IOException, such as no
            // commit yet, is swallowed and gives null.
            si = new SegmentInfos();
            si.read(folder(dir));
            userData = si.getUserData();
            if (userData != null) {
                // A missing key stays null. A present value gets the platform separator.
                path = covertFileSeparator(userData.get(BASE_INDEX_PATH));
            }
        } catch (IOException ex) {
            // return null
        }
        return path;
    }

    /**
     * Retrieve the value of {@link FenvovelSearchCodec#RELATIVE_PATH} from the commit user data of the directory.
     *
     * @param dir {@link FSDirectory}
     * @return null if no key found.
     */
    public static String retrieveRelativePath(Directory dir) {
        String path = null;
        SegmentInfos si;
        Map<String, String> userData;
        try {
            si = new SegmentInfos();
            si.read(folder(dir));
            userData = si.getUserData();
            if (userData != null) {
                path = covertFileSeparator(userData.get(RELATIVE_PATH));
            }
        } catch (IOException ex) {
            // return null
        }
        return path;
    }
    
    /**
     * The directory of the index folder itself, which holds the commit: a compound file holds
     * none, and Lucene refuses one read through a writer's tracking wrapper.
     */
    private static Directory folder(Directory dir) {
        return dir instanceof CompoundFileDirectory ? folder(((CompoundFileDirectory) dir).getDirectory())
                : dir instanceof TrackingDirectoryWrapper ? folder(((TrackingDirectoryWrapper) dir).getDelegate()) : dir;
    }

    /**
     * Both slash kinds become File.separatorChar: "a/b\\c" becomes "a/b/c" on Unix and "a\\b\\c"
     * on Windows.
     */
    private static String covertFileSeparator(String path){
        if (path != null) {
            path = path.replace('/', File.separatorChar);
            path = path.replace('\\', File.separatorChar);
        }
        return path;
    }
    
    /**
     * Order of precedence: RELATIVE_PATH from the commit, then the static base path, then the
     * parent of the directory. Any exception, including a directory that is not an FSDirectory,
     * gives null.
     */
    public static String  getParentDir(Directory dir) {
        try {
            String relativePath = retrieveRelativePath(dir);
            if (relativePath != null) {
                //remove relative path, get parent and append relative.parent
                String path = ((FSDirectory) folder(dir)).getDirectory().getCanonicalPath();
                // Example: canonical path "/data/idx/a/b" with relative "a/b" is cut to
                // "/data/idx/". Its parent "/data" is joined with "a", the parent of the relative
                // path, giving "/data/a".
                if (path.endsWith(relativePath)) {
                    // remove relative path
                    path = path.substring(0, path.length() - relativePath.length());
                    String folder = new File(relativePath).getParent();
                    if (folder == null) {
                        folder = "";
                    }
                    // get parent and relative.parent
                    return new File(new File(path).getParent(), folder).getCanonicalPath();
                }
                // RELATIVE_PATH is set, but the directory path does not end with it.
                return null;
            } else if(basePath != null){
                // use the configured base path
                return basePath;
            }else {
                //user didn't set any properties. Hence get parent of input dir.
                return ((FSDirectory) folder(dir)).getDirectory().getParent();
            }

        } catch (Exception e) {
            return null;
        }
    }
}

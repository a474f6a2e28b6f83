/*
 * Helpers for a Lucene index folder on disk. Two deprecated methods open the index, copy the user
 * data map from the latest commit, add one entry and commit the map back through a fresh
 * IndexWriter using the Fenvovel search codec at CURRENT_CODEC_VER; a third reads one entry back.
 * moveBaseFiles moves the index data files into a "base" subfolder and leaves the segments, .si
 * and .gen files in place. Every method catches IOException and only prints or logs it, so callers
 * get no exception for it.
 */
package com.fenvovel.onboard.index.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.codecs.unified.FenvovelSearchCodec;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndexUtil {
    private static final Logger logger = Logger.getLogger(LuceneIndexUtil.class);
    /**
     * Name of the subfolder that moveBaseFiles fills and whose relative path writeUserData
     * records.
     */
    public static final String BASE_INDEX_FOLDER = "base";

    public static final String FILE_EXT_SI = "si";
    public static final String FILE_EXT_SEGMENT = "segment";
    public static final String FILE_EXT_GEN = "gen";
    /**
     * Passed to FenvovelSearchCodec by both writers and stored by name in writeCodecVer.
     */
    public static final FenvovelCodec.CodecVer CURRENT_CODEC_VER = FenvovelCodec.CodecVer.v4;

    /**
     * Records BASE_INDEX_PATH as the index folder's own name, then the separator, then "base"; for
     * "/data/idx" on Unix the value is "idx/base". The folder needs an existing commit, since
     * SegmentInfos.read fails otherwise, and that failure is only printed and logged.
     */
    @Deprecated
    public static void writeUserData(String luceneIndexPath) {
        Directory dir = null;
        IndexWriter indexWriter = null;
        try {
            dir = FSDirectory.open(new File(luceneIndexPath));
            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(dir);
            Map<String, String> userData = segmentInfos.getUserData();
            if(userData == null) {
                userData = new HashMap<String, String>();
            }
            userData.put("BASE_INDEX_PATH", new File(luceneIndexPath).getName() + File.separator + BASE_INDEX_FOLDER);

            // No documents are added, so the analyzer only completes the config; the commit is
            // there to store the user data map.
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
            config.setCodec(new FenvovelSearchCodec(CURRENT_CODEC_VER));
            indexWriter = new IndexWriter(dir, config);
            // The whole map is handed over, so entries from the latest commit are carried into the
            // new one next to the added key.
            indexWriter.setCommitData(userData);
            indexWriter.commit();
            indexWriter.close();
        }catch(IOException e) {
            System.err.println("create base index folder failed." + e.getMessage());
            logger.error(e.getMessage(), e);
        }finally {
            try {
                if(dir != null)
                    dir.close();
                if(indexWriter != null)
                    indexWriter.close();
            }catch(IOException e2) {
            }
        }
    }


    /**
     * Same steps as writeUserData, but the added entry holds the codec version name, so that
     * version is stored with the commit.
     */
    @Deprecated
    public static void writeCodecVer(String luceneIndexPath) {
        Directory dir = null;
        IndexWriter indexWriter = null;
        try {
            dir = FSDirectory.open(new File(luceneIndexPath));
            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(dir);
            Map<String, String> userData = segmentInfos.getUserData();
            if(userData == null) {
                userData = new HashMap<String, String>();
            }
            // The key is "FenvovelSearchCodec.CODEC_VER" and the value is the enum name, here "v4".
            userData.put(FenvovelSearchCodec.class.getSimpleName() + "." + "CODEC_VER", CURRENT_CODEC_VER.name());

            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new KeywordAnalyzer());
            config.setCodec(new FenvovelSearchCodec(CURRENT_CODEC_VER));
            indexWriter = new IndexWriter(dir, config);
            indexWriter.setCommitData(userData);
            indexWriter.commit();
            indexWriter.close();
        }catch(IOException e) {
            System.err.println("create base index folder failed." + e.getMessage());
            logger.error(e.getMessage(), e);
        }finally {
            try {
                if(dir != null)
                    dir.close();
                if(indexWriter != null)
                    indexWriter.close();
            }catch(IOException e2) {
            }
        }
    }


    /**
     * Returns the value under propName in the latest commit's user data, or null when the key is
     * absent or reading the index fails; on success the whole map is printed to standard error.
     */
    @Deprecated
    public static String readUserData(String luceneIndexPath, String propName) {
        Directory dir = null;
        try {
            dir = FSDirectory.open(new File(luceneIndexPath));
            SegmentInfos segmentInfos = new SegmentInfos();
            segmentInfos.read(dir);
            Map<String, String> userData = segmentInfos.getUserData();
            System.err.println("the base index folder is: " + userData);
            return userData.get(propName);
        }catch(IOException e) {
            System.err.println("read base index folder failed." + e.getMessage());
        }finally {
            try {
                if(dir != null) dir.close();
            }catch(IOException e2) {
            }
        }
        return null;
    }


    /**
     * Also keeps the base folder itself, and any other subfolder, out of the move in
     * moveBaseFiles.
     */
    private static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            //如果底下还有文件夹，不希望move文件夹
            return !file.isDirectory();
        }
    };


    /**
     * Creates <index>/base if needed, then moves each plain file of the index folder into it,
     * except names ending in .si or .gen and names starting with "segment". For example "_0.cfs"
     * is moved, while "_0.si", "segments_3" and "segments.gen" stay. The try wraps the whole loop,
     * so the first failed move stops the remaining files from being moved.
     */
    public static void moveBaseFiles(String luceneIndexPath) {
        try {
            File destDir = new File(luceneIndexPath, BASE_INDEX_FOLDER);
            File srcDir = new File(luceneIndexPath);
            if(!destDir.exists()) {
                destDir.mkdirs();
            }
            for(File f : srcDir.listFiles(fileFilter)) {
                //"si" "gen" "segment"不能move
                if(FilenameUtils.isExtension(f.getName(), FILE_EXT_SI)
                        || FilenameUtils.isExtension(f.getName(), FILE_EXT_GEN)
                        || FilenameUtils.getName(f.getName()).startsWith(FILE_EXT_SEGMENT)) {
                    continue;
                }

                // The true flag lets the call create destDir if it is missing; the exists check
                // after it removes any source file the move left behind.
                FileUtils.moveFileToDirectory(f, destDir, true);
                if(f.exists()) {
                    FileUtils.forceDelete(f);
                }
            }
        }catch(IOException e) {
            System.err.println("move the base index files into base folder failed." + e.getMessage());
            logger.error(e.getMessage(), e);
        }

    }

}

/*
 * Builds a spell-check index from the terms of one field of an existing Lucene index. A reader on
 * the source index feeds a LuceneDictionary to a UnifiedIndexWriter over the emptied target
 * directory, and every opened resource is closed afterwards, whether or not the build succeeds.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

public class SpellCheckIndexer {
    /**
     * Builds a spell-check index at newDir from every term of the TAGS field of the index at
     * origDir.
     */
    public static void buildIndex(String origDir, String newDir) throws IOException {
        System.out.println("    build spell check index...");
        File newDirFile = new File(newDir);
        File origFile = new File(origDir);
        // Any previous content of newDir is removed, so each run starts from an empty directory.
        FileUtils.deleteDirectory(newDirFile);
        FSDirectory dir = FSDirectory.open(newDirFile);
        FSDirectory origDirectory = null;
        DirectoryReader reader = null;
        // These start as null so the finally block can tell which of them were actually opened
        // before a failure.
        UnifiedIndexWriter indexWriter = null;
        try {
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new ExactAnalyzer());
            indexWriter = new UnifiedIndexWriter(dir, config, true);
            origDirectory = FSDirectory.open(origFile);
            reader = DirectoryReader.open(origDirectory);
            LuceneDictionary dictionary = new LuceneDictionary(reader, "TAGS");
            indexWriter.indexDictionary(dictionary, true);
        } finally {
            // The nested finally still closes the reader and both directories if closing the
            // writer throws, and IOUtils.close skips entries that are still null.
            try {
                if (indexWriter != null) {
                    indexWriter.close();
                }
            } finally {
                IOUtils.close(reader, origDirectory, dir);
            }
        }
        System.out.println("    done building...");
    }

}

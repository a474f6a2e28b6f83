/*
 * Builds a spell-check dictionary from the TAGS terms of an existing Lucene index and writes it
 * into a fresh directory, then writes a version file there. The reader, the source directory and
 * the spell checker are closed together in the finally block, so they are released even when
 * indexing throws.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.index.utils.Versions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

/**
 * Builds a spell check index from the TAGS field of an existing index.
 */
public class SpellCheckIndexer {
    public static void buildIndex(String index, String spellcheckIndexPath) throws IOException {
        System.out.println("    build spell check index...");

        File spellCheckDir = new File(spellcheckIndexPath);
        File indexDir = new File(index);

        // The old spell-check directory is removed first, so each run starts from an empty
        // dictionary rather than adding to the previous one.
        FileUtils.deleteDirectory(spellCheckDir);

        FSDirectory fsDirectory = FSDirectory.open(spellCheckDir);
        SpellChecker spellChecker = new SpellChecker(fsDirectory);

        FSDirectory indexDirectory = null;
        DirectoryReader indexReader = null;
        try {
            indexDirectory = FSDirectory.open(indexDir);
            indexReader = DirectoryReader.open(indexDirectory);
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_45, new ExactAnalyzer());
            // Each distinct TAGS term becomes a dictionary word; ExactAnalyzer configures the
            // writer for the spell index's own documents, and the trailing true asks for that
            // index to be fully merged once the words are added.
            spellChecker.indexDictionary(new LuceneDictionary(indexReader, "TAGS"), config,
                true);
        } finally {
            IOUtils.close(indexReader, indexDirectory, spellChecker);
        }
        System.out.println("    done building...");
        // The version file is written only after a successful build, because an exception from
        // indexing skips this line.
        Versions.createVersionFile(spellCheckDir);

    }
}

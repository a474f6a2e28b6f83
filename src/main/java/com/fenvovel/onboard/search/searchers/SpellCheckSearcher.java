/*
 * Suggests a spelling correction for a tag, using a Lucene SpellChecker opened over the directory
 * passed to the constructor. The version string is read from that path once, at construction.
 * suggest needs initialize to have opened the checker first. release closes the checker and its
 * directory and clears the flag, so initialize can open them again.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.onboard.commons.analyzers.ExactAnalyzer;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.index.utils.Versions;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class SpellCheckSearcher implements Searcher {
    private boolean isIntialized = false;
    private File indexPath;
    private SpellChecker spellchecker;
    private Directory directory;
    private String version;

    public SpellCheckSearcher(File indexPath) {
        this.indexPath = indexPath;
        this.version = Versions.readVersion(indexPath);
    }

    public String suggest(String tag) throws IOException {
        // The tag is tokenized under the "TAGS" field with ExactAnalyzer. The tokens are then
        // joined with single spaces into one query string. An empty token list skips the lookup
        // and returns null.
        List<String> terms = TokenUtility.getTokens("TAGS", tag, new ExactAnalyzer());

        if (CollectionUtils.isNotEmpty(terms)) {
            String queryString = StringUtils.join(terms, ' ');

            // Asks for at most 5 candidates whose similarity to the query is at least 0.8.
            String[] suggestions = spellchecker.suggestSimilar(queryString, 5, 0.8f);

            if (suggestions == null || suggestions.length == 0)
                return null;

            // Returns the first candidate that starts with the same character as the query. For
            // example, with query "stabucks" and candidates ["tarbucks", "starbucks"], the result
            // is "starbucks". When no candidate matches, the loop ends and null is returned.
            for (String suggestion : suggestions) {
                if (suggestion.length() > 0 && queryString.length() > 0) {
                    if (suggestion.charAt(0) == queryString.charAt(0)) {
                        return suggestion;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public synchronized void initialize() throws IOException {
        // The guard makes repeated calls harmless, so the directory is opened only once per
        // initialize/release cycle.
        if (isIntialized)
            return;

        directory = FSDirectory.open(indexPath);
        spellchecker = new SpellChecker(directory);
        isIntialized = true;
    }

    @Override
    public synchronized void release() throws IOException {
        if (!isIntialized)
            return;

        // The checker is closed before the directory it was built on.
        if (spellchecker != null) {
            spellchecker.close();
            spellchecker = null;
        }

        if (directory != null) {
            directory.close();
            directory = null;
        }

        isIntialized = false;
    }

    @Override
    public String getVersion() {
        return version;
    }
}

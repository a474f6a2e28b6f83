/*
 * Loads a properties file whose values are "+"-joined component lists and serves the parsed
 * TermPattern for a query scope and tag. The file constructor checks that the file exists, reads
 * it, and keeps each entry that parses to a non-empty pattern. The no-argument constructor starts
 * empty, for use with setPatternMap. Lookups build the key from the lower-cased scope name, an
 * underscore and the lower-cased tag encoding, so property keys must be in that form to be found.
 */
package com.fenvovel.onboard.search.knowledge.geodict.term;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.DicSearcher;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TermPatternParser {
    public TermPatternParser(String metainfoFile) {
        if (!checkMetainfoFile(metainfoFile)) {
            throw new IllegalArgumentException("Dictionary metainfo file doesn't exist");
        }

        this.metainfoFilePath = metainfoFile;
        termPatternMap = new HashMap<>();

        if (!loadMetainfo()) {
            throw new IllegalArgumentException("loading metainfo file failed");
        }
    }

    public TermPatternParser() {
        termPatternMap = new HashMap<>();
    }

    public TermPattern getPattern(DicSearcher.QueryScope scope, Tag tag) {
        String key = generateKey(scope, tag);
        TermPattern pattern = termPatternMap.get(key);

        // A missing key yields a new empty TermPattern rather than null; it fails isValidPattern,
        // so passing it to TermGenerator throws.
        return (null == pattern ? new TermPattern() : pattern);
    }

    public void setPatternMap(Map<String, TermPattern> patternMap) {
        this.termPatternMap = patternMap;
    }

    private boolean checkMetainfoFile(String metainfo) {
        if ((null == metainfo) || (metainfo.isEmpty())) {
            return false;
        }

        File file = new File(metainfo);

        if (!file.exists()) {
            return false;
        }

        return true;
    }

    private String generateKey(DicSearcher.QueryScope scope, Tag category) {
        StringBuilder builder = new StringBuilder();

        builder.append(scope.name().toLowerCase(Locale.ROOT));
        builder.append("_");
        // E.g. a scope constant FOO with tag encoding "Bar" gives the key "foo_bar".
        builder.append(category.encode().toLowerCase(Locale.ROOT));

        return builder.toString();
    }

    private boolean loadMetainfo() {
        Properties properties = new Properties();

        try (FileReader reader = new FileReader(new File(metainfoFilePath))) {
            properties.load(reader);
        } catch (IOException e) {
            // A read failure surfaces as IllegalArgumentException, so this method only ever
            // returns true.
            throw new IllegalArgumentException(e.getMessage());
        }

        Set<String> keys = properties.stringPropertyNames();

        for (String key : keys) {
            TermPattern pattern = TermPattern.generatePattern(properties.getProperty(key));

            // Blank values or values of only "+" give an empty pattern and are dropped;
            // unrecognised tokens still become UNKNOWN entries and are kept.
            if (null == pattern) {
                continue;
            }

            this.termPatternMap.put(key, pattern);
        }

        return true;
    }

    private String metainfoFilePath;

    private Map<String, TermPattern> termPatternMap;
}

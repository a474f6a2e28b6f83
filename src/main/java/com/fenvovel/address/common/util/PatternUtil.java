/*
 * Serializes compiled regex Pattern objects to .ptn files and loads them back from resources,
 * caching each loaded pattern in a static concurrent map that lives as long as the class. Reading
 * prefers a per-folder PatternMap.ptn that holds many patterns at once and falls back to one file
 * per pattern; the two write methods produce those two file shapes. Cache keys join the folder
 * directly to the pattern name.
 */
package com.fenvovel.address.common.util;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class PatternUtil {

    // All pattern objects are stored in memory across all calls
    private static ConcurrentHashMap<String, Pattern>  patternCache = new ConcurrentHashMap<>();

    /**
     * Writes one Java-serialized Pattern to <lowercased folder>/<patternName>.ptn, creating the
     * parent directories first. I/O failures are printed and not rethrown.
     */
    public static void writePattern(Pattern aPattern, String folder, String patternName) {
        try {
            // Make sure the folder name is in lowercase
            File ptnFile = new File(folder.toLowerCase(Locale.ROOT), patternName + ".ptn");
            if (!ptnFile.getParentFile().exists()) {
                ptnFile.getParentFile().mkdirs();
            }
            FileOutputStream fs = new FileOutputStream(ptnFile);
            ObjectOutputStream os = new ObjectOutputStream(fs);
            os.writeObject(aPattern);
            os.flush();
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writePatternMap(Map<String, Pattern> patterns, String folder) {
        try {
            File ptnFile = new File(folder.toLowerCase(), "PatternMap.ptn");
            if (!ptnFile.getParentFile().exists()) {
                ptnFile.getParentFile().mkdirs();
            }
            // Append is false, so any existing PatternMap.ptn is replaced by the whole map written
            // as one serialized object, the shape loadPatternMap reads back.
            FileOutputStream fs = new FileOutputStream(ptnFile, false);
            ObjectOutputStream os = new ObjectOutputStream(fs);
            os.writeObject(patterns);
            os.flush();
            fs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Load Pattern from resource, cache it, and then return it
    public static Pattern getPattern(String folder, String patternName) {
        // The key joins folder and name with no separator, e.g. "addr" + "street" gives
        // "addrstreet". The cache fills below must build keys the same way for hits to occur.
        String uniquePatternId  = folder + patternName;
        // Try to get the pattern from cache first
        Pattern ptn = patternCache.get(uniquePatternId);
        if (ptn != null) {
            return ptn;
        }

        STimer.push("Load pattern from resources");

        Map<String, Pattern> patternMap = loadPatternMap(folder);
        // loadPatternMap returns an empty map rather than null when the file is missing or
        // unreadable, so that case goes to the per-file branch.
        if (null != patternMap && patternMap.size () > 0) {

            for (Map.Entry<String, Pattern> entry : patternMap.entrySet()) {
                patternCache.put(folder + entry.getKey(), entry.getValue());
            }
            STimer.pop();
            // Every entry of the map is now cached, but the result comes straight from the map. A
            // name absent from a non-empty map returns null without trying the single file, and
            // the next call for it reloads the map.
            return patternMap.get(patternName);

        } else {
            // if it is not in cache, we need to load it from the source.
            ptn = loadPatternFile(folder, patternName);
            // Now let's cache it, so we don't have to load it again
            if (ptn != null) {
                // Only non-null results are cached, so a missing pattern file is retried and
                // logged on every call.
                patternCache.put(uniquePatternId, ptn);
            }
            STimer.pop();
            return ptn;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Pattern> loadPatternMap(String folder) {
        InputStream is = SearchResourceLoader.getResourceAsStream(folder
                + "/PatternMap.ptn");  // "/" is used in #getResourceAsStream()
        try {
            if (is != null) {
                return (Map<String, Pattern>)new ObjectInputStream(is).readObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
        return new HashMap<String, Pattern>();
    }

    /**
     * Reads <folder>/<patternName>.ptn; a missing resource or a failed deserialization gives null.
     */
    private static Pattern loadPatternFile(String folder, String patternName) {
        // Load from resource.
        InputStream is = SearchResourceLoader.getResourceAsStream(folder + "/" + patternName + ".ptn");  // "/" is used in #getResourceAsStream()
        if (is == null) {
            System.out.println("[ERROR] Failed to load pattern for " + folder + "/" + patternName + ".ptn");
            return null;
        }

        Pattern result = null;
        try {
            result = (Pattern)new ObjectInputStream(is).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return result;
    }
}

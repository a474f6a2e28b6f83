/*
 * An abstract base that turns a line-oriented UTF-8 stream into a two-level map from Context to
 * key to popularity. Subclasses parse each non-blank, non-comment line into tuples through
 * getContextKeyTuple. getPopularity reads the map and returns 0 for anything missing, so a load
 * must happen before lookups give data. Each load replaces the whole map. Any exception while
 * reading is logged, and the entries parsed up to that point are kept.
 */
package com.fenvovel.onboard.search.places.context;

import com.fenvovel.search.commons.logging.SLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * help class to construct the popularity hashmap by context and get popularity
 *
 * ContextBasedPopularity
 *
 */
public abstract class ContextBasedPopularity {
    /**
     * A line is skipped when, after trimming, it starts with this string.
     */
    static String COMMENT_FLAG = "#";
    /**
     * Lookups match only a Context that is equal to the stored one by equals and hashCode.
     */
    Map<Context, Map<String, Double>> popularityByContext = new HashMap<Context, Map<String, Double>>();

    protected void loadFromInputStream(InputStream inputStream) {
        // Replaces the map instead of merging, so a second load drops the earlier data.
        this.popularityByContext = loadPopularityFromInputStream(inputStream);
    }
    //use class.getclassloader to load the resource file
    protected void loadFromFile(String file) {
        // The resource name is resolved from the class-path root. A missing resource gives a null
        // stream; the exception this causes is caught and logged inside the loader, which then
        // installs an empty map.
        this.loadFromInputStream(ContextBasedPopularity.class.getClassLoader().getResourceAsStream(file));
    }

    /**
     * Called once for each trimmed data line. An exception thrown here ends loading at that line.
     */
    public abstract List<ContextKeyTuple> getContextKeyTuple(String line);

    protected Map<Context, Map<String, Double>> loadPopularityFromInputStream(InputStream inputStream) {

        // Filled as a local map, so the field is replaced only once loading has finished.
        Map<Context, Map<String, Double>> popularityByContext = new HashMap<Context, Map<String, Double>>();
        BufferedReader br = null;
        try {
            SLog.logger.info("loading:");
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            line = br.readLine();
            // Each skip branch reads the next line before continuing; otherwise the loop would
            // revisit the same line forever.
            while (line != null) {

                line = line.trim();
                if (line.length() == 0){
                    line = br.readLine();
                    continue;
                }

                if (line.startsWith(COMMENT_FLAG)){
                    line = br.readLine();
                    continue;
                }

                List<ContextKeyTuple> tuples = getContextKeyTuple(line);
                for (ContextKeyTuple tuple : tuples){
                    // A later tuple with the same context and key overwrites the earlier
                    // popularity.
                    updatePopularityByContext(popularityByContext, tuple.context, tuple.key, tuple.popularity);
                }

                line = br.readLine();

            }
        } catch (Exception e) {
            SLog.logger.error("error when loading", e);
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    SLog.logger.error("error when closing reader", e);
                }
            // Also closes the stream directly, which covers the case where the reader was never
            // built.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    SLog.logger.error("error when closing inputstream", e);
                }
        }

        return popularityByContext;
    }

    /**
     * Creates the inner map for a context the first time a key arrives for it.
     */
    private static void updatePopularityByContext(Map<Context, Map<String, Double>> result, Context context, String key, double popularity){
        Map<String, Double> keyPopularity = result.get(context);

        if (keyPopularity == null){
            keyPopularity = new HashMap<String, Double>();
            result.put(context, keyPopularity);
        }

        keyPopularity.put(key, popularity);

    }

    /**
     * Returns 0 both for an unknown context and for an unknown key, so a stored zero cannot be
     * told apart from a missing entry.
     */
    public double getPopularity(Context context, String key){
        Map<String, Double> popularityInsideThisContext = this.popularityByContext.get(context);
        if (popularityInsideThisContext == null){
            return 0;
        }
        Double popularity = popularityInsideThisContext.get(key);
        if (popularity != null){
            return popularity.doubleValue();
        }
        return 0;
    }


    /**
     * Its fields are private, but the enclosing class reads them directly, which Java allows for a
     * nested class.
     */
    public static class ContextKeyTuple{
        private Context context;
        private String key;
        private double popularity;

        public ContextKeyTuple(Context context, String key, double popularity){

            this.context = context;
            this.key = key;
            this.popularity = popularity;

        }
    }

}

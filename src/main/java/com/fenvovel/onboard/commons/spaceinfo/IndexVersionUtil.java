/*
 * Loads a properties resource once into two static collections and answers index version lookups
 * built from domain, type and an optional subtype. getInstance creates the single instance under a
 * lock, and its constructor runs init. init fills versions with every full key and keys with every
 * dotted prefix of those keys. getVersion normalizes each part with covertParamSeparator, joins
 * the parts with dots, and returns the configured value or the default version name.
 */
package com.fenvovel.onboard.commons.spaceinfo;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class IndexVersionUtil {

    private static final String INDEX_VERSION_CONFIG_FILE = "spaceinfo/index.version";

    public static final String CHARSET_UTF8 = "UTF-8";

    public static final String SEPARATOR_DOT = ".";

    public static final String SEPARATOR_STAR = "\\*";

    public static final String SEPARATOR_EQUAL = "=";

    public static final String SEPARATOR_POUND = "#";

    /**
     * Holds every dotted prefix of each configured key; for example, "POI.US.CA" adds "POI",
     * "POI.US" and "POI.US.CA". Only isIncluded reads this set.
     */
    private static Set<String> keys = new HashSet<String>();

    /**
     * Maps each full configured key to its raw value string.
     */
    private static Map<String, String> versions = new HashMap<String, String>();

    private IndexVersionUtil() {
        init();
    }

    private static class IndexVersionHolder {

        static IndexVersionUtil instance = null;
    }

    /**
     * Locking on the holder class means concurrent first calls build one instance, so init fills
     * the static collections only once; every later call still takes the lock.
     */
    public static IndexVersionUtil getInstance() {
        synchronized (IndexVersionHolder.class) {
            if (IndexVersionHolder.instance == null)
                IndexVersionHolder.instance = new IndexVersionUtil();
        }
        return IndexVersionHolder.instance;
    }

    private void init() {
        Properties prop = new Properties();

        InputStream in = null;

        try {
            in = SearchResourceLoader.getResourceAsStream(INDEX_VERSION_CONFIG_FILE);
            if (in == null) {
                SearchLogger.warn("Cannot load configuration:" + INDEX_VERSION_CONFIG_FILE);
                return;
            }
            // Reading through a UTF-8 Reader lets non-ASCII keys and values load as written;
            // Properties.load on a bare InputStream would use ISO-8859-1.
            prop.load(new InputStreamReader(in, Charset.forName(CHARSET_UTF8)));

            Set<String> keySet = prop.stringPropertyNames();

            for (String key : keySet) {
                // register every dotted prefix of the key
                String base = "";
                // Splits on a literal dot; key "A.B" gives ["A","B"], and the loop registers "A"
                // and then "A.B".
                String[] sr = key.split("\\.");
                for (int i = 0; i < sr.length; i++) {
                    String tempKey = base + sr[i];
                    keys.add(tempKey);
                    base = tempKey + SEPARATOR_DOT;
                }
                versions.put(key, prop.getProperty(key));
            }
        } catch (IOException e) {
            SearchLogger.error(e, "Loading configuration[" + INDEX_VERSION_CONFIG_FILE + "] failed!");
        } finally {
            // This also runs after the early return for a missing resource; any exception from
            // closing or clearing is absorbed here.
            try {
                in.close();
                prop.clear();
            } catch (Exception e) {
                // ignore this exception
            }
        }
    }

    /**
     * Example: domain "poi", type "us" and no subtype give the key "POI.US". A null domain or type
     * passes through normalization unchanged, and concat then throws NullPointerException.
     */
    public String getVersion(String domain, String type, String... subtype) {

        domain = covertParamSeparator(domain);
        type = covertParamSeparator(type);

        String key = domain.concat(SEPARATOR_DOT).concat(type);
        String tempSubtype = "";
        // Only the first subtype is used, and any further ones are ignored.
        if (subtype != null && subtype.length >= 1) {
            tempSubtype = covertParamSeparator(subtype[0]);
            key = key.concat(SEPARATOR_DOT).concat(tempSubtype);
        }

        // Only full keys match here. A key that exists only as a prefix, such as "POI" when
        // only "POI.US" is configured, gets the default version.
        if (versions.containsKey(key))
            return versions.get(key);
        SearchLogger.info("No this key definition:[" + domain + "][" + type + "][" + tempSubtype + "], and return the default version.");
        return IndexAttribute.DEFAULT_VERSION.name();
    }

    /**
     * Tries the three-part key, then domain.type, then domain alone, testing each against the
     * prefix set. A prefix that is not itself a configured key makes versions.get return null.
     */
    @Deprecated
    private String getVersionFuzzy(String domain, String type, String... subtype) {
        domain = covertParamSeparator(domain);
        type = covertParamSeparator(type);
        String tempSubtype = "";
        if (subtype != null)
            tempSubtype = covertParamSeparator(subtype[0]);

        if (isIncluded(domain.concat(SEPARATOR_DOT).concat(type).concat(SEPARATOR_DOT).concat(tempSubtype)))
            return versions.get(domain.concat(SEPARATOR_DOT).concat(type).concat(SEPARATOR_DOT).concat(tempSubtype));
        if (isIncluded(domain.concat(SEPARATOR_DOT).concat(type)))
            return versions.get(domain.concat(SEPARATOR_DOT).concat(type));
        if (isIncluded(domain))
            return versions.get(domain);

        SearchLogger.info("No this key definition:[" + domain + "][" + type + "][" + tempSubtype + "]");
        return IndexAttribute.DEFAULT_VERSION.name();
    }

    /**
     * Expects an already normalized full key and returns null when it is absent.
     */
    @SuppressWarnings("unused")
    private String getVersion(String fullKey) {
        return versions.get(fullKey);
    }

    /**
     * Replaces "." with "_", "*" with "__", "=" with "___" and "#" with "____", then upper-cases;
     * for example, "us.ca" becomes "US_CA". Because dots turn into underscores, one parameter can
     * never add extra dotted levels to a lookup key.
     */
    private String covertParamSeparator(String v) {
        if (v != null) {
            v = v.replaceAll("\\.", "_").replaceAll(SEPARATOR_STAR, "__").replaceAll(SEPARATOR_EQUAL, "___").replaceAll(SEPARATOR_POUND, "____").toUpperCase(Locale.ROOT);
        }
        return v;
    }

    private boolean isIncluded(String v) {
        return keys.contains(v);
    }
}

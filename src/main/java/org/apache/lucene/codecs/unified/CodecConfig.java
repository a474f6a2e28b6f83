/*
 * Loads a properties file per codec class from the classpath at "lucene/<canonical class name>"
 * and answers version lookups for a program, region, quarter and phase. init fills two static
 * collections, both keyed by the class's simple name plus '.': a set of every dot-prefix of each
 * property key, and a map from each full key to its value. getVersion escapes the four arguments,
 * tries the four-part key, then drops parts from the end. The first key found in the prefix set
 * decides, and its version comes from the map, which gives null if that prefix is not itself a
 * full property key.
 */
package org.apache.lucene.codecs.unified;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <p>This is the configuration handler which can handle the priorities of
 * individual Codec versions. The internal algorithm is based on
 * {@link java.util.Properties}.
 * </p><p>
 * <b>NOTE:</b> We use '.' as the separator to tokenize the properties into one
 * multiple-level query key. Currently charset UTF-8 only!
 * </p>
 * 
 */
public class CodecConfig
{
    private static final String CONFIG_FOLDER = "lucene";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String SEPARATOR_DOT = ".";
    public static final String SEPARATOR_STAR = "\\*";
    public static final String SEPARATOR_EQUAL = "=";
    public static final String SEPARATOR_POUND = "#";

    /**
     * Shared by every lookup; the simple-name prefix keeps the entries of different codecs apart,
     * and nothing is ever removed.
     */
    private static Set<String> keys = new HashSet<String>();
    private static Map<String, String> versions = new HashMap<String, String>();

    /**
     * Its instance and both flags are only read and written while holding the lock on this class.
     */
    @SuppressWarnings("unused")
    private static class CodecConfigHolder 
    {
        static CodecConfig instance = null;
        static boolean entrance1 = false;
        static boolean entrance2 = false;
    }
                    
    /**
     * Instances are created only through {@link #getInstance(Class)}.
     */
    private CodecConfig() {}

    /**
     * Always returns the same instance. The files for FenvovelSearchCodec and
     * CompressedStoredFieldCodec are each loaded at most once, on the first call with a class of
     * that simple name; any other class gets the instance without loading anything.
     */
    public static CodecConfig getInstance(Class<?> clazz) 
    {
        synchronized (CodecConfigHolder.class)
        {
            if (CodecConfigHolder.instance == null)
                CodecConfigHolder.instance = new CodecConfig();

            if (!CodecConfigHolder.entrance1 
                    && clazz.getSimpleName().equals(FenvovelSearchCodec.class.getSimpleName()))
            {
                // The flag is set before init, so a load that fails is not retried.
                CodecConfigHolder.entrance1 = true;
                CodecConfigHolder.instance.init(clazz);
            }

            if (!CodecConfigHolder.entrance2 
                    && clazz.getSimpleName().equals(CompressedStoredFieldCodec.class.getSimpleName()))
            {
                CodecConfigHolder.entrance2 = true;
                CodecConfigHolder.instance.init(clazz);
            }
        }

        return CodecConfigHolder.instance;
    }

    private void init(Class<?> clazz)
    {
        Properties prop = new Properties();
        try
        {
            // 1. Load Properties
            InputStream stream = CodecConfig.class.getClassLoader().getResourceAsStream(
                    CONFIG_FOLDER + "/" + clazz.getCanonicalName());
            System.err.println(CONFIG_FOLDER + "/" + clazz.getCanonicalName());
            // A missing resource becomes an IOException, caught below, which leaves both
            // collections without entries for this class.
            if (stream == null)
                throw new IOException(CONFIG_FOLDER + "/" + clazz.getCanonicalName());
            try
            {
                // Read as UTF-8 rather than the ISO 8859-1 that Properties.load assumes for a byte
                // stream.
                prop.load(new InputStreamReader(stream, Charset.forName(CHARSET_UTF8)));

                // 2. Make Map<key, version>
                for (Object key : prop.keySet())
                {
                    String tmpKey = "";
                    // For the key "prog.reg.q1" and class FenvovelSearchCodec, this adds
                    // "FenvovelSearchCodec.prog", "FenvovelSearchCodec.prog.reg" and
                    // "FenvovelSearchCodec.prog.reg.q1" to keys.
                    for (String k : ((String) key).split("\\" + SEPARATOR_DOT))
                    {
                        tmpKey += k;

                        keys.add(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(tmpKey));

                        // The dot is appended after the add, so no stored prefix ends with one.
                        tmpKey += SEPARATOR_DOT;
                    }

                    // Only the full key maps to a value, e.g. "FenvovelSearchCodec.prog.reg.q1" to
                    // its version.
                    versions.put(clazz.getSimpleName().concat(SEPARATOR_DOT).concat((String) key), prop.getProperty((String) key));
                }

                System.out.println(clazz.getCanonicalName() + " is loaded.");
            }
            finally
            {
                try
                {
                    stream.close();
                    // The stream is non-null here, since a null one threw before this try; the
                    // entries are already copied, so clearing prop loses nothing.
                    prop.clear();
                }
                catch (Exception e){}
            }
        }
        catch (IOException e)
        {
            System.err.println("Unable to find the property file:" + clazz.getCanonicalName());
        }
    }

    /**
     * All four arguments must be non-null, because covertParamSeparator passes null through and
     * concat throws NullPointerException on it. With only "prog.reg.q1" loaded,
     * ("prog","reg","q1","p1") misses the four-part key, matches "prog.reg.q1" and returns its
     * version. ("prog","reg","q2","p1") matches only the prefix "prog.reg" and returns null.
     */
    public String getVersion(Class<?> clazz, String program, String region, String quarter, String phase)
    {
        program = covertParamSeparator(program);
        region = covertParamSeparator(region);
        quarter = covertParamSeparator(quarter);
        phase = covertParamSeparator(phase);

        if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter).concat(SEPARATOR_DOT).concat(phase))))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter).concat(SEPARATOR_DOT).concat(phase)));
        else if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter))))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter)));
        else if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region))))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region)));
        else if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program)))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program));

        // Reached only when even the program alone is not a loaded prefix.
        System.err.println("No this key definition:[" + clazz.getSimpleName() + "][" + program + "][" + region + "][" + quarter + "][" + phase + "]");

        return null;
    }

    /**
     * @see #getVersion(Class, String, String, String, String)
     */
    @Deprecated
    private String getVersionFuzzy(Class<?> clazz, String program, String region, String quarter, String phase)
    {
        program = covertParamSeparator(program);
        region = covertParamSeparator(region);
        quarter = covertParamSeparator(quarter);
        phase = covertParamSeparator(phase);

        if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter).concat(SEPARATOR_DOT).concat(phase))))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter).concat(SEPARATOR_DOT).concat(phase)));
        else if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter))))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region).concat(SEPARATOR_DOT).concat(quarter)));
        else if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region))))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program.concat(SEPARATOR_DOT).concat(region)));
        else if (isIncluded(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program)))
            return getVersion(clazz.getSimpleName().concat(SEPARATOR_DOT).concat(program));

        System.err.println("No this key definition:[" + clazz.getSimpleName() + "][" + program + "][" + region + "][" + quarter + "][" + phase + "]");

        return null;
    }

    private String getVersion(String codecKey)
    {
        return versions.get(codecKey);
    }

    /**
     * Replaces characters that have a special meaning in property keys.
     * @see java.util.Properties#load(java.io.Reader)
     */
    private String covertParamSeparator(String param)
    {
        // Each special character becomes a run of underscores, so an argument stays one key
        // segment: "1.0" becomes "1_0". Distinct inputs can collide, as "a.b" and "a_b" both
        // become "a_b".
        if (param != null)
        {
            param = param.replaceAll("\\.", "_");
            param = param.replaceAll("\\*", "__");
            param = param.replaceAll("=", "___");
            param = param.replaceAll("#", "____");
        }

        return param;
    }

    /**
     * Full matched.
     * @param key
     * @return
     */
    private boolean isIncluded(String key)
    {
        // Exact match against the prefix set, so letter case and whitespace count.
        return keys.contains(key);
    }
}

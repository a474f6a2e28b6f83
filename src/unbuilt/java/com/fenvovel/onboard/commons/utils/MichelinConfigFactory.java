/*
 * Reads two pipe-delimited UTF-8 classpath resources into two static maps during class
 * initialisation, and exposes those maps through static getters. Lines with a wrong field count
 * are logged and skipped. Each description field is turned into name/value pairs by
 * parseDescription. Any exception stops loading and is only printed, leaving whatever entries were
 * read so far.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinConfigAttribute;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinConfigBmpDescription;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads the Michelin attribute and bitmap description tables from the classpath.
 */
public class MichelinConfigFactory {
    private static Logger LOGGER = Logger.getLogger(MichelinConfigFactory.class);

    /**
     * Keys are built by getUniqueKey from the first three fields.
     */
    private static Map<String, MichelinConfigAttribute> MICHELIN_CONFIG_ATTRIBUTE_MAP = new HashMap<String, MichelinConfigAttribute>();

    /**
     * Keyed by the first field of each line.
     */
    private static Map<String, MichelinConfigBmpDescription> MICHELIN_CONFIG_BMPDESCRIPTION_MAP = new HashMap<String, MichelinConfigBmpDescription>();

    static {
        InputStreamReader attributeReader = null;
        InputStreamReader bmpDescricptionReader = null;
        try {
            // If the resource is absent, getResourceAsStream returns null and the reader
            // constructor throws NullPointerException. The catch below absorbs it, so both maps
            // stay empty and the second file is never read.
            attributeReader = new InputStreamReader(MichelinConfigFactory.class.getClassLoader().getResourceAsStream("search/michelinconfig/attribute.txt"), "utf-8");
            LineIterator it = new LineIterator(attributeReader);

            while (it.hasNext()) {
                String line = it.nextLine();

                if (!StringUtils.startsWith(line, "#") && !StringUtils.isEmpty(line)) {
                    // splitPreserveAllTokens keeps empty tokens, so "a||c|d|e" still yields five
                    // fields with an empty second field.
                    String[] fields = StringUtils.splitPreserveAllTokens(line, "|");

                    if (fields.length != 5) {
                        LOGGER.error("MichelinConfig data(attribute) problem." + line);
                        continue;
                    }

                    // A later line with the same key replaces the earlier entry.
                    MICHELIN_CONFIG_ATTRIBUTE_MAP.put(getUniqueKey(fields),
                            new MichelinConfigAttribute(
                                    fields[0],
                                    fields[1],
                                    fields[2],
                                    parseDescription(fields[3]),
                                    fields[4])
                    );
                }
            }

            bmpDescricptionReader = new InputStreamReader(MichelinConfigFactory.class.getClassLoader().getResourceAsStream("search/michelinconfig/bmpDesc.txt"), "utf-8");
            LineIterator it2 = new LineIterator(bmpDescricptionReader);

            while (it2.hasNext()) {
                String line = it2.nextLine();

                if (!StringUtils.startsWith(line, "#") && !StringUtils.isEmpty(line)) {
                    String[] fields = StringUtils.splitPreserveAllTokens(line, "|");

                    if (fields.length != 3) {
                        LOGGER.error("MichelinConfig data(bmpDesc) problem." + line);
                        continue;
                    }

                    MICHELIN_CONFIG_BMPDESCRIPTION_MAP.put(fields[0], new MichelinConfigBmpDescription(fields[0],
                            fields[1],
                            parseDescription(fields[2])
                            ));
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Each reader is closed separately so that a failure on one does not skip the other.
            if (null != attributeReader) {
                try {
                    attributeReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != bmpDescricptionReader) {
                try {
                    bmpDescricptionReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 
     * @return MICHELIN_CONFIG_ATTRIBUTE_MAP
     */
    public static Map<String, MichelinConfigAttribute> getMichelinConfigAttributeMapper() {
        // The live static map is returned, so changes made by callers are seen by every other
        // caller.
        return MICHELIN_CONFIG_ATTRIBUTE_MAP;
    }

    /**
     * Parses "value:name;value:name" pairs; returns null for an empty description.
     */
    private static List<NameValue> parseDescription(String description) {
        // Callers get null, not an empty list, when the field is blank.
        if (StringUtils.isEmpty(description)) {
            return null;
        }

        List<NameValue> returnList = new ArrayList<NameValue>();

        // StringUtils.split drops empty tokens, so "1:A;;2:B" yields two pairs.
        for (String desc : StringUtils.split(description, ";")) {
            NameValue nv = new NameValue();
            // Splitting at the last colon means "1:2:Open" gives value "1:2" and name "Open". A
            // token without a colon gets an empty name and keeps the whole token as its value.
            nv.setName(StringUtils.substringAfterLast(desc, ":"));
            nv.setValue(StringUtils.substringBeforeLast(desc, ":"));
            returnList.add(nv);
        }

        return returnList;
    }

    /**
     * 
     * @return MICHELIN_CONFIG_BMPDESCRIPTION_MAP
     */
    public static Map<String, MichelinConfigBmpDescription> getMichelinConfigBmpDescriptionMapper() {
        return MICHELIN_CONFIG_BMPDESCRIPTION_MAP;
    }

    // key is first field + "%" + second and third fields
    private static String getUniqueKey(String[] fields) {
        // Example: fields "A", "B", "C" give the key "A%BC".
        return fields[0] + "%" + fields[1] + fields[2];
    }

    public static void main(String[] args) {
        // Calling any getter forces the static initialiser to run, which loads both files.
        getMichelinConfigBmpDescriptionMapper();
    }
}

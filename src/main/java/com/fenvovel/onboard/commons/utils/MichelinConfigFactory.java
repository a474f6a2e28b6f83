/*
 * Loads two pipe-delimited resource files once, during class initialization, into static maps that
 * the two getters hand out. Attribute rows must have exactly five fields and are keyed by
 * getUniqueKey; bmp rows must have exactly three fields and are keyed by their first field. In
 * both files the last-but-one or last field is turned into a name/value list by parseDescription.
 * Comment lines starting with "#" and empty lines are skipped, and malformed rows are logged and
 * dropped.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinConfigAttribute;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinConfigBmpDescription;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class MichelinConfigFactory
{
    /**
     * Filled only by the static block; a later row with the same key replaces the earlier one
     * through HashMap.put.
     */
    private static Map<String, MichelinConfigAttribute> MICHELIN_CONFIG_ATTRIBUTE_MAP = new HashMap<String, MichelinConfigAttribute>();
    private static Map<String, MichelinConfigBmpDescription> MICHELIN_CONFIG_BMPDESCRIPTION_MAP = new HashMap<String, MichelinConfigBmpDescription>();
    private static final String ATTR_PATH = "knowledge/vendor/michelin/attribute.txt";
    private static final String BMP_PATH = "knowledge/vendor/michelin/bmpDesc.txt";

    /**
     * Each file is read inside its own try block, so an exception while reading the attribute
     * file does not skip the bmp file. Either map then keeps only the entries added before the
     * failure, and callers see a partial or empty map rather than an error.
     */
    static
    {
        InputStreamReader in = null;
        InputStreamReader inBmp = null;
        try
        {
            // The primary copy comes from SearchResourceLoader; only when it returns null is the
            // classpath copy under a different path used. If that is also absent, the
            // InputStreamReader constructor throws on the null stream, the catch below absorbs it
            // and the map stays empty.
            InputStream stream = SearchResourceLoader
                    .getResourceAsStream(ATTR_PATH);
            if (stream != null)
            {
                in = new InputStreamReader(stream, "utf-8");
            } else
            {
                in = new InputStreamReader(MichelinConfigFactory.class
                        .getClassLoader().getResourceAsStream(
                        "search/michelinconfig/attribute.txt"), "utf-8");
            }
            LineIterator lines = new LineIterator(in);
            while (lines.hasNext())
            {
                String ln = lines.nextLine();
                if (StringUtils.startsWith(ln, "#")
                        || StringUtils.isEmpty(ln))
                {
                    continue;
                }
                // Empty fields are kept, so "a||c|d|e" gives five fields with an empty second one
                // and passes the length check, while a plain split would give four and reject the
                // row.
                String lnArray[] = StringUtils.splitPreserveAllTokens(ln, "|");

                if (lnArray.length != 5)
                {
                    SLog.logger.error("MichelinConfig data(attribute) problem."
                            + ln);
                    continue;
                }

                MICHELIN_CONFIG_ATTRIBUTE_MAP.put(getUniqueKey(lnArray),
                        new MichelinConfigAttribute(lnArray[0], lnArray[1],
                                lnArray[2], parseDescription(lnArray[3]),
                                lnArray[4]));
            }
        } catch (Exception e)
        {
            // Only printed; the bmp file is still read below.
            e.printStackTrace();
        }
        try
        {
            InputStream streamBmp = SearchResourceLoader
                    .getResourceAsStream(BMP_PATH);
            if (streamBmp != null)
            {
                inBmp = new InputStreamReader(streamBmp, "utf-8");
            } else
            {
                inBmp = new InputStreamReader(MichelinConfigFactory.class
                        .getClassLoader().getResourceAsStream(
                        "search/michelinconfig/bmpDesc.txt"), "utf-8");
            }
            LineIterator linesBmp = new LineIterator(inBmp);
            while (linesBmp.hasNext())
            {
                String ln = linesBmp.nextLine();
                if (StringUtils.startsWith(ln, "#")
                        || StringUtils.isEmpty(ln))
                {
                    continue;
                }
                String lnArray[] = StringUtils.splitPreserveAllTokens(ln, "|");

                // Same field rule as the attribute file, but with three fields: code, a second
                // value and the description.
                if (lnArray.length != 3)
                {
                    SLog.logger.error("MichelinConfig data(bmpDesc) problem."
                            + ln);
                    continue;
                }

                // Keyed by the first field alone, so two rows with the same first field keep only
                // the last one read.
                MICHELIN_CONFIG_BMPDESCRIPTION_MAP.put(lnArray[0],
                        new MichelinConfigBmpDescription(lnArray[0], lnArray[1],
                                parseDescription(lnArray[2])));
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {

            // Both readers are closed in the second block's finally, so the attribute reader also
            // stays open until the bmp file has been read.
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (inBmp != null)
            {
                try
                {
                    inBmp.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the static map itself, so any change a caller makes is seen by every other caller.
     */
    public static Map<String, MichelinConfigAttribute> getMichelinConfigAttributeMapper()
    {
        return MICHELIN_CONFIG_ATTRIBUTE_MAP;
    }

    /**
     * Splits on ";" (adjacent separators give no empty parts), then cuts each part at its last ":"
     * with the text after it as the name and the text before it as the value. "red:1;a:b:2" gives
     * name "1"/value "red" and name "2"/value "a:b". A part with no colon gets an empty name and
     * the whole part as value. Null or empty input returns null, not an empty list.
     */
    private static List<NameValue> parseDescription(String description)
    {
        if (StringUtils.isEmpty(description))
            return null;

        List<NameValue> descriptionList = new ArrayList<>();
        String eachKv[] = StringUtils.split(description, ";");
        for (String each : eachKv)
        {
            NameValue nv = new NameValue();
            nv.setName(StringUtils.substringAfterLast(each, ":"));
            nv.setValue(StringUtils.substringBeforeLast(each, ":"));
            descriptionList.add(nv);
        }
        return descriptionList;
    }

    public static Map<String, MichelinConfigBmpDescription> getMichelinConfigBmpDescriptionMapper()
    {
        return MICHELIN_CONFIG_BMPDESCRIPTION_MAP;
    }

    /**
     * Builds the key as field0 + "%" + field1 + field2, for example ["A","B","C",...] gives
     * "A%BC". Fields 1 and 2 are joined with no separator, so rows whose second and third fields
     * concatenate to the same text share one key.
     */
    private static String getUniqueKey(String lnArray[])
    {
        return lnArray[0] + "%" + lnArray[1] + lnArray[2];
    }

    /**
     * Calling a getter forces class initialization, which runs the static loader; the returned map
     * is ignored.
     */
    public static void main(String[] args)
    {
        MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();
    }
}

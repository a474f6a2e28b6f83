/*
 * Loads a per-region list of names from a text resource into a set once, when the class is
 * initialized, and reports whether a given name is in that set. Stored lines and queried names
 * both go through the same special-character removal and root-locale lowercasing, so a match
 * ignores case and those characters. A missing resource or a failing line only leaves the set with
 * fewer entries, and lookups against those entries return false.
 */
package com.fenvovel.query.knowledge.delimiter;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

/**
 * Identifies names that collide with admin delimiters of the current region.
 */
public final class CollisionDelimiterAdminIdentifer
{
    /**
     * Holds the normalized entries. Only the static block below fills it, and
     * hasCollisionAdminDelimiter reads it.
     */
    private static Set<String> COLLISTION_SET = new HashSet<String>();
    static
    {
        InputStreamReader isr = null;
        try
        {
            // The region code appears twice in the path: for region "xx" the resource is
            // "search/xx/xx-collision-delimiter-admin.txt".
            InputStream inputStream = SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion()
                    + "/" + Region.getCurrentRegion() + "-collision-delimiter-admin.txt");
            if (null == inputStream)
            {
                System.out.println("Please check if current region has the collision-delimiter-admin.txt "
                        + "config file....");
            }
            else
            {
                isr = new InputStreamReader(inputStream, "utf-8");
                LineIterator itr = new LineIterator(isr);
                while (itr.hasNext())
                {
                    // The try is per line, so one failing line is printed and the loop goes on to
                    // the next.
                    try
                    {
                        String line = itr.nextLine();
                        // Blank lines and lines starting with "#" are skipped, so they never reach
                        // the set.
                        if (StringUtils.isEmpty(line) || line.startsWith("#"))
                        {
                            continue;
                        }
                        COLLISTION_SET.add(StringHelper.removeAllSpacialCharactors(line).toLowerCase(Locale.ROOT));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the reader also closes the stream it wraps.
            if (null != isr)
            {
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 
     * @return true when it has collision with location name
     */
    public static boolean hasCollisionAdminDelimiter(String name)
    {
        // Null or empty names never collide.
        if (StringUtils.isEmpty(name))
        {
            return false;
        }

        // Applies the same normalization as the loader so that the lookup matches stored entries.
        name = StringHelper.removeAllSpacialCharactors(name).toLowerCase(Locale.ROOT);

        if (COLLISTION_SET.contains(name))
        {
            return true;
        }

        return false;
    }

    /**
     * Prints the loaded set for manual inspection.
     */
    public static void main(String[] args)
    {
        System.out.println(COLLISTION_SET);
    }
}

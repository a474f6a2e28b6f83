/*
 * Reads the current region's popular street list from the classpath at
 * search/<region>/popular_street.txt and turns each non-comment line into a PopularityEntity.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class PopularStreetRepository
{
    /**
     * loads the tab separated popular street list of the current region,
     * skipping lines that start with '#'
     */
    public static List<PopularityEntity> loadPopularStreet() throws IOException
    {
        List<PopularityEntity> popularStreets = new ArrayList<>();
        InputStream is = PropertiesLoader.getInputStreamFrom(PopularStreetRepository.class.getClassLoader(),
                    "search/" + Region.getCurrentRegion().name() + KnowledgeConstants.POPULAR_STREET);
        try
        {
            LineIterator it = IOUtils.lineIterator(is, "UTF-8");
            while (it.hasNext())
            {
                String line = it.nextLine();
                if (!StringUtils.startsWith(line, "#"))
                {
                    // Each line needs at least three tab-separated fields, the third parsed with
                    // Double.parseDouble; a line with fewer fields or a non-numeric third field
                    // throws and stops the load.
                    String[] tokens = line.split("\t");
                    popularStreets.add(new PopularityEntity(tokens[0], tokens[1], Double.parseDouble(tokens[2])));
                }
            }
        } catch (IOException e)
        {
            // A read error is logged with the file name and rethrown, and the stream is closed in
            // either case.
            System.out.println("failed to read " + Region.getCurrentRegion().name()
                        + KnowledgeConstants.POPULAR_STREET);
            throw e;
        } finally
        {
            IOUtils.closeQuietly(is);
        }

        System.out.println("Size of popularStreet=" + popularStreets.size());

        return popularStreets;
    }
}

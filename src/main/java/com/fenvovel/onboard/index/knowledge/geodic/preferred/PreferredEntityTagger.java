/*
 * Answers whether an entity name is in the preferred list for a projection key. A single shared
 * instance checks two static sets, one for brands and one for streets. Each set is loaded from a
 * database procedure the first time that tag is queried while the set is empty. Stored keys are a
 * geohash followed by the normalized name, and lookups build the same form from projectionKey and
 * the lowercased, normalized entity name. Every failure is logged and answered with false.
 */
package com.fenvovel.onboard.index.knowledge.geodic.preferred;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.db.utils.DBConnector;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * This class is to tag the place or intersection objects whether contained in the preferred dictionary
 *
 */

public class PreferredEntityTagger
{

    private static PreferredEntityTagger instance = new PreferredEntityTagger();

    private static final String DB_CONFIG_PATH = "preferred/db-config.properties";
    private static String FIELD_NAME = "name";
    private static String FIELD_GEOHASH = "geohash";
    private static int FETCH_SIZE = 10000;
    /**
     * Both sets are static and filled only by populatePreferredEntitySet.
     */
    private static HashSet<String> streetpreferredEntitySet = new HashSet<>();
    private static HashSet<String> placepreferredEntitySet = new HashSet<>();

    public static PreferredEntityTagger instance()
    {
        return instance;
    }

    public boolean isPreferred(String entityName, Tag owningTag, String projectionKey, String program)
    {
        try
        {
            // Loading is triggered only while the matching set is empty, so a query that returns
            // no rows leads to the database being queried again on the next call. Tags other than
            // BRAND and STREET never load and always get false.
            if ((placepreferredEntitySet.isEmpty() && owningTag == Tag.BRAND)
                    || (streetpreferredEntitySet.isEmpty() && owningTag == Tag.STREET))
            {
                populatePreferredEntitySet(owningTag, program.toLowerCase());
            }
            String normalizedName = Util.normalize4IndexBuilding(entityName.toLowerCase(Locale.ROOT));
            // Example: projectionKey "9q8y" and a name that normalizes to "starbucks" look up
            // "9q8ystarbucks".
            if (owningTag.equals(Tag.STREET) && streetpreferredEntitySet.contains(projectionKey.concat(normalizedName)))
            {
                return true;
            }
            else if (owningTag.equals(Tag.BRAND) && placepreferredEntitySet.contains(projectionKey.concat(normalizedName)))
            {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            // Any exception, including a null name, key or program, is logged and answered with
            // false.
            LogUtils.instance().log(PreferredEntityTagger.class, e.getMessage());
        }
        return false;
    }

    private static void populatePreferredEntitySet(Tag owningTag, String program) throws IOException, SQLException
    {
        try
        {
            Connection connection = DBConnector.initConnection(DB_CONFIG_PATH);
            PreparedStatement stmt = connection
                    .prepareStatement("select  * from knowledge_mining.sp_preferred_names (?, ?) ");

            // set sql params
            stmt.setString(1, program.toUpperCase(Locale.ROOT));
            stmt.setString(2, owningTag.toString().toLowerCase(Locale.ROOT));
            // Asks the JDBC driver to fetch rows in batches of this size rather than all at once.
            stmt.setFetchSize(FETCH_SIZE);
            ResultSet rs = stmt.executeQuery();

            while (rs.next())
            {
                String name = retrieveString(rs, FIELD_NAME);
                String geohash = retrieveString(rs, FIELD_GEOHASH);
                // Rows without a geohash are skipped; rows without a name add nothing inside the
                // loop.
                if (StringUtils.isEmpty(geohash))
                {
                    continue;
                }
                // A value such as "9q8y,9q8z" adds one key per listed geohash, each followed by
                // the same normalized name.
                for (String geoId : Arrays.asList(geohash.split(",")))
                {
                    if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(geohash))
                    {
                        String entityNameKey = geoId + Util.normalize4IndexBuilding(name);
                        if (owningTag == Tag.BRAND)
                        {
                            placepreferredEntitySet.add(entityNameKey);
                        }
                        else if (owningTag == Tag.STREET)
                        {
                            streetpreferredEntitySet.add(entityNameKey);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors end loading early, but rows already read stay in the set, and that partial
            // set is not reloaded because it is no longer empty.
            LogUtils.instance().log(PreferredEntityTagger.class, e.getMessage());
        }
        finally
        {
            // DB release
            DBConnector.release();
        }
    }

    /**
     * Gets data by column name.
     */
    protected static String retrieveString(ResultSet rs, String label)
    {
        // Returns null both for an SQL NULL and for any read error, such as a missing column; read
        // errors are logged.
        try
        {
            if (rs.getObject(label) == null)
            {
                return null;
            }
            return rs.getString(label);
        }
        catch (Exception e)
        {
            LogUtils.instance().log(PreferredEntityTagger.class, e.getMessage());
        }
        return null;
    }
}

/*
 * Streams database records for indexing one at a time, country by country, converting each into a
 * model object. The constructor takes a pooled connection and the context's country list, then
 * opens a reader for the first country. next() reads from that reader and, once it runs dry,
 * initReader() closes it and opens one for the next country. Subclasses pick the reader for each
 * country through getReader() and the conversion through doConverter(). Every reader shares the
 * one connection, which close() releases together with the current reader.
 */
package com.fenvovel.onboard.db.dao.old;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;
import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.model.TgHierarchialModel;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoObjectReader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * next() casts each reader result to D without a check, so getReader() must return a reader whose
 * records fit the D that doConverter() expects.
 */
public abstract class TnGeoAbstractDao<D extends TnGeoObject, T extends TgHierarchialModel> implements TgModelDao<T>
{
    private static final Logger logger = Logger.getLogger(TnGeoAbstractDao.class);
    protected IndexingContext context;
    protected TnGeoAddressTableMode tnGeoAddressTableMode;
    /**
     * Opened once in the constructor and passed to every reader getReader() builds; it stays open
     * until close().
     */
    protected Connection conn;

    /**
     * Reader for the current country; null once all countries are used up.
     */
    private TnGeoObjectReader reader;
    private Iterator<IndexCountry> iterator;

    public TnGeoAbstractDao(IndexingContext context, TnGeoAddressTableMode tnGeoAddressTableMode)
    {
        this.context = context;
        this.conn = DbConnectionPool.getConnection(context.getEnv(), IndexModule.ADDRESS,
                context.getProduct(), context.getRegion());
        this.tnGeoAddressTableMode = tnGeoAddressTableMode;

        this.iterator = context.getArea().getIndexCountryList().iterator();
        // The first country's reader is opened here so the first next() call can read straight
        // from it.
        initReader();
    }

    @Override
    public T next()
    {
        // When the current reader runs dry, this moves on to the next country. It skips countries
        // that yield no record, so next() returns null only when every country has been read.
        D d = (D) reader.next();
        while (d == null)
        {
            initReader();
            if (reader == null)
            {
                return null;
            }
            d = (D) reader.next();
        }
        return doConverter(d);
    }

    abstract public T doConverter(D d);

    private void initReader()
    {
        // Past the last country the old reader is closed and the field set to null, which is the
        // signal next() uses to return null.
        if (iterator.hasNext() == false)
        {
            if (reader != null)
            {
                reader.close();
            }
            reader = null;
            return;
        }
        // The previous reader is closed before its replacement is built, so only one reader is
        // open on the shared connection at a time.
        if (reader != null)
        {
            reader.close();
        }
        reader = getReader(iterator.next());
        reader.setFetchSize(10000);
        reader.prepareReader();
    }

    abstract public TnGeoObjectReader getReader(IndexCountry indexCountry);

    /**
     * An SQLException from either close is logged, not rethrown.
     */
    @Override
    public void close()
    {
        try
        {
            if (reader != null)
            {
                reader.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the admin types to read for a country from the product's admin configuration: each
     * enabled indexed field adds its type, in the fixed order below. Example: with only city and
     * postal code enabled the result is [ALL_CITY, POSTAL_CODE]; with none enabled it is an empty
     * list.
     */
    protected List<TnGeoAdminType> getTypeList(IndexCountry indexCountry)
    {
        List<TnGeoAdminType> list = new LinkedList<>();
        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_LOCALITY.getField()))
        {
            list.add(TnGeoAdminType.ALL_LOCALITY);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_COUNTY.getField()))
        {
            list.add(TnGeoAdminType.COUNTY);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_CITY.getField()))
        {
            list.add(TnGeoAdminType.ALL_CITY);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_STATE.getField()))
        {
            list.add(TnGeoAdminType.ALL_STATE);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_POSTALCODE.getField()))
        {
            list.add(TnGeoAdminType.POSTAL_CODE);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_RICH_POSTALCODE.getField()))
        {
            list.add(TnGeoAdminType.FULL_POSTAL_CODE);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_RICH_POSTALCODE_LAT.getField()))
        {
            list.add(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_COUNTRY.getField()))
        {
            list.add(TnGeoAdminType.COUNTRY);
        }

        if (AdminConfigurationHelper.getInstance(context.getProduct())
                .isEnable(indexCountry.getCountry(), AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField()))
        {
            list.add(TnGeoAdminType.NEIGHBOURHOOD);
        }

        return list;
    }

    /**
     * Merges the names of all the country's states into one list. The HashSet drops names shared
     * by several states, so states named [A, B] and [B, C] give A, B and C once each, in no set
     * order. A null or empty state list yields null, not an empty list.
     */
    protected List<String> getStateNames(IndexCountry indexCountry)
    {
        if (CollectionUtils.isEmpty(indexCountry.getIndexStateList()))
        {
            return null;
        }
        Set<String> nameSet = new HashSet<>();
        for (IndexState is : indexCountry.getIndexStateList())
        {
            nameSet.addAll(is.getNameList());
        }
        return new ArrayList<>(nameSet);
    }
}

/*
 * Scans the admin-center records of every country in one region, keeps those that count as top
 * admins, and writes them to a text file for the region. run opens one pooled connection and reads
 * each country's records through the reader from getReader. It hands each record to process, which
 * picks the locality, city or county name list that matches the record's admin type and passes it
 * to execute. execute marks a record as top when a relation id matches the configured top-city map
 * or, failing that, when its mask or population qualifies. Each match is filled with names,
 * location and population and collected per country in topAdmins. After all countries are read,
 * the connection and pool are closed and generateFile writes one line per collected admin.
 */
package com.fenvovel.onboard.index.address.admin.generator;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.onboard.index.address.admin.TopAdmin;
import com.fenvovel.onboard.index.address.admin.TopAdminType;
import com.fenvovel.onboard.index.address.admin.TopCity;
import com.fenvovel.onboard.index.address.admin.TopCityInfo;
import com.fenvovel.onboard.index.address.reader.TopAdminTnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.onboard.db.model.TgMaskValue;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TopAdminExecutor implements Runnable {
    private Region region;

    private ProductMeta productMeta;

    /**
     * Results grouped by country; addTopAdmin fills the map during run and generateFile reads it
     * once at the end.
     */
    private Map<ACCountry, Collection<TopAdmin>> topAdmins = new HashMap<>();

    private static Logger logger = Logger.getLogger(TopAdminExecutor.class);

    public TopAdminExecutor(Region region, ProductMeta productMeta) {
        this.region = region;
        this.productMeta = productMeta;
    }

    /**
     * The configured check runs first, and the || means the mask and population check runs only
     * when no configured entry matched. A configured city therefore never gets capital types from
     * its mask value.
     */
    protected void execute(ACCountry country, TnGeoAdminCenterRecord record, List<TnGeoAdminRecord> adminRecords) {
        if (CollectionUtils.isEmpty(adminRecords)) return;
        // Configured top cities for this region, keyed by the string from TopCity.getTopCityKey
        // (relation id plus country).
        Map<String, TopCityInfo> configured = TopCity.getInstance(region).getTopCityMap();
        TopAdmin topAdmin = new TopAdmin();
        boolean enhanced = checkTopFromPreviousConfiguration(country, adminRecords, configured, topAdmin)
                || checkTopFromDb(record, topAdmin);
        if (enhanced) {
            enhanceTopAdminInfo(country, topAdmin, record);
            addTopAdmin(country, topAdmin);
        }
    }

    /**
     * The switch has no break before COUNTY. A LOCALITY record therefore gets locality, city and
     * county names, a CITY record gets city and county names, a COUNTY record gets county names
     * only, and other types get none. State names are set for every type.
     */
    private void enhanceTopAdminInfo(ACCountry country, TopAdmin topAdmin, TnGeoAdminCenterRecord record) {
        topAdmin.setCountry(country);
        topAdmin.setId(record.getTngeoId().toString());
        switch (record.getAdminType()) {
            case LOCALITY:
            case SALVAGE_LOCALITY:
                topAdmin.setLocalityNames(generateNames(record.getLocality()));
            case CITY:
            case SALVAGE_CITY:
                topAdmin.setCityNames(generateNames(record.getCityNames()));
            case COUNTY:
                topAdmin.setCountyNames(generateNames(record.getCountyNames()));
                break;
            default:
                break;
        }
        topAdmin.setStateNames(generateNames(record.getStateNames()));
        topAdmin.setPoint(new GeoPoint(record.getPoint().getLatitude(), record.getPoint().getLongitude()));
        topAdmin.setPopulation(record.getPopulation());
        // This runs after any name count copied from the configuration, so the count left on
        // topAdmin is the one derived from the names here.
        topAdmin.setNameCount(generateNameCounts(topAdmin));
    }

    private void addTopAdmin(ACCountry country, TopAdmin topAdmin) {
        // Updates to the map happen under its lock, and each country's collection is created the
        // first time an admin for that country is added.
        synchronized (topAdmins) {
            Collection<TopAdmin> topAdminCollection = topAdmins.get(country);
            if (topAdminCollection == null) {
                topAdminCollection = new HashSet<>();
                topAdmins.put(country, topAdminCollection);
            }
            topAdminCollection.add(topAdmin);
        }
    }

    /**
     * Counts names at the most detailed non-empty level, checked in the order locality, city,
     * county, state. For example, with no locality names and city names {"Köln", "Cologne"} the
     * result is 2. The result is 0 when all levels are empty.
     */
    private int generateNameCounts(TopAdmin topAdmin) {
        if (CollectionUtils.isNotEmpty(topAdmin.getLocalityNames())) {
            return topAdmin.getLocalityNames().size();
        } else if (CollectionUtils.isNotEmpty(topAdmin.getCityNames())) {
            return topAdmin.getCityNames().size();
        } else if (CollectionUtils.isNotEmpty(topAdmin.getCountyNames())) {
            return topAdmin.getCountyNames().size();
        } else if (CollectionUtils.isNotEmpty(topAdmin.getStateNames())) {
            return topAdmin.getStateNames().size();
        }
        return 0;
    }

    /**
     * Merges the names of all given records into one set, so a spelling shared by several records
     * or translations is counted once.
     */
    private Set<String> generateNames(List<TnGeoAdminRecord> adminNames) {
        Set<String> names = new HashSet<>();
        for (TnGeoAdminRecord adminName : adminNames) {
            collectNames(names, adminName.getName());
        }
        return names;
    }

    /**
     * Adds the base name and then every translated name; the double cast reads the trans-name list
     * as TGDBTransName elements.
     */
    private void collectNames(Set<String> names, TGDBAttributeName name) {
        names.add(name.getName());
        if (CollectionUtils.isNotEmpty(name.getTransNames())) {
            for (TGDBTransName transName : (List<TGDBTransName>) (List) name.getTransNames()) {
                names.add(transName.getTransName());
            }
        }
    }

    /**
     * Only the first matching capital flag is recorded, checked in the order country, state,
     * county. A mask with both the country and the state capital bits yields only COUNTRY_CAPITAL.
     */
    private boolean checkTopFromDb(TnGeoAdminCenterRecord record, TopAdmin topAdmin) {
        int maskValue = record.getMaskValue();
        if (TgMaskValue.contain(maskValue, TgMaskValue.CAPITAL_OF_COUNTRY)) {
            topAdmin.addAdminType(TopAdminType.COUNTRY_CAPITAL);
            return true;
        } else if (TgMaskValue.contain(maskValue, TgMaskValue.CAPITAL_OF_STATE)) {
            topAdmin.addAdminType(TopAdminType.STATE_CAPITAL);
            return true;
        } else if (TgMaskValue.contain(maskValue, TgMaskValue.CAPITAL_OF_COUNTY)) {
            topAdmin.addAdminType(TopAdminType.COUNTY_CAPITAL);
            return true;
        }
        // With no capital flag, a population of at least 100000 qualifies outside CN, and in that
        // case no admin type is added. In CN only capitals pass this check. A population of 99999
        // returns false everywhere.
        if (record.getPopulation() >= 100000 && !region.equals(Region.CN)) return true;
        return false;
    }

    /**
     * Looks up each record's relation id, combined with the country, in the configured map, and
     * any hit makes the admin top. Admin types from all hits accumulate, while the name count
     * comes from the last hit.
     */
    private boolean checkTopFromPreviousConfiguration(ACCountry country, List<TnGeoAdminRecord> adminNames, Map<String, TopCityInfo> configured, TopAdmin topAdmin) {
        boolean enhanced = false;
        if (CollectionUtils.isNotEmpty(adminNames)) {
            for (TnGeoAdminRecord adminName : adminNames) {
                TopCityInfo topCityInfo = configured.get(TopCity.getTopCityKey(adminName.getRelationID().toString(), country));
                if (topCityInfo == null) continue;
                enhanced = true;
                if (topCityInfo.isCapitalCountry()) {
                    topAdmin.addAdminType(TopAdminType.COUNTRY_CAPITAL);
                }
                if (topCityInfo.isOrder1Capital()) {
                    topAdmin.addAdminType(TopAdminType.STATE_CAPITAL);
                }
                if (topCityInfo.isOrder2Capital()) {
                    topAdmin.addAdminType(TopAdminType.COUNTY_CAPITAL);
                }
                topAdmin.setNameCount(topCityInfo.getNameCount());
            }
        }
        return enhanced;
    }

    @Override
    public void run() {
        // One connection serves every country of the region and is closed only after the loop.
        Connection connection = DbConnectionPool.getConnection(region);
        for (ACCountry country : region.getCountryList()) {
            logger.info("Start process country " + country);
            TopAdminTnGeoAdminCenterReader reader = getReader(country, connection);

            TnGeoObject record;
            int counter = 0;
            long start = System.currentTimeMillis();
            // next returns null at the end of the country's records; each record is cast because
            // the reader yields TnGeoObject.
            while ((record = reader.next()) != null) {
                process(country, (TnGeoAdminCenterRecord) record);
                counter += 1;
                // Logs progress every 10000 records.
                if (counter % 10000 == 0) {
                    logger.info("Processed " + counter + " record for country " + country.getIso3Name());
                }
            }
            reader.close();
            // Speed is in whole records per second, with elapsed milliseconds floored at 1 to
            // avoid dividing by zero. For example, 20000 records in 4000 ms gives 5000/s.
            logger.info("Totally processed " + counter + " record for " + country.getIso3Name() + ", costs : " + (System.currentTimeMillis() - start) / 1000.0d +
                    ", speed : " + (counter * 1000 / Math.max(1, System.currentTimeMillis() - start)) + "/s");
        }
        try {
            connection.close();
            // A SQLException while closing is only logged, and the file is still written.
            DbConnectionPool.close(region);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        generateFile(topAdmins);
        logger.info("Finished process " + region);
    }

    /**
     * A record is used only when its admin type matches a non-empty name list of the same level,
     * checked in the order locality, city, county. Records of any other type are skipped.
     */
    protected void process(ACCountry country, TnGeoAdminCenterRecord record) {
        if (CollectionUtils.isNotEmpty(record.getLocality()) &&
                (record.getAdminType().equals(TnGeoAdminType.LOCALITY) || record.getAdminType().equals(TnGeoAdminType.SALVAGE_LOCALITY))) {
            execute(country, record, record.getLocality());
        } else if (CollectionUtils.isNotEmpty(record.getCityNames()) &&
                (record.getAdminType().equals(TnGeoAdminType.CITY) || record.getAdminType().equals(TnGeoAdminType.SALVAGE_CITY))) {
            execute(country, record, record.getCityNames());
        } else if (CollectionUtils.isNotEmpty(record.getCountyNames()) && record.getAdminType().equals(TnGeoAdminType.COUNTY)) {
            execute(country, record, record.getCountyNames());
        }
    }

    protected TopAdminTnGeoAdminCenterReader getReader(ACCountry country, Connection connection) {
        // Reads from the product's current schema in COMPACT table mode; the null argument is
        // passed through as is.
        TopAdminTnGeoAdminCenterReader reader = new TopAdminTnGeoAdminCenterReader(productMeta.getCurSchema(), country, connection, null, TnGeoAddressTableMode.COMPACT, TnGeoProduct.FORD);
        // Fetch size is set to 10000 before prepareReader runs.
        reader.setFetchSize(10000);
        reader.prepareReader();
        return reader;
    }

    /**
     * The file name is the upper-cased region name plus "_TopAdmin.txt", in the folder that the
     * system property topadmin.dir names (the fixed folder by default). FileWriter without append
     * truncates an existing file. If the writer cannot be opened, nothing is written and only a
     * log entry remains.
     */
    private void generateFile(Map<ACCountry, Collection<TopAdmin>> topAdmins) {
        logger.info("Generate TopAdmin.txt for region " + region);
        File topAdminFile = new File(System.getProperty("topadmin.dir", "E:\\Index_Data\\TopAdmin-Test") + File.separator + region.getRegionName().toUpperCase() + "_TopAdmin.txt");
        // Missing parent folders are created first. A failed createNewFile is only logged, and the
        // writer is still attempted.
        if (!topAdminFile.exists()) {
            if (!topAdminFile.getParentFile().exists()) {
                topAdminFile.getParentFile().mkdirs();
            }
            try {
                topAdminFile.createNewFile();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        PrintWriter writer;
        try {
            writer = new PrintWriter(new FileWriter(topAdminFile));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return;
        }
        // Lines are written per country, but HashMap iteration gives no fixed order of countries.
        for (Collection<TopAdmin> topAdmins1 : topAdmins.values()) {
            for (TopAdmin topAdmin : topAdmins1) {
                writer.println(topAdmin.generateLine());
            }
        }
        writer.flush();
        writer.close();
    }
}

/*
 * Collects admin names from admin, address and POI documents into per-type raw data pools. The
 * constructor keeps the local-scope entries of the job config that Tag.isExactAdmin accepts, takes
 * geohashLength from them, and opens one pool per kept type. setCommonArguments must run first
 * because the pool paths need dicDirHelper. Each document is located, checked against the geohash
 * filter (address and POI only), reduced to its geohash grid and country, and its names for each
 * kept type go to addName. process releases the pools after all readers have finished.
 */
package com.fenvovel.onboard.index.knowledge.geodic.collector;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.LanguageSpecifiedName;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.AddressDocHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriterPool;
import com.fenvovel.onboard.index.knowledge.geodic.util.PoiDocHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.EntityIndexingConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * Collect names for admin entities.
 *
 */
class AdminNameCollector extends AbstractNameCollector {
    /**
     * Holds only the local-scope, exact-admin types from the config; its keys decide which name
     * types are collected and which pools exist.
     */
    private Map<Tag, EntityIndexingConfig> configMap;

    public AdminNameCollector(BuilderArguments builderArguments) {
        this.builderArguments = builderArguments;
        setCommonArguments();
        setArguments();
        initWriterPool();
    }

    private void setArguments() {
        List<EntityIndexingConfig> configs = getJobConfig().getEntitiesConfig();
        configMap = new HashMap<>();
        for (EntityIndexingConfig config : configs) {
            Tag type = Tag.fromString(config.getType());
            String scope = config.getScope();
            if (!type.equals(Tag.UNKNOWN) && Tag.isExactAdmin(type) && scope.equals(LOCAL_SCOPE)) {
                configMap.put(type, config);
                // Each matching entry overwrites this, so if entries differ, the last matching one
                // in config order decides.
                this.geohashLength = config.getGeohash();
            }
        }
    }

    private void initWriterPool() {
        writerPoolMap = new HashMap<>();
        for (Tag type : configMap.keySet()) {
            // One pool is opened per configured type, under that type's raw data path.
            LineWriterPool writerPool = new LineWriterPool(getRawDataPath(type), MAX_WRITER);
            writerPoolMap.put(type, writerPool);
        }
    }

    @Override
    public synchronized void addDocument(Document doc, Tag tag) {
        // Any other tag is ignored. BRAND marks documents from the POI reader.
        if (tag.equals(Tag.ADDRESS)) {
            addAddressDoc(doc);
        } else if (tag.equals(Tag.ADMIN)) {
            addAdminDoc(doc);
        } else if (tag.equals(Tag.BRAND)) {
            addPoiDoc(doc);
        }
    }

    /**
     * From an admin document, only names of the configured type that matches the document's own
     * admin tag are kept, and the frequency is 1.
     */
    private void addAdminDoc(Document doc) {
        GeoPoint point = AddressDocHelper.getLocation(doc);
        if (!point.isValid()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid point" + point.toString());
            return;
        }

        // getGeohashGrid throws if the helper returns a geohash of any length other than
        // geohashLength.
        String geohash = AddressDocHelper.getGeohashForAddress(point, geohashLength);
        if (geohash.isEmpty()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid geohash" + point.toString());
            return;
        }
        String geohashGrid = getGeohashGrid(geohash);
        ACCountry country = AddressDocHelper.getCountry(doc);
        if (null != country && point.isValid() && !geohashGrid.isEmpty()) {
            for (Tag type : configMap.keySet()) {
                Tag adminTag = AddressDocHelper.getTag(doc);
                if (!typeMatch(type, adminTag)) {
                    continue;
                }
                Set<LanguageSpecifiedName> names = AddressDocHelper.getAdminNames(doc,type);
                for (LanguageSpecifiedName name:names) {
                    // zip codes of UK, NETHERLANDS and CANADA are skipped
                    if (skipZipByCountry(type, country)) {
                        continue;
                    }
                    String lang = name.getLanguage();
                    // Names without a language are dropped, except on ZIP documents. adminTag is
                    // passed as the name type, so a TOP_CITY name is stored as TOP_CITY but
                    // written to the CITY pool.
                    if (!lang.isEmpty() || adminTag.equals(Tag.ZIP)) {
                        addName(name.getName(), name.getLanguage(), geohashGrid, country.getIso3Name(), point, 1, adminTag);
                    }
                }
            }
        }
    }

    /**
     * Example: type CITY with adminTag SALVAGE_CITY matches; ZIP matches only ZIP; any type
     * outside these four never matches, so its names are not collected from admin documents.
     */
    private boolean typeMatch(Tag type, Tag adminTag) {
        if (type.equals(Tag.CITY) && (adminTag.equals(Tag.CITY) || adminTag.equals(Tag.TOP_CITY) || adminTag.equals(Tag.SALVAGE_CITY))) {
            return true;
        }

        if (type.equals(Tag.LOCALITY) && (adminTag.equals(Tag.LOCALITY) || adminTag.equals(Tag.TOP_LOCALITY) || adminTag.equals(Tag.SALVAGE_LOCALITY))) {
            return true;
        }

        if (type.equals(Tag.COUNTY) && (adminTag.equals(Tag.TOP_COUNTY) || adminTag.equals(Tag.COUNTY))) {
            return true;
        }

        if (type.equals(Tag.ZIP) && adminTag.equals(Tag.ZIP)) {
            return true;
        }

        return false;
    }

    /**
     * Address documents supply names for every configured type, with the configured type as the
     * name type.
     */
    private void addAddressDoc(Document doc) {
        GeoPoint point = AddressDocHelper.getLocation(doc);

        if (!point.isValid()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid point" + point.toString());
            return;
        }

        if (this.skipEntityName(point)) {
            return;
        }

        String geohash = AddressDocHelper.getGeohashForAddress(point, geohashLength);
        if (geohash.isEmpty()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid geohash");
            return;
        }
        String geohashGrid = getGeohashGrid(geohash);
        ACCountry country = AddressDocHelper.getCountry(doc);
        if (null != country && point.isValid() && !geohashGrid.isEmpty()) {
            // The door number count becomes the frequency of every name from this address; for
            // example, 40 door numbers give each admin name a frequency of 40.
            int doorNumberCount = AddressDocHelper.getDoorNumberCount(doc);
            for (Tag type : configMap.keySet()) {
                Set<LanguageSpecifiedName> names = AddressDocHelper.getAdminNames(doc,type);
                for (LanguageSpecifiedName name:names) {
                    // zip codes of UK, NETHERLANDS and CANADA are skipped
                    if (skipZipByCountry(type, country)) {
                        continue;
                    }
                    addName(name.getName(), name.getLanguage(), geohashGrid, country.getIso3Name(), point, doorNumberCount, type);
                }
            }
        }
    }

    /**
     * POI documents supply the admin names stored on the POI, each with frequency 1 and the
     * configured type.
     */
    private void addPoiDoc(Document doc) {
        GeoPoint point = PoiDocHelper.getLocation(doc);
        if (!point.isValid()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid point" + point.toString());
            return;
        }

        if (this.skipEntityName(point)) {
            return;
        }

        String geohash = PoiDocHelper.getGeohash(point, geohashLength);
        if (geohash.isEmpty()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid geo hash");
            return;
        }

        String geohashGrid = this.getGeohashGrid(geohash);

        ACCountry country = PoiDocHelper.getCountry(doc);
        if (!point.isValid() || geohashGrid.isEmpty() || null == country) {
            return;
        }

        for (Tag type : configMap.keySet()) {
            Set<LanguageSpecifiedName> names = PoiDocHelper.getAdminNames(doc,type);
            for (LanguageSpecifiedName name:names) {
                // zip codes of UK, NETHERLANDS and CANADA are skipped
                if (skipZipByCountry(type, country)) {
                    continue;
                }
                addName(name.getName(), name.getLanguage(), geohashGrid, country.getIso3Name(), point, 1, type);
            }
        }
    }

    /**
     * True only for ZIP names in GB, NETHERLANDS or CANADA; it does not depend on the individual
     * name.
     */
    private boolean skipZipByCountry(Tag type, ACCountry country) {
        if (type.equals(Tag.ZIP)
                && (country.equals(ACCountry.GB)
                || country.equals(ACCountry.NETHERLANDS)
                || country.equals(ACCountry.CANADA))) {

            return true;
        }
        return false;
    }

    /**
     * No further work is done here beyond releasing the writer pools.
     */
    @Override
    public void process() {
        release();
    }
}

/*
 * Collects street names from address documents and BRAND point-of-interest documents, keyed by
 * geohash grid cell and country. The constructor reads the job configuration to choose the geohash
 * length and sets up one line-writer pool for the STREET tag. Callers feed documents through
 * addDocument. Each accepted document goes through location, skip, geohash and country checks
 * before its names reach addName. Calling process then hands everything to release.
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

import org.apache.lucene.document.Document;

/**
 * Collect all street names present in the doc set (including POIs doc and address doc)
 */

class StreetNameCollector extends AbstractNameCollector {

    /**
     * Field initializers run before the constructor body, so this is already STREET when
     * initWriterPool uses it as the pool key.
     */
    protected Tag tag = Tag.STREET;

    /**
     * The order matters: builderArguments must be stored before setCommonArguments and
     * setArguments, which read configuration from it. The writer pool is created last.
     */
    public StreetNameCollector(BuilderArguments builderArguments) {
        this.builderArguments = builderArguments;
        setCommonArguments();
        setArguments();
        initWriterPool();
    }

    private void initWriterPool() {
        this.writerPoolMap = new HashMap<>();
        // A single pool writes the raw data for the STREET tag, using at most MAX_WRITER writers.
        LineWriterPool writerPool = new LineWriterPool(getRawDataPath(tag), MAX_WRITER);
        this.writerPoolMap.put(tag, writerPool);
    }

    private void setArguments() {

        // Only BRAND entries whose scope is "local" set geohashLength, and if several match, the
        // last one wins. Other entries leave it unchanged.
        List<EntityIndexingConfig> entitiesConfig = getJobConfig().getEntitiesConfig();
        for (EntityIndexingConfig indexingConfig : entitiesConfig) {
            Tag tag = Tag.fromString(indexingConfig.getType());
            String scope = indexingConfig.getScope();
            if (tag.equals(Tag.UNKNOWN)) {
                continue;
            } else if (tag.equals(Tag.BRAND)) {
                if (scope.equals("local")) {
                    geohashLength = indexingConfig.getGeohash();
                }
            }
        }
    }

    @Override
    public synchronized void addDocument(Document document, Tag tag) {
        if (tag.equals(Tag.ADDRESS)) {
            addAddressDoc(document);
        } else if (tag.equals(Tag.BRAND)) {
            addPoiDoc(document);
        }
    }

    private void addPoiDoc(Document document) {
        GeoPoint point = PoiDocHelper.getLocation(document);
        if (!point.isValid()) {
            SimpleLogger.log(getClass(),"ERROR: invalid location" + point.toString());
            return;
        }
        // skipEntityName decides on the point alone, before any geohash is computed.
        if (skipEntityName(point)) {
            return;
        }

        String geohash = PoiDocHelper.getGeohash(point, geohashLength);
        if (geohash.isEmpty()) {
            SimpleLogger.log(getClass(),"ERROR: geohash" + point.toString());
            return;
        }
        // The grid cell comes from the geohash. Documents with an empty cell or no country are
        // dropped without logging.
        String geo5Digit = getGeohashGrid(geohash);
        ACCountry country = PoiDocHelper.getCountry(document);

        if (!point.isValid() || geo5Digit.isEmpty() || null == country) {
            return;
        }

        // Every street on a POI document carries the same weight of 1.
        int relevance = 1;

        Set<LanguageSpecifiedName> streetNames = PoiDocHelper.getStreetNames(document);
        for (LanguageSpecifiedName streetName : streetNames) {
            addName(streetName.getName(), streetName.getLanguage(), geo5Digit, country.getIso3Name(), point, relevance, Tag.STREET);
        }
    }

    private void addAddressDoc(Document document) {
        GeoPoint point = AddressDocHelper.getLocation(document);
        if (!point.isValid()) {
            SimpleLogger.log(getClass(),"ERROR=> Invalid point" + point.toString());
            return;
        }
        if (skipEntityName(point)) {
            return;
        }
        String geohash = AddressDocHelper.getGeohashForAddress(point, geohashLength);
        if (geohash.isEmpty()) {
            SimpleLogger.log(getClass(),"ERROR=> Invalid geohash");
            return;
        }

        // The address path applies the same grid and country rules as the POI path.
        String geo5Digit = getGeohashGrid(geohash);
        ACCountry country = AddressDocHelper.getCountry(document);

        if (!point.isValid() || geo5Digit.isEmpty() || null == country) {
            return;
        }

        // Address streets are weighted by door-number count. For example, a document with 12 door
        // numbers adds each of its street names with relevance 12.
        int relevance = AddressDocHelper.getDoorNumberCount(document);

        Set<LanguageSpecifiedName> streetNames = AddressDocHelper.getStreetNames(document);
        // Each language variant is added separately, with the same grid cell, ISO3 country code
        // and point.
        for (LanguageSpecifiedName streetName : streetNames) {
            addName(streetName.getName(), streetName.getLanguage(), geo5Digit, country.getIso3Name(), point, relevance, Tag.STREET);
        }
    }

    @Override
    public void process() {
        release();
    }
}

/*
 * Collects POI names from POI documents into a single BRAND raw data pool, tagging each name as
 * airport, landmark, top brand or brand. The constructor takes geohashLength from the local-scope
 * BRAND config entry and opens the pool. Each document is checked for a valid point and the
 * geohash filter, reduced to its geohash grid and country, and then each of its POI names goes to
 * addName.
 */
package com.fenvovel.onboard.index.knowledge.geodic.collector;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.LanguageSpecifiedName;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriterPool;
import com.fenvovel.onboard.index.knowledge.geodic.util.PoiDocHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.EntityIndexingConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * Collect names for Poi which belongs to Brand entity.
 */
class PoiNameCollector extends AbstractNameCollector {
    /**
     * Sets both the pool's raw data path and its key in writerPoolMap.
     */
    protected Tag tag = Tag.BRAND;

    public PoiNameCollector(BuilderArguments builderArguments) {
        this.builderArguments = builderArguments;
        setCommonArguments();
        setArguments();
        initWriterPool();
    }

    @Override
    public synchronized void addDocument(Document doc, Tag type) {
        // Only documents from the POI reader, which passes BRAND, are used.
        if (type != Tag.BRAND) {
            return;
        }

        addDoc(doc);
    }

    private void initWriterPool() {
        writerPoolMap = new HashMap<>();
        LineWriterPool writerPool = new LineWriterPool(getRawDataPath(tag), MAX_WRITER);
        writerPoolMap.put(tag, writerPool);
    }

    private void setArguments() {
        List<EntityIndexingConfig> configs = getJobConfig().getEntitiesConfig();
        for (EntityIndexingConfig config : configs) {
            Tag type = Tag.fromString(config.getType());
            String scope = config.getScope();
            if (!type.equals(Tag.UNKNOWN)) {
                if (type.equals(Tag.BRAND) && scope.equals(LOCAL_SCOPE)) {
                    // Without a local-scope BRAND entry, geohashLength stays 0.
                    this.geohashLength = config.getGeohash();
                }
            }
        }
    }

    private void addDoc(Document doc) {
        GeoPoint point = PoiDocHelper.getLocation(doc);

        if (!point.isValid()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid point" + point.toString());
            return;
        }

        if (this.skipEntityName(point)) {
            return;
        }

        String geohash = PoiDocHelper.getGeohash(point, this.geohashLength);
        if (geohash.isEmpty()) {
            SimpleLogger.log(this.getClass(), "ERROR=> Invalid geohash");
            return;
        }

        String geohashGrid = this.getGeohashGrid(geohash);

        ACCountry country = PoiDocHelper.getCountry(doc);

        if (!point.isValid() || geohashGrid.isEmpty() || null == country) {
            return;
        }

        Set<LanguageSpecifiedName> poiNames = PoiDocHelper.getPoiNames(doc);
        // The tag is decided once per document and applies to all its names. convertTag maps all
        // four possible tags to BRAND, so every name lands in the single pool.
        Tag poiTag = getTag(doc);
        for (LanguageSpecifiedName ln : poiNames) {
            addName(ln.getName(), ln.getLanguage(), geohashGrid, country.getIso3Name(), point, 1, poiTag);
        }
    }

    /**
     * Checks run in order, so a POI that is both an airport and a landmark gets AIRPORT. Top brand
     * or popular category gives TOP_BRAND, and anything else gives BRAND.
     */
    private Tag getTag(Document doc) {
        if (PoiDocHelper.isAirport(doc)) {
            return Tag.AIRPORT;
        }

        if (PoiDocHelper.isLandmark(doc)) {
            return Tag.LANDMARK;
        }

        if (PoiDocHelper.isTopBrand(doc) || PoiDocHelper.isPopularCategory(doc)) {
            return Tag.TOP_BRAND;
        }
        return Tag.BRAND;
    }

    @Override
    public void process() {
        release();
    }
}

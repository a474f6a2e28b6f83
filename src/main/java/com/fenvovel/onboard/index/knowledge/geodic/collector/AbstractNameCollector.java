/*
 * Shared base for the name collectors. It turns names found on Lucene documents into formatted
 * lines and writes them through per-tag LineWriterPool instances, picking a writer by geohash
 * grid. Each subclass sets builderArguments, calls setCommonArguments, fills geohashLength and
 * writerPoolMap from the job config, and routes documents to addName; release then releases every
 * pool once reading ends. convertTag folds related tags (for example TOP_CITY and SALVAGE_CITY
 * into CITY) so variants share the pool of their base tag.
 */
package com.fenvovel.onboard.index.knowledge.geodic.collector;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.EntityName;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriterPool;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.ConfigLoader;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.JobConfig;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.management.RuntimeErrorException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

abstract class AbstractNameCollector implements NameCollector{
    /**
     * Passed as the second constructor argument of every LineWriterPool the subclasses create.
     */
    protected static final int MAX_WRITER = 100;
    /**
     * A config entry must have this scope for its geohash length to be used.
     */
    protected static final String LOCAL_SCOPE = "local";
    protected BuilderArguments builderArguments;
    protected DicDirectoryHelper dicDirHelper;
    /**
     * geohashGrid is the grid prefix length from the job config; geohashLength is the full geohash
     * length a subclass takes from its local-scope config entry, and it stays 0 if no entry
     * matches.
     */
    protected int geohashGrid = 0;
    protected int geohashLength = 0;
    /**
     * Keys are base tags; getWriterPool converts its argument before lookup, so variant tags reach
     * the base pool.
     */
    protected Map<Tag, LineWriterPool> writerPoolMap;

    /**
     * Default does nothing; each concrete collector overrides it with its own routing.
     */
    @Override
    public synchronized void addDocument(Document doc, Tag tag) {
    }

    protected LineWriterPool getWriterPool(Tag tag) {
        // A tag whose converted form has no pool yields null here.
        return writerPoolMap.get(convertTag(tag));
    }


    protected void setCommonArguments() {
        this.dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
        this.geohashGrid = getJobConfig().getGeohashGrid();
    }

    /**
     * The geohash must have exactly geohashLength characters or a RuntimeErrorException is thrown.
     * For example, with length 6 and grid 4, "9q8yyk" becomes "9q8y".
     */
    protected String getGeohashGrid(String geohash) {
        if (null == geohash || geohash.length() != geohashLength) {
            throw new RuntimeErrorException(null, "Invalid geohash length");
        }
        return geohash.substring(0, geohashGrid);
    }

    protected JobConfig getJobConfig() {
        // Looked up on each call from program, region and mode rather than cached.
        return ConfigLoader.getConfiguration(builderArguments.getProgram(),
                builderArguments.getRegion(),
                builderArguments.getMode());
    }

    /**
     * Example: TOP_BRAND, LANDMARK and AIRPORT all map to BRAND, SALVAGE_LOCALITY maps to
     * LOCALITY, and a null tag maps to UNKNOWN; any tag not listed is returned unchanged.
     */
    protected Tag convertTag(Tag tag) {
        if (null == tag || tag.equals(Tag.UNKNOWN)) {
            return Tag.UNKNOWN;
        }

        if (tag.equals(Tag.BRAND)
                || tag.equals(Tag.LANDMARK)
                || tag.equals(Tag.AIRPORT)
                || tag.equals(Tag.TOP_BRAND)) {
            return Tag.BRAND;
        }

        if (tag.equals(Tag.CITY)
                || tag.equals(Tag.TOP_CITY)
                || tag.equals(Tag.SALVAGE_CITY)) {
            return Tag.CITY;
        }

        if (tag.equals(Tag.COUNTY) || tag.equals(Tag.TOP_COUNTY)) {
            return Tag.COUNTY;
        }

        if (tag.equals(Tag.LOCALITY)
                || tag.equals(Tag.TOP_LOCALITY)
                || tag.equals(Tag.SALVAGE_LOCALITY)) {
            return Tag.LOCALITY;
        }
        return tag;
    }

    protected String getRawDataPath(Tag type) {
        StringBuilder rawDataPath = new StringBuilder();
        rawDataPath.append(dicDirHelper.getRawDataPath());
        // The path is the raw data directory, a separator, and the tag's encode() value in lower
        // case, so an encoding "City" becomes ".../city".
        rawDataPath.append(File.separator).append(type.encode().toLowerCase(Locale.ROOT));
        return rawDataPath.toString();
    }

    protected String getMergedDataPath(Tag type) {
        StringBuilder mergedDataPath = new StringBuilder();
        mergedDataPath.append(dicDirHelper.getMergedDataPath());
        mergedDataPath.append(File.separator).append(type.encode().toLowerCase(Locale.ROOT));
        return mergedDataPath.toString();
    }

    /**
     * Get Geohash from one line of data.
     *
     * @param dataString
     * @return
     */
    protected String getGeohashFromDataString(String dataString) {
        // StringUtils.split merges adjacent tabs and drops empty tokens, so this returns the first
        // non-empty field; an empty or null line has no token to index.
        return StringUtils.split(dataString, "\t")[0];
    }

    protected boolean isValidLang(String lang) {
        // An empty language is accepted; any other value must parse to an ACLanguage.
        if (lang.isEmpty()) {
            return true;
        }

        if (null == ACLanguage.parse(lang)) {
            return false;
        }
        return true;
    }

    /**
     * test argument configuration whether need to ignore.
     *
     * @param point
     * @return
     */
    protected boolean skipEntityName(GeoPoint point) {
        // An empty geohash set means no area filter, so every entity is kept.
        if (builderArguments.getGeohashSet().isEmpty()) {
            return false;
        }

        // The point is hashed at precision 5, so filter prefixes longer than 5 characters never
        // match. For example, filter "9q8" keeps a point hashing to "9q8yy".
        String geohash = GeohashHelper.getGeohash(point.getLat(), point.getLon(), 5);
        for (String tmp : builderArguments.getGeohashSet()) {
            if (geohash.startsWith(tmp)) {
                return false;
            }
        }

        return true;
    }

    protected void addName(String candidate, String lang, String geohash, String country, GeoPoint point, int frequency, Tag type) {
        // The name is built before the language check so that a rejected record can be logged in
        // full.
        EntityName name = new EntityName();
        name.setName(candidate);
        name.setFrenquency(frequency);
        name.setCountry(country);
        name.setLocation(point);
        name.setLang(lang);
        name.setNameType(type);

        if (!isValidLang(lang)) {
            SimpleLogger.log(this.getClass(), "ERROR DATA: ", name);
            return;
        }

        String line = EntityName.toFormatString(name);
        if (line.isEmpty()) {
            return;
        }

        // The converted tag picks the pool and the geohash grid picks the writer, so all names
        // from one grid cell and tag family go to the same writer.
        LineWriterPool writerPool = getWriterPool(convertTag(type));
        LineWriter writer = writerPool.getWriter(geohash);
        writer.write(line);

        // add diacritics-normalized name
        String octalName = DiacriticsHelper.getInstance().normalizeName(candidate, lang);
        if (!candidate.equals(octalName)) {
            name.setName(octalName);
            String octalLine = EntityName.toFormatString(name);
            writer.write(octalLine);
        }
    }

    protected void release() {
        // Each pool is released, including pools that received no lines.
        for (Tag type : writerPoolMap.keySet()) {
            writerPoolMap.get(type).release();
        }
    }
}

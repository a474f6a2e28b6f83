/*
 * Static helpers that connect tagged autosuggest queries and geocoded addresses to Lucene indexes
 * and display templates. One path checks whether a query's street or door number exists near a
 * point. It builds a BooleanQuery of exact-field clauses plus a geohash-prefix clause, then probes
 * each street index area for the query's country and state until one hits. A second path collects
 * names per tag into a TaggedNameMap, either from a GeoCodedAddress's standard fields or from a
 * RichAddress's names matched against input keywords, driven by the tags of a PredictionPattern.
 * The display path maps an address type to a Tag, the Tag to a template type, and fetches a
 * country- and locale-specific one-line template whose tags become a PredictionPattern; the rest
 * looks up nearby countries and queries the admin index.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import static com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder.buildPrefixTermQuery;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_CITY_EXACT;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_COUNTRY;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_COUNTY_EXACT;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_DOORNUM;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_LOCALITY_EXACT;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_STATE_EXACT;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_STREET_EXACT;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_STREET_GEOHASH;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_INDEXED_TYPE;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_TYPE_CITY;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_TYPE_COUNTY;
import static com.fenvovel.lucene.core.schema.AddressSchema.STR_TYPE_LOCALITY;
import static com.fenvovel.onboard.search.searchers.SearcherFactory.getAdminSearcher;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.commands.querybuilder.LuceneQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate.TemplateType;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class GeocodingUtils {

    private GeocodingUtils() {
        // private constructor
    }

    /**
     * Lower bound on the number of hits requested from the admin index in
     * retrieveDocumentsFromAdminIndex; smaller topN values still fetch this many and are then
     * trimmed.
     */
    private static final int DEFAULT_TOP_N = 10;

    /**
     * Converts the address's geocode to a GeoPoint, returning null when no geocode is set. The
     * address itself must be non-null because getLocation is called on it directly.
     */
    public static GeoPoint getLocation(GeoCodedAddress address) {
        GeoCode geoCode = address.getLocation();
        if (geoCode == null) {
            return null;
        }
        return new GeoPoint(geoCode.getLatitude(), geoCode.getLongitude());
    }

    /**
     * It is a common method to check whether a query may hit an address or a street
     */
    public static boolean hasEntity(final TaggedQuery query, final GeoPoint geohashPoint,
                                    final double range) {
        // Door number takes priority over street. A non-null door number always goes to
        // hasAddress, which also needs a street, so an empty or street-less door query returns
        // false rather than falling back to a street check. A query with neither door nor street
        // is not checked at all and counts as a possible hit.
        if (query.getDoorNumber() != null) {
            return hasAddress(query, geohashPoint, range);
        } else if (query.getStreet() != null) {
            return hasStreet(query, geohashPoint, range);
        }
        return true;
    }

    /**
     * Searching index by query and location to find whether there is any street
     */
    public static boolean hasStreet(final TaggedQuery query, final GeoPoint location,
                                    final double range) {
        // Bails out before any index work when there is no street, the point is invalid or the
        // range is not positive. The location must be non-null because isValid is called on it
        // directly.
        if (StringUtils.isEmpty(query.getStreet()) || !location.isValid() || range <= 0) {
            return false;
        }
        // A country that ACCountry cannot parse leaves nothing to search, so the answer is false.
        ACCountry countryCode = ACCountry.parseBasicCountry(query.getCountry());
        if (null == countryCode) {
            return false;
        }
        String stateName = query.getState();
        // The query is built once and reused against every index area.
        Query landmarkQuery = buildStreetQuery(query, location, range);
        List<IndexArea> indexAreas =
            IndexAreaUtil.getInstance().getStreetIndexAreas(countryCode, stateName);
        boolean exists = false;
        // Stops at the first area with a hit. An IOException in one area is logged and the loop
        // moves on, so a failing area counts as no hit and a later area can still return true.
        for (IndexArea indexArea : indexAreas) {
            IndexSearcher searcher = AreaStreetSearcher.getSearcher(indexArea);
            try {
                exists = AreaStreetSearcher.hasHit(landmarkQuery, searcher);
                if (exists) {
                    break;
                }
            } catch (IOException e) {
                SLog.logger.error("can't verify query " + query.toString());
            }
        }
        return exists;
    }

    /**
     * Searching index by query and location to find whether there is any address
     */
    public static boolean hasAddress(final TaggedQuery query, final GeoPoint location,
                                     final double range) {
        // Same gate as hasStreet, plus a non-empty door number; both door and street are required
        // here.
        if (StringUtils.isEmpty(query.getDoorNumber()) || StringUtils.isEmpty(query.getStreet())
            || !location.isValid() || range <= 0) {
            return false;
        }
        ACCountry countryCode = ACCountry.parseBasicCountry(query.getCountry());
        if (null == countryCode) {
            return false;
        }
        String stateName = query.getState();
        // The address query carries the door-range clause on top of the street clauses, then runs
        // through the same area loop as hasStreet: the first hit wins, and IO failures are logged
        // and skipped.
        Query landmarkQuery = buildAddressQuery(query, location, range);
        List<IndexArea> indexAreas =
            IndexAreaUtil.getInstance().getStreetIndexAreas(countryCode, stateName);
        boolean exists = false;
        for (IndexArea indexArea : indexAreas) {
            IndexSearcher searcher = AreaStreetSearcher.getSearcher(indexArea);
            try {
                exists = AreaStreetSearcher.hasHit(landmarkQuery, searcher);
                if (exists) {
                    break;
                }
            } catch (IOException e) {
                SLog.logger.error("can't verify query " + query.toString());
            }
        }
        return exists;
    }

    /**
     * Shared guard for the two query builders; unlike the gates in hasStreet and hasAddress it
     * also tolerates a null query and a null location.
     */
    private static boolean invalidArguments(final TaggedQuery query, final GeoPoint location,
                                            final double range) {
        return null == query || null == location || !location.isValid() || range <= 0;

    }

    public static Query buildStreetQuery(final TaggedQuery query, final GeoPoint location,
                                         final double range) {
        // Invalid arguments yield an empty BooleanQuery rather than null; with no clauses it
        // matches no documents, so callers get a miss instead of an exception.
        BooleanQuery lucQuery = new BooleanQuery();
        if (invalidArguments(query, location, range)) {
            return lucQuery;
        }
        String schemaName = AddressSchema.getStreetSchemaName();
        // Each non-empty component adds a MUST clause, so every given part has to match. The
        // street goes through the schema-aware exact builder, while locality, city and state below
        // are raw TermQuery values that must equal the indexed term exactly as written.
        if (StringUtils.isNotEmpty(query.getStreet())) {
            String fieldName = STR_INDEXED_STREET_EXACT.getField();
            Query streetNameQuery =
                LuceneQueryBuilder.exactBuilder.build(fieldName, query.getStreet(), schemaName);
            lucQuery.add(streetNameQuery, Occur.MUST);
        }
        if (StringUtils.isNotEmpty(query.getLocality())) {
            String fieldName = STR_INDEXED_LOCALITY_EXACT.getField();
            Query localityQuery = new TermQuery(new Term(fieldName, query.getLocality()));
            lucQuery.add(localityQuery, Occur.MUST);
        }
        if (StringUtils.isNotEmpty(query.getCity())) {
            String fieldName = STR_INDEXED_CITY_EXACT.getField();
            Query cityQuery = new TermQuery(new Term(fieldName, query.getCity()));
            lucQuery.add(cityQuery, Occur.MUST);
        }
        if (StringUtils.isNotEmpty(query.getState())) {
            String fieldName = STR_INDEXED_STATE_EXACT.getField();
            Query stateQuery = new TermQuery(new Term(fieldName, query.getState()));
            lucQuery.add(stateQuery, Occur.MUST);
        }
        // The geohash clause is added last and is always attempted, restricting hits to the area
        // around the location.
        addGeohashQuery(lucQuery, location, range);
        return lucQuery;
    }

    private static void addGeohashQuery(final BooleanQuery lucQuery, final GeoPoint location,
                                        final double range) {
        // The range is passed on as metres, together with the street schema, to the geohash prefix
        // builder. A null result or a build failure leaves the query without any area restriction,
        // so it then matches on its name clauses alone.
        float distanceInMeters = (float) range;
        GeoCode centerGeocode = new GeoCode(location.getLat(), location.getLon());
        try {
            String schemaName = AddressSchema.getStreetSchemaName();
            Query geohashPrefixTermQuery =
                buildPrefixTermQuery(STR_INDEXED_STREET_GEOHASH, centerGeocode, 4,
                                     distanceInMeters, schemaName);
            if (null != geohashPrefixTermQuery) {
                lucQuery.add(geohashPrefixTermQuery, Occur.MUST);
            }
        } catch (QueryBuildFaildException e) {
            SLog.logger.error(e.getMessage());
        }
    }

    public static Query buildAddressQuery(final TaggedQuery query, final GeoPoint location,
                                          final double range) {
        BooleanQuery lucQuery = new BooleanQuery();
        if (invalidArguments(query, location, range)) {
            return lucQuery;
        }
        String schemaName = AddressSchema.getStreetSchemaName();

        // Door numbers expand via AreaStreetSearcher.getDoorRange into alternative terms. They sit
        // as SHOULD clauses inside a nested query that is itself MUST, so a document must carry at
        // least one listed door term. If the range is empty the nested query has no clauses and
        // nothing matches.
        if (StringUtils.isNotEmpty(query.getDoorNumber())) {
            BooleanQuery doorNumQuery = new BooleanQuery();
            String doorNumFieldName = STR_INDEXED_DOORNUM.getField();
            for (String door : AreaStreetSearcher.getDoorRange(query.getDoorNumber())) {
                doorNumQuery.add(new TermQuery(new Term(doorNumFieldName, door)), Occur.SHOULD);
            }
            lucQuery.add(doorNumQuery, Occur.MUST);
        }
        // The remaining clauses mirror buildStreetQuery: exact street first, then raw-term
        // locality, city and state.
        if (StringUtils.isNotEmpty(query.getStreet())) {
            String fieldName = STR_INDEXED_STREET_EXACT.getField();
            Query streetNameQuery =
                LuceneQueryBuilder.exactBuilder.build(fieldName, query.getStreet(), schemaName);
            lucQuery.add(streetNameQuery, Occur.MUST);
        }
        if (StringUtils.isNotEmpty(query.getLocality())) {
            String fieldName = STR_INDEXED_LOCALITY_EXACT.getField();
            Query localityQuery = new TermQuery(new Term(fieldName, query.getLocality()));
            lucQuery.add(localityQuery, Occur.MUST);
        }
        if (StringUtils.isNotEmpty(query.getCity())) {
            String fieldName = STR_INDEXED_CITY_EXACT.getField();
            Query cityQuery = new TermQuery(new Term(fieldName, query.getCity()));
            lucQuery.add(cityQuery, Occur.MUST);
        }
        if (StringUtils.isNotEmpty(query.getState())) {
            String fieldName = STR_INDEXED_STATE_EXACT.getField();
            Query stateQuery = new TermQuery(new Term(fieldName, query.getState()));
            lucQuery.add(stateQuery, Occur.MUST);
        }

        // Same area restriction as for streets, so a door hit must also lie near the given point.
        addGeohashQuery(lucQuery, location, range);

        return lucQuery;
    }

    public static TaggedNameMap getNameMapForCity(PredictionPattern pattern, RichAddress address,
                                                  String keyword) {
        // Wraps a single keyword into a one-element list for the list overload; a null keyword
        // still makes the list non-empty and is passed on.
        List<String> inputKeywords = new ArrayList<>();
        inputKeywords.add(keyword);
        return getNameMapForCity(pattern, address, inputKeywords);
    }

    public static TaggedNameMap getNameMapForCity(PredictionPattern pattern, RichAddress address,
                                                  List<String> keywords) {
        // Returns an empty map, never null, when the pattern or address is missing or no keywords
        // are given.
        TaggedNameMap nameMap = new TaggedNameMap();
        if (null == pattern || null == address || CollectionUtils.isEmpty(keywords)) {
            return nameMap;
        }
        // Tags are visited in pattern order and dispatched to the RichAddress overloads. Tags
        // other than city, county, state and country add nothing, and a repeated tag runs its
        // lookup again on the same map.
        for (Tag tag : pattern.getTags()) {
            if (tag.equals(Tag.CITY)) {
                GeocodingUtils.getCityNames(address, keywords, nameMap);
            } else if (tag.equals(Tag.COUNTY)) {
                GeocodingUtils.getCountyNames(address, keywords, nameMap);
            } else if (tag.equals(Tag.STATE)) {
                GeocodingUtils.getStateNames(address, keywords, nameMap);
            } else if (tag.equals(Tag.COUNTRY)) {
                GeocodingUtils.getCountryNames(address, keywords, nameMap);
            }
        }
        return nameMap;
    }

    /**
     * Fills one map from the standard address fields: door and street first, then zip, then the
     * admin levels. The keyword guards differ. Door and zip ignore keywords; street, city,
     * locality and county need a non-null list; state and country need a non-empty one. An empty
     * list therefore yields everything except state and country, and a null list yields only door
     * and zip.
     */
    public static TaggedNameMap getNameMap(GeoCodedAddress address, List<String> inputKeywords) {
        TaggedNameMap nameMap = new TaggedNameMap();
        getDoors(address, nameMap);
        getStreetNames(address, inputKeywords, nameMap);
        getZips(address, nameMap);

        getCityNames(address, inputKeywords, nameMap);
        getLocalityNames(address, inputKeywords, nameMap);
        getCountyNames(address, inputKeywords, nameMap);

        getStateNames(address, inputKeywords, nameMap);
        getCountryNames(address, inputKeywords, nameMap);
        return nameMap;
    }

    /**
     * Adds the door's original name under DOOR; it stops silently at the first missing link or at
     * an empty name.
     */
    public static void getDoors(GeoCodedAddress address, TaggedNameMap nameMap) {
        if (null == address || null == nameMap) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        Door addressEntity = eAddress.getDoor();
        if (null == addressEntity) {
            return;
        }
        String item = addressEntity.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.DOOR, item);
    }

    /**
     * Adds the postal code's original name under ZIP, with the same silent stops as getDoors.
     */
    public static void getZips(GeoCodedAddress address, TaggedNameMap nameMap) {
        if (null == address || null == nameMap) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        PostalCode zip = eAddress.getPostalcode();
        if (null == zip) {
            return;
        }
        String item = zip.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.ZIP, item);
    }

    /**
     * Returns the street's original name, or null when the address, its standard address or its
     * street is missing. The door, city, locality and county getters below follow the same null
     * chain.
     */
    public static String getStreetName(GeoCodedAddress address) {
        if (null == address || address.getAddress() == null ||
            address.getAddress().getStreet() == null) {
            return null;
        }
        return address.getAddress().getStreet().getOriginalName();
    }

    public static String getDoor(GeoCodedAddress address) {
        if (null == address || null == address.getAddress() ||
            null == address.getAddress().getDoor()) {
            return null;
        }
        return address.getAddress().getDoor().getOriginalName();
    }

    public static String getCityName(GeoCodedAddress address) {
        if (null == address || null == address.getAddress() ||
            null == address.getAddress().getCity()) {
            return null;
        }
        return address.getAddress().getCity().getOriginalName();
    }

    public static String getLocalityName(GeoCodedAddress address) {
        if (null == address || null == address.getAddress() ||
            null == address.getAddress().getLocality()) {
            return null;
        }
        return address.getAddress().getLocality().getOriginalName();
    }

    public static String getCountyName(GeoCodedAddress address) {
        if (null == address || null == address.getAddress() ||
            null == address.getAddress().getCounty()) {
            return null;
        }
        return address.getAddress().getCounty().getOriginalName();
    }

    /**
     * Adds the full street name and, when the name has more than one word, a second entry with the
     * first word dropped. The keywords are only null-checked, never read.
     */
    public static void getStreetNames(GeoCodedAddress address, List<String> inputKeywords,
                                      TaggedNameMap nameMap) {
        if (null == address || null == nameMap || null == inputKeywords) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        Street addressEntity = eAddress.getStreet();
        if (null == addressEntity) {
            return;
        }
        String item = addressEntity.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.STREET, item);

        // For "Avenue Foch" this adds both "Avenue Foch" and "Foch"; a one-word name adds only
        // itself.
        String removedPrefixStType = removePrefixStType(item);
        if (null != removedPrefixStType) {
            nameMap.add(Tag.STREET, removedPrefixStType);
        }
    }

    /**
     * Splits on spaces, and StringUtils.split treats a run of spaces as one separator, so doubled
     * spaces give no empty tokens. It then joins the tokens from index 1 to the end; "Rue de la
     * Paix" becomes "de la Paix". Returns null for a single token or a blank name.
     */
    private static String removePrefixStType(String item) {
        String[] elements = StringUtils.split(item, " ");
        String result = null;
        if (null != elements && elements.length > 1) {
            result = StringUtils.join(elements, " ", 1, elements.length);
        }
        return result;
    }

    /**
     * Adds the locality's original name under LOCALITY; the keywords are null-checked but not
     * used.
     */
    public static void getLocalityNames(GeoCodedAddress address, List<String> inputKeywords,
                                        TaggedNameMap nameMap) {
        if (null == address || null == nameMap || null == inputKeywords) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        Admin addressEntity = eAddress.getLocality();
        if (null == addressEntity) {
            return;
        }
        String item = addressEntity.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.LOCALITY, item);
    }

    /**
     * Returns all names of the rich city, or null when the address, its rich address or its city
     * is missing.
     */
    public static Set<String> getCityNames(GeoCodedAddress address) {
        if (null == address) {
            return null;
        }
        RichAddress rAddress = address.getRichAddress();
        if (rAddress == null) {
            return null;
        }
        return rAddress.getCity() == null ? null : rAddress.getCity().getAllNames();
    }

    /**
     * Same as the city variant, returning all county names or null at the first missing link.
     */
    public static Set<String> getCountyNames(GeoCodedAddress address) {
        if (null == address) {
            return null;
        }
        RichAddress rAddress = address.getRichAddress();
        if (rAddress == null) {
            return null;
        }
        return rAddress.getCounty() == null ? null : rAddress.getCounty().getAllNames();
    }

    /**
     * Standard-address variant: adds the city's single original name, whatever the keywords are.
     */
    public static void getCityNames(GeoCodedAddress address, List<String> inputKeywords,
                                    TaggedNameMap nameMap) {
        if (null == address || null == nameMap || null == inputKeywords) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        Admin addressEntity = eAddress.getCity();
        if (null == addressEntity) {
            return;
        }
        String item = addressEntity.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.CITY, item);
    }

    /**
     * Rich-address variant: for each keyword it collects every city name that RichCity.getNames
     * matches, skipping null entries. If no CITY entry exists afterwards, the official names are
     * added instead, so a city with official names always contributes something.
     */
    public static void getCityNames(RichAddress address, List<String> inputKeywords,
                                    TaggedNameMap nameMap) {
        if (null == address || null == nameMap || CollectionUtils.isEmpty(inputKeywords)) {
            return;
        }
        RichCity richCity = address.getCity();
        if (null == richCity) {
            return;
        }

        for (String inputKeyword : inputKeywords) {
            List<RichName> matchedNames = richCity.getNames(inputKeyword);
            if (CollectionUtils.isNotEmpty(matchedNames)) {
                for (RichName richName : matchedNames) {
                    if (null != richName) {
                        nameMap.add(Tag.CITY, richName.getName());
                    }
                }
            }
        }
        // The fallback checks all CITY entries in the map, so names placed there by an earlier
        // call on the same map also suppress it.
        if (nameMap.getName(Tag.CITY).isEmpty()) {
            if (CollectionUtils.isNotEmpty(richCity.getOfficialNames())) {
                for (RichName richName : richCity.getOfficialNames()) {
                    if (null != richName) {
                        nameMap.add(Tag.CITY, richName.getName());
                    }
                }
            }
        }
    }

    /**
     * Standard-address variant: adds the county's original name under COUNTY, independent of the
     * keywords.
     */
    public static void getCountyNames(GeoCodedAddress address, List<String> inputKeywords,
                                      TaggedNameMap nameMap) {
        if (null == address || null == nameMap || null == inputKeywords) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        Admin addressEntity = eAddress.getCounty();
        if (null == addressEntity) {
            return;
        }
        String item = addressEntity.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.COUNTY, item);
    }

    /**
     * Rich county variant: only keyword matches are added. Unlike the city variant there is no
     * fallback to official names, and an empty keyword list adds nothing.
     */
    public static void getCountyNames(RichAddress address, List<String> inputKeywords,
                                      TaggedNameMap nameMap) {
        if (null == address || null == nameMap || null == inputKeywords) {
            return;
        }
        RichField richCounty = address.getCounty();
        if (null == richCounty) {
            return;
        }
        for (String inputKeyword : inputKeywords) {
            List<RichName> matchedNames = richCounty.getNames(inputKeyword);
            if (CollectionUtils.isEmpty(matchedNames)) {
                continue;
            }
            for (RichName richName : matchedNames) {
                if (null == richName) {
                    continue;
                }
                nameMap.add(Tag.COUNTY, richName.getName());
            }
        }
    }

    /**
     * Unlike the other standard-address getters, this one requires a non-empty keyword list even
     * though it only reads the state's original name.
     */
    public static void getStateNames(GeoCodedAddress address, List<String> inputKeywords,
                                     TaggedNameMap nameMap) {
        if (null == address || null == nameMap || CollectionUtils.isEmpty(inputKeywords)) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        NormalizeName addressEntity = eAddress.getState();
        if (null == addressEntity) {
            return;
        }
        String item = addressEntity.getOriginalName();
        if (StringUtils.isEmpty(item)) {
            return;
        }
        nameMap.add(Tag.STATE, item);
    }

    /**
     * Adds the names that RichState.getNames matches for each keyword; there is no fallback when
     * none match.
     */
    public static void getStateNames(RichAddress address, List<String> inputKeywords,
                                     TaggedNameMap nameMap) {
        if (null == address || null == nameMap || CollectionUtils.isEmpty(inputKeywords)) {
            return;
        }
        RichState richState = address.getState();
        if (null == richState) {
            return;
        }
        for (String inputKeyword : inputKeywords) {
            List<RichName> matchedNames = richState.getNames(inputKeyword);
            if (CollectionUtils.isEmpty(matchedNames)) {
                continue;
            }
            for (RichName richName : matchedNames) {
                if (null == richName) {
                    continue;
                }
                nameMap.add(Tag.STATE, richName.getName());
            }
        }
    }

    /**
     * Only the first keyword is used; it is passed with the ISO3 code to the country knowledge
     * repository. Whatever name comes back is added under COUNTRY without a null or empty check.
     */
    public static void getCountryNames(GeoCodedAddress address, List<String> inputKeywords,
                                       TaggedNameMap nameMap) {
        if (null == address || null == nameMap || CollectionUtils.isEmpty(inputKeywords)) {
            return;
        }
        StdAddress eAddress = address.getAddress();
        if (null == eAddress) {
            return;
        }
        ACCountry addressEntity = eAddress.getCountry();
        if (null == addressEntity) {
            return;
        }
        String englishName =
            CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository()
                .getCountryName(addressEntity.getIso3Name(), inputKeywords.get(0));
        nameMap.add(Tag.COUNTRY, englishName);
    }

    /**
     * Same lookup as the standard variant, with the country read straight from the rich address.
     */
    public static void getCountryNames(RichAddress address, List<String> inputKeywords,
                                       TaggedNameMap nameMap) {
        if (null == address || null == nameMap || CollectionUtils.isEmpty(inputKeywords)) {
            return;
        }
        ACCountry addressEntity = address.getCountry();
        if (null == addressEntity) {
            return;
        }
        String englishName =
            CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository()
                .getCountryName(addressEntity.getIso3Name(), inputKeywords.get(0));
        nameMap.add(Tag.COUNTRY, englishName);
    }

    /**
     * Folds the SALVAGE and TOP variants into their base tags. STATE, NEIGHBOURHOOD and
     * CROSS_STREET fall through to UNKNOWN here. STREET always maps to STREET, because a bare type
     * cannot tell a door from a street.
     */
    public static Tag getEntityType(AddressType addressType) {
        if (null == addressType) {
            return Tag.UNKNOWN;
        }
        if (addressType.equals(AddressType.CITY) || addressType.equals(AddressType.TOP_CITY) ||
            addressType.equals(AddressType.SALVAGE_CITY)) {
            return Tag.CITY;
        }
        if (addressType.equals(AddressType.LOCALITY) ||
            addressType.equals(AddressType.SALVAGE_LOCALITY)) {
            return Tag.LOCALITY;
        }
        if (addressType.equals(AddressType.ZIP)) {
            return Tag.ZIP;
        }
        if (addressType.equals(AddressType.COUNTY)) {
            return Tag.COUNTY;
        }
        if (addressType.equals(AddressType.STREET)) {
            return Tag.STREET;
        }
        return Tag.UNKNOWN;
    }

    /**
     * Parses the rich address's type string and reuses the AddressType mapping; a null address
     * gives UNKNOWN.
     */
    public static Tag getEntityType(RichAddress address) {
        if (null == address) {
            return Tag.UNKNOWN;
        }
        return getEntityType(AddressType.parse(address.getType()));
    }

    /**
     * Maps only admin-level types to knowledge tag types; street, cross street, both SALVAGE types
     * and a null type give UNKNOWN. TOP_CITY keeps its own TOPCITY tag instead of folding into
     * CITY.
     */
    public static TagType getKnowledgeTagTypeForAdminEntity(GeoCodedAddress address) {
        if (null == address) {
            return TagType.UNKNOWN;
        }
        AddressType addressType = address.getAddressType();
        if (null == addressType) {
            return TagType.UNKNOWN;
        }
        switch (addressType) {
            case CITY:
                return TagType.CITY;
            case TOP_CITY:
                return TagType.TOPCITY;
            case LOCALITY:
                return TagType.LOCALITY;
            case COUNTY:
                return TagType.COUNTY;
            case ZIP:
                return TagType.POSTALCODE;
            case NEIGHBOURHOOD:
                return TagType.NEIGHBOURHOOD;
            case STATE:
                return TagType.STATE;
            case STREET:
            case CROSS_STREET:
            case SALVAGE_CITY:
            case SALVAGE_LOCALITY:
            default:
                break;
        }
        return TagType.UNKNOWN;
    }

    /**
     * Richer than the AddressType overload. A STREET address becomes DOOR when its standard
     * address has a door, STREET when it has none, and UNKNOWN when the standard address is
     * missing. CROSS_STREET maps to XSTREET.
     */
    public static Tag getEntityType(GeoCodedAddress address) {
        if (null == address) {
            return Tag.UNKNOWN;
        }
        AddressType addressType = address.getAddressType();
        if (null == addressType) {
            return Tag.UNKNOWN;
        }
        if (addressType.equals(AddressType.CITY) || addressType.equals(AddressType.TOP_CITY) ||
            addressType.equals(AddressType.SALVAGE_CITY)) {
            return Tag.CITY;
        }
        if (addressType.equals(AddressType.LOCALITY) ||
            addressType.equals(AddressType.SALVAGE_LOCALITY)) {
            return Tag.LOCALITY;
        }
        if (addressType.equals(AddressType.ZIP)) {
            return Tag.ZIP;
        }
        if (addressType.equals(AddressType.COUNTY)) {
            return Tag.COUNTY;
        }
        if (addressType.equals(AddressType.STREET)) {
            StdAddress eAddress = address.getAddress();
            if (null == eAddress) {
                return Tag.UNKNOWN;
            }
            Door addressEntity = eAddress.getDoor();
            if (null == addressEntity) {
                return Tag.STREET;
            } else {
                return Tag.DOOR;
            }
        }
        if (addressType.equals(AddressType.CROSS_STREET)) {
            return Tag.XSTREET;
        }
        return Tag.UNKNOWN;
    }

    /**
     * Chains entity type, template type and ISO3 country code into a one-line template for the
     * locale. Any missing step gives an empty string, so callers never receive null.
     */
    public static String getDisplayTemplateString(RichAddress address, Locale locale) {
        Tag entityType = getEntityType(address);
        TemplateType templateType = getTemplateType(entityType);
        if (null == templateType) {
            return "";
        }
        ACCountry countryCode = getCountry(address);
        if (null == countryCode) {
            return "";
        }
        String template =
            DisplayFormatterTemplate.getInstance()
                .getTemplate(locale, templateType, countryCode.getIso3Name(), AddressLine.one);
        if (null == template) {
            return "";
        }
        return template;
    }

    /**
     * Same chain for a geocoded address. A DOOR entity selects the STREET template, and an XSTREET
     * has no template type, so it returns an empty string.
     */
    public static String getDisplayTemplateString(GeoCodedAddress address, Locale locale) {
        Tag entityType = getEntityType(address);
        TemplateType templateType = getTemplateType(entityType);
        if (null == templateType) {
            return "";
        }
        ACCountry countryCode = getCountry(address);
        if (null == countryCode) {
            return "";
        }
        String template =
            DisplayFormatterTemplate.getInstance()
                .getTemplate(locale, templateType, countryCode.getIso3Name(), AddressLine.one);
        if (null == template) {
            return "";
        }
        return template;
    }

    /**
     * Reads the country from the standard address, returning null when either level is missing.
     */
    public static ACCountry getCountry(GeoCodedAddress address) {
        if (null == address) {
            return null;
        }
        if (null == address.getAddress()) {
            return null;
        }
        return address.getAddress().getCountry();
    }

    public static ACCountry getCountry(RichAddress address) {
        if (null == address) {
            return null;
        }
        return address.getCountry();
    }

    /**
     * Variant taking the tag and country directly. The entityType must be non-null because
     * getTemplateType switches on it.
     */
    public static String getDisplayTemplateString(Locale locale, ACCountry countryName, Tag entityType) {
        TemplateType templateType = getTemplateType(entityType);
        if (null == templateType) {
            return "";
        }
        if (null == countryName) {
            return "";
        }
        String template =
            DisplayFormatterTemplate.getInstance()
                .getTemplate(locale, templateType, countryName.getIso3Name(), AddressLine.one);
        if (null == template) {
            return "";
        }
        return template;
    }

    /**
     * Street, door and address tags all share the STREET template, and each P13N tag uses the
     * template of its plain counterpart. Any other tag, such as STATE or COUNTRY, gives null,
     * which the getDisplayTemplateString overloads turn into an empty string. Switching on a null
     * tag throws; the getEntityType overloads never return null.
     */
    public static TemplateType getTemplateType(Tag entityType) {
        TemplateType templateType = null;
        switch (entityType) {
            case CITY:
            case P13N_CITY:
                templateType = TemplateType.CITY_CENTER;
                break;
            case STREET:
            case P13N_STREET:
            case DOOR:
            case P13N_ADDRESS:
            case ADDRESS:
                templateType = TemplateType.STREET;
                break;
            case LOCALITY:
            case P13N_LOCALITY:
                templateType = TemplateType.LOCALITY_CENTER;
                break;
            case COUNTY:
            case P13N_COUNTY:
                templateType = TemplateType.COUNTY_CENTER;
                break;
            case ZIP:
            case P13N_ZIP:
                templateType = TemplateType.ZIP_CENTER;
                break;
            default:
                templateType = null;
                break;
        }
        return templateType;
    }

    /**
     * Turns the address's display template into a pattern holding the template's tags in order. An
     * empty pattern comes back when there is no address or the template yields no tags.
     */
    public static PredictionPattern getDisplayPattern(RichAddress address, Locale locale) {
        PredictionPattern pattern = new PredictionPattern();
        if (null == address) {
            return pattern;
        }
        String template = getDisplayTemplateString(address, locale);
        if (null == template) {
            return pattern;
        }
        List<Tag> tagList = DisplayFormatter.toTagList(template);
        if (tagList.isEmpty()) {
            return pattern;
        }

        for (Tag item : tagList) {
            pattern.addTag(item);
        }
        return pattern;
    }

    public static PredictionPattern getDisplayPattern(GeoCodedAddress address, Locale locale) {
        PredictionPattern pattern = new PredictionPattern();
        if (null == address) {
            return pattern;
        }
        String template = getDisplayTemplateString(address, locale);
        if (null == template) {
            return pattern;
        }
        List<Tag> tagList = DisplayFormatter.toTagList(template);
        if (tagList.isEmpty()) {
            return pattern;
        }
        // A plain street, one without a door, drops the DOOR tag so the pattern has no slot for a
        // number the address lacks. List.remove takes out only the first DOOR occurrence.
        Tag entityType = getEntityType(address);
        if (Tag.STREET.equals(entityType)) {
            tagList.remove(Tag.DOOR);
        }
        for (Tag item : tagList) {
            pattern.addTag(item);
        }
        return pattern;
    }

    /**
     * Accepts geohashes of 4 to 7 characters only; a 3- or 8-character hash returns an empty list
     * without searching. Otherwise the admin searcher is asked for countries near the centre of
     * the geohash cell.
     */
    public static List<ACCountry> getNearbyCounties(String geohash) {
        List<ACCountry> countries = new ArrayList<>();
        if (StringUtils.isEmpty(geohash) || geohash.length() < 4 || geohash.length() > 7) {
            return countries;
        }
        GeoPoint center = GeohashHelper.getCenter(geohash);
        countries.addAll(getAdminSearcher().getNearByCountries(new GeoCode(center.getLat(), center.getLon())));
        return countries;
    }

    /**
     * Takes the first nearby country in the order the admin searcher returns them, or null when
     * the geohash is rejected or nothing is found.
     */
    public static ACCountry getCurrentCountry(String geohash) {
        List<ACCountry> countries = getNearbyCounties(geohash);
        if (countries.isEmpty()) {
            return null;
        }
        return countries.get(0);
    }

    /**
     * Picks the admin type from the candidate's first true flag, in the order city, county,
     * locality. getAdminFieldName uses the same order, so the type clause matches the name field.
     * Returns null when no flag is set.
     */
    private static Query buildAdminTypeQuery(NameCandidate isNameCandidate, String schemaName) {
        String fieldName = STR_INDEXED_TYPE.getField();
        String value = null;
        if (isNameCandidate.isCity()) {
            value = STR_TYPE_CITY.getField();
        } else if (isNameCandidate.isCounty()) {
            value = STR_TYPE_COUNTY.getField();
        } else if (isNameCandidate.isLocality()) {
            value = STR_TYPE_LOCALITY.getField();
        }
        if (null == value) {
            return null;
        }
        return LuceneQueryBuilder.exactBuilder.build(fieldName, value, schemaName);
    }

    /**
     * Returns null when the candidate is none of city, county or locality, and buildQueryForAdmin
     * then leaves out the name clause.
     */
    private static String getAdminFieldName(NameCandidate isNameCandidate) {
        String name = null;
        if (isNameCandidate.isCity()) {
            name = STR_INDEXED_CITY_EXACT.getField();
        } else if (isNameCandidate.isCounty()) {
            name = STR_INDEXED_COUNTY_EXACT.getField();
        } else if (isNameCandidate.isLocality()) {
            name = STR_INDEXED_LOCALITY_EXACT.getField();
        }
        return name;
    }

    /**
     * Builds an all-MUST query against the admin-center schema from three parts: the normalized
     * name in the field for the candidate's level, the country's ISO2 code, and the admin type.
     * Each clause is skipped when its input is missing or unparseable. A candidate with no level
     * flag and no country therefore yields an empty query that matches nothing.
     */
    public static Query buildQueryForAdmin(NameCandidate candidate) {
        String schemaName = AddressSchema.getAdminCenterSchemaName();
        BooleanQuery lucQuery = new BooleanQuery();
        String fieldName = getAdminFieldName(candidate);
        if (StringUtils.isNotEmpty(fieldName)) {
            Query administrativeQuery =
                LuceneQueryBuilder.exactBuilder.build(fieldName, candidate.getNormalizedName(), schemaName);
            lucQuery.add(administrativeQuery, Occur.MUST);
        }
        // getCountry must return non-null here, since isEmpty is called on it directly. A country
        // that ACCountry cannot parse is left out rather than failing the query.
        if (!candidate.getCountry().isEmpty()) {
            ACCountry countryName = ACCountry.parseBasicCountry(candidate.getCountry());
            if (null != countryName) {
                String countryFieldName = STR_INDEXED_COUNTRY.getField();
                Query countryQuery =
                    LuceneQueryBuilder.exactBuilder.build(countryFieldName, countryName.getIso2Name(), schemaName);
                lucQuery.add(countryQuery, Occur.MUST);
            }
        }
        Query typeQuery = buildAdminTypeQuery(candidate, schemaName);
        if (null != typeQuery) {
            lucQuery.add(typeQuery, Occur.MUST);
        }
        return lucQuery;
    }

    /**
     * Returns up to topN stored documents in score order. At least DEFAULT_TOP_N hits are
     * searched: topN 3 searches 10 and keeps the first 3 non-null documents, while topN 25
     * searches 25. A non-positive topN returns an empty list.
     */
    public static List<Document> retrieveDocumentsFromAdminIndex(Query query, int topN) {
        AddressAdminSearcher adminSearcher = getAdminSearcher();
        List<Document> docs = new ArrayList<>();
        if (topN <= 0) {
            return docs;
        }
        // An IOException during the search or while loading documents is swallowed, so the caller
        // gets whatever documents were gathered so far, possibly none.
        try {
            TopDocs topDocs = adminSearcher.getIndexSearcher().search(query, Math.max(topN, DEFAULT_TOP_N));
            if (topDocs.scoreDocs.length <= 0) {
                return docs;
            }
            for (ScoreDoc item : topDocs.scoreDocs) {
                Document doc = adminSearcher.getIndexSearcher().doc(item.doc);
                if (doc != null) {
                    docs.add(doc);
                }
                // Only added documents are counted, so null documents do not use up the topN
                // quota.
                if (docs.size() >= topN) {
                    break;
                }
            }
        } catch (IOException e) {
            // ignore the exception
        }
        return docs;
    }

    /**
     * Delegates conversion of an admin-index document to Doc2RichAddressHelper.
     */
    public static RichAddress getRichAddress(Document doc) {
        return Doc2RichAddressHelper.getRichAddress(doc);
    }
}

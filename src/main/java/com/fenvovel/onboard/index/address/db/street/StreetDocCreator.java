/*
 * Turns each address record read from the geocoding database into one street search document for a
 * fixed country and state. getDoc runs the helpers in a set order: addStreet fills a
 * language-to-street-name map and addCity a language-to-city-name map, which addFullName later
 * pairs. addDoorNum and its door-range and address-point helpers fill a set of level-7 geohash
 * tokens, which addGeoHash then writes. The state, city, locality, county and postal code fields
 * are added only when the country's admin configuration enables each one, and across calls the
 * instance accumulates the 5-character geohash prefixes seen for its state in stateGeoHashMap,
 * which getGeoHash() returns.
 */
package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.datatype.ShapePoints;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.street.door.DoorTerm;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.index.address.utils.PackerV1;
import com.fenvovel.onboard.index.address.utils.DoorTermUtils;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.index.address.xstreet.XStreet;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class StreetDocCreator extends AbstractDocCreator
{
    // /a map to store all the geo-hashes in current state
    private final Map<String, Set<String>> stateGeoHashMap = new HashMap<String, Set<String>>();

    /**
     * Used both as the key into stateGeoHashMap and as the last directory of the index path.
     */
    protected String currentState;

    public StreetDocCreator(ACCountry country, String state)
    {
        super(country);
        this.currentState = state;
    }

    public Map<String, Set<String>> getGeoHash()
    {
        return stateGeoHashMap;
    }

    /**
     * Resolves destDir/<iso2 lowercased>/street/<state lowercased>; for example ISO2 "US" and
     * state "CA" give destDir/us/street/ca, the same layout StreetIndexCreator.getIndexFile
     * builds.
     */
    protected File getIndexFile(File destDir)
    {
        return new File(new File(new File(destDir, country.getIso2Name().toLowerCase()), "street"),
                currentState.toLowerCase());
    }

    @Override
    protected UnifiedInputDocument getDoc(TnGeoObject obj)
    {
        try
        {

            // A null object passes the cast and yields a null document; any other non-address
            // object throws ClassCastException, which the catch blocks below do not handle.
            TnGeoAddressRecord addressObj = (TnGeoAddressRecord) obj;

            if (null == addressObj)
            {
                return null;
            }
            // Order matters: addDoorNum must run before addGeoHash because it fills currentCellId,
            // and addStreet and addCity must run before addFullName because they fill the two name
            // maps it joins.
            UnifiedInputDocument streetDoc = new UnifiedInputDocument();
            // Both maps are keyed by language code and hold raw names; they live only for this
            // record.
            Map<String, Set<String>> inCurrentAddressStreetValue = new HashMap<String, Set<String>>();
            Map<String, Set<String>> inCurrentAddressCityValue = new HashMap<String, Set<String>>();

            // Holds level-7 geohash tokens from door-range shapes and address display points; as a
            // set, a cell touched twice is written once.
            Set<String> currentCellId = new HashSet<String>();
            // / id
            addId(addressObj, streetDoc);
            // /street
            addStreet(addressObj, streetDoc, inCurrentAddressStreetValue);

            // doornum, doornum_store
            addDoorNum(addressObj, streetDoc, currentCellId);

            // Each admin level is switched on per country by its configuration key; when "city" is
            // off the city map stays empty and addFullName adds no fullname field.
            if (AdminConfigurationHelper.getInstance().isEnable(country, "state"))
            {
                addState(addressObj, streetDoc);
            }
            // /city,city_store
            if (AdminConfigurationHelper.getInstance().isEnable(country, "city"))
            {
                addCity(addressObj, streetDoc, inCurrentAddressCityValue);
            }

            // /locality,locality_store
            if (AdminConfigurationHelper.getInstance().isEnable(country, "locality"))
            {
                addLocality(addressObj, streetDoc);
            }
            // /county,county_store
            if (AdminConfigurationHelper.getInstance().isEnable(country, "county"))
            {
                addCounty(addressObj, streetDoc);
            }
            if (AdminConfigurationHelper.getInstance().isEnable(country, "postalcode"))
            {
                // /postcode,postcode_store
                addPostalCode(addressObj, streetDoc);
            }
            // /addxstreet
            addxstreet(addressObj, streetDoc);
            // /fullname
            addFullName(streetDoc, inCurrentAddressStreetValue, inCurrentAddressCityValue);
            // /defaultlatlon
            addDefaultlatlon(addressObj, streetDoc);
            // /geo-hash
            addGeoHash(streetDoc, currentCellId);
            // /country
            addCountry(streetDoc);

            return streetDoc;

        } catch (SQLException e)
        {
            // Only SQLException and ArrayIndexOutOfBoundsException become a printed stack trace
            // and a null document; other runtime exceptions propagate to the caller.
            e.printStackTrace();
            return null;

        } catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For every distinct county name adds the normalized name under the per-language indexed field
     * when the language is searched, and always the raw name under the per-language store field,
     * the standardized form under the exact field and the raw name under the gram exact field.
     * County names do not feed fullname.
     */
    private void addCounty(TnGeoAddressRecord a, UnifiedInputDocument d)
    {
        Map<String, Set<String>> fieldValue = new HashMap<String, Set<String>>();
        // Sorts the record's own list in place, by language code and then official names before
        // alternatives, so within a language the official name is processed first and wins the
        // duplicate check.
        sortAdminRecord(a.getCountyNames());

        for (TnGeoAdminRecord record : a.getCountyNames())
        {
            String indexAdminField = AddressSchema.getFieldName("county", record.getName()
                    .getLanguage().getLanguage());

            // The duplicate key is the per-language field name plus the raw name, so the same
            // spelling under two languages is kept twice while a repeat within one language is
            // skipped entirely.
            if (fieldValue.containsKey(indexAdminField) && fieldValue.get(indexAdminField).contains(record.getName().getName()))
            {
                // duplicate data
                continue;
            }
            if (LanguageConfigHelper.getSearchedLanguage(country).contains(record.getName().getLanguage().getLanguage()))
            {
                // getNormalizedCityName yields "" when the region cache has no standard form, so
                // this field can receive an empty string.
                d.addField(indexAdminField, getNormalizedCityName(record.getName().getName(), record.getName().getLanguage()));
            }
            d.addField(
                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_STORE, record.getName().getLanguage()
                            .getLanguage()), record.getName().getName());
            RegionStdCache regionCache = StdCacheManager.getRegionCache(country, record.getName().getLanguage());
            d.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT, regionCache.getStdAdmin(record.getName().getName()));
            d.addField(AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT, record.getName().getName());

            addValue2Map(indexAdminField, record.getName().getName(), fieldValue);
        }

    }

    /**
     * Same field pattern as addCounty but without sorting, with a China-specific store variant,
     * and with each kept name also recorded in fieldValue under its bare language code for
     * addFullName.
     */
    private void addCity(TnGeoAddressRecord a, UnifiedInputDocument d, Map<String, Set<String>> fieldValue)
    {
        Map<String, Set<String>> indexFieldValue = new HashMap<String, Set<String>>();
        for (TnGeoAdminRecord record : a.getCityNames())
        {

            String indexAdminField = AddressSchema.getFieldName("city", record.getName().getLanguage()
                    .getLanguage());

            if (indexFieldValue.containsKey(indexAdminField) && indexFieldValue.get(indexAdminField).contains(record.getName().getName()))
            {
                // duplicate data
                continue;
            }

            if (LanguageConfigHelper.getSearchedLanguage(country).contains(record.getName().getLanguage().getLanguage()))
            {
                TGDBAttributeName tganme = record.getName();
                d.addField(indexAdminField, getNormalizedCityName(record.getName().getName(), record.getName().getLanguage()));
                // Called on the searched-language path only, with the same field name as the
                // normalized value above.
                addSZMIndexForChina(d, indexAdminField, tganme);

            }

            // The China helper's result decides the store field: when it returns true the plain
            // raw name is not added; when false the raw name is stored as usual.
            if (!addPYNStoreIndexForChina(d,
                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, record.getName().getLanguage()
                            .getLanguage()), record.getName()))
            {
                d.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_STORE, record.getName().getLanguage()
                        .getLanguage()), record.getName().getName());

            }
            RegionStdCache regionCache = StdCacheManager.getRegionCache(country, record.getName().getLanguage());
            d.addField(AddressSchema.STR_INDEXED_CITY_EXACT, regionCache.getStdAdmin(record.getName().getName()));
            d.addField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT, record.getName().getName());

            addValue2Map(indexAdminField, record.getName().getName(), indexFieldValue);

            // Keyed by language code alone, not by field name, matching the keys addStreet uses so
            // addFullName can pair street and city names of the same language.
            addValue2Map(record.getName().getLanguage().getLanguage(), record.getName().getName(), fieldValue);
        }

    }

    /**
     * Same field pattern as addCity, for locality names; locality names do not feed fullname.
     */
    private void addLocality(TnGeoAddressRecord a, UnifiedInputDocument d)
    {
        Map<String, Set<String>> indexField = new HashMap<String, Set<String>>();
        for (TnGeoAdminRecord record : a.getLocality())
        {
            String indexAdminField = AddressSchema.getFieldName("locality", record.getName()
                    .getLanguage().getLanguage());

            if (indexField.containsKey(indexAdminField) && indexField.get(indexAdminField).contains(record.getName().getName()))
            {
                // duplicate data
                continue;
            }

            if (LanguageConfigHelper.getSearchedLanguage(country).contains(record.getName().getLanguage().getLanguage()))
            {
                d.addField(indexAdminField, getNormalizedCityName(record.getName().getName(), record.getName().getLanguage()));
                addSZMIndexForChina(d, indexAdminField, record.getName());
            }
            if (!addPYNStoreIndexForChina(d,
                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE,
                            record.getName().getLanguage().getLanguage()), record.getName()))
            {
                d.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_STORE,
                        record.getName().getLanguage().getLanguage()), record.getName().getName());
            }

            RegionStdCache regionCache = StdCacheManager.getRegionCache(country, record.getName().getLanguage());
            d.addField(AddressSchema.STR_INDEXED_LOCALITY_EXACT, regionCache.getStdAdmin(record.getName().getName()));
            d.addField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT, record.getName().getName());

            addValue2Map(indexAdminField, record.getName().getName(), indexField);
        }

    }

    /**
     * @param d
     * @param currentCellId
     */
    private void addGeoHash(UnifiedInputDocument d, Set<String> currentCellId)
    {

        // clean the format of geo-hash
        StringBuilder geoHashString = new StringBuilder();
        // Writes each level-7 token as its first five characters and last two separated by spaces,
        // so "abcdefg" becomes "abcde fg "; tokens are expected to hold at least seven characters
        // since level 7 is requested. The HashSet gives no fixed token order.
        for (String cellId : currentCellId)
        {
            geoHashString.append(cellId.substring(0, 5)).append(' ').append(cellId.substring(5, 7)).append(' ');
            // The 5-character prefix is also recorded for the state, shared across all documents
            // this instance builds.
            addValue2Map(currentState, cellId.substring(0, 5), stateGeoHashMap);
        }

        // trim drops the trailing space; with no cells the field is still added, as an empty
        // string.
        d.addField("street_geohash", geoHashString.toString().trim());

    }

    /**
     * use the default Geo for the display point
     * 
     * @param addressObj
     * @param streetDoc
     */
    private void addDefaultlatlon(TnGeoAddressRecord addressObj, UnifiedInputDocument streetDoc)
    {
        // /defaultlatlon
        GeoCode displayPoint = null;
        // The display point is the first shape point of the first door range; failing that, the
        // display point of the first address point; with neither, no latlon field is written.
        if (CollectionUtils.isNotEmpty(addressObj.getDoorRangeList())
                && CollectionUtils.isNotEmpty(addressObj.getDoorRangeList().get(0).getShapePoints()))
        {
            displayPoint = addressObj.getDoorRangeList().get(0).getShapePoints().get(0).getPoint();
        }
        // default display point
        if (null == displayPoint)
        {
            if (CollectionUtils.isNotEmpty(addressObj.getAddressPointList()))
            {
                displayPoint = addressObj.getAddressPointList().get(0).getDisplayPoint();

            }
        }
        if (null != displayPoint)
        {
            // Stored as the Packer encoding of the point rather than as text.
            streetDoc.addField("latlon", Packer.pack(displayPoint));
        }
    }

    /**
     * xstreet
     * 
     * @param s
     * @param d
     * @throws SQLException
     */
    private void addxstreet(TnGeoAddressRecord s, UnifiedInputDocument d) throws SQLException
    {

        XStreet xstreet = new XStreet();

        // Each intersected id maps to the set of its intersection points; ids are widened to long
        // and points are deduplicated through GeoCode equality in a HashSet.
        for (Map.Entry<Integer, Set<TGDBPoint>> entry : s.getIntersectedIdMap().entrySet())
        {
            Set<GeoCode> points = new HashSet<GeoCode>();
            for (TGDBPoint tgp : entry.getValue())
            {
                points.add(tgp.getPoint());
            }
            xstreet.getXpoints().put(entry.getKey().longValue(), points);

        }
        if (!xstreet.getXpoints().isEmpty())
        {
            // Added only when at least one intersection exists; the packed bytes are deflated with
            // Lucene's CompressionTools, so readers must decompress before unpacking.
            d.addField("xstreet", CompressionTools.compress(PackerV1.pack(xstreet, null)));
        }
    }

    /**
     * add field : fullname
     * 
     * @param d
     */
    private void addFullName(UnifiedInputDocument d, Map<String, Set<String>> inCurrentAddressStreetValue,
            Map<String, Set<String>> inCurrentAddressCityValue)
    {

        // Only languages present in both maps are combined, and every street name is paired with
        // every city name of that language: streets {"Main St"} and cities {"Springfield",
        // "Shelbyville"} give "main st springfield" and "main st shelbyville".
        for (String indexFieldName : inCurrentAddressStreetValue.keySet())
        {
            if (inCurrentAddressCityValue.containsKey(indexFieldName))
            {
                Set<String> streetName = inCurrentAddressStreetValue.get(indexFieldName);
                Set<String> cityName = inCurrentAddressCityValue.get(indexFieldName);
                for (String street : streetName)
                {
                    for (String city : cityName)
                    {
                        String token = null;
                        // Region.is checks the running region, not this record's country; in the
                        // CN region the city comes first with no separator, so city "A" and street
                        // "B" give "ab".
                        if (!Region.is(Region.CN))
                        {
                            token = street + ' ' + city;
                            d.addField("fullname", token.toLowerCase());
                        }
                        else
                        {
                            token = city + street;
                            d.addField("fullname", token.toLowerCase());
                        }
                    }

                }
            }

        }
    }

    /**
     * doornum
     * 
     * @param streetObj
     * @param streetDoc
     * @throws SQLException
     */
    private void addDoorNum(TnGeoAddressRecord streetObj, UnifiedInputDocument streetDoc, Set<String> currentCellId)
            throws SQLException
    {

        // Line-based door ranges come first, then single-door ranges from address points; both
        // helpers add geohash tokens to currentCellId as a side effect.
        List<DoorRange> doorRanges = new ArrayList<DoorRange>();
        doorRanges.addAll(getDoorRanges(streetObj.getDoorRangeList(), currentCellId, streetObj.getId()));
        doorRanges.addAll(getAddressPoints(streetObj.getAddressPointList(), currentCellId));
        // Standardization here uses the country's first configured language, whatever the language
        // of the street names.
        RegionStdCache cache = StdCacheManager.getRegionCache(country, country.getLanguages().get(0));
        if (!doorRanges.isEmpty())
        {
            // The searchable doornum field is the door terms joined by spaces; strike and prefix
            // support are looked up by ISO2 code, and the range separator is "/" for Thailand and
            // "-" for every other country.
            streetDoc.addField("doornum", StringUtils.join(DoorTerm.getDoorTerms(streetObj.getId(), doorRanges,
                    DoorTermUtils.supportStrike(country.getIso2Name()), DoorTermUtils.supportPrefix(country.getIso2Name()),
                    ACCountry.THAILAND.getIso3Name().equalsIgnoreCase(country.getIso3Name()) ? "/" : "-"), " "));
            // The full ranges are also stored packed and compressed with a fresh ProductMeta;
            // neither field is added when the record has no door ranges or address points.
            streetDoc.addField(AddressSchema.STR_STORED_DOORNUM, CompressionTools.compress(PackerV1.pack(doorRanges, cache, new ProductMeta())));

        }
    }

    /**
     * address point
     * 
     * @param addressPoints
     * @param currentCellId
     * @return
     */
    private List<DoorRange> getAddressPoints(List<TGDBAddressPoint> addressPoints, Set<String> currentCellId)
    {
        List<DoorRange> doorRanges = new ArrayList<DoorRange>();
        for (TGDBAddressPoint addressPoint : addressPoints)
        {
            // Points without a unit carry no door number and are skipped with a console message.
            if(addressPoint.getPointUnit()==null){
                System.out.println("Point is null");
                continue;
            }
            // Each address point becomes a one-door range whose start and end are the same door,
            // with unknown parity (U), and whose shape start and end are both the display point.
            DoorRange doorPoint = new DoorRange(addressPoint.getPointUnit().getDoor(), addressPoint.getPointUnit().getDoor(), Parity.U,
                    getSide(addressPoint.getSide()), false, null);

            // Only the first cell returned for the display point is recorded.
            currentCellId.add(getGeoHash(addressPoint.getDisplayPoint()));

            doorPoint.setPointRange(addressPoint.getDisplayPoint(), addressPoint.getDisplayPoint());

            doorRanges.add(doorPoint);
        }
        return doorRanges;
    }

    /**
     * @param streetObj
     * @param streetDoc
     * @throws SQLException
     */
    private void addPostalCode(TnGeoAddressRecord streetObj, UnifiedInputDocument streetDoc) throws SQLException
    {
        // Returns early only when both the plain and the rich postal codes are null; an empty
        // string or empty list falls through and adds nothing.
        if (null == streetObj.getPostalCode() && null == streetObj.getRichPostalCodes())
        {
            return;
        }
        // use official language standardize the postalcode
        RegionStdCache cache = StdCacheManager.getRegionCache(country, OfficialLanguageHelper.getOfficialLanguage(country));

        // The TreeSet both removes duplicates and emits the indexed codes in sorted string order.
        Set<String> postalcodes = new TreeSet<String>(); // use TreeSet to keep the order

        String postalCode1 = streetObj.getPostalCode();

        if (!StringUtils.isEmpty(postalCode1))
        {
            postalcodes.add(postalCode1);
            PostalCode postalcode = cache.getStdPostalCode(postalCode1);
            if (postalcode != null)
            {
                postalcodes.add(postalcode.getBody());
            }
            // Leading zeros are stripped only from all-digit codes, so "01234" indexes "01234" and
            // "1234" plus any standard body; "0000" strips to "", which the blank check below
            // drops.
            if (StringUtils.isNumeric(postalCode1))
                if (StringUtils.startsWith(postalCode1, "0"))
                {
                    postalcodes.add(postalCode1.replaceFirst("^0+", ""));
                }

            // Only the raw plain code is stored; its variants are indexed but not stored.
            streetDoc.addField(AddressSchema.STR_STORED_POSTALCODE, postalCode1);
        }

        List<String> postalCodes2 = streetObj.getRichPostalCodes();

        if (!CollectionUtils.isEmpty(postalCodes2))
        {
            for (String postalCodeStr : postalCodes2)
            {
                if (!StringUtils.isEmpty(postalCodeStr))
                {
                    postalcodes.add(postalCodeStr);
                    PostalCode postalcode = cache.getStdPostalCode(postalCodeStr);
                    if (postalcode != null)
                    {
                        postalcodes.add(postalcode.getBody());
                    }

                    // Each non-empty rich code is stored raw and indexed with its standard body,
                    // but without the leading-zero variant.
                    streetDoc.addField(AddressSchema.STR_STORED_RICH_POSTALCODE, postalCodeStr);
                }
            }

        }

        for (String postalcode : postalcodes)
        {
            // Skips blank values, such as an all-zero code stripped to "" or a blank standard
            // body.
            if (StringUtils.isNotBlank(postalcode))
            {
                streetDoc.addField("postalcode", postalcode);
            }

        }

    }

    /**
     * Adds street fields for official names followed by alternative names. The normalized indexed
     * field is written for every name in a searched language, but the store, exact and gram exact
     * fields only for the first occurrence of each raw name, whatever its language, since
     * removeDuplicate is keyed by name alone.
     */
    private void addStreet(TnGeoAddressRecord streetObj, UnifiedInputDocument streetDoc,
            Map<String, Set<String>> inCurrentAddressStreetType) throws SQLException
    {
        // Copies into a new list so adding the alternatives does not change the record's
        // official-name list.
        List<TGDBAttributeName> streetNames = new ArrayList(streetObj.getOfficialNames());
        streetNames.addAll(streetObj.getAlternativeNames());

        Set<String> removeDuplicate = new HashSet();
        for (TGDBAttributeName attri : streetNames)
        {
            // Names without a language cannot be given a per-language field and are skipped with a
            // console message; they also stay out of fullname.
            if (attri.getLanguage() == null)
            {
                System.out.println("the language is null, please help  to check db");
                continue;
            }

            if (LanguageConfigHelper.getSearchedLanguage(country).contains(attri.getLanguage().getLanguage()))
            {
                // getNormalizedStreetName returns "" when the cache finds no standard street, so
                // an empty value can be indexed.
                streetDoc.addField(AddressSchema.getStreet(attri.getLanguage().getLanguage()),
                        getNormalizedStreetName(attri.getName(), attri.getLanguage()));
                addSZMIndexForChina(streetDoc, AddressSchema.getStreet(attri.getLanguage().getLanguage()), attri);
            }
            if (!removeDuplicate.contains(attri.getName()))
            {
                if (!addPYNStoreIndexForChina(streetDoc,
                        AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_STORE, attri.getLanguage().getLanguage()),
                        attri))
                {
                    streetDoc.addField(
                            AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_STORE, attri.getLanguage().getLanguage()),
                            attri.getName());
                }

                RegionStdCache cache = StdCacheManager.getRegionCache(country, attri.getLanguage());
                streetDoc.addField(AddressSchema.STR_INDEXED_STREET_EXACT, attri.getName());
                // Outside the CN region the standardized street, when found, is added as a second
                // exact value; in the CN region the China-specific variants go to both the exact
                // and gram exact fields instead.
                if (!Region.is(Region.CN))
                {
                    Street stdStreet = cache.getStdStreet(attri.getName());
                    if (stdStreet != null)
                    {
                        streetDoc.addField(AddressSchema.STR_INDEXED_STREET_EXACT, stdStreet.toString());
                    }
                }
                else
                {
                    addSZMIndexForChina(streetDoc, AddressSchema.STR_INDEXED_STREET_EXACT, attri);
                    addSZMIndexForChina(streetDoc, AddressSchema.STR_INDEXED_STREET_GRAM_EXACT, attri);
                }
                streetDoc.addField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT, attri.getName());
                removeDuplicate.add(attri.getName());
            }
            // Every name with a language reaches the fullname map, including ones skipped above as
            // duplicates; the per-language set collapses repeats.
            addValue2Map(attri.getLanguage().getLanguage(), attri.getName(), inCurrentAddressStreetType);

        }

    }

    private void sortAdminRecord(List<TnGeoAdminRecord> adminNames)
    {
        // Orders by language code, then within a language puts official names (ON) first,
        // alternative names (AN) last and other types between them.
        Collections.sort(adminNames, new Comparator<TnGeoAdminRecord>()
        {
            @Override
            public int compare(TnGeoAdminRecord o1, TnGeoAdminRecord o2)
            {
                int flag = o1.getName().getLanguage().getLanguage().compareTo(o2.getName().getLanguage().getLanguage());
                if (flag == 0)
                {
                    if (o1.getName().getType() == o2.getName().getType())
                    {
                        return 0;
                    }
                    else if (o1.getName().getType() == TGDBNameType.ON)
                    {
                        return -1;
                    }
                    else if (o1.getName().getType() == TGDBNameType.AN)
                    {
                        return 1;
                    }else if(o2.getName().getType() == TGDBNameType.ON){
                        return 1;
                    }else{
                        return -1;
                    }
                }
                else
                {
                    return flag;
                }
            }
        });
    }

    /**
     * Returns the distinct level-7 cell tokens covering the line through the shape points.
     */
    private Set<String> getGeoHash(ShapePoints sp)
    {
        Set<String> geohashs = new HashSet<String>();
        List<Cell> geoCells = GeohashHelper.getLineGeohashCells(sp, 7);
        for (Cell cell : geoCells)
        {
            geohashs.add(cell.getTokenString());
        }

        return geohashs;
    }

    private String getGeoHash(GeoCode geoCode)
    {
        // Only the first returned cell's token is used, so a point maps to a single cell.
        List<Cell> geoCells = GeohashHelper.getPointGeohashCells(geoCode.getLatitude(), geoCode.getLongitude(), 7);

        return geoCells.get(0).getTokenString();
    }

    /**
     * @param doorRanges
     * @param currentCellId
     * @return
     */
    private List<DoorRange> getDoorRanges(List<TGDBDoorRange> doorRanges, Set<String> currentCellId, int id)
    {
        // The region cache for the country's first language is used to reassign every segment.
        List<DoorRange> ranges = new ArrayList<DoorRange>();
        RegionStdCache cache = StdCacheManager.getRegionCache(country, country.getLanguages().get(0));
        for (TGDBDoorRange tdr : doorRanges)
        {
            ShapePoints sp = new ShapePoints();
            for (TGDBPoint tgp : tdr.getShapePoints())
            {
                sp.getPoints().add(tgp.getPoint());
            }
            // Shapes over 500 points are only reported; they are still used.
            if (sp.getPoints().size() > 500)
            {
                System.out.println("id : " + id + ",  Size of shape points is " + sp.getPoints().size()
                        + ", please check if it is correct that the shape points size is more than 500");
            }

            // Cells are collected from each shape whether or not it yields any door range.
            currentCellId.addAll(getGeoHash(sp));
            if (CollectionUtils.isNotEmpty(tdr.getDoorRangeUnits()))
            {
                for (TGDBDoorRangeUnit unit : tdr.getDoorRangeUnits())
                {
                    // The unit's segments of every level: plain, logic and actual.
                    List<TGDBDoorRangeSegment> segments = new ArrayList<TGDBDoorRangeSegment>(unit.getSegments());
                    segments.addAll(unit.getLogicSegments());
                    segments.addAll(unit.getActualSegments());
                    for (TGDBDoorRangeSegment segment : segments)
                    {
                        // Missing ends, null or the literal "null", become "0", so a segment with
                        // no doors becomes a 0 to 0 range; parity is mapped by enum name.
                        DoorRange doorRange = new DoorRange(isNullDoor(segment.getStart()) ? "0" : segment.getStart(),
                                isNullDoor(segment.getEnd()) ? "0" : segment.getEnd(), Parity.parse(segment.getParity().name()),
                                getSide(segment.getSide()), false, null);
                        // One segment can yield several ranges spread along the shape. Any result
                        // without both shape ends (which the packer needs) is dropped.
                        List<DoorRange> dlist = doorRange.reassign(sp, 100.0, cache);
                        for (DoorRange dr1 : dlist)
                        {
                            if (null == dr1.getShapePoints() || null == dr1.getShapePoints().getStart()
                                    || dr1.getShapePoints().getEnd() == null)
                            {
                                System.err.println("id=" + id + ", Invalid Door Range!");
                            }
                            else
                            {

                                // Ranges reported as descending are reversed before being kept.
                                if (dr1.isDescending())
                                {
                                    dr1.reverse();
                                }
                                ranges.add(dr1);

                            }
                        }

                    }

                }
            }
            else
            {
                // set to default;
                List<DoorRange> drs = new DoorRange("0", "0", Parity.U).reassign(sp, 100.0, cache);
                // The default 0 to 0 ranges with unknown parity are added without the shape-end
                // check or the descending reversal applied to unit ranges.
                for (DoorRange dr : drs)
                {
                    ranges.add(dr);
                }
            }

        }
        return ranges;
    }

    private Side getSide(TGDBSide tgdbSide)
    {
        // LEFT and RIGHT map directly; every other side value becomes Side.Default.
        switch (tgdbSide)
        {
            case LEFT:
                return Side.Left;
            case RIGHT:
                return Side.Right;
            default:
                return Side.Default;
        }
    }

    private boolean isNullDoor(String door)
    {
        // Treats the text "null" in any letter case like a real null: "NULL" and "Null" both
        // return true.
        if (door == null || "null".equalsIgnoreCase(door))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the cache's real body of the standardized street, or "" when either the street or
     * its body is not found.
     */
    private String getNormalizedStreetName(String name, ACLanguage language)
    {
        RegionStdCache cache = StdCacheManager.getRegionCache(country, language);
        Street street = cache.getStdStreet(name);
        if (street != null)
        {
            String strName = cache.getRealStreetBody(street);
            if (strName != null)
            {
                return strName;
            }
        }

        return "";
    }

    private String getNormalizedCityName(String name, ACLanguage language)
    {
        String str = "";
        RegionStdCache cache = StdCacheManager.getRegionCache(country, language);

        // Returns the body of the standardized admin name, or "" when the cache has none; the
        // lookup is made twice.
        if (cache.getStdAdmin(name) != null)
        {
            str = cache.getStdAdmin(name).getBody();
        }

        return str;
    }
}

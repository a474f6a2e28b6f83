/*
 * Turns stored Lucene POI documents into search result objects: full POI records for result lists,
 * RichPOI records holding names and address parts in every searchable language, name sets for
 * ranking, and small SourceGroupPoi entries for grouping. Each conversion wraps the Document in a
 * FastAcessDocument and, when the class-wide flag set at class load asks for it, fetches a
 * companion volatile document by id; otherwise the same wrapper plays both roles. Every field read
 * goes through get or getValues, which send fields that PoiIndexSchema marks volatile to the
 * companion document. Instance state (language context, request locale, queries, name scorer)
 * decides which name and which language-keyed address values are chosen, through several fallback
 * stages.
 */
package com.fenvovel.onboard.commons.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.Period;
import com.fenvovel.entity.service.model.common.Price;
import com.fenvovel.entity.service.model.common.TimeRange;
import com.fenvovel.entity.service.model.v4.Brand;
import com.fenvovel.entity.service.model.v4.Connector;
import com.fenvovel.entity.service.model.v4.Facet;
import com.fenvovel.entity.service.model.v4.FacetOpenHours;
import com.fenvovel.entity.service.model.v4.FacetOverview;
import com.fenvovel.entity.service.model.v4.FacetPriceInfo;
import com.fenvovel.entity.service.model.v4.FacetPriceLevel;
import com.fenvovel.entity.service.model.v4.FacetRating;
import com.fenvovel.entity.service.model.v4.MapLink;
import com.fenvovel.entity.service.model.v4.Review;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.EncodedPhone;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.GoogleGeocodingLocationType;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.RichPOI;
import com.fenvovel.onboard.commons.datatypes.richattributes.AutoNaviRichContent;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.timedomain.TimeDomainInterval;
import com.fenvovel.onboard.commons.timedomain.TimeDomainNode;
import com.fenvovel.onboard.commons.utils.group.GroupPoiHelper;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.places.poi.PoiIndexSchema;
import com.fenvovel.onboard.index.places.poi.chargestation.JsonHelper;
import com.fenvovel.onboard.index.places.poi.chargestation.TargetChargeStation;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.places.commands.SiriusIDHelper;
import com.fenvovel.onboard.search.places.commands.ranking.NameScorer;
import com.fenvovel.onboard.search.places.config.PlaceResultConfig;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;

/**
 * Helper class for convert Lucene document to POI
 * 
 */
public class Doc2PoiHelper
{
    /** check if the volatile data is in a separate index or in the same one */
    private static boolean NEED_RETRIEVE_VOLATILE = false;
    
    /** true if use the display language selected by client, when client does NOT pass in a related field of name */
    private static final boolean PREFER_SELECTED_LANG = false;
    
    /** String delimiter for field name **/
    private static final String UNDERSCORE = "_";
    
    /** String delimiter for fields with multiple values **/
    private static final String DELIMITER_LEVEL1 = "``";
    
    /** The poi importance that are considered as landmarks **/
    private static final EnumSet<PoiImportance> LANDMARKS = EnumSet.of(PoiImportance.NATIONAL, PoiImportance.STATE);
    
    /**
     * set NEED_RETRIEVE_VOLATILE flag
     */
    static
    {
        // The volatile flag is only probed when the schema declares volatile fields; otherwise it
        // stays false and getVolatileDocument never queries a second document.
        if (PoiIndexSchema.hasVolatile())
        {
            // An IOException while reading the readers leaves the flag at whatever value it had
            // already reached.
            try
            {
                // Each data reader is probed separately, and a single reader whose probed document
                // lacks ids is enough to turn the flag on, because the flag is never set back to
                // false.
                for (IndexReader dataReader : SearcherFactory.getPoiSearcher().getDataReaders())
                {
                    Document document = null;
                    for (int docIndex = 0; docIndex < dataReader.maxDoc(); docIndex++)
                    {
                        document = dataReader.document(docIndex);
                        //find first non-deleted document to check
                        if (document != null)
                        {
                            // A document carrying neither ID nor PERMANENT_ID turns the flag on,
                            // which later makes getVolatileDocument fetch a separate volatile
                            // document for every converted POI.
                            if (document.get("PERMANENT_ID") == null && document.get("ID") == null)
                            {
                                NEED_RETRIEVE_VOLATILE = true;
                            }
                            // The break stops after the first non-null document, so at most one
                            // document per reader is inspected.
                            break;
                        }
                    }
                }
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /**
     * Display languages picked by the no-argument constructor outside regions CN and TW.
     */
    private static final List<String> DEFAULT_LANGS = Arrays.asList("ENG");
    
    /**
     * Display languages picked by the no-argument constructor in region CN.
     */
    private static final List<String> CN_DEFAULT_LANGS = Arrays.asList("CHI");
    
    /**
     * Display languages picked by the no-argument constructor in region TW.
     */
    private static final List<String> TW_DEFAULT_LANGS = Arrays.asList("CHT");
    
    public static String encodeLangAndName(String lang, String name)
    {
        // The two parts are joined with a colon and no escaping, for example ("ENG", "Cafe") gives
        // "ENG:Cafe".
        return lang + ":" + name;
    }
    
    /**
     * Get display point of this poi, which may be volatile attribute
     * 
     * @param doc
     * @param volatileDoc
     * @return
     */
    public static GeoPoint getDisplayPoint(Document doc, Document volatileDoc)
    {
        // When either coordinate is missing or empty an empty GeoPoint comes back rather than
        // null, so callers can always call methods on the result.
        GeoPoint displayPoint = new GeoPoint();
        String latitude = get(doc, volatileDoc, "LATITUDE");
        String longitude = get(doc, volatileDoc, "LONGITUDE");
        if ((null == latitude) || (null == longitude) || latitude.isEmpty() || longitude.isEmpty())
        {
            return displayPoint;
        }
        // Coordinates are stored as integer strings; a non-integer value makes Integer.valueOf
        // throw NumberFormatException.
        displayPoint.setIntLat(Integer.valueOf(latitude));
        displayPoint.setIntLon(Integer.valueOf(longitude));
        return displayPoint;
    }
    
    /**
     * Get display point of this poi, which may be volatile attribute
     * 
     * @param doc
     * @param volatileDoc
     * @return
     */
    public static GeoPoint getDisplayPoint(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        // Same rules as the Document overload, but get here returns the first stored value of a
        // field that occurs several times.
        GeoPoint displayPoint = new GeoPoint();
        String latitude = get(doc, volatileDoc, "LATITUDE");
        String longitude = get(doc, volatileDoc, "LONGITUDE");
        if ((null == latitude) || (null == longitude) || latitude.isEmpty() || longitude.isEmpty())
        {
            return displayPoint;
        }
        displayPoint.setIntLat(Integer.valueOf(latitude));
        displayPoint.setIntLon(Integer.valueOf(longitude));
        return displayPoint;
    }
    
    /**
     * Get nav point of this poi
     * 
     * @param doc
     * @param volatileDoc
     * @return
     */
    public static GeoPoint getNavgationPoint(Document doc, Document volatileDoc)
    {
        // Navigation counterpart of getDisplayPoint, reading NAV_LATITUDE and NAV_LONGITUDE with
        // the same empty-point and integer rules.
        GeoPoint displayPoint = new GeoPoint();
        String latitude = get(doc, volatileDoc, "NAV_LATITUDE");
        String longitude = get(doc, volatileDoc, "NAV_LONGITUDE");
        if ((null == latitude) || (null == longitude) || latitude.isEmpty() || longitude.isEmpty())
        {
            return displayPoint;
        }
        displayPoint.setIntLat(Integer.valueOf(latitude));
        displayPoint.setIntLon(Integer.valueOf(longitude));
        return displayPoint;
    }
    
    /**
     * Get nav point of this poi
     * 
     * @param doc
     * @param volatileDoc
     * @return
     */
    public static GeoPoint getNavigationPoint(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        // Same as getNavgationPoint, reading through the FastAcessDocument wrappers.
        GeoPoint displayPoint = new GeoPoint();
        String latitude = get(doc, volatileDoc, "NAV_LATITUDE");
        String longitude = get(doc, volatileDoc, "NAV_LONGITUDE");
        if ((null == latitude) || (null == longitude) || latitude.isEmpty() || longitude.isEmpty())
        {
            return displayPoint;
        }
        displayPoint.setIntLat(Integer.valueOf(latitude));
        displayPoint.setIntLon(Integer.valueOf(longitude));
        return displayPoint;
    }
    
    /**
     * Is need retrieve volatile attributes
     * 
     * @return
     */
    public static boolean isNeedRetriveVolatile()
    {
        // Returns the value computed once in the static initializer; the index is not checked
        // again.
        return NEED_RETRIEVE_VOLATILE;
    }
    
    /**
     * Gets the field's value from the volatile Document if one is given and the field is volatile,
     * otherwise from the normal Document.
     * 
     * @param doc
     * @param volatileDoc
     * @param field
     * @return
     */
    private static String get(Document doc, Document volatileDoc, String field)
    {
        // A null volatileDoc sends every field to doc. Internal callers pass the wrapper from
        // getVolatileDocument, which is doc itself when no separate volatile document exists, so
        // the result is then the same either way.
        if ((volatileDoc != null) && PoiIndexSchema.isVolatile(field))
        {
            return volatileDoc.get(field);
        }
        else
        {
            return doc.get(field);
        }
    }
    
    /**
     * Gets the field's value from the volatile Document if one is given and the field is volatile,
     * otherwise from the normal Document.
     * 
     * @param doc
     * @param volatileDoc
     * @param field
     * @return
     */
    private static String get(FastAcessDocument doc, FastAcessDocument volatileDoc, String field)
    {
        // Same routing as the Document overload; with the FastAcessDocument wrappers only the
        // first stored value of a repeated field is returned.
        if ((volatileDoc != null) && PoiIndexSchema.isVolatile(field))
        {
            return volatileDoc.get(field);
        }
        else
        {
            return doc.get(field);
        }
    }
    
    private static String getId(Document document)
    {
        // ID takes precedence; PERMANENT_ID is used only when ID is absent, and null comes back
        // when both are missing.
        String id = document.get("ID");
        return (id == null) ? document.get("PERMANENT_ID") : id;
    }
    
    private static String getId(FastAcessDocument document)
    {
        // Same id rule as the Document overload; this id is also the key for the volatile document
        // and the preferred-document lookup.
        String id = document.get("ID");
        return (id == null) ? document.get("PERMANENT_ID") : id;
    }
    
    /*
     * When selecting the longest name, we need to break the tie deterministically.
     * We break the tie by sorting on the lexicographical order of selected name.
     */
    private static String getLongestAndLexicoFirstName(String names[])
    {
        // Starting at Integer.MIN_VALUE makes the first name always selected, so the tie branch
        // never sees a null selectedName. Example: {"Abd", "Zz", "Abc"} picks "Abd" for length 3,
        // skips "Zz", then "Abc" ties at 3 and compares lower, giving "Abc". An empty array
        // returns null, and elements must be non-null.
        int max = Integer.MIN_VALUE;
        String selectedName = null;
        for (String name : names)
        {
            if (name.length() > max)
            {
                selectedName = name;
                max = name.length();
            }
            else if (name.length() == max)
            {
                // compareTo orders by UTF-16 code units, so uppercase letters sort before
                // lowercase ones in a tie.
                if (selectedName.compareTo(name) > 0)
                {
                    selectedName = name;
                }
            }
        }
        return selectedName;
    }
    
    /** The language that is preferred by the user, which will be used to select the name to be shown on the poi card.
     * this member variable will be set up by the constructor with a region dependent default value **/
    private LanguageContext languageContext;
    
    /**
     * When set, phone, email and website attributes are always retrieved.
     * **/
    private boolean byPoiInfo;
    
    /**
     * Set only by the Locale constructors; when non-null it replaces the country's official
     * languages in the fallback stage of setPoiNameByLanguage.
     */
    private Locale requestLocale;
    
    /**
     * NameScorer is for scoring the considering names
     */
    private NameScorer nameScorer = new NameScorer(true);
    
    /**
     * original query that user input for searching this poi, which will be used to scoring this POI's names
     * **/
    private String userQuery;
    
    /**
     * modified query, passed to the name scorer together with userQuery
     * **/
    private String realQuery;
    
    public Doc2PoiHelper()
    {
        // The region default is always built first, so the chained constructors keep it when they
        // are handed a null argument.
        this.languageContext = new LanguageContext();
        if (Region.is(Region.CN))
        {
            this.languageContext.setDisplayLanguages(CN_DEFAULT_LANGS);
        }
        else if (Region.is(Region.TW))
        {
            this.languageContext.setDisplayLanguages(TW_DEFAULT_LANGS);
        }
        else
        {
            this.languageContext.setDisplayLanguages(DEFAULT_LANGS);
        }
    }
    
    public Doc2PoiHelper(LanguageContext languageContext)
    {
        this();
        if (languageContext != null)
        {
            // A non-null context replaces the default entirely, so its display language list alone
            // decides the order of name and address languages.
            this.languageContext = languageContext;
        }
    }
    
    public Doc2PoiHelper(LanguageContext languageContext, String userQuery, String realQuery)
    {
        this(languageContext);
        // Both queries are used only in setPoiNameByLanguage, and only when userQuery is
        // non-empty, to let the name scorer pick the displayed name again.
        this.userQuery = userQuery;
        this.realQuery = realQuery;
    }
    
    public Doc2PoiHelper(Locale requestLocale)
    {
        this();
        if (requestLocale != null)
        {
            this.requestLocale = requestLocale;
            
            // The locale becomes one ISO 639-2/B code built from its language and country, so the
            // display languages turn into a one-element list and the region default is dropped.
            languageContext = new LanguageContext();
            languageContext.setDisplayLanguages(Arrays.asList(LanguageCode.getISO6392BLanguageCode(
                    requestLocale.getLanguage(), requestLocale.getCountry())));
        }
    }
    
    public Doc2PoiHelper(Locale requestLocale, String userQuery, String realQuery)
    {
        this(requestLocale);
        // Queries are stored after the locale handling, and they only matter when a name was found
        // in the display languages.
        this.userQuery = userQuery;
        this.realQuery = realQuery;
    }
    
    /**
     * Converts a Lucene document to a POI object, using the preferred document for the same id if there is one.
     * 
     * @param doc
     *            The Lucene Document to be converted.
     * @param matchType
     *            The match type for the POI. Some match type(like, WORDGRAM) require special process in POI name display.
     * @return
     */
    public POI doc2Poi(Document doc, MatchType matchType)
    {
        // The searcher's preferred-document map is keyed by the same id that getId returns, so a
        // POI stored more than once is always built from the preferred copy rather than the
        // matched one.
        String permId = getId(doc);
        if (SearcherFactory.getPoiSearcher().getPreferPoiIdToDoc().containsKey(permId))
        {
            return getPoi(SearcherFactory.getPoiSearcher().getPreferPoiIdToDoc().get(permId), matchType);
        }
        return getPoi(doc, matchType);
    }
    
    public SourceGroupPoi doc2SourceGroupPoi(Document document)
    {
        // Reads only the main document (the volatile argument is null), so fields kept in a
        // separate volatile index are not seen here.
        SourceGroupPoi sourceGroupPoi = GroupPoiHelper.borrowInstance();
        FastAcessDocument doc = new FastAcessDocument(document);
        // LATITUDE and LONGITUDE must be present integer strings, otherwise parseInt throws.
        GeoPoint point = new GeoPoint(Integer.parseInt(get(doc, null, "LATITUDE")),
                Integer.parseInt(get(doc, null, "LONGITUDE")));
        String cat = get(doc, null, "CATEGORY_ID_GATHER");
        // A missing field or a trimmed value of -100 adds nothing, so the returned instance stays
        // empty. Example: "12|34" yields categories [12, 34]; any non-numeric part makes parseInt
        // throw.
        if (cat != null && !cat.trim().equals("-100"))
        {
            String[] parts = cat.split("\\|");
            int[] categoryId = new int[parts.length];
            for (int i = 0; i < categoryId.length; i++)
            {
                categoryId[i] = Integer.parseInt(parts[i]);
            }
            sourceGroupPoi.add(getId(doc), point.getLat(), point.getLon(), categoryId);
        }
        return sourceGroupPoi;
    }
    
    /**
     * return all names for ranking
     * 
     * @param document
     * @return
     */
    public Set<String> getAllNamesForRanking(Document document)
    {
        FastAcessDocument doc = new FastAcessDocument(document);
        
        FastAcessDocument volatileDoc = getVolatileDocument(doc);
        
        Set<String> names = new HashSet<String>();
        // Field names are taken from volatileDoc's field list, which is doc itself when there is
        // no separate volatile document; when a separate one exists, only names present there are
        // visited. Prefixed fields such as NAME_ENG and bare NAME both match; a field repeated
        // several times is read in full each time and the set drops the duplicates, while empty
        // names are skipped.
        for (IndexableField filed : volatileDoc.getFields())
        {
            if (filed.name().startsWith("OFFICIAL_NAME") || filed.name().startsWith("NAME"))
            {
                List<String> mnames = getValues(doc, volatileDoc, filed.name());
                if (null != mnames)
                {
                    for (String name : mnames)
                    {
                        if (StringUtils.isNotEmpty(name))
                        {
                            names.add(name);
                        }
                    }
                }
            }
        }
        return names;
    }
    
    /**
     * Retrieve doors for display
     * 
     * This lucene field is volatile.
     * 
     * @param doc
     * @return
     */
    public String getDisplayDoor(Document doc, Document volatileDoc)
    {
        // A missing door becomes an empty string, never null.
        String door = get(doc, volatileDoc, "DIS_DOOR");
        return null == door ? "" : door;
    }
    
    /**
     * Retrieve doors for display
     * 
     * This lucene field is volatile.
     * 
     * @param doc
     * @return
     */
    public String getDisplayDoor(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        // Same empty-string rule as the Document overload.
        String door = get(doc, volatileDoc, "DIS_DOOR");
        return null == door ? "" : door;
    }
    
    /**
     * Retrieve street names for display
     * 
     * This lucene field is volatile.
     * 
     * @param doc
     * @return
     */
    public List<RichName> getDisplayStreetNames(Document doc, Document volatileDoc, Collection<String> searchLangs)
    {
        List<RichName> streets = new ArrayList<RichName>();
        for (String lang : searchLangs)
        {
            // One entry per language that has a DIS_STREET_<lang> field, in searchLangs order;
            // languages without the field are skipped and only the first value of each field is
            // used.
            String street = get(doc, volatileDoc, getFieldName("DIS_STREET", lang));
            if (null != street)
            {
                RichName name = new RichName();
                name.setName(street);
                name.setLanguage(lang);
                streets.add(name);
            }
        }
        return streets;
    }
    
    /**
     * Retrieve street names for display
     * 
     * This lucene field is volatile.
     * 
     * @param doc
     * @return
     */
    public List<RichName> getDisplayStreetNames(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchLangs)
    {
        List<RichName> streets = new ArrayList<RichName>();
        for (String lang : searchLangs)
        {
            // Same per-language rule as the Document overload, using only the first stored value
            // of each field.
            String street = get(doc, volatileDoc, getFieldName("DIS_STREET", lang));
            if (null != street)
            {
                RichName name = new RichName();
                name.setName(street);
                name.setLanguage(lang);
                streets.add(name);
            }
        }
        return streets;
    }
    
    public LanguageContext getLanguageContext()
    {
        return languageContext;
    }
    
    /**
     * Retrieve doors for navigation check
     * 
     * This lucene field is volatile.
     * 
     * @param doc
     * @return
     */
    public String getNavgationDoor(Document doc, Document volatileDoc)
    {
        // A missing navigation door becomes an empty string, never null.
        String door = get(doc, volatileDoc, "NAV_DOOR");
        return null == door ? "" : door;
    }
    
    /**
     * Retrieve doors for navigation check
     * 
     * This lucene field is volatile.
     * 
     * @param doc
     * @return
     */
    public String getNavigationDoor(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        String door = get(doc, volatileDoc, "NAV_DOOR");
        return null == door ? "" : door;
    }
    
    /**
     * <ul>
     * <li>retrieve all names (different languages)</li>
     * </ul>
     * 
     * @param document
     * @return
     */
    public RichPOI retrieveRichPOI(Document document)
    {
        FastAcessDocument doc = new FastAcessDocument(document);
        
        // The volatile wrapper must exist before any field is read, because get sends volatile
        // fields to it.
        FastAcessDocument volatileDoc = getVolatileDocument(doc);
        
        RichPOI poi = new RichPOI();
        
        String countryCode = getCountryCode(doc, volatileDoc);
        poi.setCountry(countryCode);
        
        // Unlike getPoi, which follows the helper's display languages, RichPOI collects names and
        // address parts in every language searchable in the POI's country.
        Collection<String> searableLanguages = getSearableLanguageByCountry(countryCode);
        
        poi.setId(getId(doc));
        
        // Retrieve all OFFICIAL_NAME and NAME for each language
        for (RichName name : getNames(doc, volatileDoc, searableLanguages))
        {
            poi.addName(name);
        }
        
        // retrieve display point
        poi.setDisplayPoint(getDisplayPoint(doc, volatileDoc));
        
        // retrieve display door
        poi.setDisplayDoor(getDisplayDoor(doc, volatileDoc));
        
        // retrieve display streets
        for (RichName name : getDisplayStreetNames(doc, volatileDoc, searableLanguages))
        {
            poi.addDisplayStreet(name);
        }
        
        // retrieve nav point
        poi.setNavPoint(getNavigationPoint(doc, volatileDoc));
        
        // retrieve nav door
        poi.setNavDoor(getNavigationDoor(doc, volatileDoc));
        
        // retrieve nav streets
        for (RichName name : getNavStreetNames(doc, volatileDoc, searableLanguages))
        {
            poi.addNavStreet(name);
        }
        
        // retrieve state
        poi.setState(getState(doc, volatileDoc, searableLanguages));
        
        // retrieve county
        poi.setCounty(getCounty(doc, volatileDoc, searableLanguages));
        
        // retrieve city
        poi.setCity(getCity(doc, volatileDoc, searableLanguages));
        
        // retrieve local
        poi.setLocality(getLocality(doc, volatileDoc, searableLanguages));
        
        // retrieve zipcode
        poi.setPostalCode(getZipCode(doc, volatileDoc, searableLanguages));
        
        // IMPORTANCE is read straight from the main wrapper, not through getValues, so it is never
        // routed to a volatile document; each value must match a PoiImportance constant or valueOf
        // throws.
        List<String> importances = doc.getValues("IMPORTANCE");
        if (CollectionUtils.isNotEmpty(importances))
        {
            List<PoiImportance> importanceList = new ArrayList<PoiImportance>();
            for (String importance : importances)
            {
                importanceList.add(PoiImportance.valueOf(importance));
            }
            poi.setImportance(importanceList);
        }
        
        // retrieve airport code
        poi.setAirportCode(getAirportCode(doc, volatileDoc));
        
        return poi;
    }
    
    public void setByPoiInfo(boolean byPoiInfo)
    {
        // When true, getPoi fills phone, email and website even if the result configuration does
        // not ask for them.
        this.byPoiInfo = byPoiInfo;
    }
    
    protected String getValueByLanguage(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi,
            List<String> searchableLanguages, String keyField)
    {
        // The lookup runs in stages and returns the first hit. Example with keyField CITY and
        // languages [ENG]: CITY_ENG; then, unless strict language mode is on with a non-empty
        // list, CITY_<lang> for the country's official languages, then for each OFFICIAL_LANG
        // value, then CITY_NUL, and finally the first non-empty CITY_* field found in doc and then
        // volatileDoc.
        String field = null;
        for (String lang : searchableLanguages)
        {
            // A null language is skipped; field is still null at that point because any earlier
            // hit has already returned.
            if (lang != null)
            {
                field = get(doc, volatileDoc, getFieldName(keyField, lang));
            }
            
            if (field != null)
            {
                return field;
            }
        }
        
        // In strict language mode only the given languages count unless the list is empty, so null
        // can come back even when other languages hold a value.
        if (!FeatureManager.isStrictLanguage() || CollectionUtils.isEmpty(searchableLanguages))
        {
            for (String lang : PoiMultilangHelper.getOfficialLanguageByCountry(poi.getCountry()))
            {
                field = get(doc, volatileDoc, getFieldName(keyField, lang));
                
                if (field != null)
                {
                    return field;
                }
            }
            
            List<String> poiOfficialLangs = getValues(doc, volatileDoc, "OFFICIAL_LANG");
            if (poiOfficialLangs != null)
            {
                for (String lang : poiOfficialLangs)
                {
                    field = get(doc, volatileDoc, getFieldName(keyField, lang));
                    
                    if (field != null)
                    {
                        return field;
                    }
                }
            }
            
            field = get(doc, volatileDoc, getFieldName(keyField, "NUL"));
            
            if (field == null)
            {
                // Both wrappers are scanned; they are the same object when no separate volatile
                // document exists. The prefix includes the underscore, so a bare keyField field
                // never matches.
                for (FastAcessDocument document : Arrays.asList(doc, volatileDoc))
                {
                    for (IndexableField value : document.getFields())
                    {
                        if (value.name().startsWith(keyField + UNDERSCORE) && !value.stringValue().isEmpty())
                        {
                            return value.stringValue();
                        }
                    }
                }
            }
        }
        return field;
    }
    
    private String getAirportCode(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        // A missing airport code becomes an empty string for RichPOI, while getPoi stores the raw
        // value, which may be null.
        String airportCode = get(doc, volatileDoc, "AIRPORT_CODE");
        return null == airportCode ? "" : airportCode;
    }
    
    private String getBrandcode(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        String brandCode = get(doc, volatileDoc, "BRANDTAG");
        // An empty brand tag becomes null, so an absent and an empty code look the same to
        // callers.
        return (brandCode == null || brandCode.isEmpty()) ? null : brandCode;
    }
    
    private RichCity getCity(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchLangs)
    {
        RichCity city = new RichCity();
        for (String lang : searchLangs)
        {
            // Every value of CITY_<lang> is kept and tagged with its language; getValues returns
            // an empty list, never null, so languages without the field simply add nothing.
            for (String name : getValues(doc, volatileDoc, getFieldName("CITY", lang)))
            {
                RichName richname = new RichName();
                richname.setName(name);
                richname.setLanguage(lang);
                city.addName(richname);
            }
        }
        return city;
    }
    
    private String getCountryCode(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        return get(doc, volatileDoc, "COUNTRY");
    }
    
    private RichField getCounty(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchableLanguages)
    {
        RichField county = new RichField();
        for (String lang : searchableLanguages)
        {
            // Same per-language collection as getCity, over COUNTY_<lang> fields.
            for (String name : getValues(doc, volatileDoc, getFieldName("COUNTY", lang)))
            {
                RichName richname = new RichName();
                richname.setName(name);
                richname.setLanguage(lang);
                county.addName(richname);
            }
        }
        return county;
    }
    
    private List<EncodedPhone> getEncodedPhones(FastAcessDocument doc, FastAcessDocument volatileDoc)
    {
        List<String> phones = getValues(doc, volatileDoc, "ENCODED_PHONE");
        // Every ENCODED_PHONE value, in stored order, is handed to PoiAttrUtil for decoding; an
        // absent field gives an empty array.
        return PoiAttrUtil.getEncodedPhones(phones.toArray(new String[phones.size()]));
    }
    
    private String getFieldName(String prefix, String lang)
    {
        StringBuilder sBuilder = new StringBuilder();
        // Example: ("NAME", "ENG") gives "NAME_ENG"; every per-language lookup in this class
        // depends on this naming.
        sBuilder.append(prefix).append(UNDERSCORE).append(lang);
        return sBuilder.toString();
    }
    
    private RichField getLocality(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchableLanguages)
    {
        RichField locality = new RichField();
        for (String lang : searchableLanguages)
        {
            // Locality comes from BUILD_UP_<lang> fields, collected the same way as city and
            // county.
            for (String name : getValues(doc, volatileDoc, getFieldName("BUILD_UP", lang)))
            {
                RichName richname = new RichName();
                richname.setName(name);
                richname.setLanguage(lang);
                locality.addName(richname);
            }
        }
        return locality;
    }
    
    private List<RichName> getNames(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchableLanguages)
    {
        List<RichName> names = new ArrayList<RichName>();
        for (String lang : searchableLanguages)
        {
            // Within each language official names come before plain names, and languages follow
            // searchableLanguages order.
            for (String name : getValues(doc, volatileDoc, getFieldName("OFFICIAL_NAME", lang)))
            {
                RichName richname = new RichName();
                richname.setName(name);
                richname.setLanguage(lang);
                names.add(richname);
            }
            
            for (String name : getValues(doc, volatileDoc, getFieldName("NAME", lang)))
            {
                RichName richname = new RichName();
                richname.setName(name);
                richname.setLanguage(lang);
                names.add(richname);
            }
        }
        return names;
    }
    
    private List<RichName> getNavStreetNames(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchableLanguages)
    {
        List<RichName> streets = new ArrayList<RichName>();
        for (String lang : searchableLanguages)
        {
            // Only the first stored NAV_STREET value of each language is taken.
            String street = get(doc, volatileDoc, getFieldName("NAV_STREET", lang));
            if (null != street)
            {
                RichName name = new RichName();
                name.setName(street);
                name.setLanguage(lang);
                streets.add(name);
            }
        }
        return streets;
    }
    
    private POI getPoi(Document document, MatchType matchType)
    {
        FastAcessDocument doc = new FastAcessDocument(document);
        
        FastAcessDocument volatileDoc = getVolatileDocument(doc);
        
        POI poi = new POI();
        
        // The country is read first because getValueByLanguage and the name fallback both use
        // poi.getCountry().
        poi.setCountry(get(doc, volatileDoc, "COUNTRY"));
        
        poi.setId(getId(doc));
        
        boolean cnWordgram = false;
        // Only in region CN are ACRONYM_PREFIX and WORDGRAM matches refined by the category and
        // importance loops below.
        if (Region.is(Region.CN) && (matchType == MatchType.ACRONYM_PREFIX || matchType == MatchType.WORDGRAM))
        {
            cnWordgram = true;
        }
        
        String categorynames = get(doc, volatileDoc, "CATEGORY_ID_GATHER");
        // Same format as in doc2SourceGroupPoi: missing or -100 means no categories, otherwise
        // "|"-separated integers; a non-numeric part makes Integer.valueOf throw.
        if (categorynames != null && !categorynames.trim().equals("-100"))
        {
            String[] parts = categorynames.split("\\|");
            int[] categoryId = new int[parts.length];
            for (int i = 0; i < categoryId.length; i++)
            {
                categoryId[i] = Integer.valueOf(parts[i]);
                
                // An airport category turns the match type into AIRPORT_WORDGRAM.
                if (cnWordgram && (categoryId[i] == InsensitiveCategoryHelper.AIRPORT_CATEGORY))
                {
                    matchType = MatchType.AIRPORT_WORDGRAM;
                }
            }
            poi.setCategoryIds(categoryId);
        }
        
        // set importance
        List<String> importanceStrings = getValues(doc, volatileDoc, "IMPORTANCE");
        if (CollectionUtils.isNotEmpty(importanceStrings))
        {
            PoiImportance[] poiImportance = new PoiImportance[importanceStrings.size()];
            
            for (int i = 0; i < importanceStrings.size(); i++)
            {
                // Importance is handled after categories, so a NATIONAL or STATE importance
                // overrides the airport choice: an airport with NATIONAL importance ends as
                // LANDMARK_WORDGRAM. An unknown importance string makes valueOf throw.
                poiImportance[i] = PoiImportance.valueOf(importanceStrings.get(i));
                if (cnWordgram && LANDMARKS.contains(poiImportance[i]))
                {
                    matchType = MatchType.LANDMARK_WORDGRAM;
                }
            }
            poi.setImportances(poiImportance);
        }
        
        // Stored only after both loops so the refined match type is kept.
        poi.setMatchType(matchType);
        
        // set parent ids
        String parentIds = get(doc, volatileDoc, "PARENT_ID");
        if (parentIds != null)
        {
            // Ids are split on the whole "``" separator and empty tokens are kept: "a````b" gives
            // ["a", "", "b"].
            poi.setParentIds(StringUtils.splitByWholeSeparatorPreserveAllTokens(parentIds, DELIMITER_LEVEL1));
        }
        
        // set children ids
        String childGatherId = get(doc, volatileDoc, "CHILD_ID_GATHER");
        if (childGatherId != null)
        {
            poi.setChildrenIds(StringUtils.splitByWholeSeparatorPreserveAllTokens(childGatherId, DELIMITER_LEVEL1));
        }
        
        // Naming must run before the language list below is built, because it sets the selected
        // language that the list appends.
        setPoiNameByLanguage(doc, volatileDoc, poi);
        
        setLocation(doc, volatileDoc, poi);
        
        // getValues never returns null here, so the vendor id is always parsed, possibly from an
        // empty array.
        List<String> vendorId = getValues(doc, volatileDoc, "VENDOR_ID");
        if (vendorId != null)
        {
            poi.setVendorId(PoiAttrUtil.parseVendorId(vendorId.toArray(new String[vendorId.size()])));
        }
        
        List<String> vendor = getValues(doc, volatileDoc, "VENDOR_CODE_STORE");
        // Never null for the same reason, which the map-link check further down relies on.
        poi.setVendorCode(null == vendor ? null : new HashSet<String>(vendor));
        
        List<String> searchableLanguages = new ArrayList<String>();
        
        // Display languages in order with duplicates removed; this list drives every
        // language-keyed address lookup below.
        for (String lang : languageContext.getDisplayLanguages())
        {
            if (!searchableLanguages.contains(lang))
            {
                searchableLanguages.add(lang);
            }
        }
        
        // The selected language is non-null only when a language-keyed step picked the name; the
        // last-resort stage of setPoiNameByLanguage leaves it null.
        if ((poi.getSelectedLang() != null) && !searchableLanguages.contains(poi.getSelectedLang()))
        {
            searchableLanguages.add(poi.getSelectedLang());
        }
        
        poi.setDisDoorNum(get(doc, volatileDoc, "DIS_DOOR"));
        poi.setNavDoorNum(get(doc, volatileDoc, "NAV_DOOR"));
        // Outside region KR a blank display door falls back to the navigation door; the street
        // fallback below applies in every region.
        if (!Region.is(Region.KR) && StringUtils.isBlank(poi.getDisDoorNum()) && StringUtils.isNotBlank(poi.getNavDoorNum()))
        {
            poi.setDisDoorNum(poi.getNavDoorNum());
        }
        
        // retrieve dis street
        poi.setDisStreet(getValueByLanguage(doc, volatileDoc, poi, searchableLanguages, "DIS_STREET"));
        
        // retrieve nav street
        poi.setNavStreet(getValueByLanguage(doc, volatileDoc, poi, searchableLanguages, "NAV_STREET"));
        if (StringUtils.isBlank(poi.getDisStreet()) && StringUtils.isNotBlank(poi.getNavStreet()))
        {
            poi.setDisStreet(poi.getNavStreet());
        }
        
        // retrieve build up
        poi.setBuildUp(getValueByLanguage(doc, volatileDoc, poi, searchableLanguages, "BUILD_UP"));
        
        // retrieve city
        poi.setCity(getValueByLanguage(doc, volatileDoc, poi, searchableLanguages, "CITY"));
        
        // retrieve state
        poi.setState(getValueByLanguage(doc, volatileDoc, poi, searchableLanguages, "STATE"));
        
        //set county
        poi.setCounty(getValueByLanguage(doc, volatileDoc, poi, searchableLanguages, "COUNTY"));
        
        // set postalcode
        poi.setPostalcode(get(doc, volatileDoc, "POSTALCODE"));
        
        // set brand code
        poi.setBrandCode(getBrandcode(doc, volatileDoc));
        
        // set airport code
        poi.setAirportCode(get(doc, volatileDoc, "AIRPORT_CODE"));
        
        // set brand icon
        for (String brandIcon : getValues(doc, volatileDoc, "BRAND_ICON"))
        {
            poi.addBrandIcon(brandIcon);
        }
        
        // Contact attributes are read only when byPoiInfo is set or the result configuration
        // requests that attribute for the result page.
        if (this.byPoiInfo || PlaceResultConfig.needAttrInSERP(PlaceResultConfig.PlaceAttr.PHONE))
        {
            poi.setEncodedPhone(getEncodedPhones(doc, volatileDoc));
            poi.setPhone(PoiAttrUtil.getPhoneNumbers(poi.getEncodedPhone()));
        }
        
        if (this.byPoiInfo || PlaceResultConfig.needAttrInSERP(PlaceResultConfig.PlaceAttr.EMAIL))
        {
            poi.setEmails(getStringValueList(getValues(doc, volatileDoc, "EMAIL")));
        }
        
        if (this.byPoiInfo || PlaceResultConfig.needAttrInSERP(PlaceResultConfig.PlaceAttr.WEBSITE))
        {
            poi.setWebsites(getStringValueList(getValues(doc, volatileDoc, "WEBSITE")));
        }
        
        // Every PV_ID value is expanded into individual ids by getStringValueList.
        poi.setPvIDs(getStringValueList(getValues(doc, volatileDoc, "PV_ID")));
        
        // assign a sirius id to the POI
        SiriusIDHelper.assignSiriusId(poi);
        
        if (Region.is(Region.CN))
        {
            // In region CN, PRIORITY must be a present integer string, otherwise parseInt throws.
            poi.setPriority(Integer.parseInt(get(doc, volatileDoc, "PRIORITY")));
            setAutoNaviRichAttributes(doc, volatileDoc, poi);
        }
        
        List<String> chainids = getValues(doc, volatileDoc, "CHAIN_ID");
        // Always a set, empty when the POI has no CHAIN_ID values.
        poi.setChainIds(new HashSet<String>(chainids));
        
        // Order matters for open hours: CN rich attributes set them first, setLPAttributes may
        // replace or amend them, and OPEN_HOUR below replaces them when present and
        // QueryIdentifierHelper.isFactual() is true.
        setLPAttributes(doc, volatileDoc, poi);
        
        setEVCharge(doc, volatileDoc, poi);
        
        String existenceAttributes = get(doc, volatileDoc, "EXISTENCE_ATTRIBUTES");
        if (existenceAttributes != null && NumberUtils.isNumber(existenceAttributes))
        {
            // The stored number is divided by 100, so "85" gives 0.85.
            poi.setExistenceScore(Double.valueOf(existenceAttributes) / 100.0);
        }
        
        String placeRank = get(doc, volatileDoc, "PLACE_RANK");
        if (placeRank != null && NumberUtils.isNumber(placeRank))
        {
            // isNumber gates the value, and toInt gives 0 for any string it cannot parse as an
            // int.
            poi.setPlaceRank(NumberUtils.toInt(placeRank));
        }
        
        String open_Hour = get(doc, volatileDoc, "OPEN_HOUR");
        if (StringUtils.isNotBlank(open_Hour) && QueryIdentifierHelper.isFactual())
        {
            poi.setOpenHours(JsonHelper.parseFactualOpenHour(open_Hour));
        }
        
        // map link is only set for the configured vendors
        if (!Collections.disjoint(poi.getVendorCode(), MAP_LINK_VENDORS))
        {
            // A MapLink is attached only when one of the POI's vendor codes is in
            // MAP_LINK_VENDORS, and it is attached even when both link id and side of street are
            // missing.
            MapLink mapLink = new MapLink();
            poi.setMapLink(mapLink);
            String mapLinkId = get(doc, volatileDoc, "MAP_LINK_ID");
            if (mapLinkId != null)
            {
                mapLink.setLinkId(mapLinkId);
            }
            String sideOfStreet = get(doc, volatileDoc, "SIDE_OF_STREET");
            if (sideOfStreet != null)
            {
                mapLink.setSideOfStreet(sideOfStreet);
            }
        }
        
        // Keeps the Document that was converted, which is the preferred copy when doc2Poi swapped
        // it.
        poi.setDocument(document);
        
        return poi;
    }
    
    private static final Set<String> MAP_LINK_VENDORS;
    static
    {
        // Built once at class load from the semicolon-separated setting map_link_id_vendor, so
        // "A;B" gives {"A", "B"}; this block runs after the volatile-flag block, in textual order.
        MAP_LINK_VENDORS = new HashSet<String>();
        String vendorStrings = SearchConfig.getConf().getString("map_link_id_vendor");
        MAP_LINK_VENDORS.addAll(Arrays.asList(vendorStrings.split(";")));
    }
    
    /**
     * Get searchable languages by country
     * 
     * @param counytryCode
     * @return
     */
    private Collection<String> getSearableLanguageByCountry(String counytryCode)
    {
        // The result depends only on the country code, not on the helper's language context.
        return PoiMultilangHelper.getSearchLanguageByCountry(counytryCode);
    }
    
    private RichState getState(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchableLanguages)
    {
        // Same per-language collection as getCity, over STATE_<lang> fields.
        RichState state = new RichState();
        for (String lang : searchableLanguages)
        {
            for (String name : getValues(doc, volatileDoc, getFieldName("STATE", lang)))
            {
                RichName richname = new RichName();
                richname.setName(name);
                richname.setLanguage(lang);
                state.addName(richname);
            }
        }
        return state;
    }
    
    private List<String> getStringValueList(List<String> phoneStrings)
    {
        List<String> phones = new ArrayList<String>();
        // Null or empty input gives an empty list; each stored string is expanded by
        // PoiAttrUtil.getAllValue and the pieces are flattened in order.
        if (phoneStrings != null && phoneStrings.size() > 0)
        {
            for (String phone : phoneStrings)
            {
                String[] tempPhones = PoiAttrUtil.getAllValue(phone);
                if (tempPhones != null && tempPhones.length > 0)
                {
                    for (String temp : tempPhones)
                    {
                        phones.add(temp);
                    }
                }
            }
        }
        return phones;
    }
    
    // Helper method to get field values from the main document
    // or from the volatile document if the field is volatile
    private List<String> getValues(FastAcessDocument doc, FastAcessDocument volatileDoc, String fieldName)
    {
        // Same routing rule as get, but returning every value; the FastAcessDocument version
        // returns an empty list rather than null for a missing field.
        if ((volatileDoc != null) && PoiIndexSchema.isVolatile(fieldName))
        {
            return volatileDoc.getValues(fieldName);
        }
        else
        {
            return doc.getValues(fieldName);
        }
    }
    
    private FastAcessDocument getVolatileDocument(FastAcessDocument doc)
    {
        Document volatileDoc = null;
        // A separate volatile document is fetched only when the class-load probe set the flag and
        // the schema has volatile fields; otherwise, or when the lookup fails or finds nothing,
        // doc itself comes back, so callers always get a non-null wrapper.
        if (NEED_RETRIEVE_VOLATILE && PoiIndexSchema.hasVolatile())
        {
            try
            {
                volatileDoc = SearcherFactory.getPoiSearcher().retrieveVolatileDocument(getId(doc));
            }
            catch (IOException e)
            {
            }
        }
        return volatileDoc != null ? new FastAcessDocument(volatileDoc) : doc;
    }
    
    //should only return one zip code
    private String getZipCode(FastAcessDocument doc, FastAcessDocument volatileDoc, Collection<String> searchableLanguages)
    {
        // The first language with any POSTALCODE_<lang> value wins and only its first value is
        // used; when no language has one an empty string is returned.
        for (String lang : searchableLanguages)
        {
            List<String> zips = getValues(doc, volatileDoc, getFieldName("POSTALCODE", lang));
            if (!zips.isEmpty())
            {
                return zips.get(0);
            }
        }
        
        return "";
    }
    
    private void setAutoNaviRichAttributes(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi)
    {
        for (AutoNaviRichContent.Type type : AutoNaviRichContent.Type.values())
        {
            // Field names follow the enum constants, so type RATING reads AN_RICH_RATING; missing
            // or blank values skip that type.
            String field = "AN_RICH_" + type.name();
            String attrValue = get(doc, volatileDoc, field);
            if (attrValue == null || attrValue.trim().isEmpty())
            {
                continue;
            }
            
            switch (type)
            {
                case RATING:
                    if (poi.getRating() == null)
                    {
                        poi.setRating(new FacetRating());
                    }
                    // A non-numeric rating makes Double.valueOf throw, and nothing in this method
                    // catches it.
                    poi.getRating().setAverageRating(Double.valueOf(attrValue));
                    break;
                case OPEN_CLOSE_TIME:
                    if (poi.getOpenHours() == null)
                    {
                        poi.setOpenHours(new FacetOpenHours());
                    }
                    FacetOpenHours openHour = poi.getOpenHours();
                    // The raw text is stored before parsing, so it stays on the POI even if
                    // parsing fails.
                    openHour.setGdfTime(attrValue);
                    try
                    {
                        TimeDomainNode node = TimeDomainNode.parseTimeDomain(attrValue);
                        if (node != null)
                        {
                            Calendar calendar = Calendar.getInstance();
                            // Sunday is the first day of the week, and DAY_OF_WEEK gives 1 for
                            // Sunday through 7 for Saturday; that number becomes each period's
                            // day.
                            calendar.setMinimalDaysInFirstWeek(1);
                            calendar.setFirstDayOfWeek(1);
                            // Calendar.SUNDAY=1;
                            
                            List<Period> regularOpenHours = new ArrayList<>();
                            Date today = new Date();
                            SimpleDateFormat form = new SimpleDateFormat();
                            // Seven consecutive days starting today: each day's matching intervals
                            // form one Period, and a day with no interval still gets a Period with
                            // no open times.
                            for (int i = 0; i < 7; i++)
                            {
                                Period period = new Period();
                                List<TimeDomainInterval> intervals = node.match(calendar, true);
                                if (intervals.isEmpty())
                                {
                                    today.setTime(calendar.getTimeInMillis());
                                }
                                else
                                {
                                    // Times are formatted in the JVM default time zone, as
                                    // SimpleDateFormat uses it unless told otherwise.
                                    form.applyPattern("HH:mm:ss");
                                    for (TimeDomainInterval in : intervals)
                                    {
                                        TimeRange open = new TimeRange();
                                        today.setTime(in.getEnd());
                                        String endTimeStr = form.format(today);
                                        // An interval ending at midnight formats as 00:00:00 and
                                        // is rewritten to read as the end of the day, so 09:00 to
                                        // midnight becomes 09:00:00 to 24:00:00.
                                        if (endTimeStr.equals("00:00:00"))
                                        {
                                            endTimeStr = "24:00:00";
                                        }
                                        open.setTo(endTimeStr);
                                        today.setTime(in.getStart());
                                        open.setFrom(form.format(today));
                                        period.addOpenTime(open);
                                    }
                                }
                                period.setDay(Integer.toString(calendar.get(Calendar.DAY_OF_WEEK)));
                                regularOpenHours.add(period);
                                calendar.add(Calendar.DATE, 1);
                            }
                            // Stored only after all seven days are built; an exception midway
                            // leaves the regular hours unset while the raw text stays.
                            openHour.setRegularOpenHours(regularOpenHours);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                case PRICE_DETAILS:
                    if (poi.getPriceInfo() == null)
                    {
                        poi.setPriceInfo(new FacetPriceInfo());
                    }
                    Price p = new Price();
                    // Each PRICE_DETAILS value adds one more Price to any details already on the
                    // POI; a non-numeric amount makes Double.valueOf throw.
                    p.setAmount(Double.valueOf(attrValue));
                    poi.getPriceInfo().addPriceDetail(p);
                    break;
                default:
                    break;
            }
        }
    }
    
    private void setEVCharge(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi)
    {
        String evCharge = get(doc, volatileDoc, "EV_CHARGE_STATION");
        if (evCharge != null)
        {
            try
            {
                // The field holds JSON that Gson reads into a TargetChargeStation; its connectors,
                // payment and access are then copied onto the POI's facet, which is created when
                // absent.
                TargetChargeStation station = new GsonBuilder().create().fromJson(evCharge,
                        new TypeToken<TargetChargeStation>()
                        {
                        }.getType());
                if (poi.getFacet() == null)
                {
                    poi.setFacet(new Facet());
                }
                
                poi.getFacet().setEvConnectors(station.getEvConnectors());
                poi.getFacet().setPayment(station.getPayment());
                poi.getFacet().setAccess(station.getAccess());
                
                if (Region.is(Region.CN))
                {
                    // In region CN each connector's numeric brand id is looked up in the chain
                    // searcher for the first display language, and the first returned tag becomes
                    // the brand name. Any exception, such as bad JSON, a non-numeric id or an
                    // empty tag list, ends the method and keeps whatever was already copied.
                    for (Connector conn : station.getEvConnectors().getConnectors())
                    {
                        Brand brand = conn.getChargerBrand();
                        if (brand != null && StringUtils.isNotBlank(brand.getBrandId()))
                        {
                            List<String> tagList = SearcherFactory.getChainSearcher().getTagByChainID(
                                    Integer.parseInt(brand.getBrandId()), languageContext.getDisplayLanguages().get(0));
                            String tag = tagList.get(0);
                            brand.setBrandName(tag);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    private boolean setLocalNames(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi, String language)
    {
        List<String> names = getValues(doc, volatileDoc, getFieldName("NAME", language));
        if (CollectionUtils.isNotEmpty(names))
        {
            // Every NAME_<lang> value is recorded for ranking, while the displayed name takes the
            // first value only if no earlier call set one; true means the language had names even
            // if the display name was already chosen.
            poi.getPoiNameForRank().getOtherNames().put(language, names);
            
            if (poi.getName() == null)
            {
                poi.setName(names.get(0));
                poi.setSelectedLang(language);
            }
            return true;
        }
        return false;
    }
    
    private void setLocation(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi)
    {
        String lat = get(doc, volatileDoc, "LATITUDE");
        String lon = get(doc, volatileDoc, "LONGITUDE");
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
        {
            // Points that GeoPoint.isValid rejects are dropped, leaving whatever location the POI
            // already held.
            GeoPoint point = new GeoPoint(Integer.valueOf(lat), Integer.valueOf(lon));
            if (point.isValid())
            {
                poi.setDisLocation(point);
            }
        }
        
        lat = get(doc, volatileDoc, "NAV_LATITUDE");
        lon = get(doc, volatileDoc, "NAV_LONGITUDE");
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
        {
            GeoPoint point = new GeoPoint(Integer.valueOf(lat), Integer.valueOf(lon));
            if (point.isValid())
            {
                poi.setNavLocation(point);
            }
        }
        // A missing side copies the valid one, so a single valid point fills both display and
        // navigation locations; if neither is valid nothing changes.
        if (!poi.getDisLocation().isValid() && poi.getNavLocation().isValid())
        {
            poi.setDisLocation(poi.getNavLocation());
        }
        else if (poi.getDisLocation().isValid() && !poi.getNavLocation().isValid())
        {
            poi.setNavLocation(poi.getDisLocation());
        }
        
        lat = get(doc, volatileDoc, "GOOGLE_DIS_LATITUDE");
        lon = get(doc, volatileDoc, "GOOGLE_DIS_LONGITUDE");
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
        {
            // The remaining coordinate pairs are stored only when valid and get no cross fallback
            // between display and navigation.
            GeoPoint point = new GeoPoint(Integer.valueOf(lat), Integer.valueOf(lon));
            if (point.isValid())
            {
                poi.setGoogleDisLocation(point);
            }
        }
        
        String type = get(doc, volatileDoc, "GOOGLE_LOCATION_TYPE");
        if (StringUtils.isNotBlank(type))
        {
            // The stored type must match an enum constant exactly, otherwise valueOf throws
            // IllegalArgumentException.
            poi.setGoogleLocationType(GoogleGeocodingLocationType.valueOf(type));
        }
        
        lat = get(doc, volatileDoc, "GOOGLE_NAV_LATITUDE");
        lon = get(doc, volatileDoc, "GOOGLE_NAV_LONGITUDE");
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
        {
            GeoPoint point = new GeoPoint(Integer.valueOf(lat), Integer.valueOf(lon));
            if (point.isValid())
            {
                poi.setGoogleNavLocation(point);
            }
        }
        lat = get(doc, volatileDoc, "DMTI_DIS_LATITUDE");
        lon = get(doc, volatileDoc, "DMTI_DIS_LONGITUDE");
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
        {
            GeoPoint point = new GeoPoint(Integer.valueOf(lat), Integer.valueOf(lon));
            if (point.isValid())
            {
                poi.setDmtiDisLocation(point);
            }
        }
        
        lat = get(doc, volatileDoc, "DMTI_NAV_LATITUDE");
        lon = get(doc, volatileDoc, "DMTI_NAV_LONGITUDE");
        if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
        {
            GeoPoint point = new GeoPoint(Integer.valueOf(lat), Integer.valueOf(lon));
            if (point.isValid())
            {
                poi.setDmtiNavLocation(point);
            }
        }
    }
    
    private void setLPAttributes(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi)
    {
        String openHour = get(doc, volatileDoc, "LP_ATTR_OPEN_HOUR");
        if (openHour != null)
        {
            openHour = openHour.trim();
            // A value starting with "{" is parsed as JSON and replaces any open hours already on
            // the POI; a parse failure replaces them with an empty object whose display text is
            // "". Any other value is stored as display text on the existing object or a new one.
            if (openHour.length() > 0 && openHour.startsWith("{")) // json string
            {
                FacetOpenHours openHourObj = new FacetOpenHours();
                try
                {
                    openHourObj = JsonHelper.parseOpenHour(openHour);
                    poi.setOpenHours(openHourObj);
                }
                catch (Exception e)
                {
                    openHourObj = new FacetOpenHours();
                    poi.setOpenHours(openHourObj);
                    openHourObj.setDisplayText("");
                }
            }
            else
            {
                if (poi.getOpenHours() == null)
                {
                    poi.setOpenHours(new FacetOpenHours());
                }
                poi.getOpenHours().setDisplayText(openHour);
            }
            
        }
        
        String attr = get(doc, volatileDoc, "LP_ATTR_SUMMARY_REVIEW");
        
        if (attr != null)
        {
            // The review is created once and shared, so summary and full entries end up as items
            // of one review, summary first.
            if (poi.getReview() == null)
            {
                Review review = new Review();
                List<NameValue> items = new ArrayList<>();
                review.setItems(items);
                review.setProvider("Lonely Planet");
                poi.setReview(review);
            }
            NameValue nameValue = new NameValue();
            nameValue.setName("Summary Review");
            nameValue.setValue(attr);
            poi.getReview().getItems().add(nameValue);
        }
        
        attr = get(doc, volatileDoc, "LP_ATTR_FULL_REVIEW");
        
        if (attr != null)
        {
            if (poi.getReview() == null)
            {
                Review review = new Review();
                List<NameValue> items = new ArrayList<>();
                review.setItems(items);
                review.setProvider("Lonely Planet");
                poi.setReview(review);
            }
            NameValue nameValue = new NameValue();
            nameValue.setName("Full Review");
            nameValue.setValue(attr);
            poi.getReview().getItems().add(nameValue);
        }
        
        attr = get(doc, volatileDoc, "LP_ATTR_PRICE_CATEGORY");
        
        if (attr != null)
        {
            if (poi.getPriceLevel() == null)
            {
                poi.setPriceLevel(new FacetPriceLevel());
            }
            // A non-numeric price category gives level 0.
            poi.getPriceLevel().setLevel(NumberUtils.toInt(attr));
        }
        
        attr = get(doc, volatileDoc, "LP_ATTR_KEY_WORD");
        
        if (attr != null)
        {
            if (poi.getOverview() == null)
            {
                poi.setOverview(new FacetOverview());
            }
            poi.getOverview().setKeywords(attr);
        }
        
        attr = get(doc, volatileDoc, "LP_ATTR_24_HOUR");
        if (attr != null)
        {
            if (poi.getOpenHours() == null)
            {
                poi.setOpenHours(new FacetOpenHours());
            }
            // "T" maps to true and "F" to false; any other value makes BooleanUtils throw
            // IllegalArgumentException.
            poi.getOpenHours().setOpen24hours(BooleanUtils.toBoolean(attr, "T", "F"));
        }
    }
    
    private boolean setOfficialName(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi, String language)
    {
        List<String> officialNames = getValues(doc, volatileDoc, getFieldName("OFFICIAL_NAME", language));
        if (CollectionUtils.isNotEmpty(officialNames))
        {
            // Official names win over local names because setPoiNameByLanguage calls this first;
            // when several exist MultiOfficialNameSelection picks one, with the longest,
            // lexicographically first name as fallback.
            poi.getPoiNameForRank().getOfficialNames().put(language, officialNames);
            
            if (poi.getName() == null)
            {
                String officialName = MultiOfficialNameSelection.OfficialNameSelection.selectOfficialName(officialNames
                        .toArray(new String[officialNames.size()]));
                poi.setName(officialName != null ? officialName : getLongestAndLexicoFirstName(officialNames
                        .toArray(new String[officialNames.size()])));
                poi.setSelectedLang(language);
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Retrieve POI's names(all languages), NAMEs and OFFICIAL_NAMEs are returned separately inside NameForRanking
     * 
     * @param doc
     * @param volatileDoc
     * @param poi
     */
    private void setPoiNameByLanguage(FastAcessDocument doc, FastAcessDocument volatileDoc, POI poi)
    {
        List<String> requiredLanguages = languageContext.getDisplayLanguages();
        
        boolean isNameSet = false;
        if (CollectionUtils.isNotEmpty(requiredLanguages))
        {
            for (String lang : requiredLanguages)
            {
                // The non-short-circuit | makes both setters run for every language, so ranking
                // sees official and local names of all display languages while the displayed name
                // comes from the first language that had any.
                isNameSet |= (setOfficialName(doc, volatileDoc, poi, lang) | setLocalNames(doc, volatileDoc, poi, lang));
            }
            
            if (FeatureManager.isStrictLanguage())
            {
                // Under strict language mode aliases are stored for ranking under a null language
                // key.
                List<String> alias = getValues(doc, volatileDoc, "ALIAS");
                if (CollectionUtils.isNotEmpty(alias))
                {
                    poi.getPoiNameForRank().getOtherNames().put(null, alias);
                }
            }
            
            if (isNameSet)
            {
                if (StringUtils.isNotEmpty(userQuery))
                {
                    // With a user query the name scorer may replace the chosen name; it is given
                    // the display languages first so it scores the same languages.
                    nameScorer.setDisplayLanguages(requiredLanguages);
                    nameScorer.selectNameByUserInput(poi, userQuery, realQuery);
                }
                return;
            }
        }
        
        if (FeatureManager.isStrictLanguage())
        {
            // In strict mode a POI with no name in the display languages keeps a null name.
            return;
        }
        
        Collection<String> officialLanguages = PoiMultilangHelper.getOfficialLanguageByCountry(poi.getCountry());
        if (requestLocale != null)
        {
            // With a request locale the languages derived for that locale and the POI's country
            // replace the country's official languages.
            officialLanguages = LanguageContextHelper.generateLanguageContext(requestLocale, poi.getCountry())
                    .getDisplayLanguages();
        }
        
        if (CollectionUtils.isNotEmpty(officialLanguages))
        {
            for (String lang : officialLanguages)
            {
                // Display languages were already tried, so they are skipped; official names in all
                // remaining languages are tried before any plain name.
                if (!requiredLanguages.contains(lang))
                {
                    if (setOfficialName(doc, volatileDoc, poi, lang))
                    {
                        return;
                    }
                }
            }
            
            for (String lang : officialLanguages)
            {
                if (!requiredLanguages.contains(lang))
                {
                    // Only the first NAME value is used here, and unlike setLocalNames nothing is
                    // recorded for ranking.
                    String name = get(doc, volatileDoc, getFieldName("NAME", lang));
                    if (name != null)
                    {
                        poi.setName(name);
                        poi.setSelectedLang(lang);
                        return;
                    }
                }
            }
        }
        
        List<String> officialLanguage = getValues(doc, volatileDoc, "OFFICIAL_LANG");
        if (CollectionUtils.isNotEmpty(officialLanguage))
        {
            for (String lang : officialLanguage)
            {
                // OFFICIAL_LANG values are tried for official names only.
                if (setOfficialName(doc, volatileDoc, poi, lang))
                {
                    return;
                }
            }
        }
        
        //if all languages cannot match, we just select one arbitrary name which is not encoded by any language
        for (FastAcessDocument document : Arrays.asList(doc, volatileDoc))
        {
            // Last resort over every field whose name starts with OFFICIAL_NAME or NAME, whatever
            // its language. An official value wins through the longest, lexicographically first
            // rule, otherwise the first NAME value is used; the first wrapper holding any such
            // field ends the search, and the selected language stays null.
            List<IndexableField> valueList = document.getFields();
            
            List<String> values = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            for (IndexableField value : valueList)
            {
                if (value.name().startsWith("OFFICIAL_NAME"))
                {
                    values.add(value.stringValue());
                }
                else if (value.name().startsWith("NAME"))
                {
                    names.add(value.stringValue());
                }
            }
            
            // prefer OFFICIAL_NAME over NAME
            if (!values.isEmpty())
            {
                poi.setName(getLongestAndLexicoFirstName(values.toArray(new String[values.size()])));
                return;
            }
            else if (!names.isEmpty())
            {
                if (poi.getName() == null)
                {
                    poi.setName(names.get(0));
                }
                return;
            }
        }
    }
    
    /**
     * Wraps a Document with a map from field name to its fields in stored order, so single and
     * multi-valued lookups skip a scan of the whole field list. As a non-static inner class each
     * instance belongs to a Doc2PoiHelper.
     */
    private class FastAcessDocument
    {
        private Document doc;
        
        private Map<String, List<IndexableField>> fieldMap = new HashMap<String, List<IndexableField>>();
        
        FastAcessDocument(Document doc)
        {
            this.doc = doc;
            
            for (IndexableField fld : doc.getFields())
            {
                // A field name seen again is appended to the same list, so repeated fields keep
                // their stored order.
                List<IndexableField> valueList = fieldMap.get(fld.name());
                if (valueList == null)
                {
                    valueList = new ArrayList<IndexableField>();
                    fieldMap.put(fld.name(), valueList);
                }
                valueList.add(fld);
            }
        }
        
        public String get(String name)
        {
            List<IndexableField> fles = fieldMap.get(name);
            // Only the first value of the field; it can be null when that field has no string
            // value.
            return fles != null ? fles.get(0).stringValue() : null;
        }
        
        public List<IndexableField> getFields()
        {
            // Returns the document's raw field list, repeats included, not the grouped map.
            return doc.getFields();
        }
        
        public List<String> getValues(String name)
        {
            List<String> values = new ArrayList<String>();
            List<IndexableField> fles = fieldMap.get(name);
            if (fles != null)
            {
                for (IndexableField fld : fles)
                {
                    // Fields without a string value are skipped; the result is a fresh list, empty
                    // when the field is absent and never null.
                    if (fld.stringValue() != null)
                    {
                        values.add(fld.stringValue());
                    }
                }
            }
            
            return values;
        }
    }
}

/*
 * Turns either a raw Address or a RichAddress candidate into one standardized address: door,
 * street, cross street, neighbourhood, locality, sub-locality, city, county, state, country,
 * postal code and language. The Address constructors copy each non-blank field, either as plain
 * lower-cased objects or through a RegionStdCache. The RichAddress constructors pick, for each
 * field, the single stored RichName that best fits a reference StdAddress and the preferred
 * languages, then convert it. The pick combines language filtering (getNameByLanguages), tag
 * ordering (ON, AN and RN comparators), Levenshtein similarity and separate CN-region paths.
 * Postal-code choice on the cache path also records the source index field in zipType.
 * getStreetList expands the street into a list once and keeps that list.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.StreetMultiRoot;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute.Tag;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.datatype.rich.RichZip;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.query.knowledge.address.state.StateTypeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.CharsetDetectorKnowledge;
import com.fenvovel.search.knowledge.util.CharsetEnum;
import com.fenvovel.search.knowledge.util.CharsetKnowledge;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class StdAddress
{
    private String id;

    /**
     * Set only by the RichAddress constructors and the copy constructor; both Address constructors
     * leave it null.
     */
    private String xstreetid;

    private Door door;

    private Street street;

    private Street xstreet;

    private Admin city;

    private Admin locality;
    
    private Admin subLocality;

    private Admin county;
    
    private Admin neighbourhood;
    
    /**
     * Declared as NormalizeName so it can hold either a NormalizeName built from a
     * StateTypeIdentifier match, or an Admin or cache result when the state is not recognized.
     */
    private NormalizeName state;

    private ACCountry country;

    private PostalCode postalcode;

    private ACLanguage language;

    private String type;

    /**
     * True when the city name chosen from a RichAddress carries the PA tag. Only the RichAddress
     * constructors set it, and the copy constructor does not carry it over.
     */
    private boolean isPA = false;

    /**
     * Lucene Levenshtein similarity shared by every scorer here. getDistance returns 1 minus the
     * edit distance divided by the longer length, so 1.0 means identical. For example, "kitten"
     * and "sitting" need 3 edits over length 7, giving about 0.571. The callers keep the highest
     * score and treat exactly 1.0 as a match.
     */
    private static StringDistance sd = new LevensteinDistance();

    /**
     * Joins the RN name in front of the ON name in getCNRgcName. For example, RN "A" and ON "B"
     * become "A/B".
     */
    private static String CN_RGC_CONJUCTION = "/";

    private String xmark;

    /**
     * Filled lazily by getStreetList and empty until the first call that finds a street.
     */
    private List<Street> streetList = new ArrayList<Street>();

    /**
     * Field name of the index the chosen postal code came from. Only the cache-based getPostalCode
     * writes it, so it stays null after the other constructors, and also when that method gets a
     * null RichZip.
     */
    private String zipType;
    

    /**
     * All fields start null. The RichAddress constructors use such an instance when no reference
     * is given, so every reference getter returns null.
     */
    public StdAddress()
    {

    }

    /**
     * Copies each non-blank field of a raw Address without any cache. The original text is kept,
     * its Locale.ROOT lower-case form becomes the normalized name, and the remaining name parts
     * are empty strings. Blank fields stay null rather than becoming empty objects. A null address
     * leaves every field null.
     */
    public StdAddress(Address address)
    {
        if (address == null)
            return;

        this.id = address.getId();
        // Country must be parsed before the state step below, because StateTypeIdentifier
        // normalizes against it.
        this.country = KnowledgeUtil.getInstance().parseACCountry(address.getCountry());
        this.language = ACLanguage.parse(address.getLanguage());

        if (StringUtils.isNotBlank(address.getDoor()))
        {
            this.door = new Door(address.getDoor(), address.getDoor().toLowerCase(Locale.ROOT), "", "", "", "");
        }

        if (StringUtils.isNotBlank(address.getStreet()))
        {
            // The final argument takes the flag that convertToStreet fills from the RN tag; raw
            // streets always pass false.
            this.street = new Street(address.getStreet(), address.getStreet().toLowerCase(Locale.ROOT), "", "", "", "", "",
                    false);
        }

        if (StringUtils.isNotBlank(address.getXstreet()))
        {
            this.xstreet = new Street(address.getXstreet(), address.getXstreet().toLowerCase(Locale.ROOT), "", "", "", "",
                    "", false);
        }
        
        
        if (StringUtils.isNotBlank(address.getNeighbourhood()))
        {
            this.neighbourhood = new Admin(address.getNeighbourhood(), address.getNeighbourhood().toLowerCase(Locale.ROOT),
                    "", "", "");
        }
        
        if (StringUtils.isNotBlank(address.getLocality()))
        {
            this.locality = new Admin(address.getLocality(), address.getLocality().toLowerCase(Locale.ROOT),
                    "", "", "");
        }
        
        if (StringUtils.isNotBlank(address.getSubLocality()))
        {
            this.subLocality = new Admin(address.getSubLocality(), address.getSubLocality().toLowerCase(Locale.ROOT),
                    "", "", "");
        }
        
        if (StringUtils.isNotBlank(address.getCity()))
        {
            this.city = new Admin(address.getCity(), address.getCity().toLowerCase(Locale.ROOT), "", "", "");
        }
        
        if (StringUtils.isNotBlank(address.getCounty()))
        {
            this.county = new Admin(address.getCounty(), address.getCounty().toLowerCase(Locale.ROOT), "",
                    "", "");
        }

        if (StringUtils.isNotBlank(address.getState()))
        {
            // When StateTypeIdentifier recognizes the text for this country, the input stays as
            // the original name and the recognized name, lower-cased, becomes the normalized form.
            State normalStateName = StateTypeIdentifier.getNormalizeState(this.country, address.getState());
            if (null != normalStateName)
            {
                this.state = new NormalizeName(address.getState(), StringUtils.lowerCase(normalStateName.getName()));  
            }
            else
            {
                // An unrecognized state is built like the other admin levels, as an Admin with its
                // lower-cased text.
                this.state = new Admin(address.getState(), address.getState().toLowerCase(Locale.ROOT), "", "", "");
            }
           
        }

        if (StringUtils.isNotBlank(address.getPostalcode()))
        {
            this.postalcode = new PostalCode(address.getPostalcode(), address.getPostalcode().toLowerCase(Locale.ROOT), "");
        }

        if (StringUtils.isNotBlank(address.getType()))
        {
            this.type = address.getType();

        }

        if (StringUtils.isNotBlank(address.getXmark()))
        {
            this.xmark = address.getXmark();
        }

    }

    /**
     * Same field-by-field copy as the plain Address constructor, but every value is trimmed and
     * standardized through regionCache. regionCache must be non-null whenever any of these fields
     * is non-blank. A null address leaves all fields null.
     */
    public StdAddress(Address address, RegionStdCache regionCache)
    {
        if (address != null)
        {
            this.id = address.getId();
            this.country = KnowledgeUtil.getInstance().parseACCountry(address.getCountry());
            this.language = ACLanguage.parse(address.getLanguage());

            if (StringUtils.isNotBlank(address.getDoor()))
            {
                this.door = regionCache.getStdDoorNumber(address.getDoor().trim());
            }

            if (StringUtils.isNotBlank(address.getStreet()))
            {
                // The second argument is where other calls pass Street.isRouteNumber(); raw street
                // text here always passes true.
                this.street = regionCache.getStdStreet(address.getStreet().trim(), true);
            }

            if (StringUtils.isNotBlank(address.getXstreet()))
            {
                this.xstreet = regionCache.getStdStreet(address.getXstreet().trim(), true);
                
            }
            
           
            
            if (StringUtils.isNotBlank(address.getNeighbourhood()))
            {
                this.neighbourhood = regionCache.getStdAdmin(address.getNeighbourhood().trim());
            }
            
            if (StringUtils.isNotBlank(address.getLocality()))
            {
                this.locality = regionCache.getStdAdmin(address.getLocality().trim());
                
            }
            
            if (StringUtils.isNotBlank(address.getSubLocality()))
            {
                this.subLocality = regionCache.getStdAdmin(address.getSubLocality().trim());
            }
            
            if (StringUtils.isNotBlank(address.getCity()))
            {
                this.city = regionCache.getStdAdmin(address.getCity().trim());
            }
            if (StringUtils.isNotBlank(address.getCounty()))
            {
                this.county = regionCache.getStdAdmin(address.getCounty().trim());
            }

            if (StringUtils.isNotBlank(address.getState()))
            {
                // The state is normalized by StateTypeIdentifier first. The cache's getStdSate is
                // used only when there is no match, and it receives the trimmed text.
                State normalStateName = StateTypeIdentifier.getNormalizeState(this.country, address.getState());
                if (null != normalStateName)
                {
                    this.state = new NormalizeName(address.getState(), StringUtils.lowerCase(normalStateName.getName()));                 
                }
                else
                {
                    this.state = regionCache.getStdSate(address.getState().trim());
                }

            }

            if (StringUtils.isNotBlank(address.getPostalcode()))
            {
                this.postalcode = regionCache.getStdPostalCode(address.getPostalcode().trim());
            }
            
            // Runs after the separate locality and city steps, so a non-blank combined value
            // overwrites both. For example, locality "X", city "Y" and combined "Z" end with both
            // locality and city standardized from "Z".
            if (StringUtils.isNotBlank(address.getLocalityOrCity()))
            {
                this.locality = regionCache.getStdAdmin(address.getLocalityOrCity().trim());
                this.city = regionCache.getStdAdmin(address.getLocalityOrCity().trim());
            }

            if (StringUtils.isNotBlank(address.getType()))
            {
                this.type = address.getType();
            }

            if (StringUtils.isNotBlank(address.getXmark()))
            {
                this.xmark = address.getXmark();
            }
        }
    }

    /**
     * Public entry to the private constructor without a cache. That constructor turns the chosen
     * names straight into Street and Admin objects. Its parameter order differs from the public
     * cache-based constructor: the AddressType comes before the data sources.
     */
    public static StdAddress buildSimlified(RichAddress address, StdAddress address2,
            List<ACLanguage> languages, AddressType type, List<AddressDataSource> dataSources)
    {
        return new StdAddress(address, address2, languages, type, dataSources);
    }

    /**
     * A null address returns with every field null. A null reference is replaced by an empty
     * StdAddress, so each reference getter below yields null and matching falls back to language
     * and tag order.
     */
    private StdAddress(RichAddress address, StdAddress refAddress, List<ACLanguage> languages, AddressType type,
            List<AddressDataSource> dataSources)
    {
        if (null == address)
        {
            return;
        }
        if (null == refAddress)
        {
            refAddress = new StdAddress();
        }

        // this.country must be set before the street lookups, because getCNRgcName reads the field
        // when the language list is empty.
        this.country = address.getCountry();
        this.id = address.getId();
        this.xstreetid = address.getXstreetId();
        this.type = address.getType();

        if (StringUtils.isNotBlank(address.getDoor()))
        {
            this.door = new Door(address.getDoor().trim(), "", "", "");
        }

        // Picks the street name closest to the reference street, or chooses by tag order when
        // there is no reference text. getRt supplies the route type that getRgcName uses to choose
        // its sort order.
        RichName richStreetName = getStreetSimilarName(address.getStreet(), refAddress.getStreet(), address.getRt(), languages);
        if (richStreetName != null)
        {
            this.street = this.convertToStreet(refAddress.getStreet(), richStreetName);
        }

        RichName xRichStreetName = getStreetSimilarName(address.getXstreet(), refAddress.getXstreet(), address.getRt(), languages);
        if (xRichStreetName != null)
        {
            this.xstreet = this.convertToStreet(refAddress.getXstreet(), xRichStreetName);
        }
        
        
        RichName neighbourhood = null;
        RichName city = null;
        RichName locality = null;
        RichName subLocality = null;
        RichName county = null;
        
        
        ACCountry country = address.getCountry();
        // Similarity matching is used for ZIP-type searches, or outside the CN region when the
        // country's city-candidate policy is Best. Otherwise getAdminName favours the first
        // preferred language and tag order. country.getIso2Name is reached only when the type is
        // not ZIP and the region is not CN, so country must be non-null in that case.
        if (type == AddressType.ZIP
                || (!Region.is(Region.CN) && GeocodingConfigHelper.CityCandidatePolicy.Best == GeocodingConfigHelper
                        .cityCandidatePolicyByCountry(country.getIso2Name())))
        {
            neighbourhood = getAdminSimilarName(country, address.getNeighbourhood(), refAddress.getNeighbourhood(),
                    languages);
            city = getAdminSimilarName(country, address.getCity(), refAddress.getCity(), languages);
            locality = getAdminSimilarName(country, address.getLocality(), refAddress.getLocality(), languages);
            subLocality = getAdminSimilarName(country, address.getSubLocality(), refAddress.getSubLocality(), languages);
            county = getAdminSimilarName(country, address.getCounty(), refAddress.getCounty(), languages);
        }
        else
        {
            city = getAdminName(country, address.getCity(), languages, refAddress.getCity());
            locality = getAdminName(country, address.getLocality(), languages, refAddress.getLocality());
            subLocality = getAdminName(country, address.getSubLocality(), languages, refAddress.getSubLocality());
            county = getAdminName(country, address.getCounty(), languages, refAddress.getCounty());
            neighbourhood = getAdminName(country, address.getNeighbourhood(), languages, refAddress.getNeighbourhood());
        }


        if (null !=neighbourhood)
        {
            this.neighbourhood = convertToAdmin(neighbourhood);
        }
        
        if (locality != null)
        {
            this.locality = convertToAdmin(locality);
        }
        
        if (subLocality != null)
        {
            this.subLocality = convertToAdmin(subLocality);
        }
        if (city != null)
        {
            this.city = convertToAdmin(city);
            // The PA tag is read from the RichName, because the converted Admin is built only from
            // the name and its translations.
            isPA = AddressNameAttribute.isTag(city.getAttribute(), Tag.PA);

        }
        
        if (county != null)
        {
            this.county = convertToAdmin(county);
        }
        // getStateName prefers an abbreviation over a full name; see that method for the rules.
        RichName referenceSate = getStateName(address.getState(), languages);
        if (referenceSate != null)
        {
           
            State normalStateName = StateTypeIdentifier.getNormalizeState(address.getCountry(), referenceSate.getName());
            if (null != normalStateName)
            {
                this.state = new NormalizeName(referenceSate.getName(), StringUtils.lowerCase(normalStateName.getName()));
                
            }
            else
            {
                 this.state = convertToNormalizeName(referenceSate);
            }
            
            // Both branches above assign this.state, so it is non-null here. The translations are
            // filled only in the CN region; elsewhere the list is empty.
            this.state.setTranslateName(getTranslateName(referenceSate));  
        }

        // The postal code is always set. A null RichZip yields an empty string, which still
        // produces a PostalCode object.
        String postalCode = getPostalCode(address.getPostalCode(), refAddress, dataSources);
        this.postalcode = new PostalCode(postalCode, postalCode, "");

    }
    /**
     * Cache-based counterpart of the private constructor. It makes the same choices, but each
     * chosen name is standardized through the RegionStdCache for the country and the first
     * preferred language, or for no language when the list is empty. this.language is set only
     * when languages is non-empty. Choosing the postal code also sets zipType. A null address
     * leaves every field null.
     */
    public StdAddress(RichAddress address, StdAddress refAddress, List<ACLanguage> languages,
            List<AddressDataSource> dataSources, AddressType type)
    {
        if (null != address)
        {
            RegionStdCache regionCache = null;
            if (CollectionUtils.isNotEmpty(languages))
            {
                regionCache = StdCacheManager.getRegionCache(address.getCountry(), languages.get(0));

                this.language = languages.get(0);
            }
            else
            {
                regionCache = StdCacheManager.getRegionCache(address.getCountry(), null);
            }
            if (null == refAddress)
            {
                refAddress = new StdAddress();
            }

            this.country = address.getCountry();
            this.id = address.getId();
            this.xstreetid = address.getXstreetId();
            this.type = address.getType();

            if (StringUtils.isNotBlank(address.getDoor()))
            {
                this.door = regionCache.getStdDoorNumber(address.getDoor().trim());
            }

            // With regionCache, each candidate street is standardized through the cache while it
            // is scored, and the result is stored in the RichStreet's name map.
            RichName richStreetName = getStreetSimilarName(address.getStreet(), refAddress.getStreet(), regionCache,
                    address.getRt(), languages);
            if (richStreetName != null)
            {
                // The chosen name is standardized with the reference street's route-number flag,
                // or as a route number when there is no reference street.
                this.street = this.getStandardStreet(regionCache, richStreetName, refAddress.getStreet());
            }

            RichName xRichStreetName = getStreetSimilarName(address.getXstreet(), refAddress.getXstreet(), regionCache,
                    address.getRt(), languages);
            if (xRichStreetName != null)
            {
                this.xstreet = this.getStandardStreet(regionCache, xRichStreetName, refAddress.getXstreet());
            }
            
            
            RichName city = null;
            RichName locality = null;
            RichName subLocality = null;
            RichName county = null;
            RichName neighbourhood = null;
            
            ACCountry country = address.getCountry();
            // The branch rules are the same as in the private constructor: similarity matching for
            // ZIP or the Best policy outside CN, and language and tag order otherwise.
            if (type == AddressType.ZIP
                    || (!Region.is(Region.CN) && GeocodingConfigHelper.CityCandidatePolicy.Best == GeocodingConfigHelper
                            .cityCandidatePolicyByCountry(country.getIso2Name())))
            {
                city = getAdminSimilarName(country, address.getCity(), refAddress.getCity(), languages);
                locality = getAdminSimilarName(country, address.getLocality(), refAddress.getLocality(), languages);
                subLocality = getAdminSimilarName(country, address.getSubLocality(), refAddress.getSubLocality(), languages);
                county = getAdminSimilarName(country, address.getCounty(), refAddress.getCounty(), languages);
                neighbourhood = getAdminSimilarName(country, address.getNeighbourhood(), refAddress.getNeighbourhood(),
                        languages);
            }
            else
            {
                city = getAdminName(country, address.getCity(), languages, refAddress.getCity());
                locality = getAdminName(country, address.getLocality(), languages, refAddress.getLocality());
                subLocality = getAdminName(country, address.getSubLocality(), languages, refAddress.getSubLocality());
                county = getAdminName(country, address.getCounty(), languages, refAddress.getCounty());
                neighbourhood = getAdminName(country, address.getNeighbourhood(), languages, refAddress.getNeighbourhood());
            }

           
            if (null != neighbourhood)
            {
                this.neighbourhood = getStandardAdmin(regionCache, neighbourhood);
            }
            
            if (locality != null)
            {
                this.locality = getStandardAdmin(regionCache, locality);
            }
            
            if (subLocality != null)
            {
                this.subLocality = getStandardAdmin(regionCache, subLocality);
            }
            if (city != null)
            {
                this.city = getStandardAdmin(regionCache, city);
                isPA = AddressNameAttribute.isTag(city.getAttribute(), Tag.PA);
            }

            if (county != null)
            {
                this.county = getStandardAdmin(regionCache, county);
            }

           
            RichName referenceSate = getStateName(address.getState(), languages);
            if (referenceSate != null)
            {
              
                State normalStateName = StateTypeIdentifier.getNormalizeState(address.getCountry(), referenceSate.getName());
                if (null != normalStateName)
                {
                    this.state = new NormalizeName(referenceSate.getName(), StringUtils.lowerCase(normalStateName.getName()));
                }
                else
                {
                     this.state = regionCache.getStdSate(referenceSate.getName());
                }
                // setTranslateName is called directly, so getStdSate must return an object for any
                // state text that reaches it.
                this.state.setTranslateName(getTranslateName(referenceSate));  
                
               
            }

            String postalCode = null;

            // A null RichZip returns before zipType is assigned, so zipType stays null and the
            // empty result is still standardized into a PostalCode.
            postalCode = getPostalCode(regionCache, address.getPostalCode(), refAddress, dataSources);

            this.postalcode = regionCache.getStdPostalCode(postalCode);
        }
    }

    /**
     * Delegates with a null AddressType. The ZIP branch is therefore never taken, and admin
     * matching depends only on the region and the country's city-candidate policy.
     */
    public StdAddress(RichAddress address, StdAddress refAddress, List<ACLanguage> languages,
            List<AddressDataSource> dataSources)
    {
        this(address, refAddress, languages, dataSources, null);
        
    }

    /**
     * Picks a city name from a zone-specific name list, chosen by the country's zone-type policy
     * (the KD, KA or VK_9 tag). Any other policy, a null city or an empty list returns null, so
     * callers continue with the regular name choice. The chosen list is sorted in place.
     */
    private RichName getZoneCityName(ACCountry country, RichCity richCity, List<ACLanguage> languages)
    {
        if (null == richCity)
        {
            return null;
        }
        List<RichName> names = null;
        Tag zoneTypePolicyByCountry = GeocodingConfigHelper.getZoneTypePolicyByCountry(country);
        if (zoneTypePolicyByCountry == Tag.KD)
        {
            names = richCity.getKdNames();
        }
        else if (zoneTypePolicyByCountry == Tag.KA)
        {
            names = richCity.getKaNames();
        }
        else if (zoneTypePolicyByCountry == Tag.VK_9)
        {
            names = richCity.get9Names();
        }

        if (CollectionUtils.isEmpty(names))
        {
            return null;
        }
        return getAdminDisplayName(names);

    }

    /**
     * Chooses an admin name mainly by language preference. For a city with a country, a zone name
     * wins first. Languages are then walked in order. Names in the first language, or in any
     * language when the reference is blank, are returned at once by ON-then-AN order. Otherwise
     * names from later languages are pooled and the one most similar to the reference wins. For
     * example, with [fre, eng], no French names and reference "Munich", the English names are
     * pooled and compared against "Munich".
     */
    private RichName getAdminName(ACCountry country, RichField richAdmin, List<ACLanguage> languages, Admin adminAddr)
    {
        // A null reference Admin is treated as having no original name.
        String orginalName = adminAddr == null ? null : adminAddr.getOriginalName();

        if (richAdmin == null)
        {
            return null;
        }
        
        if (richAdmin instanceof RichCity && null != country)
        {
            RichName name = getZoneCityName(country, (RichCity)richAdmin, languages);
            if (null != name)
            {
                return name;
            }
        }

        List<RichName> allNames = new ArrayList<RichName>();
        // languages must be non-null because size() is called without a check; an empty list skips
        // straight to the fallbacks.
        for (int index = 0; index < languages.size(); index++)
        {
            List<RichName> admins = richAdmin.getNames(languages.get(index).getLanguage());
            if (CollectionUtils.isEmpty(admins))
            {
                continue;
            }

            /**
             * If the most preferable language list has contant or the orginal name is blank.
             * return the most official name by List: 1. RichName (Tag: ON) 2. RichName (Tag: AN).
             */
            if (index == 0 || StringUtils.isBlank(orginalName))
            {
                return getAdminDisplayName(admins);
            }

            // Reached only for a later language with a non-blank reference, so these names are
            // compared by similarity rather than by tag order.
            allNames.addAll(admins);

            /*
             * Stop collecting when the most preferable language is English and the input is not Latin script.
             */
            if (CollectionUtils.isNotEmpty(allNames) && languages.get(0).equals(ACLanguage.ENGLISH)
                    && StringUtils.isNotBlank(orginalName) && !isLatinCharSet(orginalName))
            {
                // Without the break, every remaining language would be pooled too.
                break;
            }
        }
        // allNames is non-empty only when a later language had names and the reference name was
        // non-blank.
        if (CollectionUtils.isNotEmpty(allNames))
        {
            return getSimilarName(orginalName, allNames);
        }

        // No name exists in any preferred language, so the fallback order is the first official
        // name, then the first alternative name, then the first name of any language group.
        if (richAdmin.getOfficialNames().size() > 0)
        {
            return richAdmin.getOfficialNames().get(0);
        }

        if (richAdmin.getAlternativeNames().size() > 0)
        {
            return richAdmin.getAlternativeNames().get(0);
        }
        if (richAdmin.getNames().size() > 0)
        {
            // getNames() maps to collections of names, and whichever group its iteration yields
            // first is used, so this last fallback follows that map's order.
            Collection<RichName> names = richAdmin.getNames().values().iterator().next();
            if (CollectionUtils.isNotEmpty(names))
            {
                return names.iterator().next();
            }
        }

        return null;
    }

    /**
     * Returns true only when every detected charset is LATIN. An empty detection result, or an
     * IOException during detection, also counts as Latin. Callers use this to decide whether
     * English names may be compared with a non-Latin input.
     */
    private boolean isLatinCharSet(String sb)
    {
        try
        {
            Collection<CharsetKnowledge> charsets = CharsetDetectorKnowledge.getCharset(sb);
            for (CharsetKnowledge charset : charsets)
            {
                if (charset.getCharsetEnum() != CharsetEnum.LATIN)
                    return false;
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Chooses a street name when the reference has no street text. A numeric route type below 2
     * ("0" or "1") sets the flag that getStreetDisplayName receives as isRoute. "2", a larger
     * number, or non-numeric or blank text leaves it false. The first preferred language with
     * names decides. Failing that, the official, alternative and any-name fallbacks apply, as in
     * getAdminName.
     */
    private RichName getRgcName(RichField richStreet, String routeType, List<ACLanguage> languages)
    {
        if (richStreet == null)
            return null;

        Boolean isZero = false;

        if (StringUtils.isNotBlank(routeType) && StringUtils.isNumeric(routeType))
        {
            isZero = Integer.parseInt(routeType) < 2;
        }

        // languages must be non-null, since it is iterated without a check.
        for (ACLanguage lang : languages)
        {
            List<RichName> streets = richStreet.getNames(lang.getLanguage());
            if (CollectionUtils.isNotEmpty(streets))
            {
                return getStreetDisplayName(streets, isZero);
            }
        }

        if (richStreet.getOfficialNames().size() > 0)
        {
            return richStreet.getOfficialNames().get(0);
        }

        if (richStreet.getAlternativeNames().size() > 0)
        {
            return richStreet.getAlternativeNames().get(0);
        }

        if (richStreet.getNames().size() > 0)
        {
            Collection<RichName> names = richStreet.getNames().values().iterator().next();
            if (CollectionUtils.isNotEmpty(names))
            {
                return names.iterator().next();
            }
        }

        return null;
    }

    /**
     * CN-region choice when there is no reference text. It looks only at the first preferred
     * language, or at this.country's first language when none is given. The first ON-tagged and
     * first RN-tagged names are copied. When both exist, the RN text is prefixed to the ON text:
     * always when isFordCN holds, otherwise only when the ON text does not already contain the RN
     * text. For example, RN "A1" with ON "B Rd" gives "A1/B Rd", while ON "A1 B Rd" is kept
     * unchanged.
     */
    private RichName getCNRgcName(RichField richStreet, String routeType, List<ACLanguage> languages)
    {
        if (richStreet == null)
            return null;

        ACLanguage lang = null;
        if (CollectionUtils.isNotEmpty(languages))
        {
            lang = languages.get(0);
        }
        else
        {
            lang = country.getLanguages().get(0);
        }
        List<RichName> streets = richStreet.getNames(lang.getLanguage());
        // Without names in that language it returns null at once. The getRgcName fallback at the
        // end is reached only when names exist but none is tagged ON or RN.
        if(CollectionUtils.isEmpty(streets)){
        	return null;
        }
        RichName rn = null;
        RichName on = null;

        
        for (RichName richName : streets)
        {
            // Only the first ON and the first RN in list order are kept; later ones are skipped. A
            // name tagged both is taken as ON.
            if (richName.isTag(Tag.ON) && null == on)
            {
                on = new RichName(richName);
            }
            else if (richName.isTag(Tag.RN) && null == rn)
            {
                rn = new RichName(richName);
            }
            else
            {
                continue;
            }
        }
        
        if (null != on)
        {
            if (null != rn)
            {
                if (QueryIdentifierHelper.isFordCN())
                {
                    /*
                     * FC should always display RN + ON
                     */
                    on.setName(rn.getName() + CN_RGC_CONJUCTION + on.getName());
                }
                else
                {
                    /*
                     * Use ON only when RN contained in ON
                     */
                    if (!on.getName().contains(rn.getName()))
                    {
                        on.setName(rn.getName() + CN_RGC_CONJUCTION + on.getName());
                    }
                }
            }

            // setName was applied to the new RichName built from the stored one, and that new
            // object is returned.
            return on;
        }
        else if (null != rn)
        {
            return rn;
        }
        
        
        
        return this.getRgcName(richStreet, routeType, languages);
    }

    /**
     * Sorts the given list in place so ON-tagged names come first, then AN-tagged names, then the
     * rest, and returns the head. Collections.sort is stable, so names of equal rank keep their
     * stored order. The list must be non-empty and modifiable.
     */
    private RichName getAdminDisplayName(List<RichName> list)
    {
        class ComaratorONANRN implements Comparator<RichName>
        {
            public int compare(RichName name1, RichName name2)
            {
                // A name tagged both ON and AN ranks as ON, because ON is tested first.
                if (AddressNameAttribute.isTag(name1.getAttribute(), Tag.ON))
                {
                    if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.ON))
                    {
                        return 0;
                    }
                    return -1;
                }
                else if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.ON))
                {
                    return 1;
                }
                else if (AddressNameAttribute.isTag(name1.getAttribute(), Tag.AN))
                {
                    if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.AN))
                    {
                        return 0;
                    }
                    return -1;
                }
                else if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.AN))
                {
                    return 1;
                }
                else
                {
                    return 0;
                }

            }
        }

        Collections.sort(list, new ComaratorONANRN());
        return list.get(0);
    }

    /**
     * Sorts the list in place and returns its head. In the ANZ, CN, TW or KR region, or when
     * isRoute is false, the order is ON, then RN, then the rest. Otherwise RN ranks before ON. For
     * example, outside those regions with isRoute true, the list [ON "X", RN "Y"] yields "Y". The
     * sort is stable, and the list must be non-empty.
     */
    private RichName getStreetDisplayName(List<RichName> list, Boolean isRoute)
    {
        if (Region.is(Region.ANZ) || Region.is(Region.CN) || Region.is(Region.TW) || Region.is(Region.KR) || !isRoute)
        {
            class ComaratorONRNAN implements Comparator<RichName>
            {
                public int compare(RichName name1, RichName name2)
                {
                    if (AddressNameAttribute.isTag(name1.getAttribute(), Tag.ON))
                    {
                        if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.ON))
                        {
                            return 0;
                        }
                        return -1;
                    }
                    else if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.ON))
                    {
                        return 1;
                    }
                    else if (AddressNameAttribute.isTag(name1.getAttribute(), Tag.RN))
                    {
                        if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.RN))
                        {
                            return 0;
                        }
                        return -1;
                    }
                    else if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.RN))
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }

                }
            }
            Collections.sort(list, new ComaratorONRNAN());
            return list.get(0);

        }
        else
        {
            class ComaratorRNONAN implements Comparator<RichName>
            {
                public int compare(RichName name1, RichName name2)
                {
                    if (AddressNameAttribute.isTag(name1.getAttribute(), Tag.RN))
                    {
                        if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.RN))
                        {
                            return 0;
                        }
                        return -1;
                    }
                    else if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.RN))
                    {
                        return 1;
                    }
                    else if (AddressNameAttribute.isTag(name1.getAttribute(), Tag.ON))
                    {
                        if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.ON))
                        {
                            return 0;
                        }
                        return -1;
                    }
                    else if (AddressNameAttribute.isTag(name2.getAttribute(), Tag.ON))
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }

                }

            }
            Collections.sort(list, new ComaratorRNONAN());
            return list.get(0);
        }

    }

    /**
     * Treats a synonym as an abbreviation only in the EU region and only when every character is
     * upper-case. For example, "NRW" passes, while "Nrw" and "A1" fail, because a digit is not
     * upper-case.
     */
    private boolean checkAbbr(String abbr)
    {
        if (!Region.is(Region.EU))
        {
            return false;
        }
        for (int i = 0; i < abbr.length(); i++)
        {
            if (!Character.isUpperCase(abbr.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers an abbreviation: the state's own abbreviations, or, when it has none, the synonyms
     * that pass checkAbbr. With languages given, an abbreviation is used only if at least one of
     * them has the first language's ISO 639-2/B code. With an empty language list, any
     * abbreviation is used. Otherwise the method falls back to getAdminName with no country and no
     * reference.
     */
    private RichName getStateName(RichState richState, List<ACLanguage> languages)
    {
        if (richState == null)
            return null;

        List<RichName> abbrs = new ArrayList<RichName>();
        abbrs.addAll(richState.getAbbr());

        if (abbrs.isEmpty())
        {
            List<RichName> nameAbbrs = richState.getSyno();
            for (RichName name : nameAbbrs)
            {
                if (checkAbbr(name.getName()))
                {
                    abbrs.add(name);
                }
            }

        }
        
        if (!languages.isEmpty())
        {       
            String language = languages.get(0).getLanguage();
            
            if(abbrs.size() > 0)
            {
                List<RichName> sameLangAbbr = new ArrayList<RichName>();
                
                for (RichName abbr : abbrs)
                {
                    // The ISO 639-2/B code of the first language is compared to each
                    // abbreviation's language, ignoring case, so each abbreviation must report a
                    // non-null language.
                    String lang = LanguageCode.getISO6392BLanguageCode(language);
                    if (abbr.getLanguage().equalsIgnoreCase(lang))
                    {
                        sameLangAbbr.add(abbr);
                    }
                }

                if (!CollectionUtils.isEmpty(sameLangAbbr))
                {

                    // sameLangAbbr only decides whether an abbreviation is used. The shortest is
                    // still taken from every abbreviation, whatever its language.
                    RichName name = this.getShortestAbbrName(abbrs);
                    if (null != name)
                        return name;
                }
            }
            // A null country skips zone names, and a null reference makes getAdminName return from
            // the first language that has names.
            return getAdminName(null, richState, languages, null);            
        }
        else 
        {
            if (abbrs.size() > 0)
            {
                RichName name = this.getShortestAbbrName(abbrs);
                if (null != name)
                    return name;
            }
            return getAdminName(null, richState, languages, null);

        }      

    }

    /**
     * Returns the first name of minimal length; the strict comparison keeps the earliest name on
     * ties. For example, ["CA", "Cal", "NY"] gives "CA". A null or empty list gives null.
     */
    private RichName getShortestAbbrName(List<RichName> abbrName)
    {
        if (CollectionUtils.isEmpty(abbrName))
            return null;
        else
        {
            RichName out = abbrName.get(0);
            for (int i = 1; i < abbrName.size(); i++)
            {
                if (abbrName.get(i).getName().length() < out.getName().length())
                {
                    out = abbrName.get(i);
                }
            }
            return out;
        }
    }

    private RichName getAdminSimilarName(ACCountry country, RichField richAdmin, NormalizeName adminAddr, List<ACLanguage> languages)
    {
        /*
         *  Without a reference name, a city's zone name takes precedence.
         */
        if (country != null && adminAddr == null && richAdmin instanceof RichCity)
        {
            // A reference city of any kind skips this step, so zone names are considered only when
            // there is nothing to compare against.
            RichName name = getZoneCityName(country, (RichCity)richAdmin, languages);
            if (null != name)
            {
                return name;
            }
        }
        
        // A null reference is passed on as blank text, so the string overload takes its
        // no-reference path.
        if (adminAddr == null)
            return getAdminSimilarName(country, richAdmin, "", languages);
        else
            return getAdminSimilarName(country, richAdmin, adminAddr.getOriginalName(), languages);
    }

    /**
     * With a blank reference, this falls back to getAdminName, which returns the first language
     * that has names, in tag order. Otherwise candidates come from getNameByLanguages and the most
     * similar one is returned. With no candidates in any preferred language it returns null, with
     * no official-name fallback.
     */
    private RichName getAdminSimilarName(ACCountry country, RichField richAdmin, String adminAddr, List<ACLanguage> languages)
    {
        if (richAdmin == null)
            return null;

        if (StringUtils.isBlank(adminAddr))
        {
            return getAdminName(country, richAdmin, languages, null);
        }

        List<RichName> list = this.getNameByLanguages(richAdmin, languages, adminAddr);
        if (CollectionUtils.isEmpty(list)) return null;


        return getSimilarName(adminAddr, list);
    }

    /**
     * Scores each candidate's lower-cased name, and each of its translations, against the
     * lower-cased input and returns the best candidate. Translations whose code is PYN go through
     * PYNHelper.getSZM first. A score of exactly 1.0 returns at once. For example, input "main st"
     * scores about 0.636 against "main street" (4 edits over 11) and 1.0 against "main st", so the
     * latter is returned. An empty list gives null. adminAddr must be non-null.
     */
    private RichName getSimilarName(String adminAddr, List<RichName> list)
    {
        String adminStr = adminAddr.toLowerCase(Locale.ROOT);
        // Starting below zero means the first candidate always becomes the best, even at
        // similarity 0.
        float max = -1;
        RichName maxJaroScoreRichName = null;
        for (RichName richName : list)
        {
            String streetStr = richName.getName().toLowerCase(Locale.ROOT);

            float score = sd.getDistance(streetStr, adminStr);

            if (Float.compare(score, 1.0f) == 0)
            {
                return richName;
            }
            
            // The strict comparison keeps the earliest candidate among equal top scores.
            if (Float.compare(score, max) > 0)
            {
                maxJaroScoreRichName = richName;
                max = score;
            }

            if (CollectionUtils.isNotEmpty(richName.getTransNames()))
            {
                Iterator<TransName> i = richName.getTransNames().iterator();
                while (i.hasNext())
                {
                    TransName obj = i.next();
                    String transLangName = obj.getName();

                    if (obj.getTransLanCode() == TransLangCode.PYN.ordinal())
                    {
                        transLangName = PYNHelper.getSZM(transLangName);
                    }

                    float transScore = sd.getDistance(transLangName.toLowerCase(Locale.ROOT), adminStr);
                    if (Float.compare(transScore, 1.0f) == 0)
                    {
                        return richName;
                    }

                    // Translation scores compete against the same maximum as name scores, so a
                    // close translation can make its candidate win.
                    if (transScore > max)
                    {
                        maxJaroScoreRichName = richName;
                        max = transScore;
                    }
                }
            }
        }

        return maxJaroScoreRichName;
    }
    
    /**
     * Collects names over the preferred languages in order, skipping repeated languages. After a
     * language adds names, collection stops if the first language had names, which then means only
     * its names are returned. It also stops if the first language is English and the input is not
     * Latin script. Otherwise every language is pooled. For example, with [ger, eng], no German
     * names and input "Hauptstrasse", both languages are read and the English names are returned.
     */
    private List<RichName> getNameByLanguages(RichField richStreet, List<ACLanguage> languages, String street)
    {
    	//1.get Street names of all languages;
    	List<RichName> names = new ArrayList<RichName>();
    	List<ACLanguage> checkedLanguages = new ArrayList<ACLanguage>();
    	boolean mostPreferableLanguageHasContent = true;
    	for (int i = 0; i < languages.size(); i++)
        {
            if(!checkedLanguages.contains(languages.get(i)))
            {
                checkedLanguages.add(languages.get(i));
        	
                // Look names up by ISO 639-2/B code, falling back to the raw language code
                String languageCode = LanguageCode.getISO6392BLanguageCode(languages.get(i).getLanguage());
                if(languageCode == null)
                {
                	languageCode = languages.get(i).getLanguage();
                }
            
                List<RichName> addressList = richStreet.getNames(languageCode);
        
                if (CollectionUtils.isNotEmpty(addressList))
                {
                	names.addAll(addressList);
                }
            
                // Only the first pass can clear the flag. Once cleared, only the English rule can
                // stop collection early.
                if (i == 0 && CollectionUtils.isEmpty(addressList))
                {
                    mostPreferableLanguageHasContent = false;
                }	
                // Stop once names are found and either the first language had names
                // or the first language is English and the input is not Latin script
                if((mostPreferableLanguageHasContent || (languages.get(0).equals(ACLanguage.ENGLISH) && StringUtils.isNotBlank(street) && !isLatinCharSet(street)))
        		&& CollectionUtils.isNotEmpty(names)) break;
            }
        }
        
    	// The result may be empty but is never null.
    	return names;
    }

    /**
     * Picks the candidate street name that best matches the reference Street. Without reference
     * text, it uses getCNRgcName in the CN region and getRgcName elsewhere. With reference text,
     * the official names are compared when no preferred-language names exist. Next, in CN,
     * filterBestRichName decides if it finds a name, and for route-number streets
     * filterRouteNumberName decides if it finds one. Otherwise every candidate is converted and
     * scored. richStreet must be a RichStreet in that last case, because it is cast.
     */
    public RichName getStreetSimilarName(RichField richStreet, Street street, String routeType, List<ACLanguage> languages)
    {
    	String streetStr = "";
    	if(null != street)
    	{
    		streetStr = street.getOriginalName();
    	}

    	if (richStreet == null)
    		return null;

    	if (StringUtils.isBlank(streetStr))
    	{
    		if (Region.is(Region.CN))
    			return getCNRgcName(richStreet, routeType, languages);
    		else
    			return getRgcName(richStreet, routeType, languages);
    	}

    	float max = -1;
    	RichName maxJaroScoreRichName = null;
    	//1.get Street names of all languages;
    	List<RichName> names = getNameByLanguages(richStreet, languages, streetStr);
    	// street is non-null here, because a null street gives blank text and returned above.
    	if (names.isEmpty())
            return this.getSimilarName(street.toCompareString().toLowerCase(Locale.ROOT), richStreet.getOfficialNames());

        if (Region.is(Region.CN))
        {
            RichName referenceName = this.filterBestRichName(street, names);
            if (null != referenceName)
            {
                return referenceName;
            }
        }

    	//2.get the most similar name
        if (street.isRouteNumber())
        {
            // get the best name by minor original name
            RichName routeName = this.filterRouteNumberName(street, names);
            if (null != routeName)
            {
                return routeName;
            }
        }

        String comparisonString = street.toCompareString().toLowerCase(Locale.ROOT);
    	Iterator<RichName> i = names.iterator();

    	
        while (i.hasNext())
        {
            RichName rName = i.next();

            // Each scored candidate's converted Street is stored in the RichStreet's map, keyed by
            // the candidate, including the one that ends the loop early.
            Street std = this.convertToStreet(street, rName);
            ((RichStreet)richStreet).getRichNameStreetMap().put(rName, std);

            float score1 = sd.getDistance(std.toCompareString(), comparisonString);
            float score2 = sd.getDistance(std.getOriginalName().toLowerCase(Locale.ROOT), street.getOriginalName().toLowerCase(
                    Locale.ROOT));
            // The score is the better of the compare-form similarity and the original-text
            // similarity.
            float score = Math.max(score1, score2);

            // CN: boost names that end with the input
            if (Region.is(Region.CN) && std.toCompareString().endsWith(comparisonString))
            {
                // Halves the gap to 1.0 when the candidate's compare form ends with the input. For
                // example, 0.6 becomes 0.8, and 1.0 stays 1.0.
                score = (1.0f + score) / 2;
            }

            // An early return needs both a perfect score and equal original text ignoring case. A
            // perfect score reached only through the compare form or the boost keeps the scan
            // going.
            if (Float.compare(score, 1.0f) == 0 && std.getOriginalName().equalsIgnoreCase(street.getOriginalName()))
            {
                return rName;
            }

            if (Float.compare(score, max) > 0)
            {
                maxJaroScoreRichName = rName;
                max = score;
            }

            if (CollectionUtils.isNotEmpty(rName.getTransNames()))
            {
                Iterator<TransName> iter = rName.getTransNames().iterator();
                while (iter.hasNext())
                {
                    TransName obj = iter.next();
                    String transLangName = obj.getName();

                    if (obj.getTransLanCode() == TransLangCode.PYN.ordinal())
                    {
                        transLangName = PYNHelper.getSZM(transLangName);
                    }

                    // Translations are compared with the raw reference text rather than its
                    // compare form, and a perfect translation score returns at once.
                    float transScore = sd.getDistance(transLangName.toLowerCase(Locale.ROOT), streetStr.toLowerCase(Locale.ROOT));
                    if (Float.compare(transScore, 1.0f) == 0)
                    {
                        return rName;
                    }

                    if (transScore > max)
                    {
                        maxJaroScoreRichName = rName;
                        max = transScore;
                    }
                }
            }
    	}

    	return maxJaroScoreRichName;
    }

    /**
     * Same decision path as the overload above, but candidates are standardized through
     * regionCache with the reference's route-number flag instead of the plain conversion. Their
     * compare forms therefore follow the cache's standardization. richStreet must again be a
     * RichStreet when reference text is present.
     */
    public RichName getStreetSimilarName(RichField richStreet, Street street, RegionStdCache regionCache, String routeType, List<ACLanguage> languages)
    {
    	String streetStr = "";
    	if(null != street)
    	{
    		streetStr = street.getOriginalName();
    	}

    	if (richStreet == null)
    		return null;

    	if (StringUtils.isBlank(streetStr))
    	{
    		if (Region.is(Region.CN))
    			return getCNRgcName(richStreet, routeType, languages);
    		else
    			return getRgcName(richStreet, routeType, languages);
    	}

    	float max = -1;
    	RichName maxJaroScoreRichName = null;
    	//1.get Street names of all languages;
    	List<RichName> names =  getNameByLanguages(richStreet, languages, streetStr);
    	// With no preferred-language names, the official names are compared with the reference's
    	// compare form, without going through the cache.
    	if (names.isEmpty())
    		return this.getSimilarName(street.toCompareString().toLowerCase(Locale.ROOT), richStreet.getOfficialNames());

        if (Region.is(Region.CN))
        {
            RichName referenceName = this.filterBestRichName(street, names, regionCache);
            if (null != referenceName)
            {
                return referenceName;
            }
        }

    	//2.get the most similar name
        if (street.isRouteNumber())
        {
            // get the best name by minor original name
            RichName routeName = this.filterRouteNumberName(street, names, regionCache);
            if (null != routeName)
            {
                return routeName;
            }
        }

    	String comparisonString = street.toCompareString().toLowerCase(Locale.ROOT);
    	Iterator<RichName> i = names.iterator();

    	
        while (i.hasNext())
        {
            RichName rName = i.next();
            // The reference street's route-number flag is passed, so candidates are standardized
            // the same way the reference was judged.
            Street std = regionCache.getStdStreet(rName.getName(), street.isRouteNumber());
            ((RichStreet)richStreet).getRichNameStreetMap().put(rName, std);

            float score1 = sd.getDistance(std.toCompareString(), comparisonString);
            float score2 = sd.getDistance(std.getOriginalName().toLowerCase(Locale.ROOT), street.getOriginalName().toLowerCase(
                    Locale.ROOT));
            float score = Math.max(score1, score2);

            // CN: boost names that end with the input
            if (Region.is(Region.CN) && std.toCompareString().endsWith(comparisonString))
            {
                // Same end-match boost as the overload without a cache, applied to the
                // cache-standardized compare form.
                score = (1.0f + score) / 2;
            }

            if (Float.compare(score, 1.0f) == 0 && std.getOriginalName().equalsIgnoreCase(street.getOriginalName()))
            {
                return rName;
            }

            if (Float.compare(score, max) > 0)
            {
                maxJaroScoreRichName = rName;
                max = score;
            }

            if (CollectionUtils.isNotEmpty(rName.getTransNames()))
            {
                Iterator<TransName> iter = rName.getTransNames().iterator();
                while (iter.hasNext())
                {
                    TransName obj = iter.next();
                    String transLangName = obj.getName();

                    if (obj.getTransLanCode() == TransLangCode.PYN.ordinal())
                    {
                        transLangName = PYNHelper.getSZM(transLangName);
                    }

                    float transScore = sd.getDistance(transLangName.toLowerCase(Locale.ROOT), streetStr.toLowerCase(Locale.ROOT));
                    if (Float.compare(transScore, 1.0f) == 0)
                    {
                        return rName;
                    }

                    if (transScore > max)
                    {
                        maxJaroScoreRichName = rName;
                        max = transScore;
                    }
                }
            }
    	}

    	return maxJaroScoreRichName;
    }

    /**
     * Considers only candidates whose type-ignoring compare form matches the reference exactly
     * (similarity 1.0) and where both minor original names are non-empty. Among these it returns
     * the candidate whose minor original name is most similar to the reference's; for example,
     * scores 0.5 and 0.8 select the 0.8 candidate. Ties keep the earliest, and no qualifying
     * candidate gives null, so the caller falls back to general scoring.
     */
    private RichName filterRouteNumberName(Street street, List<RichName> names)
    {
        float routeMax = -1;
        RichName routeJaroScoreRichName = null;
        for (RichName rName : names)
        {
            Street std = this.convertToStreet(street, rName);
            if (StringUtils.isNotEmpty(street.getMinorOriginalName()) && StringUtils.isNotEmpty(std.getMinorOriginalName()))
            {
                float routeScore = sd.getDistance(std.getMinorOriginalName(), street.getMinorOriginalName());
                
                // Candidates with only a minor-name score of 0 never win, because the comparison
                // against a starting value of -1 is strict and any 0 still exceeds it; only the
                // first 0 is kept.
                if (Float.compare(sd.getDistance(std.toCompareStringIgnoreType(), street.toCompareStringIgnoreType()), 1.0f) == 0
                        && Float.compare(routeScore, routeMax) > 0)
                {
                    routeMax = routeScore;
                    routeJaroScoreRichName = rName;
                }  
            }
        }
        return routeJaroScoreRichName;
    }

    /**
     * Builds a Street straight from the candidate's name, with no standardization. It holds the
     * original text, its lower-case form and the RN tag as the last flag, and translations are
     * attached only in CN.
     */
    private Street convertToStreet(Street orgStreet, RichName rName)
    {
        Street t =
                new Street(rName.getName(), rName.getName().toLowerCase(Locale.ROOT), "", "", "", "", "", rName
                        .isTag(Tag.RN));
        t.setTranslateName(getTranslateName(rName));
        return t;

    }
    
    /**
     * Builds an Admin from the candidate's name and lower-case form, with translations attached in
     * CN only.
     */
    private Admin convertToAdmin(RichName rName)
    {
        Admin t =
                new Admin(rName.getName(), rName.getName().toLowerCase(Locale.ROOT), "", "", "");
        
        t.setTranslateName(getTranslateName(rName));
        return t;
        
    }  
    
    /**
     * Used for the state when StateTypeIdentifier does not recognize the chosen name.
     */
    private NormalizeName convertToNormalizeName(RichName rName)
    {
    	NormalizeName t =
                new NormalizeName(rName.getName(), rName.getName().toLowerCase(Locale.ROOT));
        
        t.setTranslateName(getTranslateName(rName));
        return t;
        
    }
    
    /**
     * Same filter as the overload above, with candidates standardized through regionCache using
     * the reference's route-number flag.
     */
    private RichName filterRouteNumberName(Street street, List<RichName> names, RegionStdCache regionCache)
    {
        float routeMax = -1;
        RichName routeJaroScoreRichName = null;
        for (RichName rName : names)
        {
            Street std = regionCache.getStdStreet(rName.getName(), street.isRouteNumber());
            if (StringUtils.isNotEmpty(street.getMinorOriginalName()) && StringUtils.isNotEmpty(std.getMinorOriginalName()))
            {
                float routeScore = sd.getDistance(std.getMinorOriginalName(), street.getMinorOriginalName());
                if (Float.compare(sd.getDistance(std.toCompareStringIgnoreType(), street.toCompareStringIgnoreType()), 1.0f) == 0
                        && Float.compare(routeScore, routeMax) > 0)
                {
                    routeMax = routeScore;
                    routeJaroScoreRichName = rName;
                }
            }
        }
        return routeJaroScoreRichName;
    }

    /**
     * If the address has the long substring same with the ON name, we will choose it.
     * As well if it has the long substring same the transliteration name, choose it. 
     */
    public RichName filterBestRichName(Street street, List<RichName> names)
    {
        // Splits candidates into those whose original text shares at least one character run with
        // the reference body and those that share none. Each group keeps its highest similarity
        // score, and the sharing group wins whenever it has a member.
        String body = street.getBody().toLowerCase(Locale.ROOT);
        String comparisonString = street.toCompareString().toLowerCase(Locale.ROOT);
        // Tracks the best similarity score and its candidate. The starting value is 0 and the
        // comparison is strict, so candidates scoring 0 are never kept and an all-zero group
        // yields null.
        class RichNameCounter
        {
            float maxLongestSubString = 0; 
            
            RichName longestSubstringRichName = null;
            
            void updateBestRichName(float longSubstringLen, RichName poi)
            {
                if (Float.compare(longSubstringLen, maxLongestSubString) > 0)
                {
                    maxLongestSubString = longSubstringLen;
                    longestSubstringRichName = poi;
                }
            }
            
            RichName getBestRichName()
            {
                return longestSubstringRichName;
            }
        }
        
        RichNameCounter hasSubstringCounter = new RichNameCounter();
        RichNameCounter allNotSubstrings = new RichNameCounter();
            
        for (RichName name : names)
        {
            Street std = this.convertToStreet(street, name);

            float score1 = sd.getDistance(std.toCompareString(), comparisonString);
            float score2 = sd.getDistance(std.getOriginalName().toLowerCase(Locale.ROOT), street.getOriginalName().toLowerCase(
                    Locale.ROOT));
            float score = Math.max(score1, score2);           
            
            // Only whether the length is zero matters. For example, body "abc" and name "xbz"
            // share "b", length 1, so the candidate goes to the sharing group.
            int onNameLongestSubstringLength = this.longSubString(body, std.getOriginalName().toLowerCase(Locale.ROOT));
            
            if (0 == onNameLongestSubstringLength)
            {
                allNotSubstrings.updateBestRichName(score, name);
            }
            else
            {
                hasSubstringCounter.updateBestRichName(score, name);
            }
            
            if (CollectionUtils.isNotEmpty(name.getTransNames()))
            {
                for (TransName obj : name.getTransNames())
                {                   
                    // Unlike getSimilarName, every translation is passed through PYNHelper.getSZM
                    // here, whatever its code.
                    String transLangName = PYNHelper.getSZM(obj.getName()).toLowerCase(Locale.ROOT);
                 
                    float transScore = sd.getDistance(street.getOriginalName().toLowerCase(Locale.ROOT), transLangName);

                    // Translations are checked only until the first one that beats the name's own
                    // score. That score then enters the sharing group even if the name shares no
                    // text with the body.
                    if (Float.compare(transScore, score) > 0)
                    {                   
                        hasSubstringCounter.updateBestRichName(transScore, name);
                        break;
                    }                    
                }
            }  
            
           
        }
        
        // Returns null when neither group kept a candidate, and the caller then goes on to general
        // scoring.
        return (hasSubstringCounter.getBestRichName() != null? hasSubstringCounter.getBestRichName():allNotSubstrings.getBestRichName()) ;
    }

    /**
     * Same grouping as the overload above, but each candidate is standardized through regionCache
     * with the reference's route-number flag before scoring and the substring test.
     */
    public RichName filterBestRichName(Street street, List<RichName> names, RegionStdCache regionCache)
    {
        String body = street.getBody().toLowerCase(Locale.ROOT);
        String comparisonString = street.toCompareString().toLowerCase(Locale.ROOT);
        class RichNameCounter
        {
            float maxLongestSubString = 0;
            
            RichName longestSubstringRichName = null;

            void updateBestRichName(float longSubstringLen, RichName poi)
            {
                if (Float.compare(longSubstringLen, maxLongestSubString) > 0)
                {
                    maxLongestSubString = longSubstringLen;
                    longestSubstringRichName = poi;
                }
            }

            RichName getBestRichName()
            {
                return longestSubstringRichName;
            }
        }

        RichNameCounter hasSubstringCounter = new RichNameCounter();
        RichNameCounter allNotSubstrings = new RichNameCounter();

        for (RichName name : names)
        {
            Street std = regionCache.getStdStreet(name.getName(), street.isRouteNumber());

            float score1 = sd.getDistance(std.toCompareString(), comparisonString);
            float score2 = sd.getDistance(std.getOriginalName().toLowerCase(Locale.ROOT), street.getOriginalName().toLowerCase(
                    Locale.ROOT));
            float score = Math.max(score1, score2);           
            // Here the substring test uses the cache-standardized original text of the candidate.
            int onNameLongestSubstringLength = this.longSubString(body, std.getOriginalName().toLowerCase(Locale.ROOT));
            
            if (0 == onNameLongestSubstringLength)
            {
                allNotSubstrings.updateBestRichName(score, name);
            }
            else
            {
                hasSubstringCounter.updateBestRichName(score, name);
            }
            
            if (CollectionUtils.isNotEmpty(name.getTransNames()))
            {
                for (TransName obj : name.getTransNames())
                {                   
                    String transLangName = PYNHelper.getSZM(obj.getName()).toLowerCase(Locale.ROOT);
                 
                    float transScore = sd.getDistance(street.getOriginalName().toLowerCase(Locale.ROOT), transLangName);

                    if (Float.compare(transScore, score) > 0)
                    {                   
                        hasSubstringCounter.updateBestRichName(transScore, name);
                        break;
                    }                    
                }
            }  
         
        }

        // The sharing group wins when it is non-empty; a null result sends the caller to general
        // scoring.
        return (hasSubstringCounter.getBestRichName() != null? hasSubstringCounter.getBestRichName():allNotSubstrings.getBestRichName()) ;
    }
    
    /**
     * Returns the length of the longest common substring, found by dynamic programming.
     * table[i][j] holds the length of the common run ending at s1[i] and s2[j]. For example,
     * "road" and "broad" give 4. A null or empty input gives 0. Memory grows with the product of
     * the two lengths.
     */
    private int longSubString(String s1, String s2)
    {
        if (null == s1 || null == s2 || s1.length() == 0 || s2.length() == 0)
        {
            return 0;
        }

        int maxLen = 0;
        int fstrlen = s1.length();
        int secstrlen = s2.length();
        int[][] table = new int[fstrlen][secstrlen];

        for (int i = 0; i < fstrlen; i++)
        {
            for (int j = 0; j < secstrlen; j++)
            {
                if (s1.charAt(i) == s2.charAt(j))
                {
                    if (i == 0 || j == 0)
                    {
                        table[i][j] = 1;
                    }
                    else
                    {
                        // Extends the run that ended one character earlier in both strings. A
                        // mismatch leaves the cell at 0, which breaks the run.
                        table[i][j] = table[i - 1][j - 1] + 1;
                    }
                    if (table[i][j] > maxLen)
                    {
                        maxLen = table[i][j];
                    }
                }
            }
        }
        return maxLen;
    }

    /**
     * Chooses the postal-code text without a cache. Rich codes from the enabled data sources are
     * gathered: rich codes first, then rich-lat codes. With exactly one code, the upper-cased
     * reference is returned if it shares that code's prefix; otherwise the rich code is returned.
     * With several codes and a non-blank reference, they are scanned in list order. Otherwise the
     * result is the first plain zip, or an empty string when there is none. A null dataSources
     * means no rich codes.
     */
    private String getPostalCode(RichZip richZip, StdAddress refAddress, List<AddressDataSource> dataSources)
    {
        if (richZip == null)
            return "";
        // The first plain zip is the default result when no rich code is chosen.
        String adminCode = CollectionUtils.isNotEmpty(richZip.getZips()) ? richZip.getZips().get(0) : "";

        String postalCode = refAddress.getPostalcode() == null ? "" : refAddress.getPostalcode().getOriginalName();

        List<String> rightCode = new ArrayList<String>();

        /*
         * Collect the rich postal codes of the enabled data sources.
         */
        if (null != dataSources)
        {
            if (dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE))
            {
                if (CollectionUtils.isNotEmpty(richZip.getRichZips()))
                {
                    rightCode.addAll(richZip.getRichZips());
                }
            }
            if (dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
            {
                if (CollectionUtils.isNotEmpty(richZip.getRichZipLats()))
                {
                    rightCode.addAll(richZip.getRichZipLats());
                }
            }
        }

        /*
         * Prefer a rich postal code that matches or shares the prefix of the reference postal code.
         */
        if (CollectionUtils.isNotEmpty(rightCode))
        {
            if (rightCode.size() == 1)
            {
                if (StringUtils.isNotEmpty(postalCode) && this.isSimilarPostalCode(rightCode.get(0), postalCode))
                {
                    return postalCode.toUpperCase(Locale.ROOT);
                }
                return rightCode.get(0);
            }
            else if (StringUtils.isNotBlank(postalCode))
            {
                String pCode = StringHelper.cleanUp(postalCode);
                // Removes every space and hyphen, so "ab1 2cd" and "AB1-2CD" become equal ignoring
                // case.
                pCode = pCode.replaceAll(" |-", "");
                for (String rich : rightCode)
                {
                    // An exact match returns the rich code as stored, keeping its own spacing and
                    // case.
                    if (rich.replaceAll(" |-", "").equalsIgnoreCase(pCode))
                    {
                        return rich;
                    }

                    // Checked per code after the equality test, so an earlier code that only
                    // shares the prefix wins over a later code that matches exactly.
                    if (StringUtils.isNotEmpty(postalCode) && this.isSimilarPostalCode(rich, postalCode))
                    {
                        return postalCode.toUpperCase(Locale.ROOT);
                    }
                }
            }
        }

        return adminCode;
    }

    /**
     * Works like the overload above, with these differences. It uses sets, so a code present in
     * both sources counts once. Codes are standardized through regionCache for the prefix test. It
     * records in zipType which index field the result came from. With several codes, all rich
     * codes are checked before any rich-lat code, but order within a set is not insertion order.
     */
    private String getPostalCode(RegionStdCache regionCache, RichZip richZip, StdAddress refAddress,
            List<AddressDataSource> dataSources)
    {
        if (richZip == null)
            return "";
        String adminCode = CollectionUtils.isNotEmpty(richZip.getZips()) ? richZip.getZips().get(0) : "";

        String postalCode = refAddress.getPostalcode() == null ? "" : refAddress.getPostalcode().getOriginalName();

        Set<String> rightCode = new HashSet<String>();
        Set<String> richOnlyPostalCode = new HashSet<String>();
        Set<String> richOnlyPostalCodeLat = new HashSet<String>();
        // Reset on every call, so an earlier call's choice never leaks into this one. It stays the
        // plain postal-code field unless a rich code is matched.
        zipType = AddressSchema.STR_TYPE_POSTALCODE.getField();
        /*
         * Collect the rich postal codes of the enabled data sources.
         */
        if (null != dataSources)
        {
            if (dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE))
            {
                if (CollectionUtils.isNotEmpty(richZip.getRichZips()))
                {
                    rightCode.addAll(richZip.getRichZips());
                    richOnlyPostalCode.addAll(richZip.getRichZips());
                }
            }
            if (dataSources.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
            {
                if (CollectionUtils.isNotEmpty(richZip.getRichZipLats()))
                {
                    rightCode.addAll(richZip.getRichZipLats());
                    richOnlyPostalCodeLat.addAll(richZip.getRichZipLats());
                }
            }
        }

        /*
         * Prefer a rich postal code that matches or shares the prefix of the reference postal code.
         */
        if (rightCode.size() == 1)
        {
            // With a single distinct code, that code is returned. zipType changes to a rich field
            // only when the reference shares its prefix, and the reference is then returned
            // upper-cased.
            String zipCode = "";
            // A code found in both sources is treated as rich, because the rich set is tested
            // first.
            if(CollectionUtils.isNotEmpty(richOnlyPostalCode)){
                zipCode = richOnlyPostalCode.iterator().next();
                if (StringUtils.isNotEmpty(postalCode) && this.isSimilarPostalCode(regionCache, zipCode, postalCode))
                {
                    zipType = AddressSchema.STR_INDEXED_RICH_POSTALCODE.getField();
                   zipCode = postalCode.toUpperCase(Locale.ROOT);
                }
            }else{
                zipCode = richOnlyPostalCodeLat.iterator().next();
                if (StringUtils.isNotEmpty(postalCode) && this.isSimilarPostalCode(regionCache, zipCode, postalCode))
                {
                    zipType = AddressSchema.STR_INDEXED_RICH_POSTALCODE_LAT.getField();
                    zipCode = postalCode.toUpperCase(Locale.ROOT);
                }
            }
            return zipCode;
        }
        else if (StringUtils.isNotEmpty(postalCode))
        {
            String pCode = StringHelper.cleanUp(postalCode);
            pCode = pCode.replaceAll(" |-", "");
            boolean found = false;
            String postalCodeStr = "";
            
            //Step1:Get the postal code from the rich postal code first;
            for (String rich : richOnlyPostalCode)
            {
                // An exact match returns the stored rich code, while a prefix match returns the
                // upper-cased reference; either ends the scan.
                if (rich.replaceAll(" |-", "").equalsIgnoreCase(pCode))
                {
                    found = true;
                    postalCodeStr = rich;
                }
                else if (StringUtils.isNotEmpty(postalCode) && this.isSimilarPostalCode(regionCache, rich, postalCode))
                {
                    found = true;
                    postalCodeStr = postalCode.toUpperCase(Locale.ROOT);
                }
                if (found)
                {
                    zipType = AddressSchema.STR_INDEXED_RICH_POSTALCODE.getField();
                    return postalCodeStr;
                }
            }
            
            //Step2:Get the postal code from the lat rich postal code second;
            for (String rich : richOnlyPostalCodeLat)
            {
                // Reached only when no rich code matched, and it applies the same two tests to the
                // rich-lat codes.
                if (rich.replaceAll(" |-", "").equalsIgnoreCase(pCode))
                {
                    found = true;
                    postalCodeStr = rich;
                }
                else if (StringUtils.isNotEmpty(postalCode) && this.isSimilarPostalCode(regionCache, rich, postalCode))
                {
                    found = true;
                    postalCodeStr = postalCode.toUpperCase(Locale.ROOT);
                }
                if (found)
                {
                    zipType = AddressSchema.STR_INDEXED_RICH_POSTALCODE_LAT.getField();
                    return postalCodeStr;
                }
            }
        } 
        // Falls back to the first plain zip, or an empty string, and zipType keeps the plain
        // postal-code field.
        return adminCode;
    }

    /**
     * Two codes count as similar when the prefix strings PostalCode derives from them are equal,
     * ignoring case. StringUtils.equalsIgnoreCase also counts two nulls as equal.
     */
    private boolean isSimilarPostalCode(String rich, String postalCode)
    {
        PostalCode lft = new PostalCode(rich, rich, "");
        PostalCode rht = new PostalCode(postalCode, postalCode, "");
        if (StringUtils.equalsIgnoreCase(lft.getPrefixString(), rht.getPrefixString()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Same test on cache-standardized codes, except that an empty reference prefix never matches.
     */
    private boolean isSimilarPostalCode(RegionStdCache regionCache,String rich, String postalCode)
    {
        PostalCode lft = regionCache.getStdPostalCode(rich);
        PostalCode rht = regionCache.getStdPostalCode(postalCode);
        if (StringUtils.isNotEmpty(rht.getPrefixString())&& StringUtils.equalsIgnoreCase(lft.getPrefixString(), rht.getPrefixString()))
        {
            return true;
        }
        return false;
    }
       
    private Street getStandardStreet(RegionStdCache regionCache, RichName richStreetName, Street refStreet)
    {
        // A null reference street standardizes the name as a route number; otherwise the
        // reference's own flag is used.
        Street std = regionCache.getStdStreet(richStreetName.getName(), refStreet == null ? true : refStreet.isRouteNumber());
        std.setTranslateName(getTranslateName(richStreetName));
        return std;
    	
    }
    
    private Admin getStandardAdmin(RegionStdCache regionCache, RichName richAdminName)
    {
        // The cache standardizes the chosen name, and CN translations are then attached to the
        // result.
        Admin std = regionCache.getStdAdmin(richAdminName.getName());
        std.setTranslateName(getTranslateName(richAdminName));
        return std;
    	
    }
    
    /**
     * Returns the candidate's translation texts only in the CN region. Elsewhere, or when there
     * are none, it returns a new empty list, so callers never get null.
     */
    private List<String> getTranslateName(RichName richName)
    {
        List<String> translateName = new ArrayList<String>();  
        if(Region.is(Region.CN) && CollectionUtils.isNotEmpty(richName.getTransNames()))
        {      
            for(TransName transName : richName.getTransNames())
            {
                translateName.add(transName.getName());
            }      
        }
        return translateName;
    }
    
    /**
     * Shallow copy: the new instance refers to the same Door, Street, Admin, state and postal-code
     * objects. isPA, zipType and streetList are not carried over, so the copy starts with isPA
     * false, zipType null and an empty list that getStreetList rebuilds. address must be non-null.
     */
    public StdAddress(StdAddress address)
    {
        this.id = address.getId();
        this.xstreetid = address.getXstreetId();
        this.door = address.getDoor();
        this.street = address.getStreet();
        this.xstreet = address.getXstreet();
        this.city = address.getCity();
        this.state = address.getState();
        this.country = address.getCountry();
        this.postalcode = address.getPostalcode();
        this.language = address.getLanguage();
        this.locality = address.getLocality();
        this.county = address.getCounty();
        this.subLocality = address.getSubLocality();
        this.neighbourhood = address.getNeighbourhood();
        this.type = address.getType();
        this.xmark = address.getXmark();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getXstreetId()
    {
        return xstreetid;
    }

    public void setXstreetId(String xstreetid)
    {
        this.xstreetid = xstreetid;
    }

    public Door getDoor()
    {
        return door;
    }

    public void setDoor(Door door)
    {
        this.door = door;
    }

    public Street getStreet()
    {
        return street;
    }

    public void setStreet(Street street)
    {
        this.street = street;
    }

    public Street getXstreet()
    {
        return xstreet;
    }

    public void setXstreet(Street xstreet)
    {
        this.xstreet = xstreet;
    }

    public Admin getCity()
    {
        return city;
    }

    public void setCity(Admin city)
    {
        this.city = city;
    }

    public NormalizeName getState()
    {
        return state;
    }

    public void setState(NormalizeName state)
    {
        this.state = state;
    }

    public ACCountry getCountry()
    {
        return country;
    }

    public void setCountry(ACCountry country)
    {
        this.country = country;
    }

    public PostalCode getPostalcode()
    {
        return postalcode;
    }

    public void setPostalcode(PostalCode postalcode)
    {
        this.postalcode = postalcode;
    }

    public ACLanguage getLanguage()
    {
        return language;
    }

    public void setLanguage(ACLanguage language)
    {
        this.language = language;
    }

    public Admin getLocality()
    {
        return locality;
    }

    public void setLocality(Admin locality)
    {
        this.locality = locality;
    }

    public Admin getSubLocality()
    {
        return subLocality;
    }

    public void setSubLocality(Admin subLocality)
    {
        this.subLocality = subLocality;
    }

    public Admin getCounty()
    {
        return county;
    }

    public void setCounty(Admin county)
    {
        this.county = county;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getXmark()
    {
        return this.xmark;
    }

    public void setXmark(String xmark)
    {
        this.xmark = xmark;
    }

    public Admin getNeighbourhood()
    {
        return neighbourhood;
    }

    public void setNeighbourhood(Admin neighbourhood)
    {
        this.neighbourhood = neighbourhood;
    }
    
    

    /**
     * Null unless the cache-based RichAddress constructor chose a postal code from a non-null
     * RichZip.
     */
    public String getZipType()
    {
        return zipType;
    }

    /**
     * Builds a semicolon-separated summary of door, street, city, locality, sub-locality, county,
     * state, country and postal code, writing "null" for absent ones. Cross street, neighbourhood,
     * language and type are not included.
     */
    public String printAddress()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Door:");
        if (null == this.door)
        {
            buf.append("null");
        }
        else
        {
            buf.append(door.toString());
        }
        buf.append(";Street:");
        if (null == this.street)
        {
            buf.append("null");
        }
        else
        {
            buf.append(street.toString());
        }
        buf.append(";City:");
        if (null == this.city)
        {
            buf.append("null");
        }
        else
        {
            buf.append(city.toString());
        }
        buf.append(";Locality:");
        if (null == this.locality)
        {
            buf.append("null");
        }
        else
        {
            buf.append(locality.toString());
        }
        buf.append(";SubLocality:");
        if (null == this.subLocality)
        {
            buf.append("null");
        }
        else
        {
            buf.append(subLocality.toString());
        }
        
        buf.append(";County:");
        if (null == this.county)
        {
            buf.append("null");
        }
        else
        {
            buf.append(county.toString());
        }
        buf.append(";State:");
        if (null == this.state)
        {
            buf.append("null");
        }
        else
        {
            buf.append(state.toString());
        }
        buf.append(";Country:");
        if (null == this.country)
        {
            buf.append("null");
        }
        else
        {
            buf.append(country.toString());
        }
        buf.append(";Postalcode:");
        if (null == this.postalcode)
        {
            buf.append("null");
        }
        else
        {
            buf.append(postalcode.toString());
        }
        return buf.toString();
    }

    public boolean isPA()
    {
        return isPA;
    }

    public void setPA(boolean isPA)
    {
        this.isPA = isPA;
    }

    @Override
    public String toString()
    {
        // Unlike printAddress, this includes cross street, language, type, isPA and xmark. id,
        // xstreetid, neighbourhood and zipType are left out.
        return "StdAddress [door=" + door + ", street=" + street + ", xstreet=" + xstreet + ", city=" + city + ", locality="
                + locality + ", subLocality=" + subLocality + ", county=" + county + ", state=" + state + ", country=" + country
                + ", postalcode=" + postalcode + ", language=" + language + ", type=" + type + ", isPA=" + isPA + ",xmark="+xmark+"]";
    }
    
    /**
     * Builds the list once: on the first call with a street, it adds that street and lets
     * StreetMultiRoot.generateStreetList fill in further entries. Later calls return the same list
     * even after setStreet, because it is filled only while empty. With no street, a new empty
     * list is returned each time and nothing is stored.
     */
    public List<Street> getStreetList()
    {
        if (street == null)
        {
            return new ArrayList<Street>();
        }
        else if (CollectionUtils.isEmpty(streetList))
        {
            streetList.add(street);
            StreetMultiRoot.getInstance().generateStreetList(streetList, street);
        }
        return streetList;
    }
    
    

}

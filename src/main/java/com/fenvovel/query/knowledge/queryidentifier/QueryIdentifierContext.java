/*
 * Holds the mutable state for identifying one query: the request country, location and locale,
 * nearby, neighboring and sniffed countries, a record of candidates already verified, pattern
 * limits, and the start time used for timeouts. The constructor fixes the request country and the
 * start time, and callers then fill in the rest through setters as analysis proceeds. Several
 * readers combine fields rather than return them. getCurrentCountry and getImplicitCountries read
 * the location context, the request country and the country collections, so their results change
 * as those fields are set. setLimitedPatternCandidateList also rebuilds the derived
 * unknown-pattern list, and addVerified/hasBeenVerified record and look up candidates per country.
 */
package com.fenvovel.query.knowledge.queryidentifier;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.TagContext;
import com.fenvovel.onboard.commons.searchpattern.SearchPattern;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper.CityStatus;
import com.fenvovel.query.knowledge.address.multifield.SearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.SniffedCountry;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class QueryIdentifierContext
{
    private String query;
    private TagQuery tagQuery;// handle @ @
    private Tag ftag;// handle @ @ flag type
    private GeoCode location;
    private Locale locale;
    private String requestLanguage;// handle @ @
    private ACCountry requestCountry;
    private boolean containsGoodWholeQuery;
    private LocationContext locationContext;
    private LanguageContext languageContext;
    private TagContext taggingContext;
    private boolean existWeakCandidate;
    private SearchMode searchMode = SearchMode.Onboard;
    private Collection<String> searchLangs;
    private List<CityStatus> adminCandidateStatus = new ArrayList<>();

    /**
     * Starts as an empty set rather than null, so getCurrentCountry and getImplicitCountries can
     * iterate it before setNearbyCountryList is called.
     */
    private Collection<ACCountry> nearbyCountries = new LinkedHashSet<>();
    private Collection<ACCountry> neighboringCountries = new LinkedHashSet<>();

    /**
     * Replaced wholesale by setCountryInSearchQuery, so at runtime it may be a list, a set or
     * null; readers check for null before iterating.
     */
    private Collection<SniffedCountry> sniffedACCountries = new LinkedHashSet<>();
    /**
     * Read once when the class loads; the constructor consults it to override the request country
     * in some regions.
     */
    public static Region region = Region.getCurrentRegion();

    /**
     * Verified candidates keyed by country, with a set created on the first addVerified for each
     * country.
     */
    private Map<ACCountry, Set<SearchTermCandidate>> verifiedCandidates = new HashMap<>();
    private Set<SearchTermCandidate> verifiedCandidatesWithoutCountry = new HashSet<>();
    private long startTime;
    /**
     * Defaults to Unknown, so isAdminOnly and isAdminAsContext both return false until a type is
     * set.
     */
    private MultiboxAdminType multiboxAdminType = MultiboxAdminType.Unknown;

    private List<IndexArea> indexAreaList;
    private List<IndexArea> placeIndexAreaList;
    private boolean prefixEnabled = true; // if the pattern / token part use the prefix search
    // ability
    private List<TagType> tokenTagTypeCandidateList = null;
    private List<SearchPattern> limitedPatternCandidateList = new ArrayList<>();
    private List<SearchPattern> limitedUnknownPatternCandidateList = new ArrayList<>();
    private boolean isLite = false;
    private boolean isDebug = false;

    public QueryIdentifierContext(GeoCode location, ACCountry requestCountry)
    {
        // The start time is taken at construction, so isTimeout measures time since this object
        // was built.
        this.startTime = System.currentTimeMillis();
        this.location = location;
        // these regions always use a fixed request country
        if (Region.CN == region)
        {
            this.requestCountry = ACCountry.CHINA;
        }
        else if (Region.TW == region)
        {
            this.requestCountry = ACCountry.TAIWAN;
        }
        else if (Region.KR == region)
        {
            this.requestCountry = ACCountry.SOUTH_KOREA;
        }
        else
        {
            // Only outside the listed regions is the caller's country used, and it may be null;
            // getCurrentCountry then falls back to the first nearby country.
            this.requestCountry = requestCountry;
        }
    }

    public String getRequestLanguage()
    {
        return requestLanguage;
    }

    public void setRequestLanguage(String requestLanguage)
    {
        this.requestLanguage = requestLanguage;
    }

    public void setNearbyCountryList(Collection<ACCountry> acCountries)
    {
        // A null or empty argument is ignored and the previous collection, initially an empty set,
        // is kept.
        if (CollectionUtils.isNotEmpty(acCountries))
        {
            this.nearbyCountries = acCountries;
        }
    }

    public Collection<ACCountry> getNearbyCountries()
    {
        return nearbyCountries;
    }

    public Collection<ACCountry> getNeighboringCountries()
    {
        return neighboringCountries;
    }

    public void setNeighboringCountries(Collection<ACCountry> neighboringCountries)
    {
        // Like setNearbyCountryList, a null or empty argument leaves the current collection
        // unchanged.
        if (CollectionUtils.isNotEmpty(neighboringCountries))
        {
            this.neighboringCountries = neighboringCountries;
        }
    }

    public boolean containsGoodWhat()
    {
        return containsGoodWholeQuery;
    }

    public void setContainsGoodWholeQuery(boolean containsGoodWholeQuery)
    {
        this.containsGoodWholeQuery = containsGoodWholeQuery;
    }

    /**
     * Replaces the sniffed set with the given list, which may be null. addSniffedACCountries then
     * appends to a copy of this list, or to a new set when it is null.
     */
    public void setCountryInSearchQuery(List<SniffedCountry> sniffedCountries)
    {
        this.sniffedACCountries = sniffedCountries;
    }

    /**
     * Builds an ordered, de-duplicated set and then keeps only countries that
     * AreaAddressSearcherFactory supports. The nearby country matching the first sniffed country
     * goes first, then the remaining nearby countries, then each sniffed country. For example,
     * nearby [A, B, C] with sniffed [B, D] gives B, A, C, D before filtering. A new list is
     * returned on each call.
     */
    public Collection<ACCountry> getImplicitCountries() {
        Set<ACCountry> acCountries = new LinkedHashSet<>();
        for (ACCountry nearbyCountry : nearbyCountries)
        {
            if (isInSniffedCountry(nearbyCountry))
            {
                acCountries.add(nearbyCountry);
            }
        }
        acCountries.addAll(nearbyCountries);
        if (CollectionUtils.isNotEmpty(sniffedACCountries))
        {
            for (SniffedCountry country : sniffedACCountries)
            {
                acCountries.add(country.getCountry());
            }
        }
        List<ACCountry> result = new ArrayList<>();
        for(ACCountry country : acCountries)
        {
            if(AreaAddressSearcherFactory.isSupported(country))
            {
                result.add(country);
            }
        }
        return result;

    }

    /**
     * Precedence is the location context's country, then the request country, then the first
     * nearby country in iteration order; it returns null only when all three are absent.
     */
    public ACCountry getCurrentCountry()
    {
        if (locationContext != null)
        {
            return locationContext.getAcCountry();
        }
        else if (requestCountry != null)
        {
            return requestCountry;
        }
        else if(CollectionUtils.isNotEmpty(nearbyCountries))
        {
            return nearbyCountries.iterator().next();
        }
        return null;
    }

    public boolean isCurrentCountry(ACCountry country)
    {
        ACCountry currentCountry = getCurrentCountry();
        if (currentCountry != null && country != null)
        {
            // Compares by reference; the result is false whenever either side is null.
            return currentCountry == country;
        }
        return false;
    }

    /**
     * Compares only against the first sniffed country, so later entries never match here.
     */
    public boolean isInSniffedCountry(ACCountry nearbyCountry)
    {
        if (sniffedACCountries != null && sniffedACCountries.iterator().hasNext())
        {
            return (sniffedACCountries.iterator().next().getCountry().equals(nearbyCountry));
        }
        return false;
    }

    public Collection<SniffedCountry> getSniffedACCountries()
    {
        return sniffedACCountries;
    }

    public void addSniffedACCountries(Collection<SniffedCountry> atContextCountries)
    {
        // A null or empty argument changes nothing, and a null field stays null in that case.
        if (CollectionUtils.isNotEmpty(atContextCountries))
        {
            if (sniffedACCountries == null)
            {
                sniffedACCountries = new LinkedHashSet<>();
            }
            else if (!(sniffedACCountries instanceof LinkedHashSet))
            {
                sniffedACCountries = new ArrayList<>(sniffedACCountries);
            }
            // A LinkedHashSet target drops repeated countries, while the ArrayList copy keeps
            // them. In both cases the collection passed to setCountryInSearchQuery is not
            // modified.
            sniffedACCountries.addAll(atContextCountries);
        }
    }

    public boolean hasBeenVerified(ACCountry country, SearchTermCandidate search)
    {
        // A null country always counts as not verified; candidates without a country are tracked
        // separately through hasBeenVerifiedWithoutCountry.
        return country != null
                && verifiedCandidates.containsKey(country) && verifiedCandidates.get(country).contains(search);

    }

    public boolean hasBeenVerifiedWithoutCountry(SearchTermCandidate search)
    {
        return verifiedCandidatesWithoutCountry.contains(search);
    }

    public void addVerified(ACCountry country, SearchTermCandidate search)
    {
        // A null country is silently ignored, so such candidates must go through
        // addVerifiedWithoutCountry to be recorded.
        if (country != null)
        {
            Set<SearchTermCandidate> set = this.verifiedCandidates.get(country);

            if (set == null)
            {
                set = new HashSet<>();
                this.verifiedCandidates.put(country, set);
            }
            set.add(search);
        }
    }

    public void addVerifiedWithoutCountry(SearchTermCandidate search)
    {
        this.verifiedCandidatesWithoutCountry.add(search);
    }

    public LocationContext getLocationContext()
    {
        return locationContext;
    }

    public void setLocationContext(LocationContext locationContext)
    {
        this.locationContext = locationContext;
    }

    public ACCountry getRequestCountry()
    {
        return requestCountry;
    }

    public List<CityStatus> getAdminCandidateStatus()
    {
        return adminCandidateStatus;
    }

    public void setAdminCandidateStatus(List<CityStatus> adminCandidateStatus)
    {
        this.adminCandidateStatus = adminCandidateStatus;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public boolean isAdminOnly()
    {
        return multiboxAdminType == MultiboxAdminType.AdminOnly;
    }
    public boolean isAdminAsContext()
    {
        return multiboxAdminType == MultiboxAdminType.AdminWithWhatWhere;
    }

    public MultiboxAdminType getMultiboxAdminType()
    {
        return multiboxAdminType;
    }

    public void setMultiboxAdminType(MultiboxAdminType multiboxAdminType)
    {
        this.multiboxAdminType = multiboxAdminType;
    }

    public GeoCode getLocation()
    {
        return location;
    }

    public void setLocation(GeoCode location)
    {
        this.location = location;
    }

    public List<IndexArea> getIndexAreaList()
    {
        return indexAreaList;
    }

    public void setIndexAreaList(List<IndexArea> indexAreaList)
    {
        this.indexAreaList = indexAreaList;
    }

    public List<IndexArea> getPlaceIndexAreaList()
    {
        return placeIndexAreaList;
    }

    public void setPlaceIndexAreaList(List<IndexArea> placeIndexAreaList)
    {
        this.placeIndexAreaList = placeIndexAreaList;
    }

    public LanguageContext getLanguageContext()
    {
        return languageContext;
    }

    public void setLanguageContext(LanguageContext languageContext)
    {
        this.languageContext = languageContext;
    }

    public Collection<String> getSearchLangs()
    {
        return searchLangs;
    }

    public void setSearchLangs(Collection<String> searchLangs)
    {
        this.searchLangs = searchLangs;
    }

    public String getQuery()
    {
        return query;
    }

    public TagQuery getTagQuery()
    {
        return tagQuery;
    }

    public void setTagQuery(TagQuery tagQuery)
    {
        this.tagQuery = tagQuery;
    }

    public Tag getFtag()
    {
        return ftag;
    }

    public void setFtag(String ftag)
    {
        try{
            // Upper-casing with Locale.ROOT gives the same constant name whatever the default
            // locale, so matching the Tag constant is case-insensitive. An unknown name prints the
            // stack trace and leaves the previous ftag in place.
            this.ftag = Tag.valueOf(ftag.toUpperCase(Locale.ROOT));
        }catch (IllegalArgumentException ge) {
            ge.printStackTrace();
        }
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public boolean isPrefixEnabled()
    {
        return prefixEnabled;
    }

    public void setPrefixEnabled(boolean prefixEnabled)
    {
        this.prefixEnabled = prefixEnabled;
    }

    public List<TagType> getTokenTagTypeCandidateList()
    {
        return tokenTagTypeCandidateList;
    }

    public void setTokenTagTypeCandidateList(List<TagType> tokenTagTypeCandidateList)
    {
        this.tokenTagTypeCandidateList = tokenTagTypeCandidateList;
    }

    public List<SearchPattern> getLimitedPatternCandidateList()
    {
        return limitedPatternCandidateList;
    }

    public void setLimitedPatternCandidateList(List<SearchPattern> limitedPatternCandidateList)
    {
        // A null argument leaves both the pattern list and the derived unknown-pattern list
        // unchanged.
        if (limitedPatternCandidateList == null)
        {
            return;
        }
        this.limitedPatternCandidateList = limitedPatternCandidateList;
        List<SearchPattern> unknownPatternCandidateList = new ArrayList<>();
        // For tags [T1, T2, T3] this adds [T1, T2, T3, UNKNOWN], [T1, T2, UNKNOWN] and [T1, T2]. A
        // single tag [T1] yields only [T1, UNKNOWN], and an empty tag list yields [UNKNOWN].
        for (SearchPattern pattern : limitedPatternCandidateList)
        {
            List<Tag> tags = pattern.getTags();
            unknownPatternCandidateList.add(getUnknownSearchPattern(tags));
            if (tags.size() > 1)
            {
                List<Tag> tags2 = tags.subList(0, tags.size() - 1);
                unknownPatternCandidateList.add(getUnknownSearchPattern(tags2));
                SearchPattern old = new SearchPattern();
                for (Tag tag : tags2)
                {
                    old.addTag(tag);
                }
                unknownPatternCandidateList.add(old);
            }
        }
        // The derived list is replaced, not appended to, so it reflects only the most recent call.
        this.limitedUnknownPatternCandidateList = unknownPatternCandidateList;

    }

    public boolean isLite()
    {
        return isLite;
    }

    public void setLite(boolean isLite)
    {
        this.isLite = isLite;
    }

    public List<SearchPattern> getLimitedSubPatternCandidateList()
    {
        return limitedPatternCandidateList;
    }

    /**
     * Copies the given tags in order into a new pattern and appends UNKNOWN as the last tag,
     * leaving the input list unchanged.
     */
    private static SearchPattern getUnknownSearchPattern(List<Tag> tags)
    {
        SearchPattern pattern = new SearchPattern();
        for (Tag tag : tags)
        {
            pattern.addTag(tag);
        }
        pattern.addTag(Tag.UNKNOWN);
        return pattern;
    }

    public List<SearchPattern> getLimitedUnknownPatternCandidateList()
    {
        return limitedUnknownPatternCandidateList;
    }

    public TagContext getTaggingContext()
    {
        return taggingContext;
    }

    public void setTaggingContext(TagContext taggingContext)
    {
        this.taggingContext = taggingContext;
    }

    public boolean isTimeout(long limit)
    {
        // The comparison is strict: with a limit of 200 ms, exactly 200 ms elapsed is not a
        // timeout, but 201 ms is.
        return System.currentTimeMillis() - getStartTime() > limit;

    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchMode mode) {
        this.searchMode = mode;
    }

    public boolean existWeakCandidate() {
        return existWeakCandidate;
    }

    public void setExistWeakCandidate(boolean existWeakCandidate) {
        this.existWeakCandidate = existWeakCandidate;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }
}

/*
 * One autosuggest result whose kind is fixed by the constructor used: a POI gives PLACE, a
 * GeoCodedAddress (optionally with the parsed input StdAddress) gives ADDRESS, and no argument
 * gives QUERY. The admin predicates read the address type, and the name-set methods gather names
 * from the address first and then from the place. Scores, matched tags, features, the source
 * Lucene document and task type are attached later through setters. Equality and hashing use only
 * address, distance, document, features, id, label, place and type.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Features;
import com.fenvovel.onboard.search.address.commands.AdminInfo;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class Suggestion implements AdminInfo
{
    /**
     * The type does not have to match the populated field: setType changes it without touching
     * place or address.
     */
    public enum SuggestionType {PLACE, ADDRESS, QUERY}

    private String label;
    private String tagquery;
    private String id;
    private SuggestionType type;

    private float distance;
    /**
     * Starts at 1, not 0, and is left out of equals and hashCode.
     */
    private double weight = 1;

    //Poi
    private POI place;

    private TaskType taskType;
    // address
    private GeoCodedAddress address;
    private StdAddress inputAddress;

    /**
     * Keyed by field name; addSingleScore overwrites any earlier score stored under the same name.
     */
    private Map<String, Double> scoreMap = new HashMap<>();

    /**
     * Starts as the immutable empty list, so adding to the list returned before any setter call
     * throws UnsupportedOperationException.
     */
    private List<Tag> matchedFieldList = Collections.emptyList();

    /**
     * Also starts immutable and empty, but its setter accepts null, so the getter can return null
     * after one.
     */
    private List<List<Tag>> actualMatchedPatterns = Collections.emptyList();

    /**
     * Never null: it starts as a new Features and setFeatures ignores null.
     */
    private Features features = new Features();

    private List<TagWithMatchedTerm> unifiedFieldTaggedTermList = Collections.emptyList();

    private Document document;

    private Tag tag = Tag.UNKNOWN;

    private boolean isPersonalized = false;

    private ParserSource parserSource = ParserSource.UNKNOWN;

    public Suggestion(POI poi)
    {
        this.place = poi;
        type = SuggestionType.PLACE;
    }

    public Suggestion(GeoCodedAddress address)
    {
        this.address = address;
        type = SuggestionType.ADDRESS;
    }

    public Suggestion(GeoCodedAddress address, StdAddress inputAddress)
    {
        this.address = address;
        type = SuggestionType.ADDRESS;
        this.inputAddress = inputAddress;
    }

    /**
     * Leaves place and address null, so every admin, airport and landmark check returns false and
     * every name set comes back empty.
     */
    public Suggestion()
    {
        type = SuggestionType.QUERY;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getTagQuery()
    {
        return tagquery;
    }

    public void setTagQuery(String query)
    {
        this.tagquery = query;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public POI getPlace()
    {
        return place;
    }

    public void setPlace(POI place)
    {
        this.place = place;
    }

    public GeoCodedAddress getAddress()
    {
        return address;
    }

    public void setAddress(GeoCodedAddress address)
    {
        this.address = address;
    }

    public Suggestion.SuggestionType getType()
    {
        return type;
    }

    public void setType(SuggestionType type)
    {
        this.type = type;
    }

    /**
     * These three compare the type only; they do not check that place or address is set.
     */
    public boolean isPlaceSuggestion()
    {
        return Suggestion.SuggestionType.PLACE.equals(this.type);
    }

    public boolean isGeocoderSuggestion()
    {
        return Suggestion.SuggestionType.ADDRESS.equals(this.type);
    }

    public boolean isLabelSuggestion()
    {
        return Suggestion.SuggestionType.QUERY.equals(this.type);
    }

    /**
     * True for TOP_CITY and for plain CITY; false when there is no address or no address type.
     */
    public boolean isCity()
    {
        if (address == null)
        {
            return false;
        }

        com.fenvovel.onboard.search.address.datatype.AddressType addressType = address.getAddressType();
        if (null == addressType)
        {
            return false;
        }

        return addressType.equals(AddressType.TOP_CITY) || addressType.equals(AddressType.CITY);
    }

    /**
     * Names from the rich address win; the plain address's original city name is used only when
     * the rich address gave none; the place's city is added in every case. Example: rich city
     * names {A, B} and place city C give {A, B, C}; no rich city, plain original name D and place
     * city C give {D, C}. The set removes duplicates.
     */
    public Set<String> getAllCityNames()
    {
        Set<String> cities = new HashSet<>();
        if (address != null)
        {
            if (address.getRichAddress() != null && address.getRichAddress().getCity() != null)
            {
                cities.addAll(address.getRichAddress().getCity().getAllNames());
            }

            if (cities.isEmpty() && address.getAddress() != null && address.getAddress().getCity() != null)
            {
                Admin city = address.getAddress().getCity();
                if (StringUtils.isNotEmpty(city.getOriginalName()))
                {
                    cities.add(city.getOriginalName());
                }
            }
        }

        if (place != null && StringUtils.isNotEmpty(place.getCity()))
        {
            cities.add(place.getCity());
        }
        return cities;
    }

    public boolean isLocality()
    {
        if (address == null)
        {
            return false;
        }

        com.fenvovel.onboard.search.address.datatype.AddressType addressType = address.getAddressType();
        if (null == addressType)
        {
            return false;
        }

        return addressType.equals(AddressType.LOCALITY);
    }

    /**
     * Same fallback order as the city names, but the place contributes its build-up value.
     */
    public Set<String> getAllLocalityNames()
    {
        Set<String> localities = new HashSet<>();
        if (address != null)
        {
            if (address.getRichAddress() != null && address.getRichAddress().getLocality() != null)
            {
                localities.addAll(address.getRichAddress().getLocality().getAllNames());
            }

            if (localities.isEmpty() && address.getAddress() != null && address.getAddress().getLocality() != null)
            {
                Admin locality = address.getAddress().getLocality();
                if (StringUtils.isNotEmpty(locality.getOriginalName()))
                {
                    localities.add(locality.getOriginalName());
                }
            }
        }

        if (place != null && StringUtils.isNotEmpty(place.getBuildUp()))
        {
            localities.add(place.getBuildUp());
        }

        return localities;
    }

    public boolean isCounty()
    {
        if (address == null)
        {
            return false;
        }

        com.fenvovel.onboard.search.address.datatype.AddressType addressType = address.getAddressType();
        if (null == addressType)
        {
            return false;
        }

        return addressType.equals(AddressType.COUNTY);
    }

    /**
     * Same fallback order as the city names, using the county of the address and of the place.
     */
    public Set<String> getAllCountyNames()
    {
        Set<String> countys = new HashSet<>();
        if (address != null)
        {
            if (address.getRichAddress() != null && address.getRichAddress().getCounty() != null)
            {
                countys.addAll(address.getRichAddress().getCounty().getAllNames());
            }

            if (countys.isEmpty() && address.getAddress() != null && address.getAddress().getCounty() != null)
            {
                Admin county = address.getAddress().getCounty();
                if (StringUtils.isNotEmpty(county.getOriginalName()))
                {
                    countys.add(county.getOriginalName());
                }
            }
        }

        if (place != null && StringUtils.isNotEmpty(place.getCounty()))
        {
            countys.add(place.getCounty());
        }

        return countys;
    }

    /**
     * Returns null, not an empty set, when this is not a top admin or its type is none of city,
     * locality or county. Checks run city, then locality, then county. Example: an address flagged
     * top with type LOCALITY yields the locality names; TOP_CITY passes isTopAdmin through its
     * type and then isCity, giving the city names.
     */
    public Set<String> getTopAdminNames()
    {
        if (!this.isTopAdmin())
        {
            return null;
        }

        if (this.isCity())
        {
            return this.getAllCityNames();
        }
        else if (this.isLocality())
        {
            return this.getAllLocalityNames();
        }
        else if (this.isCounty())
        {
            return this.getAllCountyNames();
        }
        return null;
    }

    /**
     * The address's own top flag decides first, whatever its type; without it only TOP_CITY
     * counts, so a plain CITY is not a top admin.
     */
    public boolean isTopAdmin()
    {
        if (address == null)
        {
            return false;
        }
        if (address.isTop())
        {
            return true;
        }

        com.fenvovel.onboard.search.address.datatype.AddressType addressType = address.getAddressType();
        if (null == addressType)
        {
            return false;
        }

        return addressType.equals(com.fenvovel.onboard.search.address.datatype.AddressType.TOP_CITY);
    }

    /**
     * A non-empty airport code alone is enough; otherwise the POI's importance list decides.
     */
    public boolean isAirport()
    {
        if (this.place == null)
        {
            return false;
        }
        if (StringUtils.isNotEmpty(this.place.getAirportCode()))
        {
            return true;
        }
        return PoiImportance.isAirport(this.place.getImportances());
    }

    /**
     * Holds the airport code itself plus every ranking name read from the POI's document; empty
     * when there is no place.
     */
    public Set<String> getAirportNames()
    {
        Set<String> airportNames = new HashSet<>();
        if (place != null)
        {
            if (StringUtils.isNotEmpty(this.place.getAirportCode()))
            {
                airportNames.add(this.place.getAirportCode());
            }
            if (null != this.place.getDocument())
            {
                airportNames.addAll(new Doc2PoiHelper().getAllNamesForRanking(this.place.getDocument()));
            }
        }

        return airportNames;
    }

    /**
     * Unlike getAirportNames, this never adds the airport code; only the document's ranking names
     * are collected.
     */
    public Set<String> getPoiNames()
    {
        Set<String> poiNames = new HashSet<>();
        if (place != null && null != place.getDocument())
        {
            poiNames.addAll(new Doc2PoiHelper().getAllNamesForRanking(place.getDocument()));
        }

        return poiNames;
    }

    public boolean isLandmark()
    {
        if (this.place == null)
        {
            return false;
        }
        return PoiImportance.isLandmark(this.place.getImportances());
    }

    /**
     * Both tests need a place, so this is false when place is null.
     */
    public boolean isLandmarkAirport()
    {
        return isLandmark() && isAirport();
    }

    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double weight)
    {
        this.weight = weight;
    }

    public void addSingleScore(String fieldName, double score)
    {
        this.scoreMap.put(fieldName, score);
    }

    public Map<String, Double> getScoreMap()
    {
        return scoreMap;
    }

    public void setTaskType(TaskType taskType)
    {
        this.taskType = taskType;
    }

    public TaskType getTaskType()
    {
        return this.taskType;
    }

    public List<Tag> getMatchedFieldList()
    {
        return matchedFieldList;
    }

    /**
     * A null or empty argument leaves the current list in place, so this setter cannot clear it.
     */
    public void setMatchedFieldList(List<Tag> matchedFieldList)
    {
        if (CollectionUtils.isNotEmpty(matchedFieldList))
        {
            this.matchedFieldList = matchedFieldList;
        }
    }

    public List<List<Tag>> getActualMatchedPatterns()
    {
        return actualMatchedPatterns;
    }

    public void setActualMatchedPatterns(List<List<Tag>> actualMatchedPatterns)
    {
        this.actualMatchedPatterns = actualMatchedPatterns;
    }

    public Features getFeatures()
    {
        return features;
    }

    public void setFeatures(Features features)
    {
        if (features != null)
        {
            this.features = features;
        }
    }

    public List<TagWithMatchedTerm> getUnifiedFieldTaggedTermList()
    {
        return unifiedFieldTaggedTermList;
    }

    public void setUnifiedFieldTaggedTermList(List<TagWithMatchedTerm> unifiedFieldTaggedTermList)
    {
        this.unifiedFieldTaggedTermList = unifiedFieldTaggedTermList;
    }

    public StdAddress getInputAddress()
    {
        return inputAddress;
    }

    public void setInputAddress(StdAddress inputAddress)
    {
        this.inputAddress = inputAddress;
    }

    public Document getDocument()
    {
        return this.document;
    }

    public void setDocument(Document document)
    {
        this.document = document;
    }

    public Tag getTag()
    {
        return tag;
    }

    public void setTag(Tag tag)
    {
        this.tag = tag;
    }

    public boolean isPersonalized()
    {
        return isPersonalized;
    }

    public void setPersonalized(boolean personalized)
    {
        isPersonalized = personalized;
    }

    public ParserSource getParserSource()
    {
        return parserSource;
    }

    public void setParserSource(ParserSource parserSource)
    {
        this.parserSource = parserSource;
    }

    /**
     * Exposes the address as admin information only for the ADMIN_CITY_DOOR and
     * ADMIN_LOCALITY_DOOR task types; for any other task type, including none set, it returns
     * null.
     */
    @Override
    public GeoCodedAddress getAdminInfo()
    {
        if (getTaskType() == TaskType.ADMIN_CITY_DOOR || getTaskType() == TaskType.ADMIN_LOCALITY_DOOR)
        {
            return getAddress();
        }
        else
        {
            return null;
        }
    }

    /**
     * A non-null label ends the output early, so place and address are printed only for
     * suggestions without a label.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (null != type)
        {
            sb.append("type=").append(type).append("; ");
        }

        if (null != label)
        {
            sb.append("label=").append(label).append(";");
            return sb.toString();
        }

        if (null != place)
        {
            sb.append("poi").append(place.toString()).append("; ");
        }

        if (null != address)
        {
            sb.append("address").append(address.toString()).append("; ");
        }

        return sb.toString();
    }

    /**
     * Combines the same eight fields that equals compares, so equal suggestions hash alike;
     * weight, scores, tags, task type and input address affect neither.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        // Distance is hashed by its bit pattern to agree with equals, where 0.0f and -0.0f differ
        // and NaN equals NaN.
        result = prime * result + Float.floatToIntBits(distance);
        result = prime * result + ((document == null) ? 0 : document.hashCode());
        result = prime * result + ((features == null) ? 0 : features.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((place == null) ? 0 : place.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: an instance of a subclass is never equal to a plain Suggestion.
        if (getClass() != obj.getClass())
            return false;
        Suggestion other = (Suggestion) obj;
        if (address == null)
        {
            if (other.address != null)
                return false;
        }
        else if (!address.equals(other.address))
            return false;
        if (Float.floatToIntBits(distance) != Float.floatToIntBits(other.distance))
            return false;
        if (document == null)
        {
            if (other.document != null)
                return false;
        }
        else if (!document.equals(other.document))
            return false;
        if (features == null)
        {
            if (other.features != null)
                return false;
        }
        else if (!features.equals(other.features))
            return false;
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        if (label == null)
        {
            if (other.label != null)
                return false;
        }
        else if (!label.equals(other.label))
            return false;
        if (place == null)
        {
            if (other.place != null)
                return false;
        }
        else if (!place.equals(other.place))
            return false;
        if (type != other.type)
            return false;
        return true;
    }

}

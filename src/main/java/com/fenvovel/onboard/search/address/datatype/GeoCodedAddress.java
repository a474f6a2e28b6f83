/*
 * Holds one geocoding result: the matched standardized address, its location, distance, match
 * score and labels, plus a precision grade derived from the score. getPrecision computes precision
 * once and caches it in the precision field: scoreBasePrecision first maps the score, minus its
 * distance part, to a grade by thresholds, then ruleBasePrecisionAdjust raises or lowers it using
 * per-attribute sub-scores, the request's fields, the policy and the current region. compareTo
 * orders results by score, then display score, then distance, with the nearer one ranking higher.
 * equals compares id, type and the admin, street, cross street and door parts, while hashCode uses
 * only the cross street id and the address type. getLocation and getDisplayLocation fall back on
 * each other when their own field is null.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.knowledge.datatype.BorderType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class GeoCodedAddress implements Comparable<GeoCodedAddress>
{
    private StdAddress address; // geo coded address result
    private StdAddress originalAddress;//store original std address
    private RichAddress richAddress;
    private Address requestedAdmin; // required admin info provide by request.
    private Address input;// original input address.
    private String id;
    private GeoCode location;
    private double distance;
    private Score score;
    private String dataset;
    private String entityId;
    private GeoCodingRequest.SearchType queryType;
    private AddressType addressType;
    private MaskValue maskValue;
    private String policy;
    private String source;
    private int priority = 0;
    private List<DoorRange> doorRanges;
    /**
     * Starts as NotImportant; getImportance can overwrite it with MostImportant.
     */
    private Importance importance = Importance.NotImportant;
    /**
     * Null means not yet computed; getPrecision fills it on its first call, and later calls return
     * it unchanged until setPrecision replaces it.
     */
    private Precision precision = null;
    private boolean isRGC = false;
    private GeoCode searchLocation;// the search start location
    private float displayScore = 0;

    private GeoCode displayLocation;// location for display

    private Parity doorParity;

    private String rt;

    private String templateType;

    private String query;

    /**
     * The address border type
     */
    private BorderType borderType;

    public float getDisplayScore()
    {
        return displayScore;
    }

    public void setDisplayScore(float displayScore)
    {
        this.displayScore = displayScore;
    }

    /**
     * @return the importance
     */
    public Importance getImportance()
    {
        // This getter has a side effect: while the rich address is top or the type is TOP_CITY, it
        // stores MostImportant in the field. Any value from setImportance is then overridden on
        // the next call.
        if ((null != richAddress && richAddress.isTop()) || AddressType.TOP_CITY.equals(addressType))
        {
            importance = Importance.MostImportant;
        }
        return importance;
    }

    /**
     * @param importance
     *            the importance to set
     */
    public void setImportance(Importance importance)
    {
        this.importance = importance;
    }

    public Precision getPrecision(GeoCodingRequest request)
    {
        // Once computed or set, the cached value is returned and the request passed to later calls
        // is ignored.
        if (null != precision) { return precision; }
        // score base
        scoreBasePrecision();
        // rule base adjust
        ruleBasePrecisionAdjust(request);
        return precision;
    }

    private void scoreBasePrecision()
    {
        // score must be set before getPrecision runs, since it is dereferenced here; this first
        // value is replaced below by the score without distance.
        float score_float = score.getFloatScore();
        // would not take address distance into score based precision.
        // since if user may make typo in address line, which may show in address
        // distance

        Score scoreWithoutDistance = new Score();
        // Copies every top-level sub-score except DISTANCE into a fresh Score, so the grade below
        // comes only from the other attributes.
        for (Map.Entry<AddressAttribute, Score> entry : score.getScoreMap().entrySet())
        {
            if (entry.getKey() != AddressAttribute.DISTANCE)
            {
                scoreWithoutDistance.addItemScore(entry.getKey(),
                        entry.getValue());
            }
        }
        score_float = scoreWithoutDistance.getFloatScore();

        // Thresholds are strict: exactly 0.95 gives MediumExact, 0.8 gives Medium, and exactly 0.6
        // falls through to Fuzzy.
        if (score_float > 0.95)
        {
            precision = Precision.Exact;
        }
        else if (score_float > 0.9)
        {
            precision = Precision.MediumExact;
        }
        else if (score_float > 0.75)
        {
            precision = Precision.Medium;
        }
        else if (score_float > 0.6)
        {
            precision = Precision.MediumFuzzy;
        }
        else
        {
            precision = Precision.Fuzzy;
        }

    }

    private void ruleBasePrecisionAdjust(GeoCodingRequest request)
    {
        // A result that lacks the part its type requires gets NoResult, and none of the other
        // rules run.
        if (this.addressTypeNotMatch())
        {
            precision = Precision.NoResult;
            return;
        }
        // any attribute other than street, cross street, distance and door that is not exactly matched breaks exact precision
        boolean shouldUseScoreBasedPrecision = true;
        Score streetScoreNode = null;
        // The flag stays true only when every entry other than STREET, CROSS_STREET, DISTANCE and
        // DOOR scores at least 1. It demotes Exact just below and later gates the street-type
        // upgrade. The STREET entry is kept for the street rules.
        for (Map.Entry<AddressAttribute, Score> e_entry : score.getScoreMap().entrySet())
        {
            if (e_entry.getKey() == AddressAttribute.STREET)
            {
                streetScoreNode = e_entry.getValue();
            }
            if (e_entry.getKey() != AddressAttribute.STREET && e_entry.getKey() != AddressAttribute.CROSS_STREET
                    && e_entry.getKey() != AddressAttribute.DISTANCE)
            {
                if (e_entry.getKey() == AddressAttribute.DOOR)
                {
                    continue;
                }
                Score value = e_entry.getValue();
                if (value.getFloatScore() < 1f)
                {
                    shouldUseScoreBasedPrecision = false;
                }
            }
        }
        // Only Exact is demoted; MediumExact and lower grades are left as they are.
        if ((shouldUseScoreBasedPrecision == false) && (precision == Precision.Exact))
        {
            // exact condition broken
            precision = Precision.MediumExact;
        }
        // a non-exact door downgrades an exact precision
        Score door_score_node = score.getScoreMap().get(AddressAttribute.DOOR);

        // A missing DOOR entry leaves precision alone here; only a present door whose score
        // Score.isExactScore rejects demotes Exact.
        if (door_score_node != null
                && !Score.isExactScore(door_score_node.getFloatScore())
                && precision.equals(Precision.Exact))
        {
            precision = Precision.MediumExact;
        }

        // Street rules run only when the score map has a STREET entry. Its nested map supplies the
        // BODY, STREET_DIR and STREET_TYPE sub-scores.
        if (null != streetScoreNode)
        {
            boolean isStreetDirectionMatch = true;
            boolean isStreetTypeMatch = true;
            boolean isStreetMatch = true;
            Score streetText = streetScoreNode.getScoreMap().get(AddressAttribute.BODY);
            // In the CN region an inexact street body caps the grade at Medium. The better check
            // means the cap only lowers and never raises a weaker grade.
            if (com.fenvovel.address.common.datatype.Region.getCurrentRegion() == com.fenvovel.address.common.datatype.Region.CN && streetText != null
                    && streetText.getFloatScore() < 1f && precision.better(Precision.Medium))
            {
                precision = Precision.Medium;
            }

            Score streetDirection = streetScoreNode.getScoreMap().get(AddressAttribute.STREET_DIR);
            // A mismatched street direction caps the grade at MediumExact and is remembered for
            // the combined check further down.
            if ((streetDirection != null) && (streetDirection.getFloatScore() < 1f))
            {
                isStreetDirectionMatch = false;
                if (precision.better(Precision.MediumExact))
                {
                    precision = Precision.MediumExact;
                }
            }
            Score streetType = streetScoreNode.getScoreMap().get(AddressAttribute.STREET_TYPE);
            // A mismatched street type caps the grade at MediumExact in the same way. The flag
            // also feeds the CN distance rule below.
            if (streetType != null && streetType.getFloatScore() < 1f)
            {
                isStreetTypeMatch = false;
                if (precision.better(Precision.MediumExact))
                {
                    precision = Precision.MediumExact;
                }
            }

            // This rule upgrades: exact body, a street type score of at least 0.23, a grade at
            // Medium or better but below MediumExact, and no other non-exact attributes. Example:
            // grade Medium, body 1.0, type 0.5 gives MediumExact, which is also the most the type
            // cap above allows.
            if (streetText != null && streetText.getFloatScore() >= 1f
                    && streetType != null && streetType.getFloatScore() >= 0.23f
                    && Precision.MediumExact.better(precision) && precision.betterOrEquals(Precision.Medium)
                    && shouldUseScoreBasedPrecision == true)
            {
                precision = Precision.MediumExact;
            }
            // The request and its address are dereferenced here. A request with street and door
            // but no city, locality, county or state, whose door is missing or inexact, is set to
            // Medium when the grade is Medium or better.
            if (StringUtils.isNotEmpty(request.getAddress().getStreet()) && StringUtils.isNotEmpty(request.getAddress().getDoor()) && StringUtils.isEmpty(request.getAddress().getCity())
                    && StringUtils.isEmpty(request.getAddress().getLocality()) && StringUtils.isEmpty(request.getAddress().getCounty())
                    && StringUtils.isEmpty(request.getAddress().getState())
                    && (door_score_node == null || !Score.isExactScore(door_score_node.getFloatScore()))
                    && precision.betterOrEquals(Precision.Medium))
            {
                precision = Precision.Medium;
            }
            // When both direction and type mismatched, the grade is capped at Medium rather than
            // MediumExact.
            if (isStreetDirectionMatch == false && isStreetTypeMatch == false && precision.better(Precision.Medium))
            {
                precision = Precision.Medium;
            }

            // only matched street+hn but different city exceed 50km away
            if (com.fenvovel.address.common.datatype.Region.getCurrentRegion() == com.fenvovel.address.common.datatype.Region.CN && request != null
                    && request.isNoAdmin() && request.getLocationContext() != null)
            {
                Admin reuqestCity = request.getLocationContext().getCity();
                Admin resultCity = address.getCity();
                if (null != reuqestCity && null != resultCity && !reuqestCity.equal(resultCity) && distance > 50000.0
                        && !isStreetTypeMatch && precision.better(Precision.Medium))
                {
                    precision = Precision.Medium;
                }
            }
        }
        // take fuzzy situation into consideration
        if (com.fenvovel.address.common.datatype.Region.getCurrentRegion() == com.fenvovel.address.common.datatype.Region.CN)
        {
            // getPolicy must be non-null here in the CN region, since equals is called on it. For
            // other policies only the branch below can change the grade, and it raises Medium to
            // MediumExact. For the two fuzzy policies the grade is capped at MediumFuzzy.
            if (!getPolicy().equals("ADDRESS_FUZZY") && !getPolicy().equals("ADDRESS_STREET_GRAM_FUZZY"))
            {
                // Ford edge case
                if (QueryIdentifierHelper.isFord())
                {

                    if (getAddressType() == AddressType.STREET)
                    {
                        // This branch needs a street type result whose suffix street type ends
                        // with the given character, under one of the two exact policies. The
                        // address, street and suffix are all dereferenced.
                        if ((getAddress().getStreet().getSuffixStreetType().endsWith("桥")) && (getPolicy().equals("ADDRESS_EXACT") || getPolicy().equals("ADDRESS_BODY_EXACT")))
                        {
                            if (precision == Precision.Medium)
                            {
                                precision = Precision.MediumExact;
                            }
                        }
                    }

                }
            } else
            {
                if (precision.better(Precision.MediumFuzzy))
                {
                    precision = Precision.MediumFuzzy;
                }
            }
        }

    }

    /**
     * <p>
     * Checks whether the result address lacks the part that its address type requires
     */
    private boolean addressTypeNotMatch()
    {
        // A null addressType makes the switch throw. Types not listed here, such as TOP_CITY,
        // never count as a mismatch.
        switch (addressType)
        {
            case STREET:
                if (address.getStreet() == null) { return true; }
                break;
            case CROSS_STREET:
                if (address.getXstreet() == null) { return true; }
                break;
            case LOCALITY:
                if (address.getLocality() == null) { return true; }
                break;
            case CITY:
                if (address.getCity() == null) { return true; }
                break;
            case COUNTY:
                if (address.getCounty() == null) { return true; }
                break;
            case STATE:
                if (address.getState() == null) { return true; }
                break;
            case ZIP:
                if (address.getPostalcode() == null) { return true; }
                break;
        }
        return false;
    }

    /**
     * @param precision
     *            the precision to set
     */
    public void setPrecision(Precision precision)
    {
        this.precision = precision;
    }

    public GeoCodedAddress()
    {

    }

    /**
     * Copies only the fields assigned here, and the references are shared, so the score and door
     * range list are the same objects. Rich address, requested admin, query type, mask value,
     * importance, precision and the display fields keep their defaults.
     */
    public GeoCodedAddress(GeoCodedAddress address)
    {
        this.address = address.getAddress();
        this.id = address.id;
        this.location = address.location;
        this.distance = address.distance;
        this.score = address.score;
        this.dataset = address.dataset;
        this.entityId = address.entityId;
        this.addressType = address.addressType;
        this.policy = address.policy;
        this.source = address.source;
        this.priority = address.priority;
        this.doorRanges = address.doorRanges;
        this.templateType = address.templateType;
        this.originalAddress = address.originalAddress;
        this.input = address.input;
    }

    /**
     * @return the address
     */
    public StdAddress getAddress()
    {
        return address;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(StdAddress address)
    {
        this.address = address;
    }

    /**
     * Builds the standardized address from a plain Address. The region standardization cache is
     * picked by the address's country and language.
     */
    public void setAddress(Address address)
    {
        RegionStdCache stdCache = StdCacheManager.getRegionCache(
                KnowledgeUtil.getInstance().parseACCountry(
                        address.getCountry()), ACLanguage.parse(address
                        .getLanguage()));
        this.address = new StdAddress(address, stdCache);
    }

    /**
     * @return the location
     */
    public GeoCode getLocation()
    {
        // Falls back to the display location. getDisplayLocation falls back the other way, so
        // either returns null only when both fields are null.
        if (this.location == null) { return this.displayLocation; }
        return location;
    }

    /**
     * @param location
     *            the location to set
     */
    public void setLocation(GeoCode location)
    {
        this.location = location;
    }

    /**
     * @return the distance
     */
    public double getDistance()
    {
        return distance;
    }

    /**
     * @param distance
     *            the distance to set
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }

    /**
     * @return the score
     */
    public Score getScore()
    {
        return score;
    }

    /**
     * @param score
     *            the score to set
     */
    public void setScore(Score score)
    {
        this.score = score;
    }

    /**
     * @return the entityId
     */
    public String getEntityId()
    {
        return entityId;
    }

    /**
     * @param entityId
     *            the entityId to set
     */
    public void setEntityId(String entityId)
    {
        this.entityId = entityId;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the dataset
     */
    public String getDataset()
    {
        return dataset;
    }

    /**
     * @param dataset
     *            the dataset to set
     */
    public void setDataset(String dataset)
    {
        this.dataset = dataset;
    }

    @Override
    public int compareTo(GeoCodedAddress address)
    {
        int deno = 0;
        // Scores are compared only when both sides have one, in ascending order, so the higher
        // score sorts later in natural order.
        if (this.getScore() != null && address.getScore() != null)
        {
            deno = Float.compare(this.getScore().getFloatScore(), address.getScore().getFloatScore());
            if (deno != 0) { return deno; }
        }

        deno = Float.compare(this.displayScore, address.displayScore);
        if (deno != 0) { return deno; }

        // Distance is compared in reverse, so the nearer result compares greater. Example: equal
        // scores and display scores with distances 100 and 200 make the 100 one greater. A
        // negative distance on either side gives 0.
        if (this.distance >= 0 && address.distance >= 0) { return Double.compare(address.distance, this.distance); }

        return 0;
    }

    /**
     * @return the addressType
     */
    public AddressType getAddressType()
    {
        return addressType;
    }

    /**
     * @param addressType
     *            the addressType to set
     */
    public void setAddressType(AddressType addressType)
    {
        this.addressType = addressType;
    }

    /**
     * @return the queryType
     */
    public GeoCodingRequest.SearchType getQueryType()
    {
        return queryType;
    }

    /**
     * @param queryType
     *            the queryType to set
     */
    public void setQueryType(GeoCodingRequest.SearchType queryType)
    {
        this.queryType = queryType;
    }

    /**
     * @return the policy
     */
    public String getPolicy()
    {
        return policy;
    }

    /**
     * @param policy
     *            the policy to set
     */
    public void setPolicy(String policy)
    {
        this.policy = policy;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * @return the source
     */
    public String getSource()
    {
        return source;
    }

    /**
     * @param source
     *            the source to set
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    public List<DoorRange> getDoorRanges()
    {
        return doorRanges;
    }

    public void setDoorRanges(List<DoorRange> doorRanges)
    {
        this.doorRanges = doorRanges;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // address must be non-null; any missing part is appended as the text null.
        sb.append(address.getDoor()).append(",").append(address.getStreet());
        if (address.getXstreet() != null)
        {
            sb.append("@").append(address.getXstreet().getOriginalName());
        }
        sb.append(",").append(address.getLocality()).append(",").append(
                address.getCity()).append(",").append(address.getState()).append(
                ",").append(address.getPostalcode()).append(',').append(address.getCountry());
        return sb.toString();
    }

    /**
     * Text set by callers for display; nothing in this class derives it.
     */
    private String displayString;

    public void setDisplayString(String displayString)
    {
        this.displayString = displayString;
    }

    public String getDisplayString()
    {
        return this.displayString;
    }

    /**
     * A flag of its own, separate from the rich address top flag that getImportance reads.
     */
    private boolean isTop;

    public boolean isTop()
    {
        return isTop;
    }

    public void setTop(boolean isTop)
    {
        this.isTop = isTop;
    }

    /**
     * @return the maskValue
     */
    public MaskValue getMaskValue()
    {
        return maskValue;
    }

    /**
     * @param maskValue
     *            the maskValue to set
     */
    public void setMaskValue(MaskValue maskValue)
    {
        this.maskValue = maskValue;
    }

    public RichAddress getRichAddress()
    {
        return richAddress;
    }

    public void setRichAddress(RichAddress richAddress)
    {
        this.richAddress = richAddress;
    }

    /**
     * @return the requestedAdmin
     */
    public Address getRequestedAdmin()
    {
        return requestedAdmin;
    }

    /**
     * @param requestedAdmin
     *            the requestedAdmin to set
     */
    public void setRequestedAdmin(Address requestedAdmin)
    {
        this.requestedAdmin = requestedAdmin;
    }

    /**
     * @return the isRGC
     */
    public boolean isRGC()
    {
        return isRGC;
    }

    /**
     * @param isRGC
     *            the isRGC to set
     */
    public void setRGC(boolean isRGC)
    {
        this.isRGC = isRGC;
    }

    /**
     * @return the searchLocation
     */
    public GeoCode getSearchLocation()
    {
        return searchLocation;
    }

    /**
     * @param searchLocation
     *            the searchLocation to set
     */
    public void setSearchLocation(GeoCode searchLocation)
    {
        this.searchLocation = searchLocation;
    }

    /**
     * @return the displayLocation
     */
    public GeoCode getDisplayLocation()
    {
        if (this.displayLocation == null) { return this.location; }
        return displayLocation;
    }

    /**
     * @param displayLocation
     *            the displayLocation to set
     */
    public void setDisplayLocation(GeoCode displayLocation)
    {
        this.displayLocation = displayLocation;
    }

    /**
     * @return the doorParity
     */
    public Parity getDoorParity()
    {
        return doorParity;
    }

    /**
     * @param doorParity
     *            the doorParity to set
     */
    public void setDoorParity(Parity doorParity)
    {
        this.doorParity = doorParity;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        GeoCodedAddress other = (GeoCodedAddress) obj;
        try
        {
            // The id is compared, ignoring case, only when this object has one.
            if (this.getId() != null)
            {
                if (!this.getId().equalsIgnoreCase(other.getId())) { return false; }
            }

            // A null address type or address throws here and is caught below, giving false.
            if (!this.getAddressType().equals(other.getAddressType())) { return false; }

            // Country is compared only when both sides have one; the admin parts and street below
            // use null-safe equality.
            if (null != this.getAddress().getCountry() && null != other.getAddress().getCountry())
            {
                if ((!this.getAddress().getCountry().equals(other.getAddress().getCountry()))) { return false; }
            }

            if (!ObjectUtils.equals(this.getAddress().getCity(), other.getAddress().getCity())) { return false; }

            if (!ObjectUtils.equals(this.getAddress().getCounty(), other.getAddress().getCounty())) { return false; }

            if (!ObjectUtils.equals(this.getAddress().getState(), other.getAddress().getState())) { return false; }

            if (!ObjectUtils.equals(this.getAddress().getLocality(), other.getAddress().getLocality())) { return false; }

            if (!ObjectUtils.equals(this.getAddress().getPostalcode(), other.getAddress().getPostalcode())) { return false; }

            if (!ObjectUtils.equals(this.getAddress().getStreet(), other.getAddress().getStreet())) { return false; }

            // cross-street
            String thisXstreetId = this.getAddress().getXstreetId();
            String otherXstreetId = other.getAddress().getXstreetId();
            // Both cross street ids must be empty, or both set and equal ignoring case.
            if (StringUtils.isEmpty(thisXstreetId) ^ StringUtils.isEmpty(otherXstreetId)) { return false; }

            if (StringUtils.isNotEmpty(thisXstreetId) && StringUtils.isNotEmpty(otherXstreetId))
            {
                if (!thisXstreetId.equalsIgnoreCase(otherXstreetId)) { return false; }

                // for cross-street geo-code point, if two cross streets are same, must compare location.
                GeoCode thisLocation = this.getLocation();
                GeoCode otherLocation = other.getLocation();

                // Two results on the same cross street must also share a location, using the
                // fallback getter; a null location on this side throws and yields false.
                if (!thisLocation.equals(otherLocation)) { return false; }
            }

            // door
            Door thisDoor = this.getAddress().getDoor();
            Door otherDoor = other.getAddress().getDoor();

            // Both doors must be absent, or both present with the same original name ignoring
            // case.
            if ((null == thisDoor) ^ (null == otherDoor)) { return false; }
            if ((null != thisDoor && null != otherDoor)
                    && !thisDoor.getOriginalName().equalsIgnoreCase(otherDoor.getOriginalName())) { return false; }

        } catch (Exception e)
        {
            // any exception in equals comparison
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // The hash uses only the cross street id, lowercased as equals ignores its case, and the
        // address type. Country and id are left out, as equals skips them when a side lacks them.
        final int prime = 31;
        int result = 1;
        // The cross street id is lowercased because equals compares it ignoring case. An empty or
        // absent id both contribute 0, matching equals, which treats them alike.
        result = prime
                * result
                + ((address != null && address.getXstreetId() != null) ? address.getXstreetId().toLowerCase(Locale.ROOT).hashCode() : 0);
        result = prime * result + ((addressType == null) ? 0 : addressType.hashCode());
        return result;
    }

    public String getRt()
    {
        return rt;
    }

    public void setRt(String rt)
    {
        this.rt = rt;
    }

    private List<String> addressLines;

    public List<String> getAddressLines()
    {
        return addressLines;
    }

    public void setAddressLines(List<String> addressLines)
    {
        this.addressLines = addressLines;
    }

    public String getTemplateType()
    {
        return templateType;
    }

    public void setTemplateType(String templateType)
    {
        this.templateType = templateType;
    }

    /**
     * @return the originalAddress
     */
    public StdAddress getOriginalAddress()
    {
        return originalAddress;
    }

    /**
     * @param originalAddress
     *            the originalAddress to set
     */
    public void setOriginalAddress(StdAddress originalAddress)
    {
        this.originalAddress = originalAddress;
    }

    /**
     * 
     * <p>
     * Return the original input address of this geocode object.<br/>
     */
    public Address getInput()
    {
        return input;
    }

    /**
     * 
     * <p>
     * Set the original input address of this geocode object. <br/>
     * 
     * @param input
     */
    public void setInput(Address input)
    {
        this.input = input;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public BorderType getBorderType()
    {
        return borderType;
    }

    public void setBorderType(BorderType borderType)
    {
        this.borderType = borderType;
    }
}

/*
 * Carries one geocoding result: the standardized address, location, distance, score, type, policy
 * and door ranges, plus display data. Results sort by total score, then by display score, then by
 * nearer distance. getPrecision derives a precision grade once from the score breakdown, starting
 * from a grade based on the score without distance. Rule checks then adjust that grade for inexact
 * street parts, the CN region and fuzzy policies, and the result is cached. equals matches results
 * by id, type, country, cross street and door, ignoring case in ids and door names.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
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

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The geocoded address data object, holding the standardized address fields,
 * id, entity id, geo location and door ranges. Two GeoCodedAddress objects
 * are compared by score, then display score, then distance.
 * 
 */
public class GeoCodedAddress implements Comparable<GeoCodedAddress> {

    /** The importance of the address for display */
    private Importance importance = Importance.NotImportant;

    /** The precision of the address for display */
    private Precision precision = null;

    /** The parity of the door on the street segment of the address */
    private Parity doorParity;

    /**
     * The display score is the second sort key in compareTo and decides only when total scores
     * tie.
     */
    public float getDisplayScore() {
        return displayScore;
    }

    public void setDisplayScore(float displayScore) {
        this.displayScore = displayScore;
    }

    private boolean isRGC = false;

    /** the search location of RGC */
    private GeoCode searchLocation;

    private float displayScore = 0;

    /* The address's display location in same street side */
    private GeoCode displayLocation;

    /**
     * A TOP_CITY type always yields MostImportant and also overwrites the stored importance, so
     * for such addresses a value given earlier through setImportance is lost.
     */
    public Importance getImportance() {
        if (AddressType.TOP_CITY.equals(addressType)) {
            importance = Importance.MostImportant;
        }
        return importance;
    }

    public void setImportance(Importance importance) {
        this.importance = importance;
    }

    /**
     * The first call computes and caches the grade, so later calls ignore a new request or a
     * changed score; setPrecision(null) makes the next call recompute it. The score-based step
     * must run first because the rule pass calls better() on precision and only moves an existing
     * grade.
     */
    public Precision getPrecision(GeoCodingRequest request) {
        if (null != precision) {
            return precision;
        }
        scoreBasePrecision();
        ruleBasePrecisionAdjust(request);
        return this.precision;
    }

    /**
     * get score base precision
     */
    private void scoreBasePrecision() {
        score.getFloatScore();
        // Score without distance score
        Score scoreWithoutDistance = new Score();
        for (Map.Entry<AddressAttribute, Score> entry : score.getScoreMap().entrySet()) {
            if (entry.getKey() != AddressAttribute.DISTANCE) {
                scoreWithoutDistance.addItemScore(entry.getKey(), entry.getValue());
            }
        }

        float nDoubleScoreWithoutDistance = scoreWithoutDistance.getFloatScore();

        // Thresholds are strict. 0.96 gives Exact, 0.92 gives MediumExact, exactly 0.9 gives
        // Medium, 0.7 gives MediumFuzzy, and 0.6 or less gives Fuzzy.
        if (nDoubleScoreWithoutDistance > 0.95) {
            precision = Precision.Exact;
        } else if (nDoubleScoreWithoutDistance > 0.9) {
            precision = Precision.MediumExact;
        } else if (nDoubleScoreWithoutDistance > 0.75) {
            precision = Precision.Medium;
        } else if (nDoubleScoreWithoutDistance > 0.6) {
            precision = Precision.MediumFuzzy;
        } else {
            precision = Precision.Fuzzy;
        }
    }

    /**
     * try adjusting by rules, if the score is not as good as the rule indicate
     */
    private void ruleBasePrecisionAdjust(GeoCodingRequest request) {
        Score streetScore = null;
        boolean isAllOtherExcatMatch = true;

        // Street, distance and door are skipped here. Every other component, such as city or
        // postal code, must score at least 1 for isAllOtherExcatMatch to stay true.
        for (Map.Entry<AddressAttribute, Score> entry : score.getScoreMap().entrySet()) {
            if (entry.getKey() == AddressAttribute.STREET) {
                streetScore = entry.getValue();
            }
            if (entry.getKey() != AddressAttribute.STREET && entry.getKey() != AddressAttribute.DISTANCE
                    && entry.getKey() != AddressAttribute.DOOR) {
                // All of the other address component scores must be exact
                if (entry.getValue().getFloatScore() < 1) {
                    isAllOtherExcatMatch = false;
                }
            }

        }
        // An Exact grade with any inexact non-street component drops to MediumExact.
        if (!isAllOtherExcatMatch && precision == Precision.Exact) {
            precision = Precision.MediumExact;
        }
        if (null != streetScore) {
            boolean isStreetDirExcatMatch = true;
            boolean isStreetTypeExcatMatch = true;
            
            Score bodyScore = streetScore.getScoreMap().get(AddressAttribute.BODY);
            // In the CN region, an inexact street body lowers any grade better than Medium to
            // Medium.
            if (Region.getCurrentRegion() == Region.CN && bodyScore != null
                    && bodyScore.getFloatScore() < 1
                            && precision.better(Precision.Medium)) {
                precision = Precision.Medium;
            }
            
            Score streetDirScore = streetScore.getScoreMap().get(AddressAttribute.STREET_DIR);
            // An inexact street direction or street type each lowers a better grade to MediumExact
            // and clears its flag for the combined checks below.
            if (null != streetDirScore && streetDirScore.getFloatScore() < 1) {
                isStreetDirExcatMatch = false;
                if (precision.better(Precision.MediumExact)) {
                    precision = Precision.MediumExact;
                }
            }

            Score streetTypeScore = streetScore.getScoreMap().get(AddressAttribute.STREET_TYPE);
            if (null != streetTypeScore && streetTypeScore.getFloatScore() < 1) {
                isStreetTypeExcatMatch = false;
                if (precision.better(Precision.MediumExact)) {
                    precision = Precision.MediumExact;
                }
            }

            // This check can raise the grade. With an exact street body, a street type score of at
            // least 0.23, and all non-street components exact, a grade below MediumExact becomes
            // MediumExact. Example: body 1.0, type 0.5, grade Medium, city and zip 1.0 gives
            // MediumExact.
            if (bodyScore != null && bodyScore.getFloatScore() >= 1 && streetTypeScore != null
                    && streetTypeScore.getFloatScore() >= 0.23 && Precision.MediumExact.better(precision)) {
                boolean isAllScoreExact = isAllOtherExcatMatch;
                if (isAllScoreExact) {
                    precision = Precision.MediumExact;
                }
            }

            // When both street direction and street type are inexact, the grade is held at Medium
            // or below. This runs after the raise above, so it can undo it.
            if (!isStreetDirExcatMatch && !isStreetTypeExcatMatch) {
                if (precision.better(Precision.Medium)) {
                    precision = Precision.Medium;
                }
            }
            // blur match in CN case,
            if (Region.getCurrentRegion() == Region.CN && null != request && request.isNoAdmin()
                    && null != request.getLocationContext()) {
                Admin cityAdmin = request.getLocationContext().getCity();
                Admin theCityAdmin = address.getCity();
                // city is not as same as current city && not in same street
                if (null != cityAdmin && null != theCityAdmin && !cityAdmin.equal(theCityAdmin)
                        && this.distance > 50 * 1000 && !isStreetTypeExcatMatch) {
                    if (precision.better(Precision.Medium)) {
                        precision = Precision.Medium;
                    }
                }
            }
        }

        // In the CN region, both fuzzy policies cap the grade at MediumFuzzy. The policy must be
        // non-null here because getPolicy() is dereferenced.
        if (Region.getCurrentRegion() == Region.CN) {
            if ((getPolicy().equals(AddressSearchPolicy.POLICY_ADDRESS_FUZZY)
                    || getPolicy().equals(AddressSearchPolicy.POLICY_ADDRESS_STREET_GRAM_FUZZY))
                    && precision.better(Precision.MediumFuzzy)) {
                precision = Precision.MediumFuzzy;
            }
        }
    }

    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    /** The global unique id */
    private String id;

    /** The standardized address fields */
    private StdAddress address;

    /** The extended address info */
    private RichAddress richAddress;

    /** The geo location of the address */
    private GeoCode location;

    /** The distance in meters from input to the address location */
    private double distance;

    /** The score of the address relative to input */
    private Score score;

    /** The entity ID */
    private String entityId;

    /** The address type */
    private AddressType addressType;

    /**
     * Compared against the AddressSearchPolicy string constants in ruleBasePrecisionAdjust.
     */
    private String policy;

    /** The address source chain */
    private String source;

    private MaskValue maskValue;

    /** The source priority */
    private int priority = 0;

    /** The door range */
    private List<DoorRange> doorRanges;

    private String dataset;

    private boolean isTop;

    private String displayString;

    public GeoCodedAddress() {
    }

    /** Copy constructor of the object. */
    public GeoCodedAddress(GeoCodedAddress rhs) {
        // References are copied, not values: the StdAddress, GeoCode, Score and door range list
        // are shared with rhs, so changing one of them through either object shows in both. All
        // other fields, such as precision, importance, display score, rich address, mask value and
        // door parity, keep their defaults.
        this.address = rhs.getAddress();
        this.id = rhs.id;

        this.location = rhs.location;

        this.distance = rhs.distance;

        this.score = rhs.score;
        this.dataset = rhs.dataset;
        this.entityId = rhs.entityId;

        this.addressType = rhs.addressType;

        this.policy = rhs.policy;

        this.source = rhs.source;
        this.priority = rhs.priority;
        this.doorRanges = rhs.doorRanges;
    }

    public StdAddress getAddress() {
        return address;
    }

    public void setAddress(StdAddress address) {
        this.address = address;
    }

    public void setAddress(Address address) {
        // Looks up the standardization cache by the raw address's country and language, parsed
        // into ACCountry and ACLanguage, and builds the StdAddress from the address and that
        // cache.
        RegionStdCache stdCache =
                StdCacheManager.getRegionCache(ACCountry.parse(address.getCountry()),
                        ACLanguage.parse(address.getLanguage()));
        this.address = new StdAddress(address, stdCache);
    }

    public GeoCode getLocation() {
        return location;
    }

    public void setLocation(GeoCode location) {
        this.location = location;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Score getScore() {
        return score;
    }

    public void setScore(Score score) {
        this.score = score;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getId() {
        return id;
    }

    public void setId(String entityId) {
        this.id = entityId;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    @Override
    /** Compare this geo-coded address to the given obj by score, display score and distance. */
    public int compareTo(GeoCodedAddress obj) {
        // A higher total score compares greater, so it sorts later in ascending order. Example:
        // scores 0.8 and 0.9 give a negative result for the 0.8 side. This step is skipped when
        // either score is null.
        if (null != this.getScore() && null != obj.getScore()) {
            int nDiff =
                    Float.compare(this.getScore().getFloatScore(), obj.getScore().getFloatScore());
            if (nDiff != 0) {
                return nDiff;
            }
        }

        {
            int nDiff = Float.compare(displayScore, obj.displayScore);
            if (nDiff != 0) {
                return nDiff;
            }
        }
        // A negative distance on either side leaves the two results tied.
        if (distance >= 0 && obj.distance >= 0) {
            // A smaller distance is better, so the arguments are swapped
            return Double.compare(obj.distance, distance);
        }

        return 0;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType type) {
        this.addressType = type;

    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String policy) {
        this.source = policy;
    }

    public List<DoorRange> getDoorRanges() {
        return doorRanges;
    }

    public void setDoorRanges(List<DoorRange> doorRanges) {
        this.doorRanges = doorRanges;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // address must be non-null here; missing parts print as "null" through
        // StringBuilder.append.
        sb.append(address.getDoor()).append(",").append(address.getStreet());
        if (address.getXstreet() != null) {
            sb.append("@").append(address.getXstreet().getOriginalName());
        }
        sb.append(",").append(address.getLocality()).append(",").append(address.getCity())
                .append(",").append(address.getState()).append(",").append(address.getPostalcode())
                .append(',').append(address.getCountry());

        return sb.toString();
    }

    public void setDisplayString(String ds) {
        this.displayString = ds;
    }

    public String getDisplayString() {
        return displayString;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public MaskValue getMaskValue() {
        return maskValue;
    }

    public void setMaskValue(MaskValue maskValue) {
        this.maskValue = maskValue;
    }

    public RichAddress getRichAddress() {
        return richAddress;
    }

    public void setRichAddress(RichAddress richAddress) {
        this.richAddress = richAddress;
    }

    public boolean isRGC() {
        return isRGC;
    }

    public void setRGC(boolean isRGC) {
        this.isRGC = isRGC;
    }

    public GeoCode getSearchLocation() {
        return searchLocation;
    }

    public void setSearchLocation(GeoCode searchLocation) {
        this.searchLocation = searchLocation;
    }

    public GeoCode getDisplayLocation() {
        return displayLocation;
    }

    public void setDisplayLocation(GeoCode displayLocation) {
        this.displayLocation = displayLocation;
    }

    public Parity getDoorParity() {
        return doorParity;
    }

    public void setDoorParity(Parity doorParity) {
        this.doorParity = doorParity;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeoCodedAddress other = (GeoCodedAddress) obj;
        // Any exception in these checks, such as one from a null id or null address, makes equals
        // return false rather than throw.
        try {
            if (!getId().equalsIgnoreCase(other.getId())) {
                return false;
            }
            if (!getAddressType().equals(other.getAddressType())) {
                return false;
            }
            // country check
            if (null != getAddress().getCountry() && null != other.getAddress().getCountry()
                    && !getAddress().getCountry().equals(other.getAddress().getCountry())) {
                return false;
            }
            String srcXsteetId = getAddress().getXstreetId();
            String dstXstreetId = other.getAddress().getXstreetId();
            // A result with a cross street id never matches one without. When both have one, the
            // ids must be equal ignoring case.
            if (StringUtils.isEmpty(srcXsteetId) ^ StringUtils.isEmpty(dstXstreetId)) {
                return false;
            }
            if (StringUtils.isNotEmpty(srcXsteetId) && StringUtils.isNotEmpty(dstXstreetId)
                    && !srcXsteetId.equalsIgnoreCase(dstXstreetId)) {
                return false;
            }
            Door srcDoor = getAddress().getDoor();
            Door dstDoor = other.getAddress().getDoor();
            // Doors follow the same rule: both absent, or both present with original names equal
            // ignoring case. Example: doors "12A" and "12a" match.
            if (((null == srcDoor) ^ (null == dstDoor))) {
                return false;
            }
            if (null != srcDoor && null != dstDoor) {
                if (!srcDoor.getOriginalName().equalsIgnoreCase(dstDoor.getOriginalName())) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }

        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Door and country are not hashed, so addresses differing only by door or country share a
        // hash code.
        result = prime * result
                + ((address != null && address.getXstreetId() != null) ? address.getXstreetId().toLowerCase(Locale.ROOT).hashCode() : 0);
        result = prime * result + ((addressType == null) ? 0 : addressType.hashCode());
        // Lower-casing with Locale.ROOT, as for the cross street id above, matches the
        // case-insensitive id check in equals without depending on the default locale.
        result = prime * result + ((id == null) ? 0 : id.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }
}

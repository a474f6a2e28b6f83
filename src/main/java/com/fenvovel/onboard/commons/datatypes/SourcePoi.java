/*
 * Holds every attribute gathered for one merged point of interest in mutable fields reached
 * through getters and setters, with no validation beyond a few merge rules. Coordinates live in
 * six GeoPoint objects (display, navigation, and Google and DMTI copies of each) created with the
 * instance; the int latitude/longitude setters write into those objects in place, while the
 * location setters swap the object itself. Per-language address parts can be replaced as whole
 * maps or merged one language at a time through updateName, which keeps the longer text. Most
 * collection getters hand back the live collection, so callers edit the POI through them.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.richattributes.AutoNaviRichContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A raw data structure holder for all the merged POI which is from tabc
 *
 */
public class SourcePoi {

    private String id;
    private String tnpoiId; // -- Fenvovel POI ID (Cross country)
    
    /**
     * Parent and child identifiers are kept as single opaque strings; nothing here splits or
     * checks them, and toString prints only the parent one.
     */
    private String parentIdGather;
    private String childIdGather;
    /**
     * Starts null, as do phone, encodedPhone, servedCities and vendorCode, whereas the other
     * collections start empty; their getters can return null until a setter runs.
     */
    private Set<String> vendorPoiId;
    
    /**
     * Keyed by language, each holding a list of names; replaced wholesale by setNames, which may
     * also install null.
     */
    private Map<String, List<String>> names = new HashMap<String, List<String>>();
    private Map<String, List<String>> officialNames = new HashMap<String, List<String>>();
    private Set<String> officialLanguage = new HashSet<String>();
    
    /**
     * Created up front so setDisIntLat and setDisIntLon can write coordinates with no prior
     * setDisLocation call; a later setDisLocation discards whatever those setters wrote into the
     * old point.
     */
    private GeoPoint disLocation = new GeoPoint();
    private GeoPoint navLocation = new GeoPoint();
    
    private String disDoorNum;
    private String navDoorNum;
    /**
     * Street names per language; unlike city, county, state, buildUp, pa and ka, the two street
     * maps have no language-by-language setter, so no longer-name merge applies to them.
     */
    private Map<String, String> disStreet = new HashMap<String, String>();
    private Map<String, String> navStreet = new HashMap<String, String>();
    private Map<String, String> city = new HashMap<String, String>();
    private Map<String, String> county = new HashMap<String, String>();
    private Map<String, String> state = new HashMap<String, String>();
    private Map<String, String> buildUp = new HashMap<String, String>();
    private Map<String, String> pa = new HashMap<String, String>();
    private Map<String, String> ka = new HashMap<String, String>();
    private String country;
    private String postalcode;
    
    // ==================== category level information  =======================
    private int[] categoryIds;

    // ==================== importance level information =======================
    private List<PoiImportance> importances = new ArrayList<PoiImportance>();

    // ==================== brand level information =============================
    private Set<String> chainIds = new HashSet<String>();
    /**
     * Filled either one icon at a time through addBrandIcon or in bulk through setBrandIcons; both
     * write into this same set object and never replace it.
     */
    private Set<String> brandIcons = new HashSet<>();

    private Set<String> phone;
    private Set<String> encodedPhone;
    private String airportCode;
    private Set<String> servedCities;
    /**
     * Keyed like names; starts empty, and setSynonyms can swap in any map, including null.
     */
    private Map<String, List<String>> synonyms = new HashMap<>();
    
    // ==================== extra score for sorting ============================
    private double score; 
    
    // ==================== extra flag for PoiVendorCode  ============================
    private Set<String> vendorCode;
    
    private String flag; // -- original flag
    private String delta; // - original delta
    
    /**
     * The email, website and pvIDs arrays are stored and returned as the very array passed in, so
     * edits through either reference show in both.
     */
    private String[] email;
    
    private String[] website;
    
    private String[] pvIDs;
    
    private String mapLinkId;
    
    private String sideOfStreet;
    
    private String michelinAttributes;
    private String wcityAttributes;
    /**
     * Boxed so that null can mark an attribute that was never set, distinct from zero; placeRank
     * follows the same rule.
     */
    private Integer existenceAttributes;
    private Integer placeRank;
    private LonelyPlanetRichAttributes lpAttributes;
    
    /**
     * Kept as one unparsed string; updateStatus is likewise free text and appears in toString.
     */
    private String openHour;
    private String updateStatus;
    // rich content is only kept for the CN region
    private AutoNaviRichContent anRichContent = Region.is(Region.CN) ? new AutoNaviRichContent() : null;
    
    /**
     * Neither list has a setter; callers add entries through getAcronyms and getSZMs, which return
     * these lists themselves.
     */
    private List<String> acronyms = new ArrayList<String>();
    private List<String> szms = new ArrayList<String>();
    
    private int priority;
    
    /**
     * Public and without accessors, so any code can read or assign it directly; it starts null.
     */
    public Collection<String> searchLangs;
    
    private String evChargeStation;
        
    
    public LonelyPlanetRichAttributes getLpAttributes() {
        return lpAttributes;
    }

    public void setLpAttributes(LonelyPlanetRichAttributes lpAttributes) {
        this.lpAttributes = lpAttributes;
    }

    /**
     * There is no setter, so rich content is added by editing the returned object; where the field
     * was left null at construction this returns null and callers must check.
     */
    public AutoNaviRichContent getAutoNaviRichContent() {
        return anRichContent;
    }
    
    public Set<String> getBrandIcons()
    {
        return brandIcons;
    }

    /**
     * Null and empty strings are skipped; since the target is a set, adding the same icon twice
     * keeps one copy.
     */
    public void addBrandIcon(String brandIcons)
    {
        if(null!=brandIcons && !brandIcons.isEmpty())
        {
            this.brandIcons.add(brandIcons);
        }
    }
    /**
     * Replaces the contents, not the set: a null argument leaves the current icons as they are, an
     * empty collection clears them, and unlike addBrandIcon, empty strings in the collection are
     * copied in.
     */
    public void setBrandIcons(Collection<String> brandIcons)
    {
        if(null!=brandIcons)
        {
            this.brandIcons.clear();
            this.brandIcons.addAll(brandIcons);
        }
    }
    
    public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String getMichelinAttributes() {
		return michelinAttributes;
	}

	public void setMichelinAttributes(String michelinAttributes) {
		this.michelinAttributes = michelinAttributes;
	}
	
	public String getWcityAttributes() {
		return wcityAttributes;
	}

	public void setWcityAttributes(String wcityAttributes) {
		this.wcityAttributes = wcityAttributes;
	}
	public Integer getExistenceAttributes() {
		return existenceAttributes;
	}
	
	public void setExistenceAttribute(Integer existenceAttributes) {
		this.existenceAttributes = existenceAttributes;
	}
	public Integer getPlaceRank() {
		return placeRank;
	}

	public void setPlaceRank(Integer placeRank) {
		this.placeRank = placeRank;
	}
	
	public Set<String> getVendorCode()
    {
        return vendorCode;
    }
    
    /**
     * Stores the caller's set itself, so later changes made by the caller show through
     * getVendorCode.
     */
    public void setVendorCode(Set<String> vendorCode)
    {
        this.vendorCode = vendorCode;
    }
    

    /**
     * Defaults to 0.0 and, like priority (default 0), is only stored; no method here computes it.
     */
    public double getScore() {
       return score;
    }
    
    public void setScore(double score) {
        this.score = score;
     }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getParentIdGather() {
        return parentIdGather;
    }

    public void setParentIdGather(String parentIdGather) {
        this.parentIdGather = parentIdGather;
    }

    public String getChildIdGather() {
        return childIdGather;
    }

    public void setChildIdGather(String childIdGather) {
        this.childIdGather = childIdGather;
    }
    
    /**
     * Reads the current display point; how its int and double forms relate is decided by GeoPoint.
     */
    public double getDisLat()
    {
        return disLocation.getLat();
    }
    
    public int getDisIntLat()
    {
        return disLocation.getIntLat();
    }
    
    /**
     * Writes into the existing display point in place, so a GeoPoint obtained from getDisLocation
     * or passed to setDisLocation sees the new latitude too.
     */
    public void setDisIntLat(int lat)
    {
        disLocation.setIntLat(lat);
    }
    
    public double getDisLon()
    {
        return disLocation.getLon();
    }
    
    public int getDisIntLon()
    {
        return disLocation.getIntLon();
    }
    
    public void setDisIntLon(int lon)
    {
        disLocation.setIntLon(lon);
    }
    
    /**
     * Delegates the check wholly to GeoPoint.isValid, so the rule for a usable coordinate lives
     * there.
     */
    public boolean isDisLatLonValid()
    {
        return disLocation.isValid();
    }

    public GeoPoint getDisLocation() {
        return disLocation;
    }

    /**
     * Swaps the point object; passing null makes the display lat/lon accessors, isDisLatLonValid
     * and toString throw NullPointerException.
     */
    public void setDisLocation(GeoPoint disLocation) {
        this.disLocation = disLocation;
    }

    public GeoPoint getNavLocation() {
        return navLocation;
    }

    /**
     * Has the same effect on the navigation accessors as setDisLocation has on the display ones.
     */
    public void setNavLocation(GeoPoint navLocation) {
        this.navLocation = navLocation;
    }

    public double getNavLat() {
        return navLocation.getLat();
    }

    public int getNavIntLat()
    {
        return navLocation.getIntLat();
    }
    
    /**
     * Like setDisIntLat, mutates the shared navigation point in place.
     */
    public void setNavIntLat(int lat)
    {
        navLocation.setIntLat(lat);
    }

    public double getNavLon() {
        return navLocation.getLon();
    }
    
    public int getNavIntLon()
    {
        return navLocation.getIntLon();
    }

    public void setNavIntLon(int lon) {
        navLocation.setIntLon(lon);
    }
    
    public boolean isNavLatLonValid()
    {
        return navLocation.isValid();
    }

    // google data -----------------------------------
    private GeoPoint googleDisLocation = new GeoPoint();
    private GeoPoint googleNavLocation = new GeoPoint();
    /**
     * Starts null; nothing in this class uses it beyond its getter and setter.
     */
    private GoogleGeocodingLocationType googleLocationType;

    public double getGoogleDisLat() {
        return googleDisLocation.getLat();
    }

    public int getGoogleDisIntLat() {
        return googleDisLocation.getIntLat();
    }

    /**
     * Stores lat in the existing Google display point; whichever branch runs, the point ends up
     * holding this latitude, valid or not.
     */
    public void setGoogleDisIntLat(int lat) {
        googleDisLocation.setIntLat(lat);
        if (!googleDisLocation.isValid()) {
            googleDisLocation.setIntLat(lat);
        }
    }

    public double getGoogleDisLon() {
        return googleDisLocation.getLon();
    }

    public int getGoogleDisIntLon() {
        return googleDisLocation.getIntLon();
    }

    public void setGoogleDisIntLon(int lon) {
        googleDisLocation.setIntLon(lon);
        if (!googleDisLocation.isValid()) {
            googleDisLocation.setIntLon(lon);
        }
    }

    /**
     * Returns the live Google display point, so changes made through it affect getGoogleDisLat and
     * the int getters.
     */
    public GeoPoint getGoogleDisLocation() {
        return googleDisLocation;
    }

    public void setGoogleDisLocation(GeoPoint googleDisLocation) {
        this.googleDisLocation = googleDisLocation;
    }

    public double getGoogleNavLat() {
        return googleNavLocation.getLat();
    }

    public int getGoogleNavIntLat() {
        return googleNavLocation.getIntLat();
    }

    /**
     * Same write-in-place pattern for the Google navigation point; the Google points and the POI's
     * own display/navigation points are separate objects, so setting one never moves another.
     */
    public void setGoogleNavIntLat(int lat) {
        googleNavLocation.setIntLat(lat);
        if (!googleNavLocation.isValid()) {
            googleNavLocation.setIntLat(lat);
        }
    }

    public double getGoogleNavLon() {
        return googleNavLocation.getLon();
    }

    public int getGoogleNavIntLon() {
        return googleNavLocation.getIntLon();
    }

    public void setGoogleNavIntLon(int lon) {
        googleNavLocation.setIntLon(lon);
        if (!googleNavLocation.isValid()) {
            googleNavLocation.setIntLon(lon);
        }
    }

    public GeoPoint getGoogleNavLocation() {
        return googleNavLocation;
    }

    public void setGoogleNavLocation(GeoPoint googleNavLocation) {
        this.googleNavLocation = googleNavLocation;
    }
    
    public GoogleGeocodingLocationType getGoogleLocationType() {
        return googleLocationType;
    }

    public void setGoogleLocationType(GoogleGeocodingLocationType googleLocationType) {
        this.googleLocationType = googleLocationType;
    }

    //DMTI data-----------------------------------------
    private GeoPoint dmtiDisLocation = new GeoPoint();
    private GeoPoint dmtiNavLocation = new GeoPoint();

    public double getDmtiDisLat() {
        return dmtiDisLocation.getLat();
    }

    public int getDmtiDisIntLat() {
        return dmtiDisLocation.getIntLat();
    }

    /**
     * DMTI coordinates follow the Google pattern: each int setter writes into its own DMTI point
     * and leaves the value there whether or not the point is valid.
     */
    public void setDmtiDisIntLat(int lat) {
        dmtiDisLocation.setIntLat(lat);
        if (!dmtiDisLocation.isValid()) {
            dmtiDisLocation.setIntLat(lat);
        }
    }

    public double getDmtiDisLon() {
        return dmtiDisLocation.getLon();
    }

    public int getDmtiDisIntLon() {
        return dmtiDisLocation.getIntLon();
    }

    public void setDmtiDisIntLon(int lon) {
        dmtiDisLocation.setIntLon(lon);
        if (!dmtiDisLocation.isValid()) {
            dmtiDisLocation.setIntLon(lon);
        }
    }

    public GeoPoint getDmtiDisLocation() {
        return dmtiDisLocation;
    }

    /**
     * Swapping in null here makes the DMTI display accessors throw NullPointerException; toString
     * does not read DMTI points.
     */
    public void setDmtiDisLocation(GeoPoint dmtiDisLocation) {
        this.dmtiDisLocation = dmtiDisLocation;
    }

    public double getDmtiNavLat() {
        return dmtiNavLocation.getLat();
    }

    public int getDmtiNavIntLat() {
        return dmtiNavLocation.getIntLat();
    }

    public void setDmtiNavIntLat(int lat) {
        dmtiNavLocation.setIntLat(lat);
        if (!dmtiNavLocation.isValid()) {
            dmtiNavLocation.setIntLat(lat);
        }
    }

    public double getDmtiNavLon() {
        return dmtiNavLocation.getLon();
    }

    public int getDmtiNavIntLon() {
        return dmtiNavLocation.getIntLon();
    }

    public void setDmtiNavIntLon(int lon) {
        dmtiNavLocation.setIntLon(lon);
        if (!dmtiNavLocation.isValid()) {
            dmtiNavLocation.setIntLon(lon);
        }
    }

    public GeoPoint getDmtiNavLocation() {
        return dmtiNavLocation;
    }

    public void setDmtiNavLocation(GeoPoint dmtiNavLocation) {
        this.dmtiNavLocation = dmtiNavLocation;
    }

    // =======  Getter/Setter of address ====================

    public Map<String, String> getDisStreet() {
        return disStreet;
    }

    public void setDisStreet(Map<String, String> disStreet) {
        this.disStreet = disStreet;
    }

    public Map<String, String> getNavStreet() {
        return navStreet;
    }

    public void setNavStreet(Map<String, String> navStreet) {
        this.navStreet = navStreet;
    }

    public Map<String, String> getCity() {
        return city;
    }

    /**
     * Installs the caller's map itself; later setCity(lang, value) calls merge into that same map,
     * so the caller sees them.
     */
    public void setCity(Map<String, String> city) {
        this.city = city;
    }
    
    /**
     * Merges one language through updateName: with "Springfld" stored, "Springfield" replaces it,
     * and a later "Sprgfld" is ignored as shorter.
     */
    public void setCity(String lang, String city) {
        updateName(this.city, lang, city);
    }

    public Map<String, String> getCounty() {
        return county;
    }

    public void setCounty(Map<String, String> county) {
        this.county = county;
    }
    
    public void setCounty(String lang, String county) {
        updateName(this.county, lang, county);
    }

    public Map<String, String> getState() {
        return state;
    }

    public void setState(Map<String, String> state) {
        this.state = state;
    }

    public void setState(String lang, String state) {
        updateName(this.state, lang, state);
    }
    
    public Map<String, String> getBuildUp() {
        return buildUp;
    }

    public void setBuildUp(Map<String, String> buildUp) {
        this.buildUp = buildUp;
    }
    
    public void setBuildUp(String lang, String buildUp) {
        updateName(this.buildUp, lang, buildUp);
    }
    
    public Map<String, String> getPa() {
        return pa;
    }

    public void setPa(Map<String, String> pa) {
        this.pa = pa;
    }
    
    /**
     * The pa and ka parts use the same longer-name merge as city.
     */
    public void setPa(String lang, String pa) {
        updateName(this.pa, lang, pa);
    }
    
    public Map<String, String> getKa() {
        return ka;
    }

    public void setKa(Map<String, String> ka) {
        this.ka = ka;
    }

    public void setKa(String lang, String ka) {
        updateName(this.ka, lang, ka);
    }
    
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    /**
     * Returned as stored and null until set; toString prints null through Arrays.toString in that
     * case.
     */
    public int[] getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(int[] categoryIds) {
        this.categoryIds = categoryIds;
    }

    public Set<String> getServedCities() {
        return servedCities;
    }
    
    public void setServedCities(Set<String> servedCities) {
        this.servedCities = servedCities;
    }
    
    public List<PoiImportance> getImportances() {
        return importances;
    }

    /**
     * May install null; toString then prints an empty string for importances instead of null.
     */
    public void setImportances(List<PoiImportance> importances) {
        this.importances = importances;
    }

    /**
     * Starts empty, but setChainIds may replace it with any set, including null, which toString
     * prints as null.
     */
    public Set<String> getChainIds() {
        return chainIds;
    }

    public void setChainIds(Set<String> chainIds) {
        this.chainIds = chainIds;
    }

    /**
     * Null until setPhone runs; phone is printed in toString, encodedPhone is not.
     */
    public Set<String> getPhone() {
        return phone;
    }

    public void setPhone(Set<String> phone) {
        this.phone = phone;
    }
    
    public Set<String> getEncodedPhone() {
        return encodedPhone;
    }

    public void setEncodedPhone(Set<String> encodedPhone) {
        this.encodedPhone = encodedPhone;
    }
    
    public String getDisDoorNum() {
        return disDoorNum;
    }

    public void setDisDoorNum(String disDoorNum) {
        this.disDoorNum = disDoorNum;
    }

    public String getNavDoorNum() {
        return navDoorNum;
    }

    public void setNavDoorNum(String navDoorNum) {
        this.navDoorNum = navDoorNum;
    }

    public String getAirportCode() {
        return airportCode;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    public Map<String, List<String>> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(Map<String, List<String>> synonyms) {
        this.synonyms = synonyms;
    }
    
    public List<String> getAcronyms() {
        return acronyms;
    }
    
    public List<String> getSZMs() {
        return szms;
    }

	public Map<String, List<String>> getNames() {
        return names;
    }

    public void setNames(Map<String, List<String>> names) {
        this.names = names;
    }
    
    public Map<String, List<String>> getOfficialNames() {
        return officialNames;
    }
    
    /**
     * Replaces the official-names map outright; the official-language set is kept separately and
     * not updated to match.
     */
    public void setOfficalNames(Map<String, List<String>> officialNames) {
        this.officialNames = officialNames;
    }
    
    public Set<String> getOfficialLanguage() {
        return officialLanguage;
    }
    
    public void setOfficialLanguage(Set<String> officialLanguage) {
        this.officialLanguage = officialLanguage;
    }
    
    public String getFlag() {
        return flag;
    }
    
    public void setFlag(String flag) {
        this.flag = flag;
    }
    
    
    public String getDelta() {
        return delta;
    }
    
    public void setDelta(String delta) {
        this.delta = delta;
    }
    
    public Set<String> getVendorPoiId() {
        return vendorPoiId;
    }

    public void setVendorPoiId(Set<String> vendorPoiId) {
        this.vendorPoiId = vendorPoiId;
    }
    public String[] getEmail()
    {
        return email;
    }

    public void setEmail(String[] email)
    {
        this.email = email;
    }
    public String[] getWebsite()
    {
        return website;
    }

    public void setWebsite(String[] website)
    {
        this.website = website;
    }
    
    public String[] getPvIDs() {
		return pvIDs;
	}

	public void setPvIDs(String[] pvIDs) {
		this.pvIDs = pvIDs;
	}

	public String getEvChargeStation() {
		return evChargeStation;
	}

	public void setEvChargeStation(String evChargeStation) {
		this.evChargeStation = evChargeStation;
	}

	public String getMapLinkId() {
        return mapLinkId;
    }

    public void setMapLinkId(String mapLinkId) {
        this.mapLinkId = mapLinkId;
    }
    
    public String getSideOfStreet() {
        return sideOfStreet;
    }
    
    public void setSideOfStreet(String sideOfStreet) {
        this.sideOfStreet = sideOfStreet;
    }

    /**
     * Summarises identity, names, display and navigation coordinates, address, category, brand,
     * contact and scoring fields; Google and DMTI coordinates, email, website and rich attributes
     * are left out.
     */
    @Override
    public String toString() {
        return "POI [id=" + id + ", parend id=" + parentIdGather + 
                ", names=" + names + ", disLat=" + disLocation.getLat() + 
                ", disLon=" + disLocation.getLon() + ", navLat=" + navLocation.getLat() + ", navLon=" + navLocation.getLon() + 
                ", doorNum=" + disDoorNum + ", navDoorNum=" + navDoorNum + ", street=" + disStreet + 
                ", navStreet=" + navStreet + ", buildUp=" + buildUp + ", city=" + city + 
                ", state=" + state + ", country=" + country + 
                ", postalcode=" + postalcode  + ", categoryIds=" + Arrays.toString(categoryIds) + ", importances=" + 
                (importances == null ? "" : importances) + ", chainId=" + chainIds +  ", brandIcons=" + brandIcons + ", phone=" + phone + 
                ", airportCode=" + airportCode  + ", map_link_id="+mapLinkId +
                ", side_of_street=" + sideOfStreet +
                ", synonyms=" + synonyms + ", score=" + score + ", update_status=" + updateStatus + "]";
    }
    
    // keeps the longer name for a language
    private void updateName(Map<String, String> targetMap, String lang, String name) {
        // Only a strictly longer name replaces the stored one, so on equal length the first value
        // wins. A null name is stored when the language has no value yet, but throws
        // NullPointerException once a value exists, because name.length() is then evaluated.
        String curValue = targetMap.get(lang);
        if (curValue == null || curValue.length() < name.length()) {
        	targetMap.put(lang, name);
        }
    }

    public String getTnpoiId() {
        return tnpoiId;
    }

    public void setTnpoiId(String tnpoiId) {
        this.tnpoiId = tnpoiId;
    }

    public String getOpenHour() {
        return openHour;
    }

    public void setOpenHour(String openHour) {
        this.openHour = openHour;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }
}

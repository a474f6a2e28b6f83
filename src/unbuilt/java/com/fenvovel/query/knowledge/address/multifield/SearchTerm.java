/*
 * Holds one query token or n-gram together with its location, the address roles it may play and
 * the normalized forms gathered for those roles. Role detection sets the flags and fills the
 * lists, maps and zip fields. MultifieldQueryHelper reads them to build per-role queries,
 * SearchTermCandidate turns the flags into tags, and the China cleanup clears the state flag
 * through setState. copyRole and the copy constructor move this role state between instances by
 * sharing references, and clearRole resets flags only.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/** 
 * Search Term Model Object
 * 
 */
public class SearchTerm
{
    protected String  term;
    /**
     * Kept apart from term and lowercased by its setter; the China municipality check reads this
     * field, while the queries use term.
     */
    protected String  originalTerm;
    protected boolean isState;
    protected boolean isCity;
    protected boolean isZip;
    protected boolean isLocality;
    protected boolean isCountry;
    protected boolean isCounty;
    /**
     * Copied by copyRole but left alone by clearRole.
     */
    protected boolean knowledgeEnsured;
    public boolean    isDoor;
    protected int     gram;
    protected boolean isUnknown;

    protected boolean isZipPatternMatch;
    /**
     * Both are -1 when the three-argument constructor is used, since it sets no offsets.
     */
    protected int     start;
    protected int     end;

    protected int               position;

    public boolean              isStreetType;
    public boolean              isDirection;

    /**
     * Each entry's key picks a body-field variant via AddressSchema.getFieldName and its value is
     * searched there; city and locality each have their own map.
     */
    protected Map<String, String> cityBodyByLangs;
    protected Map<String, String> localityBodyByLangs;
    
    protected List<String>        normalizedStateList;
    protected List<String>        normalizedCountyList;
    protected String              zipBody;
    /**
     * Starts as an empty list so genZipQuery can call addAll without a null check, and the setter
     * only ever replaces it with a non-empty list.
     */
    protected List<String>        rewrittedZip = Collections.emptyList();
    
    protected ACCountry			  normalizedCountry;
    
    protected List<String>        normalizedCityList;

    public SearchTerm(String term, int position, int gram, int start, int end)
    {
        this.term = term;
        this.position = position;
        this.gram = gram;
        this.start = start;
        this.end = end;
    }

    public SearchTerm(String term, int position, int gram)
    {
        this.term = term;
        this.gram = gram;
        this.position = position;
        this.start = -1;
        this.end = -1;
    }

    /**
     * Copies text, position, gram, offsets, isDoor, originalTerm and everything copyRole copies;
     * isStreetType and isDirection start false in the copy. The lists and maps are shared, so once
     * a list exists, adding a normalized value on one object shows up on the other.
     */
    public SearchTerm(SearchTerm that)
    {
        this.term = that.term;
        this.position = that.position;
        this.gram = that.gram;
        copyRole(that);
        this.start = that.start;
        this.end = that.end;
        this.isDoor = that.isDoor;
        this.originalTerm = that.getOriginalTerm();
    }

    /**
     * Assigns every role flag, isUnknown, knowledgeEnsured and all normalization data by
     * reference. Text, offsets, position and the door, street type and direction flags are not
     * touched.
     */
    public void copyRole(SearchTerm that)
    {
        
        this.isZip = that.isZip;
        this.isCity = that.isCity;
        this.isState = that.isState;
        this.isLocality = that.isLocality;
        this.cityBodyByLangs = that.cityBodyByLangs;
        this.zipBody = that.zipBody;
        this.rewrittedZip = that.rewrittedZip;
        this.isUnknown = that.isUnknown;
        this.isZipPatternMatch = that.isZipPatternMatch;
        this.normalizedCityList = that.normalizedCityList;
        this.normalizedStateList = that.normalizedStateList;
        this.normalizedCountyList = that.normalizedCountyList;
        this.localityBodyByLangs = that.localityBodyByLangs;
        this.isCountry = that.isCountry;
        this.normalizedCountry = that.normalizedCountry;
        this.isCounty = that.isCounty;
        this.knowledgeEnsured = that.knowledgeEnsured;
    }

    /**
     * Resets only the six role flags. Normalized lists, body maps, zip data, isUnknown and
     * knowledgeEnsured survive, so setting a flag again later reuses the earlier normalization
     * data.
     */
    public void clearRole()
    {
        this.isZip = false;
        this.isCity = false;
        this.isState = false;
        this.isLocality = false;
        this.isCountry = false;
        this.isCounty = false;
        
    }

    public String getTerm()
    {
        return term;
    }

    public void setTerm(String term)
    {
        this.term = term;
    }
    
    public String getOriginalTerm() {
        return originalTerm;
    }

    public void setOriginalTerm(String originalTerm) {
        this.originalTerm = StringUtils.lowerCase(originalTerm);
    }

    public boolean isState()
    {
        return isState;
    }

    public void setState(boolean isState)
    {
        this.isState = isState;
    }

    public boolean isCity()
    {
        return isCity;
    }

    public void setCity(boolean isCity)
    {
        this.isCity = isCity;
    }

    public boolean isZip()
    {
        return isZip;
    }

    public void setZip(boolean isZip)
    {
        this.isZip = isZip;
    }

    public boolean isLocality()
    {
        return isLocality;
    }

    public void setLocality(boolean isLocality)
    {
        this.isLocality = isLocality;
    }

    public int getGram()
    {
        return gram;
    }

    public void setGram(int gram)
    {
        this.gram = gram;
    }

    /**
     * True when any of the six role flags is set; isUnknown, isDoor, isStreetType and isDirection
     * do not count.
     */
    public boolean hasRole()
    {
        return isCounty || isCity || isState || isZip || isLocality || isCountry;
    }

    public boolean isUnknown()
    {
        return isUnknown;
    }

    public Map<String, String> getCityBodyByLangs() {
        return cityBodyByLangs;
    }

    public void setCityBodyByLangs(Map<String, String> bodyByLangs) {
        this.cityBodyByLangs = bodyByLangs;
    }

    public Map<String, String> getLocalityBodyByLangs() {
        return localityBodyByLangs;
    }

    public void setLocalityBodyByLangs(Map<String, String> bodyByLangs) {
        this.localityBodyByLangs = bodyByLangs;
    }

    public String getZipBody() {
        return zipBody;
    }

    public void setZipBody(String zipBody) {
        this.zipBody = zipBody;
    }

    public void setUnknown(boolean isUnknown)
    {
        this.isUnknown = isUnknown;
    }

    public boolean isZipPatternMatch()
    {
        return isZipPatternMatch;
    }

    public void setZipPatternMatch(boolean isZipPatternMatch)
    {
        this.isZipPatternMatch = isZipPatternMatch;
    }

    public int getStart()
    {
        return start;
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public int getEnd()
    {
        return end;
    }

    public void setEnd(int end)
    {
        this.end = end;
    }
    
    public List<String> getNormalizedStateList()
    {
        return normalizedStateList;
    }
    
    public List<String> getNormalizedCountyList()
    {
        return normalizedCountyList;
    }
    
    public List<String> getNormalizedCityList()
    {
        return normalizedCityList;
    }
    
    /**
     * Creates the list on first use and skips a value already present, so repeated calls add no
     * duplicate clauses to genStateQuery.
     */
    public void addNormalizedState(String normalizedState)
    {
        if (null == normalizedStateList)
        {
            normalizedStateList = new ArrayList<String> ();
        }
        if (!normalizedStateList.contains(normalizedState))
            normalizedStateList.add(normalizedState);
    }
    
    public void addNormalizedCounty(String normalizedCounty)
    {
        if (null == normalizedCountyList)
        {
            normalizedCountyList = new ArrayList<String> ();
        }
        if (!normalizedCountyList.contains(normalizedCounty))
            normalizedCountyList.add(normalizedCounty);
    }
    
    /**
     * Creates the list on first use but appends without a duplicate check, unlike the state and
     * county variants.
     */
    public void addNormalizedCity(String normalizedCity)
    {
        if (null == normalizedCityList)
        {
            normalizedCityList = new ArrayList<String> ();
        }
        normalizedCityList.add(normalizedCity);
    }
    
    public boolean isCountry()
    {
        return isCountry;
    }

    public void setCountry(boolean isCountry)
    {
        this.isCountry = isCountry;
    }
    
    public ACCountry getNormalizedCountry()
    {
        return normalizedCountry;
    }

    public void setNormalizedCountry(ACCountry normalizedCountry)
    {
        this.normalizedCountry = normalizedCountry;
    }
    
    public boolean isCounty()
    {
        return isCounty;
    }

    public void setCounty(boolean isCounty)
    {
        this.isCounty = isCounty;
    }
    
    @Override
    public String toString()
    {
        // Produces the term followed by one comma-separated marker per set flag in a fixed order.
        // For example, a city-and-state term "paris" prints "paris,isCity=true,isState=true";
        // other fields are left out.
        StringBuffer sb = new StringBuffer();
        sb.append(term);
        if (isCity) {
            sb.append(",").append("isCity=true");
        }
        if (isState) {
        	sb.append(",").append("isState=true");
        }
        if (isZip) {
        	sb.append(",").append("isZip=true");
        }
        if (isLocality) {
        	sb.append(",").append("isLocality=true");
        }
        if (isCountry) {
        	sb.append(",").append("isCountry=true");
        }
        if (isCounty) {
        	sb.append(",").append("isCounty=true");
        }
        if (isUnknown) {
        	sb.append(",").append("unknown");
        }
        return sb.toString();
    }

    public boolean isKnowledgeEnsured()
    {
        return knowledgeEnsured;
    }

    public void setKnowledgeEnsured(boolean knowledgeEnsured)
    {
        this.knowledgeEnsured = knowledgeEnsured;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public List<String> getRewrittedZip()
    {
        return rewrittedZip;
    }

    public void setRewrittedZip(List<String> rewrittedZip)
    {
        // A null or empty argument leaves the current value in place, so this setter cannot reset
        // the list to empty.
        if (CollectionUtils.isNotEmpty(rewrittedZip))
        {
            this.rewrittedZip = rewrittedZip;
        }
    }
    
}

/*
 * Holds one query token or n-gram: its text, position, gram count and character offsets, the
 * address roles found for it, and the normalized forms and per-language bodies that the query
 * builders turn into extra clauses. Identifiers set the role flags and builders read them.
 * copyRole and the copy constructor move roles between terms, sharing rather than cloning the
 * lists and maps. Equality and hashing use only the start and end offsets, so a term is identified
 * by the span of input it covers.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SearchTerm {

    protected String term;
    protected String originalTerm;
    protected String prefixPunctuation;
    protected String suffixPunctuation;

    /**
     * Role flags. hasRole, clearRole, copyRole and toString each cover a different subset of
     * these, as noted at each method.
     */
    protected boolean isState;
    protected boolean isCity;
    protected boolean isZip;
    protected boolean isLocality;
    protected boolean isNeighbourhood;
    protected boolean isCountry;
    protected boolean isCounty;
    protected boolean knowledgeEnsured;
    public boolean isDoor;
    protected int gram;

    protected boolean isUnknown;

    protected boolean isZipPatternMatch;

    /**
     * Offsets are -1 when the three-argument constructor is used.
     */
    protected int start;
    protected int end;
    protected int position;


    public boolean isStreetType;
    public boolean isDirection;


    protected Map<String, String> countyBodyByLangs;
    protected Map<String, String> cityBodyByLangs;
    protected Map<String, String> localityBodyByLangs;
    protected Map<String, String> neibourhoodBodyByLangs;

    protected List<String> normalizedStateList;
    protected List<String> normalizedCountyList;
    protected String zipBody;

    protected List<String> rewrittedZip = Collections.emptyList();
    protected ACCountry normalizedCountry;
    protected List<String> normalizedCityList;

    public SearchTerm(String term, int position, int gram, int start, int end) {
        this.term = term;
        this.position = position;
        this.gram = gram;
        this.start = start;
        this.end = end;
    }

    /**
     * Since equals compares only offsets, all terms built this way equal each other until setStart
     * or setEnd gives them distinct spans.
     */
    public SearchTerm(String term, int position, int gram) {
        this.term = term;
        this.gram = gram;
        this.position = position;
        this.start = -1;
        this.end = -1;
    }

    /**
     * Copies text, position, gram, offsets, door flag, punctuation and original term, and roles
     * through copyRole. isStreetType and isDirection are not copied and start false. Lists and
     * maps are shared with the source term.
     */
    public SearchTerm(SearchTerm sterm) {
        this.term = sterm.term;
        this.position = sterm.position;
        this.gram = sterm.gram;
        copyRole(sterm);
        this.start = sterm.start;
        this.end = sterm.end;
        this.isDoor = sterm.isDoor;
        this.originalTerm = sterm.getOriginalTerm();
        this.prefixPunctuation = sterm.prefixPunctuation;
        this.suffixPunctuation = sterm.suffixPunctuation;
    }

    /**
     * Assigns references, not copies. If a normalized list already exists, a later
     * addNormalizedState on either term appends to the list both hold. isDoor, isStreetType and
     * isDirection are left as they were.
     */
    public void copyRole(SearchTerm term) {
        this.isZip = term.isZip;
        this.isCity = term.isCity;
        this.isState = term.isState;
        this.isLocality = term.isLocality;
        this.isNeighbourhood = term.isNeighbourhood;
        this.cityBodyByLangs = term.cityBodyByLangs;
        this.countyBodyByLangs = term.countyBodyByLangs;
        this.zipBody = term.zipBody;
        this.rewrittedZip = term.rewrittedZip;
        this.isUnknown = term.isUnknown;
        this.isZipPatternMatch = term.isZipPatternMatch;
        this.normalizedCityList = term.normalizedCityList;
        this.normalizedStateList = term.normalizedStateList;
        this.normalizedCountyList = term.normalizedCountyList;
        this.localityBodyByLangs = term.localityBodyByLangs;
        this.neibourhoodBodyByLangs = term.neibourhoodBodyByLangs;
        this.isCountry = term.isCountry;
        this.normalizedCountry = term.normalizedCountry;
        this.isCounty = term.isCounty;
        this.knowledgeEnsured = term.knowledgeEnsured;
    }

    /**
     * Resets the seven admin role flags and isDoor. Normalized lists, body maps, zip data,
     * isUnknown, knowledgeEnsured, isStreetType and isDirection keep their values.
     */
    public void clearRole() {
        this.isZip = false;
        this.isCity = false;
        this.isState = false;
        this.isLocality = false;
        this.isNeighbourhood = false;
        this.isCountry = false;
        this.isCounty = false;
        this.isDoor = false;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getOriginalTerm() {
        return originalTerm;
    }


    //注意这里setOriginalTerm的时候对originalTerm做了小写。
    public void setOriginalTerm(String originalTerm) {
        this.originalTerm = StringUtils.lowerCase(originalTerm);
    }

    public String getPrefixPunctuation() {
        return prefixPunctuation;
    }

    public void setPrefixPunctuation(String prefixPunctuation) {
        this.prefixPunctuation = prefixPunctuation;
    }

    public String getSuffixPunctuation() {
        return suffixPunctuation;
    }

    public void setSuffixPunctuation(String suffixPunctuation) {
        this.suffixPunctuation = suffixPunctuation;
    }

    public boolean isState() {
        return isState;
    }

    public void setState(boolean isState) {
        this.isState = isState;
    }

    public boolean isCity() {
        return isCity;
    }

    public void setCity(boolean isCity) {
        this.isCity = isCity;
    }

    public boolean isZip() {
        return isZip;
    }

    public void setZip(boolean isZip) {
        this.isZip = isZip;
    }

    public boolean isLocality() {
        return isLocality;
    }

    public void setLocality(boolean isLocality) {
        this.isLocality = isLocality;
    }

    public boolean isNeighbourhood() {
        return isNeighbourhood;
    }

    public void setNeighbourhood(boolean isNeighbourhood) {
        this.isNeighbourhood = isNeighbourhood;
    }

    public int getGram() {
        return gram;
    }

    public void setGram(int gram) {
        this.gram = gram;
    }


    /**
     * Counts the seven admin roles; isDoor, isStreetType, isDirection and isUnknown do not count.
     */
    public boolean hasRole() {
        return isCounty || isCity || isState || isZip || isLocality || isNeighbourhood || isCountry;
    }

    public boolean isUnknown() {
        return isUnknown;
    }

    public Map<String, String> getCityBodyByLangs() {
        return cityBodyByLangs;
    }

    public void setCityBodyByLangs(Map<String, String> cityBodyByLangs) {
        this.cityBodyByLangs = cityBodyByLangs;
    }

    public Map<String, String> getCountyBodyByLangs() {
        return countyBodyByLangs;
    }

    public void setCountyBodyByLangs(Map<String, String> countyBodyByLangs) {
        this.countyBodyByLangs = countyBodyByLangs;
    }

    public Map<String, String> getLocalityBodyByLangs() {
        return localityBodyByLangs;
    }

    public void setLocalityBodyByLangs(Map<String, String> localityBodyByLangs) {
        this.localityBodyByLangs = localityBodyByLangs;
    }

    public Map<String, String> getNeibourhoodBodyByLangs() {
        return neibourhoodBodyByLangs;
    }

    public void setNeibourhoodBodyByLangs(Map<String, String> neibourhoodBodyByLangs) {
        this.neibourhoodBodyByLangs = neibourhoodBodyByLangs;
    }

    public String getZipBody() {
        return zipBody;
    }

    public void setZipBody(String zipBody) {
        this.zipBody = zipBody;
    }


    public void setUnknown(boolean isUnknown) {
        this.isUnknown = isUnknown;
    }

    public boolean isZipPatternMatch() {
        return isZipPatternMatch;
    }

    public void setZipPatternMatch(boolean isZipPatternMatch) {
        this.isZipPatternMatch = isZipPatternMatch;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public List<String> getNormalizedStateList() {
        return normalizedStateList;
    }

    public List<String> getNormalizedCountyList() {
        return normalizedCountyList;
    }

    public List<String> getNormalizedCityList() {
        return normalizedCityList;
    }

    /**
     * The list is created on first add, so its getter returns null until then. Duplicates are
     * skipped, so adding "x" twice leaves one entry.
     */
    public void addNormalizedState(String str) {
        if (normalizedStateList == null) {
            normalizedStateList = new ArrayList<>();
        }

        if (!normalizedStateList.contains(str)) {
            normalizedStateList.add(str);
        }
    }

    /**
     * Same lazy creation and duplicate check as the state list.
     */
    public void addNormalizedCounty(String str) {
        if (normalizedCountyList == null) {
            normalizedCountyList = new ArrayList<>();
        }

        if (!normalizedCountyList.contains(str)) {
            normalizedCountyList.add(str);
        }
    }

    /**
     * Unlike the state and county adders, this keeps duplicates, and each repeat becomes a
     * repeated clause in genCityQuery.
     */
    public void addNormalizedCity(String string) {
        if (normalizedCityList == null) {
            normalizedCityList = new ArrayList<String>();
        }
        normalizedCityList.add(string);
    }

    public boolean isCountry() {
        return isCountry;
    }

    public void setCountry(boolean isCountry) {
        this.isCountry = isCountry;
    }

    public ACCountry getNormalizedCountry() {
        return normalizedCountry;
    }

    public void setNormalizedCountry(ACCountry normalizedCountry) {
        this.normalizedCountry = normalizedCountry;
    }

    public boolean isCounty() {
        return isCounty;
    }

    public void setCounty(boolean isCounty) {
        this.isCounty = isCounty;
    }

    @Override
    public String toString() {
        // Each set flag appends ": Role" in a fixed order, so a term "x" that is both city and zip
        // prints "x: City: Zip". isDirection and knowledgeEnsured are not shown.
        StringBuffer buffer = new StringBuffer();
        buffer.append(term);
        if (isCity) {
            buffer.append(": ").append("City");
        }
        if (isState) {
            buffer.append(": ").append("State");
        }
        if (isZip) {
            buffer.append(": ").append("Zip");
        }
        if (isLocality) {
            buffer.append(": ").append("Locality");
        }
        if (isNeighbourhood) {
            buffer.append(": ").append("Neighbourhood");
        }
        if (isCountry) {
            buffer.append(": ").append("Country");
        }
        if (isCounty) {
            buffer.append(": ").append("County");
        }

        if (isDoor) {
            buffer.append(": ").append("Door");
        }

        if (isStreetType) {
            buffer.append(": ").append("StreetType");
        }

        if (isUnknown) {
            buffer.append(": ").append("Unknown");
        }

        return buffer.toString();
    }

    public boolean isKnowledgeEnsured() {
        return knowledgeEnsured;
    }

    public void setKnowledgeEnsured(boolean knowledgeEnsured) {
        this.knowledgeEnsured = knowledgeEnsured;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<String> getRewrittedZip() {
        return rewrittedZip;
    }

    /**
     * Null or empty input is ignored, so this setter never makes the field null and cannot clear
     * an earlier rewrite.
     */
    public void setRewrittedZip(List<String> rewrittedZip) {
        if (CollectionUtils.isNotEmpty(rewrittedZip)) {
            this.rewrittedZip = rewrittedZip;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Only the offsets decide equality; text and roles are ignored. obj is cast without a type
        // check, so it must be a SearchTerm.
        if (obj == null) return false;
        if (obj == this) return true;
        SearchTerm other = (SearchTerm) obj;
        if (this.start == other.start && this.end == other.end) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same offsets as equals: start 3 and end 8 give 3*31+8 = 101.
        return this.start * 31 + this.end;
    }

}

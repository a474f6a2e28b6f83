/*
 * Holds one tagged candidate: a candidate query string, the admin area it is tied to, the address
 * tags found for it, and premium and weak flags that start as false. The fields have package
 * access, so code in this package can read them directly as well as through the accessors.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.query.knowledge.address.AddressTag;

import java.util.List;

public class TaggedCandidates
{
    GeoAdminArea adminArea;
    String candidateQuery;
    boolean isPreimum = false;
    boolean isWeakCandidates = false;
    /**
     * Left null until setTaggedRes is called, so getTaggedRes may return null.
     */
    List<AddressTag> taggedRes;
    
    public boolean isPreimum()
    {
        return isPreimum;
    }
    
    public List<AddressTag> getTaggedRes()
    {
        return taggedRes;
    }
    
    public void setTaggedRes(List<AddressTag> taggedRes)
    {
        this.taggedRes = taggedRes;
    }
    
    public void setPreimum(boolean isPreimum)
    {
        this.isPreimum = isPreimum;
    }
    
    public GeoAdminArea getAdminArea()
    {
        return adminArea;
    }
    
    public void setAdminArea(GeoAdminArea adminArea)
    {
        this.adminArea = adminArea;
    }
    
    public String getCandidateQuery()
    {
        return candidateQuery;
    }
    
    public void setCandidateQuery(String candidateQuery)
    {
        this.candidateQuery = candidateQuery;
    }
    
    public boolean isWeakCandidates()
    {
        return isWeakCandidates;
    }
    
    public void setWeakCandidates(boolean isWeakCandidates)
    {
        this.isWeakCandidates = isWeakCandidates;
    }
    
}

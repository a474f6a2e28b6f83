/*
 * Holds one suggestion term with its field, name, geohash, mask, frequency and location. The name
 * can be replaced through updateName, and storedName is set separately.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;

public class WSTerm
{
    private String field;
    private String term;
    private String name;
    private String geoHash;
    private String mask;
    private int frequency;
    private GeoPoint location;
    private String storedName;
    
    public WSTerm(String field, String term, String name, String geoHash, String mask,
            int frequency, GeoPoint location)
    {
        this.field = field;
        this.term = term;
        this.name = name;
        this.geoHash = geoHash;
        this.mask = mask;
        this.frequency = frequency;
        this.location = location;
        // storedName is not taken from the arguments; it stays empty until setStoredName is
        // called.
        this.storedName = "";
    }
    
    public WSTerm()
    {
        // With these defaults (empty strings, frequency 0 and a new GeoPoint), no getter returns
        // null.
        this("", "", "", "", "", 0, new GeoPoint());
    }
    
    public String getField()
    {
        return field;
    }
    
    public String getTerm()
    {
        return term;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void updateName(String newName)
    {
        // WSTermCandidate reads the name through this object, so renaming here changes every
        // candidate that shares the term.
        name = newName;
    }
    
    public String getGeoHash()
    {
        return geoHash;
    }
    
    public String getMask()
    {
        return mask;
    }
    
    public int getFrequency()
    {
        return frequency;
    }
    
    public GeoPoint getLocation()
    {
        return location;
    }
    
    @Override
    public String toString()
    {
        // field and storedName are left out of this text.
        StringBuilder builder = new StringBuilder();
        builder.append("Name:").append(name).append(";");
        builder.append("GeoHash:").append(geoHash).append(";");
        builder.append("Location:").append(location).append(";");
        builder.append("Mask:").append(mask).append(";");
        builder.append("Term:").append(term).append(";");
        builder.append("Frequency:").append(frequency);
        
        return builder.toString();
    }
    
    public String getStoredName()
    {
        return storedName;
    }
    
    public void setStoredName(String storedName)
    {
        this.storedName = storedName;
    }
}

/*
 * Models one tagged word unit: its text, its tag type, a score and several flags that callers set.
 * Equality and hashing ignore the score and the flags, compare names without regard to case, and
 * treat CITY and TOPCITY as the same type. As a result, tag collections and TaggingCandidate
 * comparisons merge such pairs. The nested TagType enum lists every type a tag can take.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.helper.StringHelper;

/**
 * Tag is word unit tag and its tag type
 * 
 */
public class Tag
{

    private TagType type;

    private String name;
    
    private double score;
    
    /**
     * Set only through its setter. The copy constructor carries it, but equals, hashCode and
     * toString do not use it.
     */
    private String normalizedName;
    
    private boolean isFarAway;
    
    private boolean isInZip;
        
    private boolean isTop;
    
    private boolean isSalvage = false;
    
    public Tag(TagType type, String name, double score)
    {
        super();
        this.type = type;
        this.name = name;
        this.score = score;
    }

    /**
     * Copies type, name, score, normalizedName and isFarAway. In the copy, isInZip, isTop and
     * isSalvage start at false.
     */
    public Tag(Tag tag)
    {
       this.type = tag.type;
       this.name = tag.name;
       this.score = tag.score;
       this.normalizedName = tag.normalizedName;
       this.isFarAway = tag.isFarAway;
    }
    
    public TagType getType()
    {
        return type;
    }

    public void setType(TagType type)
    {
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public double getScore()
    {
        return score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }
    
    public String getNormalizedName() {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName) {
        this.normalizedName = normalizedName;
    }

    
    @Override
    public String toString()
    {
        StringBuffer sb=new StringBuffer();
        // Prints name,TYPE,score. For example, a CITY tag named beijing with score 0.8 prints
        // beijing,CITY,0.8.
        sb.append(this.name).append(",").append(this.type.name()).append(",").append(this.score);
        return sb.toString();
    }

    public boolean isFarAway() {
        return isFarAway;
    }

    public void setFarAway(boolean isFarAway) {
        this.isFarAway = isFarAway;
    }

    public boolean isInZip() {
        return isInZip;
    }
    
    

    public void setInZip(boolean isInZip) {
        this.isInZip = isInZip;
    }    

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Tag other = (Tag) obj;
        // Names match ignoring case and types match through sameType, so beijing/CITY equals
        // Beijing/TOPCITY. Score and flags are not compared.
        if(this.name.equalsIgnoreCase(other.name)&&sameType(this.getType(), other.getType()))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : StringHelper.caseInsensitiveHash(name));
        // TOPCITY is hashed as CITY, so tags that sameType treats as equal also get equal type
        // hashes.
        result = prime * result + ((type == null) ? 0 : (type == TagType.TOPCITY ? TagType.CITY : type).hashCode());
        return result;
    }
    
    /**
     * Symmetric check that is true for identical types or for the CITY/TOPCITY pair in either
     * order. Every other pair of distinct types counts as different.
     */
    public static boolean sameType(TagType type1, TagType type2)
    {
        if(type1.equals(type2))
        {
            return true;
        }
        else if(type1==TagType.CITY && type2==TagType.TOPCITY)
        {
            return true;
        }
        else if(type1==TagType.TOPCITY && type2==TagType.CITY)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public boolean isCountryTag()
    {
        // Both an explicit COUNTRY and an IMPLICIT_COUNTRY count as country tags.
        return this.type.equals(TagType.IMPLICIT_COUNTRY) || this.type.equals(TagType.COUNTRY);
    }
    
    public boolean isUnknown()
    {
        return this.type.equals(TagType.UNKNOWN);
    }
    
    /**
     * Returns true on the first exact type match and false when called with no arguments. Unlike
     * sameType, CITY does not match TOPCITY here.
     */
    public boolean isInTypeList(TagType... types)
    {
        for(TagType tagType : types)
        {
            if(this.type.equals(tagType))
                return true;
        }
        return false;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }
    
    public boolean isSalvage() {
        return isSalvage;
    }

    public void setSalvage(boolean isSalvage) {
        this.isSalvage = isSalvage;
    }

    public enum TagType
    {
        UNKNOWN,
        EXACT_POINAME,
        CITY,
        LOCALITY,
        TOPCITY,
        COUNTY,
        STATE,
        POSTALCODE,
        COUNTRY,
        PREPOSITION,
        CATEGORY,
        LANDMARK,
        TOPBRAND,
        TOPQUERY,
        IMPLICIT_COUNTRY,
        STREET,
        DOOR,
        BRAND
    }
}

/*
 * Holds a door number as a NormalizeName body with prefix, suffix, sub name, a conjunction between
 * multi-number ranges and an optional MatchedDoorNumber. The public field constructors chain to
 * the seven-argument one, which fills missing parts with empty strings or null. Equality rests
 * only on the original name, or on prefix, suffix and body, which is why hashCode is constant.
 * toString joins prefix, body and suffix with hyphens. clone rebuilds the object through the
 * private no-argument constructor and setters.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

public class Door extends NormalizeName
{
    private  String subName = "";
    private  String prefixName = "";
    private  String suffixName = "";
    private  String conjunctionName = "";  // conjunction between multi doorNumber ranges.
    private MatchedDoorNumber matchedDoorNumber;

    /**
     * Used only by clone, which fills every field through setters afterwards.
     */
    private Door() {}

    public Door(String body, String originalName, String subName, String prefixName, String suffixName, String conjunctionName,
                MatchedDoorNumber matchedDoorNumber)
    {
        super(body, originalName);
        this.subName = subName;
        this.prefixName = prefixName;
        this.suffixName = suffixName;
        this.conjunctionName = conjunctionName;
        this.matchedDoorNumber = matchedDoorNumber;
    }

    public Door(String body, String originalName, String subName, String prefixName, String suffixName, String conjunctionName)
    {
        this(body,originalName, subName, prefixName,suffixName, conjunctionName, null);
    }

    /**
     * Copies the base fields and the four string parts; matchedDoorNumber is not assigned here and
     * so remains null.
     */
    public Door(Door door) {
        super(door);
        this.subName = door.subName;
        this.prefixName = door.prefixName;
        this.suffixName = door.suffixName;
        this.conjunctionName = door.conjunctionName;
    }

    /**
     * Short form: sub name and conjunction are empty, and there is no matched door number.
     */
    public Door(String body, String originalName, String prefixName, String suffixName){
        this(body,originalName, "", prefixName,suffixName,"",null);
    }

    public String getPrefixName()
    {
        return prefixName;
    }

    protected void setPrefixName(String prefixName)
    {
        this.prefixName = prefixName;
    }

    public String getSuffixName()
    {
        return suffixName;
    }

    protected void setSuffixName(String suffixName)
    {
        this.suffixName = suffixName;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }
        if(obj == null){
            return false;
        }

        if(!(obj instanceof  Door)){
            return false;
        }

        Door other = (Door)obj;
        if(this.getOriginalName().equalsIgnoreCase(other.getOriginalName())) {
            return true;
        }else {
            boolean compAdmin = this.prefixName.equalsIgnoreCase(other.prefixName) && this.suffixName.equalsIgnoreCase(other.suffixName);
            boolean compBody = this.getBody().equalsIgnoreCase(other.getBody());
            return  (compAdmin && compBody);
        }
    }

    /**
     * Doors can be equal through the original name alone or through prefix, suffix and body
     * alone, so no field can feed the hash and all doors share one value.
     */
    @Override
    public int hashCode(){
        return 0;
    }

    @Override
    public String toString(){
        // Example: prefix "B", body "12" and suffix "" give "B-12"; adding suffix "3" gives
        // "B-12-3". An empty prefix or suffix adds no hyphen.
        return (this.prefixName + (this.prefixName.isEmpty()? "" : "-")
                + this.getBody() + (this.suffixName.isEmpty() ? "" : "-") + this.suffixName).trim();
    }

    @Override
    public Object clone() {
        Door door = new Door();
        door.setBody(this.getBody());
        door.setOriginalName(this.getOriginalName());
        door.setPrefixName((this.getPrefixName()));
        door.setSuffixName(this.getSuffixName());
        door.setConjunctionName(this.getConjunctionName());
        door.setSubName(this.getSubName());
        door.setMatchedDoorNumber(this.getMatchedDoorNumber());

        return door;
    }

    public String getConjunctionName() {
        return conjunctionName;
    }

    public void setConjunctionName(String conjunctionName) {
        this.conjunctionName = conjunctionName;
    }

    public String getSubName() { return subName;}

    public void setSubName(String subName) { this.subName = subName;}

    public MatchedDoorNumber getMatchedDoorNumber() {
		return matchedDoorNumber;
	}

	public void setMatchedDoorNumber(MatchedDoorNumber matchedDoorNumber) {
		this.matchedDoorNumber = matchedDoorNumber;
	}
}

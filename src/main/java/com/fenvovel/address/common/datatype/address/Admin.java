/*
 * Holds a name as a NormalizeName body plus direction, prefix and suffix words and a map of
 * NormalizeTerm values keyed by TermType. Both constructors start the term map empty, so terms can
 * only arrive later through setNormalizeTerms. equal and toString read only the string fields.
 * clean blanks those fields and leaves the term map as it is.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.TermType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Admin extends NormalizeName implements Serializable
{

    private  String direction = "";
    private  String prefixName = "";
    private  String suffixName = "";
    private  Map<TermType, NormalizeTerm> normalizeTerms ;

    /**
     * Copies the three string fields but gives the new object its own empty term map instead of
     * the source's terms.
     */
    public Admin(Admin admin) {
        super(admin);
        this.direction = admin.direction;
        this.prefixName = admin.prefixName;
        this.suffixName = admin.suffixName;
        this.normalizeTerms = new HashMap<>();
    }

    public Admin(String body, String origName, String direction, String prefixName, String suffixName)
    {
        super(body, origName);
        this.direction = direction;
        this.prefixName = prefixName;
        this.suffixName = suffixName;
        this.normalizeTerms = new HashMap<>();
    }

    @Override
    public void clean()
    {
        super.clean();
        prefixName = "";
        suffixName = "";
        direction = "";
    }

    public String getDirection()
    {
        return direction;
    }

    protected void setDirection(String direction)
    {
        this.direction = direction;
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

    public Map<TermType, NormalizeTerm> getNormalizeTerms() {
        return normalizeTerms;
    }

    public void setNormalizeTerms(Map<TermType, NormalizeTerm> normalizeTerms) {
        this.normalizeTerms = normalizeTerms;
    }

    /**
     * Returns true when the original names agree ignoring case. Otherwise direction and body must
     * both agree ignoring case; prefix and suffix are never compared.
     */
    public boolean equal(Admin admin)
    {
        if(this.getOriginalName().equalsIgnoreCase(admin.getOriginalName())){
            return true;
        }else {
        	
        	return (this.direction.equalsIgnoreCase(admin.direction) && this.getBody().equalsIgnoreCase(admin.getBody()));
        }
    }

    @Override
    public String toString()
    {
        // Example: direction "North", prefix "", body "Bay" and suffix "" give "North Bay " before
        // trim and "North Bay" after. An empty direction or prefix adds no space.
        return (this.direction + (direction.isEmpty()? "" : " ") + this.prefixName + (this.prefixName.isEmpty()? "" : " ") + getBody() + " " + this.suffixName).trim();
    }

}

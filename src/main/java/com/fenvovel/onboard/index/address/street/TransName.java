/*
 * Holds one translated name and its integer language code. toStringItem renders it as name:code,
 * so "Rue" with code 2 gives "Rue:2", which RichName.toStringItem sorts and joins.
 */
package com.fenvovel.onboard.index.address.street;

public class TransName
{
    private int			   transLanCode;
    private String		   name;

    public int getTransLanCode()
    {
        return transLanCode;
    }

    public void setTransLanCode(int transLanCode)
    {
        this.transLanCode = transLanCode;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String toStringItem()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(name).append(":").append(transLanCode);
        return sb.toString();
    }
}

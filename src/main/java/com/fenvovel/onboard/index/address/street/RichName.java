/*
 * Holds a name together with an integer attribute, a language, an optional id and a list of
 * TransName translations, and converts them to and from delimited strings. parse reads text such
 * as "Main:3>1:Haupt,Hauptstr;2:Rue". toStringValue writes name>code:names;... without the
 * attribute. toStringItem writes a different form, language~name:attribute>name:code,..., which
 * parse does not read back. isTag delegates the attribute check to AddressNameAttribute.
 */
package com.fenvovel.onboard.index.address.street;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

public class RichName
{
    private long           id;
    private int            attribute;
    private String         name;
    private String         language;
    private List<TransName>	 transNames;

    public RichName()
    {
    }

    /**
     * Copies everything but id, which stays 0. The transNames list is shared by reference, so
     * changes to it show in both objects.
     */
    public RichName(RichName rn)
    {
        this.attribute = rn.attribute;
        this.name = rn.name;
        this.language = rn.language;
        this.transNames = rn.transNames;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<TransName> getTransNames()
    {
        return transNames;
    }

    public void setTransNames(List<TransName> transNames)
    {
        this.transNames = transNames;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    /**
     * Equality and hashCode use attribute, name and language only; id and transNames are ignored.
     * name and language must be non-null on this object for both methods.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RichName richName = (RichName)o;

        if (attribute != richName.attribute)
            return false;
        if (!name.equals(richName.name))
            return false;
        return language.equals(richName.language);
    }

    @Override
    public int hashCode()
    {
        int result = attribute;
        result = 31 * result + name.hashCode();
        result = 31 * result + language.hashCode();
        return result;
    }


    /**
     * Example: "Main:3>1:Haupt,Hauptstr;2:Rue" gives name Main, attribute 3 and translations
     * (1,Haupt), (1,Hauptstr), (2,Rue). parse never sets language, so it stays null.
     */
    public static RichName parse(String richName)
    {
        RichName rn = new RichName();
        String[] parts = richName.split(">");
        assert(parts.length <= 2);
        // name, name:attribute or name:attribute:id
        String[] nameItems = parts[0].split(":");
        if (nameItems.length > 0)
        {
            try
            {
                // name:attribute    name:attribute:id
                rn.attribute = Integer.parseInt(nameItems[1]);
                rn.setName(nameItems[0]);
                if(nameItems.length == 3)
                {
                    rn.setId(Long.valueOf(nameItems[2]));
                }
            } catch (Exception e)
            {
                // Reached when there is no colon (index 1 is out of range) or a number fails to
                // parse; the whole first part becomes the name. "Elm:5:x" keeps attribute 5 but
                // gets name "Elm:5:x", since the attribute was set before the id failed.
                rn.setName(parts[0]);
            }
        } else
        {
            rn.setName(parts[0]);
        }
        // trans names
        if (parts.length == 2)
        {
            // code:name,name;
            String[] transNameItems = parts[1].split(";");
            if (transNameItems.length > 0)
            {
                List<TransName> tns = new ArrayList<TransName>();
                for (String s : transNameItems)
                {
                    String[] items = s.split(":");
                    // Groups without a colon are skipped. A non-numeric code throws
                    // NumberFormatException out of parse, because only the name part is guarded.
                    String code = items[0];
                    if (items.length >= 2)
                    {
                        for (String t : items[1].split(","))
                        {
                            TransName tn = new TransName();
                            tn.setName(t);
                            tn.setTransLanCode(Integer.valueOf(code));
                            tns.add(tn);
                        }
                    }
                }
                rn.setTransNames(tns);
            }
         }

        return rn;
    }
    /**
     * Translation items are deduplicated and sorted by the TreeSet and joined with commas. With
     * language "en" this gives "en~Main:3>Haupt:1,Rue:2".
     */
    public String toStringItem()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(language).append("~").append(name).append(":").append(attribute);
        if (CollectionUtils.isNotEmpty(transNames))
        {
            sb.append(">");
            Set<String> names = new TreeSet<String>();
            for (TransName tn : transNames)
            {
                names.add(tn.toStringItem());
            }
            StringBuffer sbs = new StringBuffer();
            for(String s : names)
            {
                sbs.append(s).append(",");
            }
            sb.append(sbs.substring(0, sbs.length()-1));
        }
        return sb.toString();
    }

    public String toStringValue()
    {
        StringBuilder result = new StringBuilder(name + ">");
        Map<String, StringBuilder> candidates = new HashMap<>();
        StringBuilder sb = null;
        for(TransName name : transNames)
        {
            // Groups names by language code, e.g. (1,Haupt), (1,Hauptstr), (2,Rue) become
            // "1:Haupt,Hauptstr;2:Rue". HashMap iteration does not guarantee group order.
            // transNames must be non-null.
            sb = candidates.get(String.valueOf(name.getTransLanCode()));
            if(sb == null)
            {
                sb = new StringBuilder();
                candidates.put(String.valueOf(name.getTransLanCode()), sb);
            }
            sb.append(name.getName()).append(",");
        }

        for(Map.Entry<String, StringBuilder> candidate : candidates.entrySet())
        {
            result.append(candidate.getKey()).append(":");
            result.append(candidate.getValue().length() > 0
                    ? candidate.getValue().substring(0, candidate.getValue().length() - 1)
                    : candidate.getValue());
            result.append(";");
        }
        String s = result.toString();
        // Drops the trailing ';'. With no translations it drops the '>', leaving just the name.
        return s.substring(0, s.length() - 1);
    }

    public int getAttribute()
    {
        return attribute;
    }

    public void setAttribute(int attribute)
    {
        this.attribute = attribute;
    }

    @Override
    public String toString()
    {
        return name + ":" + language;
    }

    public boolean isTag(AddressNameAttribute.Tag tag)
    {
        return AddressNameAttribute.isTag(getAttribute(), tag);
    }

}

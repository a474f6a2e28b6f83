/*
 * Holds one entity name record: name, normalized and stored forms, language, type tag, frequency,
 * country, and a location with its derived geohash, plus the sets of geohashes and countries
 * collected for it. Static helpers write records as tab-separated text, parse seven-field raw
 * lines back into instances, and build a lookup key from geohash and normalized name. The instance
 * toFormatString writes a wider nine-field line with NULL placeholders. cloneName copies a record
 * so that its sets can change independently.
 */
package com.fenvovel.onboard.index.knowledge.geodic.datatypes;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.GeohashHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

// class to store entity name
public class EntityName
{
    /**
     * Markers prefixed to the two parts of the key built by generateKeyForLocalTermData.
     */
    private static final String NORMALIZED = "NORMALIZED";
    private static final String GEOHASH = "GEOHASH";
    private static final String TAB_STRING = "\t";
    /**
     * Placeholder written for empty text fields in the formatted and toString output.
     */
    private static final String NULL_STRING = "NULL";

    private String name = "";
    private String normalizedName = "";
    private String storeName = "";
    private String lang = "";
    private String geoHash = "";
    private Tag nameType = Tag.UNKNOWN;
    private int frenquency = 0;
    private String country = "";

    /**
     * Starts as a default GeoPoint; toString prints it only when isValid reports true.
     */
    private GeoPoint location = new GeoPoint();

    private Set<String> geohashSet = new HashSet<>();

    private Set<String> countrySet = new HashSet<>();
    
    /**
     * Copies every field. The two sets are new HashSets, so adding to the clone's sets leaves the
     * source unchanged, but location refers to the same GeoPoint object, so changing it in place
     * affects both records. A null argument throws NullPointerException.
     */
    public static EntityName cloneName(EntityName name) {
        
        EntityName clone = new EntityName();
        clone.name = name.name;
        clone.normalizedName = name.normalizedName;
        clone.storeName = name.storeName;
        clone.lang = name.lang;
        clone.geoHash = name.geoHash;
        clone.nameType = name.nameType;
        clone.frenquency = name.frenquency;
        clone.country = name.country;
        clone.location = name.location;
      
        clone.geohashSet = new HashSet<String> (name.geohashSet);      
        clone.countrySet = new HashSet<String> (name.countrySet);
        return clone;
    }
       

    public EntityName()
    {
        country = "";
        geohashSet = new HashSet<>();
        countrySet = new HashSet<>();
    }

    /**
     * Returns an empty string when the name is empty. Otherwise it writes seven tab-terminated
     * fields, putting NULL in place of an empty lang or country, so the line ends with a tab. For
     * example, name "Main St" with empty lang, country "US" and frequency 3 gives "Main
     * St\t<type>\tNULL\tUS\t<lat>\t<lon>\t3\t".
     */
    public static String toFormatString(EntityName name)
    {
        StringBuilder builder = new StringBuilder();
        if (name.name.isEmpty())
        {
            return "";
        }
        // name|type|lang|country|lat|lon|frequency
        builder.append(name.name);
        builder.append(TAB_STRING);
        builder.append(name.nameType.encode());
        builder.append(TAB_STRING);
        if (!name.lang.isEmpty())
        {
            builder.append(name.lang);
        }
        else
        {
            builder.append(NULL_STRING);
        }
        builder.append(TAB_STRING);
        if (!name.country.isEmpty())
        {
            builder.append(name.country);
        }
        else
        {
            builder.append(NULL_STRING);
        }
        builder.append(TAB_STRING);
        builder.append(String.valueOf(name.location.getLat()));
        builder.append(TAB_STRING);
        builder.append(String.valueOf(name.location.getLon()));
        builder.append(TAB_STRING);
        builder.append(String.valueOf(name.frenquency));
        builder.append(TAB_STRING);
        return builder.toString();
    }

    /**
     * Returns null for empty input or when the line does not split into exactly seven tokens.
     * StringUtils.split treats a run of tabs as one separator and drops empty fields, so a record
     * with an empty field gives six tokens and is rejected. Fields are read as name, lang, type,
     * frequency, lat, lon, country, and a non-numeric frequency or coordinate throws
     * NumberFormatException.
     */
    public static EntityName fromRawDataString(String data)
    {

        if (StringUtils.isEmpty(data))
        {
            return null;
        }

        EntityName res = null;

        String[] tokens = StringUtils.split(data, TAB_STRING);

        if (tokens.length != 7)
        {
            return res;
        }
        res = new EntityName();
        res.setName(tokens[0]);
        res.setLang(tokens[1]);
        res.setNameType(Tag.fromString(tokens[2]));
        res.setFrenquency(Integer.valueOf(tokens[3]));

        GeoPoint location = new GeoPoint(Double.valueOf(tokens[4]),
                Double.valueOf(tokens[5]));
        res.setLocation(location);
        // Both the point and the geohash derived from lat/lon are kept.
        // normalizedName stays empty, so generateKeyForLocalTermData sees an empty name part
        // for records read here.
        res.setGeoHash(GeohashHelper.getGeohash(location.getLat(),
                location.getLon(), 4));
        // The token is stored as is, so a literal NULL token becomes the string "NULL" rather than
        // an empty country.
        res.setCountry(tokens[6]);

        return res;
    }

    /**
     * Joins the parts with only the markers between them; for example, geohash "9q8y" and
     * normalized name "main st" give "GEOHASH9q8yNORMALIZEDmain st". Two records share a key only
     * when both parts match, and an empty part is just left blank.
     */
    public static String generateKeyForLocalTermData(EntityName data)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(GEOHASH).append(data.getGeoHash());
        builder.append(NORMALIZED).append(data.normalizedName);
        return builder.toString();
    }

    /**
     * Builds a multi-line dump in which each empty text field prints NULL, the location appears
     * only if valid, and each set appears only when non-empty, in HashSet iteration order.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Name: ");
        if (name.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(name);
        }
        builder.append("\n");

        builder.append("NormalizedName: ");
        if (normalizedName.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(normalizedName);
        }
        builder.append("\n");

        builder.append("StoreName: ");
        if (storeName.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(storeName);
        }
        builder.append("\n");

        builder.append("Lang: ");
        if (lang.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(lang);
        }
        builder.append("\n");

        builder.append("Geohash: ");
        if (geoHash.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(geoHash);
        }
        builder.append("\n");

        builder.append("NameType: ");
        builder.append(nameType.encode());
        builder.append("\n");

        builder.append("Frequency: ");
        builder.append(String.valueOf(frenquency));
        builder.append("\n");

        builder.append("Country: ");
        if (country.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(country);
        }
        builder.append("\n");

        if (location.isValid())
        {
            builder.append(location.toString()).append("\n");
        }

        // geohashSet
        if (!geohashSet.isEmpty())
        {
            builder.append("GeohashSet:");
            for (String geohash : geohashSet)
            {
                builder.append(" ").append(geohash);
            }
            builder.append("\n");
        }
        // country set
        if (!countrySet.isEmpty())
        {
            builder.append("CountrySet:");
            for (String country : countrySet)
            {
                builder.append(" ").append(country);
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNormalizedName()
    {
        return normalizedName;
    }

    public void setNormalizedName(String normalizedName)
    {
        this.normalizedName = normalizedName;
    }

    public String getGeoHash()
    {
        return this.geoHash;
    }

    public void setGeoHash(String geoHash)
    {
        this.geoHash = geoHash;
    }

    public Tag getNameType()
    {
        return nameType;
    }

    public void setNameType(Tag nameType)
    {
        this.nameType = nameType;
    }

    public int getFrenquency()
    {
        return frenquency;
    }

    public void setFrenquency(int frenquency)
    {
        this.frenquency = frenquency;
    }

    public GeoPoint getLocation()
    {
        return location;
    }

    public void setLocation(GeoPoint location)
    {
        this.location = location;
    }

    public String getLang()
    {
        return lang;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    /**
     * Returns the live set, so callers can change it directly and bypass the empty check in
     * addGeohash.
     */
    public Set<String> getGeohashSet()
    {
        return geohashSet;
    }

    /**
     * Null or empty geohashes are ignored; a geohash already in the set leaves it unchanged.
     */
    public void addGeohash(String geohash)
    {
        if (StringUtils.isEmpty(geohash))
        {
            return;
        }
        if (geohashSet.contains(geohash))
        {
            return;
        }
        this.geohashSet.add(geohash);
    }

    public Set<String> getCountrySet()
    {
        return countrySet;
    }

    /**
     * Adds the value as given, so null and empty values are not filtered here.
     */
    public void addCountry(String country)
    {
        this.countrySet.add(country);
    }

    public String getStoreName()
    {
        return storeName;
    }

    public void setStoreName(String storeName)
    {
        this.storeName = storeName;
    }

    /**
     * Writes nine tab-separated fields: name, normalizedName, lang, geoHash, type code, frequency,
     * lat, lon, country. Empty text fields become NULL, so no field collapses when the line is
     * split on tabs. Unlike the static form, there is no trailing tab, and an empty name still
     * produces a line.
     */
    public String toFormatString()
    {

        StringBuilder builder = new StringBuilder();
        if (name.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(name);
        }
        builder.append(TAB_STRING);
        if (normalizedName.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(normalizedName);
        }
        builder.append(TAB_STRING);
        if (lang.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(lang);
        }
        builder.append(TAB_STRING);

        if (geoHash.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(geoHash);
        }

        builder.append(TAB_STRING);
        builder.append(nameType.encode());
        builder.append(TAB_STRING);
        builder.append(String.valueOf(frenquency));
        builder.append(TAB_STRING);

        builder.append(String.valueOf(location.getLat()));
        builder.append(TAB_STRING);
        builder.append(String.valueOf(location.getLon()));
        builder.append(TAB_STRING);

        if (country.isEmpty())
        {
            builder.append(NULL_STRING);
        }
        else
        {
            builder.append(country);
        }

        return builder.toString();
    }
}

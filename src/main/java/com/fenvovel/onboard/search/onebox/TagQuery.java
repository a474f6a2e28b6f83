/*
 * Parses tagged search strings of ';'-separated TAG=value pairs into a map keyed by Tag and writes
 * them back in the same form. The constructor fills kv and tagSequence straight from the parse,
 * while the setters go through set, which drops empty values. The toString variants walk
 * tagSequence and look up each tag's current value in kv. Untagged text is kept under Tag.UNKNOWN,
 * and the is/from methods classify the query by which tags it holds.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.tag.Tag;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Parses and builds "TAG=value;" queries. kv holds the latest value per tag, and tagSequence keeps
 * every tag in the order set, parsed repeats included; a setter called again keeps the tag's place.
 */
public class TagQuery
{
    private static final char NAME_TAG_SEPERATOR = '=';
    private static final char PAIR_SEPERATOR = ';';
    /**
     * Separates the parts of a composite key such as "BRAND,STREET"; see convertTags.
     */
    private static final char KEY_SEPERATOR = ',';
    private static final String SEMICOLON = ";";
    Map<Tag, String> kv = new LinkedHashMap<Tag, String>();
    List<Tag> tagSequence = new ArrayList<Tag>();

    /**
     * Null keys and null or empty values are ignored, so a setter cannot clear a tag. kv.put
     * returning null means the tag was new, and only then is it appended to tagSequence.
     */
    private void set(Tag key, String value)
    {
        if (StringUtils.isEmpty(value) || key == null) return;
        if (kv.put(key, value) == null) tagSequence.add(key);
    }

    /**
     * True only when the parse yielded a single untagged piece, such as "pizza"; "pizza;CITY=X" is
     * not one.
     */
    public boolean isOneboxQuery()
    {
        return tagSequence.size() == 1 && tagSequence.get(0) == Tag.UNKNOWN;
    }

    public boolean isTwoBoxQuery()
    {
        return tagSequence.contains(Tag.BRANDDOORSTREETXSTREET);
    }

    public List<Tag> getTagSequence()
    {
        return tagSequence;
    }

    public String getValue(Tag key)
    {
        return kv.get(key);
    }

    public String getLocality()
    {
        return kv.get(Tag.LOCALITY);
    }

    public String getNeighbourhood()
    {
        return kv.get(Tag.NEIGHBOURHOOD);
    }

    public String getSubLocality()
    {
        return kv.get(Tag.SUBLOCALITY);
    }

    public String getCounty()
    {
        return kv.get(Tag.COUNTY);
    }

    public String getEntityID()
    {
        return kv.get(Tag.ENTITY_ID);
    }

    public void setEntityID(String eid)
    {
        set(Tag.ENTITY_ID, eid);
    }

    public String getBrand()
    {
        return kv.get(Tag.BRAND);
    }

    public String getCategoryID()
    {
        return kv.get(Tag.CATEGORYID);
    }

    public String getBrandID()
    {
        return kv.get(Tag.BRANDID);
    }


    public void setBrand(String brand)
    {
        set(Tag.BRAND, brand);
    }

    public void setCategoryID(String categoryID)
    {
        set(Tag.CATEGORYID, categoryID);
    }

    public void setBrandID(String brandID)
    {
        set(Tag.BRANDID, brandID);
    }

    /**
     * Returns null when no latitude is set; a stored value that is not a number makes parseDouble
     * throw NumberFormatException.
     */
    public Double getLat()
    {
        String s = kv.get(Tag.LAT);
        if (StringUtils.isEmpty(s)) return null;
        return Double.parseDouble(s);
    }

    public void setLat(double lat)
    {
        set(Tag.LAT, Double.toString(lat));
    }

    public Double getLon()
    {
        String s = kv.get(Tag.LON);
        if (StringUtils.isEmpty(s)) return null;
        return Double.parseDouble(s);
    }

    public void setLon(double lon)
    {
        set(Tag.LON, Double.toString(lon));
    }


    public String getDoor()
    {
        return kv.get(Tag.DOOR);
    }

    public void setDoor(String door)
    {
        set(Tag.DOOR, door);
    }

    public String getStreet()
    {
        return kv.get(Tag.STREET);
    }

    public void setStreet(String street)
    {
        set(Tag.STREET, street);
    }

    public String getXstreet()
    {
        return kv.get(Tag.XSTREET);
    }

    public void setXstreet(String xstreet)
    {
        set(Tag.XSTREET, xstreet);
    }

    public String getCity()
    {
        return kv.get(Tag.CITY);
    }

    public void setCity(String city)
    {
        set(Tag.CITY, city);
    }


    public void setLocality(String locality)
    {
        set(Tag.LOCALITY, locality);
    }

    public String getState()
    {
        return kv.get(Tag.STATE);
    }

    public void setState(String state)
    {
        set(Tag.STATE, state);
    }

    public String getZip()
    {
        return kv.get(Tag.ZIP);
    }

    public void setZip(String zip)
    {
        set(Tag.ZIP, zip);
    }

    public void setCounty(String county)
    {
        set(Tag.COUNTY, county);
    }


    public String getFtag()
    {
        return kv.get(Tag.FTAG);
    }

    public void setFtag(String tag)
    {
        set(Tag.FTAG, tag);
    }

    /**
     * Values are URL-encoded with the platform default charset, so a space becomes '+' and a ';'
     * or '=' inside a value becomes an escape. A tag listed twice in tagSequence is written twice
     * with its latest value.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        for (Tag tag : tagSequence)
        {

            String value = kv.get(tag);

            buffer.append(tag.name());
            buffer.append(TagQuery.NAME_TAG_SEPERATOR);
            buffer.append(URLEncoder.encode(value));
            buffer.append(TagQuery.PAIR_SEPERATOR);
        }

        return StringUtils.trim(buffer.toString());

    }

    public String toStringNoEncoding()
    {
        StringBuffer buffer = new StringBuffer();

        for (Tag tag : tagSequence)
        {
            String value = kv.get(tag);
            buffer.append(tag.name());
            buffer.append(TagQuery.NAME_TAG_SEPERATOR);
            buffer.append(value);
            buffer.append(TagQuery.PAIR_SEPERATOR);
        }
        return StringUtils.trim(buffer.toString());
    }


    public String toQuery()
    {
        StringBuffer result = new StringBuffer();
        for (Tag tag : tagSequence)
        {
            result.append(tag.name());
            result.append("=");
            result.append(kv.get(tag));
            result.append(SEMICOLON);
        }
        return StringUtils.trim(result.toString());
    }

    /**
     * A null query leaves both collections empty. Otherwise the trimmed text is split on ';',
     * empty pieces are skipped, and each piece becomes either a tagged pair or untagged text.
     */
    public TagQuery(String query)
    {
        if (query == null) return;
        // a query with ';' but no '=' is treated as plain text
        String queryStr = query;
        // A ';' after the first character with no '=' anywhere means plain text, so "pizza;new
        // york" becomes the single untagged value "pizza new york".
        if (query.indexOf(PAIR_SEPERATOR) > 0 && query.indexOf(NAME_TAG_SEPERATOR) < 0)
        {
            queryStr = query.replaceAll(SEMICOLON, " ");
        }
        for (String pair : StringUtils.split(StringUtils.trimToEmpty(queryStr), TagQuery.PAIR_SEPERATOR))
        {
            String[] seperator = StringUtils.split(pair, TagQuery.NAME_TAG_SEPERATOR);
            // StringUtils.split merges runs of '=' and drops empty tokens, so this holds for
            // "CITY=X" and "CITY==X" but not for "a=b=c".
            if (CollectionUtils.size(seperator) == 2)
            {
                Tag key = convertTags(seperator[0]);
                // Keys that do not resolve to a tag, including an explicit UNKNOWN key, drop the
                // whole pair.
                if (key == Tag.UNKNOWN)
                {
                    continue;
                }
                String value = seperator[1].trim();
                try
                {
                    // URLDecoder turns '+' into a space; a malformed '%' escape throws
                    // IllegalArgumentException, and the raw trimmed value is kept instead.
                    value = URLDecoder.decode(value);
                }
                catch (IllegalArgumentException e)
                {
                    //pass
                }
                finally
                {
                    // Unlike set, this appends the tag even when it is already present, and it
                    // stores a value that is empty after trimming, so tagSequence can repeat a
                    // tag.
                    kv.put(key, value);
                    tagSequence.add(key);
                }
            }
            else
            {
                // untagged text is stored as an UNKNOWN value
                if (pair.indexOf(NAME_TAG_SEPERATOR) < pair.length() - 1)
                {
                    // Reached when the piece did not give exactly two tokens. It is stored unless
                    // its first '=' is its last character, as in "CITY=". Only the first token is
                    // kept, so "a=b=c" is stored as "a".
                    String key = seperator[0];
                    key = key.trim();
                    String origKey = key;
                    try
                    {
                        origKey = URLDecoder.decode(key);
                    }
                    catch (IllegalArgumentException e)
                    {
                        //pass
                    }
                    finally
                    {
                        // Each untagged piece overwrites the UNKNOWN value but adds another
                        // UNKNOWN to tagSequence, so two untagged pieces keep only the last text
                        // and make isOneboxQuery false.
                        kv.put(Tag.UNKNOWN, origKey);
                        tagSequence.add(Tag.UNKNOWN);
                    }
                }
            }
        }
    }

    public TagQuery()
    {
    }

    /**
     * Counts distinct tags, which can be fewer than the entries in tagSequence.
     */
    public int size()
    {
        return kv.size();
    }

    public void setCountry(String country)
    {
        set(Tag.COUNTRY, country);
    }
    public String getCountry()
    {
        return kv.get(Tag.COUNTRY);
    }

    /**
     * False when any key is composite, untagged, ADMIN or ADDRESS; a query with no tags counts as
     * exact.
     */
    public boolean isExactTagged()
    {
        for (Tag tag : kv.keySet())
        {
            switch (tag)
            {
                case BRANDDOORSTREETXSTREET:
                case DOORSTREETXSTREET:
                case UNKNOWN:
                case ADMIN:
                case ADDRESS:
                    return false;

            }
        }
        return true;
    }

    /**
     * True when there is no untagged text, including for an empty query.
     */
    public boolean fromMultibox()
    {
        for (Tag tag : kv.keySet())
        {
            if (tag == Tag.UNKNOWN)
            {
                return false;
            }
        }
        return true;
    }

    public Map<Tag, String> getTagPairs()
    {
        return kv;
    }

    /**
     * A single key is upper-cased and looked up by name. A comma list must name tags in exact case
     * and resolves only through STREET or XSTREET: "BRAND,DOOR,STREET" gives
     * BRANDDOORSTREETXSTREET, "DOOR,STREET" gives DOORSTREETXSTREET, and "BRAND,DOOR" gives
     * UNKNOWN. Any name that is not a Tag, and any other exception, also gives UNKNOWN.
     */
    private Tag convertTags(String value)
    {
        String[] keys = StringUtils.split(value, TagQuery.KEY_SEPERATOR);
        try
        {
            if (keys.length == 1)
            {
                return Tag.valueOf(StringUtils.upperCase(value.trim()));
            }
            boolean dName = false, dStreet = false, dDoor = false;
            for (String subkey : keys)
            {
                Tag oneTag = Tag.valueOf(subkey.trim());
                switch (oneTag)
                {
                    case BRAND:
                        dName = true;
                        break;
                    case STREET:
                    case XSTREET:
                        dStreet = true;
                        break;
                    case DOOR:
                        dDoor = true;
                        break;
                }
            }
            if (dStreet)
            {
                if (dName)
                    return Tag.BRANDDOORSTREETXSTREET;
                return Tag.DOORSTREETXSTREET;
            }
            return Tag.UNKNOWN;
        }
        catch (Exception e)
        {
            return Tag.UNKNOWN;
        }
    }


    public String getSource(){
        return this.getValue(Tag.SOURCE);
    }
}

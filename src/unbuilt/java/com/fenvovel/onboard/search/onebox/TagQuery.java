/*
 * Maps each Tag to one value in kv, while tagSequence keeps the order in which tags arrived, and
 * converts between that map and a "TAG=value;" string. The string constructor splits the pairs,
 * resolves each key through convertTags, which folds comma-joined street keys into composite tags,
 * and URL-decodes the values. A pair whose key cannot be resolved is dropped, and text with no key
 * is stored under UNKNOWN. The setters go through set, which ignores empty values. toString and
 * toQuery write the pairs back in sequence order, encoded or raw.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.tag.Tag;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tag mapping queries
 */
public class TagQuery
{

    private static final char NAME_TAG_SEPERATOR = '=';

    private static final char PAIR_SEPERATOR = ';';
    /**
     * Separates the sub-keys of a composite key such as "DOOR,STREET".
     */
    private static final char KEY_SEPERATOR = ',';

    /**
     * PAIR_SEPERATOR as a string, for the replaceAll call in the constructor.
     */
    private static final String SEMICOLON = ";";

    /**
     * Holds at most one value per tag; getTagPairs returns this map itself.
     */
    Map<Tag, String> kv = new HashMap<Tag, String>();

    /**
     * Records insertion order and may repeat a tag parsed twice. toString and toQuery then write that
     * tag twice with its last value, while size() counts it once.
     */
    List<Tag> tagSequence = new ArrayList<Tag>();

    private void set(Tag tag, String value)
    {
        // Empty or null values are ignored, so a setter cannot clear a tag.
        if (StringUtils.isEmpty(value) || tag == null)
        {
            return;
        }

        // set never stores null, so put returns null only for a new tag. A second set therefore
        // updates the value without adding the tag to tagSequence again.
        if (kv.put(tag, value) == null)
            tagSequence.add(tag);
    }

    public List<Tag> getTagSequence()
    {
        return tagSequence;
    }

    public String getValue(Tag tag)
    {
        return kv.get(tag);
    }

    public String getLocality()
    {
        return kv.get(Tag.LOCALITY);
    }

    public String getCounty()
    {
        return kv.get(Tag.COUNTY);
    }

    public String getEntityID()
    {
        return kv.get(Tag.ENTITY_ID);
    }

    public void setEntityID(String entityId)
    {
        set(Tag.ENTITY_ID, entityId);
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

    public void setCategoryID(String categoryId)
    {
        set(Tag.CATEGORYID, categoryId);
    }

    public void setBrandID(String brandId)
    {
        set(Tag.BRANDID, brandId);
    }

    public Double getLat()
    {
        String value = kv.get(Tag.LAT);
        if (StringUtils.isEmpty(value))
        {
            return null;
        }
        // Double.parseDouble throws NumberFormatException when the stored text is not a number,
        // for example a value read from a query string.
        return Double.parseDouble(value);
    }

    public void setLat(double lat)
    {
        set(Tag.LAT, Double.toString(lat));
    }

    public Double getLon()
    {
        String value = kv.get(Tag.LON);
        if (StringUtils.isEmpty(value))
        {
            return null;
        }
        return Double.parseDouble(value);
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

    public void setXstreet(String street)
    {
        set(Tag.XSTREET, street);
    }

    public String getCity()
    {
        return kv.get(Tag.CITY);
    }

    public void setCity(String city)
    {
        set(Tag.CITY, city);
    }

    public void setLocality(String city)
    {
        set(Tag.LOCALITY, city);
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

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (Tag tag : tagSequence)
        {
            String name = kv.get(tag);
            buf.append(tag.name());
            buf.append(NAME_TAG_SEPERATOR);
            // URLEncoder.encode uses the platform default charset, turns spaces into '+' and
            // escapes '=' and ';', so a value cannot break the pair syntax; toQuery writes values
            // raw. The trailing ';' is kept.
            buf.append(URLEncoder.encode(name));
            buf.append(PAIR_SEPERATOR);
        }
        return StringUtils.trim(buf.toString());
    }

    public String toQuery()
    {
        StringBuffer buf = new StringBuffer();
        for (Tag tag : tagSequence)
        {
            buf.append(tag.name());
            buf.append(NAME_TAG_SEPERATOR);
            buf.append(kv.get(tag));
            buf.append(PAIR_SEPERATOR);
        }
        return StringUtils.trim(buf.toString());
    }

    public TagQuery(String tcs)
    {
        if (tcs == null)
        {
            return;
        }

        String tmp = tcs;
        // A string with a ';' after its first character but no '=' is taken as free text. Its
        // semicolons become spaces, so it forms one pair that the branch below stores under
        // UNKNOWN. Example: "pizza;austin" becomes UNKNOWN="pizza austin".
        if ((tcs.indexOf(PAIR_SEPERATOR) > 0) && (tcs.indexOf(NAME_TAG_SEPERATOR) < 0))
        {
            tmp = tcs.replaceAll(SEMICOLON, " ");
        }

        String[] pairs = StringUtils.split(StringUtils.trimToEmpty(tmp), PAIR_SEPERATOR);
        for (String pair : pairs)
        {
            String[] a = StringUtils.split(pair, NAME_TAG_SEPERATOR);
            if (CollectionUtils.size(a) == 2)
            {
                // Exactly two tokens means key and value; a key that resolves to UNKNOWN drops the
                // pair.
                Tag tag = convertTags(a[0]);
                if (tag == Tag.UNKNOWN)
                {
                    continue;
                }
                String nm = a[1].trim();
                try
                {
                    // If the value is not valid URL-encoding, decode throws
                    // IllegalArgumentException and the trimmed raw text is kept. The finally block
                    // stores the value either way and bypasses set, so a whitespace-only value is
                    // stored as an empty string and a repeated key is added to tagSequence again.
                    nm = URLDecoder.decode(nm);

                } catch (IllegalArgumentException e)
                {
                } finally
                {
                    kv.put(tag, nm);
                    tagSequence.add(tag);
                }
            } else if ((pair.indexOf(NAME_TAG_SEPERATOR) < pair.length() - 1))
            {
                // Reached when the pair did not give two tokens and its '=' is not the last
                // character; with no '=' indexOf is -1, so bare text qualifies. Examples: "pizza"
                // and "=pizza" give UNKNOWN=pizza, "A=B=C" gives UNKNOWN=A, and "CITY=" is
                // dropped.
                String nm = a[0].trim();
                try
                {
                    nm = URLDecoder.decode(nm);

                } catch (IllegalArgumentException e)
                {
                } finally
                {
                    kv.put(Tag.UNKNOWN, nm);
                    tagSequence.add(Tag.UNKNOWN);
                }
            }
        }
    }

    public TagQuery()
    {
    }

    public int size()
    {
        // Counts distinct tags, which can be fewer than the entries in tagSequence.
        return kv.size();
    }
    
    public void setCountry(String useas)
    {
        set(Tag.COUNTRY, useas);
    }
    
    public String getCountry()
    {
        return kv.get(Tag.COUNTRY);
    }

    public boolean isExactTagged()
    {
        // An empty query counts as exactly tagged; a composite, ADMIN, ADDRESS or UNKNOWN key
        // makes the result false.
        for (Tag tag : kv.keySet())
        {
            switch (tag)
            {
                case DOORSTREETXSTREET:
                case BRANDDOORSTREETXSTREET:
                case ADMIN:
                case ADDRESS:
                case UNKNOWN:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    public Map<Tag, String> getTagPairs()
    {
        return kv;
    }

    private Tag convertTags(String tag)
    {
        String[] tags = StringUtils.split(tag, KEY_SEPERATOR);
        try
        {
            // A single key is upper-cased before the lookup, so "city" resolves to CITY; a name
            // that is not a Tag makes valueOf throw, and the catch returns UNKNOWN.
            if(tags.length == 1)
                return Tag.valueOf(StringUtils.upperCase(tag.trim()));
            boolean hasDoor, hasStreet,hasBrand = hasStreet = hasDoor = false;
            // Sub-keys are trimmed but not upper-cased, so each must match a Tag name exactly; one
            // invalid sub-key throws and yields UNKNOWN.
            for(String sub: tags)
            {
                // Test if all the individual tags are legal.
                Tag tcs = Tag.valueOf(sub.trim());
                switch(tcs)
                {
                    case DOOR:
                        hasDoor = true;
                        break;
                    case XSTREET:
                    case STREET:
                        hasStreet = true;
                        break;
                    case BRAND:
                        hasBrand = true;
                    default:
                        break;
                }
            }
            // Only composites with a street part resolve: STREET or XSTREET together with BRAND
            // gives BRANDDOORSTREETXSTREET, and without BRAND gives DOORSTREETXSTREET. Example:
            // "DOOR,STREET" gives DOORSTREETXSTREET, while "DOOR,CITY" gives UNKNOWN.
            if (hasStreet)
            {
                if (hasBrand)
                {
                    return Tag.BRANDDOORSTREETXSTREET;
                } else
                {
                    return Tag.DOORSTREETXSTREET;
                }
            } else
            {
                return Tag.UNKNOWN;
            }
        } catch (Exception e)
        {
            
        }
        return Tag.UNKNOWN;
    }
}

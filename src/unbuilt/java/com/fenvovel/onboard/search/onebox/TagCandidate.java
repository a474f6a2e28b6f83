/*
 * Holds a query candidate as two parallel lists, where the tag at each index labels the name at
 * the same index, and answers questions about which address, place and coordinate parts it holds.
 * Most getters filter the pairs through getNames, which matches tags ignoring case, and join the
 * matching names. The emptiness and shape checks use the same lookup and walk the GEOCODER, PLACES
 * and RGC enums in declaration order. Pairs come in through addTags, setTag/setName or the two
 * parsers, and go out through toStringNew, toString and the multibox writers. The knowledge
 * fields, score and source are carried along but take no part in equals or hashCode.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.query.knowledge.parser.TokenType;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Tag/name pairs of a query candidate.
 */
public class TagCandidate
{

    /**
     * Goes between tag and name in toStringNew, the multibox writers and both parsers.
     */
    private static final char NAME_TAG_SEPERATOR = '=';

    /**
     * Ends each pair in the same formats, including after the last pair.
     */
    private static final char PAIR_SEPERATOR = ';';

    /**
     * tags and names must stay index-aligned: every reader takes names.get(i) for tags.get(i), so
     * names needs at least as many entries as tags or those reads throw IndexOutOfBoundsException.
     */
    private List<String> tags = new ArrayList<String>();
    private List<String> names = new ArrayList<String>();

    /**
     * Changed only through setHasCategory; nothing in this class derives it from CATEGORYID pairs.
     */
    private boolean hasCategory = false;

    /**
     * The constant names are the tag strings, matched ignoring case, and their declaration order
     * fixes the output order of getWhere and getAdmin.
     */
    public enum GEOCODER
    {
        DOOR,
        STREET,
        XMARK,
        XSTREET,
        LOCALITY,
        LOCALITY_CITY,
        CITY,
        COUNTY,
        STATE,
        ZIP,
        COUNTRY
    }

    /**
     * Any of these tags counts as brand content for isBrandEmpty and isBrandWithCountry.
     */
    public enum PLACES
    {
        BRAND,
        CATEGORYID,
        BRANDID
    }

    /**
     * Coordinate tags, kept apart from GEOCODER, so isAddressEmpty and getWhere ignore them.
     */
    public enum RGC
    {
        LAT,
        LON
    }

    /**
     * Neither score nor source affects equals or hashCode.
     */
    private double score;
    private String source;
    private boolean isMergedWithWholeBrand = false;
    private TokenType brandType = null;
    private List<ACCountry> countriesFromKnowledge = new ArrayList<ACCountry>();
    private GeoCode adminCenterFromKnowledge;
    private boolean isTopAdminFromKnowledge = false;

    public void setAdminCenter(GeoCode center)
    {
        // A null center leaves any earlier value in place; otherwise a new GeoCode is built from
        // it, so the caller's object is not kept.
        if (center != null)
        {
            adminCenterFromKnowledge = new GeoCode(center);
        }
    }

    public GeoCode getAdminCenter()
    {
        return adminCenterFromKnowledge;
    }

    public void setTopAdminFlag(boolean isTopAdminFromKnowledge)
    {
        this.isTopAdminFromKnowledge = isTopAdminFromKnowledge;
    }

    public boolean isTopAdmin()
    {
        return isTopAdminFromKnowledge;
    }

    public List<ACCountry> getCountriesFromKnowledge()
    {
        return countriesFromKnowledge;
    }

    public void setCountriesFromKnowledge(List<ACCountry> countriesFromKnowledge)
    {
        // Stores the caller's list reference itself, so later changes to that list show through
        // getCountriesFromKnowledge.
        this.countriesFromKnowledge = countriesFromKnowledge;
    }

    public TokenType getBrandType()
    {
        return brandType;
    }

    public void setBrandType(TokenType brandType)
    {
        this.brandType = brandType;
    }

    public boolean isHasCategory()
    {
        return hasCategory;
    }

    public void setHasCategory(boolean hasCategory)
    {
        this.hasCategory = hasCategory;
    }

    public void setMergedWithWholeBrand(boolean isMergedWithWholeBrand)
    {
        this.isMergedWithWholeBrand = isMergedWithWholeBrand;
    }

    public boolean isMergedWithWholeBrand()
    {
        return isMergedWithWholeBrand;
    }

    /**
     * Returns the live list; changes made through it change this candidate.
     */
    public List<String> getTag()
    {
        return tags;
    }

    public void setTag(List<String> tag)
    {
        // Appends rather than replaces, so a setTag call needs a matching setName call to keep the
        // two lists aligned.
        tags.addAll(tag);
    }

    public List<String> getName()
    {
        return names;
    }

    public void setName(List<String> name)
    {
        names.addAll(name);
    }

    public double getScore()
    {
        return score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    List<String> getNames(String tag)
    {
        // Scans every pair and collects the names whose tag equals the argument ignoring case, in
        // list order and with duplicates kept. Example: tags [CITY, city, STATE], names [A, B, C]
        // and tag "City" give [A, B].
        List<String> nms = new ArrayList<String>();
        for (int i = 0; i < tags.size(); i++)
        {
            if (StringUtils.equalsIgnoreCase(tag, tags.get(i)))
            {
                nms.add(names.get(i));

            }
        }
        return nms;
    }

    public String getBrand(String delimiter)
    {
        // With no BRAND pair the list is empty and join returns an empty string.
        return StringUtils.join(getNames(PLACES.BRAND.name()), delimiter);
    }

    public String getCategoryID(String delimiter)
    {
        return StringUtils.join(getNames(PLACES.CATEGORYID.name()), delimiter);
    }

    public String getBrandID(String delimiter)
    {
        return StringUtils.join(getNames(PLACES.BRANDID.name()), delimiter);
    }

    public String getDoor(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.DOOR.name()), delimiter);
    }

    public String getStreet(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.STREET.name()), delimiter);
    }

    public String getXStreet(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.XSTREET.name()), delimiter);
    }

    public String getCounty(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.COUNTY.name()), delimiter);
    }

    public String getCity(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.CITY.name()), delimiter);
    }

    public String getSubCity(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.LOCALITY.name()), delimiter);
    }

    public String getLocalityOrCity(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.LOCALITY_CITY.name()), delimiter);
    }

    public String getZip(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.ZIP.name()), delimiter);
    }

    public String getState(String delimiter)
    {
        return StringUtils.join(getNames(GEOCODER.STATE.name()), delimiter);
    }

    public String getXStreet()
    {
        // These no-argument forms always join with a single space.
        return StringUtils.join(getNames(GEOCODER.XSTREET.name()), ' ');
    }

    public String getLat()
    {
        return StringUtils.join(getNames(RGC.LAT.name()), ' ');
    }

    public String getLon()
    {
        return StringUtils.join(getNames(RGC.LON.name()), ' ');
    }

    public boolean isAddressEmpty()
    {
        // Any GEOCODER pair, COUNTRY included, counts as address; LAT/LON and place pairs do not.
        for (GEOCODER geocode : GEOCODER.values())
        {
            if (!getNames(geocode.name()).isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    public boolean isXStreetEmpty()
    {
        return getNames(GEOCODER.XSTREET.name()).isEmpty();
    }

    public boolean isAdminEmpty()
    {
        // Admin here means LOCALITY, CITY, COUNTY, LOCALITY_CITY, STATE, ZIP or COUNTRY; DOOR,
        // STREET, XSTREET and XMARK do not count.
        for (String tag : tags)
        {
            if (tag.equalsIgnoreCase(GEOCODER.LOCALITY.name()) || tag.equalsIgnoreCase(GEOCODER.CITY.name())
                            || tag.equalsIgnoreCase(GEOCODER.COUNTY.name())
                            || tag.equalsIgnoreCase(GEOCODER.LOCALITY_CITY.name())
                            || tag.equalsIgnoreCase(GEOCODER.STATE.name()) || tag.equalsIgnoreCase(GEOCODER.ZIP.name())
                            || tag.equalsIgnoreCase(GEOCODER.COUNTRY.name()))
            {
                return false;
            }
        }

        return true;
    }

    public boolean isBrandEmpty()
    {
        for (PLACES place : PLACES.values())
        {
            if (!getNames(place.name()).isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    public boolean isStreetWithCountry()
    {
        boolean street = false, country = false;

        // Returns false at the first tag that is neither COUNTRY nor STREET, so the candidate may
        // hold only these two kinds and needs at least one of each; no tags gives false.
        for (String tag : tags)
        {
            if (GEOCODER.COUNTRY.name().equalsIgnoreCase(tag))
            {
                country = true;
            } else if (GEOCODER.STREET.name().equalsIgnoreCase(tag))
            {
                street = true;
            } else
            {
                return false;
            }
        }

        return street && country;
    }

    public boolean isStreetOnly()
    {
        boolean street = false;

        // Every tag must be STREET and at least one must exist; a candidate with no tags gives
        // false.
        for (String tag : tags)
        {
            if (GEOCODER.STREET.name().equalsIgnoreCase(tag))
            {
                street = true;
            } else
            {
                return false;
            }
        }

        return street;
    }

    public boolean isBrandWithCountry()
    {
        boolean isBrandemty = false, isAddressEmpty = true;
        // Needs a non-empty country, at least one PLACES pair and no GEOCODER pair other than
        // COUNTRY; RGC pairs are ignored. Example: BRAND=X and COUNTRY=US give true, and adding
        // CITY=Y makes it false.
        boolean isCountrynotEmpty = (StringUtils.isNotEmpty(getCountry()));
        if (!isCountrynotEmpty)
        {
            return false;
        }
        for (PLACES place : PLACES.values())
        {
            if (!getNames(place.name()).isEmpty())
            {

                isBrandemty = true;
                break;
            }
        }

        for (GEOCODER geocode : GEOCODER.values())
        {
            if (!geocode.equals(GEOCODER.COUNTRY))
            {
                if (!getNames(geocode.name()).isEmpty())
                {
                    isAddressEmpty = false;
                    break;
                }

            }

        }

        return isBrandemty && isAddressEmpty;

    }

    public boolean isLatLonEmpty()
    {
        for (RGC rgc : RGC.values())
        {
            if (!getNames(rgc.name()).isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    public boolean isCountryOnly()
    {
        // Only admin levels below country are checked; street, door and brand pairs do not change
        // the result.
        return isCityEmpty() && isZIPEmpty() && isLocalityEmpty() && isStateEmpty()
                        && StringUtils.isEmpty(getCounty(" ")) && StringUtils.isEmpty(getLocalityOrCity(" "))
                        && StringUtils.isNotEmpty(getCountry());

    }

    public boolean isStreetEmpty()
    {
        return getNames(GEOCODER.STREET.name()).isEmpty();
    }

    public boolean isDoorEmpty()
    {
        return getNames(GEOCODER.DOOR.name()).isEmpty();
    }

    public boolean isDoorStreetEmpty()
    {
        // True only when there is neither a street nor a door.
        return getNames(GEOCODER.STREET.name()).isEmpty() && getNames(GEOCODER.DOOR.name()).isEmpty();
    }

    public boolean isCityEmpty()
    {
        return getNames(GEOCODER.CITY.name()).isEmpty();
    }

    public boolean isZIPEmpty()
    {
        return getNames(GEOCODER.ZIP.name()).isEmpty();
    }

    public boolean isLocalityEmpty()
    {
        return getNames(GEOCODER.LOCALITY.name()).isEmpty();
    }

    public boolean isStateEmpty()
    {
        return getNames(GEOCODER.STATE.name()).isEmpty();
    }

    public String getWhat(String delimiter)
    {
        return getBrand(delimiter);
    }

    public String getWhere(String delimiter)
    {
        // Walks GEOCODER in declaration order, not insertion order, and adds each name followed by
        // the delimiter. Example: CITY=Austin added before STREET=Main, with delimiter " ", gives
        // "Main Austin". trim strips only whitespace, so a delimiter such as "," stays at the end.
        StringBuffer buf = new StringBuffer();
        for (GEOCODER type : GEOCODER.values())
        {
            if (!getNames(type.name()).isEmpty())
            {
                for (String name : getNames(type.name()))
                {
                    buf.append(name);
                    buf.append(delimiter);
                }
            }
        }
        return StringUtils.trim(buf.toString());
    }

    /**
     * Get Admin information together
     */
    public String getAdmin(String delimiter)
    {
        // For each admin type the names are joined and one more delimiter is added, so with ","
        // the pairs CITY=Austin and STATE=TX give "Austin,TX,", while with " " the trailing space
        // is trimmed.
        StringBuffer buf = new StringBuffer();
        for (GEOCODER type : GEOCODER.values())
        {
            if (type == GEOCODER.LOCALITY || type == GEOCODER.CITY || type == GEOCODER.COUNTY
                            || type == GEOCODER.LOCALITY_CITY || type == GEOCODER.STATE || type == GEOCODER.ZIP
                            || type == GEOCODER.COUNTRY)
            {
                List<String> nList = getNames(type.name());
                if (!nList.isEmpty())
                {
                    buf.append(StringUtils.join(nList, delimiter));
                    buf.append(delimiter);
                }
            }
        }
        return StringUtils.trim(buf.toString());
    }

    public String toStringNew()
    {
        // Writes pairs in insertion order as TAG=name and keeps the final ';', which is the format
        // fromStringNew reads. Example: "CITY=Austin;STATE=TX;".
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < tags.size(); i++)
        {
            buf.append(tags.get(i));
            buf.append(NAME_TAG_SEPERATOR);
            buf.append(names.get(i));
            buf.append(PAIR_SEPERATOR);
        }
        return buf.toString().trim();
    }

    @Override
    @Deprecated
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < tags.size(); i++)
        {
            // Outside the CN and TW regions each name is URL-encoded, so a space becomes '+'.
            // Items come out as "name_TAG" and are separated by spaces.
            buf.append(((Region.getCurrentRegion() != Region.CN && Region.getCurrentRegion() != Region.TW)
                            ? URLEncoder.encode(names.get(i)) : names.get(i)));
            buf.append("_");
            buf.append(tags.get(i));
            buf.append(" ");
        }
        return buf.toString().trim();
    }

    public String getWhereInMultiboxSyntax()
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < tags.size(); i++)
        {
            // Takes every pair except BRAND, so BRANDID, CATEGORYID, LAT and LON pairs appear
            // here.
            if (!StringUtils.equalsIgnoreCase(tags.get(i), PLACES.BRAND.name()))
            {
                buf.append(tags.get(i));
                buf.append(NAME_TAG_SEPERATOR);
                buf.append(names.get(i));
                buf.append(PAIR_SEPERATOR);
            }
        }
        return buf.toString().trim();
    }

    public String getWhatInMultiboxSyntax()
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < tags.size(); i++)
        {
            if (StringUtils.equalsIgnoreCase(tags.get(i), PLACES.BRAND.name()))
            {
                buf.append(tags.get(i));
                buf.append(NAME_TAG_SEPERATOR);
                buf.append(names.get(i));
                buf.append(PAIR_SEPERATOR);
            }
        }
        return buf.toString().trim();
    }

    @Deprecated
    public static TagCandidate fromString(String tcs)
    {
        TagCandidate tag = new TagCandidate();

        // StringUtils.split merges adjacent separators and drops empty tokens, so "CITY=" yields
        // one token and is skipped, while "a==b" yields two. The first token is the name and the
        // second the tag, and names are URL-decoded except in the CN region.
        String[] pairs = StringUtils.split(tcs, PAIR_SEPERATOR);
        for (String pair : pairs)
        {
            String[] a = StringUtils.split(pair, NAME_TAG_SEPERATOR);
            if (CollectionUtils.size(a) == 2)
            {
                String nm = ((Region.getCurrentRegion() == Region.CN) ? a[0] : URLDecoder.decode(a[0]));
                String tn = a[1];
                tag.tags.add(tn);
                tag.names.add(nm);

            }
        }

        return tag;
    }

    public static TagCandidate fromStringNew(String str)
    {
        TagCandidate tag = new TagCandidate();

        String[] pairs = StringUtils.split(str, PAIR_SEPERATOR);
        for (String pair : pairs)
        {
            // splitPreserveAllTokens keeps empty tokens, so "CITY=" gives tag CITY with an empty
            // name, while "A=B=C" gives three tokens and is dropped. Unlike addTags, this method
            // makes no blank check.
            String[] a = StringUtils.splitPreserveAllTokens(pair, NAME_TAG_SEPERATOR);
            if (CollectionUtils.size(a) == 2)
            {
                String tn = a[0];
                String nm = a[1];

                tag.tags.add(tn);
                tag.names.add(nm);

            }
        }

        return tag;
    }

    /**
     * Adds a name/tag pair when both are non-blank.
     */
    public void addTags(String name, String tag)
    {
        // Both lists grow together here, which keeps them aligned; the stored strings are the
        // untrimmed originals.
        if (tag == null || name == null)
        {
            return;
        }
        if (StringUtils.isNotEmpty(tag.trim()) && StringUtils.isNotEmpty(name.trim()))
        {
            tags.add(tag);
            names.add(name);
        }
    }

    public String getCountry()
    {
        return StringUtils.join(getNames(GEOCODER.COUNTRY.name()), ' ');
    }

    public String getAdminTagString()
    {
        StringBuilder adminTagValueBuffer = new StringBuilder();
        // contains and indexOf compare case-sensitively, so only exact upper-case tags match, and
        // only the first pair of each type is used. The order is LOCALITY, CITY, STATE. Example:
        // tags [CITY, LOCALITY] with names [Paris, Marais] give "Marais_LOCALITY Paris_CITY".
        if (tags.contains(GEOCODER.LOCALITY.name()))
        {
            adminTagValueBuffer.append(names.get(tags.indexOf(GEOCODER.LOCALITY.name())));
            adminTagValueBuffer.append("_").append(GEOCODER.LOCALITY.name()).append(" ");
        }
        if (tags.contains(GEOCODER.CITY.name()))
        {
            adminTagValueBuffer.append(names.get(tags.indexOf(GEOCODER.CITY.name())));
            adminTagValueBuffer.append("_").append(GEOCODER.CITY.name()).append(" ");

        }
        if (tags.contains(GEOCODER.STATE.name()))
        {
            adminTagValueBuffer.append(names.get(tags.indexOf(GEOCODER.STATE.name())));
            adminTagValueBuffer.append("_").append(GEOCODER.STATE.name()).append(" ");

        }
        return adminTagValueBuffer.toString().trim();

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash and equality depend on both lists in order, so the same pairs added in a different
        // order are not equal.
        result = prime * result + ((names == null) ? 0 : names.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TagCandidate other = (TagCandidate) obj;
        if (names == null)
        {
            if (other.names != null)
                return false;
        } else if (!names.equals(other.names))
            return false;
        if (tags == null)
        {
            if (other.tags != null)
                return false;
        } else if (!tags.equals(other.tags))
            return false;
        return true;
    }

}

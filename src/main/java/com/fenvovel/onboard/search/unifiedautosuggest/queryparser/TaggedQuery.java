/*
 * Holds one autosuggest query result: the original and normalized query text, the ordered list of
 * tagged tokens, the tagged entity's type, location and geohash, the parser that produced it, a
 * score and an untyped data source. The address accessors each scan the token list in order and
 * return the token text of the first token whose type matches, or null when there is none. The
 * isP13N* checks combine parserSource with entityType, which both start as UNKNOWN so those checks
 * work before any setter runs.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * TaggedQuery is the autosuggest query data object.
 */
public class TaggedQuery
{
    private String originalQuery;

    private String normalizedQuery;

    /**
     * Starts empty; setTaggedQuery replaces the reference, and getTaggedQuery returns the live
     * list, so changes through either side show up in this object.
     */
    private List<TaggedToken> taggedQuery = new ArrayList<TaggedToken>();

    private GeoPoint taggedEntityLocation;

    private String taggedEntityGeohash;

    private Tag entityType = Tag.UNKNOWN;

    private ParserSource parserSource = ParserSource.UNKNOWN;

    /**
     * Stays 0 until setScore is called.
     */
    private double score = 0;
    
    /**
     * Untyped payload, stored and returned as given; toString leaves it out.
     */
    private Object dataSource;

    public String getOriginalQuery()
    {
        return originalQuery;
    }

    public void setOriginalQuery(String tokenizedOriginalQuery)
    {
        this.originalQuery = tokenizedOriginalQuery;
    }

    public String getNormalizedQuery()
    {
        return normalizedQuery;
    }

    public void setNormalizedQuery(String tokenizedNormalizedQuery)
    {
        this.normalizedQuery = tokenizedNormalizedQuery;
    }

    public void addTaggedToken(TaggedToken taggedToken)
    {
        taggedQuery.add(taggedToken);
    }

    public List<TaggedToken> getTaggedQuery()
    {
        return taggedQuery;
    }

    public String getTaggedQueryString()
    {
        return getTaggedQueryString(" ");
    }

    /**
     * Joins the original tokens, not the normalized ones, with delim between them; tokens "main"
     * and "st" with "," give "main,st", and an empty list gives "".
     */
    public String getTaggedQueryString(String delim)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < taggedQuery.size(); i++)
        {
            if(i != 0)
            {
                sb.append(delim);
            }
            TaggedToken token = taggedQuery.get(i);
            sb.append(token.getOriginalToken());
        }
        return sb.toString();
    }

    public void setTaggedQuery(List<TaggedToken> taggedQuery)
    {
        this.taggedQuery = taggedQuery;
    }

    public Tag getEntityType()
    {
        return entityType;
    }

    public void setEntityType(Tag entityType)
    {
        this.entityType = entityType;
    }

    public GeoPoint getTaggedEntityLocation()
    {
        return taggedEntityLocation;
    }

    public void setTaggedEntityLocation(GeoPoint taggedEntityLocation)
    {
        this.taggedEntityLocation = taggedEntityLocation;
    }

    public String getTaggedEntityGeohash()
    {
        return taggedEntityGeohash;
    }

    public void setTaggedEntityGeohash(String taggedEntityGeohashStr)
    {
        this.taggedEntityGeohash = taggedEntityGeohashStr;
    }

    public ParserSource getParserSource()
    {
        return parserSource;
    }

    public void setParserSource(ParserSource parserSource)
    {
        this.parserSource = parserSource;
    }

    public double getScore()
    {
        return score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public Object getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(Object dataSource)
    {
        this.dataSource = dataSource;
    }

    public String getStreet()
    {
        // Each token's type must be non-null, because equals is called on it; any later STREET
        // tokens are ignored.
        for(TaggedToken token : taggedQuery)
        {
            if(token.getTokenType().equals(Tag.STREET))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getDoorNumber()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Only the first DOOR token is returned even when the query holds several door
            // numbers.
            if(token.getTokenType().equals(Tag.DOOR))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getCity()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Plain and P13N city tags count the same, and whichever comes first in the list wins.
            if(token.getTokenType().equals(Tag.CITY) || token.getTokenType().equals(Tag.P13N_CITY))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getState()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Returns the first STATE token's text; only Tag.STATE is matched, with no P13N
            // variant.
            if(token.getTokenType().equals(Tag.STATE))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getLocality()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Returns the first LOCALITY token's text, or null when there is none.
            if(token.getTokenType().equals(Tag.LOCALITY))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getCounty()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Like getCity, either the plain or the P13N county tag is accepted, first in list
            // order.
            if(token.getTokenType().equals(Tag.COUNTY) || token.getTokenType().equals(Tag.P13N_COUNTY))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getCountry()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Returns the first COUNTRY token's text, or null when there is none.
            if(token.getTokenType().equals(Tag.COUNTRY))
            {
                return token.getToken();
            }
        }
        return null;
    }

    public String getPostalCode()
    {
        for(TaggedToken token : taggedQuery)
        {
            // Postal codes are looked up under Tag.ZIP.
            if(token.getTokenType().equals(Tag.ZIP))
            {
                return token.getToken();
            }
        }
        return null;
    }

    /**
     * Uses the same BRAND or P13N_BRAND test as getPoiName, so it is true exactly when getPoiName
     * finds a token, even if that token's text is null.
     */
    public boolean hasPoiName()
    {
        for(TaggedToken token : taggedQuery)
        {
            if(token.getTokenType().equals(Tag.BRAND) || token.getTokenType().equals(Tag.P13N_BRAND))
            {
                return true;
            }
        }
        return false;
    }

    public String getPoiName()
    {
        for(TaggedToken token : taggedQuery)
        {
            if(token.getTokenType().equals(Tag.BRAND) || token.getTokenType().equals(Tag.P13N_BRAND))
            {
                return token.getToken();
            }
        }
        return null;

    }

    public boolean isP13NCategoryName()
    {
        // Fails with a NullPointerException if setParserSource or setEntityType has stored null;
        // the same holds for the other isP13N* checks.
        return parserSource.equals(ParserSource.P13N) && entityType.equals(Tag.CATEGORYNAME);
    }

    public boolean isP13NChainName()
    {
        // True only for a P13N-parsed query whose entity type is CHAINNAME.
        return parserSource.equals(ParserSource.P13N) && entityType.equals(Tag.CHAINNAME);
    }

    public boolean isP13NPoi()
    {
        // A P13N POI is marked by entity type BRAND, the same tag that getPoiName looks for among
        // the tokens.
        return parserSource.equals(ParserSource.P13N) && entityType.equals(Tag.BRAND);
    }

    public boolean isP13NAddress()
    {
        // True only for a P13N-parsed query whose entity type is ADDRESS.
        return parserSource.equals(ParserSource.P13N) && entityType.equals(Tag.ADDRESS);
    }

    public boolean isP13NStreet()
    {
        // True only for a P13N-parsed query whose entity type is STREET.
        return parserSource.equals(ParserSource.P13N) && entityType.equals(Tag.STREET);
    }

    @Override
    public String toString()
    {
        // The token list is printed through the list's own toString, so each element's text
        // depends on TaggedToken.toString.
        return "TaggedQuery [originalQuery=" + originalQuery + ", normalizedQuery=" + normalizedQuery
                + ", taggedQuery=" + taggedQuery + ", entityType=" + entityType + ", taggedEntityLocation="
                + taggedEntityLocation + ", taggedEntityGeohash=" + taggedEntityGeohash + ", parserSource="
                + parserSource + ", score=" + score + "]";
    }
    
}

/*
 * Holds one configured search pattern: an ordered tag list, a score and three feature flags, built
 * from an XML pattern element or from a plus-separated tag string. Its lookup key comes from the
 * tags through generateStringKey, and PatternConfigMap files and finds patterns by that key, so
 * patterns with the same tags in the same order share one slot.
 */
package com.fenvovel.onboard.commons.searchpattern;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class SearchPattern
{
    private static final String PLUS = "+";
    /**
     * Kept by reference: setTags stores the given list, getTags hands it out and clear empties it
     * in place, so any holder of that list sees the changes.
     */
    private List<Tag> tags = new ArrayList<Tag>();
    private double score = 0.0D;
    private boolean isOneBoxSupported = false;
    private boolean isAutoSuggestionSupported = false;
    private boolean isWordSuggestionSupported = false;
    
    public boolean isValidPattern()
    {
        // Not valid when there are no tags, as with the new pattern built for a null element or
        // returned by a failed lookup.
        return !tags.isEmpty();
    }
    
    public List<Tag> getTags()
    {
        return tags;
    }
    public void setTags(List<Tag> tags)
    {
        this.tags = tags;
    }
    public void addTag(Tag tag)
    {
        this.tags.add(tag);
    }
    public double getScore()
    {
        return score;
    }
    public void setScore(double score)
    {
        this.score = score;
    }
    public boolean isOneBoxSupported()
    {
        return isOneBoxSupported;
    }
    public void setOneBoxSupported(boolean isOneBoxSupported)
    {
        this.isOneBoxSupported = isOneBoxSupported;
    }
    public boolean isAutoSuggestionSupported()
    {
        return isAutoSuggestionSupported;
    }
    public void setAutoSuggestionSupported(boolean isAutoSuggestionSupported)
    {
        this.isAutoSuggestionSupported = isAutoSuggestionSupported;
    }
    public boolean isWordSuggestionSupported()
    {
        return isWordSuggestionSupported;
    }
    public void setWordSuggestionSupported(boolean isWordSuggestionSupported)
    {
        this.isWordSuggestionSupported = isWordSuggestionSupported;
    }
    public void clear()
    {
        this.tags.clear();
        this.score = 0D;
        this.isOneBoxSupported = false;
        this.isAutoSuggestionSupported = false;
        this.isWordSuggestionSupported = false;
    }
    /**
     * Each tag's encoding is lower-cased with the root locale and joined with "+" in list order;
     * tags encoding as "A" and "B" give "a+b", while the reverse order gives "b+a".
     */
    public static String generateStringKey(List<Tag> tags)
    {
        StringBuilder sBuilder = new StringBuilder();
        for(int i = 0; i < tags.size(); i++)
        {
            if(i != 0)
            {
                sBuilder.append(PLUS);
            }
            Tag tag = tags.get(i);
            sBuilder.append(tag.encode().toLowerCase(Locale.ROOT));
        }
        return sBuilder.toString();
    }
    
    /**
     * Recomputed from the current tags on each call, so changing the tags after the pattern is
     * stored leaves it filed under the old key.
     */
    public String getStringKey()
    {
        return generateStringKey(this.tags);
    }
    
    public static SearchPattern fromXmlElement(Element patternEle)
    {
        if(null == patternEle)
        {
            return new SearchPattern();
        }
        SearchPattern pattern = new SearchPattern();
        pattern.setTags(parseTags(patternEle.getAttribute("components")));
        // A missing or non-numeric score attribute makes Double.parseDouble throw
        // NumberFormatException.
        pattern.setScore(Double.parseDouble(patternEle.getAttribute("score")));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // misspelt flag reads as false.
        pattern.setOneBoxSupported(Boolean.parseBoolean(patternEle.getAttribute("onebox")));
        pattern.setAutoSuggestionSupported(Boolean.parseBoolean(patternEle.getAttribute("auto")));
        pattern.setWordSuggestionSupported(Boolean.parseBoolean(patternEle.getAttribute("word")));
        
        return pattern;
    }
    
    public static SearchPattern fromTagString(String tagString)
    {
        // A null input gives null here, while fromXmlElement gives an empty pattern for null.
        if(null == tagString)
        {
            return null;
        }
        // StringUtils.split drops empty pieces, so "a++b" and "+a+b+" both give two tags.
        String[] strTags = StringUtils.split(tagString, PLUS);
        SearchPattern ptn = new SearchPattern();
        for(String t : strTags)
        {
            ptn.addTag(Tag.fromString(t));
        }
        
        return ptn;
    }
    
    private static List<Tag> parseTags(String tagString)
    {
        if(StringUtils.isEmpty(tagString))
        {
            return new ArrayList<Tag>();
        }
        
        List<Tag> tags = new ArrayList<Tag>();
        String[] strTags = StringUtils.split(tagString, PLUS);
        
        for(String strTag : strTags)
        {
            tags.add(Tag.fromString(strTag));
        }
        return tags;
    }

	@Override
	public String toString()
	{
		return "SearchPattern [tags=" + tags + ", score=" + score + ", isOneBoxSupported=" + isOneBoxSupported
				+ ", isAutoSuggestionSupported=" + isAutoSuggestionSupported + ", isWordSuggestionSupported="
				+ isWordSuggestionSupported + "]";
	}
}

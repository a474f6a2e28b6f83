/*
 * Holds an ordered list of tags, built from a "|"-separated string, with an index cursor for
 * walking it one tag at a time. reset must be called before walking it again. getKey and toString
 * render the tags with "|" and "+" respectively.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WSSuggestPattern
    implements Iterator<Tag>
{
    private List<Tag> tagList;
    int tagIndex;
    
    /**
     * Each piece must be an exact Tag constant name, since Tag.valueOf throws
     * IllegalArgumentException otherwise. StringUtils.split skips empty pieces, so "STREET||ADMIN"
     * gives two tags.
     */
    public static WSSuggestPattern fromString(String pattenStr)
    {
        WSSuggestPattern pattern = new WSSuggestPattern();
        String[] tokens = StringUtils.split(pattenStr, "|");
        
        for (String token : tokens)
        {
            pattern.addTag(Tag.valueOf(token));
        }
        
        return pattern;
    }
    
    public WSSuggestPattern()
    {
        tagList = new ArrayList<Tag>();
    }
    
    public int getTagCount()
    {
        return tagList.size();
    }
    
    public String getKey()
    {
        StringBuilder builder = new StringBuilder();
        for (Tag tag : tagList)
        {
            // Every tag, including the last, is followed by "|", as in STREET|ADMIN|.
            builder.append(tag).append("|");
        }
        
        return builder.toString();
    }
    
    public void reset()
    {
        tagIndex = 0;
    }
    
    public void addTag(Tag tag)
    {
        tagList.add(tag);
    }
    
    @Override
    public boolean hasNext()
    {
        return tagIndex < tagList.size();
    }
    
    public boolean isLastTag()
    {
        // True when the next call to next returns the final tag.
        return tagIndex + 1 == tagList.size();
    }
    
    @Override
    public Tag next()
    {
        // Past the end, List.get throws IndexOutOfBoundsException rather than
        // NoSuchElementException.
        return tagList.get(tagIndex ++);
    }
    
    @Override
    public void remove()
    {
        // Do nothing
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        
        int size = tagList.size();
        for (int i = 0; i < size - 1; i ++)
        {
            builder.append(tagList.get(i).toString()).append("+");
        }

        if (size > 0)
        {
            builder.append(tagList.get(size - 1));
        }

        return builder.toString();
    }

}

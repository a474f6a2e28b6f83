package com.fenvovel.onboard.commons.knowledge.tagging;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * A word of a query together with the tag it was given. Two tokens are equal when both the tag
 * and the value are equal.
 */
public class Token
{
    private final Tag tag;
    private final String value;

    public Token(Tag tag, String value)
    {
        this.tag = tag;
        this.value = value;
    }

    public Tag getTag()
    {
        return tag;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Token))
        {
            return false;
        }
        Token other = (Token) obj;
        return (tag == null ? other.tag == null : tag.equals(other.tag))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public String toString()
    {
        return value + "/" + tag;
    }
}

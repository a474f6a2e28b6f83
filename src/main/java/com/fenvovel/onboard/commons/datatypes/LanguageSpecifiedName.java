package com.fenvovel.onboard.commons.datatypes;

/**
 * A name together with the language it is written in. Two names are equal when both the text and
 * the language are equal, so a set keeps one entry per name and language.
 */
public class LanguageSpecifiedName
{
    private final String name;
    private final String language;

    public LanguageSpecifiedName(String name, String language)
    {
        this.name = name;
        this.language = language;
    }

    public String getName()
    {
        return name;
    }

    public String getLanguage()
    {
        return language;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((language == null) ? 0 : language.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof LanguageSpecifiedName))
        {
            return false;
        }
        LanguageSpecifiedName other = (LanguageSpecifiedName) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (language == null ? other.language == null : language.equals(other.language));
    }

    @Override
    public String toString()
    {
        return name + "_" + language;
    }
}

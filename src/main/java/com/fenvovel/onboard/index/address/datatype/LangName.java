package com.fenvovel.onboard.index.address.datatype;

/**
 * A name with its language code, written "name:LANG" (for example "Berlin:GER"). The original
 * name is the part before the last ':' when a three-letter code follows it, else the whole text.
 */
public class LangName
{
    private final String origName;

    private final String language;

    /**
     * Parses "name:LANG", or takes the text as a name without language.
     */
    public LangName(String text)
    {
        int at = text == null ? -1 : text.lastIndexOf(':');
        if (at > 0 && text.length() - at == 4 && text.substring(at + 1).matches("[A-Za-z]{3}"))
        {
            this.origName = text.substring(0, at);
            this.language = text.substring(at + 1).toUpperCase(java.util.Locale.ROOT);
        }
        else
        {
            this.origName = text;
            this.language = null;
        }
    }

    public LangName(String origName, String language)
    {
        this.origName = origName;
        this.language = language;
    }

    public String getOrigName()
    {
        return origName;
    }

    public String getLanguage()
    {
        return language;
    }

    /**
     * "name:LANG", or the name alone when there is no language.
     */
    public String getLangName()
    {
        return language == null ? origName : origName + ":" + language;
    }

    @Override
    public String toString()
    {
        return getLangName();
    }
}

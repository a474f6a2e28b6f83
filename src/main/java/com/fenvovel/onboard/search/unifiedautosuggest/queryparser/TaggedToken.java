package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * The Class TaggedToken.
 */
public class TaggedToken
{

    /** The original token. */
    private String originalToken;

    /** The token. */
    private String token;

    /** The language. */
    private String language;

    /** The token type. */
    private Tag tokenType = Tag.UNKNOWN;

    /** The is token expanded. */
    private boolean isTokenExpanded = false;

    /** The is exact entity name. */
    private boolean isExactEntityName = false;

    /**
     * Gets the original token.
     *
     * @return the original token
     */
    public String getOriginalToken()
    {
        return originalToken;
    }

    /**
     * Sets the original token.
     *
     * @param originalToken the new original token
     */
    public void setOriginalToken(String originalToken)
    {
        // The raw input token is held separately from token, which toString reports as the
        // normalized form.
        this.originalToken = originalToken;
    }

    /**
     * Gets the token.
     *
     * @return the token
     */
    public String getToken()
    {
        return token;
    }

    /**
     * Sets the token.
     *
     * @param token the new token
     */
    public void setToken(String token)
    {
        this.token = token;
    }
    
    /**
     * Gets the token type.
     *
     * @return the token type
     */
    public Tag getTokenType()
    {
        return tokenType;
    }
    
    /**
     * Sets the token type.
     *
     * @param tokenType the new token type
     */
    public void setTokenType(Tag tokenType)
    {
        // tokenType starts as Tag.UNKNOWN. Passing null here replaces that default.
        this.tokenType = tokenType;
    }
    
    /**
     * Checks if is token expanded.
     *
     * @return true, if is token expanded
     */
    public boolean isTokenExpanded()
    {
        return isTokenExpanded;
    }
    
    /**
     * Sets the token expanded.
     *
     * @param isTokenExpanded the new token expanded
     */
    public void setTokenExpanded(boolean isTokenExpanded)
    {
        // Both flags start false and change only through their setters.
        this.isTokenExpanded = isTokenExpanded;
    }
    
    /**
     * Checks if is exact entity name.
     *
     * @return true, if is exact entity name
     */
    public boolean isExactEntityName()
    {
        return isExactEntityName;
    }
    
    /**
     * Sets the exact entity name.
     *
     * @param isExactEntityName the new exact entity name
     */
    public void setExactEntityName(boolean isExactEntityName)
    {
        this.isExactEntityName = isExactEntityName;
    }
    
    /**
     * Gets the language.
     *
     * @return the language
     */
    public String getLanguage()
    {
        return language;
    }
    
    /**
     * Sets the language.
     *
     * @param language the new language
     */
    public void setLanguage(String language)
    {
        this.language = language;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The token field is printed under the label normalizedToken. Unset strings print as
        // "null".
        return "TaggedToken [originalToken=" + originalToken + ", normalizedToken=" + token
                + ", language=" + language + ", tokenType=" + tokenType
                + ", isTokenExpanded=" + isTokenExpanded + ", isExactEntityName="
                + isExactEntityName + "]";
    }
}

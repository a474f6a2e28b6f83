/*
 * Holds one ordered sequence of tagged tokens, that is, one tagging alternative for a query. It
 * renders the sequence either as plain query text or as a readable token list. SimpleTagger grows
 * alternatives by building a new TokenList from an existing one plus one token.
 */
package com.fenvovel.onboard.commons.knowledge.tagging;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;

public class TokenList
{
    private static char DELIMITER = ' ';
    private char delimiter = DELIMITER;
    
    private List<Token> tokenList = new ArrayList<Token>();

    public TokenList()
    {
        
    }
    
    public TokenList(Token pToken)
    {
        add(pToken);
    }
    
    /**
     * Copies the references of pList's tokens into this object's own list before appending, so
     * pList is left unchanged and can be extended with other tokens.
     */
    public TokenList(TokenList pList,Token pToken)
    {
        for(Token t: pList.getTokenList())
        {
            tokenList.add(t);
        }
        
        tokenList.add(pToken);
    }
    
    public void clear()
    {
        tokenList.clear();
    }
    
    public void add(Token pToken)
    {
        tokenList.add(pToken);
    }

    /**
     * Returns the live backing list, so changes made by the caller alter this TokenList.
     */
    public List<Token> getTokenList()
    {
        return tokenList;
    }

    public List<Tag> getTagList()
    {
        List<Tag> retList = new ArrayList<Tag>();
        
        for(Token token:tokenList)
        {
            retList.add(token.getTag());
        }
        
        return retList;
    }
    
    /**
     * Joins token values with single spaces, so values 'main' and 'street' give 'main street', and
     * an empty list gives "". The separator is skipped while the text is still empty, so a leading
     * empty value adds no space.
     */
    public String getString()
    {
        StringBuilder builder = new StringBuilder();
        for(Token token:tokenList)
        {
            if(builder.length() != 0)
            {
                builder.append(delimiter);
            }
            
            builder.append(token.getValue());
        }
        
        return builder.toString();
    }
    
    @Override
    public String toString()
    {
        // Joins each Token's own toString with ', ', unlike getString, which joins only the
        // values.
        StringBuilder builder = new StringBuilder();
        
        for(Token token: tokenList)
        {
            if(builder.length() > 0)
            {
                builder.append(", ");
            }
            
            builder.append(token);
        }
        
        
        return builder.toString();
    }
}

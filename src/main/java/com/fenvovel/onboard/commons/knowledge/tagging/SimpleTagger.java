/*
 * Tags each whitespace-separated token of a query with the tags whose names contain that exact
 * token, and returns every combination of per-token tags. The constructor indexes each token of
 * each tag name. tag looks up each query token, and when the query does not end in a space, the
 * last token is also completed against every indexed token that starts with it. generateTokenList
 * then expands the per-position candidate lists into their cartesian product, one TokenList per
 * combination.
 */
package com.fenvovel.onboard.commons.knowledge.tagging;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SimpleTagger implements Tagger {
    /**
     * Maps each whitespace token of any tag name to the distinct tags using it, in first-seen
     * order. It is an exact-key hash map, so prefix completion has to scan all keys.
     */
    private Map<String, List<Tag>> prefixTree = new HashMap<String, List<Tag>>();

    public SimpleTagger(TaggedNameMap tagNameMap) {
        for (Tag tag : tagNameMap.getTags()) {
            for (String word : tagNameMap.getName(tag)) {
                for (String token : getTokens(word)) {
                    List<Tag> values = prefixTree.get(token);
                    if (null == values) {
                        values = new ArrayList<Tag>();
                        prefixTree.put(token, values);
                    }
                    // A tag whose names repeat a token is listed only once for that token.
                    if (!values.contains(tag)) {
                        values.add(tag);
                    }
                }
            }
        }
    }
   
    private void removeUnknownTokens(List<Token> pTokens)
    {
        // Removals are collected first because removing from the list while iterating it with
        // for-each would throw ConcurrentModificationException.
        List<Token> removeList = new ArrayList<Token>();
        
        for(Token token:pTokens)
        {
            if(token.getTag().equals(Tag.UNKNOWN))
            {
                removeList.add(token);
            }
        }
        
        for(Token token:removeList)
        {
            pTokens.remove(token);
        }
    }
    
    @Override
    public List<TokenList> tag(String query) {
        List<String> tokens = getTokens(query);
        
        Map<Integer,List<Token>> tagMap = new HashMap<Integer,List<Token>>();
        
        int indTokens = 0;
        for (; indTokens < tokens.size(); indTokens++) {
            String token = tokens.get(indTokens);
            
            List<Token> retTokens = null;

            // Only the last token gets completion, and only while it is still being typed: 'main
            // st' completes 'st', but 'main st ' does not.
            if (((indTokens + 1) == tokens.size()) && isLastTokenPrefix(query)) {
                List<Token> prefixTokens = prefixTagToken(token);
                retTokens = tagToken(token);
                
                // Once a completion exists, the UNKNOWN token is dropped, so a partial word like
                // 'st' is not also offered as unknown. If no key starts with it, UNKNOWN stays and
                // the position is never empty.
                if(! prefixTokens.isEmpty())
                {
                    // remove unknown tokens
                    removeUnknownTokens(retTokens);
                    
                }
                
                for(Token t: prefixTokens)
                {
                    // Completions equal to an exact-match token, per Token.equals, are not added
                    // twice.
                    if(!retTokens.contains(t))
                    {
                        retTokens.add(t);
                    }
                }  
            } else {
                retTokens = tagToken(token);
            }
            
            // Keys run from 0 to n-1 without gaps, which the recursive expansion relies on when it
            // stops at pMap.size().
            tagMap.put(indTokens,retTokens);
        }
        
        return generateTokenList(tagMap);
    }

    private List<TokenList> generateTokenList(Map<Integer,List<Token>> pMap)
    {
        ArrayList<TokenList> retList = new ArrayList<TokenList>();
        
        // An empty or blank query yields no positions, and so an empty list rather than one empty
        // combination.
        if(pMap.isEmpty() == false)
        {
            generateTokenList(pMap,0,retList);
        }
        
        return retList;
    }
    
    /**
     * Each call extends every combination built so far by each candidate at pIndex, so the result
     * size is the product of the list sizes. For example, candidates [A,B] then [C] give A C and B
     * C. Every list has at least one entry, so the product never collapses to zero, and recursion
     * depth equals the token count.
     */
    private void generateTokenList(Map<Integer,List<Token>> pMap,int pIndex,List<TokenList> pTokenLists)
    {
        if(pIndex == pMap.size())
        {
            return;
        }
        else
        {   
            // create a copy of the tokenlist
            List<TokenList> copyList = new ArrayList<TokenList>(pTokenLists);
            
            // clear the original
            pTokenLists.clear();
            
            // get the tokens for the index
            List<Token> list_token = pMap.get(pIndex);
            
            // first index
            if(pIndex == 0)
            {
                for (Token t: list_token)
                {
                    // The first position seeds one single-token combination per candidate.
                    pTokenLists.add(new TokenList(t));
                }
            }
            else
            {
                // foreach token list in the token list
                for(TokenList tl: copyList)
                {
                    // foreach token on the index
                    for(Token t: list_token)
                    {
                        // TokenList copies the earlier tokens into a new list, so combinations
                        // that share a prefix do not share storage.
                        pTokenLists.add(new TokenList(tl,t));
                    }
                }
            }
            
            generateTokenList(pMap,pIndex + 1,pTokenLists);
        }
    }
    
    private List<Token> tagToken(String name) {
        List<Token> retTokens = new ArrayList<Token>();

        // An exact lookup always returns at least one token: one per tag, or a single UNKNOWN
        // token for an unindexed word.
        List<Tag> tags = prefixTree.get(name);

        if (null != tags) {
            
            for (Tag tag : tags) {
                retTokens.add(new Token(tag,name));

            }
        } else {
            retTokens.add(new Token(Tag.UNKNOWN,name));
        }
        
        return retTokens;
    }

    private List<Token> prefixTagToken(String prefix) {
        List<Token> retTokens = new ArrayList<Token>();
        // Scans every indexed key, so cost grows with the vocabulary, and completion order follows
        // HashMap iteration, which is unspecified. A key equal to the prefix itself also matches.
        for (String token : prefixTree.keySet()) {
            if (StringUtils.startsWith(token, prefix)) {
                for (Tag tag : prefixTree.get(token)) {
                    retTokens.add(new Token(tag, token));
                }
            }
        }

        return retTokens;
    }

    private List<String> getTokens(String query) {
        List<String> _tokens = new ArrayList<String>();

        // Null or whitespace-only input gives an empty list. split without a separator breaks on
        // any whitespace and drops empty pieces, so runs of spaces create no empty tokens.
        query = StringUtils.trim(query);

        if (StringUtils.isEmpty(query)) {
            return _tokens;
        }
        String[] tokens = StringUtils.split(query);

        for (String token : tokens) {
            _tokens.add(token);
        }

        return _tokens;
    }

    // the last token is still being typed unless the query ends with a space
    private boolean isLastTokenPrefix(String query) {
        // Only a space counts as a terminator, so a query ending in a tab still treats its last
        // token as a prefix.
        return ((StringUtils.lastIndexOf(query, ' ') + 1) != query.length());
    }
}

/*
 * Holds what was learned about a single query token: its text, the category ids it maps to,
 * rewrite tokens, a weight, and fields for brand and terminal signals. The fields are
 * package-private, and isTopBrandToken and terminalToken have no accessors, so classes in this
 * package read and set them directly.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import java.util.List;
import java.util.Set;

public class QueryTokenUnderstanding
{
    String token;
    Set<Integer> categoryIdList;
    List<String> rewriteTokens;
    double tokenWeight;
    double isTopBrandToken;
    TerminalToken terminalToken;


    @Override
    public String toString()
    {
        // Prints the token, then "||", then "cat:" with each category id followed by ";". For
        // example, the token "coffee" with ids {12} gives "coffee||cat:12;". The other fields are
        // left out.
        StringBuffer ret= new StringBuffer();
        ret.append(token).append("||");
        if (categoryIdList!=null && categoryIdList.size()>0){
            ret.append("cat:");
            for (Integer cid: categoryIdList){
                ret.append(cid).append(";");
            }
        }
        return ret.toString();
    }
    public String getToken()
    {
        return token;
    }

    public Set<Integer> getCategoryIdList()
    {
        return categoryIdList;
    }

    public boolean isCategory()
    {
        return categoryIdList != null && !categoryIdList.isEmpty();
    }

    public List<String> getRewriteTokens()
    {
        return rewriteTokens;
    }

    public void setRewriteTokens(List<String> rewriteTokens)
    {
        this.rewriteTokens = rewriteTokens;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setCategoryIdList(Set<Integer> categoryIdList)
    {
        this.categoryIdList = categoryIdList;
    }

    public double getTokenWeight()
    {
        return tokenWeight;
    }

    public void setTokenWeight(double tokenWeight)
    {
        this.tokenWeight = tokenWeight;
    }

}

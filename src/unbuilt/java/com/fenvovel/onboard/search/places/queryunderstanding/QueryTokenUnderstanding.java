/*
 * Mutable per-token record of query understanding: the token text, a set of category ids, rewrite
 * tokens and a weight, all set through setters without validation. Fields are package-visible, so
 * classes in this package can also write them directly.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import java.util.List;
import java.util.Set;

/**
 * Description: Place search query understanding representation for token level
 *
 */
public class QueryTokenUnderstanding {
    String token;
    Set<Integer> categoryIdList;
    List<String> rewriteTokens;
    double tokenWeight;
    double isTopBrandToken;

    @Override
    public String toString() {
        // Prints the token and "||", then "cat:" and each id followed by ";" only when ids exist.
        // Example: token pizza with ids {3, 7} gives pizza||cat:3;7; with order following the set.
        // Rewrite tokens and weight are not printed.
        StringBuffer sb = new StringBuffer();
        sb.append(token).append("||");
        if (categoryIdList != null && categoryIdList.size() > 0) {
            sb.append("cat:");
            for (Integer categoryId : categoryIdList) {
                sb.append(categoryId).append(";");
            }
        }
        return sb.toString();
    }

    public String getToken() {
        return token;
    }

    public Set<Integer> getCategoryIdList() {
        return categoryIdList;
    }

    /**
     * An empty set counts as no category, the same as null.
     */
    public boolean isCategory() {
        return categoryIdList != null && !categoryIdList.isEmpty();
    }

    public List<String> getRewriteTokens() {
        return rewriteTokens;
    }

    public void setRewriteTokens(List<String> rewriteTokens) {
        this.rewriteTokens = rewriteTokens;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCategoryIdList(Set<Integer> categoryIdList) {
        this.categoryIdList = categoryIdList;
    }

    public double getTokenWeight() {
        return tokenWeight;
    }

    public void setTokenWeight(double tokenWeight) {
        this.tokenWeight = tokenWeight;
    }
}

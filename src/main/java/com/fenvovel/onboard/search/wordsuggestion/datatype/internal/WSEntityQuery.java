package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.analyzers.filters.WSQueryPunctuationRemoveFilter;

/**
 * This class is to parse query message of each MultiBox query
 * to obtain the information of query term, punctuation, and hyphen.
 */
public class WSEntityQuery {
    private static final String HYPHEN = "-";

    private String originalQuery;

    private String normalizedQuery;

    private boolean hasPunctuation;

    public WSEntityQuery() {
        this("","");
    }

     /**
     * generate entity for a query term
     * @param query is WordSuggestion raw query term
     * @param normQuery is normalized query term
     */
    public WSEntityQuery(String query, String normQuery) {
        // hasPunctuation is reset before parsing. parsePunctuation reads originalQuery, so
        // setOriginalQuery must run first.
        hasPunctuation = false;
        setOriginalQuery(query);
        setNormalizedQuery(normQuery);
        parsePunctuation();
    }

     /**
     * check original query contain any punctuation
     * @return true if original query contain any punctuation
     */
    public boolean hasPunctuation() {
        return hasPunctuation;
    }

     /**
     * get original query
     * @return
     */
    public String getOriginalQuery() {
        return originalQuery;
    }

     /**
     * set original query
     * @param originalQuery
     */
    public void setOriginalQuery(String originalQuery) {
        // Does not recompute hasPunctuation, which keeps the value scanned in the constructor.
        this.originalQuery = originalQuery;
    }

     /**
     * get normalized query
     * @return
     */
    public String getNormalizedQuery() {
        return normalizedQuery;
    }

     /**
     * set normalized query
     * @param normalizedQuery
     */
    public void setNormalizedQuery(String normalizedQuery) {
        // Only isEmpty reads this field. The hyphen and punctuation checks use the original query.
        this.normalizedQuery = normalizedQuery;
    }

     /**
     * check original query contain any hyphen
     * @return
     */
    public boolean containsHyphen() {
         // Checks the raw query, not the normalized one, so a hyphen removed by normalization
         // still counts here.
         return originalQuery.contains(HYPHEN);
    }

     /**
     * check normalized query is empty or not
     * @return
     */
    public boolean isEmpty() { return normalizedQuery.isEmpty(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Original: ").append(originalQuery).append("\n");
        sb.append("Normalized: ").append(normalizedQuery);

        return sb.toString();
    }

    /**
     * Stops at the first punctuation character. An empty query leaves the flag false, and a null
     * query throws.
     */
    private void parsePunctuation() {
        char[] chars = originalQuery.toCharArray();
        for ( char c: chars ) {
            if (WSQueryPunctuationRemoveFilter.isPunctuation(c)) {
                hasPunctuation = true;
                break;
            }
        }
    }
}

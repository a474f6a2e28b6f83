/*
 * Spell-checks a free-text place query against POI name data by first collecting a small set of
 * context documents from the POI index. The query is split into tokens with character offsets, and
 * each token is normalized with the index analyzer. Tokens that are one character long, absent
 * from the index, or too frequent are dropped, and the rest form a boolean query whose hits become
 * the context for the inherited contextualSpellCheck. No roles are assigned to terms.
 */
package com.fenvovel.query.knowledge.spellchecker;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

public class PlaceNameContextualSpellChecker extends ContextualSpellChecker
{
    /**
     * Field names mapped to BRAND, handed to the parent constructor; it is filled once in the
     * static block and shared by every instance.
     */
    private static Map<String, Tag.TagType> fieldTagMap = new HashMap<>();
    static  {
        fieldTagMap.put("NAME", Tag.TagType.BRAND);
        fieldTagMap.put("OFFICIAL_NAME", Tag.TagType.BRAND);
    }
    /**
     * Tokens whose document frequency on NAME_WORDGRAM_EXACT is at or above this value are treated
     * as too common to narrow the context.
     */
    private static double MAX_DF = 50000d;
    private static int MAX_CONTEXTUAL_DOC = 5;
    /**
     * Fewest usable tokens needed to build a context query; it is also the floor for the minimum
     * number of SHOULD clauses that must match.
     */
    private static int MIN_CONTEXTUAL_TERM_COUNT = 2;
    /**
     * A context search with more hits than this is considered too vague, and no documents are
     * returned.
     */
    private static int CONTEXTUAL_DOC_VALID_COUNT = 10;


    public PlaceNameContextualSpellChecker()
    {
        super(fieldTagMap);
    }

    /**
     * Both the start and end term index of each ExtendSearchTerm are the token position i, so
     * every term covers one token. The original text is cut from the query by the token offsets,
     * which keeps its case even if the token itself is normalized.
     */
    private List<ExtendSearchTerm> prepareSearchTerm(String query)
    {
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens(query, null);
        List<ExtendSearchTerm> searchTerms = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            ExtendSearchTerm term = new ExtendSearchTerm(tokens.get(i).term, i, i, tokens.get(i).start, tokens.get(i).end);
            term.setOriginalTerm(StringUtils.substring(query, tokens.get(i).start, tokens.get(i).end));
            searchTerms.add(term);
        }
        return searchTerms;
    }

    @Override
    public Collection<ExtendSearchTermCandidate> contextualSpellCheck(String query, GeoCode currentGeoCode, ACCountry requestCountry) throws IOException
    {
        return contextualSpellCheck(prepareSearchTerm(query), currentGeoCode, requestCountry);
    }

    @Override
    protected void setRole(ExtendSearchTerm term, java.util.List<Tag.TagType> roles)
    {
        //no role for POI names
    }

    /**
     * Returns null when fewer than two tokens are usable or the search is too broad, so callers
     * must handle null as well as a list.
     */
    @Override
    protected List<Document> getContexutalDocumentIds(List<ExtendSearchTerm> searchTerms, GeoCode currentGeoCode, ACCountry requestCountry)
    throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        int count = 0;
        for (ExtendSearchTerm searchTerm : searchTerms) {
            String term = getSearchToken(searchTerm.getTerm());
            // Single-character tokens carry too little context and are skipped before any index
            // lookup.
            if (term.length() <=1) {
                continue;
            }
            int docFreq = getPlaceIndexSearcher().hitNum(new Term("NAME_WORDGRAM_EXACT", term));
            if (docFreq >= MAX_DF || docFreq <= 0) {
                continue;
            }
            query.add(new TermQuery(new Term("NAME_WORDGRAM_EXACT", term)), BooleanClause.Occur.SHOULD);
            count ++;
        }
        if (count < MIN_CONTEXTUAL_TERM_COUNT) {
            return null;
        }
        // Requires about half of the clauses to match, but never fewer than two: 5 terms give
        // (5+1)/2=3, 3 terms give 2, and 2 terms give max(1,2)=2.
        query.setMinimumNumberShouldMatch(Math.max(((count +1)/2), MIN_CONTEXTUAL_TERM_COUNT));

        // One document more than CONTEXTUAL_DOC_VALID_COUNT is requested. A list longer than
        // CONTEXTUAL_DOC_VALID_COUNT is replaced by null; otherwise at most MAX_CONTEXTUAL_DOC are returned.
        List<Document> docIds = getPlaceIndexSearcher().retrieveDocs(query, CONTEXTUAL_DOC_VALID_COUNT + 1);

        if (docIds.size() <= CONTEXTUAL_DOC_VALID_COUNT) {
            // The sublist is copied into a new ArrayList so the caller gets its own list; for
            // example, 7 hits return the first 5.
            return new ArrayList<>(docIds.subList(0, Math.min(docIds.size(), MAX_CONTEXTUAL_DOC)));
        }
        else {
            return null;
        }
    }

    private POISearcher getPlaceIndexSearcher()
    {
        return SearcherFactory.getPoiSearcher();
    }

    /**
     * Runs the word through the query analyzer for NAME_WORDGRAM_EXACT so it matches the indexed
     * form, and keeps only the first token. The raw word is returned when the analyzer yields
     * nothing, and the lower-cased word is returned if analysis throws IOException.
     */
    private String getSearchToken(String word)
    {
        //using the index field analyzer to analyzer query term
        try {
            List<String> tokens = TokenUtility.getTokens("NAME_WORDGRAM_EXACT", word, SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
            if(tokens == null || tokens.size() <= 0)
            {
                return word;
            }
            else
            {
                return tokens.iterator().next();
            }
        } catch (IOException e) {
            return word.toLowerCase(Locale.ROOT);
        }
    }

    @Override
    protected Document getDocument(int docId) throws IOException
    {
        return null;
    }
}

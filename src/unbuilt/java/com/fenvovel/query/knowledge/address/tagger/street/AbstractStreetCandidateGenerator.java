/*
 * Shared candidate ranking for street parsing: a subclass's tag fills candidateList for one query,
 * and each candidate's signature is then looked up in streetPatternRank to order the results.
 * getTopResult and getAllResults reset candidateList on each call and read it after tag, so calls
 * must not overlap on one instance. streetPatternRank is never assigned here; a subclass must set
 * it before either public method runs, since ranking reads its size.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * base StreetCandidateGenerator.
 */
public abstract class AbstractStreetCandidateGenerator {
    /**
     * Street prefix, suffix and direction knowledge loaded once from the repository at
     * construction, for subclasses to match against.
     */
    protected List<RootAliasContainer> streetPrefix;
    protected List<RootAliasContainer> streetSuffix;
    protected List<RootAliasContainer> direction;

    protected List<KnowledgeTagResult> candidateList;

    protected String query;
    protected List<String> streetPatternRank;

    protected KnowledgeRepository repo;

    protected AbstractStreetCandidateGenerator(KnowledgeRepository repo) {
        streetPrefix = repo.getStreetPrefixList();
        streetSuffix = repo.getStreetSuffixList();
        direction = repo.getDirectionList();
        this.repo = repo;
    }

    /**
     * Null for a blank query or when no candidate survives ranking; otherwise the first result of
     * rankAndSelectAll, the best-ranked pattern with the shortest street name.
     */
    public KnowledgeTagResult getTopResult(String query) {
        // Reset first so candidates from an earlier call are never mixed in.
        candidateList = new LinkedList<KnowledgeTagResult>();
        if (StringUtils.trimToNull(query) == null) {
            return null;
        }

        tag(query);

        List<KnowledgeTagResult> returnList = rankAndSelectAll();
        if (returnList == null || returnList.size() == 0) {
            return null;
        }

        return returnList.get(0);
    }

    public List<KnowledgeTagResult> getAllResults(String query) {
        candidateList = new LinkedList<KnowledgeTagResult>();
        if (StringUtils.trimToNull(query) == null) {
            return null;
        }

        tag(query);

        return rankAndSelectAll();

    }

    /**
     * Picks the candidate whose signature has the lowest index in streetPatternRank, keeping the
     * earliest on ties; unranked signatures and indexes of 100 or more are ignored. If none
     * qualifies it returns the first candidate, and an empty candidateList makes get(0) throw.
     * Example: ranks 3, -1, 1 select index 2.
     */
    protected KnowledgeTagResult rankAndSelectTop() {
        Iterator<KnowledgeTagResult> itr = candidateList.iterator();
        int minRank = 100, minIndex = 0;
        int i = 0;
        while (itr.hasNext()) {
            KnowledgeTagResult candidate = itr.next();
            int currRank = streetPatternRank.indexOf(candidate.getSignature());

            if (minRank > currRank && currRank != -1) {
                minRank = currRank;
                minIndex = i;
            }
            i++;
        }

        return candidateList.get(minIndex);
    }

    /**
     * Buckets candidates by rank index, dropping unranked ones, then emits buckets in rank order.
     * indexOf returns the first position, so a duplicated pattern only fills its first bucket.
     * Collections.sort is stable, so equal street lengths keep generation order, and results with
     * an empty street name are left out.
     */
    protected List<KnowledgeTagResult> rankAndSelectAll() {
        List<KnowledgeTagResult> resultList = new LinkedList<KnowledgeTagResult>();

        List<List<KnowledgeTagResult>> resultArrayList = new ArrayList<List<KnowledgeTagResult>>(streetPatternRank.size());

        for (int i = 0; i < streetPatternRank.size(); i++) {
            resultArrayList.add(i, new LinkedList<KnowledgeTagResult>());
        }

        Iterator<KnowledgeTagResult> itr = candidateList.iterator();
        while (itr.hasNext()) {
            KnowledgeTagResult candidate = itr.next();
            int currRank = streetPatternRank.indexOf(candidate.getSignature());

            if (currRank == -1) {
                continue;
            }

            List<KnowledgeTagResult> subList = resultArrayList.get(currRank);
            subList.add(candidate);
        }

        Iterator<List<KnowledgeTagResult>> outItr = resultArrayList.iterator();
        while (outItr.hasNext()) {
            List<KnowledgeTagResult> list = outItr.next();
            if (list.isEmpty()) {
                continue;
            }

            Collections.sort(list, new Comparator<KnowledgeTagResult>() {

                @Override
                public int compare(KnowledgeTagResult one, KnowledgeTagResult two) {
                    //Orders by the length of the first street name both results share a position for, shorter first

                    List<KnowledgeTag> result1s = one.getResult();
                    List<KnowledgeTag> result2s = two.getResult();
                    for (int i = 0; i < result1s.size(); i++) {
                        if (TokenType.STREET_NAME == result1s.get(i).getTokenType() && TokenType.STREET_NAME == result2s.get(i).getTokenType()) {
                            return Integer.compare(result1s.get(i).getToken().length(), result2s.get(i).getToken().length());
                        }
                    }
                    return 0;
                }
            });
            Iterator<KnowledgeTagResult> innerItr = list.iterator();
            while (innerItr.hasNext()) {
                KnowledgeTagResult result = innerItr.next();
                if (isNoStreetBody(result)) {
                    continue;
                }
                resultList.add(result);
            }

        }
        return resultList;
    }

    /**
     * True when any STREET_NAME tag has a null or empty token; a null or empty result list counts
     * as having a body.
     */
    private boolean isNoStreetBody(KnowledgeTagResult result) {
        if (CollectionUtils.isNotEmpty(result.getResult())) {
            for (KnowledgeTag knowledgeTag : result.getResult()) {
                if (knowledgeTag.getTokenType() == TokenType.STREET_NAME && StringUtils.isEmpty(knowledgeTag.getToken())) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * tag.
     *
     * @param query String
     */
    protected abstract void tag(String query);
}

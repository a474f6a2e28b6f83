/*
 * Ranks street tagging candidates for a query. A subclass implements tag, which fills
 * candidateList. getTopResult and getAllResults reset that list, skip blank queries, call tag, and
 * then order the candidates by where each signature appears in streetPatternRank. Candidates whose
 * signature is not in that list are dropped, and candidates with the same rank are sorted by the
 * length of their street-name token. The prefix, suffix and direction lists come from the
 * repository at construction, while the subclass must set streetPatternRank before ranking runs.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is the abstract class of street candidate generator
 *
 *
 */
public abstract class AbstractStreetCandidateGenerator
{
    protected List<RootAliasContainer> streetPrefix;

    protected List<RootAliasContainer> streetSuffix;

    protected List<RootAliasContainer> direction;


    /**
     * Filled by tag and read by the ranking methods. Each public call replaces it with a new list,
     * so an instance only holds the candidates of its latest query.
     */
    protected List<KnowledgeTagResult> candidateList;


    protected String query;

    /* The Rank order list for generating street candidate result */
    protected List<String> streetPatternRank;
    protected KnowledgeRepository repo;

    protected AbstractStreetCandidateGenerator(KnowledgeRepository repo)
    {
        this.streetPrefix = repo.getStreetPrefixList();
        this.streetSuffix = repo.getStreetSuffixList();
        this.direction = repo.getDirectionList();
        this.repo = repo;
    }

    /**
     * This method returns the first candidate street
     *
     * @param query
     * @return
     */
    public KnowledgeTagResult getTopResult(String query)
    {

        // Reset before the blank check, so a blank query also leaves no stale candidates from an
        // earlier call.
        candidateList = new LinkedList<>();

        if (StringUtils.trimToNull(query) == null)
        {
            return null;
        }
        tag(query);

        // The top result is the first element of the fully ranked list: it comes from the
        // best-ranked signature and, within that rank, the shortest street name.
        List<KnowledgeTagResult> ret = rankAndSelectAll();
        if (ret != null && ret.size() != 0)
        {
            return ret.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * This method gets a list a all possible candidate addresses for the input query
     *
     * @param query
     * @return
     */
    public List<KnowledgeTagResult> getAllResults(String query)
    {

        candidateList = new LinkedList<>();

        if (StringUtils.trimToNull(query) == null)
        {
            return null;
        }
        tag(query);

        return rankAndSelectAll();
    }

    protected KnowledgeTagResult rankAndSelectTop()
    {
        // Candidates whose signature is missing from the rank list (index -1) never replace the
        // best. If none matches, bestRankIdx stays 0, so the first candidate is returned.
        int bestRank = 100;
        int bestRankIdx = 0;
        int idx = 0;
        for (KnowledgeTagResult tagResult : candidateList)
        {
            String structure = tagResult.getSignature();
            int currentRank = streetPatternRank.indexOf(structure);
            // The strict comparison keeps the earliest candidate when two candidates share a rank.
            if ((bestRank > currentRank) && (currentRank != -1))
            {
                bestRank = currentRank;
                bestRankIdx = idx;
            }
            idx++;
        }

        return candidateList.get(bestRankIdx);
    }

    protected List<KnowledgeTagResult> rankAndSelectAll()
    {
        List<KnowledgeTagResult> list = new LinkedList<>();
        // One bucket per rank position, so reading the buckets in order yields the best rank
        // first. With the CN list, a signature NDSS lands in bucket 0 and NS lands in bucket 7.
        List<List<KnowledgeTagResult>> rankList = new ArrayList<>(streetPatternRank.size());
        for (int i = 0; i < streetPatternRank.size(); i++)
        {
            rankList.add(i, new LinkedList<KnowledgeTagResult>());
        }

        for (KnowledgeTagResult tagResult : candidateList)
        {
            String structure = tagResult.getSignature();
            int currentRank = streetPatternRank.indexOf(structure);
            if (currentRank == -1)
            {
                continue;
            }
            rankList.get(currentRank).add(tagResult);
        }
        for (List<KnowledgeTagResult> knowledgeTagResultList : rankList)
        {
            if (knowledgeTagResultList.isEmpty())
            {
                continue;
            }
            // Compares two candidates at the first position where both hold a STREET_NAME tag,
            // shorter token first. Collections.sort is stable, so ties keep the order in which tag
            // produced them.
            Collections.sort(knowledgeTagResultList, new Comparator<KnowledgeTagResult>()
            {
                @Override
                public int compare(KnowledgeTagResult o1, KnowledgeTagResult o2)
                {
                    List<KnowledgeTag> result1 = o1.getResult();
                    List<KnowledgeTag> result2 = o2.getResult();
                    for (int i = 0; i < result1.size(); i++)
                    {
                        if (TokenType.STREET_NAME == result1.get(i).getTokenType()
                                && TokenType.STREET_NAME == result2.get(i).getTokenType())
                        {
                            return Integer.compare(result1.get(i).getToken().length(), result2.get(i).getToken().length());
                        }
                    }
                    return 0;
                }
            });
            for (KnowledgeTagResult knowledgeTagResult : knowledgeTagResultList)
            {

                // Candidates with an empty street-name token are removed after sorting and never
                // reach the returned list.
                if (isNoStreetBody(knowledgeTagResult))
                {
                    continue;
                }
                list.add(knowledgeTagResult);
            }
        }

        return list;
    }

    /**
     * True when any STREET_NAME tag has an empty token. A null or empty tag list returns false.
     */
    private boolean isNoStreetBody(KnowledgeTagResult knowledgeTagResult)
    {
        if (CollectionUtils.isNotEmpty(knowledgeTagResult.getResult()))
        {
            for (KnowledgeTag tag : knowledgeTagResult.getResult())
            {
                if (tag.getTokenType() == TokenType.STREET_NAME)
                {
                    if (StringUtils.isEmpty(tag.getToken()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called only after candidateList is reset and only for non-blank queries. Implementations
     * must add their KnowledgeTagResult entries to candidateList.
     */
    protected abstract void tag(String query);
}

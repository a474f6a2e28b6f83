/*
 * Turns one fixed query into Street objects and caches the results per tagger instance. On the
 * first uncached call, getAllCandidates or getTopCandidate uses the US generator when this object
 * is a USStreetTagger and the CN generator otherwise. It then converts each KnowledgeTagResult
 * with the subclass's standardize. Raw and normalized results are cached separately, and a
 * normalized answer can be derived from a cached raw one. Normalization maps directions and street
 * types to their repository roots and applies ICU folding.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for street tagger
 *
 *
 */
public abstract class AbstractStreetTagger implements StreetTagger
{

    protected KnowledgeRepository knowledgeRepository;

    protected AbstractStandardizer routeNumberStandardizer;

    /**
     * Set once in the constructor; every generation and cache entry refers to this query.
     */
    String query;

    boolean doCleanUp;

    /**
     * A null cache field means the value has not been computed yet.
     */
    private List<Street> streetList;

    private Street topStreet;

    private List<Street> streetListNormalized;

    private Street topStreetNormalized;

    /**
     * Constructor
     *
     * @param knowledgeRepository
     * @param routeNumberStandardizer
     * @param query
     * @param doCleanUp
     */
    AbstractStreetTagger(KnowledgeRepository knowledgeRepository, AbstractStandardizer routeNumberStandardizer, String query, boolean
            doCleanUp)
    {

        this.knowledgeRepository = knowledgeRepository;
        this.routeNumberStandardizer = routeNumberStandardizer;
        this.query = query;
        this.doCleanUp = doCleanUp;
    }

    /**
     * This method returns all street candidates
     *
     * @param normalized
     * @return
     */
    @Override
    public List<Street> getAllCandidates(boolean normalized)
    {
        // Checks are made in this order: a cached normalized list, then normalizing a cached raw
        // list, then the cached raw list. Candidates are generated only when none of these
        // applies.
        if (normalized && streetListNormalized != null)
        {
            // The streets have been processed before and there is a normalized result
            return streetListNormalized;
        }
        else if (normalized && streetList != null)
        {
            // The streets have been processed before but there is no normalized result
            streetListNormalized = normalizeAll(streetList);
            return streetListNormalized;
        }
        else if (!normalized && streetList != null)
        {
            return streetList;
        }

        // The streets have not been processed before
        List<KnowledgeTagResult> streetCandidateList = null;
        if (this instanceof USStreetTagger)
        {
            // A new generator is built for each uncached call. A blank query yields null, which is
            // returned without being cached, so a later call tries again.
            streetCandidateList = new USStreetCandidateGenerator(knowledgeRepository).getAllResults(query);
        }
        else
        {
            streetCandidateList = new CNStreetCandidateGenerator(knowledgeRepository).getAllResults(query);
        }

        if (streetCandidateList == null)
        {
            return null;
        }

        List<Street> streetList = new ArrayList<>();

        for (KnowledgeTagResult result : streetCandidateList)
        {
            // Standardizing in ranked order keeps the list positions in the generator's ranking.
            Street street = standardize(query, doCleanUp, result);
            streetList.add(street);
        }
        // A normalized request fills only the normalized caches, including topStreetNormalized
        // from the first element. The raw list is not stored in this branch.
        if (normalized)
        {
            streetListNormalized = normalizeAll(streetList);
            topStreetNormalized = streetListNormalized.isEmpty() ? null : streetListNormalized.get(0);
            return streetListNormalized;
        }

        this.streetList = streetList;
        return streetList;
    }

    /**
     * This method retrieves the top street candidate
     *
     * @param normalized
     * @return
     */
    @Override
    public Street getTopCandidate(boolean normalized)
    {
        // Uses the same cache order as getAllCandidates but for the single top street.
        // getAllCandidates(true) can also fill topStreetNormalized.
        if (normalized && topStreetNormalized != null)
        {
            // The streets have been processed before and there is a normalized result
            return topStreetNormalized;
        }
        else if (normalized && topStreet != null)
        {
            // The streets have been processed before but there is no normalized result
            topStreetNormalized = normalize(topStreet);
            return topStreetNormalized;
        }
        else if (!normalized && topStreet != null)
        {
            return topStreet;
        }

        // The streets have not been processed before
        KnowledgeTagResult streetCandidateResult = null;
        if (this instanceof USStreetTagger)
        {
            // getTopResult returns the first element of the same ranking that getAllResults uses,
            // so this matches the first element of getAllCandidates for the query.
            streetCandidateResult = new USStreetCandidateGenerator(knowledgeRepository).getTopResult(query);
        }
        else
        {
            streetCandidateResult = new CNStreetCandidateGenerator(knowledgeRepository).getTopResult(query);
        }

        if (streetCandidateResult == null)
        {
            return null;
        }

        Street street = standardize(query, doCleanUp, streetCandidateResult);
        if (normalized)
        {
            topStreetNormalized = normalize(street);
            return topStreetNormalized;
        }
        topStreet = street;
        return topStreet;

    }

    /**
     * Builds a new list in the same order; the streets in the input list are passed to normalize
     * one by one.
     */
    private List<Street> normalizeAll(List<Street> streetList)
    {
        List<Street> streetListNormalized = new ArrayList<>();
        for (Street street : streetList)
        {
            Street streetNormalized = normalize(street);
            streetListNormalized.add(streetNormalized);
        }
        return streetListNormalized;
    }

    /**
     * Each direction and type is replaced by its ICU-folded repository root. A part with no root
     * becomes an empty string; for example, if getDirectionRoot finds nothing for the prefix
     * direction, prefixDirection stays empty.
     */
    private Street normalize(Street street)
    {
        RootAliasContainer prefixDirectionRoot = knowledgeRepository.getDirectionRoot(street.getPrefixDirection());
        RootAliasContainer suffixDirectionRoot = knowledgeRepository.getDirectionRoot(street.getSuffixDirection());
        RootAliasContainer prefixTypeRoot = knowledgeRepository.getStreetPrefixRoot(street.getPrefixStreetType());
        RootAliasContainer suffixTypeRoot = knowledgeRepository.getStreetSuffixRoot(street.getSuffixStreetType());
        String prefixDirection = "";
        String suffixDirection = "";
        String prefixType = "";
        String suffixType = "";
        // A prefix type with no street-prefix root is tried as a highway prefix before it is left
        // empty.
        if (prefixTypeRoot == null)
        {
            prefixTypeRoot = knowledgeRepository.getHighwayPrefixRoot(street.getPrefixStreetType());
        }

        if (prefixDirectionRoot != null)
        {
            prefixDirection = KnowledgeNormalizer.getICUFoldedString(prefixDirectionRoot.getRoot());
        }
        if (suffixDirectionRoot != null)
        {
            suffixDirection = KnowledgeNormalizer.getICUFoldedString(suffixDirectionRoot.getRoot());
        }
        if (prefixTypeRoot != null)
        {
            prefixType = KnowledgeNormalizer.getICUFoldedString(prefixTypeRoot.getRoot());
        }
        if (suffixTypeRoot != null)
        {
            suffixType = KnowledgeNormalizer.getICUFoldedString(suffixTypeRoot.getRoot());
        }

        // The body goes through replaceMainName first and is then folded, so folding applies to
        // the replacement text.
        String body = replaceMainName(street.getBody());
        body = KnowledgeNormalizer.getICUFoldedString(body);
        // The last two constructor arguments are always an empty string and false, whatever the
        // input street held.
        return new Street(street.getOriginalName(),
            body,
            prefixDirection,
            prefixType,
            suffixDirection,
            suffixType,
            "",
            false);
    }

    /**
     * Lookups run in a fixed precedence: full common-word root, then city root, then state root.
     * The first hit returns that root in place of the whole name, and commonWordReplace runs only
     * when none matches.
     */
    protected String replaceMainName(String streetName)
    {
        RootAliasContainer root = knowledgeRepository.getFullCommonRoot(streetName);
        if (root != null)
        {
            streetName = root.getRoot();
            return streetName;
        }
        root = knowledgeRepository.getCityRoot(streetName);
        if (root != null)
        {
            streetName = root.getRoot();
            return streetName;
        }
        root = knowledgeRepository.getStateRoot(streetName);
        if (root != null)
        {
            streetName = root.getRoot();
            return streetName;
        }

        streetName = KnowledgeHelper.commonWordReplace(knowledgeRepository, streetName);
        return streetName;
    }

    /**
     * Builds a Street from one ranked tagging result. It is called for each candidate, and for the
     * top candidate, with the constructor's query and clean-up flag.
     */
    protected abstract Street standardize(String query, boolean doCleanUp, KnowledgeTagResult streetCandidateResult);
}

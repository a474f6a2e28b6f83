/*
 * Turns street candidates from a generator into Street objects and caches them per instance, in
 * raw and normalized form. getAllCandidates and getTopCandidate use USStreetCandidateGenerator for
 * a USStreetTagger and CNStreetCandidateGenerator for any other subclass. They pass each
 * KnowledgeTagResult to the subclass's standardize. When asked to normalize, they map directions,
 * types and body onto repository roots. Nothing here clears the caches, so cached results stay
 * tied to the query that produced them.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractStreetTagger implements StreetTagger {

    protected KnowledgeRepository knowledgeRepository;
    protected ComponentStandardizer routeNumberStandardizer;
    String query;
    boolean doCleanUp;

    /**
     * Raw and normalized caches, where null means not computed yet; a null generator result is not
     * cached, so that case re-runs the generator on every call.
     */
    private List<Street> streetList;
    private Street topStreet;

    private List<Street> streetListNormalized;
    private Street topStreetNormalized;


    AbstractStreetTagger(KnowledgeRepository knowledgeRepository,
                         ComponentStandardizer routeNumberStandardizer,
                         String query,
                         boolean doCleanUp) {
        this.knowledgeRepository = knowledgeRepository;
        this.routeNumberStandardizer = routeNumberStandardizer;
        this.query = query;
        this.doCleanUp = doCleanUp;
    }


    /**
     * Serves from cache when it can, deriving the normalized list from a cached raw list without
     * regenerating. After generating, only the requested form is stored: the normalized path does
     * not keep the raw list, and the raw path does not set topStreet.
     */
    @Override
    public List<Street> getAllCandidates(boolean normalize) {
        //get result if it is already generated
        if (normalize && streetListNormalized != null) {
            return streetListNormalized;
        }
        if (normalize && streetList != null) {
            streetListNormalized = normalizeAll(streetList);
            return streetListNormalized;
        }

        if (!normalize && streetList != null) {
            return streetList;
        }

        List<KnowledgeTagResult> resultList = null;
        if (this instanceof USStreetTagger) {
            USStreetCandidateGenerator gen = new USStreetCandidateGenerator(knowledgeRepository);
            resultList = gen.getAllResults(query);
        } else {
            CNStreetCandidateGenerator gen = new CNStreetCandidateGenerator(knowledgeRepository);
            resultList = gen.getAllResults(query);
        }

        if (resultList == null) {
            return null;
        }

        List<Street> streetList = new ArrayList<Street>();
        Iterator<KnowledgeTagResult> itr = resultList.iterator();
        while (itr.hasNext()) {
            streetList.add(standardize(query, doCleanUp, itr.next()));
        }

        if (normalize) {
            // The first normalized street also seeds topStreetNormalized, so a later
            // getTopCandidate(true) returns it without running the generator.
            streetListNormalized = normalizeAll(streetList);
            if (!streetListNormalized.isEmpty()) {
                topStreetNormalized = streetListNormalized.get(0);
            }
            return streetListNormalized;
        } else {
            this.streetList = streetList;
            return streetList;
        }
    }

    @Override
    public Street getTopCandidate(boolean normalize) {
        if (normalize && topStreetNormalized != null) {
            return topStreetNormalized;
        }
        if (normalize && topStreet != null) {
            topStreetNormalized = normalize(topStreet);
            return topStreetNormalized;
        }

        if (!normalize && topStreet != null) {
            return topStreet;
        }

        KnowledgeTagResult result = null;
        if (this instanceof USStreetTagger) {
            USStreetCandidateGenerator gen = new USStreetCandidateGenerator(knowledgeRepository);
            result = gen.getTopResult(query);
        } else {
            CNStreetCandidateGenerator gen = new CNStreetCandidateGenerator(knowledgeRepository);
            result = gen.getTopResult(query);
        }

        if (result == null) {
            return null;
        }
        Street street = standardize(query, doCleanUp, result);

        if (normalize) {
            topStreetNormalized = normalize(street);
            return topStreetNormalized;
        } else {
            topStreet = street;
            return topStreet;
        }
    }

    private List<Street> normalizeAll(List<Street> streetList) {
        List<Street> returnList = new ArrayList<Street>();
        Iterator<Street> itr = streetList.iterator();
        while (itr.hasNext()) {
            returnList.add(normalize(itr.next()));
        }

        return returnList;
    }

    /**
     * Looks up each direction and type in the repository and replaces it with its root, passed
     * through getICUFoldedString; an unknown value becomes "". A prefix type unknown as a street
     * prefix is retried as a highway prefix, which suffix types don't get. The body goes through
     * replaceMainName first, and only the original name and these parts carry over.
     */
    private Street normalize(Street street) {
        RootAliasContainer sPreDir = knowledgeRepository.getDirectionRoot(street.getPrefixDirection());
        RootAliasContainer sSufDir = knowledgeRepository.getDirectionRoot(street.getSuffixDirection());
        RootAliasContainer sPreType = knowledgeRepository.getStreetPrefixRoot(street.getPrefixStreetType());
        RootAliasContainer sSufType = knowledgeRepository.getStreetSuffixRoot(street.getSuffixStreetType());

        String preDir = "",
                sufDir = "",
                preType = "",
                sufType = "";

        if (sPreType == null) {
            sPreType = knowledgeRepository.getHighwayPrefixRoot(street.getPrefixStreetType());
        }

        if (sPreDir != null) {
            preDir = KnowledgeNormalizer.getICUFoldedString(sPreDir.getRoot());
        }

        if (sSufDir != null) {
            sufDir = KnowledgeNormalizer.getICUFoldedString(sSufDir.getRoot());
        }

        if (sPreType != null) {
            preType = KnowledgeNormalizer.getICUFoldedString(sPreType.getRoot());
        }

        if (sSufType != null) {
            sufType = KnowledgeNormalizer.getICUFoldedString(sSufType.getRoot());
        }

        String body = KnowledgeNormalizer.getICUFoldedString(replaceMainName(street.getBody()));

        return new Street(street.getOriginalName(), body, preDir, preType, sufDir, sufType, "", false);
    }

    /**
     * Tries full common names, then cities, then states, returning the first root found, so a body
     * known both as a city and a state gets the city root; with no hit,
     * KnowledgeHelper.commonWordReplace decides the result.
     */
    protected String replaceMainName(String body) {
        RootAliasContainer streetBody = knowledgeRepository.getFullCommonRoot(body);
        if (streetBody != null) {
            return streetBody.getRoot();
        }

        streetBody = knowledgeRepository.getCityRoot(body);
        if (streetBody != null) {
            return streetBody.getRoot();
        }

        streetBody = knowledgeRepository.getStateRoot(body);
        if (streetBody != null) {
            return streetBody.getRoot();
        }

        return KnowledgeHelper.commonWordReplace(knowledgeRepository, body);
    }

    /**
     * Subclass hook that builds a Street from one tagged result; both public methods call it once
     * per result before any normalization.
     */
    protected abstract Street standardize(String query, boolean doCleanUp, KnowledgeTagResult result);
}

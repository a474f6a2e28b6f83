package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Feature generator for China street segments: a street suffix followed by
 * a direction and/or an ordinal and then 段
 */
public class CNStreetSegmentFeature extends FeatureGenerator {

    private static final String FEATURE_VALUE_ENDING = "end";
    private static final String FEATURE_VALUE_DIRECTION = "dir";
    private static final String FEATURE_VALUE_ORDINAL = "ordi";

    private StreetTypeAndDirections streetTypeAndDirections;
    private Set<String> ordinalSet = null;

    public CNStreetSegmentFeature(String model) {
        // Defaults to country-only lookup (isByLang false), unlike the sibling generators, which
        // default to true.
        this(model, false);
    }

    public CNStreetSegmentFeature(String model, boolean isByLang) {
        super(model, isByLang);
        KnowledgeRepository knowledgeRepository = null;
        if (isByLang) {
            List<ACCountry> countryList = ContextualModelConfig.getModelCountries(model);
            streetTypeAndDirections = new StreetTypeAndDirections(countryList, ACLanguage.parse(model));
            // Only the first country selects the knowledge repository, so the country list must be
            // non-empty.
            knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(countryList.get(0).getIso3Name(),
                ACLanguage.parse(model).getLanguage());
        } else {
            List<ACCountry> countryList = ModelFeatureCreator.getInstance().getModelCountries(model);
            streetTypeAndDirections = new StreetTypeAndDirections(countryList);
            knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(countryList.get(0).getIso3Name());
        }
        prepareOrdinalSet(knowledgeRepository);
    }

    private void prepareOrdinalSet(KnowledgeRepository knowledgeRepository) {
        // Holds every ordinal root and all of its aliases, so any spelling listed in the
        // repository counts.
        ordinalSet = new HashSet<>();
        List<RootAliasContainer> ordinalContainerList = knowledgeRepository.getOrdinalList();
        for (RootAliasContainer container : ordinalContainerList) {
            ordinalSet.add(container.getRoot());

            for (Alias alias : container.getAliasList()) {
                ordinalSet.add(alias.getAliasName());
            }
        }
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();

        // Checked in this order, and at most one value is emitted; a token matching several
        // patterns gets only the first.
        if(isEnding(i, sequence, priorDecisions)){
            ret.add(KEY_STREET_SEGMENT + "=" + FEATURE_VALUE_ENDING);
        }else if(isDirection(i, sequence, priorDecisions)){
            ret.add(KEY_STREET_SEGMENT + "=" + FEATURE_VALUE_DIRECTION);
        }else if(isOrdinal(i, sequence, priorDecisions)){
            ret.add(KEY_STREET_SEGMENT + "=" + FEATURE_VALUE_ORDINAL);
        }

        return ret;
    }
    
    private boolean isEnding(int index, String[] tokens, String[] priorDecisions){
        return endingMatchFullPattern(index, tokens, priorDecisions)
            || endingMatchPartialPattern(index, tokens, priorDecisions);
    }

    private boolean isDirection(int index, String[] tokens, String[] priorDecisions){
        return directionMatchFullPattern(index, tokens, priorDecisions)
            || directionMatchPartialPattern(index, tokens, priorDecisions);
    }

    private boolean isOrdinal(int index, String[] tokens, String[] priorDecisions){
        return oridnalMatchFullPattern(index, tokens, priorDecisions)
            || oridnalMatchPartialPattern(index, tokens, priorDecisions);
    }

    /**
     * Tokens are suffix, direction, ordinal, then 段 at index. index - 3 > 0 keeps the suffix at
     * position 1 or later, so a phrase starting at token 0 never matches.
     */
    private boolean endingMatchFullPattern(int index, String[] tokens, String[] priorDecisions){
        return index - 3 > 0
            && typeMatch(index, priorDecisions, 3)
            && streetTypeAndDirections.containsStreetSuffix(tokens[index - 3])
            && streetTypeAndDirections.containsDirection(tokens[index - 2])
            && ordinalSet.contains(tokens[index - 1])
            && isStreetSegment(tokens[index]);
    }

    /**
     * Suffix, then a direction or an ordinal, then 段 at index.
     */
    private boolean endingMatchPartialPattern(int index, String[] tokens, String[] priorDecisions){
        return index - 2 > 0
            && typeMatch(index, priorDecisions, 2)
            && streetTypeAndDirections.containsStreetSuffix(tokens[index - 2])
            && (streetTypeAndDirections.containsDirection(tokens[index - 1])
                || ordinalSet.contains(tokens[index - 1]))
            && isStreetSegment(tokens[index]);
    }

    /**
     * The current token is the direction, followed by an ordinal and 段; only the one token before
     * it is tag-checked.
     */
    private boolean directionMatchFullPattern(int index, String[] tokens, String[] priorDecisions){
        return index - 1 > 0
            && index + 2 < tokens.length
            && typeMatch(index, priorDecisions, 1)
            && streetTypeAndDirections.containsStreetSuffix(tokens[index - 1])
            && streetTypeAndDirections.containsDirection(tokens[index])
            && ordinalSet.contains(tokens[index + 1])
            && isStreetSegment(tokens[index + 2]);
    }

    /**
     * Suffix, direction at index, then 段 directly after.
     */
    private boolean directionMatchPartialPattern(int index, String[] tokens, String[] priorDecisions){
        return index - 1 > 0
            && index + 1 < tokens.length
            && typeMatch(index, priorDecisions, 1)
            && streetTypeAndDirections.containsStreetSuffix(tokens[index - 1])
            && streetTypeAndDirections.containsDirection(tokens[index])
            && isStreetSegment(tokens[index + 1]);
    }

    /**
     * Suffix, direction, ordinal at index, then 段.
     */
    private boolean oridnalMatchFullPattern(int index, String[] tokens, String[] priorDecisions){
        return index - 2 > 0
            && index + 1 < tokens.length
            && typeMatch(index, priorDecisions, 2)
            && streetTypeAndDirections.containsStreetSuffix(tokens[index - 2])
            && streetTypeAndDirections.containsDirection(tokens[index - 1])
            && ordinalSet.contains(tokens[index])
            && isStreetSegment(tokens[index + 1]);
    }

    /**
     * Suffix, ordinal at index, then 段, with no direction.
     */
    private boolean oridnalMatchPartialPattern(int index, String[] tokens, String[] priorDecisions){
        return index - 1 > 0
            && index + 1 < tokens.length
            && typeMatch(index, priorDecisions, 1)
            && streetTypeAndDirections.containsStreetSuffix(tokens[index - 1])
            && ordinalSet.contains(tokens[index])
            && isStreetSegment(tokens[index + 1]);
    }

    private boolean isStreetSegment(String token){
        return "段".equals(token);
    }

    /**
     * True only when the previousWindow tokens before i are all tagged STREET or all tagged
     * XSTREET; a mix such as STREET, XSTREET fails. priorDecisions must cover those positions.
     */
    private boolean typeMatch(int i, String[] priorDecisions, int previousWindow){
        // A non-positive window, or one reaching before token 0, never matches.
        if(previousWindow <= 0 || i - previousWindow < 0){
            return false;
        }

        boolean isAllStreet = true;
        boolean isAllXStreet = true;
        for(int index = 1; index <=previousWindow; index++){
            if (!priorDecisions[i - index].equals("STREET")){
                isAllStreet = false;
            }
            if (!priorDecisions[i - index].equals("XSTREET")){
                isAllXStreet = false;
            }
        }

        // A tag cannot equal both strings, so with a window of at least one the two flags are
        // never both true, and the XOR acts as an either-or.
        return isAllStreet ^ isAllXStreet;
    }

}

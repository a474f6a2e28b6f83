/*
 * Emits an honorific feature for a token when the model is one of a fixed set of keys and the
 * token is found in the honorific lexicon for a language mapped to that key. The token may match
 * alone or joined by a space to a neighbour. The constructor fills the model-to-languages map, and
 * generate tries three token windows in turn. isHonorific does the per-language lookup through the
 * HonorificTags singleton.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.query.knowledge.honorific.HonorificTags;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This feature is used to detect the honorifics.
 * 
 * 
 */
public class HonorificFeature extends FeatureGenerator
{

    /**
     * Maps a model key to the languages whose honorific lists are searched. It is filled once in
     * the constructor and only read afterwards, so a model missing from it gets no feature.
     */
    private Map<String, List<ACLanguage>> honorificMap = new HashMap<String, List<ACLanguage>>();

    public HonorificFeature(String model) {
        this(model, true);
    }

    public HonorificFeature(String model, boolean isByLang) {
        super(model, isByLang);
        this.honorificMap.put("fra_mco",
                Arrays.asList(new ACLanguage[] { ACLanguage.FRENCH }));
        
        this.honorificMap.put("ita_smr_vat",
                Arrays.asList(new ACLanguage[] { ACLanguage.ITALIAN }));
        
        // One key can list several languages, and a word found under any one of them counts.
        this.honorificMap.put("esp_prt", Arrays.asList(new ACLanguage[] {
                ACLanguage.SPANISH, ACLanguage.PORTUGUESE, ACLanguage.FRENCH }));
        
        this.honorificMap.put("nld_bel",
                Arrays.asList(new ACLanguage[] { ACLanguage.FRENCH }));

        this.honorificMap.put("che_lux", Arrays
                .asList(new ACLanguage[] { ACLanguage.FRENCH, ACLanguage.ITALIAN }));

        this.honorificMap.put("arg",
                Arrays.asList(new ACLanguage[] { ACLanguage.SPANISH }));

        this.honorificMap.put("bra",
                Arrays.asList(new ACLanguage[] { ACLanguage.PORTUGUESE }));    
    }

    /**
     * Returns a one-element list holding KEY_HONORIFIC for the first window that matches, and null
     * otherwise, so callers must handle null. Each window needs a digit-free token after the
     * honorific, so the last token never matches. For tokens [a, b, c] at index 0, the first
     * window tests a followed by b, and the third tests "a b" followed by c.
     */
    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {

        // only for the models listed in honorificMap
        if (honorificMap.containsKey(getModel())) {
            // single-word honorific
            if (index < tokens.length - 1 && isHonorific(tokens[index])
                    && StringUtils.containsNone(tokens[index + 1], INVALID_NAME_CHAR)) {
                return Arrays.asList(new String[] { KEY_HONORIFIC });
            }

            // second word of a two-word honorific
            if (index > 0 && index < tokens.length - 1
                    && isHonorific(tokens[index - 1] + " " + tokens[index])
                    && StringUtils.containsNone(tokens[index + 1], INVALID_NAME_CHAR)) {
                return Arrays.asList(new String[] { KEY_HONORIFIC });
            }

            // first word of a two-word honorific
            if (index + 1 < tokens.length - 1
                    && isHonorific(tokens[index] + " " + tokens[index + 1])
                    && StringUtils.containsNone(tokens[index + 2], INVALID_NAME_CHAR)) {
                return Arrays.asList(new String[] { KEY_HONORIFIC });
            }
        }
        return null;
    }

    /**
     * Languages are tried in list order, and the first non-null container returns true.
     */
    private boolean isHonorific(String word) {
        if (honorificMap.containsKey(getModel())) {
            for (ACLanguage lang : honorificMap.get(getModel())) {
                RootAliasContainer container = HonorificTags.getInstance().getRootAliasContainer(word, lang);
                if (container != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A digit in the token after an honorific blocks the feature.
     */
    private static final String INVALID_NAME_CHAR = "0123456789";

}

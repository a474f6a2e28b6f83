package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature generator for exact place name
 */
public class ExactNameFeature extends FeatureGenerator {

    private final String BRAND_TAG = "BRAND";
    private final String STREET_TAG = "STREET";
    private final String XSTREET_TAG = "XSTREET";

    public ExactNameFeature(String model) {
        this(model, true);
    }

    public ExactNameFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    private String extractExactName(String type, String[] sequence, int start, int end, Object[] additionalContext, boolean isTokenAdded) {
        
        if(Region.is(Region.CN)) {
            if(type.equals(BRAND_TAG)){
                if(additionalContext != null && additionalContext.length > 0){
                    // For brands, the last additionalContext.length tokens are dropped from the
                    // span; with no context, the name is kept only when isTokenAdded.
                    end -= additionalContext.length;
                    assert(end > start);
                }else if(! isTokenAdded){
                    return null;
                }
            }

            // The result is "e=" plus the tokens joined without separators, so "人民", "路" gives
            // "e=人民路"; the prefix matches KEY_EXACT_NAME.
            StringBuilder exactName = new StringBuilder("e");
            exactName.append('=');

            for (int i = start; i <= end; i++) {
                exactName.append(sequence[i]);
            }

            return exactName.toString();
        } else {
            return null;
        }
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();

        // The first token has no previous decision to extend.
        if(i == 0){
            return ret;
        }

        String prevDecision = priorDecisions[i - 1];
        if(prevDecision.equals(BRAND_TAG) || prevDecision.equals(STREET_TAG) || prevDecision.equals(XSTREET_TAG)){
            int from = i -1;
            int to = i - 1;
            // Walks back over the run sharing the previous tag, and forward over matching tags and
            // tokens not yet decided. Both loops overshoot by one, corrected below. With tags [X,
            // STREET, STREET], sequence length 4 and i = 3, the span is 1 to 3.
            while(--from >= 0 && priorDecisions[from].equals(prevDecision)){}
            while (++to < sequence.length && (to >= priorDecisions.length || priorDecisions[to].equals(prevDecision))){}
            from += 1;
            to -= 1;
            // A run of a single token yields nothing.
            if(from < to){
                String exactName = extractExactName(prevDecision, sequence, from, to, additionalContext, priorDecisions.length < sequence.length);
                if(exactName != null){
                    ret.add(exactName);
                }
            }
        }else{
            return ret;
        }

        return ret;
    }
}

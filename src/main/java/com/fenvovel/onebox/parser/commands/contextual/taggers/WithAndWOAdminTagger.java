package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  The WithAndWOAdminTagger tagger implements the logic that tag the parsed paths when there is an admin and more than one tokens in a parsedPath and none admin or when there is no admin
 */
public class WithAndWOAdminTagger implements ContextualTagger {

    /**
     * Tag a parsed path
     *
     * @param request       the parser request
     * @param context       the parser context
     *
     * @return the tagged paths
     *
     * @throws SearchFlowException if tag POI or street error
     */
    @Override
    public List<List<ParsedPath>> tag(ParserRequest request, ParserContext context) throws SearchFlowException {
        List<List<ParsedPath>> retval = new ArrayList<List<ParsedPath>>();
        List<ParsedPath> paths = context.getPathList();
        if (paths == null || paths.isEmpty()) {
            return retval;
        }
        for (ParsedPath path : paths) {
            // Single-token paths are parsed whole; longer paths parse only their vague token.
            // Missing countries are filled from the initial path, not from this path.
            if(path.getParsedTokenList().size() == 1){
                tagWholeQueryByModel(path, retval,  context.getInitPath().getCountryFromKnowledge());
            } else {
                tagByModel(path, retval,  context.getInitPath().getCountryFromKnowledge());
            }
        }
        // When the query holds a single admin path, the accumulated lists are filtered down to POI
        // and street paths.
        if(PathUtils.containsSingleAdminPath(request.getQuery(), paths)) {
            retval = PathUtils.filterPOIStreetPathLists(retval);
        }
        return retval;
    }

    /**
     * Tag the whole query by model for the parsedPaths which contain just one ParsedToken
     *
     * @param path       the parsed path
     * @param accumulator the tagged paths
     *
     * @throws SearchFlowException if search error
     */
    private void tagWholeQueryByModel(ParsedPath path, List<List<ParsedPath>> accumulator,  List<ACCountry> initialCountry) throws SearchFlowException {
        List<Parser> parsers = path.getParsers();
        if (parsers == null || parsers.isEmpty()) {
            return;
        }
        if (path.getParsedTokenList() == null || path.getParsedTokenList().isEmpty()) {
            return;
        }
        for (Parser parser : parsers) {
            List<ParsedPath> singleList = parser.parse(path.getParsedTokenList().get(0).getToken());

            for (ParsedPath parsedPath : singleList) {
                // Keeps any country the model already set and only fills it when absent.
                if(parsedPath.getCountryFromKnowledge() == null){
                    parsedPath.setCountryFromKnowledge(initialCountry);
                }
            }
            accumulator.add(singleList);
            // The accumulator is shared across all paths, so once earlier paths have filled it,
            // each later path adds only its first parser's result.
            if(hasGoodEnoughCandidates(accumulator)){
                break;
            }
        }
    }

    /**
     * Tag the query by model token by token for the parsedPaths which contain more than one ParsedToken
     *
     * @param path       the parsed path
     * @param accumulator the tagged paths
     *
     * @throws SearchFlowException if search error
     */
    private void tagByModel(ParsedPath path, List<List<ParsedPath>> accumulator,  List<ACCountry> initialCountry) throws SearchFlowException {
        List<Parser> parsers = path.getParsers();
        if (parsers == null || parsers.isEmpty()) {
            return;
        }
        if (path.getParsedTokenList() == null || path.getParsedTokenList().size() < 2) {
            return;
        }
        // A negative index means there is no vague token, and the path contributes nothing.
        int vagueIdx = PathUtils.getVagueTagIdx(path.getParsedTokenList());
        if(vagueIdx <0) return;
        for (Parser parser : parsers) {
            List<ParsedPath> wrappedPaths = parser.parse(path.getParsedTokenList().get(vagueIdx).getToken());
            // Candidates are rewritten in place and take the path's countries, so the null check
            // below only applies when the path itself had none.
            wrappedPaths = createHybridPaths(path, vagueIdx, wrappedPaths);

            for (ParsedPath parsedPath : wrappedPaths) {
                if(parsedPath.getCountryFromKnowledge() == null){
                    parsedPath.setCountryFromKnowledge(initialCountry);
                }
            }
            // keep the original path when the model yields no candidates
            if(CollectionUtils.isEmpty(wrappedPaths)){
                wrappedPaths = new ArrayList<>();
                wrappedPaths.add(path);
            }
            accumulator.add(wrappedPaths);
            if(hasGoodEnoughCandidates(accumulator)){
                break;
            }
        }
    }

    /**
     * check if the parsedPaths are good
     *
     * @param paths      the parsed paths
     *
     * @return true if the parsedPaths are good
     */
    private boolean hasGoodEnoughCandidates(List<List<ParsedPath>> paths){
        int good=0, bad=0;
        for(List<ParsedPath> item : paths){
            for(ParsedPath single : item){
                double mscore =  single.getModelScore() , ascore = single.getAdminScore();
                double score = mscore + ascore + mscore*ascore;
                // Paths whose module contains "admin" must also pass admin-score thresholds; the
                // others are judged on the model score alone.
                boolean hasAdmin = single.getModule() != null && single.getModule().contains("admin");
                if(hasAdmin){
                    if(mscore > 0.3  &&  ascore > 0.099  && score > 0.23){
                        good++;
                        if(mscore > 0.7  &&  ascore > 0.199  &&  score > 0.91){
                            bad++;
                        }
                    }
                }else{
                    if(mscore > 0.3 ){
                        good++;
                        if(mscore > 0.7){
                            bad++;
                        }
                    }
                }
            }
        }
        // Enough means at least 7 passing candidates, or at least 4 that also pass the stricter
        // thresholds.
        return good >= 7 || bad >= 4;
    }

    /**
     * patch the parsedPaths which contain more than one ParsedToken
     *
     * @param path       the parsed path
     * @param idx        the index of the token replaced by the model tokens
     * @param modelCandidates the model parsed paths
     *
     * @return the patched model parsed paths
     */
    private List<ParsedPath> createHybridPaths(ParsedPath path, int idx, List<ParsedPath> modelCandidates) {
        // Splices each candidate's tokens in place of the token at idx. For example, [A, V, B]
        // with idx 1 and candidate [x, y] becomes [A, x, y, B].
        for(ParsedPath candidate : modelCandidates){
            List<ParsedToken> tokenList = new ArrayList<>();
            List<ParsedToken> orig = path.getParsedTokenList();
            for(int i = 0; i < orig.size(); i ++){
                if(i == idx){
                    tokenList.addAll(candidate.getParsedTokenList());
                }else{
                    tokenList.add(orig.get(i));
                }
            }
            candidate.setAdminScore(path.getAdminScore());
            candidate.setParsedTokenList(tokenList);
            candidate.setModule(path.getModule());
            // The candidate's module is replaced by the path's, then "maxent" is appended.
            candidate.addModule("maxent");
            // Countries and admin centers are copied into new lists so candidates do not share the
            // path's lists.
            candidate.setCountryFromKnowledge(path.getCountryFromKnowledge() == null ?
                                                  null : new ArrayList<>(path.getCountryFromKnowledge()));
            candidate.setAdminCenters(path.getAdminCenters() == null ? null :
                                                     new ArrayList<>(path.getAdminCenters()));
            // Partitions set by the model are kept; only missing ones are copied from the path.
            if(candidate.getPartitions() == null) {
                candidate.setPartitions(path.getPartitions() == null ? null :
                                                new ArrayList<>(path.getPartitions()));
            }
        }
        return modelCandidates;
    }
}

/*
 * For each partition group of paths, tries to split one token of an unknown path into a door and a
 * street, so that a door-street reading exists when the group lacks one. It first tries a leading
 * door followed by a street, then a leading street followed by a door, and appends the verified
 * candidates to the same group. The split comes from running an analyzer over the token text and
 * cutting at the first or last analyzer token. A candidate survives only if the door passes the
 * country's door check and the street verifier gives it a positive score. When containsInitPath is
 * false, both splits are also tried on copies of the init path and added as a new group, and the
 * door_street paths are then logged.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.analyzer.unified.ModelAnalyzerFactory;
import com.fenvovel.onebox.parser.commands.contextual.taggers.DoorVerifier;
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.commands.contextual.taggers.StreetVerifier;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.utils.TokenUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;

public class ContextualDoorStreetParsing
        extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        // Reads the partition groups that ContextualModelParsing stores in the context; each inner
        // list is extended in place, so paths added here stay in the context's groups.
        List<List<ParsedPath>> pathListWithPaths = contextWrapper.getContext().getPathListByPartition();

        // With no groups there is nothing to extend, and no log entry is written.
        if (CollectionUtils.isEmpty(pathListWithPaths)) {
            return;
        }

        // Computed before the loop, so the whole-query search at the end depends only on the
        // groups as they came in, not on paths added below.
        boolean containAdmin = PathUtils.containsInitPath(pathListWithPaths);

        for (List<ParsedPath> pathList : pathListWithPaths) {
            // The door-street step runs first and appends to the same list, so the street-door
            // check below already sees its output.
            if (!PathUtils.hasDoorStreet(pathList)) {
                // When no unknown path can be built, continue also skips this group's street-door
                // attempt.
                ParsedPath unknownPath = PathUtils.createUnknowPath(pathList, true);
                if (unknownPath == null) {
                    continue;
                }
                List<ParsedPath> outputPaths = findDoorStreet(unknownPath,
                        requestWrapper.getRequest(),
                        contextWrapper.getContext());
                if (CollectionUtils.isNotEmpty(outputPaths)) {
                    pathList.addAll(outputPaths);
                }
            }

            if (!PathUtils.hasStreetDoor(pathList)) {
                // Rebuilt from the list rather than reused, because the door-street step above may
                // have added paths to it.
                ParsedPath unknownPath = PathUtils.createUnknowPath(pathList, true);
                if (unknownPath == null) {
                    continue;
                }
                List<ParsedPath> outputPaths = findStreetDoor(unknownPath,
                        requestWrapper.getRequest(),
                        contextWrapper.getContext());
                if (CollectionUtils.isNotEmpty(outputPaths)) {
                    pathList.addAll(outputPaths);
                }
            }
        }

        // The whole-query results go in as one new group, added after the loop so the iteration
        // over the groups is not disturbed.
        if (!containAdmin) {
            List<ParsedPath> outputPaths = tagWholeQuery(requestWrapper, contextWrapper);
            if (CollectionUtils.isNotEmpty(outputPaths)) {
                pathListWithPaths.add(outputPaths);
            }
        }
        log(pathListWithPaths, contextWrapper.getContext());
    }

    /**
     * Collects only paths whose module contains door_street, one per line, and closes each group
     * with a blank line, so even an empty group adds one; the same string goes to the trace timer
     * and the context log map.
     */
    private void log(List<List<ParsedPath>> pathListWithPaths, ParserContext context) {
        String log = "";
        if (CollectionUtils.isNotEmpty(pathListWithPaths)) {
            for (List<ParsedPath> pathList : pathListWithPaths) {
                for (ParsedPath path : pathList) {
                    if (StringUtils.contains(path.getModule(), "door_street")) {
                        log += path + "\n";
                    }
                }
                log += "\n";
            }
        }
        STimer.put(ParserContext.LogKey.DoorStreetParsing.name(), log);
        context.getLogMap().put(ParserContext.LogKey.DoorStreetParsing, log);
    }

    private List<ParsedPath> tagWholeQuery(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper) {
        // Each search is given its own copyInitPath result instead of sharing one path object;
        // door-street candidates come before street-door ones in the returned list.
        ParsedPath prevPath = PathUtils.copyInitPath(contextWrapper.getContext().getInitPath());
        List<ParsedPath> outputPaths = new ArrayList<>();
        List<ParsedPath> doorStreetPaths = findDoorStreet(prevPath, requestWrapper.getRequest(), contextWrapper.getContext());
        if (CollectionUtils.isNotEmpty(doorStreetPaths)) {
            outputPaths.addAll(doorStreetPaths);
        }

        List<ParsedPath> streetDoorPaths = findStreetDoor(PathUtils.copyInitPath(contextWrapper.getContext().getInitPath()), requestWrapper.getRequest(), contextWrapper.getContext());
        if (CollectionUtils.isNotEmpty(streetDoorPaths)) {
            outputPaths.addAll(streetDoorPaths);
        }

        return outputPaths;
    }

    /**
     * Returns null for an empty token list or a vague index outside it, an empty list when nothing
     * is found, and otherwise the first non-empty result; partitions are tried in order and later
     * ones are not examined once one succeeds.
     */
    private List<ParsedPath> findStreetDoor(ParsedPath path, ParserRequest request, ParserContext context) {
        List<ParsedToken> tokenList = path.getParsedTokenList();

        if (CollectionUtils.isEmpty(tokenList)) {
            return null;
        }

        int index = PathUtils.getVagueTagIdx(tokenList);
        if (index < 0 || index >= tokenList.size()) {
            return null;
        }

        List<ParsedPath> outputs = new ArrayList<>();

        ParsedToken token = tokenList.get(index);
        List<Partition> partitionList = path.getPartitions();
        if (CollectionUtils.isNotEmpty(partitionList)) {
            for (Partition partition : partitionList) {
                // Italian partitions are split on whitespace; other languages use the model
                // analyzer for the partition's language.
                List<ParsedPath> resultPaths = findStreetDoor(path, request, context, index,
                        partition.getLang() == ACLanguage.ITALIAN ? new WhitespaceAnalyzer(Version.LUCENE_45) : ModelAnalyzerFactory.getAnalyzer("model", partition.getLang()),
                        partition,
                        token);
                if (CollectionUtils.isNotEmpty(resultPaths)) {
                    return resultPaths;
                }
            }
        } else {
            // Without partitions the whitespace analyzer is used and the partition passed on is
            // null, which makes the type string given to TokenUtility empty instead of model.
            List<ParsedPath> resultPaths = findStreetDoor(path, request,
                    context,
                    index, new WhitespaceAnalyzer(Version.LUCENE_45), null, token);
            if (CollectionUtils.isNotEmpty(resultPaths)) {
                return resultPaths;
            }

        }
        return outputs;
    }

    /**
     * Same control flow and return rules as the street-door search above; only the split and the
     * order of the new tokens differ.
     */
    private List<ParsedPath> findDoorStreet(ParsedPath path, ParserRequest request, ParserContext context) {
        List<ParsedToken> tokenList = path.getParsedTokenList();

        if (CollectionUtils.isEmpty(tokenList)) {
            return null;
        }

        int index = PathUtils.getVagueTagIdx(tokenList);
        if (index < 0 || index >= tokenList.size()) {
            return null;
        }

        List<ParsedPath> outputs = new ArrayList<>();

        ParsedToken token = tokenList.get(index);
        List<Partition> partitionList = path.getPartitions();
        if (CollectionUtils.isNotEmpty(partitionList)) {
            for (Partition partition : partitionList) {
                List<ParsedPath> resultPaths = findDoorStreet(path, request, context, index,
                        partition.getLang() == ACLanguage.ITALIAN ? new WhitespaceAnalyzer(Version.LUCENE_45) : ModelAnalyzerFactory.getAnalyzer("model", partition.getLang()),
                        partition,
                        token);
                if (CollectionUtils.isNotEmpty(resultPaths)) {
                    return resultPaths;
                }
            }
        } else {
            List<ParsedPath> resultPaths = findDoorStreet(path, request,
                    context,
                    index, new WhitespaceAnalyzer(Version.LUCENE_45), null, token);
            if (CollectionUtils.isNotEmpty(resultPaths)) {
                return resultPaths;
            }

        }
        return outputs;
    }

    private List<ParsedPath> findDoorStreet(ParsedPath path,
            ParserRequest request,
            ParserContext context,
            int index,
            Analyzer analyzer,
            Partition partition,
            ParsedToken token) {
        List<ParsedPath> outputs = new ArrayList<>();
        List<TokenUtility.TokenOffset> offsetList = TokenUtility.getTokenOffsetList(partition == null ? "" : "model", token.getToken(), analyzer);
        // At least two analyzer tokens are needed, because the split puts one token on one side
        // and the rest of the text on the other.
        if (CollectionUtils.isEmpty(offsetList) || offsetList.size() < 2) {
            return outputs;
        }

        String[] doorStreet = getDoorStreet(offsetList, token.getToken());
        if (doorStreet != null) {
            // Only a positive score keeps the candidate, and that score becomes the new path's
            // model score.
            double verificationScore = verifyDoorStreet(doorStreet[0], doorStreet[1], request, context, path);
            if (verificationScore > 0) {
                outputs.add(createNewPath(path, index, createDoorStreetTokens(doorStreet[0], doorStreet[1]), verificationScore));
            }
        }
        return outputs;
    }

    private List<ParsedPath> findStreetDoor(ParsedPath path,
            ParserRequest request,
            ParserContext context,
            int index,
            Analyzer analyzer,
            Partition partition,
            ParsedToken token) {
        List<ParsedPath> outputs = new ArrayList<>();
        List<TokenUtility.TokenOffset> offsetList = TokenUtility.getTokenOffsetList(partition == null ? "" : "model", token.getToken(), analyzer);
        if (CollectionUtils.isEmpty(offsetList) || offsetList.size() < 2) {
            return outputs;
        }
        String[] streetDoor = getStreetDoor(offsetList, token.getToken());
        if (streetDoor != null) {
            // The split array holds the street first, so the arguments are swapped back into the
            // door, street order that verifyDoorStreet expects.
            double verificationScore = verifyDoorStreet(streetDoor[1], streetDoor[0], request, context, path);
            if (verificationScore > 0) {
                outputs.add(createNewPath(path, index, createStreetDoorTokens(streetDoor[0], streetDoor[1]), verificationScore));
            }
        }
        return outputs;
    }

    /**
     * Copies the path with the token at index replaced by the new tokens; for example tokens A, B,
     * C with index 1 and new tokens D, S give A, D, S, C. Other tokens are rebuilt from tag and
     * text only, and the partition, parser and admin-center lists are copied into new lists, with
     * null kept as null.
     */
    private ParsedPath createNewPath(ParsedPath path, int index, List<ParsedToken> tokens, double score) {
        ParsedPath newPath = new ParsedPath(path.getModule(), path.getCountryFromKnowledge());
        // The added door_street module is what the log method filters on.
        newPath.addModule("door_street");
        newPath.setModelScore(score);
        newPath.setAdminScore(path.getAdminScore());
        List<ParsedToken> newTokens = new ArrayList<>();
        for (int i = 0; i < path.getParsedTokenList().size(); i++) {
            ParsedToken tempToken = path.getParsedTokenList().get(i);
            if (i != index) {
                newTokens.add(new ParsedToken(tempToken.getTag(), tempToken.getToken()));
            } else {
                newTokens.addAll(tokens);
            }
        }

        newPath.setPartitions(path.getPartitions() != null ? new ArrayList<>(path.getPartitions()) : null);
        newPath.setParsers(path.getParsers() != null ? new ArrayList<>(path.getParsers()) : null);
        newPath.setAdminCenters(path.getAdminCenters() != null ? new ArrayList<>(path.getAdminCenters()) : null);
        newPath.setParsedTokenList(newTokens);
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());

        return newPath;
    }

    private List<ParsedToken> createDoorStreetTokens(String door, String street) {
        List<ParsedToken> tokens = new ArrayList<>();
        tokens.add(new ParsedToken(Tag.DOOR, door));
        tokens.add(new ParsedToken(Tag.STREET, street));
        return tokens;
    }

    private List<ParsedToken> createStreetDoorTokens(String street, String door) {
        List<ParsedToken> tokens = new ArrayList<>();
        tokens.add(new ParsedToken(Tag.STREET, street));
        tokens.add(new ParsedToken(Tag.DOOR, door));
        return tokens;
    }

    /**
     * Returns 0 when the door fails the country check, otherwise the street verifier's score; both
     * callers keep a candidate only when the result is above 0.
     */
    private double verifyDoorStreet(String door, String street, ParserRequest request, ParserContext context, ParsedPath path) {
        // the door must fit the country's door format before the street is looked up
        if (!DoorVerifier.match(path.getCountryFromKnowledge(), door)) {
            return 0;
        }

        ResponseWrapper doorStreetResult = StreetVerifier.getInstance().verify(street, path, request);
        return StreetVerifier.getInstance().getScore(doorStreetResult);
    }

    /**
     * Cuts the text right after the first analyzer token: text 12 main st whose first token ends
     * at offset 2 gives door 12 and street ' main st', whose leading space is kept. Returns null
     * when that token reaches the end of the text, since no street would remain.
     */
    private String[] getDoorStreet(List<TokenUtility.TokenOffset> tokens, String query) {
        String[] doorStreet = new String[2];
        TokenUtility.TokenOffset lastToken = tokens.get(0);
        if (lastToken.getEndOff() >= query.length()) {
            return null;
        }
        doorStreet[0] = query.substring(0, lastToken.getEndOff());
        doorStreet[1] = query.substring(lastToken.getEndOff());
        return doorStreet;
    }

    /**
     * Cuts the text at the start of the last analyzer token: text main st 12 whose last token
     * starts at offset 8 gives street 'main st ', with its trailing space, and door 12. Returns
     * null when that offset is at or past the end of the text.
     */
    private String[] getStreetDoor(List<TokenUtility.TokenOffset> tokens, String query) {
        String[] streetDoor = new String[2];
        TokenUtility.TokenOffset firstToken = tokens.get(tokens.size() - 1);
        if (firstToken.getStartOff() >= query.length()) {
            return null;
        }
        streetDoor[0] = query.substring(0, firstToken.getStartOff());
        streetDoor[1] = query.substring(firstToken.getStartOff());
        return streetDoor;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) {
        List<Tag> tagSequence = requestWrapper.getRequest().getTagSequence();
        if (CollectionUtils.isEmpty(tagSequence)) {
            return false;
        }

        // Skipped only when the tag sequence is exactly one ADMIN tag; a null or empty sequence
        // lets the command run.
        if (tagSequence.size() == 1 && tagSequence.get(0) == Tag.ADMIN) {
            return true;
        }
        return false;
    }
}

/*
 * Turns a query string into candidate ParsedPath values using a MaxEntParser. parse tokenizes the
 * query and gets the top tag sequences from the tagger, through a small per-instance cache keyed
 * by the lowercased query. It drops any sequence containing UNKNOWN, rebuilds tokens from the
 * query's character offsets, merges runs of equal tags and wraps each result in a ParsedPath. With
 * a Partition set, a Parser uses the language's "model" analyzer and partition-based naming and
 * scoring; without one it relies on its ModelSetting. isPrimaryPattern checks whether a path's tag
 * order fits the setting's primary pattern, and getSpeicalIndexReader opens an optional Lucene
 * index on demand.
 */
package com.fenvovel.onebox.parser.maxent;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.analyzer.unified.ModelAnalyzerFactory;
import com.fenvovel.onebox.parser.commands.contextual.taggers.DoorVerifier;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.onebox.parser.config.SchemaConfig;
import com.fenvovel.onebox.parser.datatypes.EntitySchema;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.patterns.SchemaUtils;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.TokenUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import opennlp.tools.util.Sequence;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class Parser {
    /**
     * Null when the model files were missing; parse then returns an empty list.
     */
    private MaxEntParser maxEntTagger;

    private ModelSetting modelSetting;

    /**
     * Opened lazily by getSpeicalIndexReader and kept for later calls.
     */
    private IndexReader speicalIndexReader;

    private String specialIndexPath;

    /**
     * Holds at most 10 queries, each weighing 1 by default, and evicts the least recently used;
     * cached arrays are shared between calls.
     */
    private ConcurrentMap<String, Sequence[]> queryCache = new ConcurrentLinkedHashMap.Builder<String, Sequence[]>().maximumWeightedCapacity(10).build();

    private Partition partition;

    public String getSpecialIndexPath() {
        return specialIndexPath;
    }

    public void setSpecialIndexPath(String specialIndexPath) {
        this.specialIndexPath = specialIndexPath;
    }

    /**
     * Synchronized so concurrent callers open at most one reader. Without a path it returns null;
     * after an IOException it also returns null and tries again on the next call.
     */
    public synchronized IndexReader getSpeicalIndexReader() {
        if (speicalIndexReader == null && specialIndexPath != null) {
            try {
                speicalIndexReader = DirectoryReader.open(FSDirectory.open(new File(specialIndexPath)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return speicalIndexReader;
    }

    public ModelSetting getModelSetting() {
        return modelSetting;
    }

    public void setModelSetting(ModelSetting modelSetting) {
        this.modelSetting = modelSetting;
    }

    public ModelSetting.PrimaryPattern getPrimaryPattern() {
        return modelSetting.getPrimaryPattern();
    }

    public MaxEntParser getMaxEntTagger() {
        return maxEntTagger;
    }

    public void setMaxEntTagger(MaxEntParser maxEntTagger) {
        this.maxEntTagger = maxEntTagger;
    }

    /**
     * The partition name takes precedence, so the ModelSetting is consulted only when no partition
     * is set.
     */
    public String getModelName() {
        if (partition != null) {
            return partition.toString();
        }
        return modelSetting.getModelName();
    }

    /**
     * Accepts a path unless its sequence of tag types breaks the setting's primary pattern; CONJ
     * tokens and tags with no schema are left out of that sequence.
     */
    public boolean isPrimaryPattern(ParsedPath parsedPath, LocationContext context) {
        if (modelSetting.getPrimaryPattern().equals(ModelSetting.PrimaryPattern.NASequence)) {
            return true;
        }
        List<SchemaUtils.TagType> tagTypes = new ArrayList<SchemaUtils.TagType>();
        for (ParsedToken parsedToken : parsedPath.getParsedTokenList()) {
            EntitySchema entitySchema = OneboxTagHelper.tag2Schema(parsedToken.getTag().name());
            if (entitySchema != null && entitySchema != EntitySchema.CONJ) {
                SchemaUtils.TagType tagType = SchemaUtils.getInstance().getTagType(entitySchema);
                // Consecutive tokens of the same type count once, e.g. types A, A, B, A become A,
                // B, A.
                if (tagTypes.isEmpty()) {
                    tagTypes.add(tagType);
                } else if (!tagType.equals(tagTypes.get(tagTypes.size() - 1))) {
                    tagTypes.add(tagType);
                }
            }
        }

        //only one tag, neglect
        if (tagTypes.size() <= 1) {
            return true;
        }
        // AdminFirst requires the first collapsed type to be ADMIN.
        if (modelSetting.getPrimaryPattern().equals(ModelSetting.PrimaryPattern.AdminFirst)) {
            if (!tagTypes.get(0).equals(SchemaUtils.TagType.ADMIN)) {
                return false;
            }
        }
        // AdminLast requires the last collapsed type to be ADMIN, unless the path is an accepted
        // city-first form.
        if (modelSetting.getPrimaryPattern().equals(ModelSetting.PrimaryPattern.AdminLast)) {
            if (!tagTypes.get(tagTypes.size() - 1).equals(SchemaUtils.TagType.ADMIN)) {
                if (isSupportedCityFirstPattern(parsedPath, context)) {
                    return true;
                }
                return false;
            }
        }

        // Patterns other than the ones handled above accept every path.
        return true;
    }

    /**
     * Accepts only CITY followed by BRAND or STREET, or CITY, STREET, DOOR, on the merged token
     * list, and then only for a country that allows city-first order.
     */
    private boolean isSupportedCityFirstPattern(ParsedPath path, LocationContext context) {

        List<ParsedToken> parsedTokenList = path.getParsedTokenList();
        if (parsedTokenList.size() < 2) {
            return false;
        }

        boolean isCityFirst = false;
        if (parsedTokenList.get(0).getTag() == Tag.CITY) {
            if (parsedTokenList.size() == 2 && (parsedTokenList.get(1).getTag() == Tag.BRAND || parsedTokenList.get(1).getTag() == Tag.STREET)) {
                isCityFirst = true;
            } else if (parsedTokenList.size() == 3 && parsedTokenList.get(1).getTag() == Tag.STREET && parsedTokenList.get(2).getTag() == Tag.DOOR) {
                isCityFirst = true;
            }
        }

        if (!isCityFirst) {
            return false;
        }

        //must use country from knowledge
        final List<ACCountry> result = path.getCountryFromKnowledge();
        // When knowledge gives any country, at least one of them must allow city-first order and
        // the context country is never consulted.
        if (CollectionUtils.isNotEmpty(result)) {
            for (ACCountry c : result) {
                if(ModelSetting.isSupportCityFirst(c)) {
                    return true;
                }
            }
            return false;
        }
        //no country from knowledge, fall back to the context country
        return ModelSetting.isSupportCityFirst(context.getAcCountry());
    }

    /**
     * In partition mode the query is tokenized with the language's "model" analyzer; otherwise
     * SchemaConfig supplies the field name for this setting's model and the analyzer.
     */
    public List<ParsedPath> parse(String query) throws SearchFlowException {
        List<ParsedPath> paths = new ArrayList<ParsedPath>();
        List<TokenUtility.TokenOffset> tokenOffsetList = null;
        if (partition != null) {
            String analyzerName = "model";
            tokenOffsetList = TokenUtility.getTokenOffsetList(analyzerName, query, ModelAnalyzerFactory.getAnalyzer(analyzerName, partition.getLang()));
        } else {
            tokenOffsetList = TokenUtility.getTokenOffsetList(SchemaConfig.getInstance().getFiledNameByModel(modelSetting.getModelName()), query, SchemaConfig.getInstance().getAnalyzer());
        }

        if (maxEntTagger == null) {
            return paths;
        }

        Sequence[] top = null;
        // The key ignores case, so "Main St" and "main st" reuse the tags computed for whichever
        // came first.
        String queryKey = StringUtils.lowerCase(query);
        top = queryCache.get(queryKey);
        if (top == null) {
            top = maxEntTagger.parseTopK(getTokens(tokenOffsetList));
            queryCache.put(queryKey, top);
        }

        // An empty or null tagger result yields no paths rather than an error.
        if (top == null || top.length == 0) {
            System.out.println("NLP_ERR: null result from nlp");
            return paths;
        }

        for (Sequence sequence : top) {
            String[] tags = createTags(sequence);
            // A sequence with any UNKNOWN tag is dropped whole; the rest keep the tagger's order.
            if (!parseFailed(tags)) {
                List<ParsedToken> parsedTokens = getParsedTokens(query, tokenOffsetList, tags, sequence.getIsWordExactMatchList());

                ParsedPath parsedPath = null;
                if (partition != null) {
                    // Partition mode scores a path by Math.exp of the sequence score; the other
                    // mode stores the negated score.
                    parsedPath = createPathByLang(parsedTokens, sequence.getScore(), maxEntTagger.getCountryList());
                } else {
                    parsedPath = createPath(parsedTokens, getModelName(), sequence.getScore(), maxEntTagger.getCountryList());
                }
                paths.add(parsedPath);
            }
        }
        return paths;
    }

    /**
     * Builds one ParsedToken per kept token, taking its tag and exact-match flag at the same index
     * as the token in tokenOffsetList, so tags and exactMatchList must be at least as long as that
     * list.
     */
    private List<ParsedToken> getParsedTokens(String query, List<TokenUtility.TokenOffset> tokenOffsetList, String[] tags, List<Boolean> exactMatchList) {
        List<ParsedToken> parsedTokens = new ArrayList<ParsedToken>();
        if (tokenOffsetList == null || tokenOffsetList.isEmpty()) {
            return parsedTokens;
        }
        List<TokenUtility.TokenOffset> offsetList = new ArrayList<TokenUtility.TokenOffset>();
        int start = -1;
        for (int i = 0; i < tokenOffsetList.size(); i++) {
            TokenUtility.TokenOffset tokenOffset = tokenOffsetList.get(i);
            // Skips tokens ending at or before the end of the last kept token, e.g. offsets [0,4),
            // [0,4), [5,9) keep the first and the third.
            if (tokenOffset.getEndOff() <= start) {
                continue;
            }
            start = tokenOffset.getEndOff();
            ParsedToken parsedToken = new ParsedToken();
            parsedToken.setTag(tags[i]);
            parsedToken.setExactMatch(exactMatchList.get(i));
            // This lowercased text is what isDoorFormat checks in mergeAdjacentTags before the
            // token text is replaced.
            parsedToken.setToken(query.substring(tokenOffset.getStartOff(), tokenOffset.getEndOff()).toLowerCase());
            offsetList.add(tokenOffset);
            parsedTokens.add(parsedToken);
        }

        return mergeAdjacentTags(parsedTokens, offsetList, query);
    }

    /**
     * 1.merge adjacent tokens with the same tag
     * 2.door tokens in door format match exact
     */
    private List<ParsedToken> mergeAdjacentTags(List<ParsedToken> parsedTokens, List<TokenUtility.TokenOffset> offsetList, String query) {
        List<ParsedToken> mergedTokens = new ArrayList<ParsedToken>();
        // The empty tag name makes the first token always start a new group.
        String tagName = "";
        int mergeOff = -1;
        for (int i = 0; i < parsedTokens.size(); i++) {
            ParsedToken parsedToken = parsedTokens.get(i);
            if (parsedToken.getTag().equals(Tag.DOOR) && isDoorFormat(parsedToken.getToken())) {
                parsedToken.setExactMatch(true);
            }
            TokenUtility.TokenOffset tokenOffset = offsetList.get(i);
            if (!parsedToken.getTag().name().equals(tagName)) {
                // Group text is cut from the query, so it keeps the query's original case.
                String token = query.substring(tokenOffset.getStartOff(), tokenOffset.getEndOff());
                parsedToken.setToken(token);
                mergedTokens.add(parsedToken);
                mergeOff = tokenOffset.getStartOff();
                tagName = parsedToken.getTag().name();
            } else {
                ParsedToken mergedToken = mergedTokens.get(mergedTokens.size() - 1);
                // Merged text runs from the group's first start to this token's end, keeping the
                // separators in between; e.g. "12 main st" tagged DOOR, STREET, STREET becomes
                // "12" and "main st".
                String token = query.substring(mergeOff, tokenOffset.getEndOff());
                mergedToken.setToken(token);
                // A merged token is exact only if every part of it was exact.
                boolean isExactMatch = mergedToken.isExactMatch() & parsedToken.isExactMatch();
                mergedToken.setExactMatch(isExactMatch);
            }
        }
        return mergedTokens;
    }

    private boolean isDoorFormat(String token) {
        // Door formats are judged against the countries of this tagger's model.
        return DoorVerifier.match(maxEntTagger.getCountryList(), token);
    }

    private String[] getTokens(List<TokenUtility.TokenOffset> tokenOffsetList) {
        String[] tokens = null;
        if (tokenOffsetList == null || tokenOffsetList.isEmpty()) {
            // A null or empty offset list gives an empty token array, never null.
            return new String[]{};
        }

        tokens = new String[tokenOffsetList.size()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokenOffsetList.get(i).getToken();
        }
        return tokens;
    }

    private String[] createTags(Sequence sequence) {
        if (sequence == null) {
            return null;
        }
        // Tags come out in token order, one for each token passed to the tagger.
        return sequence.getOutcomes().toArray(new String[sequence.getOutcomes().size()]);
    }

    private ParsedPath createPathByLang(List<ParsedToken> tokens, double score, List<ACCountry> countryList) {

        ParsedPath parsedPath = new ParsedPath("maxent");
        parsedPath.setParsedTokenList(tokens);
        parsedPath.setModelName(getModelName());
        parsedPath.setPartitions(Arrays.asList(partition));
        parsedPath.setParsers(Arrays.asList(this));
        // Math.exp turns the score into a positive value that keeps its order, e.g. -0.5 gives
        // about 0.61.
        parsedPath.setModelScore(Math.exp(score));
        parsedPath.setCountriesFromModel(countryList);
        return parsedPath;
    }

    private ParsedPath createPath(List<ParsedToken> tokens, String modelName, double score, List<ACCountry> countryList) {
        ParsedPath parsedPath = new ParsedPath("maxent");
        parsedPath.setParsedTokenList(tokens);
        parsedPath.setModelName(modelName);
        parsedPath.setScore(-score);//higher score lower rank
        parsedPath.setCountriesFromModel(countryList);
        return parsedPath;
    }

    private boolean parseFailed(String[] tags) {
        // One UNKNOWN tag anywhere marks the whole sequence as failed.
        for (String tag : tags) {
            if (tag.equals(Tag.UNKNOWN.name())) {
                return true;
            }
        }
        return false;
    }

    public Partition getPartition() {
        return partition;
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }
}

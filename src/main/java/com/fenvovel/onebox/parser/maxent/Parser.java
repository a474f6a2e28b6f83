/*
 * Turns a free-text query into scored ParsedPaths. The query is tokenized with an analyzer chosen
 * by model setting or language partition, and its top-k tag sequences come from the MaxEntParser
 * through a small cache keyed by the lowercased query. Sequences that contain UNKNOWN or a
 * rejected hyphen are dropped, and runs of equal tags are merged into single tokens. Each
 * surviving sequence becomes one path, scored differently for partition-based and setting-based
 * parsers. isPrimaryPattern lets callers test whether a path's order of tag types fits the model's
 * primary pattern, and an optional Lucene special index is opened lazily from a path set
 * beforehand.
 */
package com.fenvovel.onebox.parser.maxent;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.onebox.parser.analyzer.unified.ModelAnalyzerFactory;
import com.fenvovel.onebox.parser.config.ModelSetting.PrimaryPattern;
import com.fenvovel.onebox.parser.config.SchemaConfig;
import com.fenvovel.onebox.parser.datatypes.EntitySchema;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.patterns.SchemaUtils;
import com.fenvovel.onebox.parser.patterns.SchemaUtils.TagType;
import com.fenvovel.onebox.parser.utils.DoorVerifier;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.onebox.parser.utils.TokenUtility.TokenOffset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

import opennlp.tools.util.Sequence;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public class Parser {
    private MaxEntParser maxEntTagger;
    private ModelSetting modelSetting;

    private IndexReader speicalIndexReader;
    private IndexSearcher speicalIndexSearcher;
    /**
     * Set for the language-partition models of the contextual parser; such a parser has no
     * ModelSetting.
     */
    private Partition partition;
    private String specialIndexPath;

    /**
     * Holds at most 10 entries and evicts the least recently used. Keys are lowercased, so
     * repeating a query in different case reuses its sequences.
     */
    private ConcurrentMap<String, Sequence[]> queryCache = new ConcurrentLinkedHashMap.Builder<String, Sequence[]>()
            .maximumWeightedCapacity(10).build();

    private static final char CHAR_HYPHEN = '-';

    public void setSpecialIndexPath(String specialIndexPath)
    {
        this.specialIndexPath = specialIndexPath;
    }

    /**
     * Opens the reader once under this object's lock. If opening fails, the error is printed, the
     * field stays null and the next call tries again; the method returns null when no path was
     * set.
     */
    public synchronized IndexReader getSpeicalIndexReader()
    {
        if (this.speicalIndexReader == null && this.specialIndexPath != null)
        {
            try
            {
                speicalIndexReader = DirectoryReader.open(FSDirectory
                        .open(new File(this.specialIndexPath)));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return this.speicalIndexReader;
    }

    /**
     * Unlocked fast path; initSearcher checks again under the lock, so only one searcher is built.
     * Returns null when the reader could not be opened.
     */
    public IndexSearcher getSpeicalIndexSearcher()
    {
        if (this.speicalIndexSearcher != null)
        {
            return this.speicalIndexSearcher;
        } else
        {
            initSearcher();
            return this.speicalIndexSearcher;
        }
    }

    private synchronized void initSearcher()
    {
        if (this.speicalIndexSearcher == null)
        {
            IndexReader reader = getSpeicalIndexReader();
            if (reader == null)
            {
                return;
            }
            this.speicalIndexSearcher = new IndexSearcher(reader);

        }
    }

    public ModelSetting getModelSetting() {
        return modelSetting;
    }

    public void setModelSetting(ModelSetting modelSetting) {
        this.modelSetting = modelSetting;
    }

    /**
     * Requires modelSetting, which partition parsers do not have.
     */
    public PrimaryPattern getPrimaryPattern() {
        return this.modelSetting.getPrimaryPattern();
    }

    public MaxEntParser getMaxEntTagger() {
        return maxEntTagger;
    }

    public void setMaxEntTagger(MaxEntParser maxEntTagger) {
        this.maxEntTagger = maxEntTagger;
    }

    public String getModelName() {
        // Partition-based parsers are named by the partition's string form.
        if (partition != null) {
            return partition.toString();
        }
        return this.modelSetting.getModelName();
    }

    /**
     * Collapses the path's tokens into a list of tag types: tokens with no schema and conjunctions
     * are skipped, and consecutive equal types are merged, e.g. types [A, A, CONJ, A, B] give [A,
     * B]. Zero or one type is always accepted. Otherwise AdminFirst needs ADMIN first, and under
     * AdminLast a path whose last type is not ADMIN passes only the city-first shapes. NASequence
     * accepts everything.
     */
    public boolean isPrimaryPattern(ParsedPath parsedPath,LocationContext locationContext) {
        if (this.modelSetting.getPrimaryPattern().equals(
                PrimaryPattern.NASequence)) {
            return true;
        }
        List<TagType> patterns = new ArrayList<>();
        for (ParsedToken token : parsedPath.getParsedTokenList()) {
            EntitySchema schema = OneboxTagHelper.tag2Schema(token.getTag()
                    .name());
            if (schema == null || schema == EntitySchema.CONJ) {
                continue;
            }

            TagType tagType = SchemaUtils.getInstance().getTagType(schema);
            if (patterns.isEmpty()) {
                patterns.add(tagType);
                continue;
            }

            if (tagType.equals(patterns.get(patterns.size() - 1))) {
                continue;
            } else {
                patterns.add(tagType);
            }
        }

        if (patterns.size() <= 1) {
            return true;
        }

        if (this.modelSetting.getPrimaryPattern().equals(
                PrimaryPattern.AdminFirst)) {
            if (!patterns.get(0).equals(TagType.ADMIN)) {
                return false;
            }
        }

        if (this.modelSetting.getPrimaryPattern().equals(
                PrimaryPattern.AdminLast)
                && !patterns.get(patterns.size() - 1).equals(TagType.ADMIN)) {
            return isSupportedCityFirstPattern(parsedPath,locationContext);
        }
        return true;
    }

    /**
     * Accepts exactly three shapes: CITY BRAND, CITY STREET, and CITY STREET DOOR. For those, the
     * path passes if any country found by knowledge in the path supports city-first; when there
     * are no such countries, the request's location country decides.
     */
    private boolean isSupportedCityFirstPattern(ParsedPath parsedPath, LocationContext locationContext) {
        boolean supportedCityFirst = false;
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        if(parsedTokens.size()<2){
            return false;
        }
        if(parsedTokens.get(0).getTag()==Tag.CITY
                &&
                ((parsedTokens.size()==2
                &&(parsedTokens.get(1).getTag()==Tag.BRAND || parsedTokens.get(1).getTag()==Tag.STREET))
                || (parsedTokens.size()==3
                    &&parsedTokens.get(1).getTag()==Tag.STREET
                    &&parsedTokens.get(2).getTag()==Tag.DOOR)
                )){
            supportedCityFirst = true;
        }
        if(!supportedCityFirst){
            return false;
        }

        List<ACCountry> containedCountries = parsedPath.getCountryFromKnowledge();
        if(CollectionUtils.isNotEmpty(containedCountries)){
            for(ACCountry country : containedCountries){
                if(ModelSetting.isSupportCityFirst(country)){
                    return true;
                }
            }
            return false;
        }else{
            return ModelSetting.isSupportCityFirst(locationContext.getAcCountry());
        }

    }


    /**
     * Tokenizing happens before the tagger check, so a parser whose model files were missing
     * returns an empty list rather than throwing.
     */
    public List<ParsedPath> parse(String query) throws SearchFlowException {
        List<ParsedPath> result = new ArrayList<>();
        List<TokenOffset> offsets = null;
        if (partition != null) {
            // partition models tokenize with the language's "model" analyzer
            String analyzerName = "model";
            offsets = TokenUtility.getTokenOffsetList(analyzerName, query,
                    ModelAnalyzerFactory.getAnalyzer(analyzerName, partition.getLang()));
        } else {
            offsets = TokenUtility.getTokenOffsetList(
                    SchemaConfig.getInstance().getFiledNameByModel(
                            this.modelSetting.getModelName()), query,
                    SchemaConfig.getInstance().getAnalyzer());
        }

        if (maxEntTagger == null) {
            return result;
        }

        Sequence[] seqs = null;
        // Only the sequences are cached; offsets are recomputed on every call from the actual
        // query, so cached tags are applied to this query's tokens.
        String matchKey = StringUtils.lowerCase(query);
        seqs = queryCache.get(matchKey);
        if (seqs == null) {
            seqs = maxEntTagger.parseTopK(getTokens(offsets));
            queryCache.put(matchKey, seqs);
        }

        if (seqs != null && seqs.length != 0) {
            for (Sequence seq : seqs) {
                List<ParsedToken> tokens = getParsedTokens(query, offsets, seq);

                // Sequences rejected by getParsedTokens come back empty and are dropped, so the
                // result can hold fewer paths than there were candidates.
                if (!CollectionUtils.isEmpty(tokens)) {
                    ParsedPath path = partition != null
                            ? createPathByLang(tokens, seq.getScore(), maxEntTagger.getCountryList())
                            : createPath(tokens, this.getModelName(),
                            seq.getScore(),maxEntTagger.getCountryList());
                    result.add(path);
                }
            }
        } else {

            // A missing or empty set of sequences is only logged to standard output; the caller
            // receives an empty list.
            StringBuilder sb = new StringBuilder();
            sb.append("NLP_ERR: null result from nlp,time:")
                    .append(new Date()).append(";query:").append(query);
            sb.append(";modelName:" + this.getModelName());
            System.out.println(sb);
        }
        return result;
    }

    /**
     * tags[i] belongs to offsets[i]. A token is kept only if its end offset passes the previous
     * kept end, e.g. offsets (0,5),(0,3),(6,9) keep the first and the third. Any UNKNOWN tag, or
     * no offsets, yields an empty list.
     */
    private List<ParsedToken> getParsedTokens(String query,
                                              List<TokenOffset> offsets, Sequence sequence) {
        List<ParsedToken> tokens = new ArrayList<>();
        String[] tags = createTags(sequence);

        if (parseFailed(tags) || CollectionUtils.isEmpty(offsets)) {
            return tokens;
        }

        List<TokenOffset> resTo = new ArrayList<>();

        int offEndBefore = -1;
        for (int i = 0; i < offsets.size(); i++) {
            TokenOffset to = offsets.get(i);

            // Skip tokens overlapping an already taken one
            if (to.getEndOff() > offEndBefore) {
                offEndBefore = to.getEndOff();
                ParsedToken pt = new ParsedToken();
                pt.setTag(tags[i]);
                pt.setExactMatch(sequence.getIsWordExactMatchList().get(i));
                pt.setToken(query.substring(to.getStartOff(), to.getEndOff())
                        .toLowerCase(Locale.ROOT));
                resTo.add(to);
                tokens.add(pt);
            }
        }

        // A rejected hyphen discards the whole sequence, not only the affected tokens.
        if (isInvalidHyphen(query, offsets, tags)) {
            return Collections.emptyList();
        }
        return mergeAdjacentTags(tokens, resTo, query);
    }

    /**
     * Rejects a sequence where a BRAND token is followed by a STREET token, or a STREET by a DOOR,
     * and '-' is the very next character after the first token, e.g. "acme-main" tagged BRAND
     * STREET.
     */
    private boolean isInvalidHyphen(String query,
                                    List<TokenOffset> tokenOffsets, String[] tags) {
        for (int i = 0; i + 1 < tags.length; i++) {
            if (tags[i].equals(Tag.BRAND.name())
                    && tags[i + 1].equals(Tag.STREET.name())) {
                if (query.charAt(tokenOffsets.get(i).getEndOff()) == CHAR_HYPHEN) {
                    return true;
                }
            }
            if (tags[i].equals(Tag.STREET.name())
                    && tags[i + 1].equals(Tag.DOOR.name())) {
                if (query.charAt(tokenOffsets.get(i).getEndOff()) == CHAR_HYPHEN) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Consecutive tokens with the same tag become one token spanning from the first token's start
     * to the last token's end in the query, keeping the query's case and separators, e.g. STREET
     * (0,4) "Main" and STREET (5,7) "St" become "Main St". The merged token is exact only if every
     * part was. DOOR tokens that match a door format for the model's countries are marked exact
     * before merging.
     */
    private List<ParsedToken> mergeAdjacentTags(List<ParsedToken> tokenList,
                                                List<TokenOffset> resTo, String query) {
        List<ParsedToken> newList = new ArrayList<>();
        String lastTag = "";

        int startPos = -1;
        for (int i = 0; i < tokenList.size(); i++) {
            ParsedToken pt = tokenList.get(i);
            if (pt.getTag().equals(Tag.DOOR)) {
                if (isDoorFormat(pt.getToken())) {
                    pt.setExactMatch(true);
                }
            }
            TokenOffset to = resTo.get(i);

            if (!pt.getTag().name().equals(lastTag)) {
                // Replaces the lowercased text set in getParsedTokens with the query's original
                // casing.
                pt.setToken(query.substring(to.getStartOff(), to.getEndOff()));
                newList.add(pt);
                startPos = to.getStartOff();
                lastTag = pt.getTag().name();
            } else {
                ParsedToken lastToken = newList.get(newList.size() - 1);
                lastToken.setToken(query.substring(startPos,
                        to.getEndOff()));
                lastToken.setExactMatch(lastToken.isExactMatch() && pt.isExactMatch());
            }
        }

        return newList;
    }

    private boolean isDoorFormat(String s) {
        return DoorVerifier.match(maxEntTagger.getCountryList(), s);
    }

    /**
     * Returns the analyzer's token texts in offset order for the tagger; no offsets give an empty
     * array.
     */
    private String[] getTokens(List<TokenOffset> offsets) {
        if (offsets == null || offsets.isEmpty()) {
            return new String[0];
        }
        String[] doortokens = new String[offsets.size()];
        for (int i = 0; i < doortokens.length; i++) {
            doortokens[i] = offsets.get(i).getToken();
        }
        return doortokens;
    }

    private String[] createTags(Sequence seq) {
        if (seq == null) {
            return new String[0];
        }
        return seq.getOutcomes().toArray(
                new String[seq.getOutcomes().size()]);
    }

    /**
     * Partition paths store exp(score) as model score, e.g. -0.5 gives about 0.61.
     */
    private ParsedPath createPathByLang(List<ParsedToken> tokens, double score, List<ACCountry> countryList) {
        ParsedPath parsedPath = new ParsedPath("maxent");
        parsedPath.setParsedTokenList(tokens);
        parsedPath.setModelName(getModelName());
        parsedPath.setPartitions(Arrays.asList(partition));
        parsedPath.setParsers(Arrays.asList(this));
        parsedPath.setModelScore(Math.exp(score));
        parsedPath.setCountriesFromModel(countryList);
        return parsedPath;
    }

    private ParsedPath createPath(List<ParsedToken> tokens, String modelName,
            double score, List<ACCountry> countryList) {
        ParsedPath path = new ParsedPath("maxent");
        path.setParsedTokenList(tokens);
        path.setModelName(modelName);
        // Negates the sequence score, e.g. -2.3 is stored as 2.3, and uses the same value as the
        // model score and in the score log under "Parser".
        path.setScore(score * -1);
        path.setModelScore(path.getScore());
        path.getScoreLog().assign(this.getClass().getSimpleName(), score * -1);
        path.setCountriesFromModel(countryList);
        return path;
    }

    private boolean parseFailed(String[] tags) {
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

    /**
     * A set partition switches tokenizing, naming and path scoring to the partition branches.
     */
    public void setPartition(Partition partition) {
        this.partition = partition;
    }
}

/*
 * Turns a free-text address query into sorted candidate tag patterns using dictionary lookups.
 * identifySearchTermRole tokenizes the query and asks roleIdentifier which roles each token or
 * multi-token gram can play; a last token that is still being typed gets prefix roles instead.
 * lightWeightedTagging expands those terms into candidates, boosts them by exact dictionary
 * matches, sorts them and validates the best ones until enough pass. parse runs this once, and may
 * run it again after adding other-region index areas to the context. parse also mutates the shared
 * QueryIdentifierContext (tag query, ftag, index areas) and stores non-empty results in a static
 * cache that getCacheResult reads back with the same key.
 */
package com.fenvovel.query.knowledge.cqu;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.tokenizers.PuncTokenizer;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.api.AddrSearchKey;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.QueryParserHelper;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;

public class DictBasedQueryParser
{
    /**
     * Static, so one cache is shared by every parser instance. The capacity of 100 bounds total
     * entry weight, and entries past that are evicted. Written only by parse and read only by
     * getCacheResult, both keyed through createAddrSearchKey with limit 0 and
     * MultiboxAdminType.Unknown.
     */
    private static Map<String, DictBasedQueryUnderstanding> queryUnderstandingCache = new ConcurrentLinkedHashMap.Builder<String, DictBasedQueryUnderstanding>().maximumWeightedCapacity(100).build();

    /**
     * lightWeightedTagging checks at most this many top-sorted candidates against the dictionary.
     */
    private static final int FIRST_TIER_VALIDATE_SIZE = 10;
    /**
     * This and the next two constants are thresholds in hasEnoughTaggingResult; they count
     * validated candidates, not terms.
     */
    private static final int FIRST_TIER_ENOUGH_VALIDATED_SIZE = 3;
    private static final int SIMPLE_FIRST_TIER_ENOUGH_VALIDATED_SIZE = 4;
    private static final int SECOND_TIER_ENOUGH_VALIDATED_SIZE = 2;

    /**
     * Read once when the class loads and passed to SearchCandidateExpander.setMaxExpansion on
     * every tagging pass.
     */
    private static final int MAX_EXPANSION = KnowledgeConfig.getDicBasedParseMaxExpansion();

    // the entire query is also checked as a single tag of these types when it is long enough
    private static final int EXACT_ENTIRE_QUERY_IDENTIFY_MIN_LENGTH = 4;
    /**
     * The prefix check also requires more than one term, so a single-term query is never matched
     * as a prefix of an entire tag.
     */
    private static final int PREFIX_ENTIRE_QUERY_IDENTIFY_MIN_LENGTH = 5;
    private static final List<Tag.TagType> ENTIRE_TAGTYPE_LIST = Arrays.asList(new Tag.TagType[]{
            Tag.TagType.STREET, Tag.TagType.BRAND, Tag.TagType.CITY,
            Tag.TagType.LOCALITY, Tag.TagType.COUNTY,
            Tag.TagType.NEIGHBOURHOOD
    });

    /**
     * Built per parser instance from the admin, POI and category searchers, and reused for every
     * term lookup made by this instance.
     */
    private UnifiedSearchTermRoleIdentifier roleIdentifier = new UnifiedSearchTermRoleIdentifier(SearcherFactory.getAdminSearcher().getIndexSearcher(), SearcherFactory.getPoiSearcher(), SearcherFactory.getCategorySearcher().getSearcher());

    /**
     * Public, static and assigned in the static block below, so identifySearchTermRole depends on
     * class initialization having completed.
     */
    public static Analyzer analyzer = null;

    static {
        analyzer = new Analyzer() {
            @Override
            protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
                // Tokens carry start and end offsets, which identifySearchTermRole copies into
                // each UnifiedSearchTerm.
                PuncTokenizer tokenizer = new PuncTokenizer(Version.LUCENE_45, reader);
                return new TokenStreamComponents(tokenizer, AnalyzerUtil.getICUNormalizer2Filter(tokenizer));
            }
        };
    }


    /**
     * Returns the role-tagged terms in query order, with PREPOSITION terms left out. Every token
     * except a still-typed last token goes through identifyRoleByLookup, which may cover several
     * tokens at once. The loop index then advances by that term's gram, so the tokens it covers
     * are never looked up again. The loop ends only if each gram is at least 1. Also called from
     * parse and getMutipleBoxUnifiedSearchTerms after they change the context, so results depend
     * on its current index areas and token tag type candidates.
     */
    public List<UnifiedSearchTerm> identifySearchTermRole(String query, ACCountry currentCountry,
            QueryIdentifierContext context, QueryIdentifierPolicy policy) throws IOException
    {
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens("fake", query, analyzer);
        List<UnifiedSearchTerm> terms = new ArrayList<UnifiedSearchTerm>();
        // The query counts as complete unless prefix mode is on and isLastTokenFinished reports
        // the last token as unfinished. With prefix mode off, no token is ever treated as a
        // prefix.
        boolean isComplete = (context.isPrefixEnabled() && !QueryParserHelper.isLastTokenFinished(query)) ? false : true;
        // The full token list is shared with each lookup so that a term starting at i can be
        // matched against following tokens as one gram.
        ExtendAdminCandidateGenerator.TermContext termContext = new ExtendAdminCandidateGenerator.TermContext();
        termContext.tokens = tokens;
        // the index advances by the gram of each identified term
        for (int i = 0; i < tokens.size(); )
        {
            // Default single-token term (gram 1). It is kept as is only on the short-last-token
            // paths; the other paths replace it with the lookup result.
            UnifiedSearchTerm term = new UnifiedSearchTerm(query, tokens.get(i).term, i, 1, tokens.get(i).start, tokens.get(i).end);
            // Paired with the pop after the index advance, so each term's timing covers its lookup
            // and prefix tagging.
            STimer.push("RoleIdentify-" + term.getTerm());

            // Prefix handling applies only to the last token, only when the query is incomplete,
            // and only when the cursor is in this box. Since && binds tighter than ||, the next
            // test passes for a last token of 3+ characters in a multi-token query or 4+
            // characters in any query. A 2-character last token of a 2-token query fails it and
            // gets only UNKNOWN. A 2-character sole token gets BRAND, STREET and, if not numeric,
            // CITY prefixes without any lookup.
            if (i >= tokens.size() - 1 && !isComplete && DictBasedQueryDetectUtil.isCursorInCurrentBox(context))
            {
                // for last token, Brand, City, Street, State will consider as prefix
                if (term.getTerm().length() >= 3 && tokens.size() >= 2 || term.getTerm().length() >= 4)
                {
                    // we need consider the token may be complete as well
                    term = roleIdentifier.identifyRoleByLookup(query, i, termContext, context, currentCountry, policy);
                    // the last token may also be a prefix of an admin name
                    for (Tag.TagType adminTagType : Arrays.asList(Tag.TagType.CITY,
                            Tag.TagType.COUNTY, Tag.TagType.LOCALITY, Tag.TagType.STATE))
                        if (roleIdentifier.toIdentifyRole(adminTagType, context) &&
                                !UnifiedSearchTermHelper.containsType(term, adminTagType) && roleIdentifier.isAdminGramPrefixToken(term, adminTagType))
                            term.addPrefixTagType(adminTagType);
                    // A brand prefix is added only if the lookup did not already tag BRAND and the
                    // term is not rejected as an invalid place prefix.
                    if (roleIdentifier.toIdentifyRole(Tag.TagType.BRAND, context) && !UnifiedSearchTermHelper.containsType(term, Tag.TagType.BRAND) && !roleIdentifier.isInvalidPlacePrefixToken(term))
                        term.addPrefixTagType(Tag.TagType.BRAND);
                    // A street prefix is not added when the term already reads as a street, a
                    // direction or a street type.
                    if (roleIdentifier.toIdentifyRole(Tag.TagType.STREET, context) && !UnifiedSearchTermHelper.containsType(term, Tag.TagType.STREET) && !UnifiedSearchTermHelper.containsType(term, Tag.TagType.DIRECTION)
                            && !UnifiedSearchTermHelper.containsType(term, Tag.TagType.STREETTYPE))
                        term.addPrefixTagType(Tag.TagType.STREET);
                }
                else if (tokens.size() == 1)
                {
                    // The single short token keeps its default constructor tags, because
                    // identifyRoleByLookup is not called on this path.
                    if (roleIdentifier.toIdentifyRole(Tag.TagType.BRAND, context))
                        term.addPrefixTagType(Tag.TagType.BRAND);
                    if (roleIdentifier.toIdentifyRole(Tag.TagType.STREET, context))
                        term.addPrefixTagType(Tag.TagType.STREET);
                    // A token such as "123" passes isNumericSpace, so it gets no CITY prefix but
                    // can still get BRAND and STREET.
                    if (roleIdentifier.toIdentifyRole(Tag.TagType.CITY, context) && !StringUtils.isNumericSpace(term.getTerm()))
                        term.addPrefixTagType(Tag.TagType.CITY);
                }
                else
                {
                    // A short last token after other tokens is too ambiguous for specific prefix
                    // types, so it only gets UNKNOWN.
                    term.addPrefixTagType(Tag.TagType.UNKNOWN);
                }

                // Runs after every prefix branch above. A postal code prefix needs 2+ characters,
                // a possible-zip shape and a zip-prefix match, and is skipped if POSTALCODE was
                // already found.
                if (roleIdentifier.toIdentifyRole(Tag.TagType.POSTALCODE, context) && !UnifiedSearchTermHelper.containsType(term, Tag.TagType.POSTALCODE) && term.getTerm().length() >= 2)
                {
                    if (UnifiedSearchTermRoleIdentifier.isPossibleZip(term.getTerm()) && roleIdentifier.isZipPrefixToken(term))
                    {
                        term.addPrefixTagType(Tag.TagType.POSTALCODE);
                    }
                }


                if (roleIdentifier.toIdentifyRole(Tag.TagType.DOOR, context))
                {
                    // A loose door number gets full DOOR confidence (1.0) even though the token is
                    // still a prefix.
                    if (UnifiedSearchTermRoleIdentifier.isLooseDoorNumber(currentCountry, term.getTerm()))
                        term.addTagConfidence(new TagConfidence(Tag.TagType.DOOR, 1.0));
                }
                if (roleIdentifier.toIdentifyRole(Tag.TagType.STATE, context) && term.getTerm().length() >= 2)
                {
                    // Exact state matching still runs on the prefix token, so a fully typed state
                    // can be tagged before the user finishes.
                    roleIdentifier.checkExactState(term);
                }

                if (roleIdentifier.toIdentifyRole(Tag.TagType.STREET, context))
                {
                    // A 2-character last token after other tokens is also checked as a direction
                    // and a street type.
                    if (term.getTerm().length() == 2 && tokens.size() >= 2)
                    {
                        roleIdentifier.identifyDirection(term, currentCountry, context);
                        roleIdentifier.identifyStreetType(term, currentCountry, context);
                    }
                }

                // Set last so the prefix flag applies whichever branch above ran.
                term.setPrefix(true);
            }
            else
            {
                // Complete tokens and non-last tokens go straight to the lookup, and the result
                // may span several tokens.
                term = roleIdentifier.identifyRoleByLookup(query, i, termContext, context, currentCountry, policy);
            }
            // we ignore all the PREPOSITION terms
            if (!UnifiedSearchTermHelper.containsType(term, Tag.TagType.PREPOSITION))
                terms.add(term);
            // Advances even for dropped PREPOSITION terms, so their tokens are consumed rather
            // than looked up again.
            i += term.getGram();
            STimer.pop();
        }

        STimer.push("bigram boost");
        // Receives the list with preposition terms already removed.
        TagConfidenceEnhencement.bigramEnhencement(terms, context);
        STimer.pop();

        return terms;
    }

    /**
     * Builds the query understanding for context.getQuery(). It first stores the parsed TagQuery
     * (and ftag) on the context, and lightWeightedTagging relies on that TagQuery. No-separator
     * input is handed to NoSeperatorDictBasedQueryUnderstanding and neither tagged nor cached
     * here. An IOException from tagging is rethrown as RuntimeException, and the finally block
     * pops the timer pushed inside the try.
     */
    public DictBasedQueryUnderstanding parse(QueryIdentifierContext context)
    {
        TagQuery tagQuery = new TagQuery(context.getQuery());
        context.setTagQuery(tagQuery);
        if (tagQuery.getFtag() != null)
            context.setFtag(tagQuery.getFtag());

        if (UnifiedSearchTermRoleIdentifier.isNoSeperatorInput(context))
            return new NoSeperatorDictBasedQueryUnderstanding(roleIdentifier).parse(context);

        DictBasedQueryUnderstanding qu = new DictBasedQueryUnderstanding();
        try
        {
            STimer.push("dict based query understanding");
            DictBasedTaggingResult result = lightWeightedTagging(context);
            
            // The first-pass terms; this is replaced if a second, other-region pass runs.
            qu.setExtendSearchTermList(result.getExtendSearchTermList());
            List<UnifiedSearchTermCandidate> candidates = new ArrayList<UnifiedSearchTermCandidate>();
            candidates.addAll(result.getTaggingCandidates());

            // check if we need find other region in the query
            if (shouldExpandSearchRegion(result, context))
            {
                // Expansion runs only when shouldExpandSearchRegion finds admin terms but no admin
                // or street candidate, and either no candidates with a door-street-admin term set
                // or no local brand candidate.
                STimer.push("try other region");
                QueryLocationIdentifyResult locationIdentifyResult = QueryLocationIdentifier.identifyQueryLocation(context.getQuery(), qu.getExtendSearchTermList(), context);
                STimer.pop();
                if (CollectionUtils.isNotEmpty(locationIdentifyResult.getIdentifiedLocationList()))
                {
                    // Only located areas with a non-null index area are added.
                    List locationArea = new ArrayList();
                    for (IdentifiedLocation identifiedLocation : locationIdentifyResult.getIdentifiedLocationList())
                    {
                        if (identifiedLocation.getIndexArea() != null)
                            locationArea.add(identifiedLocation.getIndexArea());
                    }
                    // Must happen before the re-identification below, which reads the index areas
                    // through the context.
                    context.getIndexAreaList().addAll(locationArea);

                    // re-identify the terms with the added index areas and re-try tagging
                    List<UnifiedSearchTerm> notSpellChecktermUseForSpelling = identifySearchTermRole(context.getQuery(), context.getCurrentCountry(), context, QueryIdentifierPolicy.NOT_SPELL_CHECK);
                    // The understanding keeps the re-identified terms, with brands intact, rather
                    // than the brand-stripped copies used for lookup.
                    qu.setExtendSearchTermList(notSpellChecktermUseForSpelling);
                    List<UnifiedSearchTerm> spellChecktermUseForLookUp = new ArrayList<UnifiedSearchTerm>();

                    for (UnifiedSearchTerm term : notSpellChecktermUseForSpelling)
                    {
                        // Tags are edited on a copied term and a new ArrayList, so the terms kept
                        // in the understanding are not changed by removing BRAND.
                        UnifiedSearchTerm spellCheckUsingTerm = new UnifiedSearchTerm(term);
                        // should remove the Brand Tag, or will again identify brand
                        List<TagConfidence> supportedTagList = new ArrayList<TagConfidence>(spellCheckUsingTerm.getTagConfidenceList());
                        for (Iterator<TagConfidence> it = supportedTagList.iterator(); it.hasNext(); )
                        {
                            TagConfidence conf = it.next();
                            if (conf.getTagType().equals(Tag.TagType.BRAND))
                            {
                                it.remove();
                                break;
                            }
                        }

                        spellCheckUsingTerm.setTagConfidenceList(supportedTagList);
                        spellChecktermUseForLookUp.add(spellCheckUsingTerm);
                    }
                    // The second pass's candidates are appended to the first pass's, and both sets
                    // are sorted together below.
                    DictBasedTaggingResult otherRegionResult = lightWeightedTagging(context, spellChecktermUseForLookUp);
                    candidates.addAll(otherRegionResult.getTaggingCandidates());
                }
            }

            // Re-sorted because the candidates from the two passes were concatenated without
            // merging their order.
            Collections.sort(candidates, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            qu.setCandidateList(candidates);
            STimer.verbose("dict based candidates", candidates.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            STimer.pop();
        }
        // Only non-empty results are cached.
        if (CollectionUtils.isNotEmpty(qu.getCandidateList()))
        {
            // Uses the same key shape as getCacheResult (limit 0, Unknown admin type), so cached
            // entries can be found. Requires context.getLocation() to be non-null.
            AddrSearchKey key = createAddrSearchKey(context.getQuery(), new GeoPoint(context.getLocation().getLatitude(), context.getLocation().getLongitude()), 0, MultiboxAdminType.Unknown);
            queryUnderstandingCache.put(key.getKey(), qu);
        }
        return qu;
    }

    /**
     * True when any term has an admin role, ignoring terms tagged STREETTYPE or carrying an
     * ambiguous type. An empty list gives false.
     */
    private boolean hasAdminTerm(List<UnifiedSearchTerm> candidate)
    {
        boolean hasAdminRole = false;
        for (UnifiedSearchTerm term : candidate)
        {
            if (UnifiedSearchTermHelper.containsType(term, Tag.TagType.STREETTYPE) || UnifiedSearchTermHelper.containsAmbiguousType(term))
                continue;
            // check if candidate has admin tag
            if (term.hasAdminRole())
            {
                hasAdminRole = true;
                break;
            }
        }
        return hasAdminRole;
    }

    /**
     * Returns false at once if there is no admin term, or if any candidate is all-admin or a
     * non-brand street pattern. Trace with admin terms, no candidates, no door-street-admin terms
     * and brand checking on: the first two tests fail, and hasGoodBrandCandidate on an empty list
     * returns false, so the result is true.
     */
    private boolean shouldExpandSearchRegion(DictBasedTaggingResult result, QueryIdentifierContext context)
    {
        boolean hasAdminRole = hasAdminTerm(result.getExtendSearchTermList());
        boolean hasAdminBasedCandidate = hasAdminCandidate(result.getTaggingCandidates());
        boolean hasStreetBasedCandidate = hasStreetCandidate(result.getTaggingCandidates());

        // also worthy to consider street based candidate as well, queries like "bay area" "galvez rotonda dr" etc.
        if (!hasAdminRole || hasAdminBasedCandidate || hasStreetBasedCandidate)
        {
            return false;
        }
        if (CollectionUtils.isEmpty(result.getTaggingCandidates()) && isGoodStreetCandidate(result.getExtendSearchTermList()))
            return true;

        if (KnowledgeHelper.checkGoodBrandCandidate() && !hasGoodBrandCandidate(result.getTaggingCandidates(), context))
            return true;
        return false;
    }

    /*
    A good street candidate, need satisfy following requirements:
    1./ contain three role tags, door & street & admin
    2./ do not need consider street type and street direction
     */
    private boolean isGoodStreetCandidate(List<UnifiedSearchTerm> terms)
    {

        boolean hasDoorTag = false, hasStreetTag = false, hasAdminTag = false;
        for (UnifiedSearchTerm term : terms)
        {
            if (!UnifiedSearchTermHelper.containsType(term, Tag.TagType.STREETTYPE) && !UnifiedSearchTermHelper.containsAmbiguousType(term) && term.hasAdminRole())
                hasAdminTag = true;

            if (UnifiedSearchTermHelper.containsType(term, Tag.TagType.DOOR))
                hasDoorTag = true;
            else if (UnifiedSearchTermHelper.containsType(term, Tag.TagType.STREET))
                hasStreetTag = true;
        }

        return hasDoorTag && hasStreetTag && hasAdminTag;
    }

    /*
    if there are street based candidate, we will not expand search region
     */
    private boolean hasStreetCandidate(List<UnifiedSearchTermCandidate> candiates)
    {
        for (UnifiedSearchTermCandidate candidate : candiates)
        {
            // makesure not because of brand, otherwise it's not street pattern
            boolean hasBrandTag = false;
            for (Tag tag : candidate.getTagList())
            {
                if (tag.getType() == Tag.TagType.BRAND)
                {
                    hasBrandTag = true;
                    break;
                }
            }
            if (hasBrandTag)
                continue;
            // non brand candidate
            boolean hasStreeTag = false;
            for (Tag tag : candidate.getTagList())
            {
                if (tag.getType() == Tag.TagType.STREETTYPE || tag.getType() == Tag.TagType.STREET)
                {
                    hasStreeTag = true;
                    break;
                }
            }
            if (hasStreeTag)
                return true;
        }
        return false;
    }

    /**
     * True when some candidate has only admin tags. A candidate with no tags also counts, because
     * allTagIsAdmin starts true.
     */
    private boolean hasAdminCandidate(List<UnifiedSearchTermCandidate> candidates)
    {

        for (UnifiedSearchTermCandidate candidate : candidates)
        {
            boolean allTagIsAdmin = true;
            for (Tag tag : candidate.getTagList())
            {
                if (!tag.getType().isAdmin())
                {
                    allTagIsAdmin = false;
                    break;
                }
            }
            if (allTagIsAdmin)
                return true;
        }

        return false;
    }

    /**
     * For each BRAND tag it runs PlaceTaggingValidator.checkTagCandidateStatus on the candidate
     * before reading its local type, so the status check must stay first. Returns true on the
     * first candidate whose local type is LOCAL or CURRENT_COUNTRY.
     */
    private boolean hasGoodBrandCandidate(List<UnifiedSearchTermCandidate> candidates, QueryIdentifierContext context)
    {
        for (UnifiedSearchTermCandidate candidate : candidates)
        {
            for (Tag tag : candidate.getTagList())
            {
                if (tag.getType() == Tag.TagType.BRAND)
                {
                    PlaceTaggingValidator.checkTagCandidateStatus(candidate, context);
                    if (candidate.getLocalType() == LocalType.CURRENT_COUNTRY || candidate.getLocalType() == LocalType.LOCAL)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs context.getTagQuery() already set, as parse does. A onebox query is tagged as one
     * string; otherwise each tagged box is tagged separately and the terms are concatenated.
     */
    public DictBasedTaggingResult lightWeightedTagging(QueryIdentifierContext context) throws IOException
    {

        STimer.push("identify search term role");
        List<UnifiedSearchTerm> terms = null;
        if (context.getTagQuery().isOneboxQuery())
        {
            terms = identifySearchTermRole(context.getQuery(), context.getCurrentCountry(), context, QueryIdentifierPolicy.NOT_SPELL_CHECK);
        }
        else 
        {
            terms = getMutipleBoxUnifiedSearchTerms(context);
          
        }
        STimer.pop();
        return lightWeightedTagging(context, terms);
    }

    /**
     * For each tag pair except FTAG, this temporarily swaps the box value into context.query and
     * sets that box's tag types as token tag type candidates, then identifies terms. Each box is
     * tokenized on its own, so term indices and offsets are relative to that box's value. Only the
     * query is restored at the end; the token tag type candidates stay as set for the last pair
     * processed.
     */
    public  List<UnifiedSearchTerm> getMutipleBoxUnifiedSearchTerms(QueryIdentifierContext context) throws IOException
    {
        List<UnifiedSearchTerm> terms  = new ArrayList<UnifiedSearchTerm>();
        String originalQuery = context.getQuery();
        
        for(Map.Entry<com.fenvovel.onboard.commons.tag.Tag , String> tagQuery : context.getTagQuery().getTagPairs().entrySet())
        {
            if( tagQuery.getKey() == com.fenvovel.onboard.commons.tag.Tag.FTAG )
                continue;
            
            List<TagType>  tagTypeCandidates = TagConverter.convertToMutipleKnowledgeTags(tagQuery.getKey());
            
            context.setQuery(tagQuery.getValue());
            context.setTokenTagTypeCandidateList(tagTypeCandidates);
            terms.addAll(identifySearchTermRole(context.getQuery(), context.getCurrentCountry(), context, QueryIdentifierPolicy.NOT_SPELL_CHECK));
           
        }
        context.setQuery(originalQuery);
        return terms;
    }

    /**
     * Expands terms into candidates without match validation, capped at MAX_EXPANSION, and adds an
     * exact boost to each candidate. It then sorts them, adds any entire-query candidates, and
     * validates up to FIRST_TIER_VALIDATE_SIZE of the top ones with DictMatchHelper.hasMatch. It
     * stops as soon as hasEnoughTaggingResult is satisfied. The returned result holds the given
     * terms and only the candidates that were accepted.
     */
    public DictBasedTaggingResult lightWeightedTagging(QueryIdentifierContext context, List<UnifiedSearchTerm> terms) throws IOException
    {
        SearchCandidateExpander taggingCandidateExpander = new SearchCandidateExpander(context.getQuery(), terms, context);
        taggingCandidateExpander.setValidateMatch(false);
        taggingCandidateExpander.setMaxExpansion(MAX_EXPANSION);
        // all candidate are valid, but only need guarantee top sorted candidates are valid
        List<UnifiedSearchTermCandidate> candidates = taggingCandidateExpander.expandCandidate();

        // cache the exactBoost value for better performance to avoid duplicate index reading through
        // multiple searchTerm
        Map<Tag, Boolean> exactBoostCache = new HashMap<Tag, Boolean>();
        for (UnifiedSearchTermCandidate candidate : candidates)
        {
            exactCandidateBoost(candidate, context, exactBoostCache);
        }

        Collections.sort(candidates, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
        DictBasedTaggingResult result = new DictBasedTaggingResult();
        result.setExtendSearchTermList(terms);

        // identify enire query only for oneBox query
        if( context.getTagQuery().isOneboxQuery())
        {
            // Entire-query candidates are in the result before the loop, which passes the result
            // to both isSkipCandidate and hasEnoughTaggingResult.
            identifyEntireQuery(result, context);
        }
        
        // Declared outside the loop so its final value can be passed to logCandidates as the
        // validation cut-off.
        int i = 0;
        for (; i < Math.min(FIRST_TIER_VALIDATE_SIZE, candidates.size()); i++)
        {
            UnifiedSearchTermCandidate candidate = candidates.get(i);
            if (UnifiedCandidatePatternHelper.isSkipCandidate(result, candidate))
            {
                if (context.isDebug())
                    STimer.verbose("skipped", candidate.toString());
                continue;
            }

            STimer.push("check match: " + candidate.toString());
            if (DictMatchHelper.hasMatch(candidate.getSearchTermList(), context))
            {
                if (context.isDebug())
                    STimer.verbose("added", candidate.toString());
                result.addGoodCandidate(candidate);
            }
            STimer.pop();
            // Reached only for candidates that were not skipped, so skipped candidates never
            // trigger an early stop.
            if (hasEnoughTaggingResult(result, terms))
                break;
        }
        if (context.isDebug())
            logCandidates(i, candidates, terms);
        return result;
    }

    /**
     * Debug output: candidates at index up to i are labelled validated and the rest unvalidated,
     * followed by each term with its tag confidences.
     */
    private void logCandidates(int i, List<UnifiedSearchTermCandidate> candidates, List<UnifiedSearchTerm> terms)
    {
        if (CollectionUtils.isEmpty(candidates))
            return;
        STimer.verbose("candidate count: ", candidates.size());
        for (int j = 0; j < candidates.size(); j++)
        {
            if (j <= i)
                STimer.verbose("validated" + j + ": ", candidates.get(j).toString());
            else
                STimer.verbose("unvalidated" + j + ": ", candidates.get(j).toString());
        }
        if (CollectionUtils.isEmpty(terms))
            return;
        STimer.verbose("term count", terms.size());
        for (int j = 0; j < terms.size(); j++)
        {
            UnifiedSearchTerm term = terms.get(j);
            STimer.verbose("term" + j + ": ", buildTermString(term));
        }
    }

    /**
     * Returns an empty string for a null term; otherwise the term text followed by each
     * TagConfidence.
     */
    private String buildTermString(UnifiedSearchTerm term)
    {
        StringBuilder s = new StringBuilder();
        if (term == null)
            return s.toString();
        s.append("term=").append(term.getTerm());
        if (CollectionUtils.isNotEmpty(term.getTagConfidenceList()))
        {
            for (TagConfidence conf : term.getTagConfidenceList())
            {
                s.append(", ").append(conf.toString());
            }
        }
        return s.toString();
    }

    /**
     * Adds an ExactBoostScore equal to the share of the candidate's merged, tested tags that
     * exactly match the dictionary. Results are memoized in exactBoostCache across candidates of
     * one tagging pass.
     */
    private void exactCandidateBoost(UnifiedSearchTermCandidate candidate, QueryIdentifierContext context, Map<Tag, Boolean> exactBoostCache) throws IOException
    {


        // Tag types whose names are checked for an exact dictionary match; other types are counted
        // only if already in the cache.
        List<TagType> exactTestingTypes = Arrays.asList(
                new TagType[] { TagType.STREET, TagType.BRAND,
                TagType.LOCALITY, TagType.CITY, TagType.COUNTY,
                TagType.STATE, TagType.POSTALCODE,
                TagType.NEIGHBOURHOOD }
        );
        // we should merge same role tags here, otherwise the same low-score tag with higher score tag
        // within same candicate, and at last we calculate 0 score
        Map<Tag, Boolean> tagMatch = new LinkedHashMap<Tag, Boolean>();
        List<Tag> mergedTags = TagHelper.mergeSameRole(candidate.getTagList());
        // Only tag types in exactTestingTypes, or a TOPCITY tag equal to a cached CITY tag, enter
        // tagMatch. Door and other types therefore do not dilute the exact score. The cache only
        // ever holds tested types.
        for (Tag tag : mergedTags)
        {
            Boolean boost = exactBoostCache.get(tag);
            if (boost != null)
            {
                tagMatch.put(tag, boost);
            }
            else if (exactTestingTypes.contains(tag.getType()))
            {
                // Looked up by type and name, then cached for later candidates in this pass,
                // including a false result.
                boost = DictBasedQueryIdentifier.getInstance().isExactMatch(tag.getType(), tag.getName(), context);
                exactBoostCache.put(tag, boost);
                tagMatch.put(tag, boost);
            }
        }
        // Three tested tags with two exact matches give 2/3, about 0.667. A candidate with no
        // tested tags gets 0.
        double exactScore = calculateExactBoostScore(tagMatch);
        candidate.addBoostScore(new ExactBoostScore("Exact Boost Score", exactScore));
    }

    /**
     * Each true entry adds 1/size, so the score ranges from 0 to 1. An empty map returns 0 without
     * dividing.
     */
    private double calculateExactBoostScore(Map<Tag, Boolean> tagMatchMap)
    {
        double score = 0;
        if (tagMatchMap.size() > 0)
        {
            for (Tag tag : tagMatchMap.keySet())
            {
                if (tagMatchMap.get(tag))
                    score += 1d / tagMatchMap.size();
            }
        }
        return score;
    }

    /**
     * For each of the six types, it adds an exact whole-query candidate when the query has 4+
     * characters. Otherwise it adds a prefix candidate when the query has 5+ characters and more
     * than one term. Length counts raw characters including spaces, and several types can each add
     * a candidate.
     */
    public static void identifyEntireQuery(DictBasedTaggingResult result, QueryIdentifierContext context)
    {
        for (TagType tagType : ENTIRE_TAGTYPE_LIST)
        {
            if (context.getQuery().length() >= EXACT_ENTIRE_QUERY_IDENTIFY_MIN_LENGTH && DictBasedQueryIdentifier.getInstance().isExactMatch(tagType, context.getQuery(), context))
            {
                result.addGoodCandidate(createEntireCandidate(context.getQuery(), tagType, context, false));
            }
            else if (PREFIX_ENTIRE_QUERY_IDENTIFY_MIN_LENGTH <= context.getQuery().length() && result.getExtendSearchTermList().size() > 1 && DictBasedQueryIdentifier.getInstance().isPrefixMatch(tagType, context.getQuery(), context))
            {
                result.addGoodCandidate(createEntireCandidate(context.getQuery(), tagType, context, true));
            }
        }

    }

    /**
     * Builds a one-term candidate covering the whole query, with gram 1, offsets from 0 to query
     * length, and the given type assigned at confidence 1.0.
     */
    private static UnifiedSearchTermCandidate createEntireCandidate(String query, TagType tagType, QueryIdentifierContext context, boolean prefix)
    {
        List<UnifiedSearchTerm> terms = new ArrayList<UnifiedSearchTerm>();
        UnifiedSearchTerm term = new UnifiedSearchTerm(query, query, 0, 1, 0, query.length());
        term.setPrefix(prefix);
        term.setAssignedTag(new TagConfidence(tagType, 1.0));
        terms.add(term);
        return new UnifiedSearchTermCandidate(terms, query, context);
    }

    /**
     * A single-term query never stops early, so up to 10 candidates are checked. Otherwise 4
     * accepted candidates always suffice, 3 suffice with 3+ terms, and 2 or a door-street pattern
     * suffice with 7+ terms. Example: 5 terms with 3 accepted gives true; 2 terms with 3 accepted
     * gives false.
     */
    private boolean hasEnoughTaggingResult(DictBasedTaggingResult result, List<UnifiedSearchTerm> terms)
    {
        if (terms.size() == 1)
        {
            return false;
        }

        if (result.getTaggingCandidates().size() >= SIMPLE_FIRST_TIER_ENOUGH_VALIDATED_SIZE)
        {
            return true;
        }

        if (terms.size() >= 3 && result.getTaggingCandidates().size() >= FIRST_TIER_ENOUGH_VALIDATED_SIZE)
        {
            return true;
        }

        if (terms.size() >= 7 && (result.hasDoorStreetPattern() || result.getTaggingCandidates().size() >= SECOND_TIER_ENOUGH_VALIDATED_SIZE))
        {
            return true;
        }
        return false;
    }

    /**
     * Never returns null: on a miss it returns a new DictBasedQueryUnderstanding. The location
     * must be non-null because its coordinates form part of the key.
     */
    public static DictBasedQueryUnderstanding getCacheResult(String query, GeoCode location)
    {
        AddrSearchKey key = createAddrSearchKey(query, new GeoPoint(location.getLatitude(), location.getLongitude()), 0, MultiboxAdminType.Unknown);
        DictBasedQueryUnderstanding result = queryUnderstandingCache.get(key.getKey());
        if (result == null)
            return new DictBasedQueryUnderstanding();
        return result;
    }

    /**
     * Shared by parse and getCacheResult so that writes and reads build identical keys.
     */
    private static AddrSearchKey createAddrSearchKey(String query, GeoPoint location, int limit, MultiboxAdminType adminType)
    {
        return new AddrSearchKey(query, location, limit, adminType);

    }
}

/*
 * Turns a free-text address query, with the request's location, country and language, into a
 * ranked list of tagging candidates (scored tag lists) and returns them as address query results.
 * identify fills a QueryIdentifierContext; generateTaggingCandidate then sniffs a country when
 * none was given, generates admin candidates, optionally merges dictionary-based candidates, and
 * for each implicit country retries with contextual spell-check and fuzzy corrections until toStop
 * reports enough. Candidates are then normalized, deduplicated, sorted, given an unknown fallback,
 * deduplicated and sorted again, and trimmed by score. The context is the shared state: nearly
 * every step reads or writes it, and toStop also checks its time budget.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.AddressQueryIdentifer;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingAdjuster;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;
import com.fenvovel.query.knowledge.address.multifield.SniffedCountry;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.common.TaggingCandidateHelper;
import com.fenvovel.query.knowledge.cqu.AdminTaggingValidator;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryParser;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.PlaceTaggingValidator;
import com.fenvovel.query.knowledge.cqu.StreetTaggingValidator;
import com.fenvovel.query.knowledge.cqu.UnifiedCandidateHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;

/**
 * Each instance holds two candidate generators and a dictionary parser, all built at construction.
 * The region is read once, when the instance is created, and it decides whether fuzzy spell-check
 * can run.
 */
public class OnboardAdminTagger implements AddressQueryIdentifer
{
    /**
     * Caps each of the spell-check and fuzzy candidate collections at one tried entry per implicit
     * country, so at most two corrected queries are generated per country.
     */
    private final static int MAX_CONTEXUAL_SPELLCHECK_TRY = 1;
    /**
     * Time budget passed to context.isTimeout in toStop, cast to long (1500 ms); once it is
     * exceeded every toStop call returns true.
     */
    private final static double MAX_TIME_IN_MILLI = 1500;
    /**
     * getDictBasedTaggingCandidateList returns at most this many candidates and stops scanning
     * once the limit is reached.
     */
    private final static int MAX_DICT_TAGGING_NUM = 3;
    /**
     * Set on every request context, so dictionary tagging always runs with prefix matching off.
     */
    private final static boolean DICT_TAGGING_PREFIX_ENABLED = false;

    /**
     * A dictionary parse with fewer than two extended search terms produces no dictionary
     * candidates.
     */
    private final static int MIN_DICT_TAGGING_TERM_COUNT = 2;

    /**
     * Generates admin candidates from the address-admin index; it also does the country sniffing.
     */
    ExtendAdminCandidateGenerator adminCandidateGenerator;
    Region region = Region.getCurrentRegion();
    /**
     * Identifies search-term roles and produces the contextual and fuzzy spell-check candidates
     * used in the per-country loop.
     */
    ExtendCandidateGenerator extendCandidateGenerator;
    /**
     * When false, tryFuzzy returns false and the spell-check loop only recomputes the stop flag.
     */
    boolean isSpellCheck = true;

    /**
     * Used only when the static parse cache has no usable result for the query and location.
     */
    private DictBasedQueryParser dictedBasedQueryParser = new DictBasedQueryParser();

    /**
     * Gets the index searchers from the searcher factories. The admin generator takes the
     * address-admin searcher plus the region; the extend generator takes the admin index searcher
     * and the POI searcher.
     */
    public OnboardAdminTagger()
    {
        adminCandidateGenerator = new ExtendAdminCandidateGenerator(
            AreaAddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher(), region);
        extendCandidateGenerator = new ExtendCandidateGenerator(
            SearcherFactory.getAdminSearcher().getIndexSearcher(), SearcherFactory.getPoiSearcher());
    }

    /**
     * Calls this() first so both generators exist before the spell-check flag is overridden.
     */
    public OnboardAdminTagger(boolean isSpellCheck)
    {
        this();
        this.isSpellCheck = isSpellCheck;
    }

    /**
     * Always returns a response. When nothing is recognized or an IOException occurs, its result
     * list is empty rather than null.
     */
    @Override
    public AddressIdentifyResponse identify(AddressIdentifyRequest request)
    {
        String query = request.getQuery();

        List<AddressQueryResult> queryResults = new ArrayList<>();
        populateAddressQueryResult(queryResults, query, request);

        AddressIdentifyResponse response = new AddressIdentifyResponse();
        response.setResults(queryResults);

        return response;
    }

    /**
     * Appends results to queryResults in place and returns early, leaving the list unchanged, at
     * each point where no usable candidate remains.
     */
    private void populateAddressQueryResult(List<AddressQueryResult> queryResults, String query,
        AddressIdentifyRequest request)
    {
        // The location and the parsed request country seed the context. The setters that follow
        // copy the other request flags the tagging steps read.
        GeoCode location = new GeoCode(request.getLat(), request.getLon());
        QueryIdentifierContext context = new QueryIdentifierContext(location,
            KnowledgeUtil.getInstance().parseACCountry(request.getCountry()));
        context.setQuery(query);
        context.setRequestLanguage(request.getLanguage());
        context.setContainsGoodWholeQuery(request.isHasGoodWholeQuery());
        context.setLocationContext(request.getLocationContext());
        context.setMultiboxAdminType(request.getMultiboxAdminType());
        context.setPrefixEnabled(DICT_TAGGING_PREFIX_ENABLED);
        context.setTaggingContext(request.getTagContext());

        // Neighboring countries are derived only when the request carries a location context.
        if (context.getLocationContext() != null)
        {
            context.setNeighboringCountries(
                KnowledgeHelper.getNeighboringCountries(context.getLocationContext().getAcCountry()));
        }

        // With no request country, nearby countries are guessed from the coordinates; otherwise
        // the nearby list is just the request country.
        if (context.getRequestCountry() == null)
        {
            context.setNearbyCountryList(QueryIdentifierHelper.getNearbyCountry(location));
        } else
        {
            context.setNearbyCountryList(Arrays.asList(context.getRequestCountry()));
        }

        // Must run after the nearby countries are set, because setSearchLanguage falls back to the
        // first nearby country.
        setSearchLanguage(context, request);

        try
        {
            List<TaggingCandidate> candidates = generateTaggingCandidate(location, context, query);
            // Negated isNotEmpty, so this is true for both null and empty lists.
            if (!CollectionUtils.isNotEmpty(candidates))
            {
                return;
            }

            // In admin-as-context or admin-only mode, candidates containing any unknown tag are
            // dropped, and the filtered list may end up empty.
            if (context.isAdminAsContext() || context.isAdminOnly())
            {
                candidates = getAdminOnlyCandidates(candidates);
            }

            if (!CollectionUtils.isNotEmpty(candidates))
            {
                return;
            }

            // A lone unknown candidate means no part of the query was recognized, so no result is
            // reported.
            if (candidates.size() == 1 && candidates.get(0).isUnknown())
            {
                return;
            }

            // addAll is the final step, so when an IOException is caught above nothing has been
            // added to queryResults.
            List<AddressQueryResult> addressCandidates = AddressTagHelper.transformToAddressCandidate(candidates, true);
            if (CollectionUtils.isNotEmpty(addressCandidates))
            {
                queryResults.addAll(addressCandidates);
            }
        }
        catch (IOException e)
        {
            return;
        }
    }

    /**
     * The candidate pipeline. It mutates context along the way, and the returned list is sorted by
     * TAGGING_CANDIDATES_RANKER and then trimmed by removeLowScoreTagging.
     */
    public List<TaggingCandidate> generateTaggingCandidate(GeoCode location, QueryIdentifierContext context,
        String query) throws IOException
    {
        // Country sniffing runs only when the request named no country, and it gets context so
        // later steps can use what it finds. The STimer push and pop around it time the step and
        // must stay paired.
        if (context.getRequestCountry() == null)
        {
            STimer.push("sniffCountryFromQuery");
            adminCandidateGenerator.sniffCountryFromQuery(query, location, null, context);
            STimer.pop();
        }

        STimer.push("genTaggingCandidateListByCountryList");
        List<TaggingCandidate> candidateList = adminCandidateGenerator.
            genTaggingCandidateListByCountryList(query, location, context);
        STimer.pop();

        // The first stop decision is taken right after adjustment. If a candidate is already good
        // enough, or the query ran out of time, the spell-check loop is skipped.
        TaggingAdjuster.adjustCandidate(candidateList, context);
        boolean stop = toStop(candidateList, context);

        // A good "what" part forces stop, which skips the spell-check loop. Dictionary tagging
        // below can still run.
        if (context.containsGoodWhat())
        {
            stop = true;
        }

        // A popular street skips both dictionary tagging and spell-check. Further down it gets a
        // fixed unknown candidate at the front instead of addUnknown.
        boolean isPopularStreet = PopularStreetIdentifier.getInstance().identifyPopularStreet(query);
        if (!isPopularStreet && isDictTaggingEnabled(context))
        {
            if (!context.isAdminAsContext() && !context.isAdminOnly())
            {
                List<TaggingCandidate> dictBasedCandidateList = getDictBasedTaggingCandidateList(context,
                    candidateList);
                // Any dictionary result sets stop and is merged into candidateList in place, so
                // the spell-check loop will not run.
                if (CollectionUtils.isNotEmpty(dictBasedCandidateList))
                {
                    stop = true;
                    combineTaggingCandidate(candidateList, dictBasedCandidateList);
                }
            }
        }

        if (!stop && !isPopularStreet)
        {
            // Countries are tried in context order. The loop ends at the first country after which
            // toStop holds.
            for (ACCountry country : context.getImplicitCountries())
            {
                // When tryFuzzy is false, the body is skipped and only the stop check at the end
                // of each iteration runs.
                if (!stop && tryFuzzy())
                {
                    STimer.push("identifySearchTermRole");
                    // Term roles are computed once per country and shared by both the exact and
                    // the fuzzy spell-check generation below.
                    List<ExtendSearchTerm> searchTerms = extendCandidateGenerator.identifySearchTermRole(query,
                        location, country, context, QueryIdentifierPolicy.SPELL_CHECK);
                    STimer.pop();

                    STimer.push("generateContextualSpellCheckCandidate");
                    Collection<ExtendSearchTermCandidate> searchTermCandidateList = extendCandidateGenerator
                        .generateContextualSpellCheckCandidate(searchTerms, location, country);
                    STimer.pop();

                    if (CollectionUtils.isNotEmpty(searchTermCandidateList))
                    {
                        int count = 0;
                        // Only the first collection entry is used (count reaches 1 and breaks).
                        // Any candidates it yields are appended to candidateList.
                        for (ExtendSearchTermCandidate searchTermCandidate : searchTermCandidateList)
                        {
                            List<ExtendSearchTerm> searchTermList = searchTermCandidate.getSearchTermList();
                            generateTaggingFromSpellCheck(searchTermList, location, context, query, country,
                                candidateList);
                            count++;
                            if (count >= MAX_CONTEXUAL_SPELLCHECK_TRY)
                            {
                                break;
                            }
                        }
                    }

                    // If the exact corrections already give a stopping candidate, the more
                    // expensive fuzzy generation is skipped.
                    if (toStop(candidateList, context))
                    {
                        break;
                    }

                    // Same search terms as above, but corrected by fuzzy matching. The results go
                    // through the same one-entry cap and append path.
                    Collection<ExtendSearchTermCandidate> fuzzySearchTermCandidateList = extendCandidateGenerator
                        .generateContextualFuzzySpellCheckCandidate(searchTerms, location, country);
                    if (CollectionUtils.isNotEmpty(fuzzySearchTermCandidateList))
                    {
                        int fuzzyCount = 0;
                        for (ExtendSearchTermCandidate searchTermCandidate : fuzzySearchTermCandidateList)
                        {
                            List<ExtendSearchTerm> searchTermList = searchTermCandidate.getSearchTermList();
                            generateTaggingFromSpellCheck(searchTermList, location, context, query, country,
                                candidateList);
                            fuzzyCount++;
                            if (fuzzyCount >= MAX_CONTEXUAL_SPELLCHECK_TRY)
                            {
                                break;
                            }
                        }
                    }

                    if (toStop(candidateList, context))
                    {
                        break;
                    }
                }

                // Recomputed after each country so the outer loop ends on the first country that
                // yields a stopping candidate or on timeout.
                stop = toStop(candidateList, context);
                if (stop)
                {
                    break;
                }
            }
        }

        // Moves implicit-country tags to the end of every tag list first, so the equality checks
        // in dedupTaggingCandidate see that tag order.
        normalize(candidateList);
        candidateList = dedupTaggingCandidate(candidateList);
        // Sorted before the unknown fallback is added, then deduplicated and sorted again, because
        // the insertion at index 0 or addUnknown can add a duplicate or break the order.
        Collections.sort(candidateList, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);
        if (isPopularStreet)
        {
            // Popular-street fallback: a single UNKNOWN tag covering the whole query with tag
            // score 0.00 and candidate score 0.2. The re-sort below moves it to its ranked place.
            candidateList.add(0, new TaggingCandidate(
                Arrays.asList(new Tag(Tag.TagType.UNKNOWN, query, 0.00)), 0.2));
        } else
        {
            ExtendAdminCandidateGenerator.addUnknown(candidateList, query, context);
        }
        candidateList = dedupTaggingCandidate(candidateList);
        Collections.sort(candidateList, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);
        // Relies on the sorted order: removeLowScoreTagging cuts at the first low candidate and
        // drops everything after it.
        candidateList = removeLowScoreTagging(candidateList);

        return candidateList;
    }

    /**
     * Only the first search term that has a spell-check correction is used, because of the
     * unconditional break at the end of the loop. The query is rebuilt with that correction and
     * admin generation is rerun. Each resulting candidate gets the original spelling back in one
     * tag's name, while the corrected text is kept as the normalized name. For example, term
     * "berlni" corrected to "berlin" turns "berlni mitte" into "berlin mitte", and a tag "berlin"
     * becomes name "berlni" with normalized name "berlin".
     */
    private void generateTaggingFromSpellCheck(List<ExtendSearchTerm> searchTermList, GeoCode location,
        QueryIdentifierContext context, String query, ACCountry country, List<TaggingCandidate> candidateList)
        throws IOException
    {
        for (ExtendSearchTerm extendSearchTerm : searchTermList)
        {
            if (extendSearchTerm.spellCheckTerm == null)
            {
                continue;
            }

            // Both arguments of replaceFirst are quoted: the original term is matched literally and
            // the corrected term is inserted literally. Characters such as '.', '$' or '\' in either
            // term are taken literally. The query is lower-cased with
            // Locale.ROOT first, so a term only matches if it is also lower case.
            String spellCheckSearchTerm = query.toLowerCase(Locale.ROOT).replaceFirst(
                Pattern.quote(extendSearchTerm.getTerm()), Matcher.quoteReplacement(extendSearchTerm.spellCheckTerm));
            // Uses the same context as the first pass, so anything generation stores there is
            // shared with it.
            List<TaggingCandidate> adminTaggingCandidateList = adminCandidateGenerator
                .genTaggingCandidateListByCountryList(spellCheckSearchTerm, location, context);
            if (CollectionUtils.isNotEmpty(adminTaggingCandidateList))
            {
                for (TaggingCandidate adminTaggingCandidate : adminTaggingCandidateList)
                {
                    // Candidates with no tags are ignored and never added.
                    if (CollectionUtils.isEmpty(adminTaggingCandidate.getTagList()))
                    {
                        continue;
                    }
                    // A candidate made of a single unknown tag is added with the original term
                    // restored and no score penalty.
                    if (adminTaggingCandidate.getTagList().size() == 1 && Tag.TagType.UNKNOWN
                        .equals(adminTaggingCandidate.getTagList().get(0).getType()))
                    {
                        Tag tag = adminTaggingCandidate.getTagList().get(0);
                        String termName = tag.getName();
                        tag.setName(termName.replaceFirst(Pattern.quote(extendSearchTerm.spellCheckTerm),
                            Matcher.quoteReplacement(extendSearchTerm.getTerm())));
                        tag.setNormalizedName(termName);
                        candidateList.add(adminTaggingCandidate);
                    } else
                    {
                        // Otherwise only the first tag containing the corrected term is restored.
                        // The candidate is added once, with its score lowered by 1 minus the term
                        // similarity; for example, similarity 0.85 takes 0.15 off.
                        for (Tag tag : adminTaggingCandidate.getTagList())
                        {
                            // contains is case-sensitive, so a tag name whose case differs from
                            // the lower-cased correction is not restored and its candidate is not
                            // added.
                            if (tag.getName().contains(extendSearchTerm.spellCheckTerm))
                            {
                                String termName = tag.getName();
                                tag.setName(termName.replaceFirst(Pattern.quote(extendSearchTerm.spellCheckTerm),
                                    Matcher.quoteReplacement(extendSearchTerm.getTerm())));
                                tag.setNormalizedName(termName);
                                adminTaggingCandidate.setScore(
                                    adminTaggingCandidate.getScore() - (1.0 - extendSearchTerm.similarity));
                                candidateList.add(adminTaggingCandidate);
                                break;
                            }
                        }
                    }
                }
            }
            // Ends the method after the first corrected term, whether or not any candidate was
            // added.
            break;
        }
    }

    /**
     * Expects the list sorted best first. It keeps candidates until the first one that falls below
     * the cut-off, then drops that one and all that follow; null or empty input is returned
     * unchanged.
     */
    private List<TaggingCandidate> removeLowScoreTagging(List<TaggingCandidate> candidateList)
    {
        if (CollectionUtils.isEmpty(candidateList))
        {
            return candidateList;
        }

        List<TaggingCandidate> result = new ArrayList<>();
        boolean good = false;
        // Double.MIN_VALUE is the smallest positive double, not a negative one. With no verified
        // candidate the cut-off maxVerified - 0.4 is about -0.4, so only scores at or below that
        // are cut by this rule.
        double maxVerified = Double.MIN_VALUE;

        for (TaggingCandidate candidate : candidateList)
        {
            if (candidate.isVerified())
            {
                maxVerified = Math.max(candidate.getScore(), maxVerified);
            }
        }

        for (TaggingCandidate candidate : candidateList)
        {
            // Good-enough candidates with no unknown tag, and candidates scoring at least 1, are
            // always kept and switch on the low-score cut below.
            if (candidate.isGoodEnough() && AdminCandidateGenerateHelper.noUnknown(candidate.getTagList()))
            {
                good = true;
                result.add(candidate);
                continue;
            }

            if (candidate.getScore() >= 1)
            {
                good = true;
                result.add(candidate);
                continue;
            }

            // && binds tighter than ||, so this reads (good && score <= 0.01) || score <=
            // maxVerified - 0.4. For example, with a best verified score of 1.2, a candidate
            // scoring 0.7 is at or below 0.8, so it and every later candidate are dropped.
            if (good && candidate.getScore() <= 0.01 || candidate.getScore() <= maxVerified - 0.4)
            {
                break;
            }

            result.add(candidate);
        }

        return result;
    }

    /**
     * Moves every IMPLICIT_COUNTRY tag to the end of its candidate's tag list, keeping their
     * relative order. The tag lists are modified in place, so they must be mutable. Example:
     * [IMPLICIT_COUNTRY, CITY, STREET] becomes [CITY, STREET, IMPLICIT_COUNTRY]. After the move,
     * index-- re-reads the tag that shifted into the slot, and end-- stops the scan before the
     * tags already moved.
     */
    private void normalize(List<TaggingCandidate> candidateList)
    {
        if (CollectionUtils.isNotEmpty(candidateList))
        {
            for (TaggingCandidate candidate : candidateList)
            {
                List<Tag> tagList = candidate.getTagList();
                int end = tagList.size();
                for (int index = 0; index < end; index++)
                {
                    if (tagList.get(index).getType() == Tag.TagType.IMPLICIT_COUNTRY)
                    {
                        // A tag that is already last is left in place, so no move happens for it.
                        if (index != tagList.size() - 1)
                        {
                            Tag countryTag = tagList.get(index);
                            tagList.remove(countryTag);
                            tagList.add(countryTag);
                            index--;
                            end--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairwise equals comparison, O(n squared), keeping the first occurrence of each equal group
     * in original order. The same list is returned when nothing is duplicated; otherwise a new
     * ArrayList is returned.
     */
    private List<TaggingCandidate> dedupTaggingCandidate(List<TaggingCandidate> candidateList)
    {
        if (candidateList == null || candidateList.size() <= 1)
        {
            return candidateList;
        }

        boolean[] deduped = new boolean[candidateList.size()];
        for (int i = 0; i < deduped.length; i++)
        {
            deduped[i] = false;
        }

        boolean needDedup = false;
        for (int index1 = 0; index1 < candidateList.size() - 1; index1++)
        {
            for (int index2 = index1 + 1; index2 < candidateList.size(); index2++)
            {
                // Indices already marked as duplicates are skipped on both sides, so each removed
                // candidate is matched against one kept earlier candidate.
                if (!deduped[index1] && !deduped[index2] && candidateList.get(index1)
                    .equals(candidateList.get(index2)))
                {
                    deduped[index2] = true;
                    needDedup = true;
                }
            }
        }

        if (needDedup)
        {
            List<TaggingCandidate> dedupedCandidateList = new ArrayList<TaggingCandidate>();
            for (int i = 0; i < candidateList.size(); i++)
            {
                if (!deduped[i])
                {
                    dedupedCandidateList.add(candidateList.get(i));
                }
            }
            candidateList = dedupedCandidateList;
            dedupedCandidateList = null;
        }

        return candidateList;
    }

    /**
     * Returns true on timeout or as soon as any single candidate qualifies: it is good enough, it
     * has exactly one admin role and an acceptable unknown part, or it has a preposition together
     * with a city, postal code or other "what" tag.
     */
    private boolean toStop(List<TaggingCandidate> taggingCandidates, QueryIdentifierContext context)
    {
        if (context.isTimeout((long) MAX_TIME_IN_MILLI))
        {
            return true;
        }

        if (CollectionUtils.isNotEmpty(taggingCandidates))
        {
            for (TaggingCandidate candidate : taggingCandidates)
            {
                if (candidate.isGoodEnough())
                {
                    return true;
                }

                boolean containsCity = false;
                // Starts true, so a candidate with no UNKNOWN tag and exactly one admin role stops
                // the search. With several UNKNOWN tags, only the last one's isGoodUnknown result
                // counts, because each overwrites the flag.
                boolean containsGoodUnknown = true;
                boolean containsWhat = false;
                boolean containsPrep = false;
                boolean containsPostalCode = false;
                List<Tag> taggingList = candidate.getTagList();
                for (Tag tag : taggingList)
                {
                    if (tag.getType() == Tag.TagType.CITY || tag.getType() == Tag.TagType.TOPCITY)
                    {
                        containsCity = true;
                    } else if (tag.getType() == Tag.TagType.POSTALCODE)
                    {
                        containsPostalCode = true;
                    } else if (tag.getType() == Tag.TagType.PREPOSITION)
                    {
                        containsPrep = true;
                    } else if (tag.getType() == Tag.TagType.UNKNOWN)
                    {
                        // Each UNKNOWN tag triggers category-label and chain lookups, so this
                        // branch is the costly part of toStop.
                        containsGoodUnknown = isGoodUnknown(tag.getName(), context.getNearbyCountries());
                    } else if (!tag.isCountryTag())
                    {
                        containsWhat = true;
                    }
                }

                if (AdminCandidateGenerateHelper.adminRoleCount(taggingList) == 1
                    && containsGoodUnknown)
                {
                    return true;
                }

                if (containsPrep && (containsCity || containsPostalCode || containsWhat))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Fuzzy spell-check runs only outside the CN region and when the instance was built with
     * spell-check on.
     */
    private boolean tryFuzzy()
    {
        if (Region.CN != region && isSpellCheck)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The unknown text counts as good if it exactly matches a category label in the languages of
     * the given countries, or if it maps to a chain ID that has at least one POI document under
     * CHAIN_ID. Null or empty countries, and any exception from the lookups, give false.
     */
    private static boolean isGoodUnknown(String query, Collection<ACCountry> countries)
    {
        try
        {
            if (CollectionUtils.isNotEmpty(countries))
            {
                Collection<String> laguages = PoiMultilangHelper.getLanguages(countries);
                List<CategoryConfidence> categoryLabels = new CategoryLabelUnderstander().
                    matchExactCategoryLabel(query, laguages);
                if (CollectionUtils.isNotEmpty(categoryLabels))
                {
                    return true;
                }

                Set<String> chainIds = SearcherFactory.getChainSearcher()
                    .getChainIdByTagTerm(Arrays.asList(query), laguages);
                if (CollectionUtils.isNotEmpty(chainIds))
                {
                    for (String chainId : chainIds)
                    {
                        int totalHits = SearcherFactory.getPoiSearcher()
                            .hitNum((new Term("CHAIN_ID", chainId)));
                        if (totalHits > 0)
                        {
                            return true;
                        }
                    }
                }
            }

        }
        catch (Exception exp)
        {
            return false;
        }

        return false;
    }

    /**
     * Keeps candidates none of whose tags is unknown, in their original order; a candidate with an
     * empty tag list is kept. The result is a new list, and the input is not changed.
     */
    private List<TaggingCandidate> getAdminOnlyCandidates(List<TaggingCandidate> candidateList)
    {
        List<TaggingCandidate> pureAdminCandidates = new LinkedList<TaggingCandidate>();
        for (TaggingCandidate candidate : candidateList)
        {
            boolean allAdmin = true;
            for (Tag tag : candidate.getTagList())
            {
                if (tag.isUnknown())
                {
                    allAdmin = false;
                    break;
                }
            }

            if (allAdmin)
            {
                pureAdminCandidates.add(candidate);
            }
        }

        return pureAdminCandidates;
    }

    /**
     * Returns no dictionary candidates when any existing candidate has no unknown tag, since the
     * query is then already fully tagged. Otherwise it collects index areas into context, parses
     * the query, and turns up to MAX_DICT_TAGGING_NUM parse candidates into scored admin tagging
     * candidates.
     */
    private List<TaggingCandidate> getDictBasedTaggingCandidateList(QueryIdentifierContext context,
        List<TaggingCandidate> oldTaggingCandidates)
    {
        for (TaggingCandidate candidate : oldTaggingCandidates)
        {
            if (AdminCandidateGenerateHelper.noUnknown(candidate.getTagList()))
            {
                return Collections.emptyList();
            }
        }

        // The LinkedHashSet keeps first-seen order and drops repeats: areas from the best existing
        // candidate come first, then areas from location, nearby and sniffed countries.
        LinkedHashSet<IndexArea> indexAreaSet = new LinkedHashSet<IndexArea>();

        addIndexAreaFromTaggingCandidate(indexAreaSet, oldTaggingCandidates);
        indexAreaSet.addAll(getIndexAreaList(context));
        // Stored on context before the parse call below, which receives context.
        context.setIndexAreaList(new ArrayList(indexAreaSet));

        // A cached parse for the same query and location is reused only if it has candidates;
        // otherwise the query is parsed again.
        DictBasedQueryUnderstanding dictBasedQuerUnderstanding = DictBasedQueryParser.getCacheResult(
            context.getQuery(), context.getLocation());

        if (dictBasedQuerUnderstanding == null || CollectionUtils.isEmpty(
            dictBasedQuerUnderstanding.getCandidateList()))
        {
            dictBasedQuerUnderstanding = dictedBasedQueryParser.parse(context);
        }

        // Checked after the cache lookup or parse, so a parse with fewer than two terms gives no
        // candidates even if it produced some.
        if (dictBasedQuerUnderstanding.getExtendSearchTermList().size() < MIN_DICT_TAGGING_TERM_COUNT)
        {
            return Collections.emptyList();
        }

        List<UnifiedSearchTermCandidate> candidates = dictBasedQuerUnderstanding.getCandidateList();
        if (CollectionUtils.isEmpty(candidates))
        {
            return Collections.emptyList();
        }

        // The first candidate's pattern score is the baseline, and each candidate's score is
        // shifted by its own pattern score minus this baseline. For example, with a first pattern
        // score of 0.5, a candidate with pattern score 0.3 gets 0.2 subtracted.
        double lowestPatternScore = candidates.get(0).getPatternScore();

        List<TaggingCandidate> taggingCandidateList = new ArrayList<TaggingCandidate>();
        for (UnifiedSearchTermCandidate unifiedSearchTermCandidate : candidates)
        {
            /** skip admin-only candidates and candidates with more than one unknown **/
            List<Tag> mergedRoleTags = AdminCandidateGenerateHelper.mergeRole(unifiedSearchTermCandidate
                .getTagList());
            if ((mergedRoleTags.size() == 1 && mergedRoleTags.get(0).getType().isAdmin())
                || AdminCandidateGenerateHelper.unknownCount(mergedRoleTags) > 1)
            {
                continue;
            }
            try
            {
                /** fill in implicit country if necessary **/
                refineDictBasedTaggingCandidate(unifiedSearchTermCandidate, context);
            }
            catch (IOException exp)
            {
            }
            catch (ParseException exp)
            {
            }

            // Candidates with an admin role need a non-empty verified country list.
            // refineDictBasedTaggingCandidate fills that list only when no country tag is present,
            // so for other candidates this depends on whether the list was already set.
            if (AdminCandidateGenerateHelper.adminRoleCount(unifiedSearchTermCandidate.getTagList()) > 0)
            {
                if (CollectionUtils.isEmpty(unifiedSearchTermCandidate.getVerifiedCountryList()))
                {
                    continue;
                }
            }

            List<Tag> adminTaggingList = UnifiedCandidateHelper.getMergedAdminTagging(unifiedSearchTermCandidate);
            TaggingCandidate adminTaggingCandidate = new TaggingCandidate(adminTaggingList);
            // Scored with a null second argument, then shifted by the pattern-score difference
            // computed against the baseline.
            ExtendAdminCandidateGenerator.score(adminTaggingCandidate, null, context);
            adminTaggingCandidate.setScore(adminTaggingCandidate.getScore()
                + unifiedSearchTermCandidate.getPatternScore() - lowestPatternScore);
            taggingCandidateList.add(adminTaggingCandidate);

            if (taggingCandidateList.size() >= MAX_DICT_TAGGING_NUM)
            {
                break;
            }
        }

        return taggingCandidateList;
    }

    /**
     * Applies only to candidates that have admin roles and no country tag. It looks up one
     * document by entity type (brand through the place validator, street through the street
     * validator, everything else through the admin validator) and reads its country. The found
     * countries become the verified country list, and the first one is appended as an
     * IMPLICIT_COUNTRY tag with score 0.05.
     */
    private void refineDictBasedTaggingCandidate(UnifiedSearchTermCandidate searchTermCandidate,
        QueryIdentifierContext context) throws IOException, ParseException
    {
        if (AdminCandidateGenerateHelper.adminRoleCount(searchTermCandidate.getTagList()) == 0)
        {
            return;
        }

        for (Tag tag : searchTermCandidate.getTagList())
        {
            if (tag.isCountryTag())
            {
                return;
            }
        }

        Tag.TagType entityType = UnifiedCandidateHelper.getEntityType(searchTermCandidate);
        List<ACCountry> implicitCountryList = new ArrayList<>();

        List<Document> docs = null;
        if (entityType == Tag.TagType.BRAND)
        {
            docs = PlaceTaggingValidator.collectPreferredDocument(searchTermCandidate, context, 1);

            for (Document doc : docs)
            {
                // Brand documents carry the country in their COUNTRY field; the other document
                // types are read through Doc2GeocodedAddressHelper.
                String country = doc.get("COUNTRY");
                implicitCountryList.add(KnowledgeUtil.getInstance().parseACCountry(country));
            }
        } else
        {
            if (entityType == Tag.TagType.STREET)
            {
                docs = StreetTaggingValidator.collectDocument(searchTermCandidate, context, 1);
            } else
            {
                docs = AdminTaggingValidator.collectDocument(searchTermCandidate, context, 1);
            }

            for (Document doc : docs)
            {
                String country = Doc2GeocodedAddressHelper.getCountry(doc);
                implicitCountryList.add(KnowledgeUtil.getInstance().parseACCountry(country));
            }
        }

        // Set even when empty, which makes the caller skip this candidate if it has admin roles.
        searchTermCandidate.setVerifiedCountryList(implicitCountryList);

        List<Tag> merged = searchTermCandidate.getTagList();
        if (CollectionUtils.isNotEmpty(searchTermCandidate.getVerifiedCountryList()))
        {
            // Appended directly to the candidate's own tag list, so that list must be mutable.
            merged.add(new Tag(Tag.TagType.IMPLICIT_COUNTRY,
                searchTermCandidate.getVerifiedCountryList().get(0).getIso3Name(), 0.05));
        }
    }

    /**
     * Collects street index areas from three sources in order: the areas at the request
     * coordinates, the areas of nearby countries configured as limited, and, when extendIndexAreas
     * is on, the areas of sniffed countries configured as limited. Repeats are removed and
     * first-seen order is kept.
     */
    private List<IndexArea> getIndexAreaList(QueryIdentifierContext context)
    {
        LinkedHashSet<IndexArea> indexAreaList = new LinkedHashSet<IndexArea>();

        List<IndexArea> indexAreaFromLatLon = IndexAreaConfigHelper.getStreetIndexAreas(
            new GeoCode(context.getLocation().getLatitude(), context.getLocation().getLongitude()));
        if (CollectionUtils.isNotEmpty(indexAreaFromLatLon))
        {
            indexAreaList.addAll(indexAreaFromLatLon);
        }

        for (ACCountry nearbyCountry : context.getNearbyCountries())
        {
            String countryCode = nearbyCountry.getIso3Name();
            // Each country is turned into its ISO3 name and parsed back before the limited check
            // and the lookup, which passes a null state.
            if (IndexAreaConfigHelper.isLimitedIndexAreas(
                KnowledgeUtil.getInstance().parseACCountry(countryCode)))
            {
                indexAreaList.addAll(
                    IndexAreaUtil.getInstance().getStreetIndexAreas(
                        KnowledgeUtil.getInstance().parseACCountry(countryCode), null));
            }
        }

        if (KnowledgeHelper.extendIndexAreas())
        {
            for (SniffedCountry sniffedCountry : context.getSniffedACCountries())
            {
                String countryCode = sniffedCountry.getCountry().getIso3Name();
                if (IndexAreaConfigHelper.isLimitedIndexAreas(
                    KnowledgeUtil.getInstance().parseACCountry(countryCode)))
                {
                    indexAreaList.addAll(
                        IndexAreaUtil.getInstance().getStreetIndexAreas(
                            KnowledgeUtil.getInstance().parseACCountry(countryCode), null));
                }
            }
        }

        return new ArrayList<IndexArea>(indexAreaList);
    }

    /**
     * Uses only the first candidate and only the first document of its detail map: that document's
     * country and short state name select the street index areas.
     */
    private void addIndexAreaFromTaggingCandidate(Collection<IndexArea> indexAreaSet,
        List<TaggingCandidate> taggingCandidateList)
    {
        if (CollectionUtils.isEmpty(taggingCandidateList))
        {
            return;
        }

        Collection<Document> docs = taggingCandidateList.get(0).getTaggingStatus().getDetailInfoMap().values();
        if (CollectionUtils.isNotEmpty(docs))
        {
            Document doc = docs.iterator().next();
            String country = Doc2GeocodedAddressHelper.getCountry(doc);
            String state = Doc2GeocodedAddressHelper.getShortStateName(doc, null);
            List<IndexArea> indexArea = IndexAreaUtil.getInstance().getStreetIndexAreas(
                KnowledgeUtil.getInstance().parseACCountry(country), state);
            if (CollectionUtils.isNotEmpty(indexArea))
            {
                indexAreaSet.addAll(indexArea);
            }
        }
    }

    /**
     * Merges dictionary candidates into taggingCandidates in place. Unknown dictionary candidates
     * are always added, and their presence blocks any verification. Otherwise, an existing
     * candidate equal to a dictionary candidate, ignoring prepositions, gains 0.2 and is marked
     * verified (for example 0.6 becomes 0.8). If no existing candidate matched, the first
     * dictionary candidate not marked obsolete is added as verified instead.
     */
    private void combineTaggingCandidate(List<TaggingCandidate> taggingCandidates,
        List<TaggingCandidate> dictBasedTaggingCandidates)
    {
        boolean containsUnknown = false;
        boolean verified = false;

        for (TaggingCandidate dictBasedCandidate : dictBasedTaggingCandidates)
        {
            if (dictBasedCandidate.isUnknown())
            {
                taggingCandidates.add(dictBasedCandidate);
                containsUnknown = true;
            }
        }

        List<TaggingCandidate> obslitedCandidates = new ArrayList<>();
        // Also iterates over the unknown dictionary candidates just added. They can match
        // themselves, but containsUnknown prevents them from being boosted.
        for (TaggingCandidate oldCandidate : taggingCandidates)
        {
            boolean subMatched = false;
            String oldUnknownString = AdminCandidateGenerateHelper.getUnknownSearchTerm(
                oldCandidate.getTagList());
            int oldAdminTagCount = adminTagCount(oldCandidate.getTagList());

            for (TaggingCandidate dictCandidate : dictBasedTaggingCandidates)
            {
                // A dictionary candidate marked obsolete by an earlier existing candidate is no
                // longer matched or added.
                if (obslitedCandidates.contains(dictCandidate))
                {
                    continue;
                }

                if (TaggingCandidateHelper.equalsIgnorePreposition(oldCandidate, dictCandidate))
                {
                    subMatched = true;
                    break;
                }

                // A dictionary candidate is obsolete when its unknown text equals this existing
                // candidate's, ignoring case, and it has more admin tags. In that case it would
                // tag as admin text that the existing candidate left unknown.
                if (AdminCandidateGenerateHelper.getUnknownSearchTerm(dictCandidate.getTagList())
                    .equalsIgnoreCase(oldUnknownString)
                    && adminTagCount(dictCandidate.getTagList()) > oldAdminTagCount)
                {
                    obslitedCandidates.add(dictCandidate);
                }
            }

            if (!containsUnknown && subMatched)
            {
                verified = true;
                oldCandidate.setScore(oldCandidate.getScore() + 0.2);
                oldCandidate.setVerified(true);
            }
        }

        if (!containsUnknown && !verified)
        {
            for (TaggingCandidate dictBasedCandidate : dictBasedTaggingCandidates)
            {
                if (!obslitedCandidates.contains(dictBasedCandidate))
                {
                    dictBasedCandidate.setVerified(true);
                    taggingCandidates.add(dictBasedCandidate);
                    break;
                }
            }
        }

    }

    /**
     * Counts tags of admin type other than IMPLICIT_COUNTRY, so an added implicit country does not
     * change the count.
     */
    public static int adminTagCount(List<Tag> tagList)
    {
        int adminCount = 0;
        for (Tag tag : tagList)
        {
            if (tag.getType().isAdmin() && tag.getType() != Tag.TagType.IMPLICIT_COUNTRY)
            {
                adminCount++;
            }
        }

        return adminCount;
    }

    /**
     * Chooses the language context: the request's own first. Failing that, one is built from the
     * location-context country; then from the first nearby country; and last, a context whose only
     * primary language is the ISO 639-2/B code of the request locale. The search languages are the
     * primary languages followed by the secondary ones.
     */
    private void setSearchLanguage(QueryIdentifierContext context, AddressIdentifyRequest request)
    {
        LanguageContext languageContext = getLanguageContext(request);
        if (languageContext == null)
        {
            if (request.getLocationContext() != null && request.getLocationContext().getAcCountry() != null)
            {
                languageContext = LanguageContextHelper.generateLanguageContext(getLocale(request),
                    request.getLocationContext().getAcCountry().getIso3Name());
            } else if (CollectionUtils.isNotEmpty(context.getNearbyCountries()))
            {
                languageContext = LanguageContextHelper.generateLanguageContext(getLocale(request),
                    context.getNearbyCountries().iterator().next().getIso3Name());
            } else
            {
                languageContext = new LanguageContext();
                languageContext.setPrimaryLanguages(
                    Arrays.asList(LanguageCode.getISO6392BLanguageCode(getLocale(request).getLanguage())));
            }
        }
        List<String> languages = new ArrayList();
        languages.addAll(languageContext.getPrimaryLanguages());
        languages.addAll(languageContext.getSecondaryLanguages());
        context.setSearchLangs(languages);
    }

    private LanguageContext getLanguageContext(AddressIdentifyRequest request)
    {
        return request.getLanguageContext();
    }

    private Locale getLocale(AddressIdentifyRequest request)
    {
        if (request.getLanguage() != null)
        {
            // Falls back to English when the request has no language.
            return new Locale(request.getLanguage());
        }
        return Locale.ENGLISH;
    }

    /**
     * Dictionary tagging is always on for English, judged by the context locale's language or else
     * the request language. For other languages it follows KnowledgeConfig, and a null language
     * also takes that path because equalsIgnoreCase returns false for null.
     */
    private boolean isDictTaggingEnabled(QueryIdentifierContext context)
    {
        String locale = context.getLocale() != null ? context.getLocale().getLanguage()
            : context.getRequestLanguage();
        if ("en".equalsIgnoreCase(locale))
        {
            return true;
        }

        return KnowledgeConfig.enableDictTagging();
    }

}

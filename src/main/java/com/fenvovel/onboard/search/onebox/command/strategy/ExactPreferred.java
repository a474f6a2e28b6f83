/*
 * Runs several geocoding and place searches, one per admin-grouped tag candidate, and ranks what
 * comes back to fill the onebox response. doExecute unifies and filters candidates, groups them,
 * decides how many groups to try, then either hands the groups to a shared fixed-size thread pool
 * with a timeout (cloud mode) or searches them one by one. The sequential path carries flags about
 * earlier results into skip-condition checks, so a good earlier hit can stop later, weaker
 * attempts. Both paths end in ranking, result filtering and selection, and append per-path debug
 * text to the context.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagCandidateGroup;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.Condition;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.ConditionContext;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.FoundWholeQueryExactly;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasCategoryAndCurrentHasStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasDoorStreetExactAndDoorZipOverlap;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasExactAndCurrentIsCityPoi;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasExactAndCurrentIsLowConfidencePoiStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasExactBrandStreetAndCurrentIsLowConfidenceFromModel;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasExactPoiAndCurrentIsLowConfidenceFromModel;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasExactPoiAndCurrentIsLowConfidencePoiStreetAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasExactResultAndCurrentIsLowConfidenceTag;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasFullAddressMatch;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsBadPoi;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsCityStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsLowConfidenceStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsPoiOnly;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodFromCityStreetAndCurrentIsStreetOrStreetDoor;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodNearbyAndCurrentIsInFarawayUnimportantAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodNearbyPOIAdminAndCurrentIsPoiAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodNearbyPOIAndCurrentIsWeakCategoryAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodPoiAndCurrentIsShortStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodPoiAndCurrentIsStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodResultFromCityPOIAndCurrentIsPoi;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodUniversityAndCurrentIsAdminUniversity;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasStreetCityAndCurrentIsStreetState;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasStreetDoorAndCurrentIsBrandStreetDoor;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasXstreetAndCurrentIsBrandXmarkStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasXstreetAndCurrentIsXmarkStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasZipAndCurrentIsPOIorStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.IsLightSearch;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.SkipSuggestionCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Collects the results of several candidate attempts and ranks them to pick the best one.<br>
 * <br>
 * Skip conditions are checked before each attempt to avoid meaningless attempts and reduce the
 * request count.
 */
public class ExactPreferred extends Strategy {
    /**
     * Used as both the core and maximum size of the cloud executor, so at most this many
     * retrievals run at once across all requests; further tasks wait in the unbounded queue.
     */
    private static final int MAX_THREADS_CLOUD = 100;
    /**
     * Shared by every instance and created lazily on the first cloud-mode request; it stays null
     * while only non-cloud requests have been seen.
     */
    private static ExecutorService threadPool = null;
    /**
     * Lock guarding the lazy creation of threadPool, so concurrent first requests build only one
     * executor.
     */
    private static Object threadPoolMutex = new Object();

    /**
     * One searcher per strategy instance, used by the sequential loop and by every cloud Retriever
     * task.
     */
    private SearcherWrapper searcher = null;

    public ExactPreferred(PlaceSearchService placeSearchService) {
        searcher = new SearcherWrapper(placeSearchService);
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> request,
                             ContextWrapper<OneboxContext> context,
                             ResponseWrapper<OneboxResponse> response) throws SearchFlowException {
        // The pool must exist before invokeAll below; for non-cloud requests this returns at once
        // without creating it.
        initThreadPool(request);

        // 1.get candidates
        OneboxContext onebox = context.getContext();
        // The same list object is passed to the unification and filter steps below and then
        // grouped; neither step returns a new list, so grouping works on this list as they leave
        // it.
        List<TagCandidate> candidates = onebox.getTagCandidates();

        // 2.unify suggestion and candidate
        SuggestionUnificationUtil.unifySuggestionAsCandidate(request, context, candidates);

        // 3.useless candidates filter
        CandidateUtils.filter(candidates, request.getRequest());

        // 4.groups
        OneboxResponse resp = response.getResponse();
        resp.setSearchLat(request.getRequest().getLat());
        resp.setSearchLon(request.getRequest().getLon());

        // Groups are tried in list order and only the first attempts of them are searched, so the
        // order produced here decides which candidates get a search.
        List<TagCandidateGroup> groups = CandidateUtils.groupByAdmin(candidates);

        // StringBuffer rather than StringBuilder because the cloud tasks share it and may append
        // at the same time; StringBuffer synchronizes each append.
        StringBuffer sb = new StringBuffer("<<<---");

        searcher.setOnlyOneCandidate((groups.size() == 1));

        List<Result> results = new ArrayList<>();

        List<Retriever> todo = new ArrayList<>();

        // May exceed the group count; both search loops also stop at groups.size().
        int attempts = getAttemptCnt(request, groups);

        // Worker threads get their own timer, so the caller's log level is captured here and
        // handed to each Retriever; INFO is used when the calling thread has no timer.
        STimer.LogLevel logLevel = STimer.LogLevel.INFO;
        if (STimer.get() != null) {
            logLevel = STimer.get().getLogLevel();
        }
        for (int i = 0; i < attempts && i < groups.size(); i++) {
            todo.add(new Retriever(request, groups.get(i), sb, logLevel));
        }

        // Only the cloud path runs in parallel, and it applies no skip conditions, because each
        // Retriever searches without seeing the other results.
        if (SearchMode.Cloud.equals(request.getRequest().getSearchMode())) {
            try {
                Integer timeout = ServiceFactory.getSettingFactory().getOneboxSetting()
                        .getTimeoutInMilliSecond();
                List<Future<Result>> futures = threadPool.invokeAll(todo, timeout, TimeUnit.MILLISECONDS);
                for (Future<Result> f : futures) {
                    // A cancelled task timed out and has no result, and get() on it would throw,
                    // so it is dropped here.
                    if (f.isCancelled()) {
                        continue;
                    }

                    mergeResults(f, results);
                }
            } catch (Exception e) {
                STimer.error("onebox-exception", e.getMessage());
            }
        } else {
            sequentialSearch(request, results, groups, sb, onebox.getAddressIdentifyResponse(),
                    attempts);
        }

        // The precision of the best result is captured before filtering, so the removal below
        // cannot change it; with no results at all it becomes NoResult.
        Result best = ResultRanker.rankResults(results);
        Precision precision = (best == null ? Precision.NoResult : best.getPrecision());
        ResultFilterUtils.removeBadResults(results, best);
        SuggestionUnificationUtil.unifySuggestionAsResult(request, context, groups, results);
        EntityFilterUtils.removeInvalidEntities(results);

        // With nothing left after filtering, ResultSelector is not called and the response carries
        // only the search coordinates set above.
        if (results.isEmpty()) {
            context.appendDebugInfo(sb.toString());
            return;
        }

        ResultSelector.selectResults(precision, resp, results);

        context.appendDebugInfo(sb.toString());
        // Each remaining result adds one delimited block with its geocoder and place debug text,
        // whichever of the two is present.
        for (Result r : results) {
            context.appendDebugInfo("\n<<<---One path:");
            if (r.getGeocoderResponseWrapper() != null) {
                context.appendDebugInfo(r.getGeocoderResponseWrapper().getDebugInfo());
            }
            if (r.getPlaceResponseWrapper() != null) {
                context.appendDebugInfo(r.getPlaceResponseWrapper().getDebugInfo());
            }
            context.appendDebugInfo("--->>>\n");
        }
    }

    /**
     * Checked first for every candidate in sequentialSearch; if any is satisfied the candidate is
     * skipped before the POI or address list is consulted.
     */
    private static final Condition[] commonSkipConditions = new Condition[] {new IsLightSearch(),
            new HasGoodPoiAndCurrentIsStreet(),
            new HasExactBrandStreetAndCurrentIsLowConfidenceFromModel(),
            new HasGoodNearbyAndCurrentIsInFarawayUnimportantAdmin(),
            new HasExactResultAndCurrentIsLowConfidenceTag(), new SkipSuggestionCandidate()};

    /**
     * Consulted only for candidates that ExactPreferredUtils.isPOI accepts, after the common list
     * has passed.
     */
    private static final Condition[] poiSkipConditions =
            new Condition[] {new HasGoodAddrAndCurrentIsBadPoi(),
                    new HasGoodAddrAndCurrentIsPoiOnly(),
                    new HasExactAndCurrentIsLowConfidencePoiStreet(), new FoundWholeQueryExactly(),
                    new HasExactPoiAndCurrentIsLowConfidencePoiStreetAdmin(),
                    new HasExactPoiAndCurrentIsLowConfidenceFromModel(),
                    new HasGoodNearbyPOIAdminAndCurrentIsPoiAdmin(),
                    new HasGoodNearbyPOIAndCurrentIsWeakCategoryAdmin(),
                    new HasGoodResultFromCityPOIAndCurrentIsPoi(),
                    new HasExactAndCurrentIsCityPoi(), new HasGoodUniversityAndCurrentIsAdminUniversity(),
                    new HasStreetDoorAndCurrentIsBrandStreetDoor(),
                    new HasXstreetAndCurrentIsBrandXmarkStreet(), new HasZipAndCurrentIsPOIorStreet()};


    /**
     * Consulted for every other candidate; HasZipAndCurrentIsPOIorStreet appears both here and in
     * the POI list.
     */
    private static final Condition[] addressSkipConditions =
            new Condition[] {new HasGoodAddrAndCurrentIsLowConfidenceStreet(),
                    new HasDoorStreetExactAndDoorZipOverlap(), new HasCategoryAndCurrentHasStreet(),
                    new HasGoodPoiAndCurrentIsShortStreet(),
                    new HasGoodFromCityStreetAndCurrentIsStreetOrStreetDoor(),
                    new HasGoodAddrAndCurrentIsCityStreet(),
                    new HasStreetCityAndCurrentIsStreetState(),
                    new HasZipAndCurrentIsPOIorStreet(), new HasFullAddressMatch(),
                    new HasXstreetAndCurrentIsXmarkStreet()};

    /**
     * Name suffixes that isUniversity treats as marking a university brand.
     */
    private static final List<String> school_categories = Arrays.asList("大学", "大學");

    /**
     * Cloud-mode task that searches one group as a POI or as an address, with no slow-search
     * restriction and no search context, and returns the result together with the timer recorded
     * on the worker thread.
     */
    private class Retriever implements Callable<Result> {
        private TagCandidate candidate;

        private RequestWrapper<OneboxRequest> requestWrapper;

        private StringBuffer sb;

        STimer.LogLevel logLevel;

        public Retriever(RequestWrapper<OneboxRequest> requestWrapper, TagCandidate primitive,
                StringBuffer sb, STimer.LogLevel logLevel) {
            this.requestWrapper = requestWrapper;
            this.candidate = primitive;
            this.sb = sb;
            this.logLevel = logLevel;
        }

        @Override
        public Result call() throws Exception {
            // The timer name includes the worker thread's name, so each task's timer is labelled
            // by the thread that ran it.
            String name = "onebox-parallel-" + Thread.currentThread().getName();
            STimer.create(name, this.logLevel);
            STimer.push(name);
            Result ret = null;
            try {
                if (ExactPreferredUtils.isPOI(candidate)) {
                    ret = searcher.searchPOI(requestWrapper, candidate, sb, false, false, null);
                } else {
                    ret = searcher.searchAddress(requestWrapper, candidate, false, false, null);
                }
            } catch (Exception e) {
                // Search errors are logged in the worker's timer and the task still returns
                // normally, so its future does not fail for them.
                STimer.error("onebox-task-exception", ExceptionUtils.getStackTrace(e));
            } finally {
                // the thread's timer travels back to the caller on the result
                STimer timer = STimer.pop();
                if (timer != null) {
                    // A failed search still returns an empty Result so the timer reaches the
                    // caller; mergeResults adds a result only when it has a tag candidate, but
                    // merges its timer either way.
                    if (ret == null) {
                        ret = new Result();
                    }
                    ret.setSTimer(timer);
                }
            }
            return ret;
        }
    }


    /**
     * Lazily builds the shared executor for cloud-mode requests; the null check sits inside the
     * synchronized block, so only the first caller creates it.
     */
    private void initThreadPool(RequestWrapper<OneboxRequest> request) {
        if (request.getRequest().getSearchMode() != SearchMode.Cloud) {
            return;
        }
        synchronized (threadPoolMutex) {
            if (threadPool == null) {
                // Core and maximum sizes are equal with zero keep-alive, so the pool holds a fixed
                // 100 threads and queues everything beyond that without limit.
                threadPool = new ThreadPoolExecutor(MAX_THREADS_CLOUD, MAX_THREADS_CLOUD, 0L,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                        new ThreadFactory() {
                            ThreadFactory defaultThreadFactory =
                                    Executors.defaultThreadFactory();

                            @Override
                            public Thread newThread(Runnable r) {
                                Thread t = defaultThreadFactory.newThread(r);
                                // Daemon threads do not keep the JVM alive at shutdown.
                                t.setDaemon(true);
                                return t;
                            }
                        });
            }
        }
    }

    /**
     * Adds one cloud task's result to results if it passes validation, and folds its timer into
     * the calling thread's timer whether or not it is added.
     */
    private void mergeResults(Future<Result> task, List<Result> results) {
        try {
            Result r = task.get();
            if (r != null) {
                // Results without a tag candidate are never added, which drops the empty
                // placeholders Retriever builds after a failure.
                if (r.getTagCandidate() != null) {
                    // The validation flag follows the candidate's brand: false when the brand is
                    // empty, true otherwise.
                    if (r.getTagCandidate().isBrandEmpty()) {
                        if (ExactPreferredUtils.validResult(r, false)) {
                            results.add(r);
                        }
                    } else {
                        if (ExactPreferredUtils.validResult(r, true)) {
                            results.add(r);
                        }
                    }
                }
                STimer t = r.getSTimer();
                if (t != null) {
                    STimer.add(t);
                }
            }
        } catch (Exception e) {
            // get() throws if the task threw or the wait was interrupted; the error is logged and
            // the task contributes nothing.
            STimer.error("onebox-merge-exception", e.getClass().getName() + ":" + e.getMessage());
        }
    }

    /**
     * Starts from the configured maximum candidate count, adds one per group that
     * isSingleAdminCandidate accepts, then applies two regional extensions. Example: a maximum of
     * 3 with one single-admin group gives 4; in CN with a weak knowledge candidate that becomes 5;
     * if a sixth group exists and its door reads like 12弄3号, the result is 6.
     */
    private <E extends TagCandidate> int getAttemptCnt(RequestWrapper<OneboxRequest> request,
            List<E> groups) {
        int cnt = ExactPreferredUtils.getMaxCandidates(request.getRequest());
        for (TagCandidate tc : groups) {
            if (ExactPreferredUtils.isSingleAdminCandidate(request.getRequest().getQuery(), tc)) {
                cnt++;
            }
        }

        // The order matters: the door extension checks the group at index cnt, which must already
        // include the vague-candidate extension.
        return extendAttemptCntForCNVagueDoor(groups, extendAttemptCntForVagueCandidate(groups, cnt));
    }

    /**
     * Adds one attempt in TW or KR in every case, and in CN only when a weak admin candidate or
     * the brand/street pattern from hasSingleAdminPoiStreet is present; since && binds before ||,
     * the CN clause is grouped on its own.
     */
    private <E extends TagCandidate> int extendAttemptCntForVagueCandidate(List<E> groups, int cnt) {
        if (Region.is(Region.CN)
                && (hasWeekCandidateFromKnowledge(groups) || hasSingleAdminPoiStreet(groups))
                || Region.is(Region.TW) || Region.is(Region.KR)) {
            cnt++;
        }
        return cnt;
    }

    /**
     * True only when the list holds all three: a brand candidate with no admin level, a brand
     * candidate with exactly one, and a candidate with a street but no brand. Brand candidates
     * with two or three admin levels count toward none of these.
     */
    private <T extends TagCandidate> boolean hasSingleAdminPoiStreet(List<T> candidates) {
        boolean hasBrandNoAdmin = false;
        boolean hasBrandOneAdmin = false;
        boolean hasStreet = false;
        for (TagCandidate tc : candidates) {
            if (StringUtils.isNotEmpty(tc.getBrand(null))) {
                if (getAdminCnt(tc) == 0) {
                    hasBrandNoAdmin = true;
                } else if (getAdminCnt(tc) == 1) {
                    hasBrandOneAdmin = true;
                }
            } else if (StringUtils.isNotEmpty(tc.getStreet(null))) {
                hasStreet = true;
            }
        }
        return hasBrandNoAdmin && hasBrandOneAdmin && hasStreet;
    }

    /**
     * True as soon as any group's knowledge context flags it as a weak admin candidate.
     */
    private <E extends TagCandidate> boolean hasWeekCandidateFromKnowledge(List<E> groups) {
        for (TagCandidate tc : groups) {
            if (tc.getKnowledgeContext().isWeekAdminCandidate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index cnt is the first group that would not be tried; if its door matches digits, 弄, digits,
     * 号, one more attempt is allowed so that group is searched too. The size check keeps get(cnt)
     * in range.
     */
    private <T extends TagCandidate> int extendAttemptCntForCNVagueDoor(List<T> candidates, int cnt) {
        if (Region.is(Region.CN) && candidates.size() > cnt
                && candidates.get(cnt).getDoor("").matches("^\\d+弄\\d+[号]$")) {
            cnt += 1;
        }
        return cnt;
    }

    /**
     * Counts the non-empty city, sub-city and state tags, giving 0 to 3; country is not counted.
     */
    private int getAdminCnt(TagCandidate tc) {
        int cnt = 0;
        if (StringUtils.isNotEmpty(tc.getCity(null))) {
            cnt++;
        }
        if (StringUtils.isNotEmpty(tc.getSubCity(null))) {
            cnt++;
        }
        if (StringUtils.isNotEmpty(tc.getState(null))) {
            cnt++;
        }
        return cnt;
    }

    /**
     * Searches candidates one at a time, letting earlier results decide whether later ones are
     * searched. The has-flags only go from false to true, and each iteration hands a fresh
     * snapshot of them to the skip conditions, so a candidate is judged by what all earlier
     * candidates found.
     */
    private <T extends TagCandidate> void sequentialSearch(RequestWrapper<OneboxRequest> request,
            List<Result> results, List<T> candidates, StringBuffer sb,
            AddressIdentifyResponse addressIdentifyResponse, int attempts)
            throws SearchFlowException {
        boolean hasGoodAddress = false;
        boolean hasDoorStreet = false;
        boolean hasGoodPoi = false;
        boolean hasCategory = false;
        boolean hasMediumExact = false;

        boolean hasGoodSuggestionCandidate = request.getRequest().isHasGoodSuggestionCandidate();

        // Computed once over all candidates, so it does not change as results arrive.
        boolean hasSingleAdminCandidate =
                ExactPreferredUtils.foundSingleAdminCandidate(request.getRequest().getQuery(),
                        candidates, ExactPreferredUtils.getMaxCandidates(request.getRequest()));
        for (int i = 0; i < attempts && i < candidates.size(); i++) {
            // Rebuilt on each iteration because it reads the results collected so far.
            SearchContext ctx =
                    createSearchContext(candidates, i, request.getRequest(), addressIdentifyResponse, results);
            ConditionContext cctx =
                    createConditionContext(hasGoodAddress, hasDoorStreet, hasGoodPoi, hasCategory,
                            hasMediumExact, hasSingleAdminCandidate, ctx);

            // A skipped candidate leaves every flag unchanged and adds no result.
            if (ExactPreferredUtils.atLeastOneSatisfied(commonSkipConditions, cctx, request, candidates,
                    results, i)) {
                continue;
            }

            Result ret = null;
            if (ExactPreferredUtils.isPOI(candidates.get(i))) {
                if (ExactPreferredUtils.atLeastOneSatisfied(poiSkipConditions, cctx, request, candidates,
                        results, i)) {
                    continue;
                }

                try {
                    // Restricts slow searching once a good suggestion exists, a
                    // MediumExact-or-better result was already found, or the request is a light
                    // search.
                    boolean retrictForSlow = hasGoodSuggestionCandidate || hasMediumExact
                            || request.getRequest().isLightSearch();
                    ret = searcher.searchPOI(request, candidates.get(i), sb, retrictForSlow,
                            hasSingleAdminCandidate, ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Logged even when the search failed, as a count of 0.
                sb.append("Result count:").append(
                        ret == null ? 0
                                : ret.getPlaceResponseWrapper()
                                        .getResponse().getPois().size())
                        .append(";");
                // Invalid results stop here with continue, so they never set hasGoodPoi,
                // hasCategory or hasMediumExact.
                if (ExactPreferredUtils.validResult(ret, true)) {
                    results.add(ret);
                } else {
                    continue;
                }
                if (ExactPreferredUtils.isGoodPoi(ret)) {
                    hasGoodPoi = true;
                }
                // hasCategory needs a good POI from this or any earlier candidate, plus a
                // category-path current candidate.
                if (hasGoodPoi) {
                    if (ExactPreferredUtils.isCategoryPath(candidates.get(i))) {
                        hasCategory = true;
                    }
                }

                // betterOrEquals makes MediumExact and any better precision count; once set, it
                // restricts every later search.
                if (null != ret && null != ret.getPrecision()
                        && ret.getPrecision().betterOrEquals(Precision.MediumExact)) {
                    hasMediumExact = true;
                }
            } else {
                if (ExactPreferredUtils.atLeastOneSatisfied(addressSkipConditions, cctx, request, candidates,
                        results, i)) {
                    continue;
                }

                try {
                    // Address searches add one more reason to restrict: the search context marks
                    // the street count restricted when the current candidate is street-only and an
                    // earlier exact single-admin result exists.
                    boolean retrictForSlow = ctx.isStreetCntRestricted() || hasMediumExact
                            || hasGoodSuggestionCandidate || request.getRequest().isLightSearch();
                    ret = searcher.searchAddress(request, candidates.get(i), retrictForSlow,
                            hasSingleAdminCandidate, ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sb.append("Result count:")
                        .append(ret == null ? 0
                                : ret.getGeocoderResponseWrapper()
                                        .getResponse().getAddresses().size())
                        .append(";");
                // Address results are validated with false, while POI results above use true.
                if (ExactPreferredUtils.validResult(ret, false)) {
                    results.add(ret);
                } else {
                    continue;
                }
                if (ExactPreferredUtils.isGoodStreet(ret)) {
                    hasGoodAddress = true;
                }

                if (null != ret && null != ret.getPrecision()
                        && ret.getPrecision().betterOrEquals(Precision.MediumExact)) {
                    hasMediumExact = true;
                }

                if (!StringUtils.isEmpty(candidates.get(i).getDoor(" "))
                        && !StringUtils.isEmpty(candidates.get(i).getStreet(" "))) {
                    hasDoorStreet = true;
                }
            }
        }
    }

    private ConditionContext createConditionContext(boolean hasGoodAddress, boolean hasDoorStreet,
            boolean hasGoodPoi, boolean hasCategory, boolean hasMediumExact,
            boolean hasSingleAdminCandidate, SearchContext ctx) {
        ConditionContext cctx = new ConditionContext();
        cctx.setHasGoodAddress(hasGoodAddress);
        cctx.setHasDoorStreet(hasDoorStreet);
        cctx.setHasGoodPoi(hasGoodPoi);
        cctx.setHasCategory(hasCategory);
        cctx.setHasMediumExact(hasMediumExact);
        cctx.setHasSingleAdminCandidate(hasSingleAdminCandidate);
        cctx.setSearchContext(ctx);
        return cctx;
    }

    /**
     * Builds the per-candidate context passed to the searcher: nearby when the candidate has no
     * admin, tag markers for each matching check, and an indicated admin when the brand names a
     * university. Returns null for an out-of-range index, which the loop in sequentialSearch never
     * passes.
     */
    private <T extends TagCandidate> SearchContext createSearchContext(List<T> candidates, int i,
            OneboxRequest request, AddressIdentifyResponse addressIdentifyResponse, List<Result> results) {
        if (candidates == null || i >= candidates.size()) {
            return null;
        }
        TagCandidate cc = candidates.get(i);
        SearchContext ret = new SearchContext();
        ret.setNearby(cc.isAdminEmpty());
        if (ExactPreferredUtils.foundSingleAdminCandidate(request.getQuery(), candidates,
                ExactPreferredUtils.getMaxCandidates(request))) {
            ret.addTagContext(SearchContext.TagContext.HAS_SINGLE_TAG_ADMIN);
        }
        if (ExactPreferredUtils.isBrandStreetPath(cc) && cc.isAdminEmpty()) {
            ret.addTagContext(SearchContext.TagContext.BRAND_STREET);
        }
        if (streetIsCategory(candidates, i)) {
            ret.addTagContext(SearchContext.TagContext.STREET_IS_CATEGORY);
        }
        if (ExactPreferredUtils.isDoorOverlapWithZip(candidates, i)) {
            ret.addTagContext(SearchContext.TagContext.DOOR_ZIP_OVERLAP);
        }
        if (nameContainsAdmin(candidates, i)) {
            ret.addTagContext(SearchContext.TagContext.NAME_INDICATE_ADMIN);
            // Scans all candidates in list order, the current one included, and takes the first
            // that has a state or a city; within one candidate the state wins. Example: [A with
            // city X, B with state Y] gives city X, since A is reached first.
            for (TagCandidate c : candidates) {
                String state = c.getState("");
                if (StringUtils.isNotEmpty(state)) {
                    ret.setIndicatedAdmin(state, Tag.STATE);
                    ret.setAddressIdentifyResponse(addressIdentifyResponse);
                    ret.setStreetCntRestricted(foundExactAdminAndCurrentIsStreet(candidates.get(i), results,
                            request.getQuery()));
                    // The early return sets the same two fields as the code after the loop, so the
                    // context is complete on either path.
                    return ret;
                }
                String city = c.getCity("");
                if (StringUtils.isNotEmpty(city)) {
                    ret.setIndicatedAdmin(city, Tag.CITY);
                    break;
                }
            }
        }
        ret.setAddressIdentifyResponse(addressIdentifyResponse);
        ret.setStreetCntRestricted(
                foundExactAdminAndCurrentIsStreet(candidates.get(i), results, request.getQuery()));
        return ret;
    }

    /**
     * True only when the current candidate is street-only and some earlier result comes from a
     * single-admin candidate with precision exactly Exact; MediumExact does not count here.
     */
    private boolean foundExactAdminAndCurrentIsStreet(TagCandidate tc, List<Result> softRes,
            String query) {
        if (!ExactPreferredUtils.isStreetOnly(tc)) {
            return false;
        }
        if (CollectionUtils.isEmpty(softRes)) {
            return false;
        }
        for (Result r : softRes) {
            if (r.getTagCandidate() != null
                    && ExactPreferredUtils.isSingleAdminCandidate(query, r.getTagCandidate())
                    && r.getPrecision() == Precision.Exact) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the current candidate's trimmed street equals, ignoring case, the trimmed brand of
     * another candidate that carries a CATEGORY sub-tag; the candidate itself is excluded from the
     * comparison.
     */
    private <T extends TagCandidate> boolean streetIsCategory(List<T> candidates, int i) {
        if (candidates == null || i >= candidates.size()) {
            return false;
        }
        T cc = candidates.get(i);
        if (cc.isStreetEmpty()) {
            return false;
        }
        String _street = cc.getStreet(" ").trim();

        for (int j = 0; j < candidates.size(); j++) {
            if (j == i) {
                continue;
            }
            TagCandidate tc = candidates.get(j);
            if (!tc.isBrandEmpty()) {
                String _brand = tc.getBrand(" ").trim();
                if (_brand.equalsIgnoreCase(_street) && tc.hasSubTagType(TokenType.CATEGORY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the current candidate is a brand without admin, or a brand with a country, whose
     * brand ends in a university suffix, and some other candidate carries a city or state.
     */
    private <T extends TagCandidate> boolean nameContainsAdmin(List<T> candidates, int i) {
        if (candidates == null || i >= candidates.size()) {
            return false;
        }
        TagCandidate cc = candidates.get(i);
        if ((!cc.isBrandEmpty() && cc.isAdminEmpty()) || cc.isBrandWithCountry()) {
            if (!isUniversity(cc.getBrand(""))) {
                return false;
            }
            for (int j = 0; j < candidates.size(); j++) {
                if (j != i && (StringUtils.isNotEmpty(candidates.get(j).getCity(""))
                        || StringUtils.isNotEmpty(candidates.get(j).getState("")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A suffix test only, so a brand that merely contains one of these words elsewhere does not
     * match.
     */
    private boolean isUniversity(String brand) {
        for (String school_category : school_categories) {
            if (brand.endsWith(school_category)) {
                return true;
            }
        }
        return false;
    }


}

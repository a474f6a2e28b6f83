/*
 * Runs a onebox search over the leading tag candidates of a query, then ranks, prunes and selects
 * the results into the response. In cloud mode each candidate becomes a Retriever task on a static
 * thread pool, and mergeResults keeps only valid task results. Otherwise sequentialSearch goes
 * through the candidates in order. It carries flags from earlier valid results into a
 * ConditionContext, so that rule Conditions can skip a later candidate without searching it.
 * Timing and path details build up in a shared StringBuffer that is appended to the context's
 * debug info at the end.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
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
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsBadPoi;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsCityStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsLowConfidenceStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodAddrAndCurrentIsPoiOnly;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodFromCityStreetAndCurrentIsStreetOrStreetDoor;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodNearbyAndCurrentIsInFarawayUnimportantAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodNearbyPOIAdminAndCurrentIsPoiAdmin;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodPoiAndCurrentIsShortStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodPoiAndCurrentIsStreet;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodResultFromCityPOIAndCurrentIsPoi;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasGoodUniversityAndCurrentIsAdminUniversity;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasStreetCityAndCurrentIsStreetState;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasStreetDoorAndCurrentIsBrandStreetDoor;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.HasXstreetAndCurrentIsBrandXmarkStreet;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.PlaceSearchService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * A Strategy that searches each candidate as a POI when it has a brand and as an address
 * otherwise. Its SearcherWrapper is made once per instance and used by every request and task.
 */
public class ExactPreferred extends Strategy
{

    /**
     * Index program name that turns off the thread pool; the constructor compares it
     * case-insensitively.
     */
    private static final String PROGRAM_FORD = "FORD";
    
    /**
     * Second index program name that turns off the thread pool, compared the same way as the
     * first.
     */
    private static final String PROGRAM_YANGZI = "YANGZI";
    
    /**
     * Base number of candidates tried before getAttemptCnt adds extra attempts;
     * createSearchContext also passes it as the limit to foundSingleAdminCandidate.
     */
    private static final int MAX_CANDIDATES = 2;

    /**
     * One wrapper serves every candidate; doExecute resets its only-one-candidate flag on each
     * request before any search runs.
     */
    private SearcherWrapper searcher = null;

    public ExactPreferred(PlaceSearchService placeSearchService)
    {
        searcher = new SearcherWrapper(placeSearchService);
        // Decided once at construction from the index program, so an instance never changes mode
        // later; a program of "ford" in any case gives false here.
        this.useThreadPool = !PROGRAM_FORD.equalsIgnoreCase(ServiceFactory.getIndexMetaInfoService().getProgram()) 
                && !PROGRAM_YANGZI.equalsIgnoreCase(ServiceFactory.getIndexMetaInfoService().getProgram());
    }

    @Override
    protected void doExecute(
            RequestWrapper<OneboxRequest> requestWrapper,
            ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
    {
        // Builds the shared pool only for cloud requests on an instance that allows pooling; other
        // calls leave it as it is.
        initThreadPool(requestWrapper);

        List<TagCandidate> tagCandidates = contextWrapper.getContext().getTagCandidates();
        OneboxResponse finalResponse = responseWrapper.getResponse();
        finalResponse.setSearchLat(requestWrapper.getRequest().getLat());
        finalResponse.setSearchLon(requestWrapper.getRequest().getLon());
        StringBuffer debugInfo = new StringBuffer("<<<---");
        // Set on the shared searcher before tasks start, so every search in this request sees the
        // same value.
        searcher.setOnlyOneCandidate(tagCandidates.size() == 1);

        List<Result> results = new ArrayList<Result>();
        List<Retriever> tasks = new ArrayList<Retriever>();
        // attemptCnt can exceed the number of candidates, so the loop is bounded by both; for
        // example, 3 candidates with one single-admin candidate give attemptCnt 3, and all three
        // are tried.
        int attemptCnt = getAttemptCnt(requestWrapper, tagCandidates);
        for(int i = 0; i < attemptCnt && i < tagCandidates.size(); i++)
        {
            Retriever task = new Retriever(requestWrapper, tagCandidates.get(i), debugInfo);
            tasks.add(task);
        }
        // invokeAll blocks until every task finishes and returns futures in task order, so merged
        // results keep candidate order for the ranker.
        if (SearchMode.Cloud.equals(requestWrapper.getRequest().getSearchMode()))
        {
            try
            {
                List<Future<Result>> futures = threadPool.invokeAll(tasks);
                for (Future<Result> future: futures)
                {
                    mergeResults(future, results);
                }
            }
            catch (Exception e)
            {
                // A failure here ends the merge loop; only futures merged before it contribute
                // results, and the message goes to the timer trace.
                STimer.put("onebox-exception",  e.getMessage());
            }
        }
        else
        {
            // Non-cloud requests use the rule-gated sequential path, which can skip candidates
            // based on earlier results.
            sequentialSearch(requestWrapper, results,  tagCandidates, debugInfo);
        }
        // With no valid result, the response keeps only the search coordinates set above, and the
        // debug block is appended without its closing marker.
        if(results.isEmpty())
        {
            contextWrapper.appendDebugInfo(debugInfo.toString());
            return;
        }
        long t1 = System.currentTimeMillis();
        // Ranking must come first: removeBadResults and selectResults both work on the ranked
        // order, and selection reads the first element's worst precision.
        Precision bestPrecision = ResultRanker.rankResults(results);
        long t2 = System.currentTimeMillis();
        debugInfo.append("Aggregator_rank=" + (t2 - t1) + ";");

        long t3 = System.currentTimeMillis();
        ExactPreferredUtils.removeBadResults(results);
        // Selection is given the best precision found by ranking and the worst precision held by
        // the top remaining result.
        ResultSelector.selectResults(bestPrecision, results.get(0).getWorstPrecision(), finalResponse,
                results);
        long t4 = System.currentTimeMillis();
        debugInfo.append("Aggregator_select=" + (t4 - t3) + ";");

        debugInfo.append("--->>>");
        contextWrapper.appendDebugInfo(debugInfo.toString());

        // After the aggregator block, each kept result adds one block with its geocoder and/or
        // place debug text, depending on which wrapper it has.
        for (Result result : results)
        {
            contextWrapper.appendDebugInfo("\n<<<---One path:");
            if (result.getGeocoderResponseWrapper() != null)
            {
                contextWrapper.appendDebugInfo(result.getGeocoderResponseWrapper().getDebugInfo());
            }
            if (result.getPlaceResponseWrapper() != null)
            {
                contextWrapper.appendDebugInfo(result.getPlaceResponseWrapper().getDebugInfo());
            }
            contextWrapper.appendDebugInfo("--->>>\n");
        }
    }
    
    /**
     * Defaults to true but is always overwritten by the constructor.
     */
    private boolean useThreadPool = true;
    /**
     * Core pool size; the pool is built with an unbounded queue, and ThreadPoolExecutor starts
     * threads beyond the core size only when its queue is full.
     */
    private static final int MIN_THREADS_CLOUD = 10;
    /**
     * Maximum pool size passed to the executor; given the unbounded queue, the core size is what
     * bounds concurrency.
     */
    private static final int MAX_THREADS_CLOUD = 100;
    /**
     * Static, so one pool is shared by every ExactPreferred instance in the JVM and lives until
     * the JVM exits.
     */
    private static ExecutorService threadPool = null;
    /**
     * Guards the lazy creation of the static pool so concurrent first requests build only one
     * executor.
     */
    private static Object threadPoolMutex = new Object(); 
    /**
     * Creates the shared pool on the first cloud request that allows pooling; later calls find it
     * non-null and return.
     */
    private void initThreadPool(RequestWrapper<OneboxRequest> requestWrapper)
    {
        if(!useThreadPool || requestWrapper.getRequest().getSearchMode() != SearchMode.Cloud)
            return;
        synchronized (threadPoolMutex)
        {
            if (threadPool == null)
            {
                // A keep-alive of zero applies only to threads above the core size.
                threadPool = new ThreadPoolExecutor(MIN_THREADS_CLOUD, MAX_THREADS_CLOUD, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), 
                        new ThreadFactory(){
                    ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
                    public Thread newThread(Runnable r)
                    {
                        Thread t = defaultThreadFactory.newThread(r);  
                        // Daemon threads keep idle pool workers from holding the JVM open at
                        // shutdown.
                        t.setDaemon(true); 
                        return t; 
                    }
                    
                });
            }
        }
    }
    
    /**
     * Blocks on the future, then validates by candidate type: a brand-less candidate is checked as
     * an address result, otherwise as a POI result. The task's timer is merged even when the
     * result is rejected or has no candidate.
     */
    private void mergeResults(Future<Result> partialResults, List<Result> results)
    {
        //Merge the task's result into the result list
        try
        {
            Result result = partialResults.get();
            if(result != null)
            {
                if(result.getTagCandidate()!=null)
                {
                    if(result.getTagCandidate().isBrandEmpty())
                    {
                        if(validResult(result, false))
                            results.add(result);
                    }
                    else
                    {
                        if(validResult(result, true))
                            results.add(result);
                    }
                }
                STimer sTimer = result.getSTimer();
                if(sTimer!=null)
                    STimer.add(sTimer);
            }
        }
        catch(Exception e)
        {
            // Any failure from get, or from validation, drops that candidate's result and is
            // recorded with its class name.
            STimer.put("onebox-merge-exception", e.getClass().getName() + ":" + e.getMessage());
        }
    }
    
    /**
     * Searches a single candidate on a pool thread. It passes false, false and null for
     * medium-exact, single-admin and search context, because parallel tasks cannot see each
     * other's results.
     */
    private class Retriever implements Callable<Result>{
        
        /**
         * Candidate this task searches; its brand decides POI or address search.
         */
        private TagCandidate candidate;

        private RequestWrapper<OneboxRequest> requestWrapper;
        
        /**
         * The request-wide debug buffer shared by all tasks; StringBuffer appends are
         * synchronized, but their order follows task completion.
         */
        private StringBuffer buffer;
        
        public Retriever(RequestWrapper<OneboxRequest> requestWrapper, TagCandidate candidate, StringBuffer debugInfo)
        {
            this.requestWrapper = requestWrapper;
            this.candidate = candidate;
            this.buffer = debugInfo;
        }

        @Override
        public Result call() throws Exception
        {
            // Timer name is keyed by the worker thread's name, so each concurrently running task
            // records into its own trace.
            String stimerName = "onebox-parallel-" + Thread.currentThread().getName(); 
            STimer.create(stimerName);
            STimer.push(stimerName);
            Result result = null;
            try
            {
                if(isPOI(candidate))
                {
                    result = searcher.searchPOI(requestWrapper, candidate, buffer, false, false, null);
                }
                else
                {
                    long t1 = System.currentTimeMillis();
                    result = searcher.searchAddress(requestWrapper, candidate, false, false, null);
                    long t2 = System.currentTimeMillis();
                    // Only the address branch records its own timing here; the POI branch receives
                    // the buffer and writes its own details.
                    buffer.append("Aggregator_address=" + (t2-t1) + ";");
                }
            }
            catch(Exception e)
            {
                // Search failures are swallowed so that one bad candidate does not fail invokeAll;
                // result stays null.
                STimer.put("onebox-task-exception", e);
            }
            finally
            {
                // Popping in finally keeps the timer stack balanced on failure; when a timer
                // exists but the search failed, an empty Result is created just to carry it back
                // to mergeResults.
                STimer sTimer = STimer.pop();
                if(sTimer!=null)
                {
                    if(result==null)
                        result = new Result();
                    result.setSTimer(sTimer);
                }   
            }
            return result;
        }
    }    

    /**
     * Starts from the base of 2 and adds one for each single-admin candidate anywhere in the list,
     * then applies the China-only extension. For example, 4 candidates with 2 single-admin ones
     * give 4.
     */
    private int getAttemptCnt(RequestWrapper<OneboxRequest> requestWrapper,
            List<TagCandidate> candidates)
    {
        int attemptCnt = MAX_CANDIDATES;
        for (TagCandidate candidate : candidates)
        {
            if (ExactPreferredUtils.isSingleAdminCandidate(requestWrapper.getRequest().getQuery(), candidate))
                attemptCnt++;
        }
        return extendAttemptCntForCNVagueAdmin(candidates, attemptCnt);
    }

    private int extendAttemptCntForCNVagueAdmin(List<TagCandidate> candidates,
            int attemptCnt)
    {
        // The extension applies only when the current region is CN.
        if (Region.is(Region.CN))
        {
            boolean hasBrandWithoutAdminCandidate = false;
            boolean hasBrandWithSingleAdminCandidate = false;
            boolean hasStreetCandidate = false;
            for (TagCandidate candidate : candidates)
            {
                // A brand takes precedence, so a candidate with both a brand and a street counts
                // only as a brand candidate.
                if (StringUtils.isNotEmpty(candidate.getBrand(null)))
                {
                    if (getAdminCnt(candidate) == 0)
                        hasBrandWithoutAdminCandidate = true;
                    else if (getAdminCnt(candidate) == 1)
                        hasBrandWithSingleAdminCandidate = true;
                }
                else if (StringUtils.isNotEmpty(candidate.getStreet(null)))
                {
                    hasStreetCandidate = true;
                }
            }

            // All three kinds must be present to add exactly one attempt; for example, 4 becomes
            // 5.
            if (hasBrandWithoutAdminCandidate && hasBrandWithSingleAdminCandidate
                    && hasStreetCandidate)
            {
                attemptCnt = attemptCnt + 1;
            }
        }
        return attemptCnt;
    }

    /**
     * Counts how many of city, sub-city and state are non-empty, so the result is between 0 and 3.
     */
    private int getAdminCnt(TagCandidate candidate)
    {
        int adminCnt = 0;
        if (StringUtils.isNotEmpty(candidate.getCity(null)))
            adminCnt ++;
        if (StringUtils.isNotEmpty(candidate.getSubCity(null)))
            adminCnt ++;
        if (StringUtils.isNotEmpty(candidate.getState(null)))
            adminCnt ++;
        return adminCnt;
    }
    
    /**
     * Goes through the candidates in list order, one at a time. Flags start false and are raised
     * only by valid results; each candidate first checks the common rules, then the POI or address
     * rules, and any satisfied rule skips its search. Exceptions are wrapped and rethrown only
     * when there is a single candidate.
     */
    private void sequentialSearch(RequestWrapper<OneboxRequest> requestWrapper, List<Result> results,
            List<TagCandidate> candidates, StringBuffer debugInfo) throws SearchFlowException
    {
        boolean hasMediumExact = false;
        boolean hasGoodAddress = false;
        boolean hasGoodFromCity = false;
        boolean hasGoodPoi = false;
        boolean hasCategory = false;
        // Computed once with a limit of 2, so every candidate sees the same single-admin flag.
        boolean hasSingleAdminCandidate = ExactPreferredUtils.foundSingleAdminCandidate(
                requestWrapper.getRequest().getQuery(), candidates, 2);

        // Evaluation stops at the first satisfied rule, so order decides which conditions are
        // evaluated, and in which order, for a candidate.
        Condition[] commonRules =
        { 
                new HasGoodPoiAndCurrentIsStreet(), 
                new HasExactBrandStreetAndCurrentIsLowConfidenceFromModel(), 
                new HasGoodNearbyAndCurrentIsInFarawayUnimportantAdmin() };

        Condition[] poiRules =
        { 
                new HasGoodAddrAndCurrentIsBadPoi(),
                new HasGoodAddrAndCurrentIsPoiOnly(),
                new HasExactAndCurrentIsLowConfidencePoiStreet(), 
                new FoundWholeQueryExactly(),
                new HasExactPoiAndCurrentIsLowConfidencePoiStreetAdmin(),
                new HasExactPoiAndCurrentIsLowConfidenceFromModel(),
                new HasGoodNearbyPOIAdminAndCurrentIsPoiAdmin(),
                new HasGoodResultFromCityPOIAndCurrentIsPoi(),
                new HasExactAndCurrentIsCityPoi(),
                new HasGoodUniversityAndCurrentIsAdminUniversity(),
                new HasStreetDoorAndCurrentIsBrandStreetDoor(),
                new HasXstreetAndCurrentIsBrandXmarkStreet() };

        Condition[] addrRules =
        { 
                new HasGoodAddrAndCurrentIsLowConfidenceStreet(), 
                new HasDoorStreetExactAndDoorZipOverlap(), 
                new HasCategoryAndCurrentHasStreet(),
                new HasGoodPoiAndCurrentIsShortStreet(),
                new HasGoodFromCityStreetAndCurrentIsStreetOrStreetDoor(),
                new HasGoodAddrAndCurrentIsCityStreet(),
                new HasStreetCityAndCurrentIsStreetState()};
        // Uses the same attempt limit as the parallel path, so both modes consider the same
        // leading candidates.
        int attemptCnt = getAttemptCnt(requestWrapper, candidates);
        for(int i = 0; i < attemptCnt && i < candidates.size(); i++)
        {
            Result result = null;
            SearchContext searchContext = createSearchContext(candidates, i, requestWrapper.getRequest());
            // The flags are a snapshot of earlier iterations, so the first candidate always sees
            // them all false.
            ConditionContext conditionContext = createConditionContext(hasGoodAddress, hasGoodFromCity,
                    hasGoodPoi, hasCategory, hasMediumExact, hasSingleAdminCandidate, searchContext);

            if (atLeastOneSatisfied(commonRules, conditionContext, requestWrapper, candidates,
                    results, i))
            {
                continue;
            }
            if (isPOI(candidates.get(i)))
            {
                if (atLeastOneSatisfied(poiRules, conditionContext, requestWrapper,
                        candidates, results, i))
                {
                    continue;
                }
                long t1 = System.currentTimeMillis();
                try
                {
                    result = searcher.searchPOI(requestWrapper, candidates.get(i), debugInfo, hasMediumExact,
                            hasSingleAdminCandidate, searchContext);
                }
                catch(Exception e)
                {
                    // A failed search leaves result null and moves on to the next candidate,
                    // unless it is the only candidate, in which case the request fails.
                    e.printStackTrace();
                    if(candidates.size() == 1)
                        throw new SearchFlowException(e, "Place search exception");
                }
                long t2 = System.currentTimeMillis();
                debugInfo.append("Aggregator_poi=" + (t2 - t1) + ";");
                // Logs zero hits for a null result; otherwise it reads the POI list size from the
                // place response.
                debugInfo
                        .append("Result count:")
                        .append(result == null ? 0 : ((PlaceSearchResponse) result
                                .getPlaceResponseWrapper().getResponse()).getPois().size())
                        .append(";");

                if(validResult(result, true))
                {
                    results.add(result);
                    // Reassigned by every valid POI result rather than accumulated, so a later POI
                    // whose top relevance is below Medium clears it.
                    hasGoodPoi = ((POI) ((PlaceSearchResponse) result.getPlaceResponseWrapper()
                            .getResponse()).getPois().get(0)).getQuantizedRelevance()
                            .betterOrEquals(Precision.Medium);
                    // Once set, hasCategory stays true for the rest of the loop.
                    if (hasGoodPoi && ExactPreferredUtils.isCategoryPath(candidates.get(i)))
                    {
                        hasCategory = true;
                    }
                    // Either path can raise hasMediumExact, and it then stays set for all later
                    // candidates.
                    if (result.getPrecision().betterOrEquals(Precision.MediumExact))
                    {
                        hasMediumExact = true;
                    }
                }
            }
            else
            {
                if (atLeastOneSatisfied(addrRules, conditionContext, requestWrapper,
                        candidates, results, i))
                {
                    continue;
                }
                
                long t1 = System.currentTimeMillis();
                try
                {
                    result = searcher.searchAddress(requestWrapper, candidates.get(i), hasMediumExact, hasSingleAdminCandidate, searchContext);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    if(candidates.size() == 1)
                        throw new SearchFlowException(e, "Address search exception");
                }
                long t2 = System.currentTimeMillis();
                debugInfo.append("Aggregator_address=" + (t2 - t1) + ";");
                debugInfo
                        .append("Result count:")
                        .append(result == null ? 0 : ((GeoCodingResponse) result
                                .getGeocoderResponseWrapper().getResponse()).getAddresses().size())
                        .append(";");
                if(validResult(result, false))
                {
                    results.add(result);
                    // A good address needs both a street in the candidate and a result that
                    // isBetterAddressResult judges against Exact.
                    if (!StringUtils.isEmpty(candidates.get(i).getStreet(null))
                            && ExactPreferredUtils.isBetterAddressResult(result, Precision.Exact))
                    {
                        hasGoodAddress = true;
                    }
                    if (result.getPrecision().betterOrEquals(Precision.MediumExact))
                    {
                        hasMediumExact = true;
                    }
                    // Set for any valid address result whose candidate has both a door and a
                    // street, whatever its precision; it reaches the rules as the door-street
                    // flag.
                    if (!StringUtils.isEmpty(candidates.get(i).getDoor(" "))
                            && !StringUtils.isEmpty(candidates.get(i).getStreet(" ")))
                    {
                        hasGoodFromCity = true;
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first satisfied rule, so later rules are not evaluated; a null array
     * means no rule applies.
     */
    private boolean atLeastOneSatisfied(Condition[] rules, ConditionContext context,
            RequestWrapper<OneboxRequest> requestWrapper, List<TagCandidate> candidates,
            List<Result> results, int currentIndex)
    {
        if (rules == null)
        {
            return false;
        }
        for (Condition rule : rules)
        {
            if (rule.isSatisfied(context, requestWrapper, candidates, results, currentIndex))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the loop flags into a fresh context per candidate; hasGoodFromCity is stored through
     * setHasDoorStreet.
     */
    private ConditionContext createConditionContext(boolean hasGoodAddress, boolean hasGoodFromCity,
            boolean hasGoodPoi, boolean hasCategory, boolean hasMediumExact,
            boolean hasSingleAdminCandidate, SearchContext searchContext)
    {
        ConditionContext context = new ConditionContext();
        context.setHasGoodAddress(hasGoodAddress);
        context.setHasDoorStreet(hasGoodFromCity);
        context.setHasGoodPoi(hasGoodPoi);
        context.setHasCategory(hasCategory);
        context.setHasMediumExact(hasMediumExact);
        context.setHasSingleAdminCandidate(hasSingleAdminCandidate);
        context.setSearchContext(searchContext);

        return context;
    }

    /**
     * Builds per-candidate tags for the searcher and the rules; an out-of-range index or a null
     * list gives null. Nearby is set when the candidate has no admin part.
     */
    private SearchContext createSearchContext(List<TagCandidate> candidates, int currentIndex,
            OneboxRequest request)
    {
        if (candidates == null || currentIndex >= candidates.size())
        {
            return null;
        }
        SearchContext context = new SearchContext();

        TagCandidate candidate = candidates.get(currentIndex);

        context.setNearby(candidate.isAdminEmpty());
        if (ExactPreferredUtils.foundSingleAdminCandidate(request.getQuery(), candidates,
                MAX_CANDIDATES))
        {
            context.addTagContext(SearchContext.TagContext.HAS_SINGLE_TAG_ADMIN);
        }
        // BRAND_STREET is added only when the candidate follows the brand-street path and also has
        // no admin part.
        if (ExactPreferredUtils.isBrandStreetPath(candidate))
        {
            if (candidate.isAdminEmpty())
            {
                context.addTagContext(SearchContext.TagContext.BRAND_STREET);
            }
        }
        if (streetIsCategory(candidates, currentIndex))
        {
            context.addTagContext(SearchContext.TagContext.STREET_IS_CATEGORY);
        }

        if (isDoorOverlapWithZip(candidates, currentIndex))
        {
            context.addTagContext(SearchContext.TagContext.DOOR_ZIP_OVERLAP);
        }

        if (nameContainsAdmin(candidates, currentIndex))
        {
            context.addTagContext(SearchContext.TagContext.NAME_INDICATE_ADMIN);
            // The admin name is the city of the first candidate in list order that has one, and
            // that candidate may be the current one.
            for (TagCandidate cand : candidates)
            {
                String city = cand.getCity("");
                if (StringUtils.isNotEmpty(city))
                {
                    context.setAdminIndicatedByName(city);
                    break;
                }
            }
        }
        return context;
    }

    /**
     * True when the current candidate's door equals another candidate's zip, or its zip equals
     * another's door, with values trimmed and compared case-insensitively; for example, door
     * "12345" against another candidate's zip "12345" matches.
     */
    private boolean isDoorOverlapWithZip(List<TagCandidate> candidates, int currentIndex)
    {
        if (candidates == null || currentIndex >= candidates.size())
        {
            return false;
        }
        TagCandidate candidate = candidates.get(currentIndex);

        String door = candidate.getDoor(" ").trim();
        if (StringUtils.isNotEmpty(door))
        {
            for (int i = 0; i < candidates.size(); i++)
            {
                if (i == currentIndex)
                {
                    continue;
                }
                if (!candidates.get(i).isZIPEmpty())
                {
                    String zip = candidates.get(i).getZip(" ").trim();
                    if (zip.equalsIgnoreCase(door))
                    {
                        return true;
                    }
                }
            }
        }

        // Second pass, in the reverse direction: the current zip checked against the other
        // candidates' doors.
        String zip = candidate.getZip(" ").trim();
        if (StringUtils.isNotEmpty(zip))
        {
            for (int i = 0; i < candidates.size(); i++)
            {
                if (i == currentIndex)
                {
                    continue;
                }
                if (!candidates.get(i).isDoorEmpty())
                {
                    door = candidates.get(i).getDoor(" ").trim();
                    if (door.equalsIgnoreCase(zip))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the current candidate's street text equals, ignoring case, the brand of another
     * candidate whose brand token type is CATEGORY.
     */
    private boolean streetIsCategory(List<TagCandidate> candidates, int currentIndex)
    {
        if (candidates == null || currentIndex >= candidates.size())
        {
            return false;
        }
        TagCandidate candidate = candidates.get(currentIndex);
        if (candidate.isStreetEmpty())
        {
            return false;
        }
        String street = candidate.getStreet(" ").trim();
        for (int i = 0; i < candidates.size(); i++)
        {
            if (i == currentIndex)
            {
                continue;
            }
            if (!candidates.get(i).isBrandEmpty())
            {
                String brand = candidates.get(i).getBrand(" ").trim();
                if (brand.equalsIgnoreCase(street)
                        && candidates.get(i).getBrandType() == TokenType.CATEGORY)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies only in the CN region, to a candidate with a brand and no admin part, or one whose
     * brand carries a country. It is true when the brand passes the suffix check and some other
     * candidate has a city.
     */
    private boolean nameContainsAdmin(List<TagCandidate> candidates, int currentIndex)
    {
        if (Region.getCurrentRegion() != Region.CN)
        {
            return false;
        }
        if (candidates == null || currentIndex >= candidates.size())
        {
            return false;
        }
        TagCandidate candidate = candidates.get(currentIndex);
        if ((!candidate.isBrandEmpty() && candidate.isAdminEmpty()) || candidate.isBrandWithCountry())
        {
            String brand = candidate.getBrand("");
            // only university names are treated as indicating an admin area
            if (!brand.endsWith("大学"))
            {
                return false;
            }
            for (int i = 0; i < candidates.size(); i++)
            {
                if (i == currentIndex)
                {
                    continue;
                }
                if (StringUtils.isNotEmpty(candidates.get(i).getCity("")))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires importance, precision and candidate to be set, plus a non-empty POI list for POI
     * results or a non-empty address list for address results.
     */
    private boolean validResult(Result result, boolean isPoi)
    {
        if(result == null || result.getImportance() == null || result.getPrecision() == null || result.getTagCandidate() == null)
        {
            return false;
        }
        if(isPoi)
        {
            if(result.getPlaceResponseWrapper() == null || result.getPlaceResponseWrapper().getResponse() == null || ((PlaceSearchResponse)result.getPlaceResponseWrapper().getResponse()).getPois() == null || ((PlaceSearchResponse)result.getPlaceResponseWrapper().getResponse()).getPois().isEmpty())
            {
                return false;
            }
        }
        else
        {
            if(result.getGeocoderResponseWrapper() == null || result.getGeocoderResponseWrapper().getResponse() == null || ((GeoCodingResponse)result.getGeocoderResponseWrapper().getResponse()).getAddresses() == null || ((GeoCodingResponse)result.getGeocoderResponseWrapper().getResponse()).getAddresses().isEmpty())
            {
                return false;
            }
        }
        return true;
    }    

    /**
     * A candidate with any brand is searched as a POI; all others go to address search.
     */
    private boolean isPOI(TagCandidate candidate)
    {
        return !candidate.isBrandEmpty();
    }
}

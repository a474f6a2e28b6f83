/*
 * Decides, for each autosuggest command, whether it should run for a given request by reading the
 * query text, the search kind flagged on the SuggestionContext, and the suggestions already stored
 * there per TaskType. Most run methods are pure predicates combining these checks.
 * hasCrossStreetTokens is the exception: it also writes the split cross streets back into the
 * context, which runLocalCrossStreetSuggestionCommand later reads. Many decisions depend on what
 * earlier commands have already put into the context, so the result for one command changes with
 * the order in which the caller asks. Shared private helpers gate commands on the current result
 * count, the active command type and the search mode.
 */
package com.fenvovel.onboard.search.autosuggest.policies;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * Defining the policies of autosuggest command executions.
 * 
 * Specifies which command is run on which search.
 *
 */
@SuppressWarnings("all")
public abstract class AbstractPolicy
{
    /**
     * Threshold passed to lessLimit: with 1, a single stored suggestion of the checked task type
     * is enough to block the command.
     */
    protected static final int MAX_LIMIT = 1;
    /**
     * Result count under which the global city command still runs in the CN region, instead of the
     * usual threshold of 1.
     */
    protected static final int CN_MAX_LIMIT = 5;
    /**
     * Regex delimiters tried in array order, and the first one found wins. The \s forms need
     * whitespace before "at" or "and", so "band" does not match while "elm and oak" does. The $
     * forms catch a trailing connector such as "elm and".
     */
    protected static final String[] CROSS_CHAR = { "&", "@", "/", "\\sat\\s", "\\sand\\s", "\\sat$", "\\sand$" };
    /**
     * Static and shared by every policy instance and thread. It is keyed by the raw delimiter
     * string and filled lazily by getDelimiterPatter.
     */
    protected static Map<String,Pattern> delimiterPatternMap = new ConcurrentHashMap<String,Pattern>();

    public boolean runChainSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        return context.isBrandSearch();
    }

    public boolean runCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        // Same brand-search gate as the chain command, but the category command is also skipped
        // when StringFuncs reports a numeric query term.
        return context.isBrandSearch() && !StringFuncs.hasQueryTermNumeric(request.getQuery());
    }
    
    public boolean runAdminCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        // Also needs both an admin area and the query with admin tokens removed; every admin*
        // command below checks the same two fields first.
        return context.isBrandSearch() && !StringFuncs.hasQueryTermNumeric(request.getQuery())  && context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null;
    }

    public boolean runKnowledgeAdminCommand(SuggestionContext context, SuggestionRequest request)
    { 
        // Chain and category suggestions share the request limit with this command. For example,
        // with limit 5, three chain and two category results make 5, so the command is skipped.
        if (chainCategorySuggestionCnt(context, request) >= request.getLimit())
        {
            return false;
        }
        
        //handle Ford case, skip if str is too short
        String indexProgram = ServiceFactory.getIndexMetaInfoService().getProgram();
        // Compares the whole program name ignoring case, whereas the cross-street and global brand
        // all-field checks use endsWithIgnoreCase. StringUtils.length counts a null query as 0, so
        // a null query is also rejected here.
        if (indexProgram.equalsIgnoreCase("ford")) {
            if( StringUtils.length(request.getQuery()) <3 ) {
                return false;
            } 
        }
        
        return context.isAdminSearch();
    }
    
    public boolean runKnowledgePOISuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        return context.isBrandSearch();
    }

    public boolean runLocalStreetCommand(SuggestionContext context, SuggestionRequest request)
    {
        // Outside Cloud mode, the command runs only while there are no results or LOCAL is the
        // active command. Any DOOR_LOCAL suggestion blocks it (limit 1). A query that is all
        // digits once trimmed, such as "123", goes to the door command instead.
        if (runIfCloud(AutoSuggestCmdType.LOCAL, context, request) && !StringUtils.isNumeric(request.getQuery().trim()) && context.isAddressSearch()
              && lessLimit(context, TaskType.DOOR_LOCAL, MAX_LIMIT) && !context.getIsCrossStreetQuery())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public boolean runAdminStreetCommand(SuggestionContext context, SuggestionRequest request)
    {
        // Admin street and admin door split on one test: a numeric term in the stripped query
        // selects door, otherwise street. Only street also excludes cross-street queries.
        return context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null && !context.getIsCrossStreetQuery() && !StringFuncs.hasQueryTermNumeric(context.getQueryAfterRemovingTokens().trim());
    }
    
    public boolean runAdminDoorCommand(SuggestionContext context, SuggestionRequest request)
    {
        return context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null && StringFuncs.hasQueryTermNumeric(context.getQueryAfterRemovingTokens().trim());
    }
    
    /**
     * Writes to the context only when a delimiter matches. With no match, any crossStreets value
     * set earlier on the context is left as it was.
     */
    public boolean hasCrossStreetTokens(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();        
        boolean hasCrossStreet = false;
        Pattern delimiterPatter;
        for (int i = 0; i < CROSS_CHAR.length; i++) {
            delimiterPatter = getDelimiterPatter(CROSS_CHAR[i]);
            // find() searches anywhere in the query, so "main st & elm" matches "&" before the
            // word delimiters are ever tried.
            if (delimiterPatter.matcher(query).find()) {
                hasCrossStreet = true;
                // A split limit of 2 keeps only the first occurrence as the cut. "a & b & c" gives
                // ["a ", " b & c"], and "elm and" via \sand$ gives ["elm", ""].
                String[] cs = delimiterPatter.split(query, 2);
                context.setCrossStreets(cs);
                break;
            }
        }
        return hasCrossStreet;
    }
    
    public boolean hasAdminCrossStreetTokens(SuggestionContext context, SuggestionRequest request) {        
        // Delegates to whatever policy PolicyFactory returns for the current region, so the answer
        // depends on that policy's implementation.
        return PolicyFactory.getPolicy(Region.getCurrentRegion()).hasAdminCrossStreetTokens(context, request);
    }
    
    public boolean runLocalCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        
        String indexProgram = ServiceFactory.getIndexMetaInfoService().getProgram();
        Region currentRegion = Region.getCurrentRegion();
  
        // Any program name ending with the value, ignoring case, disables local cross-street
        // suggestions outside the CN region.
        if ( StringUtils.endsWithIgnoreCase(indexProgram, "ford") && (currentRegion != Region.CN) ) {
            return false;
        }
        else {
            // The negated group passes when the context holds no suggestions or LOCAL is the
            // active command. This is the same rule as haveNoResultsYet, written inline. Here
            // isNumeric is applied to the untrimmed query.
            if (!(context.getSize() >=1 && context.getActiveCommandType() != AutoSuggestCmdType.LOCAL)
                    && context.isAddressSearch() && !StringUtils.isNumeric(request.getQuery())){
                // Both the cross-street flag and a non-blank first part are needed. A query "&
                // main" splits to ["", " main"], so the command does not run.
                return context.getIsCrossStreetQuery() && context.getCrossStreets() != null ? StringUtils.isNotBlank(context.getCrossStreets()[0]) : false;
            }
        }
        return false;
    }
    
    public boolean runAdminCrossStreetSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        
        // The region check is evaluated first, so its work happens even when the admin area or
        // stripped query is null.
        return hasAdminCrossStreetTokens(context, request) && context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null;
      
    }
    
    public boolean runLocalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        List doorFullResult = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL);
        List crossStreetFullResult = context.getSuggestionsForTaskType(TaskType.CROSS_STREET_LOCAL);
        // Local brand runs only when no door or cross-street local suggestions exist.
        // CollectionUtils.isEmpty treats a null list as empty.
        if (runIfCloud(AutoSuggestCmdType.LOCAL, context, request) && context.isBrandSearch() && !StringUtils.isNumeric(request.getQuery().trim()) && CollectionUtils.isEmpty(doorFullResult) && CollectionUtils.isEmpty(crossStreetFullResult)  ) {
            return true;
        }
        return false;
    }

    public boolean runAdminBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        List adminDoorResult = context.getSuggestionsForTaskType(TaskType.ADMIN_DOOR);
        // Mirrors the local brand rule on the admin side: any ADMIN_DOOR suggestion blocks admin
        // brand, and so does a stripped query made only of digits.
        return context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null && !StringUtils.isNumeric(context.getQueryAfterRemovingTokens().trim()) && CollectionUtils.isEmpty(adminDoorResult) && !context.getIsCrossStreetQuery();
    }
    
    public boolean runAirportAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        // The command runs while the context is empty or LOCAL_ALLFIELD is the active command, and
        // not when StringFuncs reports the first query term as numeric.
        return ((context.getSize() <1 || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_ALLFIELD)
                && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query));
    }
    
    public boolean runStreetAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        // The all-field fallbacks use the LOCAL_ALLFIELD active-type rule. Each is also blocked by
        // earlier all-field results: street is blocked by street, door-street or brand-zip
        // suggestions.
        return haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request) && context.isAddressSearch() && StringFuncs.hasMultiTerms(request.getQuery()) && !context.getIsCrossStreetQuery() && noStreetsFoundYet(context) && noDoorStreetsFoundYet(context) && noBrandZipFoundYet(context);
  
    }
    
    public boolean runDoorAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        // Door all-field needs a numeric term and several terms. Only door-street all-field
        // results block it.
        return haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request) && context.isAddressSearch() && StringFuncs.hasQueryTermNumeric(request.getQuery()) && StringFuncs.hasMultiTerms(request.getQuery()) && !context.getIsCrossStreetQuery() && noDoorStreetsFoundYet(context);
    }
    
    public boolean runLocalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        // The most heavily gated fallback: any stored street, brand, door-street, brand-category
        // or brand-zip all-field suggestion prevents it.
        return haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request) && context.isBrandSearch() && StringFuncs.hasMultiTerms(request.getQuery()) && noStreetsFoundYet(context) && noBrandsFoundYet(context) && noDoorStreetsFoundYet(context) && noBrandCategoryFoundYet(context) && noBrandZipFoundYet(context);
      
    }
    
    public boolean runLocalBrandCategoryAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        // Same gates as the brand all-field command, except that brand-zip results do not block
        // the category variant.
        return haveNoResultsYet(AutoSuggestCmdType.LOCAL_ALLFIELD, context, request) && context.isBrandSearch() && StringFuncs.hasMultiTerms(request.getQuery()) && noStreetsFoundYet(context) && noBrandsFoundYet(context) && noDoorStreetsFoundYet(context) && noBrandCategoryFoundYet(context);
    }
    
    public boolean runGlobalCitySuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        String query = request.getQuery();
        
        // Uses the global-city variant of the result check, which in the CN region tolerates up to
        // four existing suggestions.
        return haveNoResultsYetForGlobalCity(AutoSuggestCmdType.GLOBAL, context, request) && context.isAdminSearch() && !StringFuncs.isFirstQueryTermNumeric(query) && !context.getIsCrossStreetQuery();
    }
    
    public boolean runGlobalBrandSuggestionCommand(SuggestionContext context, SuggestionRequest request) {
        // Runs only without an admin area. A query of only digits, tested untrimmed, is excluded.
        return haveNoResultsYet(AutoSuggestCmdType.GLOBAL, context, request) && context.getAdminArea() == null && !StringUtils.isNumeric(request.getQuery());
    }
    
    public boolean runGlobalBrandAllFieldSuggestionCommand(SuggestionContext context, SuggestionRequest request) {

        String indexProgram = ServiceFactory.getIndexMetaInfoService().getProgram();
        // Any program name ending with the value, ignoring case, disables global brand all-field
        // entirely.
        if (StringUtils.endsWithIgnoreCase(indexProgram, "ford")){
            return false;
        }
        // A single BRAND_LOCAL_ALLFIELD suggestion is enough to block the global variant.
        return haveNoResultsYet(AutoSuggestCmdType.GLOBAL_ALLFIELD, context, request) && context.isBrandSearch() && StringFuncs.hasMultiTerms(request.getQuery()) && context.getAdminArea() == null && lessLimit(context, TaskType.BRAND_LOCAL_ALLFIELD, MAX_LIMIT);    
    }
    
    protected boolean lessLimit(SuggestionContext context, TaskType type, int limit)
    {
        // A null list counts as zero results. With limit 1, size 0 returns true and size 1 returns
        // false.
        List fullResult = context.getSuggestionsForTaskType(type);

        if (fullResult == null)
        {
            return true;
        }
        if (fullResult.size() < limit)
        {
            return true;
        }

        return false;
    }

    public boolean runLocalDoorSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();

        // Single-term queries pass this gate only if they are all digits after trimming. "12" goes
        // on, "main" is rejected, and "12 main" goes on.
        if(!StringFuncs.hasMultiTerms(query) && !StringUtils.isNumeric(query.trim()))
        {
            return false;
        }
      
        // After the gate, a numeric term is still required. In Cloud mode existing results are
        // ignored; otherwise LOCAL must be active or the context empty.
        if( runIfCloud(AutoSuggestCmdType.LOCAL, context, request) && context.isAddressSearch() && StringFuncs.hasQueryTermNumeric(query) && !context.getIsCrossStreetQuery())
        {
            return true;
        }
      
        return false;
    }

    /**
     * Sums the sizes of the chain-label, chain, category-query and category lists, counting null
     * as 0. The knowledge-admin, local airport and global landmark and airport commands compare
     * this sum against the request limit.
     */
    protected int chainCategorySuggestionCnt(SuggestionContext context, SuggestionRequest request) {
        List chainLabelFullResult = context.getSuggestionsForTaskType(TaskType.CHAIN_LABEL_LOCAL);
        List chainFullResult = context.getSuggestionsForTaskType(TaskType.CHAIN_LOCAL);
        List categoryQueryFullResult = context.getSuggestionsForTaskType(TaskType.CATEGORY_QUERY);
        List categoryFullResult = context.getSuggestionsForTaskType(TaskType.CATEGORY_LOCAL);
        int cnt = 0;
        if (chainLabelFullResult != null) cnt += chainLabelFullResult.size();
        if (chainFullResult != null) cnt += chainFullResult.size();
        if (categoryQueryFullResult != null) cnt += categoryQueryFullResult.size();
        if (categoryFullResult != null) cnt += categoryFullResult.size();
        
        return cnt;
    }
    
    public boolean runLocalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();
        // For example, with limit 3 and one chain-label plus two category suggestions, the sum is
        // 3, so the local airport command does not run.
        if (chainCategorySuggestionCnt(context, request) >= request.getLimit()) {
            return false;
        }    
        return (context.isBrandSearch() && !StringFuncs.hasQueryTermNumeric(query));
    }

    public boolean runLocalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();

        return context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query);
    }

    public boolean runAdminLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        // The local copy is used only for the first-term test. The null check calls the getter
        // again.
        String queryAfterRemovingTokens = context.getQueryAfterRemovingTokens();
        return context.getAdminArea() != null && context.getQueryAfterRemovingTokens() != null && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(queryAfterRemovingTokens);
    }

    public boolean runGlobalPopularCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {   
        // Popular category never runs in the CN region. Elsewhere it runs while the context is
        // empty or GLOBAL is active; the local variant below checks LOCAL_KNOWLEDGE instead.
        return !Region.is(Region.CN) && (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.GLOBAL);
    }
    
    public boolean runLocalPopularCategorySuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        return !Region.is(Region.CN) && (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.LOCAL_KNOWLEDGE);
    }

    public boolean runGlobalLandmarkSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();

        if (chainCategorySuggestionCnt(context, request) >= request.getLimit()) {
            return false;
        } 

        List nearestLandmarkSuggestions = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_LANDMARK);
        
        // Blocked by any nearby national landmark result, and only runs without an admin area. The
        // length check counts raw characters, spaces included, so "park" (4) is rejected and
        // "parks" passes.
        return (nearestLandmarkSuggestions == null || nearestLandmarkSuggestions.size() == 0) && context.getAdminArea() == null && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query) && query.length() >=5;
    }

    public boolean runGlobalAirportSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        String query = request.getQuery();

        if (chainCategorySuggestionCnt(context, request) >= request.getLimit()) {
            return false;
        } 
        List nearestAirportSuggestions = context.getSuggestionsForTaskType(TaskType.KNOWLEDGE_SUGGESTION_NEARBY_NATIONAL_AIRPORT);
        
        // Same shape as the landmark rule, but keyed on nearby national airport results and with
        // no minimum query length.
        return (nearestAirportSuggestions == null || nearestAirportSuggestions.size() == 0) && context.getAdminArea() == null && context.isBrandSearch() && !StringFuncs.isFirstQueryTermNumeric(query);
    }

    public boolean runGlobalZipSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
         // Global zip ignores the query text and depends only on the result count, the active
         // command type and the cross-street flag.
         return (context.getSize() < 1 || context.getActiveCommandType() == AutoSuggestCmdType.GLOBAL) && !context.getIsCrossStreetQuery();
    }

    public boolean runRecentSearchesSuggestionCommand(SuggestionContext context, SuggestionRequest request)
    {
        // Recent searches run for every request regardless of context.
        return true;
    }
    
    public Pattern getDelimiterPatter(String delimiter){        
        // A cache miss compiles with CASE_INSENSITIVE, so " AND " and " At " match the lowercase
        // delimiters.
        Pattern pattern = delimiterPatternMap.get(delimiter);
        if(pattern == null){
            pattern = Pattern.compile(delimiter, Pattern.CASE_INSENSITIVE);
            delimiterPatternMap.put(delimiter, pattern);
        }
        return pattern;
    }
    
    /**
     * These prefix hooks return false here, so no prefix is skipped unless a subclass overrides
     * them.
     */
    public boolean skipPrefixForLocalDoor(String prefix, String query){
        return false;
    }
    
    public boolean skipPrefixForLocalStreet(String prefix){
        return false;
    }
    
    public boolean skipPrefixForLocalDoorAllfield(String prefix, String query){
        return false;
    }
    
    public boolean skipPrefixForLocalStreetAllfield(String prefix){
        return false;
    }
    
    public int getLastTokenSkipCharLimit(SearchMode mode){
        // Returns -1 for Cloud mode and 2 for any other mode, including a null mode.
        if (mode != null && mode == SearchMode.Cloud) {
            return -1;
        } else {
            return 2;
        }
    }
    
    public boolean runLocalTopCity(SuggestionContext context, SuggestionRequest request){
        // Top city and the cities command below are both skipped whenever StringFuncs reports a
        // numeric term.
        if (StringFuncs.hasQueryTermNumeric(request.getQuery())) {
            return false;
        }
        return true;
    }
    
    public boolean runLocalCitiesCommand(SuggestionContext context, SuggestionRequest request){
        if (StringFuncs.hasQueryTermNumeric(request.getQuery())) {
            return false;
        }
        return true;
    }
    
    public boolean runLocalCityStateCommand(SuggestionContext context, SuggestionRequest request){
        if (StringFuncs.hasQueryTermNumeric(request.getQuery())) {
            // A numeric term blocks city-state only while the context is empty. Once one
            // suggestion exists, the command runs anyway; the city-country rule below behaves the
            // same way.
            if (context.getSize()<1) {
                return false;
            }
        }
        return true;
    }
    
    public boolean runLocalCityCountrySuggestionCommand(SuggestionContext context, SuggestionRequest request){
        if (StringFuncs.hasQueryTermNumeric(request.getQuery())) {
            if (context.getSize()<1) {
                return false;
            }
        }
        return true;
    }
    
    public boolean runLocalZipSuggestion(SuggestionContext context, SuggestionRequest request){
        // Zip and city-with-zip (below) require a numeric term, the opposite of the top-city and
        // cities gates.
        if(StringFuncs.hasQueryTermNumeric(request.getQuery())){
            return true;
        }
        return false;
    }
    
    public boolean runLocalCityWithZipSuggestionCommand(SuggestionContext context, SuggestionRequest request){
        if(StringFuncs.hasQueryTermNumeric(request.getQuery())){
            return true;
        }
        return false;
    }
    
    public boolean runLocalTopCounty(SuggestionContext context, SuggestionRequest request){
        // Top county runs only in the EU region and only for queries without a numeric term.
        if(Region.getCurrentRegion() != Region.EU){
            return false;
        }
        
        if(StringFuncs.hasQueryTermNumeric(request.getQuery())){
            return false;
        }
        
        return true;
    }
    
    private boolean noStreetsFoundYet(SuggestionContext context){
    
        // Street all-field results are checked under three task types. Any non-empty list means
        // streets were already found.
        List streetFullResult = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_ALLFIELD);
        List streetSplAvoidPrefixResult = context.getSuggestionsForTaskType(TaskType.STREET_LOCAL_SPL_AVOID_PREFIX);
        List streetAllFieldExactMatchResult = context.getSuggestionsForTaskType(TaskType.STREET_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH);
        
        return CollectionUtils.isEmpty(streetFullResult) && CollectionUtils.isEmpty(streetSplAvoidPrefixResult) 
                && CollectionUtils.isEmpty(streetAllFieldExactMatchResult );
    }
 
    private boolean noDoorStreetsFoundYet(SuggestionContext context){
        List streetDoorFullResult = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD);
        List streetDoorSplAvoidPrefixResult = context.getSuggestionsForTaskType(TaskType.DOOR_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        
        return CollectionUtils.isEmpty(streetDoorFullResult) && CollectionUtils.isEmpty(streetDoorSplAvoidPrefixResult);
        
    }
    
    private boolean noBrandsFoundYet(SuggestionContext context){
        
        List brandFullResult = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL_ALLFIELD);
        List brandExactMatchResult = context.getSuggestionsForTaskType(TaskType.BRAND_ALLFIELD_WORD_SUGGESTION_EXACT_MATCH);
        List brandSplAvoidPrefixResult = context.getSuggestionsForTaskType(TaskType.BRAND_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        
        return CollectionUtils.isEmpty(brandFullResult) && CollectionUtils.isEmpty(brandSplAvoidPrefixResult) && CollectionUtils.isEmpty(brandExactMatchResult);
    }
    
    private boolean noBrandZipFoundYet(SuggestionContext context){
        // Only the brand-zip "avoid prefix" list is consulted. A null or empty list counts as not
        // found.
        List brandZipSplAvoidPrefixResult = context.getSuggestionsForTaskType(TaskType.BRAND_ZIP_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        
        return CollectionUtils.isEmpty(brandZipSplAvoidPrefixResult);
    }
    
    private boolean noBrandCategoryFoundYet(SuggestionContext context){
        List brandCategoryFullResult = context.getSuggestionsForTaskType(TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD);
        List brandCategorySplAvoidPrefixResult = context.getSuggestionsForTaskType(TaskType.BRAND_CATEGORY_LOCAL_ALLFIELD_SPL_AVOID_PREFIX);
        
        return CollectionUtils.isEmpty(brandCategoryFullResult) && CollectionUtils.isEmpty(brandCategorySplAvoidPrefixResult);
    }
    
    private boolean runIfCloud(AutoSuggestCmdType autoSuggestType, SuggestionContext context, SuggestionRequest request){
        
        // Cloud mode bypasses the result-count check, so the caller's other conditions alone
        // decide.
        if((request.getSearchMode() == SearchMode.Cloud)){
            return true;
        }
        
        return haveNoResultsYet(autoSuggestType, context, request);
    }
    
    private boolean haveNoResultsYet(AutoSuggestCmdType autoSuggestType, SuggestionContext context, SuggestionRequest request){
        
        // A context with existing results still allows a command whose type matches the active
        // command type, so that command can keep producing suggestions.
        if ((context.getSize() < 1|| context.getActiveCommandType() == autoSuggestType) ) {
            return true;
        }
        
        return false;
    }
    
    private boolean haveNoResultsYetForGlobalCity(AutoSuggestCmdType autoSuggestType, SuggestionContext context, SuggestionRequest request){
        
        if (Region.is(Region.CN)) {
            // The CN region allows up to CN_MAX_LIMIT - 1 existing suggestions. For example, size
            // 4 passes, while size 5 passes only if the given type is active.
            if ((context.getSize() < CN_MAX_LIMIT || context.getActiveCommandType() == autoSuggestType) ) {
                return true;
            }
        } else {
            if ((context.getSize() < 1|| context.getActiveCommandType() == autoSuggestType) ) {
                return true;
            }            
        }
        
        return false;
    }
    
}
